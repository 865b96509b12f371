/*
 * Stand-in for SystemUI's IconManager (adds status-bar icon views to an icon group): addHolder
 * creates the icon view for a slot and puts it into the group.
 */
package com.android.systemui.statusbar.phone.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class IconManager {
    public final ViewGroup mGroup;

    public IconManager(ViewGroup group) {
        mGroup = group;
    }

    /** Creates the icon view of slot at index in the group and returns it. */
    public View addHolder(int index, String slot, boolean blocked, Object holder) {
        ImageView view = new ImageView(mGroup.getContext());
        view.setContentDescription(slot);
        mGroup.addView(view, Math.min(index, mGroup.getChildCount()));
        return view;
    }
}
