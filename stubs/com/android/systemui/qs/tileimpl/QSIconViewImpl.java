/* Stand-in for SystemUI's QSIconViewImpl (a quick-settings tile's icon view group): getColor gives
 * the stock glyph colour for a tile state, setIcon tints the icon image with it. */
package com.android.systemui.qs.tileimpl;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.systemui.plugins.qs.QSTile;

public class QSIconViewImpl extends ViewGroup {
    private final ImageView icon;

    public QSIconViewImpl(Context context) {
        super(context);
        icon = new ImageView(context);
        addView(icon);
    }

    public int getColor(QSTile.State state) {
        return state.state == 2 ? 0xFF0A0A0A : 0xFFE3E3E3;
    }

    public void setIcon(QSTile.State state, boolean allowAnimations) {
        icon.setColorFilter(getColor(state));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
