/*
 * Connects the launcher process to an optional bridge class inside that process. hook() looks up
 * the bridge by name in the package's class loader. When the bridge is absent, hook() returns a
 * standalone-mode string without hooking anything. Otherwise it logs the bridge version, hooks the
 * launcher activity's onResume to call the bridge's static refresh, and calls refresh once with
 * the given Context. Each reflective step has its own catch, so one failure does not stop the
 * steps after it, and the return string says which part did not work.
 */
package com.dravozo.xposed;

import android.content.Context;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.LoadPackageParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Hooks for the Unbolt Home launcher process (com.unbolt.home) and its debug variant
 * (com.unbolt.home.debug). {@link #isLauncher} tells whether a package is one of them.
 *
 * What it does:
 *   - Probes for the optional DravoZoLauncherApi bridge and logs its version
 *   - Calls the bridge's refresh on every UnboltHomeLauncher.onResume
 *   - Sends one initial refresh when a Context is available
 */
public final class LauncherTweaks {

    // ------------------------------------------------------------------ //
    // Public guard
    // ------------------------------------------------------------------ //

    /**
     * Exact-match guard. Returns true only for the launcher package
     * or its debug variant.
     */
    public static boolean isLauncher(String pkg) {
        // Null is rejected first; the set lookup is an exact string match.
        if (pkg == null) return false;
        try { return LAUNCHER_PACKAGES.contains(pkg); }
        catch (Throwable ignore) { return false; }
    }

    // ------------------------------------------------------------------ //
    // Hook
    // ------------------------------------------------------------------ //

    /**
     * Probes for the optional DravoZo bridge, then installs the
     * onResume refresh hook for that bridge.
     *
     * <p>Wrapped entirely in {@code try/catch (Throwable)} so a failure here
     * can never crash the launcher process.
     *
     * @return null on success; a short log string describing any skip/failure
     */
    public static String hook(LoadPackageParam lpp, final Context ctx) {
        try {
            // ---------------------------------------------------------------
            // Probe for the bridge. Absent → log once and return
            // (standalone mode, not an error).
            // ---------------------------------------------------------------
            final Class<?> api = Compat.findClass(
                lpp.classLoader, API_CLASS);

            // Returns before any hook is installed, so the launcher runs unmodified.
            if (api == null) {
                XLog.once("launcher:bridge",
                    "[DravoZo] launcher: no bridge in " + lpp.packageName
                    + " (standalone mode)");
                return "standalone mode (no DravoZo bridge in " + lpp.packageName + ")";
            }

            // Read version for the log line; -1 when unavailable.
            int ver = -1;
            try {
                Object vObj = Helpers.callStaticMethod(api, "version");
                // Only an Integer result is used; any other type, or a failed call, leaves -1 in
                // the log line.
                if (vObj instanceof Integer) ver = (Integer) vObj;
            } catch (Throwable t) {
                XLog.error("launcher:version", "launcher bridge version failed", t);
            }
            XLog.once("launcher:bridge-ok",
                "[DravoZo] launcher: bridge v" + ver + " in " + lpp.packageName);

            // ---------------------------------------------------------------
            // Hook UnboltHomeLauncher.onResume so we push a refresh whenever the
            // launcher becomes visible again.
            // ---------------------------------------------------------------
            Class<?> launcher = Compat.findClass(
                lpp.classLoader, LAUNCHER_CLASS);

            // Stays false when the launcher class is missing, which selects the matching reason
            // string below.
            boolean ok = false;

            if (launcher != null) {
                // Runs after onResume finishes and passes the activity instance itself to refresh,
                // while the initial refresh below passes the Context given to hook().
                ok = Compat.attached(Xp.hookAllMethods(launcher, "onResume", new MethodHook(10000) {
                    @Override protected void afterHookedMethod(HookParam p) {
                        try {
                            Helpers.callStaticMethod(api, "refresh", p.thisObject);
                            XLog.once("launcher:refresh",
                                "[DravoZo] launcher: theme refreshed on resume");
                        } catch (Throwable t) {
                            XLog.error("launcher:refresh", "launcher refresh failed", t);
                        }
                    }
                }));
                if (ok) {
                    XLog.once("launcher:hook",
                        "[DravoZo] launcher: onResume refresh hook installed");
                }
            }

            // ---------------------------------------------------------------
            // Immediate refresh with the given Context.
            // ---------------------------------------------------------------
            if (ctx != null) {
                // Attempted whether or not the onResume hook attached, so the bridge still gets
                // one refresh when the launcher class is missing.
                try {
                    Helpers.callStaticMethod(api, "refresh", ctx);
                    XLog.once("launcher:initial",
                        "[DravoZo] launcher: initial refresh sent");
                } catch (Throwable t) {
                    XLog.error("launcher:initial", "launcher: initial refresh failed", t);
                }
            }

            // The result depends only on the onResume hook; a failed initial refresh is logged but
            // still returns null.
            if (ok) return null;
            if (launcher == null)
                return "bridge present but UnboltHomeLauncher not found";
            return "bridge present but onResume not hookable";

        } catch (Throwable t) {
            // Absolute safety net — catches anything not already caught above.
            // The launcher process must never be taken down by this module.
            XLog.error("launcher", "launcher hook failed (isolated)", t);
            // The throwable's text becomes the reason string.
            return "launcher hook failed: " + t;
        }
    }

    /**
     * Private constructor: only static members are used.
     */
    private LauncherTweaks() {}

    private static final String LAUNCHER_CLASS = "com.unbolt.home.UnboltHomeLauncher";
    private static final String API_CLASS      = "com.unbolt.home.dravozo.DravoZoLauncherApi";
    /**
     * Exact package names used by isLauncher; the debug variant is listed separately because
     * matching is not by prefix.
     */
    private static final Set<String> LAUNCHER_PACKAGES =
        new HashSet<>(Arrays.asList("com.unbolt.home", "com.unbolt.home.debug"));
}
