/*
 * Sets the SystemUI quick-settings tile grid through two independent routes, both driven by the
 * same four Config keys and both passed through clamp. During resource init,
 * handleInitPackageResources replaces the first integer resource it can find from each list of
 * candidate names. Separately, hook writes matching Settings.System keys and adds after-hooks to
 * TileLayout and QSPanel that push the current orientation's column count into layout fields. Each
 * after-hook records the view it touched in a weak map. A config-change callback later walks those
 * maps to re-apply the values, so it only reaches views that have already passed through a hooked
 * constructor or method.
 */
package com.dravozo.xposed;

import android.content.Context;
import android.provider.Settings;
import android.view.View;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.InitPackageResourcesParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.ResourceHook;
import com.dravozo.xposed.xp.Xp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Quick-settings grid: per-orientation tile columns/rows. Two paths:
 *
 *  1. RESOURCES — at resource init we swap the SystemUI <integer> values for
 *     the tile column / row counts (per orientation), trying several candidate
 *     names. Fully guarded: a missing resource never throws, it just doesn't
 *     apply.
 *  2. BEST-EFFORT LIVE PATCH — the grid Settings keys are written, and if
 *     QSPanel / TileLayout exists, on construct / onFinishInflate /
 *     onConfigurationChanged / updateResources the inner TileLayout "pages"
 *     and resource columns follow the current orientation, re-applied on
 *     config change, with a re-layout request.
 */
public final class QuickSettings implements ResourceHook {

    /**
     * Used both to filter which package's resources are handled and as the owner package of every
     * integer replacement.
     */
    private static final String SYSTEMUI = "com.android.systemui";

    private static final String CLS_QSPANEL = "com.android.systemui.qs.QSPanel";
    private static final String CLS_TILE_LAYOUT = "com.android.systemui.qs.TileLayout";
    private static final String TAG = "qs-grid";

    /** Known panels and tile layouts, weakly held, so a config change can re-apply without restart. */
    private static final Map<View, Boolean> PANELS = new WeakHashMap<>();
    /**
     * Holds TileLayout instances by Object, because applyTileColumns checks the View type itself.
     * Both maps are only read or written while holding a lock on the map itself, and the Boolean
     * value only marks membership.
     */
    private static final Map<Object, Boolean> TILES = new WeakHashMap<>();

    /**
     * Zero means unset and every caller skips it, so non-positive input is never raised to the
     * minimum. With lo 3 and hi 6: 0 or -1 gives 0, 2 gives 3, 4 stays 4, 9 gives 6.
     */
    private static int clamp(int v, int lo, int hi) {
        if (v <= 0) return 0; // 0 = leave alone
        if (v < lo) return lo;
        return Math.min(v, hi);
    }

    /**
     * An unset value (zero or less) writes nothing, so an existing system value stays as it is.
     * Returns true only when the write did not throw, and failures are logged under a per-key tag.
     */
    private static boolean putInt(Context ctx, String key, int v) {
        if (v <= 0) return false;
        try {
            Settings.System.putInt(ctx.getContentResolver(), key, v);
            XLog.once("qs-key:" + key, "[DravoZo] qs-grid: " + key + " = " + v);
            return true;
        } catch (Throwable t) {
            XLog.error("qs-key:" + key, "qs-grid settings write failed", t);
            return false;
        }
    }

    // ----------------------------------------------------------------- RESOURCE

    @Override
    public void handleInitPackageResources(InitPackageResourcesParam resparam) {
        try {
            // The handler is called for every package's resources, and only SystemUI with a
            // non-null resource object goes further.
            if (resparam == null || !SYSTEMUI.equals(resparam.packageName)) return;
            if (resparam.res == null) return;

            // Resource hooks honour the same kill-switches as the class hooks.
            if (Config.safeMode()) {
                XLog.once("res:safe", "[DravoZo] resource hooks skipped: safe_mode=true");
                StatusReport.record("qs_grid.resources", "DISABLED", "safe_mode=true");
                return;
            }
            // A false result from CrashGuard.peekHooks also disables this resource half; the
            // status is recorded under TAG.
            if (!CrashGuard.peekHooks()) { StatusReport.record(TAG, "DISABLED", "crash_guard"); return; }
            if (Config.hookDisabled("qs_grid")) {
                StatusReport.record("qs_grid.resources", "DISABLED", "disabled_hooks");
                return;
            }

            // Columns are limited to 3–6 in portrait and 5–8 in landscape, and rows to 1–8. For
            // example, qs_columns_landscape = 4 becomes 5.
            int colP = clamp(Config.getInt("qs_columns_portrait", 0), 3, 6);
            int colL = clamp(Config.getInt("qs_columns_landscape", 0), 5, 8);
            int rowP = clamp(Config.getInt("qs_rows_portrait", 0), 1, 8);
            int rowL = clamp(Config.getInt("qs_rows_landscape", 0), 1, 8);

            // With all four keys unset, no resource is touched.
            if (colP <= 0 && colL <= 0 && rowP <= 0 && rowL <= 0) {
                StatusReport.record("qs_grid.resources", "SKIPPED", "no qs_columns/qs_rows keys");
                return;
            }

            // Counts the categories that were replaced: at most 4, since replaceInteger returns 0
            // or 1.
            int applied = 0;
            // Tile column count (portrait) — candidate names across versions.
            if (colP > 0) applied += replaceInteger(resparam,
                    new String[]{"config_quickSettingsTileColumns", "quick_settings_num_columns",
                                 "config_qs_tile_column", "qs_tile_column"}, colP, "portrait columns");
            // Tile column count (landscape)
            if (colL > 0) applied += replaceInteger(resparam,
                    new String[]{"config_quickSettingsTileColumnsLandscape", "quick_settings_num_columns_landscape",
                                 "config_qs_tile_column_landscape", "qs_tile_column_landscape"}, colL, "landscape columns");
            // Tile row count (portrait)
            if (rowP > 0) applied += replaceInteger(resparam,
                    new String[]{"config_quickSettingsTileRows", "quick_settings_num_rows",
                                 "config_qs_tile_row", "qs_tile_row"}, rowP, "portrait rows");
            // Tile row count (landscape)
            if (rowL > 0) applied += replaceInteger(resparam,
                    new String[]{"config_quickSettingsTileRowsLandscape", "quick_settings_num_rows_landscape",
                                 "config_qs_tile_row_landscape", "qs_tile_row_landscape"}, rowL, "landscape rows");

            // INSTALLED is recorded if even one category matched; the others may still have found
            // no resource name.
            StatusReport.record("qs_grid.resources",
                    applied > 0 ? "INSTALLED" : "SKIPPED",
                    applied > 0 ? (applied + " integer replacement(s)")
                                : "no known integer resource on this UI version");
        } catch (Throwable t) {
            // Any error is caught, so SystemUI resource init continues with its stock values.
            XLog.error("res:qs", "qs-grid resource half failed", t);
            StatusReport.record("qs_grid.resources", "FAILED", String.valueOf(t));
        }
    }

    /** Try each candidate integer resource name; report whether one was replaced. */
    private static int replaceInteger(InitPackageResourcesParam resparam, String[] names, int value, String label) {
        // Candidates are tried in order, and the first name that setReplacement accepts ends the
        // loop. The array order therefore sets priority when several names exist.
        for (String name : names) {
            try {
                resparam.res.setReplacement(SYSTEMUI, "integer", name, value);
                XLog.once("qs-res:" + name, "[DravoZo] qs-grid: " + label + " -> " + value + " (" + name + ")");
                return 1;
            } catch (Throwable ignored) {
                // not present on this SystemUI — try the next candidate
            }
        }
        // Keyed by label, so the "not found" note is logged once per category rather than once per
        // name.
        XLog.once("qs-res:" + label, "[DravoZo] qs-grid: " + label + ": no known integer resource on this UI version");
        return 0;
    }

    // ----------------------------------------------------------------- CLASS

    public static String hook(ClassLoader cl, Context ctx) {
        // Write the grid Settings keys; a key whose value is 0 is skipped.
        int colP = clamp(Config.getInt("qs_columns_portrait", 0), 3, 6);
        int colL = clamp(Config.getInt("qs_columns_landscape", 0), 5, 8);
        int rowP = clamp(Config.getInt("qs_rows_portrait", 0), 1, 8);
        int rowL = clamp(Config.getInt("qs_rows_landscape", 0), 1, 8);

        // True if at least one Settings key was written; with a null ctx nothing is written and
        // this stays false.
        boolean wrote = false;
        if (ctx != null) {
            wrote |= putInt(ctx, "qs_tile_column", colP);
            wrote |= putInt(ctx, "qs_tile_column_landscape", colL);
            wrote |= putInt(ctx, "qs_tile_row", rowP);
            wrote |= putInt(ctx, "qs_tile_row_landscape", rowL);
        }

        // Best-effort: patch the inner TileLayout, then QSPanel.
        boolean liveHooked = false;
        // The TileLayout hooks are installed whether or not QSPanel exists. Running after the
        // hooked method means the fields are overwritten after the stock constructor or
        // updateResources has set them.
        Class<?> tile = Compat.findClass(cl, CLS_TILE_LAYOUT);
        if (tile != null) {
            MethodHook tileHook = new MethodHook(10000) {
                @Override protected void afterHookedMethod(HookParam p) {
                    try {
                        rememberTile(p.thisObject);
                        applyTileColumns(p.thisObject, livePortrait(), liveLandscape());
                    } catch (Throwable e) { XLog.error("qs-tile", "tile layout patch err", e); }
                }
            };
            // True if either the constructor hooks or the updateResources hooks attached.
            liveHooked |= Compat.attached(Xp.hookAllConstructors(tile, tileHook));
            liveHooked |= Compat.attached(Xp.hookAllMethods(tile, "updateResources", tileHook));
        }

        Class<?> panel = Compat.findClass(cl, CLS_QSPANEL);
        // A null return follows whenever a live hook attached; otherwise a string says how far
        // setup got.
        if (panel == null) {
            if (liveHooked) {
                XLog.once(TAG, "[DravoZo] qs-grid: TileLayout hook installed (portrait "
                        + colP + ", landscape " + colL + ")");
                return null;
            }
            return wrote ? "settings keys only — QSPanel not found" : "QSPanel not found and no settings written";
        }

        MethodHook panelHook = new MethodHook(10000) {
            @Override protected void afterHookedMethod(HookParam p) {
                try {
                    // Non-View instances are ignored, since orientation is read from the view's
                    // resources.
                    if (p.thisObject instanceof View) {
                        View v = (View) p.thisObject;
                        rememberPanel(v);
                        applyColumns(v, livePortrait(), liveLandscape());
                    }
                } catch (Throwable e) { XLog.error("qs-panel", "panel patch err", e); }
            }
        };
        boolean hooked = false;
        hooked |= Compat.attached(Xp.hookAllConstructors(panel, panelHook));
        hooked |= Compat.attached(Xp.hookAllMethods(panel, "onFinishInflate", panelHook));
        // The onConfigurationChanged hook re-applies columns on rotation for that panel, separate
        // from the Live.onConfig callback.
        hooked |= Compat.attached(Xp.hookAllMethods(panel, "onConfigurationChanged", panelHook));

        // If no QSPanel member attached, the config callback is never registered, even when
        // TileLayout hooks are active.
        if (!hooked) return wrote ? "settings keys only — QSPanel has no hookable members" : "QSPanel has no hookable members";

        // Re-apply to every known panel and tile layout on config change.
        Live.onConfig("qs_grid", new Runnable() {
            @Override public void run() {
                synchronized (PANELS) {
                    // Walks a snapshot of the keys; views already collected have dropped out of
                    // the weak map. Each view has its own try, so one failure does not stop the
                    // rest.
                    for (View v : new ArrayList<>(PANELS.keySet())) {
                        try {
                            if (v != null) applyColumns(v, livePortrait(), liveLandscape());
                        } catch (Throwable ignored) { }
                    }
                }
                synchronized (TILES) {
                    // Tile entries that are not Views are skipped by applyTileColumns itself.
                    for (Object t : new ArrayList<>(TILES.keySet())) {
                        try { applyTileColumns(t, livePortrait(), liveLandscape()); } catch (Throwable ignored) { }
                    }
                }
            }
        });
        XLog.once(TAG, "[DravoZo] qs-grid: QSPanel hook installed (live)");
        return null;
    }

    /**
     * Null is never stored; re-adding the same view just overwrites its entry.
     */
    private static void rememberPanel(View v) {
        if (v == null) return;
        synchronized (PANELS) { PANELS.put(v, Boolean.TRUE); }
    }
    private static void rememberTile(Object t) {
        if (t == null) return;
        synchronized (TILES) { TILES.put(t, Boolean.TRUE); }
    }

    /**
     * Config is read again on every call, so changed column values take effect without
     * reinstalling any hook.
     */
    private static int livePortrait() { return clamp(Config.getInt("qs_columns_portrait", 0), 3, 6); }
    private static int liveLandscape() { return clamp(Config.getInt("qs_columns_landscape", 0), 5, 8); }

    /**
     * Returns true only for ORIENTATION_LANDSCAPE. Non-Views, unreadable configs and any other
     * orientation value all choose the portrait count.
     */
    private static boolean isLandscape(Object o) {
        if (!(o instanceof View)) return false;
        try {
            View v = (View) o;
            int orient = v.getResources().getConfiguration().orientation;
            return orient == android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        } catch (Throwable t) {
            // orientation unreadable — default to portrait
            return false;
        }
    }

    private static void applyColumns(View panel, int portrait, int landscape) {
        if (panel == null) return;
        // Only the current orientation's value counts. With portrait unset (0) and landscape 6, a
        // portrait panel is left unchanged.
        int active = isLandscape(panel) ? landscape : portrait;
        if (active <= 0) return;

        // Path A: delegate to the inner mTileLayout (or its pages) if the field exists.
        try {
            // Path A hands over both counts rather than the chosen one, so each page or layout
            // works out its own orientation.
            Object tileLayout = Helpers.getObjectField(panel, "mTileLayout");
            if (tileLayout != null) {
                // Paged layouts keep their pages in mPages.
                Object pages;
                try {
                    pages = Helpers.getObjectField(tileLayout, "mPages");
                } catch (Throwable ignored) {
                    pages = null;
                }
                // If mPages is missing or not a List, the tile layout itself is treated as the
                // only page.
                if (pages instanceof List) {
                    for (Object page : (List<?>) pages) {
                        applyTileColumns(page, portrait, landscape);
                    }
                } else {
                    applyTileColumns(tileLayout, portrait, landscape);
                }
                // Returns once mTileLayout is non-null, even if no page accepted a field, so Paths
                // B and C are only tried when that field is absent or null.
                return;
            }
        } catch (Throwable ignored) { }

        // Path B: set a column field on QSPanel itself.
        for (String name : new String[]{"mColumns", "mColumnCount", "mNumColumns", "mQSTileColumn", "mQsColumns"}) {
            // The first field name that setIntField accepts ends the search; later names are not
            // touched.
            try {
                Helpers.setIntField(panel, name, active);
                XLog.once("qs-col:" + name, "[DravoZo] qs-grid: set " + name + " = " + active);
                return;
            } catch (Throwable ignored) { }
        }

        // Path C: call a columns setter if present.
        for (String m : new String[]{"setColumnCount", "setColumns", "setNumColumns", "updateColumnCount", "updateColumns"}) {
            // Each setter is called with the int count, and the first call that does not throw
            // wins.
            try {
                Helpers.callMethod(panel, m, active);
                XLog.once("qs-col:" + m, "[DravoZo] qs-grid: called " + m + "(" + active + ")");
                return;
            } catch (Throwable ignored) { }
        }
        // Reached only when Paths A, B and C all failed.
        XLog.once("qs-col-none", "[DravoZo] qs-grid: no known QSPanel column field/method — resource path still applies");
    }

    /** The inner TileLayout paginates; give it the resource-columns + request a re-layout. */
    private static void applyTileColumns(Object tileLayout, int portrait, int landscape) {
        // A non-View can neither report orientation nor be re-laid out, so it is left alone.
        if (!(tileLayout instanceof View)) return;
        int active = isLandscape(tileLayout) ? landscape : portrait;
        if (active <= 0) return;
        boolean ok = false;
        // Both fields are tried on their own, and ok is true if either one was set.
        try { Helpers.setIntField(tileLayout, "mResourceColumns", active); ok = true; } catch (Throwable ignored) { }
        // Also set the non-resource columns field.
        try { Helpers.setIntField(tileLayout, "mColumns", active); ok = true; } catch (Throwable ignored) { }
        if (ok) {
            // Asks for a re-layout so the new column count is used in the next layout pass without
            // waiting for another trigger.
            try { ((View) tileLayout).requestLayout(); } catch (Throwable ignored) { }
            XLog.once("qs-tile-cols", "[DravoZo] qs-grid: TileLayout columns = " + active);
        }
    }
}
