/* Stand-in for SystemUI's NotificationBackgroundView (the background of a notification card):
 * a View whose tint and corner-radius setters and mBackground drawable hold what they are given. */
package com.android.systemui.statusbar.notification.row;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

public class NotificationBackgroundView extends View {
    public Drawable mBackground;
    public int tint;
    public float topRadius;
    public float bottomRadius;

    public NotificationBackgroundView(Context context) {
        super(context);
    }

    public void setTint(int tintColor) {
        tint = tintColor;
    }

    public void setRadius(float top, float bottom) {
        topRadius = top;
        bottomRadius = bottom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBackground != null) mBackground.draw(canvas);
    }
}
