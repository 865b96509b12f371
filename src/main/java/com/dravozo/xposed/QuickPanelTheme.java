/*
 * Does nothing at resource-init time; the static hook hands shade tinting to ShadeTint with the
 * qs_theme_color and qs_theme_alpha keys, logs the outcome once and returns ShadeTint's result,
 * where null means success.
 */
package com.dravozo.xposed;

import android.content.Context;

import com.dravozo.xposed.xp.InitPackageResourcesParam;
import com.dravozo.xposed.xp.ResourceHook;

/**
 * Quick-panel theme override on One UI 7: tints the shade through ShadeTint
 * using the qs_theme_color and qs_theme_alpha keys.
 */
public final class QuickPanelTheme implements ResourceHook {
    private static final String TAG = "qs_theme";

    @Override public void handleInitPackageResources(InitPackageResourcesParam r) { /* no asset surgery */ }

    public static String hook(ClassLoader cl, Context androidCtx) {
        String err = ShadeTint.tint(cl, TAG, "qs_theme_color", "qs_theme_alpha");
        XLog.once("qs-theme", err == null
                ? "[DravoZo] qs-theme: scoped to the shade (qs_theme_color), lockscreen untouched"
                : "[DravoZo] qs-theme: " + err);
        return err;
    }
}
