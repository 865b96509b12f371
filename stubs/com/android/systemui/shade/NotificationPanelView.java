/* Stand-in for SystemUI's NotificationPanelView (the shade panel, a FrameLayout): its (Context)
 * constructor sets the panel's stock background. */
package com.android.systemui.shade;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.widget.FrameLayout;

public class NotificationPanelView extends FrameLayout {
    public NotificationPanelView(Context context) {
        super(context);
        setBackground(new ColorDrawable(0xFF101418));
    }
}
