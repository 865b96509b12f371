/*
 * Stand-in for SystemUI's NavigationBarView (the navigation bar): a FrameLayout holding the
 * gesture handle (id navigation_bar_handle, 72 x 4 dp, a rounded background), as inflated from
 * SystemUI's layout; onFinishInflate is the callback the host makes once it is inflated.
 */
package com.android.systemui.navigationbar;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

public class NavigationBarView extends FrameLayout {
    public NavigationBarView(Context context) {
        super(context);
        float d = getResources().getDisplayMetrics().density;
        View handle = new View(context);
        handle.setId(getResources().getIdentifier("navigation_bar_handle", "id", context.getPackageName()));
        handle.setBackground(new GradientDrawable());
        addView(handle, new LayoutParams(Math.round(72 * d), Math.round(4 * d), Gravity.CENTER));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
}
