/*
 * Logs quick-settings view structure when the debug_qs flag is on. hook first installs tree-dump
 * hooks on whichever panel classes resolve, then hooks every ComposeView constructor to log the
 * parent class. Its return value reflects only the ComposeView hook. Panel hooks delay the walk so
 * the dump is taken after inflation. walk caps depth, child count and output length so each log
 * line stays bounded.
 */
package com.dravozo.xposed;

import android.view.View;
import android.view.ViewGroup;

import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

/**
 * Debug-only diagnostics for the Compose quick-settings surface.
 *
 * Logs the view tree of the known QS panels and every ComposeView creation, to
 * see what the QS surface is built from on this build.
 *
 * Opt-in via the "debug_qs" config flag; when off, hook() installs nothing. It
 * only writes XLog.info lines.
 */
final class ComposeProbe {
    private ComposeProbe() {}

    private static final String TAG = "compose_probe";

    /** Returns the failure detail, or null once installed. */
    static String hook(ClassLoader cl) {
        // Off by default; the returned string is the reason the feature is skipped.
        if (!Config.getBoolean("debug_qs", false)) return "disabled (debug_qs off)";

        // Panel probes are installed before the ComposeView check, so they still run when
        // ComposeView is absent.
        dumpPanelTree(cl);

        Class<?> composeView = Compat.findClass(cl, "androidx.compose.ui.platform.ComposeView");
        if (composeView == null) {
            XLog.info("[DravoZo] debug_qs: ComposeView class not present");
            return "ComposeView not found";
        }
        boolean attached = Compat.attached(Xp.hookAllConstructors(composeView, new MethodHook(10000) {
            @Override protected void afterHookedMethod(HookParam p) {
                try {
                    View v = (View) p.thisObject;
                    // During construction a view has normally not yet been added to a parent, so
                    // "none" is common here.
                    android.view.ViewParent parent = v.getParent();
                    XLog.info("[DravoZo] debug_qs ComposeView created parent="
                            + (parent == null ? "none" : parent.getClass().getName()));
                } catch (Throwable ignored) {}
            }
        }));
        XLog.info("[DravoZo] debug_qs: ComposeView probe " + (attached ? "installed" : "not attached"));
        return attached ? null : "ComposeView has no constructor";
    }

    /**
     * Hook each known panel class so its view tree is dumped to the log after it
     * is created or inflated.
     */
    private static void dumpPanelTree(ClassLoader cl) {
        String[] panelClasses = {
                "com.android.systemui.qs.SecQSPanel",
                "com.android.systemui.qs.QSPanel",
                "com.android.systemui.qs.SecQuickQSPanel",
                "com.android.systemui.qs.QuickQSPanel",
        };
        for (String pc : panelClasses) {
            Class<?> panel = Compat.findClass(cl, pc);
            // Panel classes that do not resolve are skipped without a log line.
            if (panel == null) continue;
            hookPanel(panel, pc);
        }
    }

    private static void hookPanel(Class<?> panel, final String name) {
        // Same callback on the constructors and onFinishInflate.
        MethodHook walker = new MethodHook(10000) {
            @Override protected void afterHookedMethod(HookParam p) {
                try {
                    if (!(p.thisObject instanceof View)) return;
                    final View root = (View) p.thisObject;
                    // Defer the walk so children added later are present.
                    root.postDelayed(new Runnable() { @Override public void run() {
                        StringBuilder sb = new StringBuilder();
                        walk(root, 0, sb);
                        XLog.info("[DravoZo] debug_qs panel tree: " + sb);
                    }}, 1500);
                } catch (Throwable ignored) {}
            }
        };
        boolean ctorHooked = Compat.attached(Xp.hookAllConstructors(panel, walker));
        boolean inflateHooked = Compat.attached(Xp.hookAllMethods(panel, "onFinishInflate", walker));
        // Reports true when either the constructor or the onFinishInflate hook attached.
        XLog.info("[DravoZo] debug_qs: panel probe on " + name + " = " + (ctorHooked | inflateHooked));
    }

    /** Bounded dump of a subtree: "Class[child,child,...]". */
    private static void walk(View v, int depth, StringBuilder sb) {
        // Depths 0 to 4 give five levels; length is checked only before each node, so a line can
        // run somewhat past 1800 characters.
        if (v == null || depth > 4 || sb.length() > 1800) return;
        sb.append(v.getClass().getSimpleName());
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            sb.append('[');
            // At most the first eight children are visited, so a group of 12 logs eight entries
            // with no marker for the rest.
            for (int i = 0; i < Math.min(vg.getChildCount(), 8); i++) {
                walk(vg.getChildAt(i), depth + 1, sb);
                if (i < Math.min(vg.getChildCount(), 8) - 1) sb.append(',');
            }
            sb.append(']');
        }
        sb.append(' ');
    }
}
