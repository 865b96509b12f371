/*
 * Swaps the lock-screen clock view for a hand-drawn analogue dial when the face setting asks for
 * it. Hooks on the clock class's constructors and onAttachedToWindow, plus a config-change
 * callback, all lead into apply. apply re-reads the settings each time, then either hides the
 * clock and adds or refreshes a Dial in the same parent, or removes the dial and shows the clock
 * again. DIALS is the shared state linking each clock view seen to its dial (null while it shows
 * text); it is guarded by locking on itself and holds clock views weakly. Each Dial redraws itself
 * once a second while attached and reads its colour and second-hand settings on every draw.
 */
package com.dravozo.xposed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 🎨 CLOCK FACE — lock-screen analogue dial.
 *
 * Hooks {@code AnimatableClockView}. When the analogue face is selected the
 * clock view is made invisible and a sibling Dial (hour and minute hands,
 * optional second hand, redrawn once a second) is added to its parent.
 * Settings read:
 *
 *   ls_clock_face   : text | analogue (also "analog")
 *   ls_clock_seconds: show the second hand (default off)
 *   ls_clock_size   : dial size in dp (default 64)
 *   ls_clock_color  : #RRGGBB (default white)
 *
 * The dial is created the first time a clock view is constructed or attached
 * with the analogue face active, and removed again when the face is switched
 * back to text.
 */
public final class AnalogueClock {

    private static final String CLS_ANIMATABLE =
            "com.android.systemui.shared.clocks.AnimatableClockView";

    // Every clock view seen -> the dial added next to it, or null.
    private static final Map<View, View> DIALS = new WeakHashMap<>();

    private AnalogueClock() {}

    /**
     * Returns null when at least one hook attached; otherwise it returns Compat's missing-class
     * text if the clock class is absent, or a fixed message if the class exists but nothing
     * hooked.
     */
    public static String hook(final ClassLoader cl) {
        final Class<?> clock = Compat.findClass(cl, CLS_ANIMATABLE);
        if (clock == null) {
            return Compat.missingClasses(CLS_ANIMATABLE);
        }

        // One hook object serves both the constructors and onAttachedToWindow, running after the
        // original so the view is built; errors in apply are logged instead of escaping into the
        // hooked call.
        MethodHook swap = new MethodHook(10000) {
            @Override protected void afterHookedMethod(HookParam param) {
                try {
                    if (param.thisObject instanceof View) apply((View) param.thisObject);
                } catch (Throwable t) { XLog.error("clockface", "apply failed", t); }
            }
        };
        // The |= keeps the result true if either the constructor hook or the attach hook took, and
        // the config listener below is registered only in that case.
        boolean attached = Compat.attached(Xp.hookAllConstructors(clock, swap));
        attached |= Compat.attached(Xp.hookAllMethods(clock, "onAttachedToWindow", swap));
        // Re-apply to every tracked clock when the config changes.
        if (attached) {
            Live.onConfig("clockface", new Runnable() { @Override public void run() {
                List<View> views;
                // The keys are copied under the lock and apply runs outside it, because apply
                // takes the same lock and may remove entries from the map.
                synchronized (DIALS) { views = new ArrayList<>(DIALS.keySet()); }
                for (View v : views) apply(v);
            }});
        }
        return attached ? null : "clock view found but no hookable member";
    }

    /** Reconciles text visibility and the dial's presence with the config. */
    private static void apply(View clock) {
        // The value is trimmed and lower-cased, so " Analogue " and "ANALOG" both select the dial;
        // any other value, including the default, means text.
        String face = Config.get("ls_clock_face", "text").trim().toLowerCase();
        boolean analogue = "analogue".equals(face) || "analog".equals(face);

        View dial;
        synchronized (DIALS) { dial = DIALS.get(clock); DIALS.put(clock, dial); }

        if (!analogue) {
            // Put the real text back and drop any dial we previously added.
            if (dial != null) {
                // A dial whose parent is already null throws here, and that is swallowed so the
                // dial is still dropped and the clock shown again.
                try { ((ViewGroup) dial.getParent()).removeView(dial); } catch (Throwable ignored) {}
                synchronized (DIALS) { DIALS.put(clock, null); }
            }
            // Only INVISIBLE, which the dial face sets, is undone, so a clock that ls_clock_hide
            // made GONE stays hidden when every seen clock is re-applied.
            if (clock.getVisibility() == View.INVISIBLE) clock.setVisibility(View.VISIBLE);
            return;
        }

        // Hide the digital text so only the dial shows.
        clock.setVisibility(View.INVISIBLE);

        // A dial still in a layout only needs a redraw; one that lost its parent falls through,
        // and a new dial replaces its map entry.
        if (dial != null && dial.getParent() != null) {
            dial.invalidate();
            return;
        }
        // Without a ViewGroup parent there is nowhere to add the dial, so the clock stays hidden
        // until a later attach or config change runs apply again.
        if (!(clock.getParent() instanceof ViewGroup)) return;

        ViewGroup parent = (ViewGroup) clock.getParent();
        // An unset, zero or negative size falls back to 64 dp; at density 2.75 that gives
        // Math.round(176.0) = 176 px for both width and height.
        int dp = Config.getInt("ls_clock_size", 0);
        if (dp <= 0) dp = 64;
        float density = parent.getResources().getDisplayMetrics().density;
        int px = Math.round(dp * density);

        Dial d = new Dial(parent.getContext(), px);
        d.setLayoutParams(new ViewGroup.LayoutParams(px, px));
        parent.addView(d);
        synchronized (DIALS) { DIALS.put(clock, d); }
        XLog.once("clockface", "[DravoZo] analogue clock added (" + px + "px)");
    }

    /** Minimal self-animating analogue dial: ring, hour and minute hands, optional second hand. */
    static final class Dial extends View {
        private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint hand = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Ticks post to the main looper, so the once-a-second invalidate runs on the UI thread;
         * the runnable reposts itself until its callbacks are removed.
         */
        private final Handler h = new Handler(Looper.getMainLooper());
        private final Runnable tick = new Runnable() {
            @Override public void run() { invalidate(); h.postDelayed(this, 1000L); }
        };

        Dial(Context c, int size) {
            super(c);
            ring.setStyle(Paint.Style.STROKE);
            // The ring stroke is 2% of the size but never under 2 px: 176 px gives 3.52, while 64
            // px gives 1.28 and is raised to 2.
            ring.setStrokeWidth(Math.max(2f, size * 0.02f));
            hand.setStrokeCap(Paint.Cap.ROUND);
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // Removing before posting means a repeated attach never leaves two tick chains
            // running; detaching removes the chain so an off-window dial stops redrawing.
            h.removeCallbacks(tick);
            h.postDelayed(tick, 1000L);
        }

        @Override protected void onDetachedFromWindow() {
            h.removeCallbacks(tick);
            super.onDetachedFromWindow();
        }

        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), hgt = getHeight();
            float cx = w / 2f, cy = hgt / 2f;
            // The radius is 92% of half the shorter side, leaving room for the ring stroke; a 176
            // px square gives r = 80.96.
            float r = Math.min(w, hgt) / 2f * 0.92f;

            int color = parse(Config.get("ls_clock_color", ""), Color.WHITE);
            ring.setColor(color);
            canvas.drawCircle(cx, cy, r, ring);

            boolean seconds = Config.getBoolean("ls_clock_seconds", false);
            Calendar c = Calendar.getInstance();
            // Each hand adds the fraction of the next smaller unit so it moves smoothly; at
            // 3:30:15 this gives hr = 3.5, mn = 30.25, sc = 15, so the hour hand sits at 3.5/12 ≈
            // 0.292 of a turn.
            float hr = c.get(Calendar.HOUR) + c.get(Calendar.MINUTE) / 60f;
            float mn = c.get(Calendar.MINUTE) + c.get(Calendar.SECOND) / 60f;
            float sc = c.get(Calendar.SECOND);

            drawHand(canvas, cx, cy, r * 0.55f, (hr / 12f), color, Math.max(3f, r * 0.07f));
            drawHand(canvas, cx, cy, r * 0.78f, (mn / 60f), color, Math.max(2f, r * 0.05f));
            if (seconds) {
                // The second hand keeps the dial's RGB but forces alpha to 0x99, making it partly
                // transparent.
                drawHand(canvas, cx, cy, r * 0.84f, (sc / 60f),
                        (color & 0x00FFFFFF) | 0x99000000, Math.max(1f, r * 0.025f));
            }
            // Jewel at the hinge.
            canvas.drawCircle(cx, cy, Math.max(2f, r * 0.045f), hand);
        }

        private void drawHand(Canvas canvas, float cx, float cy, float len,
                              float frac, int color, float width) {
            hand.setColor(color);
            hand.setStrokeWidth(width);
            // Subtracting a quarter turn puts zero at twelve o'clock, and because screen y grows
            // downward, angles turn clockwise: frac 0.25 gives a = 0, pointing right at three.
            double a = frac * Math.PI * 2.0 - Math.PI / 2.0; // 0 points up
            canvas.drawLine(cx, cy, cx + (float) Math.cos(a) * len,
                    cy + (float) Math.sin(a) * len, hand);
        }

        private static int parse(String v, int def) {
            if (v == null || v.isEmpty()) return def;
            // Strips any '#', parses the rest as hex and forces full alpha, so "#FF8800" becomes
            // 0xFFFF8800; text that fails to parse returns the default.
            try { return (int) (0xFF000000L | Long.parseLong(v.replace("#", ""), 16)); }
            catch (Throwable t) { return def; }
        }
    }
}
