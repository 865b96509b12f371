/*
 * Recolours system status-bar icon views by replacing the colour argument of the view's
 * setIconColor and setStaticDrawableColor calls before they run, using the hex colour read from
 * the sb_icon_color config key. Each hooked call also records the view in a weak map, so a later
 * config change can push the current colour into every view seen so far through repaintAll. hook
 * returns null on success or a diagnostic string, and it registers the live-change callback only
 * after at least one colour method was hooked.
 */
package com.dravozo.xposed;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Recolours status-bar icons posted by the system ({@code android} /
 * {@code com.android.systemui}) with the configured {@code sb_icon_color}.
 *
 * <p>Icons whose source package cannot be read are recoloured as well. Applies
 * only with an explicit, parsable {@code sb_icon_color}; unset -> icons untouched.</p>
 */
final class StatusBarIconTint {

    private static final String TAG = "sb_icon_tint";
    private static final String KEY = "sb_icon_color";
    private static final String CLS_ICON_VIEW =
            "com.android.systemui.statusbar.StatusBarIconView";

    /** Tracked icon views (weak keys so removed icons don't leak). */
    private static final Map<Object, Boolean> VIEWS = new WeakHashMap<Object, Boolean>();

    private StatusBarIconTint() {}

    static String hook(final ClassLoader cl) {
        Class<?> ivCls = Compat.findClass(cl, CLS_ICON_VIEW);
        if (ivCls == null) return "StatusBarIconView not found";

        // any becomes true if either hook attaches; each method is tried on its own, so a view
        // class with only one of them still gets tinted.
        boolean any = false;
        any |= Compat.attached(Xp.hookAllMethods(ivCls, "setIconColor",
                new MethodHook(10000) {
                    @Override
                    protected void beforeHookedMethod(HookParam p) {
                        try {
                            // The view is remembered before any check, so a view skipped now can
                            // still be repainted after a config change.
                            remember(p.thisObject);
                            if (p.args.length < 1) return;
                            if (!isSystemIcon(p.thisObject)) return; // only system icons
                            int c = liveColour();
                            // 0 means no usable colour is configured, and the caller's own colour
                            // then passes through unchanged.
                            if (c == 0) return;
                            // Replacing args[0] before the original method runs makes the view
                            // apply the configured colour instead of the one its caller computed.
                            p.args[0] = Integer.valueOf(c);
                            XLog.once(TAG + ":live",
                                    "[DravoZo] status-bar icons tinted "
                                            + String.format("#%08X", c));
                        } catch (Throwable t) {
                            XLog.error(TAG, "icon colour hook failed", t);
                        }
                    }
                }));
        any |= Compat.attached(Xp.hookAllMethods(ivCls, "setStaticDrawableColor",
                new MethodHook(10000) {
                    @Override
                    protected void beforeHookedMethod(HookParam p) {
                        try {
                            remember(p.thisObject);
                            if (p.args.length < 1) return;
                            if (!isSystemIcon(p.thisObject)) return; // only system icons
                            int c = liveColour();
                            if (c == 0) return;
                            p.args[0] = Integer.valueOf(c);
                            XLog.once(TAG + ":static",
                                    "[DravoZo] static status-bar icon tinted "
                                            + String.format("#%08X", c));
                        } catch (Throwable t) {
                            XLog.error(TAG, "static icon colour hook failed", t);
                        }
                    }
                }));

        if (!any) return "StatusBarIconView has no colour entry point";
        // Registered only once a hook attached, so config changes repaint views only when tinting
        // is active.
        Live.onConfig(TAG, new Runnable() {
            @Override
            public void run() {
                repaintAll();
            }
        });
        return null;
    }

    private static void remember(Object iconView) {
        if (iconView == null) return;
        // WeakHashMap is not thread-safe, so every access to VIEWS holds its lock.
        synchronized (VIEWS) {
            VIEWS.put(iconView, Boolean.TRUE);
        }
    }

    /**
     * {@code true} when the icon's source package is {@code android} or
     * {@code com.android.systemui}, or when it cannot be determined. The package
     * is read from the icon's {@code pkg} field, falling back to
     * {@code iconPackage}.
     */
    private static boolean isSystemIcon(Object statusBarIconView) {
        try {
            Object sbIcon = Helpers.callMethod(statusBarIconView, "getIcon");
            // An icon view with no icon object is treated as a system icon.
            if (sbIcon == null) return true;
            Object pkg;
            try {
                // If reading pkg throws, iconPackage is tried; if that also throws, the outer
                // catch returns true.
                pkg = Helpers.getObjectField(sbIcon, "pkg");
            } catch (Throwable ignored) {
                pkg = Helpers.getObjectField(sbIcon, "iconPackage");
            }
            if (pkg == null) return true;
            String s = String.valueOf(pkg);
            // An empty or literal "null" package name counts as unknown and is therefore
            // recoloured.
            if (s.isEmpty() || "null".equals(s)) return true;
            return "android".equals(s) || "com.android.systemui".equals(s);
        } catch (Throwable t) {
            return true; // unknown -> recolour
        }
    }

    /** Live change: re-apply the tint to every icon we tracked. */
    private static void repaintAll() {
        int c = liveColour();
        // Nothing is repainted while the colour is unset, so clearing the key leaves already
        // tinted views as they are.
        if (c == 0) return;
        List<Object> snapshot;
        synchronized (VIEWS) {
            // Copying the keys under the lock lets the loop call setIconColor without holding it,
            // even though that call passes through the hook and calls remember again.
            snapshot = new ArrayList<Object>(VIEWS.keySet());
        }
        for (int i = 0; i < snapshot.size(); i++) {
            try {
                Object v = snapshot.get(i);
                if (!isSystemIcon(v)) continue;
                // (color, animate=false)
                Helpers.callMethod(v, "setIconColor", c, Boolean.FALSE);
            } catch (Throwable ignored) {
                // best-effort
            }
        }
    }

    private static int liveColour() {
        try {
            // The key is read on every call, so a config change takes effect at the next colour
            // call without hooking again.
            String raw = Config.get(KEY, "").trim();
            if (raw.isEmpty()) return 0;
            return parse(raw);
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Parses a hex colour (optional '#'); six digits or fewer get full alpha. 0 on error. */
    private static int parse(String hex) {
        try {
            String h = hex;
            if (h.startsWith("#")) h = h.substring(1);
            long v = Long.parseLong(h, 16);
            // Example: "#336699" has six digits, parses to 0x336699 and gains 0xFF alpha, giving
            // 0xFF336699; "80336699" keeps its own 0x80 alpha.
            if (h.length() <= 6) v |= 0xFF000000L;
            // The cast keeps the low 32 bits, so an eight-digit value with alpha 0x80 or more
            // becomes a negative int, the normal packed ARGB form.
            return (int) v;
        } catch (Throwable t) {
            return 0;
        }
    }
}
