/*
 * Stand-in for SystemUI's KeyguardClockSwitch (the lock-screen clock container): a LinearLayout
 * whose inflated children are TextViews.
 */
package com.android.keyguard;

import android.content.Context;
import android.widget.LinearLayout;

public class KeyguardClockSwitch extends LinearLayout {
    public KeyguardClockSwitch(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
