/*
 * Stand-in for SystemUI's PhoneStatusBarView (the status-bar root view): a FrameLayout whose
 * inflation leaves the start-side and end-side containers (found by resource name) as children,
 * with the central-surfaces reference the status bar keeps.
 */
package com.android.systemui.statusbar.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class PhoneStatusBarView extends FrameLayout {
    /** The shade controller (a CentralSurfacesImpl) the status bar expands. */
    public Object mCentralSurfaces;

    public PhoneStatusBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(side(context, "status_bar_start_side_except_heads_up"));
        addView(side(context, "status_bar_end_side_content"));
    }

    private static LinearLayout side(Context context, String idName) {
        LinearLayout side = new LinearLayout(context);
        side.setId(context.getResources().getIdentifier(idName, "id", context.getPackageName()));
        return side;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
}
