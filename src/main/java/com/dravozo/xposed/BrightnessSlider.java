/*
 * Recolours the quick-settings brightness slider from three colour prefs, leaving any part whose
 * colour is unset native. restyle applies tint lists and records each slider in SLIDERS. It runs
 * after inflation, after the slider view refreshes its resources, and from a config listener on
 * every pref change. TintHook rewrites the argument of the tint setters on any SeekBar, and
 * enforce adds colour filters before each SeekBar onDraw, so later native calls cannot bring back
 * the stock colours; restyle drops the filter of a colour that has been unset.
 */
package com.dravozo.xposed;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.AbsSeekBar;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Live recolour of the quick-settings brightness slider.
 *
 * <p>{@code ToggleSeekBar.onFinishInflate} registers each slider, and a
 * config listener re-applies the tint whenever the prefs change. The tint
 * setters and onDraw are hooked as well so the configured colours persist.
 */
final class BrightnessSlider {

    private static final String TAG = "brightness_slider";
    private static final String CLS_TOGGLE = "com.android.systemui.settings.brightness.ToggleSeekBar";
    private static final String CLS_SLIDER = "com.android.systemui.settings.brightness.SecBrightnessSliderView";
    /**
     * Weak keys let a registered slider be collected once its view is gone; every access holds the
     * map's own lock.
     */
    private static final Map<ProgressBar, Boolean> SLIDERS = new WeakHashMap<>();

    static String hook(ClassLoader cl) {
        // Restyle each slider once it has been inflated.
        Class<?> toggle = Compat.findClass(cl, CLS_TOGGLE);
        if (toggle == null) return Compat.missingClasses(CLS_TOGGLE);
        // ok records whether any hook attached; hook() fails only when none did.
        boolean ok = Compat.attached(Xp.hookAllMethods(toggle, "onFinishInflate", new MethodHook(10000) {
            @Override protected void afterHookedMethod(HookParam p) {
                try {
                    if (!(p.thisObject instanceof ProgressBar)) return;
                    restyle((ProgressBar) p.thisObject);
                } catch (Throwable t) {
                    XLog.error(TAG, "slider restyle err", t);
                }
            }
        }));

        // Fill and track tint setters on ProgressBar, thumb tint setter on
        // AbsSeekBar; see TintHook, which replaces the argument before the call.
        Class<?> pb = Compat.findClass(cl, "android.widget.ProgressBar");
        Class<?> pbTint = Compat.findClass(cl, "android.widget.ProgressBar");
        Class<?> sb = Compat.findClass(cl, "android.widget.AbsSeekBar");
        if (pbTint != null) {
            // These hooks hit every ProgressBar, so TintHook itself limits the effect to SeekBar
            // instances.
            ok |= Compat.attached(Xp.hookAllMethods(pbTint, "setProgressTintList", new TintHook("brightness_color")));
            ok |= Compat.attached(Xp.hookAllMethods(pbTint, "setProgressBackgroundTintList", new TintHook("brightness_track_color")));
        }
        if (sb != null) {
            ok |= Compat.attached(Xp.hookAllMethods(sb, "setThumbTintList", new TintHook("brightness_thumb_color")));
        }

        // Re-stamp the colours after the slider view re-resolves its resources.
        Class<?> sliderView = Compat.findClass(cl, CLS_SLIDER);
        if (sliderView != null) {
            ok |= Compat.attached(Xp.hookAllMethods(sliderView, "updateSliderResources", new MethodHook(10000) {
                @Override protected void afterHookedMethod(HookParam p) {
                    try {
                        // The slider comes from getSlider(); if that call fails, only this restyle
                        // is skipped.
                        Object slider = Helpers.callMethod(p.thisObject, "getSlider");
                        if (slider instanceof ProgressBar) restyle((ProgressBar) slider);
                    } catch (Throwable t) { /* slider drifted — degrade */ }
                }
            }));
        }

        // onDraw is the final paint, so enforce the progress colours there too.
        if (pb != null) {
            ok |= Compat.attached(Xp.hookAllMethods(pb, "onDraw", new MethodHook(10000) {
                @Override protected void beforeHookedMethod(HookParam p) {
                    try {
                        if (!(p.thisObject instanceof SeekBar)) return;
                        enforce((SeekBar) p.thisObject);
                    } catch (Throwable t) { /* drifted — degrade */ }
                }
            }));
        }
        if (!ok) return "ToggleSeekBar has no onFinishInflate";

        // Live re-tint whenever the brightness colours change in prefs.
        Live.onConfig(TAG, new Runnable() {
            @Override public void run() {
                List<ProgressBar> copy;
                // Keys are copied under the lock and restyled outside it; the null check covers
                // keys cleared by the weak map.
                synchronized (SLIDERS) { copy = new ArrayList<>(SLIDERS.keySet()); }
                for (ProgressBar b : copy) if (b != null) restyle(b);
            }
        });
        XLog.once(TAG, "[DravoZo] brightness slider colours installed (live)");
        return null;
    }

    /**
     * Enforcer run from onDraw. Only the progress drawable is re-coloured, and
     * only when a fill or track colour is configured (empty = leave the slider
     * untouched). Layer 0 gets the track colour, the other layers the fill colour.
     */
    private static void enforce(SeekBar seek) {
        int primary = color("brightness_color");
        int track = color("brightness_track_color");
        int thumb = color("brightness_thumb_color");
        // With neither fill nor track configured, no filters are set, even if a thumb colour is.
        if (primary == 0 && track == 0) return;
        Drawable d = seek.getProgressDrawable();
        if (d instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) d;
            for (int i = 0; i < ld.getNumberOfLayers(); i++) {
                Drawable lay = ld.getDrawable(i);
                if (lay == null) continue;
                // A three-layer drawable gets the track colour on layer 0 and the fill colour on
                // layers 1 and 2; a zero colour leaves that layer alone.
                int tint = (i == 0) ? track : primary;
                if (tint != 0) lay.setColorFilter(tint, PorterDuff.Mode.SRC_ATOP);
            }
        } else if (d != null && primary != 0) {
            d.setColorFilter(primary, PorterDuff.Mode.SRC_ATOP);
        }
        // thumb colour is left untouched in onDraw.
    }

    /** Tint hook for ProgressBar (fill + track) and AbsSeekBar (thumb) tint setters. */
    private static final class TintHook extends MethodHook {
        private final String key;

        TintHook(String key) {
            this.key = key;
        }

        @Override protected void beforeHookedMethod(HookParam p) {
            try {
                // Seek bars only — a global ProgressBar setter must not
                // recolour other progress bars.
                if (!(p.thisObject instanceof SeekBar)) return;
                // The key decides which pref this instance enforces; one instance is installed per
                // setter.
                int color = color(key);
                if (color == 0) return; // colour not configured: don't touch the native tint
                // Replace the argument so the setter applies the chosen colour.
                if (p.args.length >= 1) p.args[0] = ColorStateList.valueOf(color);
                XLog.once("brightness_slider:set:" + key, "[DravoZo] " + key + " enforced at the setter");
            } catch (Throwable t) {
                XLog.error(TAG, "tint setter hook err", t);
            }
        }
    }

    private static void restyle(ProgressBar bar) {
        if (bar == null) return;
        // The bar is registered before any colour is checked, so the config listener reaches it
        // even while nothing is set. Repeat calls keep a single entry.
        synchronized (SLIDERS) { SLIDERS.put(bar, Boolean.TRUE); }
        int fill = color("brightness_color");
        if (fill != 0) {
            bar.setProgressTintList(ColorStateList.valueOf(fill));
            XLog.once(TAG + ":fill", "[DravoZo] brightness fill " + String.format("#%08X", fill));
        }
        int track = color("brightness_track_color");
        if (track != 0) bar.setProgressBackgroundTintList(ColorStateList.valueOf(track));
        int thumb = color("brightness_thumb_color");
        if (thumb != 0 && bar instanceof AbsSeekBar) {
            ((AbsSeekBar) bar).setThumbTintList(ColorStateList.valueOf(thumb));
        }
        // A fill or track colour that is now unset drops the filter enforce set for it.
        Drawable d = bar.getProgressDrawable();
        if (d instanceof LayerDrawable) {
            LayerDrawable ld = (LayerDrawable) d;
            for (int i = 0; i < ld.getNumberOfLayers(); i++) {
                Drawable lay = ld.getDrawable(i);
                if (lay != null && ((i == 0) ? track : fill) == 0) lay.clearColorFilter();
            }
        } else if (d != null && fill == 0) {
            d.clearColorFilter();
        }
    }

    private static int color(String key) {
        try {
            String hex = Config.get(key, "").trim();
            if (hex.isEmpty()) return 0;   // colour not configured: leave the slider native
            if (hex.startsWith("#")) hex = hex.substring(1);
            // "#ff0000" has six digits and gains full alpha, giving 0xFFFF0000; "#80FF0000" has
            // eight and keeps alpha 0x80. A value that parses to 0, or invalid hex, reads as not
            // configured.
            long v = Long.parseLong(hex, 16);
            if (hex.length() <= 6) v |= 0xFF000000L; // treat as opaque
            return (int) v;
        } catch (Throwable t) {
            return 0;
        }
    }

    private BrightnessSlider() {}
}
