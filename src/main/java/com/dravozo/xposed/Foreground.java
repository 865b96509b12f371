/*
 * Watches activity resumes and focus changes in the system server, and acts when the foreground
 * package changes: it applies per-app refresh-rate and media-volume settings. hook() stores the
 * Context, picks the first task-manager class that loads, and attaches one shared after-hook to
 * three method names. That hook pulls a package name from the arguments with packageFrom, compares
 * it with lastPackage, and calls apply() only when it differs. apply() reads config on every call,
 * so edits to the lists or levels take effect at the next app switch.
 */
package com.dravozo.xposed;

import android.content.Context;
import android.media.AudioManager;
import android.provider.Settings;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

/**
 * Per-app features that fire on the foreground package change.
 *
 * Implements two independently-toggled features (an empty target-list disables each):
 *
 *   1. Per-app refresh-lock — when a package in refresh_lock_pkgs comes to the
 *      foreground, writes peak_refresh_rate and min_refresh_rate to
 *      refresh_lock_hz via Settings.System; the earlier rates come back when an unlisted
 *      package comes to the foreground.
 *
 *   2. Per-app media volume — when a package in perapp_volume_pkgs comes to the
 *      foreground, sets STREAM_MUSIC to perapp_volume_level via AudioManager.
 *
 * HOOK POINT
 * ----------
 * The first class found of ActivityTaskManagerService (wm / am) or
 * ActivityTaskSupervisor; all of its setResumedActivity, onActivityResumed and
 * setFocusedTask methods are hooked at priority 10 000.
 * The hooks extract the package via {@link #packageFrom} and funnel through
 * {@link #apply(String)}.
 *
 * Hook fires only on change (deduped via {@link #lastPackage}).
 */
public final class Foreground {

    /**
     * Private constructor: only static members are used.
     */
    private Foreground() {}

    // Used for Settings and AudioManager writes.
    private static Context appContext;

    // Last-seen package — guards against re-applying on every resume for
    // the same app.
    private static String lastPackage = "";

    // The peak and minimum rates from before the refresh lock, or null while no lock holds.
    private static String[] savedRates;

    // ------------------------------------------------------------------ //

    public static String hook(ClassLoader cl, Context ctx) {
        // Stored even when null; the hooked service's own mContext is taken at its first call.
        appContext = ctx;
        String[] classes = {
            "com.android.server.wm.ActivityTaskManagerService",
            "com.android.server.am.ActivityTaskManagerService",
            "com.android.server.wm.ActivityTaskSupervisor"
        };
        Class<?> target = null;
        // Tried in array order, so the wm ActivityTaskManagerService wins over the am one whenever
        // both load.
        for (String cn : classes) {
            target = Compat.findClass(cl, cn);
            if (target != null) break;
        }
        // None of the candidates loaded; the reason string is built from the names that were
        // tried.
        if (target == null) return Compat.missingClasses(classes);

        // One hook instance is shared by all three method names. Because of the lastPackage check,
        // setResumedActivity followed by setFocusedTask for the same package applies only once.
        MethodHook foregroundHook = new MethodHook(10000) {
            @Override protected void afterHookedMethod(HookParam p) {
                try {
                    String pkg = packageFrom(p.args);
                    // No argument gave a package name; lastPackage is left as it was.
                    if (pkg == null) return;
                    if (!pkg.equals(lastPackage)) {
                        lastPackage = pkg;
                        Object c = appContext == null ? Helpers.getObjectField(p.thisObject, "mContext") : null;
                        if (c instanceof Context) appContext = (Context) c;
                        apply(pkg);
                    }
                } catch (Throwable t) {
                    XLog.error("foreground", "apply failed", t);
                }
            }
        };
        boolean hooked = Compat.attached(Xp.hookAllMethods(target, "setResumedActivity", foregroundHook));
        // |= makes all three attaches run, and any single success makes hook() report success.
        hooked |= Compat.attached(Xp.hookAllMethods(target, "onActivityResumed", foregroundHook));
        hooked |= Compat.attached(Xp.hookAllMethods(target, "setFocusedTask", foregroundHook));
        return hooked ? null : "activity task manager found but no resumed-activity member";
    }

    // ------------------------------------------------------------------ //

    /**
     * Extracts a package name from the hook argument array using a cascade of
     * strategies, returning the first non-null result found:
     *   1. Any {@code String} arg that looks like a package name (contains '.').
     *   2. Any arg with a {@code packageName} field.
     *   3. Any arg with an {@code info} sub-field that itself has {@code packageName}.
     *
     * This avoids hard-coding which positional index holds the package.
     *
     * @return package name string, or {@code null} if not found
     */
    private static String packageFrom(Object[] args) {
        // A null argument array gives null; otherwise arguments are scanned in order and the first
        // one that yields a name wins.
        if (args == null) return null;
        for (Object a : args) {
            if (a instanceof String) {
                String s = (String) a;
                // A package name contains a '.' and no spaces (rules out arbitrary strings).
                if (s.indexOf('.') > 0 && s.indexOf(' ') < 0) return s;
            } else if (a != null) {
                // Try direct packageName field.
                try {
                    // The helper throws when the field is absent; that is swallowed and the next
                    // strategy is tried.
                    Object pn = Helpers.getObjectField(a, "packageName");
                    if (pn instanceof String) return (String) pn;
                } catch (Throwable ignore) {}
                // Try info.packageName.
                try {
                    Object info = Helpers.getObjectField(a, "info");
                    if (info != null) {
                        // Only a String value counts; a non-String packageName is skipped and
                        // scanning continues with the next argument.
                        Object pn = Helpers.getObjectField(info, "packageName");
                        if (pn instanceof String) return (String) pn;
                    }
                } catch (Throwable ignore) {}
            }
        }
        // No argument matched any strategy.
        return null;
    }

    /**
     * Applies per-app refresh-lock and volume settings for the given package,
     * but only if that package appears in the corresponding config target list.
     * Each feature is independently gated: an empty target list, a refresh_lock_hz
     * of 0 or less, or a perapp_volume_level below 0 disables that feature without
     * affecting the other.
     *
     * <ol>
     *   <li>Refresh-lock: writes peak_refresh_rate + min_refresh_rate = refresh_lock_hz
     *       when refresh_lock_pkgs contains pkg (and refresh_lock_hz > 0); otherwise puts back
     *       the rates from before the lock, if one holds.</li>
     *   <li>Per-app volume: sets STREAM_MUSIC to perapp_volume_level when
     *       perapp_volume_pkgs contains pkg (and perapp_volume_level >= 0).</li>
     * </ol>
     *
     * @param pkg package name that just came to the foreground
     */
    private static void apply(String pkg) {
        // Without a Context, neither feature runs.
        if (appContext == null) return;

        // ---- Refresh-lock -------------------------------------------------
        // peak_refresh_rate and min_refresh_rate are both set to the same value
        // via Settings.System.putFloat to lock the rate.
        int hz      = Config.getInt("refresh_lock_hz", 0);
        String lockList = Config.get("refresh_lock_pkgs", "");
        // The default hz of 0 disables the feature. With refresh_lock_hz = 120 and a listed
        // package, both keys are written as 120.0f, so the minimum and peak rates are equal.
        if (hz > 0 && inList(lockList, pkg)) {
            try {
                // The rates in force before the first lock are kept, to be put back when an
                // unlisted app comes to the foreground.
                if (savedRates == null) savedRates = new String[] {
                    Settings.System.getString(appContext.getContentResolver(), "peak_refresh_rate"),
                    Settings.System.getString(appContext.getContentResolver(), "min_refresh_rate")};
                Settings.System.putFloat(appContext.getContentResolver(),
                    "peak_refresh_rate", hz);
                Settings.System.putFloat(appContext.getContentResolver(),
                    "min_refresh_rate", hz);
            } catch (Throwable t) {
                XLog.error("foreground", "refresh lock failed", t);
            }
        } else if (savedRates != null) {
            try {
                Settings.System.putString(appContext.getContentResolver(), "peak_refresh_rate", savedRates[0]);
                Settings.System.putString(appContext.getContentResolver(), "min_refresh_rate", savedRates[1]);
                savedRates = null;
            } catch (Throwable t) {
                XLog.error("foreground", "refresh restore failed", t);
            }
        }

        // ---- Per-app media volume -----------------------------------------
        int volLevel = Config.getInt("perapp_volume_level", -1);
        String volList = Config.get("perapp_volume_pkgs", "");
        // The default of -1 disables the feature; 0 is accepted and mutes media. The flags
        // argument of 0 asks for no volume UI or sound.
        if (volLevel >= 0 && inList(volList, pkg)) {
            try {
                AudioManager am = (AudioManager)
                    appContext.getSystemService(Context.AUDIO_SERVICE);
                // getSystemService can return null; the volume step is then skipped quietly.
                if (am != null)
                    am.setStreamVolume(AudioManager.STREAM_MUSIC, volLevel, 0);
            } catch (Throwable t) {
                XLog.error("foreground", "per-app volume failed", t);
            }
        }
    }

    /**
     * Returns true if {@code pkg} is present in the comma-separated list.
     * An empty list always returns false.
     */
    private static boolean inList(String commaList, String pkg) {
        // An empty or null list, or a null package, means no match.
        if (commaList == null || commaList.isEmpty() || pkg == null) return false;
        for (String s : commaList.split(",")) {
            // Entries are trimmed and compared exactly, so "com.a, com.b" matches "com.b", but a
            // partial name such as "com" does not match.
            if (s.trim().equals(pkg)) return true;
        }
        return false;
    }
}
