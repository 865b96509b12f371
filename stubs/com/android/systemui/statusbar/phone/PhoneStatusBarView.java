/*
 * Stand-in for SystemUI's PhoneStatusBarView (the status bar's root view): a FrameLayout holding
 * the start and end side containers (ids status_bar_start_side_except_heads_up and
 * status_bar_end_side_content), as inflated from SystemUI's layout, and the central surfaces it
 * was given; onFinishInflate is the callback the host makes once it is inflated.
 */
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class PhoneStatusBarView extends FrameLayout {
    /** The central surfaces (status bar controller) this view belongs to. */
    public Object mCentralSurfaces;

    public PhoneStatusBarView(Context context) {
        super(context);
        for (String name : new String[] {"status_bar_start_side_except_heads_up", "status_bar_end_side_content"}) {
            LinearLayout side = new LinearLayout(context);
            side.setId(getResources().getIdentifier(name, "id", context.getPackageName()));
            addView(side);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
}
