/* Stand-in for SystemUI's NotificationShadeWindowView (the window that holds the notification
 * shade): a FrameLayout built with a shape background. */
package com.android.systemui.shade;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.FrameLayout;

public class NotificationShadeWindowView extends FrameLayout {
    public NotificationShadeWindowView(Context context) {
        super(context);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xFF000000);
        setBackground(bg);
    }
}
