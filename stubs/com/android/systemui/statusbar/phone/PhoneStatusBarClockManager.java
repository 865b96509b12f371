/*
 * Stand-in for SystemUI's PhoneStatusBarClockManager (One UI 7+), the object that owns the
 * status-bar clock view, the left, middle and right status-bar containers it may sit in, and the
 * selected clock position. The clock starts in the left container in 90% white, as on a stock
 * device.
 */
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.systemui.statusbar.policy.QSClockIndicatorView;

public class PhoneStatusBarClockManager {
    public enum POSITION { LEFT, MIDDLE, RIGHT }

    TextView mClockView;
    ViewGroup mLeftContainer;
    ViewGroup mMiddleContainer;
    ViewGroup mRightContainer;
    POSITION mClockPosition = POSITION.LEFT;
    boolean mIsChangedClockPosition;

    public PhoneStatusBarClockManager(Context context) {
        mLeftContainer = new LinearLayout(context);
        mMiddleContainer = new LinearLayout(context);
        mRightContainer = new LinearLayout(context);
        mClockView = new QSClockIndicatorView(context);
        mClockView.setText("12:30");
        mClockView.setTextColor(0xE6FFFFFF);
        mLeftContainer.addView(mClockView);
    }

    /** Re-reads the clock's resources; the stand-in has none to read. */
    public void updateResources() {
    }

    /** Re-applies the QuickStar clock style; the stand-in keeps the stock style. */
    public void updateQuickStarStyle() {
    }
}
