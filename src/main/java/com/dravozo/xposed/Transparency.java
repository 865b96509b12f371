/*
 * Makes the quick-settings panel and the notification shade translucent by lowering the alpha of
 * their background drawables. hook resolves both classes, and hookAlpha attaches two callbacks per
 * class: one after every constructor, and one after any View's onAttachedToWindow that is filtered
 * to that class. Both callbacks call applyAlpha with a percent re-read from Config, and applyAlpha
 * records the view in SURFACES. The config listener registered in hook walks that map to repaint
 * live views. A view claimed by ShadeTint is reset to full alpha and is not recorded.
 */
package com.dravozo.xposed;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Translucency for two shade surfaces: the quick-settings panel and the notification shade.
 *
 * <p>The background drawable of each surface gets the alpha configured in {@code qs_alpha} / {@code shade_alpha}
 * (percent). Surfaces are tinted after construction and again when they attach to a window, and repainted in place
 * when the config changes.
 */
public final class Transparency {

    private static final String CLS_SHADE = "com.android.systemui.shade.NotificationShadeWindowView";
    private static final String CLS_SHADE_OLD = "com.android.systemui.statusbar.phone.NotificationShadeWindowView";
    private static final String CLS_QSPANEL = "com.android.systemui.qs.QSPanel";

    // Each instrumented view registers here so a config change can repaint it with the freshly-read percent.
    private static final Map<View, String> SURFACES = new WeakHashMap<>();

    private Transparency() {}

    /** Returns {@code null} when at least one surface is alpha-tuned, otherwise a human-readable skip cause. */
    public static String hook(ClassLoader cl) {
        final int qsAlpha = Config.getInt("qs_alpha", 100);
        final int shadeAlpha = Config.getInt("shade_alpha", 100);
        // Counts classes that got at least one callback attached; a single surface is enough for
        // success.
        int installed = 0;
        StringBuilder missing = new StringBuilder();

        Class<?> qs = Compat.findClass(cl, CLS_QSPANEL);
        if (qs == null) {
            // Missing class names accumulate here and end up in the returned reason.
            addMissing(missing, CLS_QSPANEL);
        } else if (hookAlpha(qs, qsAlpha, "qs")) {
            installed++;
        }
        // firstClass probes both the current and the older shade class name.
        Class<?> shade = Compat.firstClass(cl, CLS_SHADE, CLS_SHADE_OLD);
        if (shade == null) {
            addMissing(missing, CLS_SHADE);
        } else if (hookAlpha(shade, shadeAlpha, "shade")) {
            installed++;
        }
        // The config listener is registered only when something is hooked. Otherwise the result is
        // "class not found: ..." when a lookup failed, or "no hookable panel class" when the
        // classes were found but no callback attached.
        if (installed > 0) {
            Live.onConfig("transparency", new Runnable() {
                @Override
                public void run() {
                    // Re-resolve the percent on the live config and repaint every tracked surface in place.
                    List<View> snapshot;
                    synchronized (SURFACES) {
                        // Copy the keys under the lock so the repaint loop does not iterate the
                        // weak map while hook callbacks add to it.
                        snapshot = new ArrayList<View>(SURFACES.keySet());
                    }
                    for (View v : snapshot) {
                        if (v == null) {
                            continue;
                        }
                        try {
                            // Each view is repainted with the percent for its own key; a failing
                            // view is skipped so the rest still repaint.
                            String key;
                            synchronized (SURFACES) { key = SURFACES.get(v); }
                            applyAlpha(v, livePercent(key), key);
                        } catch (Throwable ignored) {}
                    }
                }
            });
            XLog.once("transparency", "[DravoZo] transparency hook installed (live)");
            return null;
        }
        return missing.length() == 0 ? "no hookable panel class" : "class not found: " + missing;
    }

    private static boolean hookAlpha(Class<?> cls, final int percent, final String key) {
        // Apply once the surface has been constructed.
        boolean done = Compat.attached(Xp.hookAllConstructors(cls, new MethodHook(10000) {
            @Override
            protected void afterHookedMethod(HookParam param) {
                try {
                    applyAlpha(param.thisObject, livePercent(key), key);
                } catch (Throwable t) {
                    XLog.error("alpha:" + key, key + " alpha err", t);
                }
            }
        }));
        // Apply again whenever an instance of the surface class attaches to a window.
        done |= Compat.attached(Xp.hookAllMethods(View.class, "onAttachedToWindow", new MethodHook(10000) {
            @Override
            protected void afterHookedMethod(HookParam param) {
                try {
                    if (!cls.isInstance(param.thisObject)) {
                        return;
                    }
                    applyAlpha(param.thisObject, livePercent(key), key);
                } catch (Throwable t) {
                    XLog.error("alpha:" + key, key + " alpha err", t);
                }
            }
        }));
        return done;
    }

    /** Re-reads the configured percent for a surface so a live {@code qs_alpha} / {@code shade_alpha} push lands without
     *  waiting for the view to re-attach. */
    private static int livePercent(String key) {
        try {
            // Clamp to 0..100, so 150 becomes 100 and -5 becomes 0; any config failure falls back
            // to 100, which is fully opaque.
            int v = Config.getInt("qs".equals(key) ? "qs_alpha" : "shade_alpha", 100);
            return Math.max(0, Math.min(100, v));
        } catch (Throwable t) {
            return 100;
        }
    }

    private static void applyAlpha(Object panel, int percent, String key) {
        if (!(panel instanceof View)) {
            return;
        }
        View v = (View) panel;
        // While ShadeTint owns this surface, restore full background alpha and leave the drawable otherwise alone.
        if (ShadeTint.locked(v)) {
            Drawable cur = v.getBackground();
            if (cur != null) {
                cur.mutate().setAlpha(255);
            }
            return;
        }
        // Record before the null-background check so a view without a background yet still gets
        // repainted on the next config push.
        remember(panel, key);
        Drawable bg = v.getBackground();
        if (bg == null) {
            return;
        }
        // Percent maps to 0..255 with truncation: 50 gives 127 (127.5 cut down), 0 gives 0, and
        // 100 maps straight to 255.
        int alpha = percent < 100 ? (int) (percent * 2.55f) : 255;
        // mutate gives this view its own drawable state, so the alpha does not spread to other
        // users of the same drawable.
        bg.mutate().setAlpha(alpha);
        XLog.once("alpha-done:" + key, "[DravoZo] " + key + " background alpha " + percent + "%");
    }

    /** Tracks an instrumented surface for live repaint. */
    private static void remember(Object panel, String key) {
        if (!(panel instanceof View)) {
            return;
        }
        synchronized (SURFACES) {
            SURFACES.put((View) panel, key);
        }
    }

    private static void addMissing(StringBuilder sb, String cls) {
        // Joins names with " / ", so two misses read "A / B".
        if (sb.length() > 0) {
            sb.append(" / ");
        }
        sb.append(cls);
    }
}
