/* Stand-in for One UI 7's SecQSTileBaseView (the base quick-settings tile view, a LinearLayout):
 * getCircleColor gives the stock pill colour for a tile state; mIconFrame is the icon's frame. */
package com.android.systemui.qs.tileimpl;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

public class SecQSTileBaseView extends LinearLayout {
    public View mIconFrame;

    public SecQSTileBaseView(Context context) {
        super(context);
        mIconFrame = new View(context);
        addView(mIconFrame);
    }

    public int getCircleColor(int state) {
        return state == 2 ? 0xFF3E7BF6 : 0xFF2F3034;
    }
}
