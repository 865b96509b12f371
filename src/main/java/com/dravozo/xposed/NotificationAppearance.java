/*
 * Restyles SystemUI notification card backgrounds with a tint, a corner radius or a multi-stop
 * gradient, reading the settings afresh on each use. hook layers strategies on
 * NotificationBackgroundView: it rewrites setTint and setRadius arguments and can optionally tint
 * the background drawable around onDraw. Only when neither attaches does it replace the view
 * background after construction. Every hook records its view in the weak CARDS set through
 * remember, and the runnables registered with Live.onConfig walk a snapshot of that set to repaint
 * existing cards. liveColour and liveCornerPx turn raw settings into an ARGB int and pixels, with
 * 0 meaning leave the stock look.
 */
package com.dravozo.xposed;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Self-contained notification appearance, driven by the user's settings:
 *
 *   - notification_color / notif_color : tint colour (ARGB or RGB hex) for notification cards
 *   - notif_corner                      : corner radius (dp) for notification cards
 *   - notif_gradient_stops              : multi-stop gradient painted on the cards
 *
 * Strategies on NotificationBackgroundView:
 *
 *   strategy A — hook setTint / setRadius and retarget their arguments.
 *   strategy C — opt-in (notif_card_7_draw): tint mBackground around onDraw.
 *   strategy B — fallback when neither is available: after construction, swap in
 *     a GradientDrawable carrying our colour + corner radius.
 *
 * Setting changes are re-applied live to the remembered card views.
 */
final class NotificationAppearance {

    private static final String TAG = "notif_card";

    private static final String CLS_BG =
            "com.android.systemui.statusbar.notification.row.NotificationBackgroundView";

    /** Live card views keyed weakly so we can re-style them on config change. */
    private static final Map<View, Boolean> CARDS = new WeakHashMap<>();

    /**
     * Returns null when at least one strategy attached, otherwise a reason string.
     */
    static String hook(ClassLoader cl) {
        Class<?> bg = Compat.findClass(cl, CLS_BG);
        if (bg == null) return Compat.missingClasses(CLS_BG);

        // ---- Strategy A: setTint / setRadius on the background view -------
        boolean a = false;
        // a accumulates with |= so strategy A counts as available if either setter hook attached.
        a |= Compat.attached(Xp.hookAllMethods(bg, "setTint", new MethodHook(10_000) {
            @Override protected void beforeHookedMethod(HookParam p) {
                try {
                    remember(p.thisObject);
                    View view = (View) p.thisObject;

                    // NOTIF GRADIENT — paint the multi-stop wash across the card and
                    // return WITHOUT tinting, or the flat tint erases the gradient.
                    // Both the view background and mBackground are tried.
                    if (DrawableGradient.configured("notif_gradient_stops")) {
                        // wrote records whether the gradient landed on either drawable; if neither
                        // accepted it, execution falls through to the flat tint below.
                        boolean wrote = false;
                        if (view.getBackground() != null) {
                            wrote |= DrawableGradient.inject(view.getBackground(),
                                    "notif_gradient_stops", GradientDrawable.Orientation.TL_BR);
                        }
                        Field mBg = Compat.fieldOrNull(view.getClass(), "mBackground");
                        if (mBg != null) {
                            Object bgd = mBg.get(view);
                            if (bgd instanceof Drawable) {
                                wrote |= DrawableGradient.inject((Drawable) bgd,
                                        "notif_gradient_stops", GradientDrawable.Orientation.TL_BR);
                            }
                        }
                        if (wrote) {
                            view.invalidate();
                            // Setting a result before the call skips the original setTint, so the
                            // stock tint cannot paint over the gradient just injected.
                            p.setResult(null);
                            return;
                        }
                    }

                    // Only the first argument is replaced with the ARGB int; any further setTint
                    // parameters pass through unchanged.
                    if (p.args.length < 1) return;
                    int color = liveColour();
                    if (color == 0) return;       // no colour chosen -> leave stock
                    p.args[0] = color;            // retarget setTint to our colour
                    XLog.once("notif_card:tint",
                            "[DravoZo] notification card tinted " + String.format("#%08X", color));
                } catch (Throwable t) {
                    XLog.error(TAG, "card tint err", t);
                }
            }
        }));
        a |= Compat.attached(Xp.hookAllMethods(bg, "setRadius", new MethodHook(10_000) {
            @Override protected void beforeHookedMethod(HookParam p) {
                try {
                    remember(p.thisObject);
                    // Every argument is overwritten with the pixel radius, so an overload taking
                    // two radii gets the same value for both; a non-positive result leaves the
                    // caller's radius as it was.
                    float px = liveCornerPx(p.thisObject);
                    if (px <= 0) return;
                    for (int i = 0; i < p.args.length; i++) p.args[i] = px;
                } catch (Throwable t) {
                    XLog.error(TAG, "card radius err", t);
                }
            }
        }));

        // live re-apply when the gradient or colour setting changes
        if (a) {
            // On a config change the gradient is injected again into each card's background; only
            // when inject reports nothing written is the flat tint applied directly to that
            // drawable.
            Live.onConfig("notif_card_live", new Runnable() {
                @Override public void run() {
                    List<View> snap;
                    // The set is copied under its lock so hooks can keep adding views while the
                    // snapshot is walked; weak keys let detached cards drop out once they are
                    // collected.
                    synchronized (CARDS) { snap = new ArrayList<>(CARDS.keySet()); }
                    for (View v : snap) {
                        if (v == null) continue;
                        try {
                            // Gradient wins over the flat tint while it is configured;
                            // otherwise the tint is put back.
                            if (!DrawableGradient.inject(v.getBackground(),
                                    "notif_gradient_stops", GradientDrawable.Orientation.TL_BR)) {
                                int c = liveColour();
                                if (c != 0 && v.getBackground() != null)
                                    v.getBackground().setTint(c);
                            }
                            v.invalidate();
                        } catch (Throwable ignored) {}
                    }
                }
            });
        }

        // ---- Strategy C: the VIEW paints its card itself -------------------
        // Opt-in: tint the mBackground drawable before onDraw and clear the
        // filter afterwards, so nothing leaks onto reused rows.
        boolean c = false;
        // Read once while hooking, so turning notif_card_7_draw on or off only takes effect the
        // next time these hooks are installed.
        if (Config.getBoolean("notif_card_7_draw", false)) {
            final Field mBg = Compat.fieldOrNull(bg, "mBackground");
            if (mBg != null) {
                // The ThreadLocal carries the drawable tinted before onDraw to the after-hook on
                // the same thread, so exactly that drawable is cleared even if the colour setting
                // changes mid-draw, and nothing is cleared when no tint was applied.
                final ThreadLocal<Drawable> tinted = new ThreadLocal<>();
                c |= Compat.attached(Xp.hookAllMethods(bg, "onDraw", new MethodHook(10_000) {
                    @Override protected void beforeHookedMethod(HookParam p) {
                        try {
                            remember(p.thisObject);
                            int color = liveColour();
                            if (color == 0) return;
                            Object bgd = mBg.get(p.thisObject);
                            if (!(bgd instanceof Drawable)) return;
                            ((Drawable) bgd).setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
                            tinted.set((Drawable) bgd);
                        } catch (Throwable ignored) {}
                    }
                    @Override protected void afterHookedMethod(HookParam p) {
                        Drawable d = tinted.get();
                        if (d == null) return;
                        try { d.clearColorFilter(); tinted.remove(); } catch (Throwable ignored) {}
                    }
                }));
            }
        }

        // ---- Strategy B: restyle the drawable (fallback) -------------------
        // Only engage when neither A nor C is available.
        if (!a && !c) {
            // remember each view's ORIGINAL background so we can restore it and
            // never re-wrap our own GradientDrawable on later reconfigures
            final Map<View, Drawable> orig = new WeakHashMap<>();
            // c now also reports whether the constructor hook attached, which the availability
            // check and the setter re-drive below read.
            c |= Compat.attached(Xp.hookAllConstructors(bg, new MethodHook(10_000) {
                @Override protected void afterHookedMethod(HookParam p) {
                    try {
                        if (!(p.thisObject instanceof View)) return;
                        View v = (View) p.thisObject;
                        remember(v);
                        // Only the first background seen is stored, so if the after-hook runs
                        // again for the same view, the GradientDrawable already installed is never
                        // mistaken for the stock one.
                        if (!orig.containsKey(v)) orig.put(v, v.getBackground());
                        restyleCard(v, orig.get(v));
                    } catch (Throwable ignored) {}
                }
            }));
            if (c) {
                // Each remembered card is rebuilt from its stored original, so clearing both
                // colour and radius brings back the stock background.
                Live.onConfig("notif_card_restyle", new Runnable() {
                    @Override public void run() {
                        List<View> snap;
                        synchronized (CARDS) { snap = new ArrayList<>(CARDS.keySet()); }
                        for (View v : snap) {
                            try { restyleCard(v, orig.get(v)); } catch (Throwable ignored) {}
                        }
                    }
                });
            }
        }

        // Reached only when no strategy attached; the string is the failure reason.
        if (!a && !c) return "no tint/radius setter on this UI version";

        // re-drive the view's own setters when the colour or radius setting changes
        final boolean hasSetTint  = Compat.declares(bg, "setTint");
        final boolean hasSetRadius = Compat.declares(bg, "setRadius");
        // Calling setTint and setRadius through the view re-enters the strategy A hooks, which
        // apply the gradient or rewrite the arguments, so repaints follow the same rules as stock
        // calls; each setter is called only when Compat.declares reports it.
        Live.onConfig("notif_card", new Runnable() {
            @Override public void run() {
                List<View> snap;
                synchronized (CARDS) { snap = new ArrayList<>(CARDS.keySet()); }
                for (View v : snap) {
                    if (v == null) continue;
                    try {
                        int color = liveColour();
                        if (color != 0 && hasSetTint)
                            Helpers.callMethod(v, "setTint", color);
                        float px = liveCornerPx(v);
                        if (px > 0 && hasSetRadius)
                            Helpers.callMethod(v, "setRadius", px, px);
                        v.invalidate();
                    } catch (Throwable ignored) {}
                }
            }
        });
        XLog.once(TAG, "[DravoZo] notification appearance installed (live)");
        return null;
    }

    /** Remember a live card view so config changes can re-paint it. */
    private static void remember(Object thisObject) {
        // Non-View receivers are ignored; CARDS is locked on each access because hooks add to it
        // while config runnables copy it.
        if (!(thisObject instanceof View)) return;
        synchronized (CARDS) { CARDS.put((View) thisObject, Boolean.TRUE); }
    }

    /** Card colour as ARGB, or 0 if unset/invalid. */
    private static int liveColour() {
        // Up to six hex digits are forced opaque, so "#FF0000" becomes 0xFFFF0000 and "000000"
        // opaque black, while eight digits keep their alpha, so "80FF0000" is half-transparent
        // red. "00000000" parses to 0 and therefore reads as unset, and a parse error also gives
        // 0.
        try {
            // notification_color is read first, notif_color is the fallback.
            String hex = Config.get("notification_color", "").trim();
            if (hex.isEmpty()) hex = Config.get("notif_color", "").trim();
            if (hex.isEmpty()) return 0;
            if (hex.startsWith("#")) hex = hex.substring(1);
            long v = Long.parseLong(hex, 16);
            if (hex.length() <= 6) v |= 0xFF000000L;   // RRGGBB -> force opaque
            return (int) v;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** notif_corner (dp) converted to px using the view's density, or 0. */
    private static float liveCornerPx(Object view) {
        // notif_corner 12 on a density 2.75 display gives 33 px; values outside 1 to 40 dp and any
        // failure give 0, which callers take as leave stock, and without a View or Resources
        // density 1 is used.
        try {
            int dp = Config.getInt("notif_corner", 0);
            if (dp <= 0 || dp > 40) return 0;             // reject bogus/extreme radii
            float density = 1f;
            if (view instanceof View) {
                Resources r = ((View) view).getResources();
                if (r != null) density = r.getDisplayMetrics().density;
            }
            return dp * density;
        } catch (Throwable t) {
            return 0;
        }
    }

    /** Rebuild the card background to carry the live corner radius + tint. */
    private static void restyleCard(View v, Drawable original) {
        // A set colour fills the new GradientDrawable; with only a radius the fill is copied from
        // the original when that is a GradientDrawable with a colour list, otherwise it stays
        // unfilled. With nothing chosen the original is restored, and a null original leaves the
        // current background as it is.
        int fill = liveColour();
        float radius = liveCornerPx(v);
        try {
            if (fill == 0 && radius <= 0) {
                // nothing chosen -> restore the original stock background
                if (original != null) v.setBackground(original);
                return;
            }
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.RECTANGLE);
            if (radius > 0) d.setCornerRadius(radius);
            if (fill != 0) d.setColor(fill);
            else if (original instanceof GradientDrawable
                    && ((GradientDrawable) original).getColor() != null)
                d.setColor(((GradientDrawable) original).getColor());
            v.setBackground(d);
        } catch (Throwable ignored) {}
    }

    private NotificationAppearance() {}
}
