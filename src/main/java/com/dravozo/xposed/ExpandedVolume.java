/*
 * Pushes the volume panel toward its expanded state in two ways, and only when config enables it.
 * First it writes two Settings.System integers through the given Context. Then it hooks every
 * constructor of the volume dialog class, so each new instance is handed to expand(). expand()
 * tries an ordered list of boolean fields, then one int field, then several methods through
 * reflection helpers, and stops at the first one that does not throw. hook() returns null on
 * success or a reason string. The settings writes happen before the class lookup and are kept even
 * when no hook attaches.
 */
package com.dravozo.xposed;

import android.content.Context;
import android.provider.Settings;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

/**
 * Expanded Volume Panel — hooks the SystemUI volume dialog implementation and
 * forces it to show expanded, plus writes the two Settings.System keys
 * {@code sound_panel_expand_state} and {@code expand_volume_panel} (= 1).
 *
 * Dialog class: resolved via {@link Targets} ("volume_dialog"), else
 * SecVolumeDialogImpl, else VolumeDialogImpl.
 *
 * On each constructed instance:
 *   Boolean fields tried (in order): mExpandRows, mExpanded, mIsFullyExpanded,
 *                                    mFullyExpanded, mShowAll, mAlwaysExpanded
 *   Then int field mExpandState = 1.
 *   Then methods: setExpanded(true) / setFullyExpanded(true) /
 *                 setExpandAll(true) / expand(true) / expandAll().
 *   The first that succeeds ends the chain.
 *
 * PREREQUISITE
 * ------------
 * Only runs when {@code volume_panel_expanded} is true in config.
 * The settings writes are guarded individually: a key that fails to write is
 * logged and skipped, not fatal for the other.
 */
public final class ExpandedVolume {

    /**
     * Private constructor: only static members are used.
     */
    private ExpandedVolume() {}

    // Candidate dialog classes, tried by Compat.firstClass() when Targets has no override.
    private static final String CLS_AOSP = "com.android.systemui.volume.VolumeDialogImpl";
    /**
     * Passed ahead of CLS_AOSP, so on a build that has both classes the SEC dialog is the one that
     * gets hooked.
     */
    private static final String CLS_SEC  = "com.android.systemui.volume.SecVolumeDialogImpl";

    /**
     * Log key for the one-time install message.
     */
    private static final String TAG = "volume";

    // ------------------------------------------------------------------ //

    /**
     * Installs the volume-panel expansion hook.
     *
     * <ol>
     *   <li>Early-out if {@code volume_panel_expanded} is false.</li>
     *   <li>Write the System expansion keys if context is available.</li>
     *   <li>Resolve the dialog class (Targets first; then
     *       SecVolumeDialogImpl → VolumeDialogImpl).</li>
     *   <li>Hook constructors to call {@link #expand(Object)} on the new instance.</li>
     * </ol>
     *
     * @return {@code null} on success; a human-readable skip/failure reason string otherwise
     */
    public static String hook(ClassLoader cl, Context ctx) {
        // The flag is checked before anything else, so when it is off neither the settings nor any
        // class is touched.
        if (!Config.getBoolean("volume_panel_expanded", false)) return "disabled (volume_panel_expanded=false)";

        // ---- Settings keys ------------------------------------------------
        // Written before the class hook; the hook is attempted either way.
        boolean settingsOk = false;
        // Without a Context, settingsOk stays false; this only changes the wording of a later
        // failure message.
        if (ctx != null) {
            boolean w1 = putInt(ctx, "sound_panel_expand_state", 1);
            boolean w2 = putInt(ctx, "expand_volume_panel", 1);
            // Both writes have already run before this line, so both keys are always attempted.
            // Either one succeeding is enough: w1 false and w2 true gives true.
            settingsOk = w1 | w2;   // partial success is still useful
        }

        // ---- Class resolution + constructor hook --------------------------
        Class<?> c = Targets.resolve(cl, "volume_dialog");
        // The dialog class named by Targets wins; the built-in names are only a fallback.
        if (c == null)
            c = Compat.firstClass(cl, CLS_SEC, CLS_AOSP);
        if (c == null)
            return settingsOk ? "settings keys only — volume dialog class not found" : "volume dialog class not found";

        // Runs after the constructor body, so the values written by expand() are not overwritten
        // by the constructor's own field initialisers. Errors are logged here instead of being
        // thrown into the dialog's construction.
        boolean attached = Compat.attached(Xp.hookAllConstructors(c, new MethodHook(10000) {
            @Override protected void afterHookedMethod(HookParam p) {
                try { expand(p.thisObject); }
                catch (Throwable t) { XLog.error("volume-expand", "expand err", t); }
            }
        }));

        // The class was found but nothing attached to it.
        if (!attached)
            return "class found but no constructors";

        XLog.once(TAG, "[DravoZo] volume: hook installed on " + Compat.simpleName(c));
        return null;
    }

    // ------------------------------------------------------------------ //

    /**
     * Writes one Settings.System integer. Failures are logged and return false
     * rather than throwing.
     *
     * @return true if the write succeeded
     */
    private static boolean putInt(Context ctx, String key, int value) {
        // Any Throwable from the write, such as a permission failure, is turned into false. The
        // log key includes the settings key, so each key gets its own success and error entries.
        try {
            Settings.System.putInt(ctx.getContentResolver(), key, value);
            XLog.once("volume-key:" + key, "[DravoZo] volume: " + key + " = " + value);
            return true;
        } catch (Throwable t) {
            XLog.error("volume-key:" + key, "volume settings write failed", t);
            return false;
        }
    }

    /**
     * Forces the volume dialog's expanded state using a priority-ordered list
     * of field and method candidates:
     *
     * <ol>
     *   <li>Boolean fields: mExpandRows → mExpanded → mIsFullyExpanded →
     *       mFullyExpanded → mShowAll → mAlwaysExpanded</li>
     *   <li>Integer field mExpandState = 1</li>
     *   <li>Methods with arg true: setExpanded / setFullyExpanded /
     *       setExpandAll / expand</li>
     *   <li>Method expandAll() no-arg</li>
     * </ol>
     *
     * A missing field or method throws and the chain moves on to the next
     * candidate. The first successful action logs and returns; if all fail, the
     * settings keys are the only forcing mechanism.
     *
     * @param dialog the volume dialog instance to expand
     */
    private static void expand(Object dialog) {
        // Try boolean fields (best-effort, build-dependent).
        String[] flags = {
            "mExpandRows",
            "mExpanded",
            "mIsFullyExpanded",
            "mFullyExpanded",
            "mShowAll",
            "mAlwaysExpanded"
        };
        // At most one candidate ever takes effect. If a build has both mExpanded and mShowAll,
        // only mExpanded is set, because the first write that does not throw returns.
        for (String f : flags) {
            try {
                Helpers.setBooleanField(dialog, f, true);
                XLog.once("volume-field:" + f,
                    "[DravoZo] volume: set " + f + " = true");
                return;
            } catch (Throwable ignore) {
                // field absent — try the next
            }
        }

        // Integer state: 1 means expanded.
        try {
            // Reached only when none of the six boolean fields could be written.
            Helpers.setIntField(dialog, "mExpandState", 1);
            XLog.once("volume-expandstate", "[DravoZo] volume: set mExpandState = 1");
            return;
        } catch (Throwable ignore) {
            // field absent — fall through to methods
        }

        // Method candidates taking a boolean argument.
        String[] meths = { "setExpanded", "setFullyExpanded", "setExpandAll", "expand" };
        for (String m : meths) {
            try {
                // Every Throwable is caught here, including one thrown by the target method
                // itself. A method that ran partway and then failed therefore counts as absent,
                // and the next name is still tried.
                Helpers.callMethod(dialog, m, true);
                XLog.once("volume-method:" + m, "[DravoZo] volume: called " + m + "(true)");
                return;
            } catch (Throwable ignore) {
                // method absent — try the next
            }
        }

        // Last resort: expandAll() takes no args.
        try {
            // Final candidate; when it fails, only the settings keys written in hook() remain in
            // force.
            Helpers.callMethod(dialog, "expandAll");
            XLog.once("volume-expandall", "[DravoZo] volume: called expandAll()");
        } catch (Throwable ignore) {
            // Nothing matched — settings keys are the only remaining lever.
            XLog.once("volume-none",
                "[DravoZo] volume: no known expand field/method — settings keys still apply");
        }
    }
}
