/*
 * Replaces the mobile and wifi glyphs of status bar icon views with hand-drawn signal shapes when
 * sb_icon_pack names a custom style. hook checks the style once at install time and hooks the icon
 * view's draw method. The before hook reads the slot, level and target canvas, paints the chosen
 * shape through draw and its four helpers, and skips the stock draw. All painting shares the
 * static PAINT, so each helper restores any alpha and style it changes.
 */
package com.dravozo.xposed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

/**
 * Custom status-bar icon pack.
 *
 * "system", "off" or an empty sb_icon_pack leaves native icons untouched; any other
 * style replaces the mobile/wifi slot glyphs with custom-drawn ones.
 */
public final class StatusBarIconPacks {

    private static final String CLS_ICON_VIEW =
            "com.android.systemui.statusbar.StatusBarIconView";
    private static final String TAG = "iconpack";
    /**
     * Shared by every draw call. Helpers reset alpha to 255 and style to FILL after changing them,
     * and draw sets style, colour and stroke again before each use.
     */
    private static final Paint PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Path PATH = new Path();

    /**
     * Returns null when installed, else a reason string. The style is read here only to decide
     * whether to hook; the draw hook re-reads it every frame, so switching to system later stops
     * the custom glyphs without unhooking.
     */
    public static String hook(ClassLoader cl) {
        String style = Config.get("sb_icon_pack", "").trim().toLowerCase();
        if (style.isEmpty() || "off".equals(style) || "system".equals(style)) {
            return "disabled (sb_icon_pack=system)";
        }

        Class<?> icon = Compat.findClass(cl, CLS_ICON_VIEW);
        if (icon == null) return Compat.missingClasses(CLS_ICON_VIEW);

        // Hook draw: log the slot and replace the mobile/wifi glyphs with the
        // selected style.
        final boolean attached = Compat.attached(Xp.hookAllMethods(icon, "draw",
                new MethodHook(10000) {
            @Override
            protected void beforeHookedMethod(HookParam p) {
                try {
                    if (!(p.thisObject instanceof View)) return;
                    View v = (View) p.thisObject;
                    String slot = slotOf(v);
                    if (slot == null) return;
                    XLog.once("slot-" + slot, "[DravoZo] status icon slot: " + slot);

                    String packStyle = Config.get("sb_icon_pack", "").trim().toLowerCase();
                    if (packStyle.isEmpty() || "off".equals(packStyle) || "system".equals(packStyle)) return;

                    // Skip views the per-app scope rejects.
                    if (!Config.targetMatches(v)) return;

                    // Only the mobile and wifi slots are redrawn; other icons stay stock.
                    if (!("mobile".equals(slot) || "wifi".equals(slot))) return;

                    // Only a draw call whose first argument is a Canvas is handled; any other draw
                    // overload falls through to the stock code.
                    Canvas canvas = null;
                    if (p.args != null && p.args.length > 0 && p.args[0] instanceof Canvas) {
                        canvas = (Canvas) p.args[0];
                    }
                    if (canvas == null) return;

                    // The level comes from the ImageView's image when it has one, else from the
                    // background. With neither, 4 is used, which draws full strength.
                    Drawable d = v.getBackground();
                    if (v instanceof ImageView) {
                        Drawable image = ((ImageView) v).getDrawable();
                        if (image != null) d = image;
                    }
                    int level = d != null ? d.getLevel() : 4;
                    draw(canvas, v, slot, level, packStyle);
                    // We own the custom icon; resolving to null avoids drawing the
                    // stock mobile/wifi glyph underneath or after the pack glyph.
                    p.setResult(null);
                } catch (Throwable t) {
                    XLog.error(TAG, "icon pack draw err", t);
                }
            }
        }));
        if (!attached) {
            return "class found but no hookable members";
        }
        XLog.once("icon-pack", "[DravoZo] status icon pack installed (" + style + ")");
        return null;
    }

    /**
     * getSlot is called reflectively. A non-string result or any failure yields null, so such
     * views are drawn normally.
     */
    private static String slotOf(View v) {
        try {
            Object r = Helpers.callMethod(v, "getSlot");
            return r instanceof String ? (String) r : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void draw(Canvas canvas, View v, String slot, int level, String style) {
        // Bounds come from the view size, falling back to the background bounds while the view has
        // no size. If they are still empty nothing is drawn, and the hook still skips the stock
        // glyph.
        Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
        if (r.isEmpty() && v.getBackground() != null) r = v.getBackground().getBounds();
        if (r.isEmpty()) return;

        int fg = parseColour(Config.get("sb_icon_color", "#ffffff"));
        PAINT.setStyle(Paint.Style.FILL);
        PAINT.setColor(fg);
        // Stroke width only matters for the wifi arcs: 9% of width, at least 1.2 px, so a 40 px
        // wide icon gets 3.6 px.
        PAINT.setStrokeWidth(Math.max(1.2f, r.width() * 0.09f));
        PAINT.setStrokeCap(Paint.Cap.ROUND);
        // Level is clamped to 0..4. Bars or arcs with an index below it are opaque and the rest
        // are drawn at alpha 70: level 2 lights two bars, and since wifi has three arcs, levels 3
        // and 4 both light all of them.
        int strength = level <= 0 ? 0 : Math.min(4, level);

        if ("mobile".equals(slot)) {
            if ("rounded".equals(style) || "ios".equals(style)) drawRoundedBars(canvas, r, strength);
            else drawTriangleBars(canvas, r, strength);
        } else {
            if ("rounded".equals(style) || "ios".equals(style)) drawArcWifi(canvas, r, strength);
            else drawDotWifi(canvas, r, strength);
        }
    }

    private static void drawTriangleBars(Canvas canvas, Rect r, int strength) {
        float w = r.width();
        float h = r.height();
        float bar = w * .19f;
        float gap = w * .055f;
        // Four bars of 19% width with 5.5% gaps, with heights rising by 22% of h from 34%; h = 40
        // gives 13.6, 22.4, 31.2 and 40 px.
        for (int i = 0; i < 4; i++) {
            float x = r.left + i * (bar + gap);
            float top = r.bottom - h * (.34f + i * .22f);
            PAINT.setAlpha(i < strength ? 255 : 70);
            RectF rr = new RectF(x, top, x + bar, r.bottom);
            canvas.drawRoundRect(rr, bar * .30f, bar * .30f, PAINT);
        }
        PAINT.setAlpha(255);
    }

    private static void drawRoundedBars(Canvas canvas, Rect r, int strength) {
        float w = r.width();
        float h = r.height();
        float bar = w * .20f;
        float gap = w * .055f;
        // Same layout with wider bars and heights from 30% to 99%. The corner radius is half the
        // bar width, so the ends are fully round.
        for (int i = 0; i < 4; i++) {
            float x = r.left + i * (bar + gap);
            float top = r.bottom - h * (.30f + i * .23f);
            PAINT.setAlpha(i < strength ? 255 : 70);
            RectF rr = new RectF(x, top, x + bar, r.bottom);
            canvas.drawRoundRect(rr, bar * .50f, bar * .50f, PAINT);
        }
        PAINT.setAlpha(255);
    }

    private static void drawArcWifi(Canvas canvas, Rect r, int strength) {
        float w = r.width();
        float h = r.height();
        float cx = r.centerX();
        float cy = r.bottom - h * .14f;
        float radius = Math.min(w, h) * .42f;
        PAINT.setStyle(Paint.Style.STROKE);
        for (int i = 0; i < 3; i++) {
            // Three arcs at 42%, 71% and 100% of radius. A start of -145° with a 110° sweep covers
            // the upward span from -145° to -35°, and each oval reaches 1.15 radii above cy and
            // 0.85 below.
            float rr = radius * (.42f + i * .29f);
            RectF oval = new RectF(cx - rr, cy - rr * 1.15f, cx + rr, cy + rr * .85f);
            PAINT.setAlpha(i < strength ? 255 : 70);
            canvas.drawArc(oval, -145f, 110f, false, PAINT);
        }
        PAINT.setStyle(Paint.Style.FILL);
        PAINT.setAlpha(255);
        // The base dot under the arcs is always drawn at full alpha, whatever the strength.
        canvas.drawCircle(cx, r.bottom - h * .12f, Math.max(1.2f, w * .055f), PAINT);
    }

    private static void drawDotWifi(Canvas canvas, Rect r, int strength) {
        float w = r.width();
        float h = r.height();
        float cx = r.centerX();
        PAINT.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 3; i++) {
            // Dot radii grow from 10% to 21% of width, and the top one is 32% × 1.35, about 43%.
            // Centres step upward from 18% to 66% of height.
            float radius = w * (.10f + i * .11f);
            if (i == 2) radius *= 1.35f;
            PAINT.setAlpha(i < strength ? 255 : 70);
            canvas.drawCircle(cx, r.bottom - h * (.18f + i * .24f), radius, PAINT);
        }
        PAINT.setAlpha(255);
    }

    private static int parseColour(String hex) {
        try {
            // Every # is stripped and alpha is forced to FF, so #80FFFFFF becomes opaque white.
            // Unparsable input falls back to white.
            long v = Long.parseLong(hex.replace("#", ""), 16);
            return (int) (v | 0xff000000L);
        } catch (Throwable t) {
            return Color.WHITE;
        }
    }

    private StatusBarIconPacks() {}
}
