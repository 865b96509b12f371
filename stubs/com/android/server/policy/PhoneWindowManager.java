/*
 * Stand-in for the framework process's PhoneWindowManager: holds the system context and passes
 * every key on to the user (ACTION_PASS_TO_USER).
 */
package com.android.server.policy;

import android.content.Context;
import android.view.KeyEvent;

public class PhoneWindowManager {
    final Context mContext;

    public PhoneWindowManager(Context context) {
        mContext = context;
    }

    public int interceptKeyBeforeQueueing(KeyEvent event, int policyFlags) {
        return 1;
    }
}
