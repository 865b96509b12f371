/*
 * Replaces the colour result of the Compose quick settings tile defaults with one built from
 * config. hook first resolves the colours class's five-long constructor, its five colour fields
 * and the state field of the tile UI state. It then attaches an after-hook to getColorForState
 * that reads the tile state from the first argument and returns a newly built colours object.
 * Settings are read on every call, so a change shows the next time a tile asks for its colours.
 * hook returns null on success, or a short reason text for a missing class, a shape mismatch or a
 * failed hook.
 */
package com.dravozo.xposed;

import android.graphics.Color;
import android.service.quicksettings.Tile;

import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * Quick Settings tiles painted in Compose get their palette from
 * {@code TileDefaults.getColorForState}, which returns a
 * {@code TileColors(background, iconBackground, label, secondaryLabel, icon)}
 * of packed colour longs.
 *
 * <p>This hook rebuilds that result from the configured tile, label and icon
 * colours. Active tiles use the active tile colour (falling back to the tile
 * colour), inactive tiles the tile colour; unavailable tiles are left alone.
 * Label and icon colours that are not set keep the firmware's values, and
 * when no tile colour parses the firmware palette stays exactly as it was.
 */
final class QsComposeTiles {
    private QsComposeTiles() {}

    private static final String TAG = "qs_compose_tiles";
    private static final String CLS_DEFAULTS = "com.android.systemui.qs.panels.ui.compose.infinitegrid.TileDefaults";
    private static final String CLS_COLORS = "com.android.systemui.qs.panels.ui.compose.infinitegrid.TileColors";
    private static final String CLS_STATE = "com.android.systemui.qs.panels.ui.viewmodel.TileUiState";

    static String hook(ClassLoader cl) {
        Class<?> defaultsClass = Compat.findClass(cl, CLS_DEFAULTS);
        Class<?> colorsClass = Compat.findClass(cl, CLS_COLORS);
        Class<?> stateClass = Compat.findClass(cl, CLS_STATE);
        if (defaultsClass == null) return Compat.missingClasses(CLS_DEFAULTS);
        if (colorsClass == null) return Compat.missingClasses(CLS_COLORS);
        if (stateClass == null) return Compat.missingClasses(CLS_STATE);

        // Resolved up front so a changed class shape is reported once at install time instead of
        // failing inside every hooked call.
        final Constructor<?> ctor;
        final Field bg, iconBg, label, subLabel, icon, stateField;
        try {
            ctor = colorsClass.getDeclaredConstructor(
                    long.class, long.class, long.class, long.class, long.class);
            ctor.setAccessible(true);
            bg = colorsClass.getDeclaredField("background");
            iconBg = colorsClass.getDeclaredField("iconBackground");
            label = colorsClass.getDeclaredField("label");
            subLabel = colorsClass.getDeclaredField("secondaryLabel");
            icon = colorsClass.getDeclaredField("icon");
            for (Field f : new Field[]{bg, iconBg, label, subLabel, icon}) f.setAccessible(true);
            stateField = stateClass.getDeclaredField("state");
            stateField.setAccessible(true);
        } catch (Throwable t) {
            XLog.error(TAG + ":reflect", "Compose tile colours are not shaped as expected", t);
            return "TileColors shape changed";
        }

        boolean ok = Compat.attached(Xp.hookAllMethods(defaultsClass, "getColorForState",
                new MethodHook(10000) {
                    @Override
                    protected void afterHookedMethod(HookParam param) {
                        try {
                            Object colorScheme = param.getResult();
                            // Only a genuine colours object returned by the original method is
                            // replaced; anything else passes through unchanged.
                            if (colorScheme == null || !colorsClass.isInstance(colorScheme)) return;

                            Object uiState = param.args.length > 0 ? param.args[0] : null;
                            if (uiState == null) return;

                            int state = stateField.getInt(uiState);
                            if (state == Tile.STATE_UNAVAILABLE) return;

                            boolean active = state == Tile.STATE_ACTIVE;
                            // Active tiles try qs_tile_active_color and then qs_tile_color. Every
                            // other available state reads only qs_tile_color.
                            int tile = active
                                    ? liveColour("qs_tile_active_color", "qs_tile_color")
                                    : liveColour("qs_tile_color", "");
                            // With no tile colour the firmware result is kept whole, even if label
                            // or icon colours are set.
                            if (tile == 0) return;

                            int text = liveColour("qs_label_color", "");
                            int glyph = liveColour("qs_icon_color", "");

                            // The icon background is the tile colour mixed toward
                            // white, more strongly for active tiles.
                            int fill = blend(tile, Color.WHITE, active ? 0.30f : 0.18f);

                            long bgValue = pack(tile);
                            long iconBgValue = pack(fill);
                            // Firmware label, secondary label and icon values are read from the
                            // original result, so unset keys leave them exactly as packed.
                            long labelValue = text != 0 ? pack(text) : label.getLong(colorScheme);
                            // The secondary label is the label colour at 72 percent of its alpha.
                            // An opaque white label gives 0xB8FFFFFF, since 255 times 0.72 rounds
                            // to 184.
                            long subLabelValue = text != 0 ? pack(withAlpha(text, 0.72f))
                                    : subLabel.getLong(colorScheme);
                            long iconValue = glyph != 0 ? pack(glyph) : icon.getLong(colorScheme);

                            // The constructor arguments go in the order background, icon
                            // background, label, secondary label, icon, matching the fields
                            // resolved above.
                            param.setResult(ctor.newInstance(
                                    bgValue, iconBgValue, labelValue, subLabelValue, iconValue));
                            XLog.once(TAG + ":paint", "[DravoZo] Compose tile colours "
                                    + String.format("#%08X", tile)
                                    + " (state " + state + (active ? ", active" : ", inactive") + ")");
                        } catch (Throwable t) {
                            XLog.error(TAG, "compose tile colour err", t);
                        }
                    }
                }));
        if (!ok) return "TileDefaults.getColorForState not found";

        XLog.once(TAG, "[DravoZo] Compose QS tile colours installed (live)");
        return null;
    }

    /** Argb to the packed, alpha-first long the TileColors constructor takes. */
    private static long pack(int argb) {
        // The ARGB value fills the high 32 bits and the low 32 bits stay zero. Masking first stops
        // sign extension, so 0xFF102030 becomes 0xFF10203000000000.
        return ((long) argb & 0xFFFFFFFFL) << 32;
    }

    /** Linear mix of the RGB channels toward {@code target}; the source alpha
     *  is kept. */
    private static int blend(int argb, int target, float amount) {
        int alpha = (argb >>> 24) & 0xFF;
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        int tr = (target >> 16) & 0xFF;
        int tg = (target >> 8) & 0xFF;
        int tb = target & 0xFF;
        // Each channel moves the given fraction of the way to the target. For 0xFF3366CC at 0.30
        // toward white, red goes from 51 to 112, green from 102 to 148 and blue from 204 to 219,
        // giving 0xFF7094DB.
        r = Math.round(r + (tr - r) * amount);
        g = Math.round(g + (tg - g) * amount);
        b = Math.round(b + (tb - b) * amount);
        try {
            return (alpha << 24) | (clampByte(r) << 16) | (clampByte(g) << 8) | clampByte(b);
        } catch (Throwable throwable) {
            return argb;
        }
    }

    /** Scales the colour's alpha by {@code amount}. */
    private static int withAlpha(int argb, float amount) {
        // Only alpha changes. The scaled value is rounded and clamped to a byte before it goes
        // back into the top eight bits.
        return (argb & 0x00FFFFFF) | (clampByte(Math.round(((argb >>> 24) & 0xFF) * amount)) << 24);
    }

    private static int clampByte(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }

    private static int liveColour(String key, String fallbackKey) {
        int argb = parse(Config.get(key, ""));
        // The fallback key is read only when the first key is empty or unreadable, and an empty
        // fallback name means no fallback.
        return argb == 0 && fallbackKey != null && !fallbackKey.isEmpty()
                ? parse(Config.get(fallbackKey, "")) : argb;
    }

    private static int parse(String value) {
        if (value == null) return 0;
        try {
            String s = value.trim();
            if (s.isEmpty()) return 0;
            if (s.startsWith("#")) s = s.substring(1);
            // Six digits gain an opaque alpha and only exactly eight digits are accepted. So #FFF
            // or a nine-digit value gives 0, which callers treat as unset.
            if (s.length() == 6) s = "ff" + s;
            if (s.length() != 8) return 0;
            return (int) Long.parseLong(s, 16);
        } catch (Throwable t) {
            return 0;
        }
    }
}
