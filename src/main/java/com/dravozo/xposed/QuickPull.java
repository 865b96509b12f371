/*
 * Turns a double tap near the top of status-bar windows into a panel expansion. hook first
 * installs capture hooks that keep the latest central surfaces instance, then installs a single
 * touch hook on View and ViewGroup dispatchTouchEvent, and every matching view gets its own
 * GestureDetector fed from that hook. On a double tap the qs_double_tap mode is read, and expand
 * looks for a host in the view's fields, then the captured central object, then the context. It
 * invokes the first no-arg expand method it finds, else runs the statusbar command.
 */
package com.dravozo.xposed;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Double-tap the top band of the status bar to expand quick settings or the
 * notification shade (qs_double_tap). The touch hook is a global
 * View/ViewGroup.dispatchTouchEvent hook filtered by class name; one
 * GestureDetector is kept per bar view in a WeakHashMap. The central
 * surfaces object is captured separately and used as an expand host
 * fallback.
 */
public final class QuickPull {
    /**
     * These classes are only looked up to confirm that one exists; the touch filter matches name
     * fragments, not these exact names.
     */
    private static final String[] BAR_VIEWS = {
            "com.android.systemui.shade.NotificationShadeWindowView",
            "com.android.systemui.statusbar.phone.PhoneStatusBarView",
            "com.android.systemui.statusbar.phone.PhoneStatusBarViewController",
            "com.android.systemui.statusbar.phone.StatusBarWindowView"
    };
    /**
     * Classes whose constructor, start or onCreate exposes the instance kept in central.
     */
    private static final String[] CENTRAL = {
            "com.android.systemui.shade.CentralSurfacesImpl",
            "com.android.systemui.statusbar.phone.CentralSurfacesImpl",
            "com.android.systemui.SystemUIApplication"
    };
    /**
     * Field names tried in order on the touched view to find an expand host.
     */
    private static final String[] HOST_FIELDS = {
            "mCentralSurfaces", "mCentralSurfacesImpl", "mBar", "mStatusBar", "mPhoneStatusBar"
    };
    /**
     * Weak keys let a detector go with its view; all access is guarded by the map's monitor.
     */
    private static final Map<View, GestureDetector> DETECTORS = new WeakHashMap<View, GestureDetector>();

    /**
     * Written from capture hooks and read on the touch path in expand.
     */
    private static volatile Object central;
    /**
     * Set on the first arm, so later bar classes report that arm's result (globalInstalled) and
     * share the single global hook.
     */
    private static volatile boolean globalHooked;
    private static volatile boolean globalInstalled;

    private QuickPull() {}

    public static String hook(ClassLoader cl) {
        captureCentral(cl);

        boolean installed = false;
        for (String name : BAR_VIEWS) {
            Class<?> bar = Compat.findClass(cl, name);
            if (bar != null) installed |= armClass(bar);
        }
        // Succeeds once any bar class is found and the global hook attaches; the error lists every
        // candidate name.
        return installed ? null : Compat.missingClasses(BAR_VIEWS);
    }

    /** Best-effort capture of the central surfaces object, used as an expand
     *  host fallback. */
    private static void captureCentral(ClassLoader cl) {
        for (String name : CENTRAL) {
            Class<?> c = Compat.findClass(cl, name);
            if (c == null) continue;
            MethodHook capture = new MethodHook(10000) {
                @Override protected void afterHookedMethod(HookParam param) {
                    // Any hooked constructor, start or onCreate overwrites central, so the last
                    // instance to pass through wins.
                    if (param.thisObject != null) central = param.thisObject;
                }
            };
            // Attach results are ignored because this capture only supplies a fallback host.
            Compat.attached(Xp.hookAllConstructors(c, capture));
            Compat.attached(Xp.hookAllMethods(c, "start", capture));
            Compat.attached(Xp.hookAllMethods(c, "onCreate", capture));
        }
    }

    private static boolean armClass(Class<?> bar) {
        // The touch hook is global, so it is installed only once.
        if (globalHooked) return globalInstalled;
        globalHooked = true;
        MethodHook touch = new MethodHook(10000) {
            @Override
            protected void beforeHookedMethod(HookParam param) {
                try {
                    if (!(param.thisObject instanceof View)) return;
                    if (param.args.length <= 0 || !(param.args[0] instanceof MotionEvent)) return;
                    final View v = (View) param.thisObject;
                    // only status-bar views, matched by class name
                    String name = v.getClass().getName();
                    // A substring test, so subclasses and any view whose class name contains one
                    // of these fragments also qualify.
                    if (name.indexOf("PhoneStatusBar") < 0 && name.indexOf("StatusBarWindow") < 0
                            && name.indexOf("NotificationShadeWindow") < 0
                            && name.indexOf("StatusBarView") < 0) return;
                    MotionEvent ev = (MotionEvent) param.args[0];
                    // only touches within the top 140dp count
                    float band = 140 * v.getResources().getDisplayMetrics().density;
                    if (ev.getRawY() > band) return;
                    GestureDetector det;
                    synchronized (DETECTORS) {
                        det = DETECTORS.get(v);
                        if (det == null) {
                            // The listener reaches the view only weakly, so the detector, the
                            // map's value, does not keep its own key alive.
                            final WeakReference<View> ref = new WeakReference<View>(v);
                            det = new GestureDetector(v.getContext(),
                                    new GestureDetector.SimpleOnGestureListener() {
                                @Override
                                public boolean onDoubleTap(MotionEvent e) {
                                    // read per gesture so a changed setting applies at once
                                    String mode = Config.get("qs_double_tap", "off")
                                            .trim().toLowerCase();
                                    // Returning false for off leaves the tap unhandled; any mode
                                    // other than off or shade expands quick settings.
                                    if ("off".equals(mode)) return false;
                                    // Fed from the view's own dispatch, so the view is still there.
                                    expand(ref.get(), "shade".equals(mode));
                                    return true;
                                }
                            });
                            DETECTORS.put(v, det);
                            XLog.once("quickpull", "[DravoZo] double-tap armed on " + v.getClass().getSimpleName());
                        }
                    }
                    // The hook never changes the event or sets a result, so the view's own touch
                    // handling still runs.
                    det.onTouchEvent(ev);
                } catch (Throwable t) {
                    XLog.error("quickpull", "touch feed failed", t);
                }
            }
        };
        boolean installed = false;
        try {
            // Both classes are hooked with the same hook object because ViewGroup overrides
            // dispatchTouchEvent; either one attaching counts as installed.
            installed = Compat.attached(Xp.hookAllMethods(View.class, "dispatchTouchEvent", touch));
            installed = Compat.attached(Xp.hookAllMethods(ViewGroup.class, "dispatchTouchEvent", touch)) | installed;
        } catch (Throwable t) {
            XLog.error("quickpull", "ViewGroup hook failed", t);
        }
        globalInstalled = installed;
        return installed;
    }

    /** Expands the shade or quick settings: tries an expand method on the
     *  host object and its superclasses, then falls back to the
     *  `cmd statusbar` command. */
    private static void expand(View bar, boolean shade) {
        try {
            Object host = null;
            // The first non-null field wins; a failed lookup moves on to the next name.
            for (String f : HOST_FIELDS) {
                try {
                    host = Helpers.getObjectField(bar, f);
                    if (host != null) break;
                } catch (Throwable ignored) { /* next name */ }
            }
            if (host == null) host = central;
            // The context is the last resort, so host is never null below.
            if (host == null) host = bar.getContext();
            // Quick-settings mode also tries expandNotificationsPanel last.
            String[] candidates = shade
                    ? new String[]{"expandNotificationsPanel", "animateExpandNotificationsPanel"}
                    : new String[]{"expandSettingsPanel", "animateExpandSettingsPanel",
                        "expandNotificationsPanel"};
            for (String m : candidates) {
                // getDeclaredMethod only finds no-arg methods declared on that exact class, hence
                // the climb; any other exception from invoke ends in the outer catch without the
                // command fallback.
                for (Class<?> hc = host.getClass(); hc != null; hc = hc.getSuperclass()) {
                    try {
                        Method meth = hc.getDeclaredMethod(m);
                        meth.setAccessible(true);
                        meth.invoke(host);
                        XLog.once("quickpull", "[DravoZo] " + m + " fired on " + host.getClass().getSimpleName());
                        return;
                    } catch (NoSuchMethodException ignored) { /* climb to superclass */ }
                }
            }
            // The command is started without a shell and is not waited on; the log naming the host
            // class appears only when exec itself throws.
            try {
                String how = shade ? "expand-notifications" : "expand-settings";
                Runtime.getRuntime().exec(new String[] {"/system/bin/cmd", "statusbar", how});
                XLog.once("quickpull", "[DravoZo] cmd statusbar " + how + " fired");
                return;
            } catch (Throwable t) {
                // the once-line tells us what object we actually got
                XLog.once("quickpull", "[DravoZo] no expand method on " + host.getClass().getName());
            }
        } catch (Throwable t) {
            XLog.error("quickpull", "expand failed", t);
        }
    }

}
