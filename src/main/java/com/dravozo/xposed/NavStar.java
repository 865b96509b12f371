/*
 * Restyles the navigation bar's gesture handle from three settings: hide, width in dp and color.
 * It hooks the first navigation bar class it finds, and after onAttachedToWindow, onFinishInflate
 * or updateNavigationBar it runs paint on that bar view. paint locates the handle by resource id
 * or by a size heuristic and applies the current settings. The section is also registered with
 * Live, but the styling itself changes only when one of the hooked methods runs again.
 */
package com.dravozo.xposed;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

/** Navigation bar gesture handle: hide, width and color. */
public final class NavStar {

    private NavStar() {}

    /**
     * Names are tried in this order and the first class found is the only one hooked.
     */
    private static final String[] BAR_CLASSES = {
            "com.android.systemui.navigationbar.NavigationBarView",
            "com.android.systemui.navigationbar.NavigationBar",
            "com.android.systemui.navigationbar.views.NavigationBarView",
    };

    /**
     * Looked up in order as id resources of the bar's own package; the first one that resolves to
     * a view under the bar wins.
     */
    private static final String[] HANDLE_IDS = {"navigation_bar_handle", "navbar_handle", "gesture_handle", "home_handle"};

    public static String hook(ClassLoader cl) {
        Class<?> cls = null;
        for (String name : BAR_CLASSES) {
            cls = Compat.findClass(cl, name);
            if (cls != null) break;
        }
        // When no class resolves, the report lists every name that was tried.
        if (cls == null) return Compat.missingClasses(BAR_CLASSES);
        MethodHook h = new MethodHook(10000) {
            @Override protected void afterHookedMethod(HookParam p) {
                try { if (p.thisObject instanceof View) paint((View) p.thisObject);
                } catch (Throwable t) { XLog.error("navstar", "paint failed", t); }
            }
        };
        boolean any = Compat.attached(Xp.hookAllMethods(cls, "onAttachedToWindow", h));
        any |= Compat.attached(Xp.hookAllMethods(cls, "onFinishInflate", h));
        any |= Compat.attached(Xp.hookAllMethods(cls, "updateNavigationBar", h));
        if (any) {
            // registers the section with the live watcher; painting happens in the hooks above
            Live.onConfig("navstar", new Runnable() {
                // The registered action does nothing when run.
                @Override public void run() { }
            });
        }
        return any ? null : "navigation bar found but no hookable members";
    }

    /**
     * Stops when no handle is found. Hiding sets GONE and returns before width and color;
     * otherwise the handle is made VISIBLE on every call.
     */
    private static void paint(View navbar) {
        View handle = findHandle(navbar);
        if (handle == null) return;
        boolean hide = Config.getBoolean("nav_handle_hide", false);
        handle.setVisibility(hide ? View.GONE : View.VISIBLE);
        if (hide) return;
        // width in dp
        int widthDp = Config.getInt("nav_handle_width", 0);
        if (widthDp > 0) {
            ViewGroup.LayoutParams lp = handle.getLayoutParams();
            if (lp != null) {
                // Example: 120 dp at density 2.625 gives 315 px; a width of 0 or less leaves the
                // layout params as they are.
                lp.width = Math.round(widthDp * handle.getResources().getDisplayMetrics().density);
                handle.setLayoutParams(lp);
            }
        }
        String hex = Config.get("nav_handle_color", "");
        if (hex == null || hex.isEmpty()) return;   // untouched → stock handle color
        try {
            // Example: "#20A0FF" becomes 0xFF20A0FF. Both the background drawable's tint and the
            // view's background tint are set, so either one colors the handle.
            int c = (int) (Long.parseLong(hex.replace("#", ""), 16) | 0xFF000000L);
            Drawable bg = handle.getBackground();
            if (bg != null) bg.setTintList(ColorStateList.valueOf(c));
            handle.setBackgroundTintList(ColorStateList.valueOf(c));
        } catch (Throwable ignored) { /* bad hex: keep stock */ }
    }

    /**
     * getIdentifier returns 0 for an unknown name, and that name is skipped.
     */
    private static View findHandle(View navbar) {
        if (!(navbar instanceof ViewGroup)) return null;
        ViewGroup root = (ViewGroup) navbar;
        String pkg = navbar.getContext().getPackageName();
        for (String name : HANDLE_IDS) {
            int id = navbar.getResources().getIdentifier(name, "id", pkg);
            if (id != 0) {
                View v = root.findViewById(id);
                if (v != null) return v;
            }
        }
        // fallback: first laid-out direct child shorter than 40dp
        for (int i = 0; i < root.getChildCount(); i++) {
            // Only direct children that already have a size qualify, so before layout this usually
            // finds nothing and paint does nothing.
            View v = root.getChildAt(i);
            if (v != null && v.getHeight() > 0 && v.getWidth() > 0 && v.getHeight() < dp(v, 40)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Example: dp(v, 40) at density 3 gives 120 px.
     */
    private static int dp(View v, int x) { return Math.round(x * v.getResources().getDisplayMetrics().density); }
}
