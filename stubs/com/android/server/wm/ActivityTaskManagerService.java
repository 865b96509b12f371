/*
 * Stand-in for the framework process's ActivityTaskManagerService: holds the system context and
 * remembers the task it was told to focus.
 */
package com.android.server.wm;

import android.content.Context;

public class ActivityTaskManagerService {
    final Context mContext;
    public Object focused;

    public ActivityTaskManagerService(Context context) {
        mContext = context;
    }

    public void setFocusedTask(int taskId, Object info) {
        focused = info;
    }
}
