/*
 * Installs hooks that hide the status-bar battery meter view and recolour its drawable from the
 * live config. hook picks which hooks to attach at install time. The choices are a constructor
 * hook calling hideView when hiding is on, a before-draw hook calling applyTint, and a fallback
 * constructor hook that tints the view's drawable field when neither of those attached. applyTint
 * records each drawable's stock colours in ORIGINALS on first contact, so restore can put them
 * back when the colour setting is blank. hideView registers one pre-draw listener per view,
 * tracked in HIDDEN, and that listener re-reads the hide setting every frame.
 */
package com.dravozo.xposed;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewTreeObserver;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.util.WeakHashMap;

/**
 * 🔋 BATTERY — hide or tint the status-bar battery meter.
 *
 *   tint  : before each draw of {@code SamsungBatteryMeterDrawable}, its colour
 *           fields are set from the live config (normal, low and charging
 *           colours); a blank colour restores the stock values.
 *   hide  : each {@code BatteryMeterView} is made GONE and transparent on
 *           construction, and a pre-draw listener keeps it in line with the
 *           live setting.
 */
public final class Battery {

    private static final String TAG = "battery";
    private static final String CLS_BATTERY =
            "com.android.systemui.battery.BatteryMeterView";
    private static final String CLS_SAMSUNG_DRAWABLE =
            "com.android.systemui.battery.SamsungBatteryMeterDrawable";

    // Stock colour values per drawable, for restore().
    private static final WeakHashMap<Object, int[]> ORIGINALS = new WeakHashMap<>();

    private Battery() {}

    public static String hook(ClassLoader cl) {
        // Read once at install time, so the hide hook exists only if hiding was on when this ran;
        // later toggles act only through listeners already added.
        boolean hide = Config.getBoolean("battery_hide", false);

        Class<?> meter = Compat.findClass(cl, CLS_BATTERY);
        if (meter == null) {
            return Compat.missingClasses(CLS_BATTERY);
        }
        boolean ok = false;

        // Hide each meter view as it is constructed.
        if (hide) ok |= Compat.attached(Xp.hookAllConstructors(meter, new MethodHook(10000) {
            @Override protected void afterHookedMethod(HookParam p) {
                try {
                    if (!(p.thisObject instanceof View)) return;
                    View v = (View) p.thisObject;
                    // Views rejected by Config.targetMatches are left untouched.
                    if (!Config.targetMatches(v)) return;
                    hideView(v);
                } catch (Throwable t) { XLog.error("battery:hide", "battery hide err", t); }
            }
        }));

        // Tint the drawable right before every draw.
        Class<?> drawable = Compat.findClass(cl, CLS_SAMSUNG_DRAWABLE);
        // Tinting before each draw makes the colours follow the current config and battery state
        // on every frame; if the drawable class is missing, this hook is skipped.
        if (drawable != null) ok |= Compat.attached(Xp.hookAllMethods(drawable, "draw", new MethodHook(10000) {
            @Override protected void beforeHookedMethod(HookParam p) {
                try { applyTint(p.thisObject); }
                catch (Throwable t) { XLog.error("battery:tint", "battery tint err", t); }
            }
        }));

        // Fallback when nothing else attached: tint the view's drawable once
        // the view has been constructed.
        if (!ok) ok |= Compat.attached(Xp.hookAllConstructors(meter, new MethodHook(10000) {
            // Reached only when neither the hide hook nor the draw hook attached; it tints once
            // after construction, then invalidates so the new colours are drawn.
            @Override protected void afterHookedMethod(HookParam p) {
                try {
                    Object d = Helpers.getObjectField(p.thisObject, "mSamsungDrawable");
                    if (d == null) return;
                    applyTint(d);
                    if (p.thisObject instanceof View) ((View) p.thisObject).invalidate();
                } catch (Throwable t) { XLog.error("battery:tint-view", "battery tint err", t); }
            }
        }));

        // Nothing attached, so the reason is returned instead of the success log.
        if (!ok) return "class found but no hookable members";
        XLog.once(TAG, "[DravoZo] battery tweaks installed (live)");
        return null;
    }

    // ---- Hide ----------------------------------------------------------------

    // Views that already carry the pre-draw listener.
    private static final java.util.WeakHashMap<View, Boolean> HIDDEN = new java.util.WeakHashMap<>();
    private static void hideView(final View v) {
        if (v == null) return;
        // Visibility is captured before hiding, in a one-element array the listener can read, and
        // is what the view returns to when hiding is switched off.
        final int[] orig = { v.getVisibility() };
        v.setVisibility(View.GONE);
        v.setAlpha(0f);

        // Once per instance. The draw listener reads the flag live on every
        // frame, so unchecking hide can bring the meter back without a restart.
        synchronized (HIDDEN) {
            // put returns the previous value, so a repeat call for the same view sees TRUE and
            // adds no second listener, though the view was still re-hidden above.
            if (HIDDEN.put(v, Boolean.TRUE) != null) return;
        }
        try {
            v.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    try {
                        // The setting is read on every pre-draw, and each property is written only
                        // when it differs from the wanted value.
                        boolean hide = Config.getBoolean("battery_hide", false);
                        if (hide) {
                            if (v.getVisibility() != View.GONE) {
                                v.setVisibility(View.GONE);
                            }
                            if (v.getAlpha() != 0f) v.setAlpha(0f);
                        } else {
                            if (v.getVisibility() != orig[0]) {
                                v.setVisibility(orig[0]);
                            }
                            if (v.getAlpha() != 1f) v.setAlpha(1f);
                        }
                    } catch (Throwable ignored) {}
                    // Returning true lets the frame draw; the listener only adjusts visibility and
                    // alpha.
                    return true;
                }
            });
        } catch (Throwable ignored) {}
    }

    // ---- Tint ----------------------------------------------------------------

    private static void applyTint(Object drawable) {
        if (drawable == null) return;
        String main = Config.get("battery_color", "").trim();
        // A blank main colour means no tint: stock values are restored if they were ever captured,
        // and nothing else changes.
        if (main.isEmpty()) { restore(drawable); return; }

        int c      = parseColor(main);
        // Low and charging colours fall back to the main colour when their own setting is blank;
        // an unparsable value gives parseColor's fixed fallback, not the main colour.
        int lowC   = Config.get("battery_low_color", "").isEmpty()    ? c : parseColor(Config.get("battery_low_color", main));
        int chargC = Config.get("battery_charging_color", "").isEmpty()? c : parseColor(Config.get("battery_charging_color", main));
        int lowPct = Config.getInt("battery_low_threshold", 20);

        // Skip drawables whose context is not a targeted one.
        try {
            Object ctx = Helpers.getObjectField(drawable, "context");
            // Only a Context that fails the target check stops the tint; a missing or non-Context
            // field is ignored and tinting goes ahead.
            if (ctx instanceof Context && !Config.targetMatches((Context) ctx)) return;
        } catch (Throwable ignored) {}

        // Capture the stock values once per instance so restore() can put them back.
        synchronized (ORIGINALS) {
            // Stock values are recorded only on an instance's first tint, before any field is
            // overwritten, so later calls never capture tinted values; unreadable fields are
            // stored as 0, and the colors array's stock slots follow the three values.
            if (!ORIGINALS.containsKey(drawable)) {
                int levelColor, paintColor, tint;
                try { levelColor = Helpers.getIntField(drawable, "batteryLevelColor"); } catch (Throwable t) { levelColor = 0; }
                try { tint = Helpers.getIntField(drawable, "iconTint"); }        catch (Throwable t) { tint = 0; }
                try {
                    Object paint = Helpers.getObjectField(drawable, "batteryLevelPaint");
                    paintColor = paint instanceof Paint ? ((Paint) paint).getColor() : 0;
                } catch (Throwable t) { paintColor = 0; }
                int[] cs;
                try { cs = (int[]) Helpers.getObjectField(drawable, "colors"); } catch (Throwable t) { cs = null; }
                int[] o = new int[3 + (cs == null ? 0 : cs.length)];
                o[0] = levelColor; o[1] = tint; o[2] = paintColor;
                if (cs != null) System.arraycopy(cs, 0, o, 3, cs.length);
                ORIGINALS.put(drawable, o);
            }
        }

        // Resolve the colour for the battery's current state.
        int level = 100;
        // If the state object or its fields can't be read, the defaults of level 100 and not
        // charging select the normal colour.
        boolean charging = false;
        try {
            Object state = Helpers.getObjectField(drawable, "batteryState");
            level    = Helpers.getIntField(state, "level");
            Object ch = Helpers.getObjectField(state, "charging");
            charging  = ch instanceof Boolean && (boolean) ch;
        } catch (Throwable ignored) {}

        // Charging wins over low level; with threshold 20, level 20 while not charging picks lowC,
        // level 21 picks c, and any level while charging picks chargC.
        int chosen = charging ? chargC : (level <= lowPct ? lowC : c);

        try { Helpers.setIntField(drawable, "batteryLevelColor", chosen); } catch (Throwable ignored) {}
        try { Helpers.setIntField(drawable, "iconTint", chosen); }          catch (Throwable ignored) {}

        // Overwrite every second slot of the colors array.
        try {
            int[] colors = (int[]) Helpers.getObjectField(drawable, "colors");
            if (colors != null) {
                // Only odd indices 1, 3, 5 and so on are written; even entries keep their values.
                for (int i = 1; i < colors.length; i += 2) colors[i] = chosen;
            }
        } catch (Throwable ignored) {}

        try {
            Object paint = Helpers.getObjectField(drawable, "batteryLevelPaint");
            if (paint instanceof Paint) ((Paint) paint).setColor(chosen);
        } catch (Throwable ignored) {}
    }

    /** Put back the colour values captured before the first tint touched this
     *  instance, so a user who blanks the colour gets the stock look again. */
    private static void restore(Object drawable) {
        int[] o;
        synchronized (ORIGINALS) { o = ORIGINALS.get(drawable); }
        // A drawable that was never tinted has no entry, so a blank colour leaves it as it is.
        if (o == null) return;
        try { Helpers.setIntField(drawable, "batteryLevelColor", o[0]); } catch (Throwable ignored) {}
        try { Helpers.setIntField(drawable, "iconTint", o[1]); }          catch (Throwable ignored) {}
        try {
            Object paint = Helpers.getObjectField(drawable, "batteryLevelPaint");
            if (paint instanceof Paint) ((Paint) paint).setColor(o[2]);
        } catch (Throwable ignored) {}
        try {
            int[] colors = (int[]) Helpers.getObjectField(drawable, "colors");
            if (colors != null) System.arraycopy(o, 3, colors, 0, Math.min(o.length - 3, colors.length));
        } catch (Throwable ignored) {}
    }

    private static int parseColor(String s) {
        // Removes any '#', parses the rest as hex and forces full alpha; any parse failure returns
        // a fixed fallback colour.
        try { return (int) (0xFF000000L | Long.parseLong(s.replace("#", ""), 16)); }
        catch (Throwable t) { return 0xFF4ADE80; }
    }
}
