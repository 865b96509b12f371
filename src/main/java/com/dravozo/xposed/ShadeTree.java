/*
 * Writes a one-time text dump of a view subtree to the log when the debug_qs flag is on. dump
 * checks the flag, then walk recurses depth-first and appends one line per view, built by name and
 * idName and indented by indent. The line counter lives in a one-element array, so every recursive
 * call shares and advances the same budget.
 */
package com.dravozo.xposed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.Locale;

/**
 * Debug logger for the QS view tree, enabled by {@code debug_qs}. Walks the subtree
 * once, bounded by depth and line count, and logs each node's class, resource id,
 * background drawable, alpha, visibility and size, once per tag. Read-only.
 */
final class ShadeTree {

    /**
     * Views more than 14 levels below the root are not listed, so depths 0 through 14 appear.
     */
    private static final int MAX_DEPTH = 14;
    // Line budget so a runaway tree cannot flood the log.
    private static final int MAX_LINES = 90;
    private static final String TAG = "shade_tree";

    private ShadeTree() {
    }

    static void dump(View root, String where) {
        if (root == null) return;
        try {
            if (!Config.getBoolean("debug_qs", false)) return;
            StringBuilder sb = new StringBuilder();
            int[] budget = {0};
            walk(root, 0, sb, budget);
            // The once-key includes where, so each call site logs its own tree a single time.
            XLog.once(TAG + ":" + where, "[DravoZo] shade tree: " + sb);
        } catch (Throwable t) {
            XLog.error(TAG, "tree dump failed", t);
        }
    }

    private static void walk(View v, int depth, StringBuilder sb, int[] count) {
        // This is checked before each node: once 90 lines are written, the remaining siblings and
        // subtrees are skipped.
        if (v == null || depth > MAX_DEPTH || count[0] >= MAX_LINES) return;
        count[0]++;
        sb.append('\n').append(indent(depth)).append(name(v));
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                walk(vg.getChildAt(i), depth + 1, sb, count);
            }
        }
    }

    private static String indent(int depth) {
        StringBuilder s = new StringBuilder(depth * 2);
        for (int i = 0; i < depth; i++) s.append("  ");
        return s.toString();
    }

    /**
     * A line looks like "FrameLayout#qs_new_blur bg=ColorDrawable a=1.00 vis=8 1080x600". The id
     * part is left out for views without an id and vis appears only for non-visible views.
     * Locale.US keeps the decimal point a dot.
     */
    private static String name(View v) {
        String cls = v.getClass().getName();
        int dot = cls.lastIndexOf('.');
        if (dot >= 0) cls = cls.substring(dot + 1);
        String id = idName(v);
        Drawable bg = v.getBackground();
        String bgCls = bg == null ? "-" : bg.getClass().getSimpleName();
        return cls + (v.getId() == View.NO_ID ? "" : "#" + id)
                + " bg=" + bgCls
                + " a=" + String.format(Locale.US, "%.2f", v.getAlpha())
                + (v.getVisibility() == View.VISIBLE ? "" : " vis=" + v.getVisibility())
                + " " + v.getWidth() + "x" + v.getHeight();
    }

    private static String idName(View v) {
        try {
            int id = v.getId();
            if (id == View.NO_ID) return "no-id";
            return v.getResources().getResourceEntryName(id);
        } catch (Throwable ignored) {
            // The resource lookup can throw for ids with no resource entry; the raw id is then
            // printed in hex instead.
            return "id:" + Integer.toHexString(v.getId());
        }
    }
}
