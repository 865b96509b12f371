/*
 * Stand-in for the framework process's PhoneWindowManager: holds the system context, passes
 * every key on to the user (ACTION_PASS_TO_USER) and lets every key through at dispatch.
 */
package com.android.server.policy;

import android.content.Context;
import android.os.IBinder;
import android.view.KeyEvent;

public class PhoneWindowManager {
    final Context mContext;

    public PhoneWindowManager(Context context) {
        mContext = context;
    }

    public int interceptKeyBeforeQueueing(KeyEvent event, int policyFlags) {
        return 1;
    }

    public long interceptKeyBeforeDispatching(IBinder focusedToken, KeyEvent event, int policyFlags) {
        return 0;
    }
}
