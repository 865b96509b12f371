/*
 * Stand-in for SystemUI's QSClockIndicatorView, the status-bar clock TextView that
 * PhoneStatusBarClockManager owns.
 */
package com.android.systemui.statusbar.policy;

import android.content.Context;
import android.widget.TextView;

public class QSClockIndicatorView extends TextView {
    public QSClockIndicatorView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
