/*
 * Recolours drawables in place with the colour stops that GradientUtil.stops parses from a spec
 * string; a spec for which it returns null changes nothing. The public inject parses once and
 * passes the int array to a private recursive walk, which clears tint and colour filter at every
 * node it visits, writes orientation, colours and dither on each GradientDrawable, and descends
 * into wrapper and layer containers. The boolean result reports whether at least one
 * GradientDrawable was reached.
 */
package com.dravozo.xposed;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.ScaleDrawable;

/**
 * Applies a gradient spec to a drawable by recolouring every {@link GradientDrawable} found inside
 * it, looking through {@code InsetDrawable}, {@code ScaleDrawable}, {@code RippleDrawable} and
 * {@code LayerDrawable} containers.
 */
final class DrawableGradient {

    private DrawableGradient() {
    }

    /** Whether {@code spec} would recolour anything. */
    static boolean configured(String spec) {
        return GradientUtil.stops(spec) != null;
    }

    /** Installs the spec's gradient on {@code drawable}; the orientation is always written. */
    static boolean inject(Drawable drawable, String spec, GradientDrawable.Orientation orientation) {
        int[] stops = GradientUtil.stops(spec);
        // Short-circuits, so a null drawable or an unusable spec returns false without touching
        // the drawable.
        return drawable != null && stops != null && inject(drawable, stops, orientation);
    }

    /** Walks {@code drawable}'s tree and recolours its gradient stops, wherever a gradient is found. */
    private static boolean inject(Drawable drawable, int[] colors,
                                  GradientDrawable.Orientation orientation) {
        if (drawable == null) {
            return false;
        }
        // Drop any tint or colour filter so they do not paint over the gradient.
        try {
            // Applied to containers as well as leaves, so a tint on a wrapper cannot paint over
            // the gradient underneath.
            drawable.setTintList(null);
            drawable.clearColorFilter();
        } catch (Throwable ignored) {
        }
        try {
            if (drawable instanceof GradientDrawable) {
                GradientDrawable gradient = (GradientDrawable) drawable;
                // The orientation is written unconditionally, replacing whatever the drawable had.
                gradient.setOrientation(orientation);
                gradient.setColors(colors);
                gradient.setDither(true);
                return true;
            }
            if (drawable instanceof InsetDrawable) {
                return inject(((InsetDrawable) drawable).getDrawable(), colors, orientation);
            }
            if (drawable instanceof ScaleDrawable) {
                return inject(((ScaleDrawable) drawable).getDrawable(), colors, orientation);
            }
            // RippleDrawable is a LayerDrawable subclass, so this branch sits before the general
            // one; both walk every layer the same way.
            if (drawable instanceof RippleDrawable) {
                RippleDrawable ripple = (RippleDrawable) drawable;
                boolean changed = false;
                for (int i = 0; i < ripple.getNumberOfLayers(); i++) {
                    // Uses |= rather than short-circuiting, so every layer is recoloured even
                    // after one has succeeded.
                    changed |= inject(ripple.getDrawable(i), colors, orientation);
                }
                return changed;
            }
            if (drawable instanceof LayerDrawable) {
                LayerDrawable layers = (LayerDrawable) drawable;
                boolean changed = false;
                for (int i = 0; i < layers.getNumberOfLayers(); i++) {
                    changed |= inject(layers.getDrawable(i), colors, orientation);
                }
                return changed;
            }
        } catch (Throwable t) {
            // A throw is logged and reported as false, even if earlier layers were already
            // recoloured.
            XLog.error("drawable-gradient", "inject", t);
        }
        return false;
    }
}
