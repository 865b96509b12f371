/* Stand-in for SystemUI's NotifCollection (the collection every posted notification enters):
 * postNotification keeps the last notification it was given. */
package com.android.systemui.statusbar.notification.collection;

import android.service.notification.StatusBarNotification;

public class NotifCollection {
    public StatusBarNotification last;

    public void postNotification(StatusBarNotification sbn, Object rankingMap) {
        last = sbn;
    }
}
