/*
 * Stand-in for SystemUI's QSClockHeaderView, the clock TextView in the quick-settings header.
 */
package com.android.systemui.statusbar.policy;

import android.content.Context;
import android.widget.TextView;

public class QSClockHeaderView extends TextView {
    public QSClockHeaderView(Context context) {
        super(context);
    }

    /** Called when the minute changes; the stand-in has no time source to re-read. */
    public void notifyTimeChanged() {
    }
}
