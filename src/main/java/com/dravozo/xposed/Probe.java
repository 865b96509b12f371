/*
 * Checks, for a fixed list of SystemUI class names, whether each one loads through the given class
 * loader, and writes one status line per name. Nothing is hooked or changed; the results only
 * explain why a feature found nothing to attach to.
 */
package com.dravozo.xposed;

/**
 * Runtime capability probe.
 *
 * <p>Records, into the live status page, which SystemUI classes this build
 * actually exposes, so a feature that hooks nothing can be explained.
 *
 * <p>Read-only.
 */
public final class Probe {

    /**
     * Presence checks for the SystemUI surfaces the module touches.
     */
    private static final String[] CANDIDATES = {
            // Status bar
            "com.android.systemui.statusbar.phone.PhoneStatusBarView",
            "com.android.systemui.statusbar.phone.PhoneStatusBarViewController",
            "com.android.systemui.statusbar.phone.StatusBarWindowView",
            "com.android.systemui.shade.NotificationShadeWindowView",
            // Navigation bar
            "com.android.systemui.navigationbar.NavigationBarView",
            "com.android.systemui.navigationbar.views.NavigationBarView",
            "com.android.systemui.navigationbar.NavigationBar",
            "com.android.systemui.navigationbar.NavigationHandle",
            // Lock screen clock
            "com.android.keyguard.KeyguardStatusView",
            "com.android.keyguard.KeyguardClockSwitch",
            "com.android.systemui.shared.clocks.AnimatableClockView",
            "com.android.systemui.keyguard.ui.binder.KeyguardClockViewBinder",
            // Quick settings
            "com.android.systemui.qs.QSPanel",
            "com.android.systemui.qs.SecTileChunkLayout",
            "com.android.systemui.qs.tileimpl.QSTileViewImpl",
            "com.android.systemui.qs.tileimpl.SecQSTileBaseView",
            // Volume panel
            "com.android.systemui.volume.VolumeDialogImpl",
            "com.android.systemui.volume.SecVolumeDialogImpl",
            // Notification panel card
            "com.android.systemui.statusbar.notification.row.NotificationBackgroundView",
    };

    private Probe() {
    }

    /**
     * Needs the SystemUI class loader. Every candidate is probed on each call, and earlier results
     * are not cached.
     */
    public static void run(ClassLoader cl) {
        for (String name : CANDIDATES) {
            boolean present;
            try {
                // Any failure while looking the class up, not only a missing class, is reported as
                // absent, so one bad name cannot stop the loop.
                present = Compat.findClass(cl, name) != null;
            } catch (Throwable t) {
                present = false;
            }
            // For example, a build with NavigationBarView present yields cap:
            // class.com.android.systemui.navigationbar.NavigationBarView=yes. Names are reported
            // in list order.
            StatusReport.note("cap: class." + name + "=" + (present ? "yes" : "no"));
        }
    }
}
