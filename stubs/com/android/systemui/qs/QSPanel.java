/* Stand-in for SystemUI's QSPanel (the quick-settings panel, a LinearLayout): its (Context)
 * constructor sets a background; onFinishInflate and onConfigurationChanged are the inflate and
 * rotation callbacks; mTileLayout holds the tile layout it lays tiles out with (a TileLayout, or
 * a paged layout whose mPages lists TileLayouts). */
package com.android.systemui.qs;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;

public class QSPanel extends LinearLayout {
    public Object mTileLayout;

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
