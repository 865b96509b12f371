/*
 * Replaces SystemUI dimension resources at resource-init time to add left and right padding and to
 * change the status-bar height. handleInitPackageResources checks the package, safe mode, the
 * crash guard, the per-hook disable flag and the DeviceProfile flag. It then runs applyPadding and
 * applyHeightOffset with one shared Counter, whose tallies choose the INSTALLED or SKIPPED status
 * and the summary text. A replacement that throws is counted as missing and does not stop the
 * others.
 */
package com.dravozo.xposed;

import android.util.TypedValue;

import com.dravozo.xposed.xp.InitPackageResourcesParam;
import com.dravozo.xposed.xp.ResourceHook;
import com.dravozo.xposed.xp.XResources;

/**
 * Status-bar layout tweaks: a left/right padding inset and a height offset on
 * the status bar.
 *
 * Implemented as RESOURCE replacements of systemui's own dimens, NOT view-tree
 * hooks. Dimens missing on a build are counted and skipped.
 *
 * Skipped on non-Samsung devices.
 *
 * Config:
 *   sb_padding_start — left padding, dp (0 = off)
 *   sb_padding_end   — right padding, dp (0 = off)
 *   sb_height_offset — height change, dp (positive = taller, negative = shorter)
 */
public final class StatusbarLayout implements ResourceHook {

    private static final String TAG = "statusbar_layout";
    private static final String SYSTEMUI = "com.android.systemui";

    /**
     * Any Throwable is caught and recorded as FAILED, so a failure here never escapes into
     * SystemUI's resource loading.
     */
    @Override
    public void handleInitPackageResources(InitPackageResourcesParam resparam) {
        try {
            if (resparam == null) return;
            // Only systemui with a non-null resource table is handled; other packages return
            // silently without a status record.
            if (!SYSTEMUI.equals(resparam.packageName) || resparam.res == null) return;
            if (Config.safeMode()) {
                StatusReport.record(TAG, "DISABLED", "safe_mode=true");
                return;
            }
            // A false peekHooks result means the crash guard is blocking hooks, recorded as
            // DISABLED.
            if (!CrashGuard.peekHooks()) {
                StatusReport.record(TAG, "DISABLED", "crash_guard");
                return;
            }
            if (Config.hookDisabled(TAG)) {
                StatusReport.record(TAG, "DISABLED", "disabled_hooks");
                return;
            }
            // Samsung devices only.
            if (!DeviceProfile.SAMSUNG) {
                XLog.once(TAG, "[DravoZo] sb-layout: non-Samsung device — skipped");
                StatusReport.record(TAG, "SKIPPED", "non-Samsung device");
                return;
            }

            // One counter is shared by both steps; the status is INSTALLED only when at least one
            // replacement took.
            Counter count = new Counter();
            applyPadding(resparam, count);
            applyHeightOffset(resparam, count);
            StatusReport.record(TAG, count.applied > 0 ? "INSTALLED"
                    : "SKIPPED", count.summary());
            XLog.once(TAG, "[DravoZo] sb-layout: " + count.summary());
        } catch (Throwable t) {
            XLog.error(TAG, "sb-layout failed", t);
            StatusReport.record(TAG, "FAILED", String.valueOf(t));
        }
    }

    /** Replace the systemui padding dimens. */
    private static void applyPadding(InitPackageResourcesParam resparam, Counter count) {
        // Both values are clamped to 0..96 before use, and 0 turns that side off.
        int startDp = clampPadding(Config.getInt("sb_padding_start", 0));
        int endDp = clampPadding(Config.getInt("sb_padding_end", 0));
        // Each side writes two dimen names, so one configured key can yield two applied counts.
        // Example: start=8 on a build with only status_bar_padding_start gives configured 1,
        // applied 1, missing 1.
        if (startDp > 0) {
            count.configured++;
            set(count, resparam, "status_bar_padding_start", startDp);
            set(count, resparam, "status_bar_left_padding", startDp);
        }
        if (endDp > 0) {
            count.configured++;
            set(count, resparam, "status_bar_padding_end", endDp);
            set(count, resparam, "status_bar_right_padding", endDp);
        }
    }

    /**
     * Height offset = read status_bar_height from systemui's table (so it is
     * right for THIS ROM/density) and write base+offset back as px. Skipped
     * (counted missing, logged) when the dimen is absent.
     */
    private static void applyHeightOffset(InitPackageResourcesParam resparam, Counter count) {
        // Clamped to -32..64, so a configured 100 becomes 64.
        int offsetDp = clampOffset(Config.getInt("sb_height_offset", 0));
        if (offsetDp == 0) return;
        count.configured++;
        try {
            int id = resparam.res.getIdentifier("status_bar_height", "dimen", SYSTEMUI);
            // getIdentifier returns 0 when the dimen does not exist in the systemui table.
            if (id == 0) {
                count.missing++;
                XLog.once("sb-layout:height", "[DravoZo] sb-layout: status_bar_height not found — offset skipped");
                return;
            }
            float density = resparam.res.getDisplayMetrics().density;
            // getDimension returns pixels already scaled by density.
            float basePx = resparam.res.getDimension(id);      // px
            // Example: a 24dp base at density 2.75 is 66px; an offset of 4dp adds 11px for 77px,
            // i.e. 28dp.
            float newPx = basePx + offsetDp * density;
            // Written in px because the value was computed in px; a dp unit here would apply
            // density a second time.
            resparam.res.setReplacement(SYSTEMUI, "dimen", "status_bar_height",
                    new XResources.DimensionReplacement(newPx, TypedValue.COMPLEX_UNIT_PX));
            count.applied++;
            XLog.once("sb-layout:height", "[DravoZo] sb-layout: status_bar_height "
                    + (basePx / density) + "dp -> " + (newPx / density)
                    + "dp (offset " + offsetDp + "dp)");
        } catch (Throwable t) {
            count.missing++;
            XLog.error("sb-layout:height", "height offset err", t);
        }
    }

    /**
     * Writes the value in dip units so it scales with density; any exception, such as the dimen
     * being absent, counts as missing.
     */
    private static void set(Counter count, InitPackageResourcesParam resparam,
                            String name, int valueDp) {
        try {
            resparam.res.setReplacement(SYSTEMUI, "dimen", name,
                    new XResources.DimensionReplacement(valueDp, TypedValue.COMPLEX_UNIT_DIP));
            count.applied++;
        } catch (Throwable t) {
            count.missing++;   // dimen not on this ROM — no-op
        }
    }

    /**
     * configured counts enabled keys (at most three); applied and missing count individual dimen
     * replacements.
     */
    private static final class Counter {
        int configured; int applied; int missing;
        /**
         * Example: start=8 and end=8 with all four dimens present gives "4 replacement(s)".
         */
        String summary() {
            if (configured == 0) return "no keys configured (sb_padding_start, sb_padding_end, sb_height_offset)";
            if (applied == 0) return configured + " key(s) configured, none matched on this UI version";
            return applied + " replacement(s)" + (missing > 0 ? ", " + missing + " missing" : "");
        }
    }

    /**
     * Keeps the offset in -32..64 dp, e.g. -50 becomes -32 and 70 becomes 64.
     */
    private static int clampOffset(int dp) {
        // 0 means OFF.
        if (dp == 0) return 0;
        if (dp < -32) return -32;
        if (dp > 64) return 64;
        return dp;
    }

    /**
     * Zero or negative means off; larger values are capped at 96, e.g. 120 becomes 96.
     */
    private static int clampPadding(int dp) {
        if (dp <= 0) return 0;
        return Math.min(dp, 96);
    }
}
