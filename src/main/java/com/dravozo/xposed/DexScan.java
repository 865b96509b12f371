/*
 * Lists class names from a SystemUI apk by opening it with DexFile directly, without a
 * classloader. find() locates the apk via source(), walks every dex entry until the deadline while
 * collecting names under the prefix, then applies the simple-name filter with a cap, and falls
 * back to the unfiltered prefix list when the filter leaves nothing. lastReason is shared static
 * state set when no apk is found, when the budget runs out, when the result is empty or when the
 * scan throws; it is never cleared.
 */
package com.dravozo.xposed;

import android.content.Context;
import android.os.SystemClock;

import dalvik.system.DexFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Last-resort class enumeration over the SystemUI apk.
 *
 * <p>Walks the dex entries for classes under a package prefix, optionally filtered by a simple-name
 * fragment, bounded by a deadline and a cap. When the filter matches nothing, the unfiltered prefix
 * is returned instead.
 */
final class DexScan {

    private static final String TAG = "targets:dexscan";

    /** Known SystemUI locations, tried in order when the context yields no readable apk. */
    private static final String[] FALLBACK_PATHS = {
            "/system/priv-app/SystemUI/SystemUI.apk",
            "/system_ext/priv-app/SystemUI/SystemUI.apk",
            "/product/priv-app/SystemUI/SystemUI.apk",
    };

    /** Upper bound on returned candidates. */
    private static final int MAX_NAMES = 400;

    /** Diagnostic from the last attempt. */
    private static volatile String lastReason = "";

    private DexScan() {
    }

    /** Whether any readable SystemUI apk can be located. */
    static boolean available(Context context) {
        // Repeats the file lookup on every call; nothing is cached.
        return source(context) != null;
    }

    /** Diagnostic from the last attempt. */
    static String reason() {
        return lastReason;
    }

    /**
     * Enumerates classes whose name starts with {@code packagePrefix} and (when non-empty) whose simple
     * name contains {@code simpleNameContains}. Enumeration stops once {@code deadline} has passed.
     * Returns an empty list on any failure.
     */
    static List<String> find(ClassLoader loader, String packagePrefix, String simpleNameContains,
                             Context context, long deadline, int hardCap) {
        List<String> out = new ArrayList<>();
        File apk = source(context);
        if (apk == null) {
            lastReason = "no readable SystemUI dex";
            return out;
        }
        DexFile dex = null;
        try {
            dex = new DexFile(apk);
            List<String> walked = new ArrayList<>();
            for (Enumeration<String> entries = dex.entries(); entries.hasMoreElements(); ) {
                // Checked before each entry; names gathered so far are still filtered and returned
                // after the break.
                if (SystemClock.uptimeMillis() > deadline) {
                    lastReason = "budget exhausted while enumerating " + apk;
                    break;
                }
                // Entries may come in descriptor form ("La/b/C;"); normalise to dotted names.
                String name = normalise(entries.nextElement());
                // normalise maps a null entry to "", which is skipped here.
                if (name.isEmpty()) continue;
                // A plain prefix test, so "com.a" also matches "com.ab.X"; include a trailing dot
                // in the prefix to restrict it to one package.
                if (!name.startsWith(packagePrefix)) continue;
                // Skip compiler-generated lambda classes.
                if (name.indexOf("$$ExternalSyntheticLambda") >= 0) continue;
                walked.add(name);
            }
            // The cap is min(400, hardCap) and is tested after each add, so a hardCap of 0 or less
            // still lets exactly one name through.
            for (String name : walked) {
                // The match is case-sensitive, and the simple name is cut only at the last dot, so
                // for "a.B$Inner" it is "B$Inner" and an outer-class fragment still matches.
                if (simpleNameContains.isEmpty()
                        || simpleName(name).contains(simpleNameContains)) {
                    out.add(name);
                }
                if (out.size() >= Math.min(MAX_NAMES, hardCap)) break;
            }
            // When the name filter matched nothing, fall back to the unfiltered prefix.
            if (out.isEmpty()) {
                for (String name : walked) {
                    out.add(name);
                    if (out.size() >= Math.min(MAX_NAMES, hardCap)) break;
                }
            }
            if (out.isEmpty()) {
                lastReason = "no class under " + packagePrefix + " in " + apk.getName();
            }
        } catch (Throwable t) {
            lastReason = "DexFile scan failed for " + apk + ": " + t;
            XLog.once(TAG, "[DravoZo] resolve: " + lastReason);
        } finally {
            // Closed in finally so the dex is released on success, a break or a throw.
            if (dex != null) {
                try {
                    dex.close();
                } catch (Throwable ignored) {
                }
            }
        }
        return out;
    }

    /** Locates the SystemUI apk to walk: the context's own source dir, then known paths. */
    private static File source(Context context) {
        try {
            // Prefers the source dir of the context's own application.
            if (context != null && context.getApplicationInfo() != null) {
                String path = context.getApplicationInfo().sourceDir;
                if (path != null) {
                    File f = new File(path);
                    if (f.isFile() && f.canRead()) return f;
                }
            }
        } catch (Throwable ignored) {
        }
        // Tried in the listed order; the first readable regular file wins.
        for (String path : FALLBACK_PATHS) {
            try {
                File f = new File(path);
                if (f.isFile() && f.canRead()) return f;
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    private static String normalise(String dexName) {
        if (dexName == null) return "";
        // Example: "Lcom/a/B;" becomes "com.a.B"; names already dotted pass through.
        return dexName.startsWith("L") && dexName.endsWith(";")
                ? dexName.substring(1, dexName.length() - 1).replace('/', '.')
                : dexName;
    }

    private static String simpleName(String dottedName) {
        int dot = dottedName.lastIndexOf('.');
        return dot >= 0 ? dottedName.substring(dot + 1) : dottedName;
    }

}
