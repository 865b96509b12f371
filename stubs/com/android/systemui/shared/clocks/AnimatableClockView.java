/*
 * Stand-in for SystemUI's AnimatableClockView, the lock-screen clock TextView, with the text size
 * and the lock-screen and dozing colours it keeps for its animations.
 */
package com.android.systemui.shared.clocks;

import android.content.Context;
import android.widget.TextView;

public class AnimatableClockView extends TextView {
    public float lastUnconstrainedTextSize;
    int lockScreenColor;
    int dozingColor;

    public AnimatableClockView(Context context) {
        super(context);
        lastUnconstrainedTextSize = getTextSize();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /** Re-reads the 12/24-hour format; the stand-in shows a fixed time. */
    public void refreshFormat() {
        setText("12:30");
    }
}
