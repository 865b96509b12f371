/*
 * Paints a configured colour gradient onto SeekBar progress drawables inside SystemUI and keeps
 * reapplying it. hook installs several triggers that all end in apply: view attach, brightness
 * controller construction, setProgressDrawable on brightness bars, a few SystemUI update methods,
 * a 250 ms main-thread timer and a config listener. apply parses the stops, records the bar in
 * BARS and walks its drawable tree through recolour. Recoloured GradientDrawables go into OWNED,
 * and the GradientDrawable hooks check that set to drop later tints and to put our stops into
 * setColors calls. Both collections hold weak keys, so bars and drawables leave them once the UI
 * releases them.
 */
package com.dravozo.xposed;

import android.widget.SeekBar;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

/**
 * Custom gradient sliders.
 *
 * The gradient stops are applied to a slider's progress drawable when the SeekBar is
 * attached to the window, when a brightness bar gets a new progress drawable, after a
 * few SystemUI brightness/volume update methods, and on a periodic re-stamp.
 * setTint/setTintList/setColorFilter on the recoloured GradientDrawables are swallowed
 * so a later tint can't overwrite the gradient. Volume panel sliders are left alone.
 */
final class SliderGradient {

    /**
     * Status and error-log key for this feature, shared by StatusReport and every XLog.error call
     * below.
     */
    private static final String REPORT = "slider_gradient";
    /**
     * Config entry whose value Stops.parse turns into the int[] colour stops.
     */
    private static final String KEY = "slider_gradient_stops";

    private SliderGradient() {}

    /**
     * Every bar that apply has accepted; weak keys let discarded bars drop out. All access locks
     * on the map, and readers copy the keys first because apply inserts into BARS while the copy
     * is being walked.
     */
    private static final java.util.Map<SeekBar, Boolean> BARS =
            new java.util.WeakHashMap<SeekBar, Boolean>();
    /**
     * Drawables that recolour has taken over. The tint guards and the setColors hook test
     * membership here; weak keys mean a released drawable leaves the set without any explicit
     * removal.
     */
    private static final java.util.Set<Object> OWNED =
            java.util.Collections.synchronizedSet(java.util.Collections.newSetFromMap(
                    new java.util.WeakHashMap<Object, Boolean>()));

    /**
     * Installs all hook groups and returns null when at least one attached, otherwise a reason
     * string. hooks counts groups rather than individual methods: each block adds at most 1, so
     * the attach hook plus three attached tint guards give 4.
     */
    static String hook(ClassLoader cl) {
        int hooks = 0;
        boolean painted = false;

        // 1) Paint when a SeekBar is attached to the window.
        final Class<?> view = Compat.findClass(cl, "android.view.View");
        if (view != null) {
            // Hooking View rather than SeekBar catches every subclass, and the instanceof test
            // filters out the rest. Running after the original method means the bar already has
            // its parent chain, which isVolumePanel walks.
            hooks += Compat.attached(Xp.hookAllMethods(view, "onAttachedToWindow",
                    new MethodHook(10000) {
                @Override
                protected void afterHookedMethod(HookParam p) {
                    try {
                        if (p.thisObject instanceof android.widget.SeekBar) {
                            apply((android.widget.SeekBar) p.thisObject);
                        }
                    } catch (Throwable t) {
                        XLog.error(REPORT, "attach paint failed", t);
                    }
                }
            })) ? 1 : 0;
        }

        // 2) Re-paint all tracked bars after known SystemUI slider updates.
        hooks += after(cl, "com.android.systemui.settings.brightness.SecBrightnessSliderController",
                "updateSliderDrawable");
        // Each after call adds 1 only if its class exists and the method hooked, so a build
        // lacking one of these classes simply adds 0.
        hooks += after(cl, "com.android.systemui.qs.bar.VolumeBar",
                "onUiModeChanged");
        hooks += after(cl, "com.android.systemui.volume.view.VolumeRowView",
                "updateProgressDrawable");

        // Resolve the brightness SeekBar through the controller's `view` field
        // when the controller is constructed.
        final Class<?> brightCtrl = Compat.findClass(cl,
                "com.android.systemui.settings.brightness.SecBrightnessSliderController");
        if (brightCtrl != null) {
            // After construction, follows view, then mSecBrightnessSliderView, then getSlider() to
            // reach the brightness SeekBar, possibly before it is attached; any null link returns
            // quietly.
            int hk = Xp.hookAllConstructors(brightCtrl,
                    new MethodHook(10000) {
                @Override
                protected void afterHookedMethod(HookParam p) {
                    try {
                        Object ctrlView = Helpers.getObjectField(p.thisObject, "view");
                        if (ctrlView == null) return;
                        Object sliderView = Helpers.getObjectField(ctrlView, "mSecBrightnessSliderView");
                        if (sliderView == null) return;
                        // SecBrightnessSliderView.getSlider() -> SeekBar
                        Object seekbar = Helpers.callMethod(sliderView, "getSlider");
                        if (seekbar instanceof android.widget.SeekBar) {
                            apply((android.widget.SeekBar) seekbar);
                        }
                    } catch (Throwable ignored) {}
                }
            }).size();
            // All constructors together count as one group when at least one was hooked.
            if (hk > 0) hooks++;
        }

        // 3) Re-apply the gradient whenever a brightness SeekBar gets a new
        //    progress drawable.
        final Class<?> progressBar = Compat.findClass(cl, "android.widget.ProgressBar");
        if (progressBar != null) {
            // Runs after setProgressDrawable so the newly set drawable is the one recoloured. It
            // is limited to bars that isBrightness accepts; other bars depend on the attach,
            // update and timer paths.
            hooks += Compat.attached(Xp.hookAllMethods(progressBar, "setProgressDrawable",
                    new MethodHook(10000) {
                @Override
                protected void afterHookedMethod(HookParam p) {
                    try {
                        if (!(p.thisObject instanceof android.widget.SeekBar)) return;
                        android.widget.SeekBar bar = (android.widget.SeekBar) p.thisObject;
                        if (!isBrightness(bar)) return;
                        apply(bar);
                    } catch (Throwable ignored) {}
                }
            })) ? 1 : 0;
        }

        // 4) Tint guard: swallow setTintList / setTint / setColorFilter on the
        //    GradientDrawables we recoloured, so a solid tint can't replace the
        //    gradient.
        final Class<?> gd = Compat.findClass(cl, "android.graphics.drawable.GradientDrawable");
        if (gd != null) {
            // Each guard runs before the original method, and setResult(null) skips that call, so
            // an owned drawable keeps its colours. Drawables not in OWNED pass through untouched.
            hooks += Compat.attached(Xp.hookAllMethods(gd, "setTintList",
                    new MethodHook(10000) {
                @Override protected void beforeHookedMethod(HookParam p) {
                    try {
                        if (p.thisObject == null) return;
                        if (OWNED.contains(p.thisObject)) {
                            p.setResult(null); // swallow - keep our gradient
                        }
                    } catch (Throwable ignored) {}
                }
            })) ? 1 : 0;
            hooks += Compat.attached(Xp.hookAllMethods(gd, "setTint",
                    new MethodHook(10000) {
                @Override protected void beforeHookedMethod(HookParam p) {
                    try {
                        if (p.thisObject == null) return;
                        if (OWNED.contains(p.thisObject)) {
                            p.setResult(null);
                        }
                    } catch (Throwable ignored) {}
                }
            })) ? 1 : 0;
            // This also catches the setColorFilter(null) and setTintList(null) that recolour
            // issues on a drawable already in OWNED, so those clears only take effect on the first
            // pass.
            hooks += Compat.attached(Xp.hookAllMethods(gd, "setColorFilter",
                    new MethodHook(10000) {
                @Override protected void beforeHookedMethod(HookParam p) {
                    try {
                        if (p.thisObject == null) return;
                        if (OWNED.contains(p.thisObject)) {
                            // No-op while we own the drawable.
                            p.setResult(null);
                        }
                    } catch (Throwable ignored) {}
                }
            })) ? 1 : 0;
        }

        // 5) GradientDrawable.setColors safety net: when setColors is called on a
        //    drawable we own, substitute our stops.
        final Class<?> gdColors = Compat.findClass(cl, "android.graphics.drawable.GradientDrawable");
        if (gdColors != null) {
            // Rewrites the first argument before the original runs, so any caller of setColors on
            // an owned drawable ends up storing the configured stops, evenly spaced: the caller's
            // offsets go with its colours. recolour's own call passes the same stops. With fewer
            // than two stops the caller's colours and offsets are kept.
            hooks += Compat.attached(Xp.hookAllMethods(gdColors, "setColors",
                    new MethodHook(10000) {
                @Override protected void beforeHookedMethod(HookParam p) {
                    try {
                        if (p.thisObject == null) return;
                        if (!OWNED.contains(p.thisObject)) return;
                        int[] stops = stops();
                        if (stops == null || stops.length < 2) return;
                        p.args[0] = stops;
                        if (p.args.length > 1) p.args[1] = null;
                    } catch (Throwable ignored) {}
                }
            })) ? 1 : 0;
        }

        // painted is true when any group attached; StatusReport records INSTALLED with the group
        // count, or SKIPPED.
        painted = hooks > 0;
        StatusReport.record(REPORT, painted ? "INSTALLED" : "SKIPPED",
                painted ? "drawable recolour (" + hooks + " hook group(s))"
                        : "no hookable slider surface");
        if (painted) {
            XLog.once("slider-grad", "[DravoZo] slider gradient installed (drawable recolour + tint guard)");
            // Re-apply the gradient to all tracked bars every 250 ms.
            try {
                // The Handler is bound to the main looper, so repaintAll and the views it touches
                // run on the UI thread. The runnable re-posts itself after every run, even when
                // repaintAll throws, and nothing here cancels it.
                final android.os.Handler h = new android.os.Handler(android.os.Looper.getMainLooper());
                h.postDelayed(new Runnable() {
                    @Override public void run() {
                        try { repaintAll(); } catch (Throwable ignored) {}
                        h.postDelayed(this, 250);
                    }
                }, 250);
            } catch (Throwable ignored) {}
            // Repaint the tracked bars as soon as the slider gradient config changes.
            Live.onConfig("slider_gradient", new Runnable() { public void run() {
                // Same snapshot-then-apply pattern as repaintAll: the copy is taken under the BARS
                // lock so apply can add to BARS during the loop.
                java.util.List<android.widget.SeekBar> bars;
                synchronized (BARS) {
                    bars = new java.util.ArrayList<android.widget.SeekBar>(BARS.keySet());
                }
                for (android.widget.SeekBar s : bars) {
                    apply(s);
                    s.invalidate();
                }
            }});
        }
        // null tells the caller the feature installed; otherwise the string is the reason it did
        // not.
        return painted ? null : "no hookable slider surface";
    }

    /**
     * Hooks every method named methodName on cls so that repaintAll runs afterwards; returns 1 if
     * at least one method hooked, else 0. A missing class logs once per method name
     * and returns 0. The before hook only logs, once per method.
     */
    private static int after(ClassLoader cl, String cls, final String methodName) {
        Class<?> c = Compat.findClass(cl, cls);
        if (c == null) {
            XLog.once("slider_gradient:noclass:" + methodName, "[DravoZo] class missing for " + cls);
            return 0;
        }
        final int count = Xp.hookAllMethods(c, methodName, new MethodHook(10000) {
            @Override
            protected void beforeHookedMethod(HookParam p) {
                XLog.once("slider_gradient:before:" + methodName, "[DravoZo] before " + methodName);
            }
            @Override
            protected void afterHookedMethod(HookParam p) {
                try {
                    XLog.once("slider_gradient:after:" + methodName, "[DravoZo] after " + methodName + " -> repaint");
                    repaintAll();
                } catch (Throwable t) {
                    XLog.error(REPORT, "repaint failed in after " + methodName, t);
                }
            }
        }).size();
        XLog.once("slider_gradient:count:" + methodName, "[DravoZo] " + methodName + " hook count=" + count);
        return count > 0 ? 1 : 0;
    }

    /**
     * Re-applies the gradient to every tracked bar and invalidates it so the new colours are
     * drawn. Bars already collected are simply absent from the copy.
     */
    private static void repaintAll() {
        java.util.List<android.widget.SeekBar> bars;
        synchronized (BARS) {
            bars = new java.util.ArrayList<android.widget.SeekBar>(BARS.keySet());
        }
        for (android.widget.SeekBar s : bars) {
            apply(s);
            try { s.invalidate(); } catch (Throwable ignored) {}
        }
    }

    /** Apply the gradient to a slider's progress drawable and track the bar. */
    private static void apply(android.widget.SeekBar bar) {
        if (bar == null) return;
        // Volume panel bars return before being tracked, so no repaint path ever reaches them.
        if (isVolumePanel(bar)) return; // volume panel sliders are left alone
        int[] stops = stops();
        // A gradient needs at least two colours. With missing, unparsable or single-colour config,
        // the bar is neither tracked nor changed, while a bar tracked earlier stays in BARS and is
        // retried on each repaint.
        if (stops == null || stops.length < 2) return;
        synchronized (BARS) { BARS.put(bar, Boolean.TRUE); }
        android.graphics.drawable.Drawable prog = bar.getProgressDrawable();
        XLog.once("slider_gradient:bar", "[DravoZo] slider " + bar.getClass().getSimpleName()
                + " progress=" + (prog == null ? "null" : prog.getClass().getName()));

        // Clear every tint on the bar; a solid progress tint would hide the gradient.
        try {
            bar.setProgressTintList(null);
            bar.setProgressBackgroundTintList(null);
            bar.setIndeterminateTintList(null);
        } catch (Throwable ignored) {}

        // Recolour the current progress drawable.
        prog = bar.getProgressDrawable();
        // prog is read again after the tint calls so recolour works on whatever drawable the bar
        // holds now. ok is true if any layer took the stops, and it only gates the one-time log
        // lines.
        boolean ok = false;
        if (prog != null) {
            ok = recolour(prog, stops);
        }
        if (ok) {
            XLog.once("slider-grad-draw", "[DravoZo] slider gradient applied to " + bar.getClass().getName());
            XLog.once("slider-grad-tree", "[DravoZo] tree=" + describe(prog) + " progress=" + bar.getProgress() + "/" + bar.getMax());
        }

        // Tint the brightness thumb with the configured colour, if any.
        if (isBrightness(bar)) {
            try {
                // colour returns 0 for an unset or bad value, and 0 skips the thumb. SRC_ATOP
                // keeps the thumb's own shape and replaces its colour: #00FF00 parses to
                // 0xFF00FF00, an opaque green thumb.
                int thumbCol = colour("brightness_thumb_color");
                android.graphics.drawable.Drawable thumb = bar.getThumb();
                if (thumb != null && thumbCol != 0) {
                    thumb.setColorFilter(thumbCol,
                            android.graphics.PorterDuff.Mode.SRC_ATOP);
                }
            } catch (Throwable ignored) {}
        }
    }

    // Walk a drawable tree describing what it contains - log-only.
    private static String describe(android.graphics.drawable.Drawable d) {
        return describe(d, 0);
    }
    /**
     * Recursive log helper. LayerDrawable and TransitionDrawable list their children,
     * ScaleDrawable wraps one child, GradientDrawable shows its stored colours, and anything else,
     * or anything that throws, prints its simple class name. Past depth 6 it prints "..." to bound
     * the output, e.g. Layer2{Grad(solid),Scale(Grad(#FFFF0000 #FF0000FF))}.
     */
    private static String describe(android.graphics.drawable.Drawable d, int depth) {
        if (d == null) return "null";
        if (depth > 6) return "...";
        try {
            if (d instanceof android.graphics.drawable.LayerDrawable) {
                android.graphics.drawable.LayerDrawable ld = (android.graphics.drawable.LayerDrawable) d;
                StringBuilder sb = new StringBuilder("Layer" + ld.getNumberOfLayers() + "{");
                for (int i = 0; i < ld.getNumberOfLayers(); i++) {
                    if (i > 0) sb.append(',');
                    sb.append(describe(ld.getDrawable(i), depth + 1));
                }
                return sb.append('}').toString();
            }
            if (d instanceof android.graphics.drawable.TransitionDrawable) {
                android.graphics.drawable.TransitionDrawable td = (android.graphics.drawable.TransitionDrawable) d;
                StringBuilder sb = new StringBuilder("Trans" + td.getNumberOfLayers() + "{");
                for (int i = 0; i < td.getNumberOfLayers(); i++) {
                    if (i > 0) sb.append(',');
                    sb.append(describe(td.getDrawable(i), depth + 1));
                }
                return sb.append('}').toString();
            }
            if (d instanceof android.graphics.drawable.ScaleDrawable) {
                return "Scale(" + describe(((android.graphics.drawable.ScaleDrawable) d).getDrawable(), depth + 1) + ")";
            }
            if (d instanceof android.graphics.drawable.GradientDrawable) {
                // Report the colours actually stored in the drawable (via reflection).
                return "Grad(" + coloursOf(d) + ")";
            }
        } catch (Throwable ignored) {}
        return d.getClass().getSimpleName();
    }

    // Reads GradientDrawable's colour stops via reflection
    // (mGradientState.mColors). Log-only; returns "err:..." on failure.
    private static String coloursOf(android.graphics.drawable.Drawable d) {
        // Reads mGradientState and then its mColors field by reflection. A null array yields
        // "solid"; otherwise each colour prints as eight hex ARGB digits, so 0xFF00FF00 becomes
        // #FF00FF00. Any reflection failure returns "err:" plus the exception's simple name.
        try {
            java.lang.reflect.Field gsF =
                android.graphics.drawable.GradientDrawable.class.getDeclaredField("mGradientState");
            gsF.setAccessible(true);
            Object gs = gsF.get(d);
            if (gs == null) return "nogstate";
            java.lang.reflect.Field cF = gs.getClass().getDeclaredField("mColors");
            cF.setAccessible(true);
            int[] cols = (int[]) cF.get(gs);
            if (cols == null) return "solid";
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < cols.length; i++) {
                if (i > 0) sb.append(' ');
                sb.append(String.format("#%08X", cols[i]));
            }
            return sb.toString();
        } catch (Throwable t) {
            return "err:" + t.getClass().getSimpleName();
        }
    }

    /** Recolour a progress/track drawable. Recurses into LayerDrawable,
     *  TransitionDrawable and ScaleDrawable wrappers; GradientDrawable and
     *  PaintDrawable layers get the gradient and are marked OWNED so the tint
     *  guards skip them. */
    private static boolean recolour(android.graphics.drawable.Drawable d, int[] stops) {
        if (d == null) return false;
        if (d instanceof android.graphics.drawable.LayerDrawable) {
            android.graphics.drawable.LayerDrawable ld = (android.graphics.drawable.LayerDrawable) d;
            // |= is used instead of || so every layer is visited even after one succeeds, and the
            // result is true if any layer took the stops. This recolours the background track
            // layer as well as the progress layer.
            boolean c = false;
            for (int i = 0; i < ld.getNumberOfLayers(); i++) {
                c |= recolour(ld.getDrawable(i), stops);
            }
            return c;
        }
        if (d instanceof android.graphics.drawable.TransitionDrawable) {
            android.graphics.drawable.TransitionDrawable td =
                (android.graphics.drawable.TransitionDrawable) d;
            boolean c = false;
            for (int i = 0; i < td.getNumberOfLayers(); i++) {
                c |= recolour(td.getDrawable(i), stops);
            }
            return c;
        }
        if (d instanceof android.graphics.drawable.ScaleDrawable) {
            try {
                return recolour(((android.graphics.drawable.ScaleDrawable) d).getDrawable(), stops);
            } catch (Throwable ignored) { return false; }
        }
        if (d instanceof android.graphics.drawable.GradientDrawable) {
            // Tint and filter are cleared before OWNED.add, while the guards still let those calls
            // through. On a later pass over an already-owned drawable the clears are swallowed,
            // and setColors goes through the setColors hook, which supplies the same stops.
            try {
                // Clear any tint or colour filter before setting the colours.
                d.setColorFilter(null);
                d.clearColorFilter();
                d.setTintList(null);
                // Horizontal gradient, left to right.
                ((android.graphics.drawable.GradientDrawable) d)
                        .setOrientation(android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT);
                ((android.graphics.drawable.GradientDrawable) d).setColors(stops);
                // Mark as owned so the tint guards swallow later tints.
                OWNED.add(d);
                return true;
            } catch (Throwable t) {
                XLog.error(REPORT, "setColors failed", t);
                return false;
            }
        }
        if (d instanceof android.graphics.drawable.PaintDrawable) {
            // PaintDrawable takes a Paint -> set a LinearGradient shader directly.
            try {
                android.graphics.drawable.PaintDrawable pd =
                    (android.graphics.drawable.PaintDrawable) d;
                android.graphics.Paint p = pd.getPaint();
                // The shader spans x from 0 to 1000 in the drawable's coordinates, with stops
                // evenly spaced because positions are null; CLAMP extends the last colour beyond
                // 1000. A failure here falls through to the class-name check below.
                p.setShader(new android.graphics.LinearGradient(0, 0, 1000, 0,
                        stops, null, android.graphics.Shader.TileMode.CLAMP));
                OWNED.add(d);
                return true;
            } catch (Throwable ignored) {}
        }
        // Samsung's SecRoundedCornerSeekBarDrawable keeps its colours in the
        // startColor/endColor/gradientColor fields; stamp our stops there.
        String cls = d.getClass().getName();
        // These fields take only the first and last stop, so red, green, blue gives startColor red
        // and both endColor and gradientColor blue. This drawable is not added to OWNED, and the
        // tint guards only hook GradientDrawable anyway.
        if (cls.endsWith("SecRoundedCornerSeekBarDrawable")) {
            try {
                Helpers.setIntField(d, "startColor", stops[0]);
                Helpers.setIntField(d, "endColor", stops[stops.length - 1]);
                Helpers.setIntField(d, "gradientColor", stops[stops.length - 1]);
                return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /** Is this SeekBar a brightness one (by class name)? */
    private static boolean isBrightness(android.widget.SeekBar bar) {
        // Class-name test only: any SeekBar subclass whose name contains "rightness" counts, so a
        // plain android.widget.SeekBar never does.
        String cls = bar.getClass().getName();
        return cls.contains("rightness") || cls.contains("Brightness");
    }

    /**
     * Walks from the bar up through at most 8 views, the bar itself plus 7 ancestors, and returns
     * true if any class name marks a volume row or panel. The walk ends at a non-View parent such
     * as the view root, or at a parentless bar, and then returns false.
     */
    private static boolean isVolumePanel(android.widget.SeekBar bar) {
        android.view.View v = bar;
        for (int i = 0; i < 8 && v != null; i++) {
            try {
                String cls = v.getClass().getName();
                if (cls.contains("VolumeRowView") || cls.contains("VolumePanelView")
                        || cls.contains("volume.panel")) return true;
                Object parent = v.getParent();
                v = (parent instanceof android.view.View) ? (android.view.View) parent : null;
            } catch (Throwable ignored) { break; }
        }
        return false;
    }

    /**
     * Reads a hex colour from config, with or without a leading #. Six digits or fewer get full
     * alpha, so ff8800 becomes 0xFFFF8800, while 80FF0000 keeps alpha 0x80. Empty or unparsable
     * input returns 0, which callers treat as unset.
     */
    private static int colour(String key) {
        try {
            String h = Config.get(key, "").trim();
            if (h.isEmpty()) return 0;
            if (h.startsWith("#")) h = h.substring(1);
            long v = Long.parseLong(h, 16);
            if (h.length() <= 6) v |= 0xFF000000L;
            return (int) v;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Parses KEY through Stops.parse. Any exception becomes null, which apply treats the same as
     * too few stops.
     */
    private static int[] stops() {
        try {
            return Stops.parse(Config.get(KEY, ""));
        } catch (Throwable t) {
            return null;
        }
    }
}
