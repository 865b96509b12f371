/*
 * Turns a config string of dash-separated hex colours into GradientDrawable colour stops and
 * paints a view's background with them. stops() parses and validates the string, and any problem
 * makes it return null. apply(), configured() and anyActive() all go through stops(), so every
 * call re-reads and re-parses the config; nothing is cached between calls.
 */
package com.dravozo.xposed;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * Builds 2-8 stop diagonal gradients from the configured hex list ("RRGGBB-RRGGBB-...").
 *
 * {@link #apply} sets a TL_BR gradient background with rounded corners on the target view.
 * No-op when the key is not set.
 */
final class GradientUtil {

    /**
     * Private constructor: only static members are used.
     */
    private GradientUtil() {}

    /**
     * Parses a named config key into an ARGB int[] for use as GradientDrawable stops.
     * Accepts "RRGGBB" or "AARRGGBB" tokens (optional leading '#'); alpha defaults to FF
     * for 6-char tokens.
     * Any invalid token causes the whole parse to return null — no partial stops.
     * Returns null when the key is absent or blank.
     */
    static int[] stops(String key) {
        try {
            String s = Config.get(key, "").trim();
            if (s.isEmpty()) return null;
            String[] parts = s.split("-");
            // Example: "FF0000-0000FF" gives two stops and passes, while a single colour or nine
            // colours return null.
            if (parts.length < 2 || parts.length > 8) return null;
            int[] out = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                String h = parts[i].trim();
                if (h.startsWith("#")) h = h.substring(1);
                // Reject lengths other than 6 (RRGGBB) and 8 (AARRGGBB)
                if (h.length() != 6 && h.length() != 8) return null;
                // Parsing as a long keeps 8 hex digits from overflowing, and a non-hex character
                // throws, which the catch turns into null. For example "336699" becomes
                // 0xFF336699, and "80336699" is kept as it is; its int form is negative, which is
                // still a valid ARGB colour.
                long v = Long.parseLong(h, 16);
                // Force full alpha for 6-char inputs so they are opaque
                out[i] = (h.length() == 6) ? (int)(0xFF000000L | v) : (int)v;
            }
            return out;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Parses the whole string again each time it is called.
     */
    static boolean configured(String key) { return stops(key) != null; }

    /**
     * Paints {@code view}'s background with a TL→BR diagonal gradient from the config key.
     * Also clears any background/foreground tint list that would otherwise mask the drawable.
     *
     * @param view        the target view
     * @param key         config key holding the stops string
     * @param cornerDp    corner radius in dp; defaults to 26 dp when <= 0
     * @return true on success
     */
    static boolean apply(View view, String key, float cornerDp) {
        int[] stops = stops(key);
        // A null view or an unset or invalid key returns false before the view is touched.
        if (view == null || stops == null) return false;
        try {
            float density = view.getResources().getDisplayMetrics().density;
            GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, stops);
            gd.setShape(GradientDrawable.RECTANGLE);
            // Example: cornerDp 0 at density 3 gives the default 26 dp, which is 78 px; cornerDp
            // 16 gives 48 px.
            float px = (cornerDp > 0 ? cornerDp : 26f) * density;
            gd.setCornerRadius(px);
            gd.setDither(true);
            // Also clear any ColorStateList tint that could mask the gradient.
            view.setBackgroundTintList(null);
            view.setForegroundTintList(null);
            // Replaces whatever background drawable the view had; no earlier drawable is kept.
            view.setBackground(gd);
            XLog.once("gradient-" + key, "[DravoZo] gradient applied " + key +
                      " stops=" + stops.length);
            return true;
        } catch (Throwable t) {
            XLog.error("gradient", "apply " + key, t);
            return false;
        }
    }

    /** True if any of the four known gradient keys is set. */
    static boolean anyActive() {
        // Short-circuits at the first configured key, so later keys are not parsed.
        return configured("notif_gradient_stops")
            || configured("qs_gradient_stops")
            || configured("clock_gradient_stops")
            || configured("ls_clock_gradient_stops");
    }
}
