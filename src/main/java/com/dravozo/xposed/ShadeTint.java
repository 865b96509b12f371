/*
 * Tints the SystemUI notification panel with one colour read from configuration, and falls back to
 * the panel's first-seen background when no usable colour is set or the keyguard is locked. tint
 * installs three hooks (attach on View, every panel constructor, visibility change on View) plus a
 * Live callback, and all of them funnel into paint, which defers its work onto the view with post.
 * PANELS is the shared state: track records each panel's starting background once, repaintAll
 * copies its keys, and restore reads it back. Each paint also drives ShadeUniform, collapsing the
 * card layers when tinting and restoring them otherwise.
 */
package com.dravozo.xposed;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
 * QS-shade background tint: paints {@code NotificationPanelView} with a plain
 * {@link ColorDrawable} built from the configured colour and alpha.
 *
 * <p>Panels are tracked from {@code View.onAttachedToWindow} (filtered by
 * {@code instanceof NotificationPanelView}) and from the panel constructors; they are
 * repainted when they become visible and on config changes. The original background
 * is captured on first tracking and restored when the colour is empty, unparsable or
 * the keyguard is locked.
 */
final class ShadeTint {

    private static final String CLS_PANEL =
            "com.android.systemui.shade.NotificationPanelView";
    private static final String TAG = "shade_tint";

    /** Tinted panel -> the background it was built with (restored when emptied). */
    private static final Map<View, Drawable> PANELS =
            new WeakHashMap<View, Drawable>();

    private ShadeTint() {
    }

    /**
     * Entry point that uses the shade's own log tag and config keys. It returns null when at least
     * one hook attached and a reason string otherwise.
     */
    static String hook(ClassLoader cl) {
        return tint(cl, TAG, "shade_color", "shade_alpha");
    }

    /**
     * tag names the log channel and the Live registration; colorKey and alphaKey are the Config
     * entries read again on every paint. If the panel class cannot be resolved, nothing is hooked
     * and a message is returned.
     */
    static String tint(final ClassLoader cl, final String tag,
                       final String colorKey, final String alphaKey) {
        final Class<?> panel = Compat.findClass(cl, CLS_PANEL);
        if (panel == null) {
            return "NotificationPanelView not found";
        }

        // The results of all three hooks are ORed together, so a single working hook is enough for
        // tint to report success.
        boolean attached = false;
        // Track (and paint) every panel instance as it is attached to a window.
        try {
            Class<?> view = Class.forName("android.view.View", false, cl);
            // Hooked on View itself, so it runs for every view that attaches. panel.isInstance
            // narrows it to panels, and failures inside are logged without disturbing the attach.
            attached |= Compat.attached(Xp.hookAllMethods(view, "onAttachedToWindow",
                    new MethodHook(10000) {
                        @Override
                        protected void afterHookedMethod(HookParam param) {
                            try {
                                if (panel.isInstance(param.thisObject)) {
                                    track((View) param.thisObject, colorKey, alphaKey, tag);
                                }
                            } catch (Throwable t) {
                                XLog.error(tag, "attach filter failed", t);
                            }
                        }
                    }));
        } catch (Throwable t) {
            XLog.error(tag, "attach hook failed", t);
        }

        // Track panels through all constructors.
        attached |= Compat.attached(Xp.hookAllConstructors(panel, new MethodHook(10000) {
            @Override
            protected void afterHookedMethod(HookParam param) {
                if (param.thisObject instanceof View) {
                    track((View) param.thisObject, colorKey, alphaKey, tag);
                }
            }
        }));

        // Repaint a panel whenever it becomes visible.
        try {
            Class<?> view = Class.forName("android.view.View", false, cl);
            attached |= Compat.attached(Xp.hookAllMethods(view, "onVisibilityChanged",
                    new MethodHook(10000) {
                        @Override
                        protected void afterHookedMethod(HookParam param) {
                            try {
                                if (!panel.isInstance(param.thisObject)) return;
                                View v = (View) param.thisObject;
                                // Only a change to VISIBLE repaints; hiding leaves the current
                                // background in place. Errors are dropped because this runs for
                                // every view whose visibility changes.
                                if (v.getVisibility() == View.VISIBLE) {
                                    paint(v, colorKey, alphaKey, tag);
                                }
                            } catch (Throwable ignored) {
                            }
                        }
                    }));
        } catch (Throwable t) {
            XLog.error(tag, "visibility hook failed", t);
        }

        // Hands Live a callback under tag that repaints all tracked panels, so colour or alpha
        // edits reach panels that are already attached.
        Live.onConfig(tag, new Runnable() {
            @Override public void run() { repaintAll(colorKey, alphaKey, tag); }
        });
        return attached ? null : "NotificationPanelView has no hookable attach";
    }

    private static void track(View v, String colorKey, String alphaKey, String tag) {
        // Only the first sighting is stored. Otherwise a later call would record the ColorDrawable
        // set by paint as the original, and restore could never undo the tint.
        synchronized (PANELS) {
            if (!PANELS.containsKey(v)) PANELS.put(v, v.getBackground());
        }
        paint(v, colorKey, alphaKey, tag);
    }

    private static void repaintAll(String colorKey, String alphaKey, String tag) {
        List<View> views;
        synchronized (PANELS) {
            // The snapshot is taken under the lock so that paint runs without holding it. The null
            // check below skips any null entry.
            views = new ArrayList<View>(PANELS.keySet());
        }
        for (View v : views) {
            if (v != null) paint(v, colorKey, alphaKey, tag);
        }
    }

    /**
     * Reads the keyguard state through KeyguardManager. Any failure, or a missing manager, counts
     * as unlocked, so tinting goes ahead.
     */
    static boolean locked(View v) {
        try {
            KeyguardManager km = (KeyguardManager) v.getContext()
                    .getSystemService(Context.KEYGUARD_SERVICE);
            return km != null && km.isKeyguardLocked();
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static void paint(final View v, final String colorKey, final String alphaKey,
                              final String tag) {
        if (v == null) return;
        // The work is posted to the view, so the checks and setBackground run later on the view's
        // queue and read the config at that time, not at the call.
        v.post(new Runnable() {
            @Override public void run() {
                try {
                    // Never tint while the keyguard is locked.
                    if (locked(v)) {
                        restore(v);
                        ShadeUniform.restore(v);
                        return;
                    }
                    // An empty colour means the tint is off: the panel and its card layers go back
                    // to their recorded state.
                    String raw = Config.get(colorKey, "").trim();
                    if (raw.isEmpty()) {
                        restore(v);
                        ShadeUniform.restore(v);
                        return;
                    }
                    int rgb = parse(raw);
                    // parse returns 0 for bad input. A colour that itself parses to 0, such as
                    // #00000000, is handled the same way.
                    if (rgb == 0) {
                        restore(v);
                        ShadeUniform.restore(v);
                        return;
                    }
                    // Collapse the themed QS card layers so only the tint shows.
                    ShadeUniform.uniform(v);
                    // The alpha percent is clamped to 20..100 (default 100) and then scaled to
                    // 0..255: 50 gives round(127.5)=128, and 5 becomes 20 and gives 51. The
                    // colour's own alpha byte is dropped, and only its RGB is used.
                    int pct = Math.max(20, Math.min(100, Config.getInt(alphaKey, 100)));
                    int a = Math.round(pct * 255f / 100f);
                    // A plain ColorDrawable on the panel.
                    v.setBackground(new ColorDrawable(Color.argb(a, Color.red(rgb),
                            Color.green(rgb), Color.blue(rgb))));
                    // The logged percentage is recomputed from a, so 128 prints as 128*100/255 =
                    // 50%.
                    XLog.once(tag, "[DravoZo] " + tag + " tint applied ("
                            + String.format("#%08X", rgb) + " @ " + (a * 100 / 255) + "%)");
                } catch (Throwable t) {
                    XLog.error(tag, tag + " tint failed", t);
                }
            }
        });
    }

    private static void restore(View v) {
        Drawable original;
        // The value is null for a view that was never tracked, and setting that clears the
        // background.
        synchronized (PANELS) { original = PANELS.get(v); }
        v.setBackground(original);
    }

    /** "#RRGGBB" / "#AARRGGBB" / "RRGGBB" -> ARGB int; 0 on garbage. */
    private static int parse(String s) {
        // "#336699" has six digits, so 0x336699 gains an opaque alpha and becomes 0xFF336699.
        // "#80336699" keeps 0x80 as its alpha. Non-hex text throws and yields 0.
        try {
            String hex = s.startsWith("#") ? s.substring(1) : s;
            long value = Long.parseLong(hex, 16);
            if (hex.length() <= 6) value |= 0xFF000000L; // treat 6 hex digits as opaque RGB
            return (int) value;
        } catch (Throwable t) {
            return 0;
        }
    }
}
