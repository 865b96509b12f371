/*
 * Restyles the quick settings header clock from three config keys: hide, colour and size. hook
 * finds the clock class and attaches one restyle to its constructors and its time callback, plus a
 * filtered hook on every View attach. It returns null on success, or a reason text when nothing
 * could be hooked. Each restyled view is remembered weakly along with its first-seen colour and
 * pixel size. The config callback can then revisit every live clock, and an empty setting can put
 * back the firmware look.
 */
package com.dravozo.xposed;

import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * QS header clock - visibility, colour and size.
 *
 * Targets com.android.systemui.statusbar.policy.QSClockHeaderView, the
 * TextView in the quick settings header. Running the restyle on the
 * constructor, the notifyTimeChanged() callback and onAttachedToWindow lets a
 * fresh value or a fresh instance pick up the configured look. A config
 * refresh walks every clock we have seen.
 *
 * Size is applied in sp.
 */

final class QSHeaderClock {

    private static final String TAG = "qs_header_clock";
    private static final String CLS_HEADER_CLOCK =
            "com.android.systemui.statusbar.policy.QSClockHeaderView";

    /**
     * Weak keys let a clock view be collected once SystemUI drops it. Both maps are guarded by
     * synchronizing on themselves because WeakHashMap is not thread-safe.
     */
    private static final Map<TextView, Boolean> CLOCKS = new WeakHashMap<>();
    /**
     * Per view, index 0 holds the first-seen text colour and index 1 the first-seen text size in
     * whole pixels.
     */
    private static final Map<TextView, int[]> ORIGINAL = new WeakHashMap<>();

    private QSHeaderClock() {
    }

    static String hook(final ClassLoader cl) {
        final Class<?> clockClass = Compat.findClass(cl, CLS_HEADER_CLOCK);
        if (clockClass == null) return Compat.missingClasses(CLS_HEADER_CLOCK);

        MethodHook repaint = new MethodHook(10000) {
            @Override
            protected void afterHookedMethod(HookParam param) {
                try {
                    Object target = param.thisObject;
                    if (target instanceof TextView) restyle((TextView) target);
                } catch (Throwable t) {
                    XLog.error(TAG, "header clock err", t);
                }
            }
        };

        // Each hook is tried on its own, and the clock counts as hooked if any one of the three
        // attached.
        boolean hooked = Compat.attached(
                Xp.hookAllConstructors(clockClass, repaint));
        hooked |= Compat.attached(Xp.hookAllMethods(
                clockClass, "notifyTimeChanged", repaint));
        // Also restyle whenever a header clock is attached to a window.
        hooked |= Compat.attached(Xp.hookAllMethods(
                View.class, "onAttachedToWindow", new MethodHook(10000) {
                    @Override
                    protected void afterHookedMethod(HookParam param) {
                        try {
                            // This hook fires for every View in the process, so anything other
                            // than a header clock returns at once.
                            if (!clockClass.isInstance(param.thisObject)) return;
                            restyle((TextView) param.thisObject);
                        } catch (Throwable t) {
                            XLog.error(TAG, "header clock attach err", t);
                        }
                    }
                }));

        // Without any hook the config callback would have no clocks to visit, so it is not
        // registered.
        if (!hooked) return "QSClockHeaderView has no hookable member";

        Live.onConfig(TAG, new Runnable() {
            @Override public void run() {
                List<TextView> known;
                synchronized (CLOCKS) {
                    // The walk runs over a copy because restyle puts into CLOCKS, which would
                    // disturb a live iteration of the map.
                    known = new ArrayList<>(CLOCKS.keySet());
                }
                for (TextView tv : known) {
                    if (tv != null) restyle(tv);
                }
            }
        });

        XLog.once(TAG, "[DravoZo] QS header clock installed (live)");
        return null;
    }

    private static void restyle(TextView tv) {
        if (tv == null) return;
        synchronized (CLOCKS) {
            // Registered before the hide check, so a hidden clock is still revisited and can be
            // shown again when the setting is turned off.
            CLOCKS.put(tv, Boolean.TRUE);
        }

        // Hide short-circuits everything else: a hidden view needs no colour.
        if (Config.getBoolean("qs_header_clock_hide", false)) {
            tv.setVisibility(View.GONE);
            return;
        }
        // Only GONE is undone, which is what a previous hide set; other visibility values are left
        // to the firmware.
        if (tv.getVisibility() == View.GONE) tv.setVisibility(View.VISIBLE);

        // Capture the firmware's own values the first time we see the view, so an
        // empty field can give the clock back exactly as the firmware painted it.
        synchronized (ORIGINAL) {
            if (!ORIGINAL.containsKey(tv)) {
                ORIGINAL.put(tv, new int[]{
                        tv.getCurrentTextColor(),
                        // getTextSize() is in pixels; keep that so restoring is exact.
                        Math.round(tv.getTextSize())});
            }
        }
        int[] original;
        synchronized (ORIGINAL) {
            original = ORIGINAL.get(tv);
        }

        String colour = Config.get("qs_header_clock_color", "").trim();
        int argb = parse(colour);
        // An empty or unreadable colour parses to 0, and the first-seen colour is restored.
        if (argb == 0) {
            argb = original != null ? original[0] : tv.getCurrentTextColor();
        }
        tv.setTextColor(argb);

        int size = Config.getInt("qs_header_clock_size", 0);
        // Sizes 1 to 60 apply in sp, so 18 sets 18sp. Zero, negative or larger values restore the
        // captured pixel size.
        if (size > 0 && size <= 60) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        } else if (original != null) {
            // getTextSize() reads px; setTextSize defaults to sp, so restore with px.
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, original[1]);
        }
    }

    /** #RRGGBB or #AARRGGBB -> ARGB, or 0 for anything we cannot read. */
    private static int parse(String s) {
        if (s.isEmpty()) return 0;
        try {
            if (s.startsWith("#")) s = s.substring(1);
            long v = Long.parseLong(s, 16);
            // Short forms get an opaque alpha, so FF0000 becomes 0xFFFF0000, while 80FF0000 keeps
            // its own alpha and gives 0x80FF0000. A colour that parses to 0 counts as unset.
            if (s.length() <= 6) v = 0xFF000000L | v;
            return (int) v;
        } catch (Throwable t) {
            return 0;
        }
    }
}
