/*
 * Customises quick settings tile views by hooking their background colour, label colour, corner
 * radius and state-change methods. Settings are read from Config on each call, so new values apply
 * at the next repaint. The state-change hooks store each tile's latest state in TILES, a weak map
 * keyed by view. On a config change, the callback registered here re-runs onStateChanged with that
 * state, and replay, called from QsIconTint's config callback, re-runs handleStateChanged. hook
 * returns null on success or a reason.
 */
package com.dravozo.xposed;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.service.quicksettings.Tile;
import android.view.View;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Samsung QS tile appearance: background colour, gradient, label colour and visibility, corner radius, re-applied live on config changes. */
final class QsTiles {
    private QsTiles() {}

    private static final String TAG = "qs_tiles";

    private static final String CLS_TILE = "com.android.systemui.qs.tileimpl.QSTileViewImpl";

    /** Tile view -> last tile state it was given, for replay. */
    private static final Map<View, Object> TILES = new WeakHashMap<>();

    /** Returns null on success, else a reason. */
    static String hook(ClassLoader cl) {
        // A missing tile class yields the reason from Compat.missingClasses and installs nothing.
        Class<?> cls = Compat.findClass(cl, CLS_TILE);
        if (cls == null) return Compat.missingClasses(CLS_TILE);

        // Let ColorGuard adjust the final background colour.
        try {
            // An after hook on the same method as the tint hook below; it passes the final Integer
            // colour through ColorGuard.surface and replaces it only when that changed it.
            Xp.hookAllMethods(cls, "getBackgroundColorForState", new MethodHook(9999) {
                @Override protected void afterHookedMethod(HookParam p) {
                    try {
                        Object r = p.getResult();
                        if (!(r instanceof Integer)) return;
                        int c = (Integer) r, s = ColorGuard.surface(c);
                        if (s != c) p.setResult(s);
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}

        // Tile background colour per state.
        boolean backgroundHooked = Compat.attached(Xp.hookAllMethods(cls, "getBackgroundColorForState", new MethodHook(10000) {
            @Override protected void beforeHookedMethod(HookParam p) {
                try {
                    if (p.args.length < 1 || !(p.args[0] instanceof Integer)) return;
                    int state = (Integer) p.args[0];
                    if (Config.getBoolean("debug_qs", false))
                        XLog.info("[DravoZo] debug_qs QSTileViewImpl.bg state=" + state
                                + " class=" + p.thisObject.getClass().getName());
                    // Track the tile for live replay.
                    if (p.thisObject instanceof View) {
                        // Tracking here lets the config callback at least re-apply the label flag
                        // and invalidate tiles that only ever asked for a background colour.
                        synchronized(TILES) { TILES.put((View) p.thisObject, null); }
                    }
                    if (state == Tile.STATE_UNAVAILABLE) return;  // unavailable tiles keep the stock colour
                    // Example: state 2 with qs_tile_active_color unset and qs_tile_color "#202020"
                    // gives 0xFF202020, while state 1 reads only qs_tile_color; a 0 result leaves
                    // the stock colour.
                    int c = state == Tile.STATE_ACTIVE
                            ? liveColour("qs_tile_active_color", "qs_tile_color")
                            : liveColour("qs_tile_color", "");
                    if (c == 0) return;
                    p.setResult(c);
                    XLog.once("qs_tiles:bg", "[DravoZo] QS tile background "
                            + String.format("#%08X", c) + " (state " + state + ")");
                } catch (Throwable e) {
                    XLog.error(TAG, "tile background err", e);
                }
            }
        }));

        // Gradient on the tile background after a state change.
        boolean gradientHooked = Compat.attached(Xp.hookAllMethods(cls, "handleStateChanged", new MethodHook(9999) {
            @Override protected void afterHookedMethod(HookParam p) {
                try {
                    if (!(p.thisObject instanceof View)) return;
                    View v = (View) p.thisObject;
                    // The tile's current background drawable and the qs_gradient_stops setting go
                    // to DrawableGradient, and a redraw is asked for only when it reports an
                    // injection.
                    if (DrawableGradient.inject(v.getBackground(),
                            "qs_gradient_stops", GradientDrawable.Orientation.BL_TR)) {
                        v.invalidate();
                    }
                } catch (Throwable ignored) {}
            }
        }));

        // Label colour.
        boolean labelHooked = Compat.attached(Xp.hookAllMethods(cls, "getLabelColorForState", new MethodHook(10000) {
            @Override protected void beforeHookedMethod(HookParam p) {
                try {
                    // The same label colour is used for every state; the method's arguments are
                    // not read.
                    int c = liveColour("qs_label_color", "");
                    if (c == 0) return;
                    p.setResult(c);
                    XLog.once("qs_tiles:label", "[DravoZo] QS label colour "
                            + String.format("#%08X", c));
                } catch (Throwable e) {
                    XLog.error(TAG, "tile label colour err", e);
                }
            }
        }));

        // Corner radius in px.
        boolean radiusHooked = Compat.attached(Xp.hookAllMethods(cls, "changeCornerRadius", new MethodHook(10000) {
            @Override protected void beforeHookedMethod(HookParam p) {
                try {
                    // Example: 12 dp at density 2.75 gives 33 px, and 60 dp is capped to 40 dp,
                    // giving 110 px; a non-positive result keeps the caller's radius.
                    float px = liveRadiusPx(p.thisObject);
                    if (px <= 0) return;
                    // The float is boxed as a Float in the argument array, replacing the requested
                    // radius before the method body runs.
                    if (p.args.length >= 1) p.args[0] = px;
                } catch (Throwable e) {
                    XLog.error(TAG, "tile radius err", e);
                }
            }
        }));

        // Remember the latest tile state and apply label visibility.
        boolean handleStateHooked = Compat.attached(Xp.hookAllMethods(cls, "handleStateChanged", new MethodHook(10000) {
            @Override protected void afterHookedMethod(HookParam p) {
                try {
                    // A missing argument passes null, which only registers the view and keeps any
                    // stored state.
                    remember(p.thisObject, p.args.length > 0 ? p.args[0] : null);
                    applyLabel(p.thisObject);
                } catch (Throwable e) {
                    XLog.error(TAG, "tile handleState err", e);
                }
            }
        }));

        // Same on onStateChanged.
        boolean onStateHooked = Compat.attached(Xp.hookAllMethods(cls, "onStateChanged", new MethodHook(10000) {
            @Override protected void afterHookedMethod(HookParam p) {
                try {
                    remember(p.thisObject, p.args.length > 0 ? p.args[0] : null);
                    applyLabel(p.thisObject);
                } catch (Throwable e) {
                    XLog.error(TAG, "tile state err", e);
                }
            }
        }));

        // Success needs just one of these six hooks to attach; the ColorGuard hook is not counted.
        if (!backgroundHooked && !labelHooked && !radiusHooked && !gradientHooked && !handleStateHooked && !onStateHooked) {
            return "QSTileViewImpl has no colour/radius/state entry point";
        }

        // On a config change, re-run onStateChanged with each tile's stored state and re-apply the label flag.
        Live.onConfig(TAG, new Runnable() { @Override public void run() {
            List<View> tiles;
            synchronized(TILES) { tiles = new ArrayList<>(TILES.keySet()); }
            XLog.once("qs_tiles:live-n", "[DravoZo] live re-tint requested for " + tiles.size() + " tile(s)");
            for (View v : tiles) {
                try {
                    if (v == null) continue;
                    Object st;
                    synchronized(TILES) { st = TILES.get(v); }
                    // Tiles without a stored state still get the label flag and an invalidate.
                    if (st != null) Helpers.callMethod(v, "onStateChanged", st);
                    applyLabel(v);
                    v.invalidate();
                } catch (Throwable ignored) {}
            }
        } });

        XLog.once(TAG, "[DravoZo] QS tile appearance installed (live)");
        return null;
    }

    /** Stores the latest state for each tile view; a null state only registers the view. */
    private static void remember(Object view, Object state) {
        if (!(view instanceof View)) return;
        synchronized(TILES) {
            // A null state adds the view only when absent, so remember never overwrites a known
            // state with null.
            if (state != null) TILES.put((View) view, state);
            else if (!TILES.containsKey(view)) TILES.put((View) view, null);
        }
    }

    /** Replays each tile's stored state through handleStateChanged, falling back to onStateChanged. */
    static void replay() {
        List<View> tiles;
        synchronized(TILES) { tiles = new ArrayList<>(TILES.keySet()); }
        XLog.once("qs_tiles:replay", "[DravoZo] tile replay for " + tiles.size() + " tile(s)");
        for (View v : tiles) {
            try {
                if (v == null) continue;
                Object st;
                synchronized(TILES) { st = TILES.get(v); }
                if (st != null) {
                    boolean done = false;
                    // handleStateChanged is tried first and onStateChanged is used only if that
                    // call fails; tiles without a state are only invalidated.
                    try { Helpers.callMethod(v, "handleStateChanged", st); done = true; }
                    catch (Throwable ignored) {}
                    if (!done) Helpers.callMethod(v, "onStateChanged", st);
                }
                v.invalidate();
            } catch (Throwable ignored) {}
        }
    }

    /** Hides the tile label as INVISIBLE (not GONE), so the tile layout keeps its size. */
    private static void applyLabel(Object tileView) {
        try {
            Object label = Helpers.callMethod(tileView, "getLabel");
            if (!(label instanceof View)) return;
            boolean hide = Config.getBoolean("qs_hide_labels", false);
            int vis = hide ? View.INVISIBLE : View.VISIBLE;
            // Visibility is set only when it differs from the wanted value, so repeated state
            // changes leave an unchanged label alone.
            if (((View) label).getVisibility() != vis) ((View) label).setVisibility(vis);
        } catch (Throwable ignored) {}
    }

    /** Hex colour from key, else from fallback (if not empty); 0 if unset or unparseable. Six digits or fewer get full alpha. */
    private static int liveColour(String key, String fallback) {
        try {
            String raw = Config.get(key, "").trim();
            // The fallback key is read only when the main key is blank; an empty fallback name
            // means there is none.
            if (raw.isEmpty() && !fallback.isEmpty())
                raw = Config.get(fallback, "").trim();
            if (raw.isEmpty()) return 0;
            if (raw.startsWith("#")) raw = raw.substring(1);
            long v = Long.parseLong(raw, 16);
            // Example: "#80FF0000" keeps alpha 0x80, "FF0000" becomes 0xFFFF0000, and unparseable
            // text gives 0 through the catch.
            if (raw.length() <= 6) v |= 0xFF000000L;
            return (int) v;
        } catch (Throwable t) { return 0; }
    }

    /** Configured corner radius in px, capped at 40dp; 0 leaves the stock radius. */
    private static float liveRadiusPx(Object tileView) {
        try {
            int dp = Config.getInt("qs_tile_radius", 0);
            if (dp <= 0) return 0;  // 0 => do not override
            dp = Math.min(dp, 40);
            float density = 1f;
            if (tileView instanceof View) {
                Resources res = ((View) tileView).getResources();
                if (res != null) density = res.getDisplayMetrics().density;
            }
            // With no Resources the density stays 1, so the dp value is used as px.
            return dp * density;
        } catch (Throwable t) { return 0; }
    }
}
