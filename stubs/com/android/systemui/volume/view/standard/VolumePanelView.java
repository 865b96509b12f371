/*
 * Stand-in for SystemUI's VolumePanelView (the standard volume panel's view): a FrameLayout whose
 * first child is the blurred popup card image, held in the blurView field. Like the real panel it has
 * a plain background.
 */
package com.android.systemui.volume.view.standard;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class VolumePanelView extends FrameLayout {
    /** The popup card image behind the rows. */
    public ImageView blurView;

    public VolumePanelView(Context context) {
        super(context);
        setBackground(new GradientDrawable());
        blurView = new ImageView(context);
        addView(blurView);
    }
}
