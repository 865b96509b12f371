/* Stand-in for SystemUI's BatteryMeterView (the status-bar battery meter view): a LinearLayout
 * holding the Samsung meter drawable and an icon view, with the level and charging state the
 * battery callbacks give it. */
package com.android.systemui.battery;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class BatteryMeterView extends LinearLayout {
    Object mSamsungDrawable;
    ImageView mBatteryIconView;
    int mLevel;
    boolean mCharging;

    public BatteryMeterView(Context context, Object samsungDrawable) {
        super(context);
        mSamsungDrawable = samsungDrawable;
        mBatteryIconView = new ImageView(context);
        addView(mBatteryIconView);
    }

    public void onBatteryLevelChanged(int level, boolean pluggedIn, boolean charging) {
        mLevel = level;
        mCharging = charging;
    }

    public boolean isCharging() {
        return mCharging;
    }
}
