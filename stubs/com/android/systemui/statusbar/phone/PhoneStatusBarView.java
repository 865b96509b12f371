/* Stand-in for SystemUI's PhoneStatusBarView (the status bar's root view): a FrameLayout holding
 * the start-side and end-side content groups under their SystemUI ids, with the central-surfaces
 * field the shade jobs read. */
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class PhoneStatusBarView extends FrameLayout {
    Object mCentralSurfaces;

    public PhoneStatusBarView(Context context) {
        super(context);
        addView(side(context, "status_bar_start_side_except_heads_up"));
        addView(side(context, "status_bar_end_side_content"));
    }

    private static ViewGroup side(Context context, String name) {
        LinearLayout group = new LinearLayout(context);
        group.setId(context.getResources().getIdentifier(name, "id", context.getPackageName()));
        return group;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
}
