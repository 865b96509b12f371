/* Stand-in for SystemUI's QSTileViewImpl (a quick-settings tile view, a LinearLayout with a
 * rounded GradientDrawable background and a label): the stock colours by tile state, the corner
 * radius setter, and the state callbacks that paint the background and label. */
package com.android.systemui.qs.tileimpl;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.systemui.plugins.qs.QSTile;

public class QSTileViewImpl extends LinearLayout {
    private final TextView label;

    public QSTileViewImpl(Context context) {
        super(context);
        setBackground(new GradientDrawable());
        label = new TextView(context);
        addView(label);
    }

    public int getBackgroundColorForState(int state) {
        return state == 2 ? 0xFF3E7BF6 : state == 1 ? 0xFF2F3034 : 0xFF0A0A0A;
    }

    public int getLabelColorForState(int state) {
        return state == 2 ? 0xFF000000 : 0xFFE3E3E3;
    }

    public void changeCornerRadius(float radius) {
        ((GradientDrawable) getBackground()).setCornerRadius(radius);
    }

    public void handleStateChanged(QSTile.State state) {
        ((GradientDrawable) getBackground()).setColor(getBackgroundColorForState(state.state));
        label.setTextColor(getLabelColorForState(state.state));
    }

    public void onStateChanged(QSTile.State state) {
        handleStateChanged(state);
    }

    public TextView getLabel() {
        return label;
    }
}
