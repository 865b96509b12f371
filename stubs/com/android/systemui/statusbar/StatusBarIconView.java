/*
 * Stand-in for SystemUI's StatusBarIconView (one status-bar icon): an ImageView for a slot that
 * draws its drawable (level = signal strength), holds the icon it shows (whose pkg names the
 * posting package) and takes the icon colour as an image tint.
 */
package com.android.systemui.statusbar;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.widget.ImageView;

public class StatusBarIconView extends ImageView {
    private final String mSlot;
    private Object mIcon;
    /** How many times the stock draw ran. */
    public int stockDraws;
    public int mIconColor;
    public int mStaticDrawableColor;

    public StatusBarIconView(Context context, String slot) {
        super(context);
        mSlot = slot;
    }

    public String getSlot() {
        return mSlot;
    }

    /** Sets the icon shown (a StatusBarIcon on a device). */
    public boolean set(Object icon) {
        mIcon = icon;
        return true;
    }

    public Object getIcon() {
        return mIcon;
    }

    @Override
    public void draw(Canvas canvas) {
        stockDraws++;
        super.draw(canvas);
    }

    public void setIconColor(int color, boolean animate) {
        mIconColor = color;
        setImageTintList(ColorStateList.valueOf(color));
    }

    public void setStaticDrawableColor(int color) {
        mStaticDrawableColor = color;
    }
}
