/*
 * Styles the lockscreen clock by hooking two keyguard ViewGroup classes and the clock's own
 * TextView class inside SystemUI. The group hooks run after constructors, onFinishInflate and
 * onAttachedToWindow and walk the group's children with restyle. The TextView hooks run after
 * constructors, onAttachedToWindow and refreshFormat and use restyleClockView, which also handles
 * letter spacing, alignment and restoring captured values. Every hooked view is kept in the weak
 * set SEEN. When any hook attaches, the "ls_clock" section is registered with Live so that
 * repaintAll re-styles all remembered views on a settings change.
 */
package com.dravozo.xposed;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Lockscreen clock styling: hide, size, color, letter spacing, position and
 *  gradient, re-applied live when settings change. */
public final class LockscreenClock {

    private static final String CLS_CLOCK_SWITCH =
            "com.android.keyguard.KeyguardClockSwitch";
    private static final String CLS_STATUS_VIEW =
            "com.android.keyguard.KeyguardStatusView";
    // the clock text view itself (a TextView)
    private static final String CLS_ANIMATABLE_CLOCK =
            "com.android.systemui.shared.clocks.AnimatableClockView";
    private static final String CLS_CLOCK_VIEW_BINDER =
            "com.android.systemui.keyguard.ui.binder.KeyguardClockViewBinder";

    private LockscreenClock() {}

    // Weak set of every clock view seen, so a live settings change can re-paint
    // the current views.
    private static final Map<View, Boolean> SEEN =
            new WeakHashMap<View, Boolean>();

    /**
     * Null is ignored; adding a view that is already present changes nothing.
     */
    private static void remember(View v) {
        if (v == null) return;
        synchronized (SEEN) { SEEN.put(v, Boolean.TRUE); }
    }

    /**
     * Works on a snapshot so restyling runs without holding the SEEN lock. TextViews get the full
     * restyleClockView treatment and groups the recursive restyle; other views are skipped, and an
     * error on one view does not stop the rest.
     */
    private static void repaintAll() {
        List<View> snap;
        synchronized (SEEN) {
            snap = new ArrayList<View>(SEEN.keySet());
        }
        for (View v : snap) {
            try {
                if (v instanceof TextView) {
                    restyleClockView((TextView) v);
                } else if (v instanceof ViewGroup) {
                    restyle((ViewGroup) v);
                }
            } catch (Throwable ignored) { /* best-effort */ }
        }
    }

    /**
     * Returns null when at least one hook attached. It returns the Compat.missingClasses text when
     * none of the three classes exists, and a fixed message when a class exists but nothing
     * attached.
     */
    public static String hook(final ClassLoader cl) {
        boolean any = false;

        MethodHook h = new MethodHook(10000) {
            @Override protected void afterHookedMethod(HookParam p) {
                try {
                    // This hook also runs after constructors, when the group may not have children
                    // yet.
                    if (!(p.thisObject instanceof ViewGroup)) return;
                    ViewGroup g = (ViewGroup) p.thisObject;
                    remember(g);
                    restyle(g);
                    // children not inflated yet: try again on the next loop pass
                    if (g.getChildCount() == 0) {
                        // Only one retry is posted, on the group's own message queue; later passes
                        // come from the other hooked methods or a live repaint.
                        g.post(new Runnable() {
                            @Override public void run() {
                                try { restyle(g); } catch (Throwable t) {
                                    XLog.error("ls-clock-post", "ls clock post err", t);
                                }
                            }
                        });
                    }
                    XLog.once("ls-clock", "[DravoZo] lockscreen clock restyled");
                } catch (Throwable t) { XLog.error("ls-clock", "ls clock err", t); }
            }
        };
        Class<?> csw = Compat.findClass(cl, CLS_CLOCK_SWITCH);
        if (csw != null) {
            // Each attachment result is ORed in, so success on any single member is enough for the
            // whole hook to count as installed.
            any |= Compat.attached(Xp.hookAllConstructors(csw, h));
            any |= Compat.attached(Xp.hookAllMethods(csw, "onFinishInflate", h));
            any |= Compat.attached(Xp.hookAllMethods(csw, "onAttachedToWindow", h));
        }

        Class<?> sv = Compat.findClass(cl, CLS_STATUS_VIEW);
        if (sv != null) {
            any |= Compat.attached(Xp.hookAllConstructors(sv, h));
            any |= Compat.attached(Xp.hookAllMethods(sv, "onFinishInflate", h));
            any |= Compat.attached(Xp.hookAllMethods(sv, "onAttachedToWindow", h));
        }

        Class<?> ac = Compat.findClass(cl, CLS_ANIMATABLE_CLOCK);
        if (ac != null) {
            any |= hookAnimatable(ac);
        }

        // The live re-apply is registered only when something is hooked, so repaintAll never runs
        // for a build without these classes.
        if (any) {
            Live.onConfig("ls_clock", new Runnable() {
                @Override public void run() { repaintAll(); }
            });
            XLog.once("ls-clock", "[DravoZo] lockscreen clock hook installed (live)");
            return null;
        }
        // The missing-classes report is used only when all three lookups failed.
        if (csw == null && sv == null && ac == null) {
            return Compat.missingClasses(CLS_CLOCK_SWITCH, CLS_STATUS_VIEW,
                    CLS_ANIMATABLE_CLOCK);
        }
        return "class found but no hookable members";
    }

    /** AnimatableClockView is a TextView — give it the styling hooks. */
    private static boolean hookAnimatable(Class<?> ac) {
        // Runs after each hooked method, so the clock is re-styled on construction, on attach and
        // every time refreshFormat runs.
        MethodHook ah = new MethodHook(10000) {
            @Override protected void afterHookedMethod(HookParam p) {
                try {
                    if (!(p.thisObject instanceof TextView)) return;
                    remember((TextView) p.thisObject);
                    restyleClockView((TextView) p.thisObject);
                    XLog.once("ls-clock-animatable",
                            "[DravoZo] lockscreen clock restyled (AnimatableClockView)");
                } catch (Throwable t) {
                    XLog.error("ls-clock-animatable", "ls clock err", t);
                }
            }
        };
        boolean any = Compat.attached(Xp.hookAllConstructors(ac, ah));
        any |= Compat.attached(Xp.hookAllMethods(ac, "onAttachedToWindow", ah));
        any |= Compat.attached(Xp.hookAllMethods(ac, "refreshFormat", ah));
        return any;
    }

    /** Return a tracked clock to the text size captured when it was first seen. */
    private static void restoreStockSize(TextView v) {
        // Does nothing until restyleClockView has captured the view. The stored size comes from
        // getTextSize, which is in pixels, so it is restored in pixel units.
        try {
            Number[] stored = null;
            synchronized (ORIGINALS) { stored = ORIGINALS.get(v); }
            if (stored != null) v.setTextSize(TypedValue.COMPLEX_UNIT_PX, stored[1].floatValue());
        } catch (Throwable ignored) { /* best-effort */ }
    }

    /**
     * Applies every clock setting to one TextView, but only when Config.targetMatches accepts it.
     * Hiding sets GONE and returns at once, so the other properties keep their last values.
     * Otherwise the view is made visible again, the size is set or restored, letter spacing,
     * color, offset and alignment are applied, and the gradient goes on last.
     */
    private static void restyleClockView(TextView v) {
        if (v == null) return;
        if (!Config.targetMatches(v)) return;
        int size = Config.getInt("ls_clock_size", 0);
        String col = Config.get("ls_clock_color", "");
        if (Config.getBoolean("ls_clock_hide", false)) {
            v.setVisibility(View.GONE);
            return;
        }
        // Only GONE is undone here; a view that is INVISIBLE is left as it is.
        if (v.getVisibility() == View.GONE) v.setVisibility(View.VISIBLE);
        // snapshot the original color and size (once), before any write, so
        // clearing the color or the size reverts
        synchronized (ORIGINALS) {
            // Captured only on the first styling of each view and never updated afterwards;
            // entries disappear with their view because the map is weak.
            if (!ORIGINALS.containsKey(v))
                ORIGINALS.put(v, new Number[]{ v.getCurrentTextColor(), v.getTextSize() });
        }
        // size off → back to the captured size
        if (size <= 0) restoreStockSize(v);
        // letter spacing: slider is percent, setLetterSpacing takes em
        int spacing = Config.getInt("ls_clock_space", 0);
        // Example: a slider value of 5 gives 0.05 em; zero or negative values reset the spacing to
        // 0.
        float em = spacing / 100f;
        if (em > 0f) {
            v.setLetterSpacing(em);
        } else {
            v.setLetterSpacing(0f);
        }
        if (size > 0) {
            float sp = size;
            // Example: 48 sp with a scaled density of 3 sets 144 px, and the same pixel value is
            // written to the clock's public lastUnconstrainedTextSize field when it exists.
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
            try {
                // also update the clock view's own size field, where present
                float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                        v.getResources().getDisplayMetrics());
                // getField finds only public fields; when the field is absent the error is ignored
                // and only the text size changes.
                v.getClass().getField("lastUnconstrainedTextSize").setFloat(v, px);
            } catch (Throwable ignored) { }
        }
        Number[] base;
        synchronized (ORIGINALS) { base = ORIGINALS.get(v); }
        int color = parseColor(col);
        if (color == 0 && base != null) {
            // cleared color: restore the captured color
            v.setTextColor(base[0].intValue());
        }
        if (color != 0) {
            v.setTextColor(color);
            // the clock view keeps its own colors for lockscreen and doze
            try { Helpers.setIntField(v, "lockScreenColor", color); } catch (Throwable ignored) { }
            // Each field is written independently, so a clock that lacks one of them still
            // receives the other.
            try { Helpers.setIntField(v, "dozingColor", color); } catch (Throwable ignored) { }
        }
        // vertical offset in dp
        v.setTranslationY(Config.getInt("ls_clock_y", 0) * v.getResources().getDisplayMetrics().density);
        // horizontal alignment: shift by half the free space in the parent.
        // Center = no shift; parent unmeasured → no shift.
        String align = Config.get("ls_clock_align", "center").trim().toLowerCase();
        // Example: parent 1080 px wide and clock 600 px give half = 240, so "left" shifts by -240
        // and "right" by +240. Any other value, or a width of zero, gives no shift. The offset is
        // recomputed from the current widths on every call.
        float xShift = 0f;
        try {
            View parent = v.getParent() instanceof View ? (View) v.getParent() : null;
            if (parent != null && parent.getWidth() > 0 && v.getWidth() > 0) {
                float half = (parent.getWidth() - v.getWidth()) / 2f;
                if ("left".equals(align)) xShift = -half;
                else if ("right".equals(align)) xShift = half;
            }
        } catch (Throwable ignored) { /* unresolved width → keep center */ }
        v.setTranslationX(xShift);
        // per-section gradient
        ClockGradient.apply(v, "ls_clock");
    }

    // original [color, size] per clock view, captured on first style
    private static final Map<TextView, Number[]> ORIGINALS =
            new WeakHashMap<TextView, Number[]>();

    /** "#RRGGBB" / "RRGGBB" / "" → opaque ARGB int (0 = no color; a parsed color is opaque). */
    private static int parseColor(String hex) {
        // Example: "#3366CC" becomes 0x3366CC ORed with the opaque alpha, giving 0xFF3366CC; null,
        // empty or unparsable text yields 0.
        if (hex == null || hex.isEmpty()) return 0;
        try {
            long v = Long.parseLong(hex.replace("#", ""), 16);
            return (int) (v | 0xFF000000L);
        } catch (Throwable t) { return 0; }
    }

    /**
     * Treats 4 to 40 characters that contain a whole-word English weekday or month abbreviation as
     * a date. For example, "Tue, 5 Mar" matches, while "12:45" does not.
     */
    private static boolean looksLikeDate(CharSequence text) {
        if (text == null) return false;
        String s = text.toString();
        if (s.length() < 4 || s.length() > 40) return false;
        return s.matches(".*\\b(Mon|Tue|Wed|Thu|Fri|Sat|Sun|Jan|Feb|Mar|Apr|May|Jun|Jul|Aug|Sep|Oct|Nov|Dec)\\b.*");
    }

    /** Recursively restyle the clock's TextView(s). */
    private static void restyle(ViewGroup g) {
        // Each nested group is checked against Config.targetMatches on its own, and the settings
        // are read again at every level of recursion.
        if (g == null) return;
        if (!Config.targetMatches(g)) return;
        int size = Config.getInt("ls_clock_size", 0);
        String col = Config.get("ls_clock_color", "");
        boolean hide = Config.getBoolean("ls_clock_hide", false);
        int n = g.getChildCount();
        for (int i = 0; i < n; i++) {
            View c = g.getChildAt(i);
            if (c instanceof TextView) {
                TextView tv = (TextView) c;
                if (hide) {
                    tv.setVisibility(View.GONE);
                } else if (tv.getVisibility() == View.GONE) {
                    tv.setVisibility(View.VISIBLE);
                }
                // A child that looks like a date is hidden while ls_date_hide is on; every other
                // child TextView is styled, including one just hidden by ls_clock_hide.
                if (Config.getBoolean("ls_date_hide", false) && looksLikeDate(tv.getText())) {
                    tv.setVisibility(View.GONE);
                } else {
                    if (size > 0) tv.setTextSize(size);
                    // vertical offset in dp
                    tv.setTranslationY(Config.getInt("ls_clock_y", 0) * tv.getResources().getDisplayMetrics().density);
                    if (!col.isEmpty()) {
                        try {
                            // Same hex rule as parseColor. Bad hex leaves the current color, and
                            // the color is not recorded in ORIGINALS on this path.
                            tv.setTextColor((int) (Long.parseLong(col.replace("#", ""), 16) | 0xFF000000L));
                        } catch (Throwable ignored) { /* bad color: keep stock */ }
                    }
                    // per-section gradient on the TextView, not the group
                    ClockGradient.apply(tv, "ls_clock");
                }
            } else if (c instanceof ViewGroup) {
                // Recursion reaches clock TextViews nested at any depth below the hooked group.
                restyle((ViewGroup) c);
            }
        }
    }
}
