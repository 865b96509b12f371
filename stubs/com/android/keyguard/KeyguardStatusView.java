/*
 * Stand-in for SystemUI's KeyguardStatusView (the lock-screen status area holding the clock and
 * the date): a LinearLayout whose inflated children are TextViews.
 */
package com.android.keyguard;

import android.content.Context;
import android.widget.LinearLayout;

public class KeyguardStatusView extends LinearLayout {
    public KeyguardStatusView(Context context) {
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
