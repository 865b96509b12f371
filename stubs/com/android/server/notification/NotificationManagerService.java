/*
 * Stand-in for the framework process's NotificationManagerService: the toast and notification
 * entry points the module hooks. Each body records the package it was given.
 */
package com.android.server.notification;

import android.app.Notification;

import java.util.ArrayList;
import java.util.List;

public class NotificationManagerService {
    public final List<String> enqueued = new ArrayList<>();

    public void enqueueToast(String pkg, CharSequence text, int duration) {
        enqueued.add(pkg);
    }

    public void enqueueToastForAccessibility(String pkg, CharSequence text, int duration) {
        enqueued.add(pkg);
    }

    public void enqueueNotificationInternal(String pkg, String opPkg, int uid, int pid, String tag,
            int id, Notification notification, int userId) {
        enqueued.add(pkg);
    }
}
