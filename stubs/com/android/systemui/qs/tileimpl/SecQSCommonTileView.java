/* Stand-in for One UI 7's SecQSCommonTileView (a quick-settings tile view group): tileBg is the
 * pill image (a GradientDrawable tinted with circleColor), label the tile's label; lastState is
 * the last tile state handleStateChanged painted. */
package com.android.systemui.qs.tileimpl;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.systemui.plugins.qs.QSTile;

public class SecQSCommonTileView extends ViewGroup {
    public ImageView tileBg;
    public int circleColor;
    public TextView label;
    public int lastState;

    public SecQSCommonTileView(Context context) {
        super(context);
        tileBg = new ImageView(context);
        tileBg.setImageDrawable(new GradientDrawable());
        label = new TextView(context);
        addView(tileBg);
        addView(label);
    }

    public void handleStateChanged(QSTile.State state) {
        lastState = state.state;
        circleColor = state.state == 2 ? 0xFF3E7BF6 : 0xFF2F3034;
        tileBg.setImageTintList(ColorStateList.valueOf(circleColor));
        label.setTextColor(state.state == 2 ? 0xFF000000 : 0xFFE3E3E3);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
