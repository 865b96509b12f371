/*
 * Overrides the colour of quick settings tile glyphs through two routes: a picker method that
 * returns a packed long for the compose UI, and the icon view's getColor for the view UI. Both
 * routes get their colour from inkFor, which combines the configured colour, the mono flag and the
 * tile state. hook installs both routes, a panel tracker and a config-change callback. The view
 * hooks record icon views with their latest state in weak maps, so on a config change replayIcons
 * can re-set each icon before QsTiles.replay runs. Config is read on every call, so a new colour
 * applies at the next repaint.
 */
package com.dravozo.xposed;

import android.content.Context;
import android.service.quicksettings.Tile;
import android.view.View;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/** Tints Samsung One UI QS tile GLYPHS (not the tile pill). Compose path returns a packed long ARGB<<32; View path hooks QSIconViewImpl.getColor. */
public final class QsIconTint {
    private QsIconTint() {}

    private static final String TAG = "qs_icon_tint";

    /** Name prefix of ResourcePickerImpl's (int) -> long tile icon colour methods. */
    private static final String METHOD_TILE_ICON_COLOR = "getTileIconColor";

    private static final String CLS_PICKER =
            "com.android.systemui.samsung.common.resources.ResourcePickerImpl";
    private static final String CLS_ICON_VIEW =
            "com.android.systemui.qs.tileimpl.QSIconViewImpl";
    private static final String CLS_PANEL    = "com.android.systemui.qs.QSPanel";
    private static final String CLS_TILE_STATE =
            "com.android.systemui.plugins.qs.QSTile$State";

    private static final String KEY_COLOR = "qs_icon_color";
    private static final String KEY_MONO  = "qs_mono";
    private static final String KEY_LABEL = "qs_label_color";

    /** Icon view -> last tile state passed to getColor, replayed on a config change. */
    private static final Map<Object, Object> ICONS = new WeakHashMap<>();

    /** QS panels seen so far; weak keys so dropped panels can be collected. */
    private static final Map<Object, Object> PANELS = new WeakHashMap<>();

    /** An icon view, held weakly like the map's key, with the last state passed to its setIcon. */
    private static final class Cell {
        final WeakReference<Object> view;
        Object state;
        Cell(Object view, Object state) { this.view = new WeakReference<>(view); this.state = state; }
    }

    /** Icon view -> its cell. */
    private static final Map<Object, Cell> CELLS = new WeakHashMap<>();

    /**
     * Returns null when at least one tint route attached, else a reason naming both classes;
     * panelOk only changes the install log, and the config callback is registered only on the
     * success path. guardGlyphs is added only when the view route attached.
     */
    public static String hook(ClassLoader cl, Context ctx) {
        boolean composeOk = hookPicker(cl);
        boolean viewOk    = hookIconView(cl);

        // Let ColorGuard adjust the final glyph colour on the view path.
        if (viewOk) {
            try {
                Class<?> ivc = Compat.findClass(cl, CLS_ICON_VIEW);
                if (ivc != null) guardGlyphs(ivc);
            } catch (Throwable ignored) {}
        }

        boolean panelOk = hookPanel(cl);

        if (!composeOk && !viewOk) {
            return "no tint call site found (" + CLS_PICKER + " / " + CLS_ICON_VIEW + ")";
        }
        XLog.once("qs_icon_tint:install", "[DravoZo] QS glyph colour installed ("
                + (composeOk ? "compose" : "") + (composeOk && viewOk ? "+" : "")
                + (viewOk ? "view" : "") + (panelOk ? "+panel" : "") + ")");
        // On every config change, replay the remembered icons and tiles.
        Live.onConfig(TAG, new Runnable() {
            @Override public void run() {
                replayIcons();
                QsTiles.replay();
            }
        });
        return null;
    }

    /** Remembers QSPanel instances on construction and on inflation. */
    private static boolean hookPanel(final ClassLoader cl) {
        // Construction and onFinishInflate are both hooked and either attaching counts as success;
        // a panel seen twice is harmless because the second put replaces the first.
        Class<?> panelCls = Compat.findClass(cl, CLS_PANEL);
        if (panelCls == null) return false;
        boolean any = false;

        any |= Compat.attached(Xp.hookAllConstructors(panelCls, new MethodHook(10000) {
            @Override protected void afterHookedMethod(HookParam p) {
                rememberPanel(p.thisObject);
            }
        }));

        any |= Compat.attached(Xp.hookAllMethods(panelCls, "onFinishInflate",
                new MethodHook(10000) {
            @Override protected void afterHookedMethod(HookParam p) {
                rememberPanel(p.thisObject);
            }
        }));

        return any;
    }

    private static void rememberPanel(Object panel) {
        if (panel == null) return;
        synchronized(PANELS) {
            PANELS.put(panel, Boolean.TRUE);
        }
    }

    /** Creates or updates the cell of an icon view with its latest state. */
    private static void rememberCell(Object iconView, Object state) {
        // Null view or state is ignored; an existing cell keeps its object and only its state is
        // replaced.
        if (iconView == null || state == null) return;
        synchronized(CELLS) {
            Cell cell = CELLS.get(iconView);
            if (cell == null) CELLS.put(iconView, new Cell(iconView, state));
            else cell.state = state;
        }
    }

    /** Re-sets every remembered icon from its state, then re-runs onConfigurationChanged on remembered panels. */
    private static void repaintAll() {
        // Both maps are copied under their locks before calling into views, because setIcon
        // re-enters the setIcon hook, which locks CELLS and may add to it. Non-View panels are
        // skipped; the rest get their current Configuration as if a real change happened.
        List<Cell> live;
        synchronized(CELLS) { live = new ArrayList<>(CELLS.values()); }
        for (final Cell c : live) {
            try {
                Object view = c.view.get();
                if (c.state == null || view == null) continue;
                Helpers.callMethod(view, "setIcon", c.state, Boolean.FALSE);
            } catch (Throwable ignored) {}
        }
        List<Object> panels;
        synchronized(PANELS) { panels = new ArrayList<>(PANELS.keySet()); }
        for (final Object panel : panels) {
            try {
                if (!(panel instanceof View)) continue;
                Helpers.callMethod(panel, "onConfigurationChanged",
                        ((View) panel).getResources().getConfiguration());
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Scans declared methods instead of hooking one exact name, so every getTileIconColor-prefixed
     * method with signature (int) -> long is found; the set keeps each name once because
     * hookAllMethods already covers all overloads of a name. Returns false when the class is
     * missing, the scan fails or nothing matched.
     */
    private static boolean hookPicker(ClassLoader cl) {
        Class<?> pickerCls = Compat.findClass(cl, CLS_PICKER);
        if (pickerCls == null) return false;

        Method[] all;
        try {
            all = pickerCls.getDeclaredMethods();
        } catch (Throwable e) {
            XLog.error(TAG + ":scan", "ResourcePickerImpl scan failed", e);
            return false;
        }
        Set<String> methodNames = new LinkedHashSet<>();
        for (Method m : all) {
            if (m == null) continue;
            try {
                if (!m.getName().startsWith(METHOD_TILE_ICON_COLOR)) continue;
                Class<?>[] pt = m.getParameterTypes();
                if (pt.length != 1 || pt[0] != int.class) continue;
                if (m.getReturnType() != long.class) continue;
                methodNames.add(m.getName());
            } catch (Throwable e) {
                XLog.error(TAG + ":scan", "ResourcePickerImpl scan failed", e);
            }
        }

        boolean any = false;
        for (String name : methodNames) {
            try {
                any |= Compat.attached(Xp.hookAllMethods(
                        pickerCls, name, new MethodHook(10000) {
                    @Override protected void beforeHookedMethod(HookParam p) {
                        try {
                            // The single int argument is read as the tile state; when inkFor gives
                            // 0 nothing is set and the stock colour stays.
                            if (p.args.length != 1) return;
                            if (!(p.args[0] instanceof Integer)) return;
                            int viewState = (Integer) p.args[0];
                            int argb = inkFor(viewState);
                            if (argb == 0) return;
                            // Example: argb 0xFF336699 becomes 0xFF33669900000000; the sign bits
                            // from the cast are shifted out, so the low 32 bits are always zero.
                            p.setResult(packCompose(argb));
                            XLog.once("qs_icon_tint:compose", "[DravoZo] QS glyph (compose) tinted #"
                                    + String.format("%08X", argb) + (monoOn() ? " mono" : ""));
                        } catch (Throwable e) {
                            XLog.error("qs_icon_tint:compose", "QS glyph compose tint err", e);
                        }
                    }
                }));
            } catch (Throwable e) {
                XLog.error(TAG + ":hook", "ResourcePickerImpl hook failed", e);
            }
        }
        return any;
    }

    /**
     * Returns true only if the getColor hook attached; the setIcon hook's outcome is not checked
     * and only feeds CELLS.
     */
    private static boolean hookIconView(ClassLoader cl) {
        Class<?> viewCls = Compat.findClass(cl, CLS_ICON_VIEW);
        if (viewCls == null) return false;

        // Keep the cell current.
        Xp.hookAllMethods(viewCls, "setIcon", new MethodHook(10000) {
            @Override protected void beforeHookedMethod(HookParam p) {
                try {
                    // Only the two-argument setIcon form is recorded, the same form repaintAll
                    // calls back with false.
                    if (p.args.length != 2 || p.args[0] == null) return;
                    rememberCell(p.thisObject, p.args[0]);
                } catch (Throwable ignored) {}
            }
        });

        return Compat.attached(Xp.hookAllMethods(viewCls, "getColor", new MethodHook(10000) {
            @Override protected void beforeHookedMethod(HookParam p) {
                try {
                    if (p.args.length != 1 || p.args[0] == null) return;

                    // Only QSTile$State arguments, matched by class name.
                    Class<?> argCls = p.args[0].getClass();
                    // The superclass walk also accepts subclasses, and comparing names needs no
                    // Class object from the target loader.
                    if (!isTileState(argCls)) return;

                    // Remember the icon so a config change can redraw it.
                    rememberIcon(p.thisObject, p.args[0]);

                    // The int field state of the tile state object picks the tint, so state 0 gets
                    // a halved alpha.
                    int state = Helpers.getIntField(p.args[0], "state");
                    int argb = inkFor(state);
                    if (argb == 0) return;
                    XLog.once("qs_icon_tint:live-call", "[DravoZo] glyph colour asked (view path)");
                    p.setResult(argb);
                    XLog.once("qs_icon_tint:view", "[DravoZo] QS glyph (view) tinted #"
                            + String.format("%08X", argb) + (monoOn() ? " mono" : ""));
                } catch (Throwable e) {
                    XLog.error("qs_icon_tint:view", "QS glyph view tint err", e);
                }
            }
        }));
    }

    private static void rememberIcon(Object iconView, Object state) {
        if (iconView == null || state == null) return;
        synchronized(ICONS) { ICONS.put(iconView, state); }
    }

    /** Re-sets every remembered icon from its last state so the current colour is applied. */
    static void replayIcons() {
        // The copy lets setIcon run without holding the ICONS lock, since the hooks it triggers
        // take locks themselves.
        Map<Object, Object> live;
        synchronized(ICONS) { live = new HashMap<>(ICONS); }
        for (Map.Entry<Object, Object> e : live.entrySet()) {
            try {
                Object iconView = e.getKey();
                Object state    = e.getValue();
                if (iconView == null || state == null) continue;
                // Prefer setIcon(state, false); fall back to setIcon(state) if that call fails.
                boolean repainted = false;
                // Any failure of the two-argument call, a missing overload included, falls back;
                // if the one-argument call fails too, the outer catch skips that icon.
                try { Helpers.callMethod(iconView, "setIcon", state, Boolean.FALSE); repainted = true; } catch (Throwable ignored) {}
                if (!repainted) Helpers.callMethod(iconView, "setIcon", state);
            } catch (Throwable ignored) {}
        }
        XLog.once("qs_icon_tint:replay-icons", "[DravoZo] tile icons replayed (" + live.size() + ")");
    }

    private static boolean isTileState(Class<?> cls) {
        while (cls != null) {
            if (CLS_TILE_STATE.equals(cls.getName())) return true;
            cls = cls.getSuperclass();
        }
        return false;
    }

    /** Unavailable tiles get the colour at half its alpha; other states get it unchanged. */
    private static int tintFor(int viewState, int base) {
        // Example: base 0xFF336699 at state 0 gives alpha 255 / 2 = 127, so 0x7F336699; other
        // states return 0xFF336699 unchanged. The division rounds down, so alpha 0x01 becomes 0.
        if (viewState == Tile.STATE_UNAVAILABLE) {
            // halve the alpha, keep the RGB.
            int a = (base >>> 24) & 0xFF;
            int dimA = (a / 2) & 0xFF;
            return (dimA << 24) | (base & 0x00FFFFFF);
        }
        return base;
    }

    private static long packCompose(int argb) {
        // ARGB in the high 32 bits.
        return ((long) argb) << 32;
    }

    private static boolean monoOn() {
        try {
            // Missing or unreadable values mean off; after trimming, 1, true, on and yes count as
            // on, the last three in any case.
            String raw = Config.get(KEY_MONO, "").trim();
            return raw.equals("1") || raw.equalsIgnoreCase("true")
                    || raw.equalsIgnoreCase("on") || raw.equalsIgnoreCase("yes");
        } catch (Throwable t) { return false; }
    }

    /** Glyph colour for a tile state, or 0 to keep the stock colour. In mono mode the label colour is the fallback. */
    private static int inkFor(int state) {
        // Without mono only the icon colour counts, and 0 keeps the stock colour. With mono, the
        // label colour stands in when no icon colour is set; mono never changes a set icon colour.
        // Both branches pass through tintFor, so unavailable tiles are dimmed either way.
        int ink = liveColour();
        if (!monoOn()) return ink == 0 ? 0 : tintFor(state, ink);
        int source = ink;
        if (source == 0) source = parseColor(Config.get(KEY_LABEL, "").trim());
        if (source == 0) {
            XLog.once("qs_icon_tint:mono-no-colour",
                    "[DravoZo] monochrome QS icons: set an icon or label colour");
            return 0;
        }
        return tintFor(state, source);
    }

    /**
     * Wraps every getColor overload on cls with an after hook that passes an Integer result
     * through ColorGuard.ink and writes it back only when it changed; other results and any error
     * leave the result as it was.
     */
    static void guardGlyphs(Class<?> cls) {
        try {
            Xp.hookAllMethods(cls, "getColor", new MethodHook(9999) {
                @Override protected void afterHookedMethod(HookParam p) {
                    try {
                        Object r = p.getResult();
                        if (!(r instanceof Integer)) return;
                        int c = (Integer) r, k = ColorGuard.ink(c);
                        if (k != c) p.setResult(k);
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * A blank or missing key gives 0 directly; any other text goes through parseColor.
     */
    private static int liveColour() {
        try {
            String raw = Config.get(KEY_COLOR, "").trim();
            if (raw.isEmpty()) return 0;
            return parseColor(raw);
        } catch (Throwable t) { return 0; }
    }

    /**
     * Example: "#336699" has six digits, so full alpha is added, giving 0xFF336699; "80336699"
     * keeps alpha 0x80; "abc" gives 0xFF000ABC, not a shorthand expansion. Text longer than eight
     * digits keeps only the low 32 bits. Unparseable text, or text that parses to 0, yields 0,
     * which callers read as unset.
     */
    private static int parseColor(String raw) {
        try {
            if (raw.startsWith("#")) raw = raw.substring(1);
            long v = Long.parseLong(raw, 16);
            if (raw.length() <= 6) v |= 0xFF000000L;
            return (int) v;
        } catch (Throwable t) { return 0; }
    }
}
