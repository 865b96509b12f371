/*
 * Fits the quick settings tile chunk layout to a configured number of columns by rewriting its
 * cell width just before each measure pass. The column count for the current orientation is read
 * on every onMeasure, so a new setting takes effect on the next layout; the config callback only
 * logs. hook returns null on success, or a reason text when the class or its onMeasure is missing.
 */
package com.dravozo.xposed;

import android.content.res.Configuration;
import android.view.View;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

final class QsGridOneUi7 {

    private static final String TAG = "qs_grid_7";
    private static final String CLS_CHUNK = "com.android.systemui.qs.SecTileChunkLayout";

    private QsGridOneUi7() {
    }

    static String hook(ClassLoader cl) {
        Class<?> chunkClass = Compat.findClass(cl, CLS_CHUNK);
        if (chunkClass == null) return Compat.missingClasses(CLS_CHUNK);

        // Before onMeasure runs, set the cell width so the available width
        // (minus side padding) is split into the configured number of columns.
        boolean hooked = Compat.attached(Xp.hookAllMethods(chunkClass, "onMeasure", new MethodHook(10000) {
            @Override
            protected void beforeHookedMethod(HookParam param) {
                try {
                    if (!(param.thisObject instanceof View)) return;
                    View chunk = (View) param.thisObject;
                    int columns = desiredColumns(chunk);
                    // When nothing is configured the count is 0, and the firmware's own cell width
                    // is left untouched.
                    if (columns <= 0) return;

                    // The first argument is treated as the width measure spec; without an Integer
                    // there the hook does nothing.
                    if (param.args.length < 1 || !(param.args[0] instanceof Integer)) return;
                    // For example, a width spec of 1080 with sidePadding 24 leaves 1032, and four
                    // columns give a cell width of 258; integer division drops any remainder.
                    int totalWidth = View.MeasureSpec.getSize((Integer) param.args[0])
                            - Helpers.getIntField(chunk, "sidePadding") * 2;
                    if (totalWidth <= 0) return;

                    Object cell = Helpers.getObjectField(chunk, "cell");
                    if (cell == null) return;

                    Helpers.setIntField(cell, "width", totalWidth / columns);
                    XLog.once(TAG + ":measure", "[DravoZo] One UI 7 grid: aiming for " + columns + " columns");
                } catch (Throwable t) {
                    XLog.error(TAG, "grid measure hook failed", t);
                }
            }
        }));
        if (!hooked) return "SecTileChunkLayout has no onMeasure";

        Live.onConfig(TAG, new Runnable() {
            @Override
            public void run() {
                XLog.once(TAG + ":live", "[DravoZo] One UI 7 grid: live change queued");
            }
        });

        XLog.once(TAG, "[DravoZo] One UI 7 grid columns installed");
        return null;
    }

    /**
     * Configured column count for the current orientation, clamped to 3-6 in
     * portrait and 5-8 in landscape; 0 when not configured.
     */
    private static int desiredColumns(View chunk) {
        try {
            boolean landscape = chunk.getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_LANDSCAPE;
            int columns = Config.getInt(landscape ? "qs_columns_landscape" : "qs_columns_portrait", 0);
            if (columns <= 0) return 0;
            // A portrait value of 2 becomes 3 and a landscape value of 10 becomes 8. Any failure
            // reading resources or config also yields 0.
            return landscape ? Math.max(5, Math.min(8, columns)) : Math.max(3, Math.min(6, columns));
        } catch (Throwable t) {
            return 0;
        }
    }
}
