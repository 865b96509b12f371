/*
 * Stand-in for SystemUI's QSPanel (the quick-settings panel): a LinearLayout built with a Context
 * that sets a background, with the tile layout it holds (mTileLayout, null until given one),
 * onFinishInflate() and onConfigurationChanged(Configuration) passing to LinearLayout.
 */
package com.android.systemui.qs;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;

public class QSPanel extends LinearLayout {
    Object mTileLayout;

    public QSPanel(Context context) {
        super(context);
        setBackground(new ColorDrawable(0xFF202124));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
