/*
 * Recolours quick-settings tiles by hooking SystemUI tile classes looked up by name. A before-hook
 * on getCircleColor substitutes the configured pill colour for active and inactive tiles.
 * After-hooks on handleStateChanged record each classic tile with its last State and re-apply
 * label colour and visibility. Common tile views are painted directly through their tileBg image,
 * and those built inside the no-label and large variants are collected in a weak set too. A
 * config-change callback replays recorded states into classic tiles and repaints every collected
 * common view, and colours are parsed from the config on every call rather than cached.
 */
package com.dravozo.xposed;

import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.service.quicksettings.Tile;
import android.view.View;
import android.widget.TextView;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * One UI 7 quick-settings tile colouring: the pill colour (flat or gradient),
 * the label colour and the label visibility. SecQSTileBaseView.getCircleColor
 * supplies the pill colour of classic tiles; SecQSCommonTileView tiles are
 * painted through their tileBg view. Changes are applied live on config change.
 */
final class QsTilesOneUi7 {
    /**
     * Used as the log tag, as the prefix of once-only log keys and as the key of the config-change
     * registration.
     */
    private static final String TAG = "qs_tiles_7";
    private static final String CLS_BASE = "com.android.systemui.qs.tileimpl.SecQSTileBaseView";
    private static final String CLS_TILE = "com.android.systemui.qs.tileimpl.SecQSTileView";
    private static final String CLS_COMMON = "com.android.systemui.qs.tileimpl.SecQSCommonTileView";
    private static final String CLS_NO_LABEL = "com.android.systemui.qs.tileimpl.NoLabelTileView";
    private static final String CLS_LARGE = "com.android.systemui.qs.tileimpl.LargeTileView";
    /** Every live tile (weak) with its most recent QSTile.State, replayed
     *  when the config changes so a new colour reaches the screen at once. */
    private static final Map<View, Object> TILES = new WeakHashMap<View, Object>();
    /**
     * Used as a weak set of common tile views: the value is always TRUE and only keys are read, so
     * a view drops out once it is collected.
     */
    private static final Map<Object, Boolean> COMMON_VIEWS = new WeakHashMap<Object, Boolean>();
    /**
     * First label text colour seen for each common view, captured before any recolour so that
     * clearing qs_label_color can restore it; later visits never overwrite it.
     */
    private static final Map<Object, Integer> LABEL_ORIGINAL = new WeakHashMap<Object, Integer>();

    private QsTilesOneUi7() {}

    /**
     * Returns null when at least one hook attached, otherwise a reason string; a missing base
     * class fails at once, before any of the other classes are tried.
     */
    static String hook(ClassLoader cl) {
        Class<?> base = Compat.findClass(cl, CLS_BASE);
        Class<?> tile = Compat.findClass(cl, CLS_TILE);
        if (base == null) return Compat.missingClasses(CLS_BASE);
        boolean any = false;

        // Runs before the original so setResult replaces its answer; a non-int argument, an
        // unavailable state or a colour of 0 (unset or unparsable) leaves the stock colour.
        boolean circle = Compat.attached(Xp.hookAllMethods(base, "getCircleColor", new MethodHook(10000) {
            protected void beforeHookedMethod(HookParam p) {
                int state;
                try {
                    if (p.args.length < 1 || !(p.args[0] instanceof Integer)) return;
                    state = (Integer) p.args[0];
                } catch (Throwable t) {
                    XLog.error(TAG, "circle colour err", t);
                    return;
                }
                if (state == Tile.STATE_UNAVAILABLE) return;
                try {
                    // Active tiles read qs_tile_active_color and fall back to qs_tile_color when
                    // it is empty; inactive tiles read qs_tile_color alone. For example, an empty
                    // active key with qs_tile_color "3366CC" gives 0xFF3366CC for both states.
                    int c = state == Tile.STATE_ACTIVE
                            ? colour("qs_tile_active_color", "qs_tile_color")
                            : colour("qs_tile_color", "");
                    if (c == 0) return;
                    p.setResult(c);
                    if (Config.getBoolean("debug_qs", false)) {
                        XLog.info("[DravoZo] debug_qs getCircleColor state=" + state + " -> "
                                + String.format("#%08X", c) + " obj="
                                + p.thisObject.getClass().getName() + " font=" + describe(p.thisObject));
                    }
                    XLog.once(TAG + ":bg", "[DravoZo] One UI 7 tile colour " + String.format("#%08X", c)
                            + " (state " + state + ")");
                } catch (Throwable t) { XLog.error(TAG, "circle colour err", t); }
            }
        }));
        any |= circle;

        if (tile != null) {
            // With qs_hide_labels on, the show-labels argument is forced to false before the
            // original runs; with it off the argument passes through unchanged.
            any |= Compat.attached(Xp.hookAllMethods(tile, "setShowLabels", new MethodHook(10000) {
                protected void beforeHookedMethod(HookParam p) {
                    try {
                        if (Config.getBoolean("qs_hide_labels", false) && p.args.length >= 1) {
                            p.args[0] = Boolean.FALSE;
                        }
                    } catch (Throwable t) { XLog.error(TAG, "label toggle err", t); }
                }
            }));
            // After the original has run, the tile's State is cached for replay and the label
            // settings are applied on top of whatever the original set.
            any |= Compat.attached(Xp.hookAllMethods(tile, "handleStateChanged", new MethodHook(10000) {
                protected void afterHookedMethod(HookParam p) {
                    try {
                        if (p.thisObject instanceof View) {
                            Object state = p.args.length > 0 ? p.args[0] : null;
                            remember((View) p.thisObject, state);
                            applyLabel(p.thisObject);
                        }
                    } catch (Throwable t) { XLog.error(TAG, "tile state err", t); }
                }
            }));
        }

        // SecQSCommonTileView paints the pill through its tileBg view.
        Class<?> common = Compat.findClass(cl, CLS_COMMON);
        if (common != null) {
            // The int field "state" is read from the State argument; a null argument or a failed
            // read leaves -1, which makes applyCommon fall back to the view's own lastState.
            any |= Compat.attached(Xp.hookAllMethods(common, "handleStateChanged", new MethodHook(10000) {
                protected void afterHookedMethod(HookParam p) {
                    try {
                        rememberCommon(p.thisObject);
                        int state = -1;
                        try {
                            if (p.args.length > 0 && p.args[0] != null) {
                                state = Helpers.getIntField(p.args[0], "state");
                            }
                        } catch (Throwable ignored) {}
                        applyCommon(p.thisObject, state);
                    } catch (Throwable t) { XLog.error(TAG, "common tile paint err", t); }
                }
            }));
            // Each variant holds a common tile view in its commonTileView field; after
            // construction that view is registered and painted from its lastState, and any
            // failure, such as a missing field, is swallowed.
            for (String name : new String[]{CLS_NO_LABEL, CLS_LARGE}) {
                Class<?> variant = Compat.findClass(cl, name);
                if (variant == null) continue;
                any |= Compat.attached(Xp.hookAllConstructors(variant, new MethodHook(10000) {
                    protected void afterHookedMethod(HookParam p) {
                        try {
                            Object common = Helpers.getObjectField(p.thisObject, "commonTileView");
                            rememberCommon(common);
                            applyCommon(common);
                        } catch (Throwable ignored) {}
                    }
                }));
            }
        }

        // With nothing attached, no config-change callback is registered.
        if (!any) return "no tile colour entry point on this build";
        // Classic tiles are replayed through their recorded State first, then every registered
        // common view is repainted from its own lastState; the common-view set is copied under its
        // lock so painting runs without holding it.
        Live.onConfig(TAG, new Runnable() { public void run() {
            replay();
            List<Object> snap;
            synchronized (COMMON_VIEWS) { snap = new ArrayList<Object>(COMMON_VIEWS.keySet()); }
            for (Object common : snap) applyCommon(common);
        }});
        XLog.once(TAG, "[DravoZo] One UI 7 tile colours installed (live)");
        return null;
    }

    /** Diagnostic: the icon frame's view and background types for debug_qs. */
    private static String describe(Object base) {
        // Each failure point turns into a fixed marker string, so this never throws.
        try {
            Object frame = Helpers.getObjectField(base, "mIconFrame");
            if (!(frame instanceof View)) return "no-frame";
            Drawable bg = ((View) frame).getBackground();
            if (bg == null) return frame.getClass().getSimpleName() + ":bg=null";
            String cf = "";
            try {
                ColorFilter f = bg.getColorFilter();
                cf = " cf=" + (f == null ? "none" : f.getClass().getSimpleName());
            } catch (Throwable ignored) {}
            return frame.getClass().getSimpleName() + ":bg=" + bg.getClass().getSimpleName() + cf;
        } catch (Throwable t) { return "describe-failed"; }
    }

    private static void rememberCommon(Object common) {
        // Registering the same view again only overwrites its TRUE value.
        if (common == null) return;
        synchronized (COMMON_VIEWS) { COMMON_VIEWS.put(common, Boolean.TRUE); }
    }

    private static void applyCommon(Object common) { applyCommon(common, -1); }

    private static void applyCommon(Object common, int state) {
        if (common == null) return;
        // A negative state means unknown, so the view's lastState field is read; if that also
        // fails, nothing is painted, including the label.
        if (state < 0) {
            try { state = Helpers.getIntField(common, "lastState"); } catch (Throwable ignored) { state = -1; }
        }
        if (state < 0) return;
        // Unavailable tiles keep their stock pill but still get label colour and visibility.
        if (state != Tile.STATE_UNAVAILABLE) {
            // Pill: a configured gradient wins over the flat tint; with no
            // colour set the tint follows circleColor.
            boolean painted = false;
            Object bg = Helpers.getObjectField(common, "tileBg");
            // The gradient is injected into the drawable tileBg already holds, running bottom-left
            // to top-right; on success the tint list is cleared so that an earlier flat tint does
            // not sit over it.
            if (GradientUtil.configured("qs_gradient_stops")) {
                try {
                    Object dw = Helpers.callMethod(bg, "getDrawable");
                    painted = dw instanceof Drawable && DrawableGradient.inject(
                            (Drawable) dw, "qs_gradient_stops", GradientDrawable.Orientation.BL_TR);
                    if (painted) {
                        Helpers.callMethod(bg, "setImageTintList", new Object[]{null});
                        XLog.once(TAG + ":gradient", "[DravoZo] One UI 7 tile gradient injected (state " + state + ")");
                    }
                } catch (Throwable t) { XLog.error(TAG, "pill gradient err", t); }
            }
            // The flat path also writes circleColor on the view so that its field matches the
            // tint; with no colour set the tint goes back to circleColor, which the original sets.
            if (!painted) {
                int c = state == Tile.STATE_ACTIVE
                        ? colour("qs_tile_active_color", "qs_tile_color")
                        : colour("qs_tile_color", "");
                try {
                    if (c != 0) {
                        Helpers.callMethod(bg, "setImageTintList", ColorStateList.valueOf(c));
                        Helpers.setIntField(common, "circleColor", c);
                        XLog.once(TAG + ":pill", "[DravoZo] One UI 7 pill tinted " + String.format("#%08X", c) + " (state " + state + ")");
                    } else {
                        Helpers.callMethod(bg, "setImageTintList",
                                ColorStateList.valueOf(Helpers.getIntField(common, "circleColor")));
                    }
                } catch (Throwable t) { XLog.error(TAG, "pill tint err", t); }
            }
        }
        try {
            Object labelView = Helpers.getObjectField(common, "label");
            if (labelView instanceof TextView) {
                TextView label = (TextView) labelView;
                // The original colour is captured only the first time this view is seen, before
                // this method has changed it.
                synchronized (LABEL_ORIGINAL) {
                    if (!LABEL_ORIGINAL.containsKey(common)) LABEL_ORIGINAL.put(common, label.getCurrentTextColor());
                }
                int lc = colour("qs_label_color", "");
                if (lc != 0) label.setTextColor(lc);
                else {
                    Integer original;
                    synchronized (LABEL_ORIGINAL) { original = LABEL_ORIGINAL.get(common); }
                    if (original != null) label.setTextColor(original);
                }
                // INVISIBLE rather than GONE keeps the label's space in the layout; setVisibility
                // is only called when the value differs.
                int vis = Config.getBoolean("qs_hide_labels", false) ? View.INVISIBLE : View.VISIBLE;
                if (label.getVisibility() != vis) label.setVisibility(vis);
            }
        } catch (Throwable ignored) { /* best-effort */ }
    }

    /**
     * A null state never replaces a recorded one; it only registers an unseen tile, which replay
     * then repaints without re-running handleStateChanged.
     */
    private static void remember(View tile, Object state) {
        synchronized (TILES) {
            if (state != null) TILES.put(tile, state);
            else if (!TILES.containsKey(tile)) TILES.put(tile, null);
        }
    }

    /** Re-apply the cached State to every live tile through its own hooked
     *  handleStateChanged, then invalidate so onDraw repaints with the colour
     *  getCircleColor just resolved fresh. */
    static void replay() {
        // Snapshot under the lock, invoke outside it: the replay dispatches
        // into SystemUI code that can call back into remember(), which locks
        // the same map.
        List<View> live;
        synchronized (TILES) { live = new ArrayList<View>(TILES.keySet()); }
        for (View tile : live) {
            if (tile == null) continue;
            try {
                Object state;
                synchronized (TILES) { state = TILES.get(tile); }
                // Calling the tile's own handleStateChanged passes through the hooks above, so
                // getCircleColor resolves the new colour and remember and applyLabel run again;
                // the lock is not held during the call.
                if (state != null) Helpers.callMethod(tile, "handleStateChanged", state);
                applyLabel(tile);
                tile.invalidate();
            } catch (Throwable ignored) { /* best-effort: skip a dead tile */ }
        }
        XLog.once(TAG + ":replay", "[DravoZo] One UI 7 tile replay for " + live.size() + " tile(s)");
    }

    /** Applies qs_label_color and qs_hide_labels to a tile's label. */
    private static void applyLabel(Object tile) {
        try {
            Object label = Helpers.callMethod(tile, "getLabel");
            if (!(label instanceof TextView)) return;
            TextView lv = (TextView) label;
            int lc = colour("qs_label_color", "");
            if (lc != 0) lv.setTextColor(lc);
            int vis = Config.getBoolean("qs_hide_labels", false) ? View.INVISIBLE : View.VISIBLE;
            if (lv.getVisibility() != vis) lv.setVisibility(vis);
        } catch (Throwable ignored) { /* best-effort */ }
    }

    /** Parses an RGB or ARGB hex from the config at read time. `fallbackKey`
     *  is consulted only when `key`'s own value is empty; an empty
     *  fallbackKey disables the fallback. Returns 0 when unset or
     *  unparsable; six digits or fewer get full alpha. */
    private static int colour(String key, String fallbackKey) {
        try {
            String h = Config.get(key, "").trim();
            if (h.isEmpty() && !fallbackKey.isEmpty()) h = Config.get(fallbackKey, "").trim();
            if (h.isEmpty()) return 0;
            if (h.startsWith("#")) h = h.substring(1);
            // Parsing into a long lets eight-digit values above 0x7FFFFFFF succeed, and the int
            // cast keeps the low 32 bits. For example, "#80FF0000" keeps alpha 0x80, while
            // "00FF00" becomes 0xFF00FF00. An explicit "00000000" also yields 0 and so reads as
            // unset.
            long v = Long.parseLong(h, 16);
            if (h.length() <= 6) v |= 0xFF000000L;
            return (int) v;
        } catch (Throwable t) {
            return 0;
        }
    }
}
