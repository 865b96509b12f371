/* Stand-in for One UI 7's SecQSTileView (a classic quick-settings tile view): setShowLabels shows
 * or hides its label, handleStateChanged colours the label for the tile state. */
package com.android.systemui.qs.tileimpl;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.android.systemui.plugins.qs.QSTile;

public class SecQSTileView extends View {
    private final TextView label;

    public SecQSTileView(Context context) {
        super(context);
        label = new TextView(context);
    }

    public void setShowLabels(boolean show) {
        label.setVisibility(show ? VISIBLE : GONE);
    }

    public void handleStateChanged(QSTile.State state) {
        label.setTextColor(state.state == 2 ? 0xFF000000 : 0xFFE3E3E3);
    }

    public TextView getLabel() {
        return label;
    }
}
