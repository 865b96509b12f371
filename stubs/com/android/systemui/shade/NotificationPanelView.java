/* Stand-in for SystemUI's NotificationPanelView (the notification/quick-settings shade panel): a
 * FrameLayout built with a background, holding as children the QS card layers
 * (qs_new_blur_view, qs_new_blur, qs_blur_gradient, qs_gradation_view) whose ids the resources
 * carry, as SystemUI's panel layout inflates them. */
package com.android.systemui.shade;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;

public class NotificationPanelView extends FrameLayout {
    public NotificationPanelView(Context context) {
        super(context);
        setBackground(new ColorDrawable(0xFF101010));
        for (String name : new String[] {"qs_new_blur_view", "qs_new_blur", "qs_blur_gradient", "qs_gradation_view"}) {
            int id = context.getResources().getIdentifier(name, "id", context.getPackageName());
            if (id == 0) continue;
            View layer = new View(context);
            layer.setId(id);
            addView(layer);
        }
    }
}
