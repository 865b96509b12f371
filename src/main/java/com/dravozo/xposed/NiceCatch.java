/*
 * Hooks platform notification and vibrator services for three jobs: logging toasts, logging
 * vibrations, and muting notifications from listed packages. hook reports success when any of the
 * three installed at least one hook. The toast and vibration hooks run after the original method
 * and pass a kind and a caller string to append. append writes one JSON line per event unless
 * nice_catch is off. The mute hook runs before the notification enqueue and skips it when the
 * first dotted String argument equals an entry in notif_mute_pkgs.
 */
package com.dravozo.xposed;

import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.io.File;
import java.io.FileWriter;

import org.json.JSONObject;

/**
 * "nice catch." Logs every toast and vibration to a JSON-lines file, and drops
 * notifications from packages listed in notif_mute_pkgs before they are enqueued.
 * Best-effort: a hook that never fires is a no-op, never a crash.
 */
public final class NiceCatch {

    private NiceCatch() {}

    /**
     * Single log file used by every append; it is deleted and started over when it passes the size
     * cap.
     */
    private static final String FILE = "/data/user_de/0/com.android.systemui/dravozo-catch.jsonl";

    public static String hook(ClassLoader cl) {
        boolean any = false;
        any |= hookToasts(cl);
        any |= hookVibrations(cl);
        any |= hookMute(cl);
        if (!any) return "no toast/vibration member found";
        return null;
    }

    /**
     * Returns false when the service class is absent; otherwise it reports whether either toast
     * method was hooked.
     */
    private static boolean hookToasts(ClassLoader cl) {
        Class<?> nm = Compat.findClass(cl, "com.android.server.notification.NotificationManagerService");
        if (nm == null) {
            return false;
        }
        // logs the first argument when it is a String
        MethodHook toastHook = new MethodHook(10000) {
            // Only a String first argument is logged, as the "who" field; any other argument type
            // produces no entry.
            @Override protected void afterHookedMethod(HookParam p) {
                try {
                    if (p.args.length > 0 && p.args[0] instanceof String) {
                        NiceCatch.append("toast", (String) p.args[0], "");
                    }
                } catch (Throwable ignored) { /* best-effort */ }
            }
        };
        boolean ok = Compat.attached(Xp.hookAllMethods(nm, "enqueueToast", toastHook));
        ok |= Compat.attached(Xp.hookAllMethods(nm, "enqueueToastForAccessibility", toastHook));
        return ok;
    }

    private static boolean hookVibrations(ClassLoader cl) {
        // The newer vibrator service class is tried first and the older one only when it is
        // absent.
        Class<?> vm = Compat.findClass(cl, "com.android.server.vibrator.VibratorManagerService");
        if (vm == null) {
            vm = Compat.findClass(cl, "com.android.server.VibratorService");   // older platform
        }
        if (vm == null) return false;
        return Compat.attached(Xp.hookAllMethods(vm, "vibrate", new MethodHook(10000) {
            @Override protected void afterHookedMethod(HookParam p) {
                try {
                    // A missing first argument is logged as an empty string, and a null one as the
                    // text "null".
                    String who = String.valueOf(p.args.length > 0 ? p.args[0] : "");
                    NiceCatch.append("buzz", who, "");
                } catch (Throwable ignored) { /* best-effort */ }
            }
        }));
    }

    /**
     * Looks up the service class again on its own, so muting does not depend on the toast hooks.
     */
    private static boolean hookMute(ClassLoader cl) {
        Class<?> nm = Compat.findClass(cl, "com.android.server.notification.NotificationManagerService");
        if (nm == null) {
            return false;
        }
        MethodHook muteHook = new MethodHook(10000) {
            @Override protected void beforeHookedMethod(HookParam p) {
                try {
                    String csv = Config.get("notif_mute_pkgs", "");
                    // An empty list mutes nothing and skips the argument scan.
                    if (csv == null || csv.isEmpty()) return;
                    // first String argument that looks like a package name
                    String pkg = null;
                    for (Object a : p.args) {
                        // The dot must come after the first character: "a.b" qualifies, while ".x"
                        // and "tag" do not.
                        if (a instanceof String && ((String) a).indexOf('.') > 0) {
                            pkg = (String) a;
                            break;
                        }
                    }
                    if (pkg == null) return;
                    // Entries are trimmed and compared exactly and case-sensitively: "a.b, c.d"
                    // mutes "c.d" but not "C.D".
                    for (String entry : csv.split(",")) {
                        if (entry.trim().equals(pkg)) {
                            p.setResult(null);   // skip the enqueue
                            return;
                        }
                    }
                } catch (Throwable ignored) { /* best-effort */ }
            }
        };
        boolean ok = Compat.attached(Xp.hookAllMethods(nm, "enqueueNotificationInternal", muteHook));
        ok |= Compat.attached(Xp.hookAllMethods(nm, "enqueueNotification", muteHook));
        return ok;
    }

    /** Append one catch entry, unless nice_catch is off. */
    private static void append(String kind, String who, String extra) {
        // Example line: {"kind":"toast","who":"a.b","extra":"","t":<millis>}.
        if (!Config.getBoolean("nice_catch", true)) return;
        try {
            JSONObject o = new JSONObject();
            o.put("kind", kind);
            o.put("who", who == null ? "" : who);
            o.put("extra", extra == null ? "" : extra);
            o.put("t", System.currentTimeMillis());
            File f = new File(FILE);
            // size cap: drop the file once it outgrows max × 512 bytes
            int max = Config.getInt("nice_catch_max", 200);
            // Example: a cap of 200 allows 102400 bytes, and any setting below 64 counts as 64,
            // giving 32768. The check runs before the write, so the file can pass the cap by one
            // line.
            if (f.exists() && f.length() > Math.max(64, max) * 512L) f.delete();
            // Opened in append mode, so the file is created when absent and otherwise extended.
            FileWriter fw = new FileWriter(f, true);
            try {
                fw.write(o.toString());
                fw.write("\n");
            } finally {
                fw.close();
            }
            f.setReadable(true, true);   // readable by the owning uid only
        } catch (Throwable t) {
            // best-effort
        }
    }
}
