/*
 * Paints clock TextViews with a gradient shader built from per-clock Config keys that share a
 * prefix (stops, kind, angle). apply parses the stops and measures the text. It re-posts itself
 * until the view has a size and a layout, then computes a horizontal offset from the first line.
 * It builds a linear, radial or conic shader and installs it on the text paint after setting white
 * text. Each install tracks the view in CLOCKS and subscribes once to config changes, which re-run
 * apply on every tracked view. Each outcome is written to StatusReport under prefix + "_gradient",
 * and failures clear the shader.
 */
package com.dravozo.xposed;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.text.Layout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Paints a clock TextView with a multi-stop gradient by setting a {@link Shader}
 * on its text paint. The shader is sized to the measured clock text and offset to
 * where the first line is painted.
 *
 * Every painted view is tracked in {@link #CLOCKS} (weak keys, so entries vanish
 * when the TextView is garbage-collected) and repainted on config changes.
 */
final class ClockGradient {
    private ClockGradient() {}

    /** Weak-keyed so it never leaks. text-view -> prefs key prefix. */
    private static final Map<TextView, String> CLOCKS =
            Collections.synchronizedMap(new WeakHashMap<TextView, String>());

    /** Hex colours joined by '-'. The hex form has no '-', so the split is safe. */
    private static final int MIN_STOPS = 2;
    /**
     * Together with MIN_STOPS this bounds how many '-'-separated colours parseColors accepts; a
     * list of 1 or 9 colours is rejected whole.
     */
    private static final int MAX_STOPS = 8;

    /**
     * True when the stops key holds non-blank text, even if those stops would later fail to parse;
     * any Config failure reads as not configured.
     */
    static boolean configured(String prefix) {
        try { return !Config.get(prefix + "_gradient_stops", "").trim().isEmpty(); }
        catch (Throwable t) { return false; }
    }

    /**
     * Apply the gradient shader to a clock TextView. Idempotent; also called again
     * after layout and on config changes. Returns true when a gradient shader was
     * installed.
     */
    static boolean apply(final TextView tv, String key) {
        if (tv == null) return false;
        // The "#post" suffix marks deferred retries; stripping its five characters keeps Config
        // keys, CLOCKS entries and log tags identical for direct and posted calls, so "sb#post"
        // becomes "sb".
        final String pfx = key.endsWith("#post") ? (key.substring(0, key.length() - 5)) : key;
        final String gradKey = pfx + "_gradient";
        try {
            String stopsRaw = Config.get(pfx + "_gradient_stops", "").trim();
            if (stopsRaw.isEmpty()) {
                // Feature off for this clock: clear any shader we own.
                clearShader(tv);
                return false;
            }
            // Null covers both a wrong stop count and any malformed colour.
            final int[] colors = parseColors(stopsRaw);
            if (colors == null) {
                clearShader(tv);
                StatusReport.record(gradKey, "SKIPPED", "invalid stops — flat colour kept");
                return false;
            }
            // Prefer the measured clock-string width; fall back to the view width.
            CharSequence text = tv.getText();
            // Measuring the string with the view's own paint gives the glyph width rather than the
            // view width, so the colour range spans the digits instead of empty space.
            float textWidth = text == null ? 0 : tv.getPaint().measureText(text.toString());
            int w = (int) Math.ceil(textWidth);
            if (w <= 0) w = tv.getWidth();
            final int h = tv.getHeight();
            // Before the first layout pass both sizes are 0; the posted retry re-enters apply only
            // if the view has a size by then, and otherwise schedules nothing further from here.
            if (w <= 0 || h <= 0) {
                tv.post(new Runnable() { @Override public void run() {
                    try { if (tv.getWidth() > 0 && tv.getHeight() > 0) apply(tv, pfx + "#post"); }
                    catch (Throwable t2) { XLog.error("clock-gradient-post", "gradient post err", t2); } }});
                StatusReport.record(gradKey, "SKIPPED", "deferred until layout");
                return false;
            }
            // Lower-casing lets "Radial" match; any unknown kind falls through to linear.
            final String kind = Config.get(pfx + "_gradient_kind", "linear").trim().toLowerCase();
            // Angles outside 0..360 are clamped, so -30 becomes 0 and 400 becomes 360.
            final int angleDeg = clampAngle(Config.getInt(pfx + "_gradient_angle", 180));
            // Shader geometry must follow actual line placement, so wait for a layout.
            if (tv.getLayout() == null || tv.getLayout().getLineCount() == 0) {
                tv.post(new Runnable() { @Override public void run() {
                    try { if (tv.getLayout() != null && tv.getWidth() > 0)
                          apply(tv, pfx + "#post"); }
                    catch (Throwable t2) { XLog.error("clock-gradient-layout", "gradient layout retry", t2); } }});
                StatusReport.record(gradKey, "SKIPPED", "deferred until layout");
                return false;
            }
            // Offset the shader to where the first line is painted (compound padding
            // plus line left), clamped inside the view when not scrolled.
            int scroll = 0;
            float left;
            String info;
            try {
                scroll = tv.getScrollX();
                int pad = tv.getCompoundPaddingLeft();
                Layout lay = tv.getLayout();
                float line0;
                if (lay != null && lay.getLineCount() > 0) {
                    line0 = lay.getLineLeft(0);
                    // Use the painted line width when the layout reports one.
                    int painted = (int) Math.ceil(lay.getLineWidth(0));
                    if (painted > 0) w = painted;
                    info = "layout pad=" + pad + " lineLeft=" + lay.getLineLeft(0)
                         + " primary=" + lay.getPrimaryHorizontal(0);
                } else {
                    int viewW = tv.getWidth() - tv.getCompoundPaddingLeft()
                              - tv.getCompoundPaddingRight();
                    int g = tv.getGravity() & android.view.Gravity.HORIZONTAL_GRAVITY_MASK;
                    if (g == android.view.Gravity.CENTER_HORIZONTAL) {
                        line0 = Math.max(0, (viewW - w) / 2f);
                    } else if (g == android.view.Gravity.RIGHT) {
                        line0 = Math.max(0, viewW - w);
                    } else { line0 = 0; }
                    info = "gravity pad=" + pad + " content=" + viewW + " g=" + g;
                }
                left = pad + lay.getLineLeft(0);
                // With no scroll, the offset is kept within 0 and viewWidth - w; a 200 px view
                // with w=120 and left=95 gives 80, so the gradient ends at the view's right edge.
                if (scroll == 0) {
                    float maxShift = Math.max(0, tv.getWidth() - w);
                    if (left < 0f) left = 0f;
                    if (left > maxShift) left = maxShift;
                }
            } catch (Throwable t) {
                // Any failure while computing the offset falls back to no shift, and info carries
                // the exception text into the log line.
                info = "err " + t;
                left = 0f;
            }
            int[] loc = new int[2];
            // The screen location feeds only the log line; if the call fails it logs zeros.
            try { tv.getLocationOnScreen(loc); } catch (Throwable ignored) {}
            XLog.once("clock-gradient-origin-" + pfx,
                    "[DravoZo] clock origin x=" + loc[0] + " y=" + loc[1]
                    + " view=" + tv.getWidth() + "x" + tv.getHeight()
                    + " scrollX=" + scroll
                    + " textW=" + w + " left=" + left + " " + info);
            Shader shader;
            if ("radial".equals(kind)) {
                float cx = left + w / 2f;
                float cy = h / 2f;
                // The radius is half the larger side, so w=120 and h=40 give r=60, reaching both
                // ends of the text from its centre, with CLAMP holding the last colour beyond.
                float r = Math.max(w, h) / 2f;
                shader = new RadialGradient(cx, cy, r, colors, null, Shader.TileMode.CLAMP);
            } else if ("conic".equals(kind)) {
                float cx = left + w / 2f;
                float cy = h / 2f;
                // SweepGradient takes no angle here, so angleDeg only affects the linear kind.
                shader = new SweepGradient(cx, cy, colors, null);
            } else {
                // linear (default)
                shader = linear(colors, w, h, angleDeg, left);
            }
            // Flag this text-colour reset as gradient painting while it runs.
            StatusBarClock.GRADIENT_PAINTING.set(Boolean.TRUE);
            try { tv.setTextColor(Color.WHITE); } finally { StatusBarClock.GRADIENT_PAINTING.remove(); }
            try { tv.setShadowLayer(2f, 0f, 1f, 0xCC000000); } catch (Throwable ignored) {}
            // The stripped prefix is stored, so live re-applies pass the plain key.
            CLOCKS.put(tv, pfx);
            registerLive();
            tv.getPaint().setShader(shader);
            XLog.once("clock-gradient-bounds-" + pfx,
                    "[DravoZo] clock gradient bounds w=" + w + " h=" + h + " text=\"" + tv.getText() + "\"");
            // Log whether the shader is still set a moment later.
            {
                final TextView dbg = tv;
                // This check only logs, once per prefix; it never reinstalls the shader.
                dbg.postDelayed(new Runnable() { @Override public void run() {
                    try {
                        boolean s = dbg.getPaint().getShader() != null;
                        int c = dbg.getCurrentTextColor();
                        XLog.once("clock-gradient-survive-" + pfx,
                                "[DravoZo] clock gradient after 250ms: shader=" + s
                                + " colour=" + String.format("#%08X", c)); }
                    catch (Throwable t) {} }}, 250);
            }
            tv.invalidate();
            StatusReport.record(gradKey, "INSTALLED",
                    "stops=" + colors.length + " kind=" + kind + " angle=" + angleDeg);
            XLog.once("clock-gradient-" + pfx, "[DravoZo] " + pfx + " clock gradient: " + colors.length + " stops, " + kind + " " + angleDeg + "°");
            return true;
        } catch (Throwable t) {
            // An unexpected failure clears the shader, so the clock keeps its flat colour rather
            // than a partly applied gradient.
            clearShader(tv);
            StatusReport.record(gradKey, "FAILED", String.valueOf(t));
            XLog.error("clock-gradient-" + pfx, "clock gradient err", t);
            return false;
        }
    }

    // ------------------------------------------------------------------
    // Shader construction
    // ------------------------------------------------------------------

    private static Shader linear(int[] colors, int w, int h,
                                 int angleDeg, float left0) {
        // DIRECTION: degrees clockwise from "up" on screen (y-down):
        //   0 = bottom->top, 90 = left->right, 180 = top->bottom, 270 = right->left.
        double thetaRad = Math.toRadians(angleDeg);
        // (dx, dy) is a unit direction in y-down coordinates; 90° gives (1, 0), left to right, and
        // 180° gives (0, 1), top to bottom.
        float dx = (float) Math.sin(thetaRad);
        float dy = (float) -Math.cos(thetaRad);
        // Project the bounding box onto the gradient line.
        // half = 0.5 * (|dx|*W + |dy|*H). Full coverage at any angle.
        float half = 0.5f * (Math.abs(dx) * w + Math.abs(dy) * h);
        float cx = w / 2f;
        float cy = h / 2f;
        LinearGradient g = new LinearGradient(cx - dx * half, cy - dy * half,
                                              cx + dx * half, cy + dy * half,
                                              colors, null, Shader.TileMode.CLAMP);
        // Shift the gradient to the painted text position.
        if (left0 != 0f) {
            Matrix m = new Matrix();
            m.setTranslate(left0, 0f);
            g.setLocalMatrix(m);
        }
        return g;
    }

    private static int[] parseColors(String stops) {
        // "FF0000-00FF00" splits into two parts; trailing empty strings are dropped by
        // String.split, so "FF0000-" yields one part and fails the count check.
        String[] parts = stops.split("-");
        if (parts.length < MIN_STOPS || parts.length > MAX_STOPS) return null;
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            Integer c = parseColor(parts[i]);
            if (c == null) return null;
            out[i] = c;
        }
        return out;
    }

    /**
     * Parse "RRGGBB" or "AARRGGBB" (optional '#') into an int colour.
     * Returns null when malformed.
     */
    private static Integer parseColor(String hex) {
        if (hex == null) return null;
        try {
            String h = hex.trim();
            if (h.startsWith("#")) h = h.substring(1);
            // Six digits get full alpha ORed in, so "FF8800" becomes 0xFFFF8800; parsing as long
            // lets eight-digit values above 0x7FFFFFFF parse before the int cast keeps their bits.
            if (h.matches("[0-9a-fA-F]{6}")) {
                long v = Long.parseLong(h, 16);
                return (int) (0xFF000000L | v);
            } else if (h.matches("[0-9a-fA-F]{8}")) {
                long v = Long.parseLong(h, 16);
                return (int) v;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static int clampAngle(int a) {
        if (a < 0) return 0;
        return a > 360 ? 360 : a;
    }

    // ------------------------------------------------------------------
    // Cleanup
    // ------------------------------------------------------------------

    private static void clearShader(TextView tv) {
        try {
            if (tv.getPaint().getShader() != null) {
                tv.getPaint().setShader(null);
                tv.invalidate();
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Set before Live.onConfig is called, so later applies skip the subscription step.
     */
    private static boolean registered;

    /**
     * Subscribe once to config changes and re-apply the gradient on every
     * tracked clock.
     */
    private static void registerLive() {
        if (registered) return;
        registered = true;
        Live.onConfig("clock_gradient_live", new Runnable() { @Override public void run() {
            List<TextView> live;
            // The keys are copied under the map's lock, because iterating a synchronized map
            // requires it and apply writes CLOCKS again inside the loop.
            synchronized (CLOCKS) { live = new ArrayList<>(CLOCKS.keySet()); }
            for (TextView tv : live) {
                if (tv == null) continue;
                String key = CLOCKS.get(tv);
                // The lookup can still return null when the entry was removed after the snapshot
                // was taken.
                if (key == null) continue;
                try { apply(tv, key); } catch (Throwable ignored) {}
            }
        }});
    }
}
