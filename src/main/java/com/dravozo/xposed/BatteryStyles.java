/*
 * Replaces the system battery icon with a self-drawn shape chosen by the battery_style setting.
 * hook() prefers the meter drawable class: its draw() is intercepted and drawStyle renders the
 * shape in place of the original. Without that class, the view's constructors are hooked to put
 * the shape drawable into its icon view. onBatteryLevelChanged, when declared, is also hooked to
 * push level and charging state into that drawable. Each host object caches its own
 * BatteryDrawable under KEY_DRAWABLE, so its shape and colours are fixed when it is first created.
 */
package com.dravozo.xposed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

/**
 * Custom battery status icons. Either replaces the draw() of SystemUI's
 * SamsungBatteryMeterDrawable, or swaps the icon drawable of BatteryMeterView
 * for a self-drawn renderer. The "battery_style" setting selects the shape;
 * empty, "default" or "hidden" leaves the native icon alone.
 */
public final class BatteryStyles {

    private static final String CLS_BATTERY = "com.android.systemui.battery.BatteryMeterView";
    private static final String CLS_SAMSUNG_DRAWABLE =
            "com.android.systemui.battery.SamsungBatteryMeterDrawable";
    /**
     * Key of the extra per-instance field that caches the BatteryDrawable on the meter drawable or
     * view. drawStyle, applyStyle and syncLevel all read it, and syncLevel does nothing until
     * applyStyle has stored a drawable.
     */
    private static final String KEY_DRAWABLE = "dravozo_battery_drawable";

    /**
     * Returns null once at least one hook is attached, otherwise a short reason string. The style
     * is trimmed and lower-cased once here and captured by every hook, e.g. " Capsule " becomes
     * "capsule".
     */
    public static String hook(ClassLoader cl) {
        final String style = Config.get("battery_style", "").trim().toLowerCase();
        if (style.isEmpty() || "default".equals(style) || "hidden".equals(style)) {
            return "disabled (battery_style=default)";
        }

        // The drawable path is tried first; when its class exists, the view path below is never
        // hooked, so only one mechanism renders the icon.
        Class<?> drawable = Compat.findClass(cl, CLS_SAMSUNG_DRAWABLE);
        if (drawable != null) {
            // Intercept the entire drawer; do not call the original draw().
            boolean ok = Compat.attached(Xp.hookAllMethods(drawable, "draw", new MethodHook(10000) {
                @Override
                protected void beforeHookedMethod(HookParam p) {
                    try {
                        drawStyle(p, style);
                    } catch (Throwable t) {
                        XLog.error("battery-style-draw", "battery style draw err", t);
                    }
                }
            }));
            if (!ok) return "class found but no hookable members";
            XLog.once("battery-style", "[DravoZo] battery style hook installed (" + style + ")");
            return null;
        }

        Class<?> cls = Compat.findClass(cl, CLS_BATTERY);
        // Reaching here means the drawable class was missing too, so both names are reported.
        if (cls == null) return Compat.missingClasses(CLS_SAMSUNG_DRAWABLE, CLS_BATTERY);

        boolean ok = Compat.attached(Xp.hookAllConstructors(cls, new MethodHook(10000) {
            @Override
            protected void afterHookedMethod(HookParam p) {
                try {
                    applyStyle(p.thisObject, style);
                } catch (Throwable t) {
                    XLog.error("battery-style", "battery style apply err", t);
                }
            }
        }));
        // Only hook onBatteryLevelChanged if it is actually declared;
        // otherwise the constructor apply is all that runs.
        if (Compat.declares(cls, "onBatteryLevelChanged")) {
            // OR-ing means either the constructor hook or this one attaching counts as success.
            ok |= Compat.attached(Xp.hookAllMethods(cls, "onBatteryLevelChanged", new MethodHook(10000) {
                @Override
                protected void afterHookedMethod(HookParam p) {
                    try {
                        syncLevel(p.thisObject);
                    } catch (Throwable t) {
                        XLog.error("battery-style-sync", "battery style sync err", t);
                    }
                }
            }));
        } else {
            XLog.once("battery-style-legacy",
                    "[DravoZo] battery style: no onBatteryLevelChanged on BatteryMeterView — constructor apply only");
        }
        if (!ok) return "class found but no hookable members";
        XLog.once("battery-style", "[DravoZo] battery style hook installed (" + style + ")");
        return null;
    }

    private static void drawStyle(HookParam p, String style) {
        // Only a call whose first argument is a Canvas and whose receiver is a Drawable is
        // replaced; anything else returns without a result, so the original draw runs.
        if (p.args.length == 0 || !(p.args[0] instanceof Canvas)) return;
        Object thisObject = p.thisObject;
        if (!(thisObject instanceof Drawable)) return;
        try {
            // When the host has a Context and Config.targetMatches rejects it, the return happens
            // before setResult, so the native icon draws. A missing field only skips this check.
            Object ctx = Helpers.getObjectField(thisObject, "context");
            if (ctx instanceof Context && !Config.targetMatches((Context) ctx)) return;
        } catch (Throwable ignored) {}
        Drawable meter = (Drawable) thisObject;
        Rect b = meter.getBounds();
        if (b == null || b.isEmpty()) return;

        // One drawable per meter instance, created on first draw and reused afterwards.
        BatteryDrawable shape = (BatteryDrawable) Helpers.getAdditionalInstanceField(thisObject, KEY_DRAWABLE);
        if (shape == null) {
            shape = createStyle(style);
            Helpers.setAdditionalInstanceField(thisObject, KEY_DRAWABLE, shape);
        }
        // Defaults when batteryState cannot be read: full and not charging. If only the charging
        // read fails, the level already read is kept.
        int level = 100;
        boolean charging = false;
        try {
            Object bs = Helpers.getObjectField(thisObject, "batteryState");
            level    = Helpers.getIntField(bs, "level");
            Object c = Helpers.getObjectField(bs, "charging");
            charging = (c instanceof Boolean) ? (Boolean) c : false;
        } catch (Throwable ignored) {}
        // Clamped to 0..100, e.g. 120 becomes 100, because every shape scales its fill by
        // level/100. The fields are set directly, without the invalidateSelf that the setters add.
        shape.level = Math.max(0, Math.min(100, level));
        shape.charging = charging;
        shape.updateColor();
        // Bounds are copied only when they differ, so the shape follows a resized meter without
        // being reset on every frame.
        if (!b.equals(shape.getBounds())) {
            shape.setBounds(b);
        }
        shape.draw((Canvas) p.args[0]);
        // Setting a result in the before-hook skips the original draw entirely.
        p.setResult(null);
    }

    // ── drawable creation ──────────────────────────────────────────────
    private static void applyStyle(Object bmv, String style) {
        if (!(bmv instanceof View)) return;
        try {
            BatteryDrawable shape = (BatteryDrawable) Helpers.getAdditionalInstanceField(bmv, KEY_DRAWABLE);
            if (shape == null) {
                shape = createStyle(style);
                Helpers.setAdditionalInstanceField(bmv, KEY_DRAWABLE, shape);
            }
            // Swap the native drawable in the icon view when present.
            try {
                // Without an ImageView in mBatteryIconView the drawable is still cached, so
                // syncLevel can update it.
                Object icon = Helpers.getObjectField(bmv, "mBatteryIconView");
                if (icon instanceof ImageView) ((ImageView) icon).setImageDrawable(shape);
            } catch (Throwable ignored) {}
            ((View) bmv).invalidate();
        } catch (Throwable t) {
            XLog.error("battery-style-apply", "battery style apply err", t);
        }
    }

    private static void syncLevel(Object bmv) {
        if (!(bmv instanceof View)) return;
        try {
            BatteryDrawable shape = (BatteryDrawable) Helpers.getAdditionalInstanceField(bmv, KEY_DRAWABLE);
            if (shape == null) return;
            // The level is read as a primitive int first, then as a boxed Integer; if both fail,
            // the previous level stays.
            try { shape.setBatteryLevel(Helpers.getIntField(bmv, "mLevel")); }
            catch (Throwable ignored) {
                try { Object l = Helpers.getObjectField(bmv, "mLevel");
                      if (l instanceof Integer) shape.setBatteryLevel((Integer) l); }
                catch (Throwable ignored2) {}
            }
            try { Object c = Helpers.callMethod(bmv, "isCharging");
                  if (c instanceof Boolean) shape.setCharging((Boolean) c); }
            catch (Throwable ignored) {}
            ((View) bmv).invalidate();
        } catch (Throwable t) {
            XLog.error("battery-style-sync2", "battery style sync err", t);
        }
    }

    private static BatteryDrawable createStyle(String style) {
        int color = parseColor(Config.get("battery_color", "#4ade80"));
        boolean showPct = Config.getBoolean("battery_show_percent", false);
        if ("portrait".equals(style))  return new PortraitBattery(color, showPct);
        if ("landscape".equals(style)) return new LandscapeBattery(color, showPct);
        if ("capsule".equals(style))   return new CapsuleBattery(color, showPct);
        if ("dot".equals(style))       return new DotBattery(color, showPct);
        // Any other style, such as "circle", gets the ring gauge.
        return new CircleBattery(color, showPct);
    }

    private static int parseColor(String hex) {
        // Strips '#', parses as hex and forces full alpha, so "#80112233" becomes 0xFF112233.
        // Unparsable input returns 0xFF4ADE80, the parsed form of the battery_color default.
        try { return (int) (Long.parseLong(hex.replace("#", ""), 16) | 0xFF000000L); }
        catch (Throwable t) { return 0xFF4ADE80; }
    }

    // ── shared base drawable ───────────────────────────────────────────
    abstract static class BatteryDrawable extends Drawable {
        final Paint paint;
        /**
         * Read from prefs only at construction, so later edits reach only drawables created
         * afterwards.
         */
        final int normalColor, lowColor, chargingColor, lowThreshold;
        /**
         * color holds whichever of the three colours updateColor last picked, and every shape
         * draws with it.
         */
        int level = 100, color;
        boolean charging, showPercent;

        BatteryDrawable(int color, boolean showPercent) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            this.normalColor   = color;
            this.color         = color;
            this.showPercent   = showPercent;
            this.lowColor      = parseColor(Config.get("battery_low_color", "#ff453a"));
            String chargingStr = Config.get("battery_charging_color", "");
            this.chargingColor = chargingStr.isEmpty() ? color : parseColor(chargingStr);
            this.lowThreshold  = Config.getInt("battery_low_threshold", 20);
        }

        void updateColor() {
            // Charging takes priority over low: at level 10 with threshold 20 the charging colour
            // wins. When not charging, level 20 already counts as low.
            if (charging)                     color = chargingColor;
            else if (level <= lowThreshold)   color = lowColor;
            else                              color = normalColor;
        }

        void setBatteryLevel(int l) { level = Math.max(0, Math.min(100, l)); updateColor(); invalidateSelf(); }
        void setCharging(boolean c) { charging = c;                          updateColor(); invalidateSelf(); }
        @Override public void setAlpha(int a)             { paint.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter f){ paint.setColorFilter(f); }
        @Override public int getOpacity()       { return android.graphics.PixelFormat.TRANSLUCENT; }

        void drawPercent(Canvas c, Rect b) {
            // showPercent is read live from prefs on every draw.
            showPercent = Config.getBoolean("battery_show_percent", false);
            if (!showPercent) return;
            String text = String.valueOf(level);
            // pick contrasting text colour against the fill
            int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, bl = color & 0xFF;
            // Relative luminance on a 0..1 scale; above 0.6 the text is dark, otherwise white. For
            // 0xFF4ADE80: (0.2126*74 + 0.7152*222 + 0.0722*128)/255 ≈ 0.72, so the text is dark.
            double lum = (0.2126 * r + 0.7152 * g + 0.0722 * bl) / 255.0;
            paint.setColor(lum > 0.6 ? 0xFF10131C : Color.WHITE);
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(Math.max(9f, b.height() * 0.52f));
            Paint.FontMetrics fm = paint.getFontMetrics();
            // Subtracting half of ascent+descent puts the glyphs' vertical centre on the bounds'
            // centre.
            c.drawText(text, b.centerX(), b.centerY() - (fm.ascent + fm.descent) / 2f, paint);
            if (charging) {
                // small bolt glyph in the top-left corner
                float bs = Math.max(7f, b.height() * 0.34f);
                paint.setTextSize(bs);
                paint.setTextAlign(Paint.Align.LEFT);
                paint.setColor(Color.WHITE);
                c.drawText("⚡", b.left + b.width() * 0.10f, b.top + bs * 0.95f, paint);
            }
        }
    }

    // ── CircleBattery: ring gauge + percentage inside ──────────────────
    static final class CircleBattery extends BatteryDrawable {
        CircleBattery(int color, boolean showPercent) { super(color, showPercent); }

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            if (b.isEmpty()) return;
            // Stroke is 8% of the width, at least 1. The arc is inset by half the stroke plus one
            // so the ring stays inside the bounds: width 40 gives a stroke of 3.2 and an inset of
            // 2.6.
            float stroke = Math.max(1f, b.width() * 0.08f);
            float half = stroke / 2f + 1f;
            RectF arc = new RectF(b.left + half, b.top + half, b.right - half, b.bottom - half);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setColor(color);
            c.drawArc(arc, -90f, 360f, false, paint);
            paint.setStyle(Paint.Style.FILL);
            // A filled wedge from the centre sweeps clockwise from 12 o'clock in proportion to
            // level: level 25 gives 90 degrees.
            c.drawArc(arc, -90f, level / 100f * 360f, true, paint);
            drawPercent(c, b);
        }
    }

    // ── CapsuleBattery: rounded pill, fill grows left→right ────────────
    static final class CapsuleBattery extends BatteryDrawable {
        CapsuleBattery(int color, boolean showPercent) { super(color, showPercent); }

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            if (b.isEmpty()) return;
            // Height 20 gives an inset of 2, a cap height of 16 and a corner radius of 8, making
            // the ends fully round.
            float inset = Math.max(1f, b.height() * 0.10f);
            RectF cap = new RectF(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);
            float r = cap.height() / 2f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(0x33FFFFFF);
            c.drawRoundRect(cap, r, r, paint);
            paint.setColor(color);
            float fillRight = cap.left + cap.width() * (level / 100f);
            // A fill no wider than half the radius is not drawn: with radius 8 and a cap 60 wide,
            // level 6 gives 3.6 px and nothing shows.
            if (fillRight > cap.left + r * 0.5f) {
                c.drawRoundRect(new RectF(cap.left, cap.top, fillRight, cap.bottom), r, r, paint);
            }
            // This shape draws its own text using showPercent from construction rather than the
            // live read in drawPercent. While charging, a bolt is prefixed and the text shrinks to
            // 44% of the cap height.
            if (showPercent) {
                paint.setColor(Color.WHITE);
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setTextSize(cap.height() * (charging ? 0.44f : 0.60f));
                String text = (charging ? "⚡" : "") + level;
                Paint.FontMetrics fm = paint.getFontMetrics();
                c.drawText(text, cap.centerX(), cap.centerY() - (fm.ascent + fm.descent) / 2f, paint);
            }
        }
    }

    // ── DotBattery: minimal solid dot ──────────────────────────────────
    static final class DotBattery extends BatteryDrawable {
        DotBattery(int color, boolean showPercent) { super(color, showPercent); }

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            if (b.isEmpty()) return;
            // Radius is 34% of the shorter side; percent and charging are never drawn here.
            float r = Math.min(b.width(), b.height()) * 0.34f;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            // setAlpha after setColor replaces the colour's own alpha. The cut-off of 20 is
            // independent of lowThreshold.
            paint.setAlpha(level < 20 ? 90 : 255);   // dim near empty
            c.drawCircle(b.centerX(), b.centerY(), r, paint);
        }
    }

    // ── LandscapeBattery: horizontal bar, fill grows left→right ────────
    static final class LandscapeBattery extends BatteryDrawable {
        LandscapeBattery(int color, boolean showPercent) { super(color, showPercent); }

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            if (b.isEmpty()) return;
            float strokeW = Math.max(1f, b.height() * 0.12f);
            float half = strokeW / 2f;
            RectF rect = new RectF(b.left + half, b.top + half, b.right - half, b.bottom - half);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeW);
            paint.setColor(color);
            c.drawRoundRect(rect, b.height() * 0.2f, b.height() * 0.2f, paint);
            // The fill starts one full stroke inside the left edge and spans the inner width.
            // Width 50 and height 20 give a stroke of 2.4, and at level 50 the right edge is left
            // + 25.
            float fillRight = b.left + strokeW + (b.width() - strokeW * 2f) * (level / 100f);
            paint.setStyle(Paint.Style.FILL);
            c.drawRect(b.left + strokeW, b.top + strokeW, fillRight, b.bottom - strokeW, paint);
            drawPercent(c, b);
        }
    }

    // ── PortraitBattery: vertical bar, fill grows bottom→top ───────────
    static final class PortraitBattery extends BatteryDrawable {
        PortraitBattery(int color, boolean showPercent) { super(color, showPercent); }

        @Override public void draw(Canvas c) {
            Rect b = getBounds();
            if (b.isEmpty()) return;
            float strokeW = Math.max(1f, b.width() * 0.12f);
            float half = strokeW / 2f;
            RectF rect = new RectF(b.left + half, b.top + half, b.right - half, b.bottom - half);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeW);
            paint.setColor(color);
            c.drawRoundRect(rect, b.width() * 0.2f, b.width() * 0.2f, paint);
            // The fill rises from the inner bottom edge. Width 20 and height 40 give a half-stroke
            // of 1.2, and at level 50 fillTop = bottom - 1.2 - 37.6*0.5 = bottom - 20.
            float fillTop = b.bottom - half - (b.height() - 2f * half) * (level / 100f);
            paint.setStyle(Paint.Style.FILL);
            c.drawRect(b.left + strokeW, fillTop, b.right - strokeW, b.bottom - half, paint);
            drawPercent(c, b);
        }
    }

    private BatteryStyles() {}
}
