/*
 * Stand-in for SystemUI's QSClockBellTower, which hands the clocks their time pattern: a 12-hour
 * pattern, with seconds when asked for them.
 */
package com.android.systemui.statusbar.policy;

public class QSClockBellTower {
    public String getBestPatternFormat(boolean showSeconds) {
        return showSeconds ? "h:mm:ss a" : "h:mm a";
    }
}
