/*
 * Stand-in for SystemUI's HeadsUpManager (shows and dismisses heads-up notifications): holds its
 * display and dismiss timings in milliseconds.
 */
package com.android.systemui.statusbar.policy;

public class HeadsUpManager {
    public int mMinimumDisplayTime = 2000;
    public int mAutoDismissNotificationDecay = 5000;
    public int mSnoozeLengthMs = 60000;
    public int mTouchAcceptanceDelay = 200;

    public HeadsUpManager() {
    }
}
