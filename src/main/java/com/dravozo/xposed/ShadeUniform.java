/*
 * Hides or brings back named QS card layers inside a panel by changing their alpha. uniform and
 * restore both go through apply, which runs walk and logs the layer count once per direction.
 * ORIGINAL_ALPHA is shared between the two directions: collapsing records each layer's alpha
 * before zeroing it, and restoring removes the record and writes it back. Calls are driven from
 * ShadeTint.paint.
 */
package com.dravozo.xposed;

import android.view.View;
import android.view.ViewGroup;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * QS "uniform" pass: while a shade tint is applied, the themed QS card layers
 * ({@code qs_new_blur_view}, {@code qs_new_blur}, {@code qs_blur_gradient},
 * {@code qs_gradation_view}) in the panel subtree are collapsed to alpha 0 so only the
 * {@link ShadeTint} colour shows; restoring puts their original alpha back.
 */
final class ShadeUniform {

    private static final String TAG = "shade_uniform";

    /** The themed QS card layers the uniform tint replaces. */
    private static final String[] CARD_LAYERS = {
            "qs_new_blur_view",
            "qs_new_blur",
            "qs_blur_gradient",
            "qs_gradation_view"
    };
    /**
     * Cap on handled layers. walk checks it before each node, so descent stops once the count
     * exceeds 12.
     */
    private static final int MAX_HITS = 12;

    /** View -> original alpha, put back on restore. */
    private static final Map<View, Float> ORIGINAL_ALPHA =
            new WeakHashMap<View, Float>();

    private ShadeUniform() {
    }

    static void uniform(View panel) {
        if (panel == null) return;
        apply(panel, true);
    }

    static void restore(View panel) {
        if (panel == null) return;
        apply(panel, false);
    }

    private static void apply(View panel, boolean uniform) {
        try {
            int n = walk(panel, uniform, 0);
            XLog.once(TAG + (uniform ? ":on" : ":off"), "[DravoZo] shade uniform "
                    + (uniform ? "applied to " : "restored for ") + n + " card layer(s)");
        } catch (Throwable t) {
            XLog.error(TAG, "uniform pass failed", t);
        }
    }

    /**
     * Walks the panel subtree; collapses or restores the card layers. The hit count is
     * threaded through the walk and returned; the walk stops once it exceeds MAX_HITS.
     */
    private static int walk(View v, boolean uniform, int hits) {
        if (v == null || hits > MAX_HITS) return hits;
        if (isCardLayer(v)) {
            if (uniform) {
                synchronized (ORIGINAL_ALPHA) {
                    // Only the first alpha is kept. Repeated uniform passes would otherwise save
                    // 0, and restore would leave the layer hidden.
                    if (!ORIGINAL_ALPHA.containsKey(v)) ORIGINAL_ALPHA.put(v, v.getAlpha());
                }
                v.setAlpha(0f);
            } else {
                float orig;
                synchronized (ORIGINAL_ALPHA) {
                    Float stored = ORIGINAL_ALPHA.remove(v);
                    // A layer that was never recorded, for instance on restore before any uniform
                    // pass, is set fully opaque with 1.
                    orig = stored == null ? 1f : stored;
                }
                v.setAlpha(orig);
            }
            hits++;
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            // The running count is passed into and returned from each child call, so the cap
            // covers the whole subtree rather than one branch.
            for (int i = 0; i < vg.getChildCount(); i++) hits = walk(vg.getChildAt(i), uniform, hits);
        }
        return hits;
    }

    private static boolean isCardLayer(View v) {
        try {
            int id = v.getId();
            if (id == View.NO_ID) return false;
            // Matching uses the resource entry name alone, so any view whose id has one of these
            // names qualifies. Lookup failures count as no match.
            String name = v.getResources().getResourceEntryName(id);
            for (String c : CARD_LAYERS) if (c.equals(name)) return true;
        } catch (Throwable ignored) {
        }
        return false;
    }
}
