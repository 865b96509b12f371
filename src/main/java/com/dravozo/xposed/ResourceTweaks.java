/*
 * Replaces SystemUI and framework resource values while each package's resources are initialised,
 * driven by configuration keys and applied through the hook's XResources replacement API.
 * handleInitPackageResources passes several checks in order: null input, a SystemUI sub-process,
 * safe mode, the crash guard and the per-hook disable list. It then picks applySystemUi or
 * applyFramework by package name, and each fills a fresh Counter. Every replacement goes through
 * set, which counts a thrown exception as missing instead of aborting, so one absent resource
 * never stops the keys after it. The Counter summary decides the status recorded for each target,
 * and the status report is flushed on every exit path.
 */
package com.dravozo.xposed;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;

import com.dravozo.xposed.xp.InitPackageResourcesParam;
import com.dravozo.xposed.xp.ResourceHook;
import com.dravozo.xposed.xp.XResources;

/**
 * Resource replacements driven by configuration keys.
 *
 *   SystemUI target (com.android.systemui):
 *     sb_height (int dp)            -> status_bar_height
 *     sb_icon_size (int dp)         -> status_bar_icon_drawing_size
 *     notif_icons_limit (int)       -> max_notif_static_icons, max_notif_icons_on_lockscreen
 *     qs_icon_color ("#RRGGBB")     -> qs_tile_icon_on_dim_tint_color, qs_tile_icon_off_tint_color,
 *                                      subscreen_qs_tile_icon_on_color, subscreen_qs_tile_icon_off_color
 *     qs_tile_color ("#RRGGBB")     -> qs_tile_round_background_off
 *     qs_tile_active_color          -> qs_tile_round_background_on
 *     qs_label_color                -> qs_tile_label
 *     notification_color            -> open_theme_notification_bg_color, open_theme_noti_header_color,
 *                                      subscreen_notification_main_background_color
 *     ls_clock_color                -> theme_textclock_color, theme_textclock_color_black, origin_textclock_color
 *     ls_clock_hide (bool)          -> clock_text_size set to 0dp (takes precedence over ls_clock_size)
 *     ls_clock_size (int dp)        -> clock_text_size
 *     battery_color                 -> status_bar_battery_* frame, level, outer and bolt colours
 *     qs_tile_shape ("squircle"|"square"|"rounded") -> ic_qs_circle drawable
 *
 *   Framework target (android):
 *     navbar_height (int dp)        -> navigation_bar_height, navigation_bar_frame_height,
 *                                      navigation_bar_height_portrait, navigation_bar_height_landscape
 *     corner_radius (int dp)        -> rounded_corner_radius, rounded_corner_radius_top,
 *                                      rounded_corner_radius_bottom
 *
 * A resource that does not exist on the running UI version is counted as missing, not treated as an error.
 */
public final class ResourceTweaks implements ResourceHook {

    /**
     * Status-report key. Per-target records add .systemui or .android to it, while the check and
     * failure records use it bare.
     */
    private static final String TAG     = "resource_tweaks";
    private static final String FRAMEWORK = "android";
    /**
     * Compared against resparam.packageName. Any other package matches neither branch, so only the
     * flush in the finally block runs for it.
     */
    private static final String SYSTEMUI = "com.android.systemui";

    /**
     * Catches every Throwable, so a failure here is recorded as FAILED instead of spreading into
     * the host's resource setup.
     */
    @Override
    public void handleInitPackageResources(InitPackageResourcesParam resparam) {
        try {
            // Returning here still reaches the finally block, so the status report is flushed even
            // for unusable input.
            if (resparam == null || resparam.packageName == null || resparam.res == null) {
                return;
            }

            // Only the main SystemUI process applies replacements.
            if (SYSTEMUI.equals(resparam.packageName) && StatusReport.subProcess()) {
                return;
            }

            // The checks run in a fixed order and the first one that trips wins. With safe mode
            // on, the crash-guard and disabled_hooks states are never reported.
            if (Config.safeMode()) {
                XLog.once("res:safe", "[DravoZo] resource hooks skipped: safe_mode=true");
                StatusReport.record(TAG, "DISABLED", "safe_mode=true");
                return;
            }
            // A false result from CrashGuard.peekHooks turns off all replacements for this load
            // and is reported as crash_guard.
            if (!CrashGuard.peekHooks()) {
                StatusReport.record(TAG, "DISABLED", "crash_guard");
                return;
            }

            if (Config.hookDisabled(TAG)) {
                XLog.once("res:disabled", "[DravoZo] " + TAG + ": disabled by disabled_hooks");
                StatusReport.record(TAG, "DISABLED", "disabled_hooks");
                return;
            }

            // Per-target outcome: SKIPPED when nothing was replaced.
            if (SYSTEMUI.equals(resparam.packageName)) {
                Counter c = new Counter();
                applySystemUi(resparam, c);
                // A target is INSTALLED when at least one replacement call succeeded. For example,
                // configured=2 and applied=0 gives SKIPPED with the none-matched summary.
                StatusReport.record(TAG + ".systemui", c.applied > 0 ? "INSTALLED" : "SKIPPED", c.summary());
                XLog.once("res:systemui", "[DravoZo] " + TAG + " (SystemUI): " + c.summary());
            } else if (FRAMEWORK.equals(resparam.packageName)) {
                Counter c = new Counter();
                applyFramework(resparam, c);
                StatusReport.record(TAG + ".android", c.applied > 0 ? "INSTALLED" : "SKIPPED", c.summary());
                XLog.once("res:android", "[DravoZo] " + TAG + " (framework): " + c.summary());
            }
        } catch (Throwable t) {
            // Recorded under the bare TAG, not a per-target key, because the throw may happen
            // before the package branch is chosen.
            XLog.error("res", "ResourceTweaks error", t);
            StatusReport.record(TAG, "FAILED", String.valueOf(t));
        } finally {
            // Always flush the status report; a failing flush is ignored.
            try {
                StatusReport.flush(null, "resources");
            } catch (Throwable ignored) {
            }
        }
    }

    // --- SystemUI overlays ---

    private static void applySystemUi(InitPackageResourcesParam resparam, Counter c) {
        // Zero is the default, and negative values also fail the > 0 test, so only positive dp
        // sizes are applied. configured counts the key once, however many resources it touches.
        int sbHeight = Config.getInt("sb_height", 0);
        if (sbHeight > 0) {
            c.configured++;
            set(c, resparam, "dimen", "status_bar_height", dimen(sbHeight));
        }

        int sbIconSize = Config.getInt("sb_icon_size", 0);
        if (sbIconSize > 0) {
            c.configured++;
            set(c, resparam, "dimen", "status_bar_icon_drawing_size", dimen(sbIconSize));
        }

        // Icon limits are counts, so they are replaced with a plain number, not a dimension.
        int notifIconsLimit = Config.getInt("notif_icons_limit", 0);
        // One key feeds two resources, so a fully matched notif_icons_limit gives configured=1 but
        // applied=2.
        if (notifIconsLimit > 0) {
            c.configured++;
            set(c, resparam, "integer", "max_notif_static_icons", notifIconsLimit);
            set(c, resparam, "integer", "max_notif_icons_on_lockscreen", notifIconsLimit);
        }

        String qsIconColor = Config.get("qs_icon_color", "");
        // An empty string means unset. Any non-empty text counts as configured, even when
        // parseColor falls back.
        if (!qsIconColor.isEmpty()) {
            c.configured++;
            // Parsed once and reused, so all four resources receive the same value.
            int color = parseColor(qsIconColor);
            set(c, resparam, "color", "qs_tile_icon_on_dim_tint_color", color);
            set(c, resparam, "color", "qs_tile_icon_off_tint_color", color);
            set(c, resparam, "color", "subscreen_qs_tile_icon_on_color", color);
            set(c, resparam, "color", "subscreen_qs_tile_icon_off_color", color);
        }

        String qsTileColor = Config.get("qs_tile_color", "");
        if (!qsTileColor.isEmpty()) {
            c.configured++;
            set(c, resparam, "color", "qs_tile_round_background_off", parseColor(qsTileColor));
        }

        String qsTileActiveColor = Config.get("qs_tile_active_color", "");
        if (!qsTileActiveColor.isEmpty()) {
            c.configured++;
            set(c, resparam, "color", "qs_tile_round_background_on", parseColor(qsTileActiveColor));
        }

        String qsLabelColor = Config.get("qs_label_color", "");
        if (!qsLabelColor.isEmpty()) {
            c.configured++;
            set(c, resparam, "color", "qs_tile_label", parseColor(qsLabelColor));
        }

        String notifColor = Config.get("notification_color", "");
        if (!notifColor.isEmpty()) {
            c.configured++;
            int color = parseColor(notifColor);
            set(c, resparam, "color", "open_theme_notification_bg_color", color);
            set(c, resparam, "color", "open_theme_noti_header_color", color);
            set(c, resparam, "color", "subscreen_notification_main_background_color", color);
        }

        String lsClockColor = Config.get("ls_clock_color", "");
        if (!lsClockColor.isEmpty()) {
            c.configured++;
            int color = parseColor(lsClockColor);
            set(c, resparam, "color", "theme_textclock_color", color);
            set(c, resparam, "color", "theme_textclock_color_black", color);
            set(c, resparam, "color", "origin_textclock_color", color);
        }

        // Lock-screen clock: hiding sets the text size to 0dp and takes precedence over a custom size.
        if (Config.getBoolean("ls_clock_hide", false)) {
            // Both branches write clock_text_size and only one of them runs, so ls_clock_size can
            // never override the 0dp write.
            c.configured++;
            set(c, resparam, "dimen", "clock_text_size", dimen(0));
        } else {
            // Read only when hiding is off. A size of 0 or less leaves the stock size in place.
            int clockSize = Config.getInt("ls_clock_size", 0);
            if (clockSize > 0) {
                c.configured++;
                set(c, resparam, "dimen", "clock_text_size", dimen(clockSize));
            }
        }

        String batteryColor = Config.get("battery_color", "");
        if (!batteryColor.isEmpty()) {
            c.configured++;
            // Dark and light variants alike get this colour, so nine resources share one value,
            // and a fully matched key gives applied=9.
            int color = parseColor(batteryColor);
            set(c, resparam, "color", "status_bar_battery_frame_dark_color", color);
            set(c, resparam, "color", "status_bar_battery_frame_light_color", color);
            set(c, resparam, "color", "status_bar_battery_level_background_dark_color", color);
            set(c, resparam, "color", "status_bar_battery_level_background_light_color", color);
            set(c, resparam, "color", "status_bar_battery_level_outer_dark_color", color);
            set(c, resparam, "color", "status_bar_battery_level_outer_light_color", color);
            set(c, resparam, "color", "status_bar_battery_lightning_bolt_dark_color", color);
            set(c, resparam, "color", "status_bar_battery_lightning_bolt_light_color", color);
            set(c, resparam, "color", "status_bar_battery_fixed_level_color", color);
        }

        // Tile shape: replaces ic_qs_circle with a white rounded rectangle whose corner radius follows the shape.
        String tileShape = Config.get("qs_tile_shape", "");
        // Any other value, including unset, leaves ic_qs_circle untouched. Matching is exact and
        // case-sensitive.
        if ("squircle".equals(tileShape) || "square".equals(tileShape) || "rounded".equals(tileShape)) {
            c.configured++;
            try {
                // A DrawableLoader is registered instead of a single drawable. Its newDrawable
                // returns a new GradientDrawable on every call, so no instance is shared between
                // calls.
                resparam.res.setReplacement(SYSTEMUI, "drawable", "ic_qs_circle", new XResources.DrawableLoader() {
                    @Override
                    public Drawable newDrawable(XResources res, int id) {
                        GradientDrawable gd = new GradientDrawable();
                        gd.setShape(GradientDrawable.RECTANGLE);
                        // The radius is a fraction times 100, in pixels: squircle gives
                        // 0.5*100=50, rounded gives 0.25*100=25 and square gives 0.05*100=5. The
                        // anonymous class can capture tileShape because tileShape is never
                        // reassigned.
                        gd.setCornerRadius((tileShape.equals("squircle") ? 0.5f : tileShape.equals("rounded") ? 0.25f : 0.05f) * 100.0f);
                        gd.setColor(Color.WHITE);
                        return gd;
                    }
                });
                // This replacement bypasses set, so its success and failure are counted here by
                // hand.
                c.applied++;
            } catch (Throwable t) {
                c.missing++;
            }
        }
    }

    // --- Framework overlays ---

    private static void applyFramework(InitPackageResourcesParam resparam, Counter c) {
        // Uses the same positive-dp rule as SystemUI. All four navigation-bar dimensions receive
        // the same height, so navbar_height=48 gives up to applied=4.
        int navbarHeight = Config.getInt("navbar_height", 0);
        if (navbarHeight > 0) {
            c.configured++;
            set(c, resparam, FRAMEWORK, "dimen", "navigation_bar_height", dimen(navbarHeight));
            set(c, resparam, FRAMEWORK, "dimen", "navigation_bar_frame_height", dimen(navbarHeight));
            set(c, resparam, FRAMEWORK, "dimen", "navigation_bar_height_portrait", dimen(navbarHeight));
            set(c, resparam, FRAMEWORK, "dimen", "navigation_bar_height_landscape", dimen(navbarHeight));
        }

        int cornerRadius = Config.getInt("corner_radius", 0);
        if (cornerRadius > 0) {
            c.configured++;
            set(c, resparam, FRAMEWORK, "dimen", "rounded_corner_radius", dimen(cornerRadius));
            set(c, resparam, FRAMEWORK, "dimen", "rounded_corner_radius_top", dimen(cornerRadius));
            set(c, resparam, FRAMEWORK, "dimen", "rounded_corner_radius_bottom", dimen(cornerRadius));
        }
    }

    /**
     * Best-effort resource replacement in SystemUI. A resource that cannot be replaced is counted as
     * missing, never a hard failure.
     */
    private static void set(Counter c, InitPackageResourcesParam resparam, String type, String name, Object replacement) {
        set(c, resparam, SYSTEMUI, type, name, replacement);
    }

    /**
     * Every attempt lands in exactly one of applied or missing, so applied + missing always equals
     * the number of attempts for the target.
     */
    private static void set(Counter c, InitPackageResourcesParam resparam, String pkg, String type, String name, Object replacement) {
        try {
            resparam.res.setReplacement(pkg, type, name, replacement);
            c.applied++;
        } catch (Throwable t) {
            c.missing++;
        }
    }

    // --- Value builders ---

    private static Object dimen(int dp) {
        // The dp count is paired with the DIP unit, so the value is scaled by display density. For
        // example, sb_height=28 becomes 28dp, not 28 pixels.
        return new XResources.DimensionReplacement(dp, TypedValue.COMPLEX_UNIT_DIP);
    }

    private static int parseColor(String web) {
        try {
            // Removes every '#', parses the rest as hex into a long so values above 0x7FFFFFFF do
            // not overflow, then sets the top byte to FF and keeps the low 32 bits. For example,
            // "#1A2B3C" becomes 0xFF1A2B3C, and "#80112233" becomes 0xFF112233.
            return (int) (0xFF000000L | Long.parseLong(web.replace("#", ""), 16));
        } catch (Throwable t) {
            // Any parse failure, such as "red", returns this fixed colour instead of throwing, so
            // the key still counts as configured.
            return 0xFF4ADE80; // fallback colour for unparseable input
        }
    }

    /** Per-target tally so the boot line can say "5 replacements" rather than nothing. */
    private static final class Counter {
        int configured; // enabled prefs that attempted a replacement
        int applied; // setReplacement calls that didn't throw
        int missing; // setReplacement calls that threw (resource id / drawable absent on this ROM)

        /** One-line boot summary. When nothing was configured the target is simply inert (the default), distinct from
         *  "configured but no id matched this ROM". */
        String summary() {
            // configured is checked first, so an untouched target reads as inert, not as a version
            // mismatch. For example, applied=5 and missing=2 prints "5 replacement(s), 2 missing".
            if (configured == 0) return "no keys configured";
            if (applied == 0) return configured + " key(s) configured, none matched on this UI version";
            return applied + " replacement(s)" + (missing > 0 ? ", " + missing + " missing" : "");
        }
    }
}
