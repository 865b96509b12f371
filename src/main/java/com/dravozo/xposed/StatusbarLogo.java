/*
 * Adds, updates or removes a tagged TextView label inside a side container of PhoneStatusBarView.
 * hook() attaches after onFinishInflate, records each inflated root in a weak map and passes it to
 * apply(). A listener on sb_logo replays apply() over a snapshot of those roots. apply() rereads
 * all four config keys each time and finds its earlier view by tag in either side, so repeated
 * runs update (and move) one label instead of adding more.
 */
package com.dravozo.xposed;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Status-bar logo: a user-defined text label added to the start or end side
 * container of com.android.systemui.statusbar.phone.PhoneStatusBarView.
 *
 * Config keys:
 *   sb_logo          — text to show. Empty/absent → logo hidden (removed).
 *   sb_logo_position — "left" (default) | "right" — which status-bar side the
 *                      logo sits on.
 *   sb_logo_size     — text size in sp (default 12).
 *   sb_logo_color    — hex color (default #ffffff).
 *
 * The config is re-read on every apply, and changes to sb_logo are applied
 * live to all known status-bar views.
 */
public final class StatusbarLogo {

    private StatusbarLogo() {}

    private static final String CLS_PSBV =
            "com.android.systemui.statusbar.phone.PhoneStatusBarView";
    private static final String TAG_LOGO = "dravozo_logo";

    /**
     * Returns null once both hooks are in place, otherwise a reason string; without an attached
     * onFinishInflate hook the live listener is never registered.
     */
    public static String hook(ClassLoader cl) {
        Class<?> c = Compat.findClass(cl, CLS_PSBV);
        if (c == null) return Compat.missingClasses(CLS_PSBV);
        if (!Compat.attached(Xp.hookAllMethods(c, "onFinishInflate", new MethodHook(10000) {
            @Override protected void afterHookedMethod(HookParam param) {
                try {
                    if (!(param.thisObject instanceof ViewGroup)) return;
                    ViewGroup root = (ViewGroup) param.thisObject;
                    // Held weakly so discarded views can be collected; access is synchronized
                    // because the config listener also reads this map.
                    synchronized (ROOTS) { ROOTS.put(root, Boolean.TRUE); }
                    apply(root);
                } catch (Throwable t) {
                    XLog.error("logo", "logo err", t);
                }
            }
        }))) return "class found but no onFinishInflate";
        // Live: re-run on each known root when the logo config changes.
        Live.onConfig("sb_logo", new Runnable() {
            @Override public void run() {
                List<ViewGroup> snap;
                // Keys are copied under the lock so apply() runs without holding it.
                synchronized (ROOTS) { snap = new ArrayList<ViewGroup>(ROOTS.keySet()); }
                for (ViewGroup r : snap) if (r != null) apply(r);
            }
        });
        XLog.once("logo", "[DravoZo] status-bar logo hook installed (live)");
        return null;
    }

    /** Status-bar roots seen so far, weakly keyed so they can be collected. */
    private static final Map<ViewGroup, Boolean> ROOTS =
            new WeakHashMap<ViewGroup, Boolean>();

    /** Create/update/remove the logo in the configured status-bar side. */
    private static void apply(ViewGroup root) {
        String text = Config.get("sb_logo", "").trim();
        String pos = Config.get("sb_logo_position", "left");
        int sizeSp = Config.getInt("sb_logo_size", 12);
        int color = parseColor(Config.get("sb_logo_color", "#ffffff"));

        // Only the exact, case-sensitive value "right" picks the end side; anything else uses the
        // start side.
        boolean right = "right".equals(pos);
        // The container is found by resource name in the view's own package; the id is 0 when the
        // name is absent or the context is null.
        int containerId = (root.getContext() == null) ? 0 : root.getContext().getResources().getIdentifier(
                right ? "status_bar_end_side_content" : "status_bar_start_side_except_heads_up",
                "id", root.getContext().getPackageName());
        if (containerId == 0) {
            XLog.once("logo-container", "[DravoZo] logo container not found");
            return;
        }
        ViewGroup side = root.findViewById(containerId);
        if (side == null) {
            XLog.once("logo-container", "[DravoZo] logo container not found");
            return;
        }

        // The tag marks the label added by an earlier run, in either side; a label left in the
        // other side by an earlier position moves into this one.
        TextView logo = root.findViewWithTag(TAG_LOGO);
        if (logo != null && logo.getParent() != side) {
            ((ViewGroup) logo.getParent()).removeView(logo);
            side.addView(logo, right ? side.getChildCount() : 0);
        }

        // Empty text removes any existing label and adds nothing.
        if (text.isEmpty()) {
            if (logo != null) side.removeView(logo);
            return;
        }

        if (logo == null) {
            Context ctx = root.getContext();
            if (ctx == null) return;
            logo = new TextView(ctx);
            logo.setTag(TAG_LOGO);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            logo.setLayoutParams(lp);
            // On the right the label goes after all existing children; on the left it is inserted
            // at index 0.
            side.addView(logo, right ? side.getChildCount() : 0);
            XLog.once("logo-added", "[DravoZo] status-bar logo added (" + pos + ")");
        }
        logo.setText(text);
        // setTextSize(float) treats the value as sp.
        logo.setTextSize(sizeSp);
        logo.setTextColor(color);
    }

    /**
     * Strips "#", parses the rest as hex and forces full alpha, e.g. "#ff8800" gives 0xFFFF8800;
     * input that fails to parse gives opaque white.
     */
    private static int parseColor(String s) {
        try {
            long v = Long.parseLong(s.replace("#", ""), 16);
            return (int) (v | 0xFF000000L);
        } catch (Throwable ignored) {
            return Color.WHITE;
        }
    }
}
