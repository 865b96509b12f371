/* Stand-in for SystemUI's QSPanel (the quick-settings panel): a LinearLayout built with a shape
 * background (which reports the alpha it is given), that inflates, follows configuration changes
 * and holds its tile layout. */
package com.android.systemui.qs;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;

public class QSPanel extends LinearLayout {
    /** The panel's tile layout: a TileLayout, or a paged layout whose mPages hold them. */
    public Object mTileLayout;

    public QSPanel(Context context) {
        super(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF202020);
        setBackground(bg);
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
