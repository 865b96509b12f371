/*
 * Restyles and repositions the system status-bar clock through method hooks, reading every option
 * from Config so a live config change can repaint it. hook() probes for three class families and
 * installs restyle hooks on each one it finds. Every clock TextView that restyleClock touches is
 * recorded in CLOCKS, and repaintAll, the tint hook and the draw diagnostics all work from that
 * set. Positioning works in two steps. First, the manager's position fields are overwritten before
 * its own updateResources runs. Then a retried pass on the clock's handler moves the view into the
 * chosen container. The captured manager and the APPLYING flag are shared between these steps.
 */
package com.dravozo.xposed;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.text.Layout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Status bar clock. Hooks the One UI clock classes and keeps a legacy fallback:
 *
 *  - One UI 8.5: PhoneStatusBarViewController.onViewAttached restyles the
 *    existing clock.
 *  - PhoneStatusBarClockManager: constructors / updateResources /
 *    updateQuickStarStyle restyle the clock; updateResources also receives the
 *    user's gravity selection, and the clock view is moved into the matching
 *    container once it is attached.
 *  - Legacy: com.android.systemui...Clock constructors and onAttachedToWindow.
 *
 * Honours: clock_hide (clock view GONE), clock_gravity (layout gravity and
 * container), clock_format (TextClock format strings), clock_size (sp),
 * clock_font_weight / clock_font_family (typeface), clock_date (prepend a date
 * to the format), clock_show_seconds, clock_color.
 */
public final class StatusBarClock {
    private static final String TAG = "clock";

    /** Hook priority used for all clock hooks. */
    private static final int PRIORITY_HIGHEST = 10000;

    /**
     * Tried in order by Compat.firstClass: the first legacy clock class found is the only one
     * hooked.
     */
    private static final String CLS_LEGACY = "com.android.systemui.statusbar.policy.Clock";
    private static final String CLS_LEGACY_ALT = "com.android.systemui.statusbar.phone.Clock";
    /** One UI 8.5 view controller; the clock is restyled when it is attached. */
    private static final String CLS_ONE_UI_85 = "com.android.systemui.statusbar.phone.PhoneStatusBarViewController";
    /**
     * Manager class whose instance owns the clock view, the left, middle and right containers and
     * the position enum fields.
     */
    private static final String CLS_ONE_UI_7 = "com.android.systemui.statusbar.phone.PhoneStatusBarClockManager";
    /**
     * The clock view class itself; it is hooked in hookClockPosition so the move runs once the
     * view is attached to a window.
     */
    private static final String CLS_CLOCK_VIEW = "com.android.systemui.statusbar.policy.QSClockIndicatorView";

    /**
     * Flipped once per process, so the clock-position status report is flushed at most one time,
     * whichever of reportApplied or applyPosition gets there first.
     */
    private static final AtomicBoolean POSITION_FLUSHED = new AtomicBoolean(false);
    /** Guards against re-entrant re-parenting of the clock view. */
    private static final AtomicBoolean APPLYING = new AtomicBoolean(false);

    /**
     * Weak keys, so a discarded clock view drops its entry; the stock values are captured only on
     * the first restyle of each view.
     */
    private static final Map<TextView, Number[]> ORIGINALS = new WeakHashMap<>(); // [0] color, [1] size in px
    /**
     * Every clock restyled so far, used as a set (the value is always TRUE); guarded by
     * synchronizing on the map itself.
     */
    private static final Map<TextView, Boolean> CLOCKS = new WeakHashMap<>();
    /** Clocks this module hid through clock_hide, used as a set like CLOCKS. */
    private static final Map<TextView, Boolean> HIDDEN = new WeakHashMap<>();

    /**
     * Returns null when at least one restyle path attached, otherwise an error message.
     * "principal" separates "no known class present" from "a class was present but none of its
     * members could be hooked". The optional tint hook is not counted in "hooks".
     */
    public static String hook(ClassLoader cl) {
        boolean principal = false;
        int hooks = 0;
        Class<?> oneUi7 = Compat.findClass(cl, CLS_ONE_UI_7);
        if (oneUi7 != null) {
            principal = true;
            if (hookOneUi7(oneUi7)) hooks++;
            if (hookClockPosition(oneUi7)) hooks++;
        }
        Class<?> oneUi85 = Compat.findClass(cl, CLS_ONE_UI_85);
        if (oneUi85 != null) {
            principal = true;
            if (hookOneUi85(oneUi85)) hooks++;
        }
        // The tint hook is opt-in and does not count as a hook path, so on its own it never makes
        // hook() report success. It goes on TextView, which declares setTextColor, since neither
        // the manager nor the controller is a text view.
        if (principal && Config.getBoolean("clock_tint_hook", false)) hookClockTint(TextView.class);

        if (Config.getBoolean("clock_debug", false)) hookClockDraw(cl);
        Class<?> legacy = Compat.firstClass(cl, CLS_LEGACY, CLS_LEGACY_ALT);
        if (legacy != null) {
            principal = true;
            if (hookLegacy(legacy)) hooks++;
        }

        // The live-config callback is registered only when some path can produce clocks;
        // repaintAll then restyles every view recorded in CLOCKS.
        if (hooks > 0) {
            Live.onConfig("clock", new Runnable() {
                @Override public void run() { repaintAll(); }
            });
            XLog.once("clock", "[DravoZo] status-bar clock: " + hooks + " hook path(s) active (live)");
            return null;
        }
        if (!principal) return Compat.missingClasses(CLS_ONE_UI_7, CLS_ONE_UI_85, CLS_LEGACY);
        return "clock class found but no hookable members";
    }

    /** {@code clock_debug}: log the canvas matrix and shader matrix once per
     *  known clock TextView when it draws. */
    private static void hookClockDraw(ClassLoader cl) {
        try {
            // Loaded without initialization through the supplied loader; onDraw is hooked on the
            // base TextView, so it fires for every text view, and the CLOCKS check below filters
            // it down to the clocks.
            Class<?> tv = Class.forName("android.widget.TextView", false, cl);
            Xp.hookAllMethods(tv, "onDraw", new MethodHook() {
                @Override protected void beforeHookedMethod(HookParam p) {
                    try {
                        if (!(p.thisObject instanceof TextView)) return;
                        TextView v = (TextView) p.thisObject;
                        boolean isClock;
                        // A quick membership check under the CLOCKS lock; drawing of any
                        // unrecorded view returns here before any allocation.
                        synchronized (CLOCKS) { isClock = CLOCKS.containsKey(v); }
                        if (!isClock) return;
                        android.graphics.Canvas c = (android.graphics.Canvas) p.args[0];
                        // Matrix value indices 0, 2, 4 and 5 are scale-x, translate-x, scale-y and
                        // translate-y, so the log shows only the scale and translation parts.
                        float[] cm = new float[9]; c.getMatrix().getValues(cm);
                        android.graphics.Shader sh = v.getPaint().getShader();
                        String sm = "none";
                        float[] sv = new float[9];
                        if (sh != null) {
                            Matrix lm = new Matrix();
                            // getLocalMatrix returns false when the shader has no local matrix
                            // set; that case is logged as "identity" rather than as the
                            // zero-filled array.
                            if (sh.getLocalMatrix(lm)) { lm.getValues(sv); sm = sv[0] + "," + sv[2] + "," + sv[4] + "," + sv[5]; }
                            else sm = "identity";
                        }
                        CharSequence txt = v.getText();
                        StringBuilder sb = new StringBuilder("[DravoZo] clock draw");
                        sb.append(" view=").append(v.getWidth()).append('x').append(v.getHeight())
                          .append(" scrollX=").append(v.getScrollX())
                          .append(" pad=").append(v.getCompoundPaddingLeft()).append('/').append(v.getCompoundPaddingRight())
                          .append(" gravity=").append(v.getGravity())
                          .append(" textSize=").append(v.getTextSize())
                          .append(" textW=").append((int) Math.ceil(v.getPaint().measureText(String.valueOf(txt))))
                          .append(" shader=").append(sh != null)
                          .append(" canvas=").append(cm[0]).append(',').append(cm[2]).append(',').append(cm[4]).append(',').append(cm[5])
                          .append(" shaderM=").append(sm);
                        // The key includes the view's identity hash, so each distinct clock view
                        // is logged once rather than once per frame.
                        XLog.once("clock-draw-" + System.identityHashCode(v), sb.toString());
                    } catch (Throwable ignored) {}
                }
            });
            XLog.once("clock-draw-hook", "[DravoZo] clock draw diagnostics installed (clock_debug)");
        } catch (Throwable t) { XLog.error("clock-draw-hook", "clock draw hook failed", t); }
    }

    private static boolean hookOneUi85(Class<?> cls) {
        MethodHook attach = new MethodHook(PRIORITY_HIGHEST) {
            @Override protected void afterHookedMethod(HookParam p) {
                try {
                    // Tries these names in order, and the first one that resolves decides the
                    // result; a null value stops the search without trying later names.
                    TextView clock = (TextView) getField(p.thisObject, "clock", "mClockView", "mLeftClock");
                    if (clock == null) return;
                    restyleClock(clock);
                    XLog.once("clock-restyle-85", "[DravoZo] clock restyled (One UI 8.5)");
                } catch (Throwable t) { XLog.error("clock-85", "clock hook error", t); }
            }
        };
        boolean ok = false;
        // onViewAttached is the only hooked member, so this path restyles only when the controller
        // attaches; later changes come through live config or other paths.
        ok |= Compat.attached(Xp.hookAllMethods(cls, "onViewAttached", attach));
        return ok;
    }

    /** Find the clock view: first by known field names, then by any TextView
     *  field in the class hierarchy whose text looks like a time (contains ':'). */
    private static TextView findClockView(Object controller) {
        try {
            // Each name is tried independently through getField; a name whose field exists but
            // holds a non-TextView is skipped, and the next name is tried.
            String[] names = {"mClockView", "mClock", "mTextView", "clock",
                    "mLeftClock", "mRightClock", "mCenterClock"};
            for (String n : names) {
                Object value = getField(controller, n);
                if (value instanceof TextView) return (TextView) value;
            }
            // Walks declared fields up to, but not including, Object, making private fields of
            // superclasses reachable too.
            for (Class<?> k = controller.getClass(); k != null && k != Object.class;
                    k = k.getSuperclass()) {
                for (java.lang.reflect.Field f : k.getDeclaredFields()) {
                    if (!TextView.class.isAssignableFrom(f.getType())) continue;
                    f.setAccessible(true);
                    Object value = f.get(controller);
                    if (value instanceof TextView) {
                        CharSequence ft = ((TextView) value).getText();
                        // Requires at least four characters and a ':' after the first character:
                        // "12:30" matches, while ":30" or "1:2" do not. The first matching field
                        // in declaration order wins.
                        if (ft != null && ft.length() >= 4 && ft.toString().indexOf(':') > 0) {
                            return (TextView) value;
                        }
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private static boolean hookOneUi7(Class<?> cls) {
        MethodHook hook = new MethodHook(PRIORITY_HIGHEST) {
            @Override protected void afterHookedMethod(HookParam p) {
                try {
                    // Unlike the 8.5 path, the view is located by name and then by a text
                    // heuristic, because the same hook runs on constructors, where fields may
                    // still be unset.
                    TextView clock = findClockView(p.thisObject);
                    if (clock == null) return;
                    restyleClock(clock);
                    XLog.once("clock-restyle-7", "[DravoZo] clock restyled (One UI 7)");
                } catch (Throwable t) { XLog.error("clock-7", "clock7 err", t); }
            }
        };
        boolean ok = false;
        // All three attachments are tried even if an earlier one fails; the path counts as active
        // if any one of them attached.
        ok |= Compat.attached(Xp.hookAllConstructors(cls, hook));
        ok |= Compat.attached(Xp.hookAllMethods(cls, "updateResources", hook));
        ok |= Compat.attached(Xp.hookAllMethods(cls, "updateQuickStarStyle", hook));
        return ok;
    }

    // ---- clock position ---------------------------------------------------
    // Manager instance captured at construction; used by the posted position
    // pass once the clock view is attached.
    private static volatile Object clockManager = null;

    private static final String F_LEFT = "mLeftContainer";
    private static final String F_MIDDLE = "mMiddleContainer";
    private static final String F_RIGHT = "mRightContainer";
    private static final String CLS_POSITION_ENUM = "com.android.systemui.statusbar.phone.PhoneStatusBarClockManager$POSITION";

    /** Install the clock-position hooks on PhoneStatusBarClockManager.
     *  Captures the manager instance at construction; before updateResources()
     *  runs, the POSITION fields are set from clock_gravity, and afterwards the
     *  result is reported. When the clock view attaches, it is moved into the
     *  chosen container and restyled.
     *
     *  Best-effort: if the members are missing the hook is skipped (logged). */
    private static boolean hookClockPosition(Class<?> cls) {
        // Only stores the instance; the last constructed manager wins, and applyAttempt polls this
        // field until it is set.
        boolean ctor = Compat.attached(Xp.hookAllConstructors(cls, new MethodHook(PRIORITY_HIGHEST) {
            @Override protected void afterHookedMethod(HookParam p) {
                clockManager = p.thisObject;
            }
        }));
        // The before hook also fires when applyPosition calls updateResources itself, so the
        // forced position is rewritten on every run. The after hook then reports whether the clock
        // is in the expected container.
        boolean resources = Compat.attached(Xp.hookAllMethods(cls, "updateResources", new MethodHook(PRIORITY_HIGHEST) {
            @Override protected void beforeHookedMethod(HookParam p) {
                forceClockFields(p.thisObject, Config.get("clock_gravity", "left"));
            }
            @Override protected void afterHookedMethod(HookParam p) {
                reportApplied(p.thisObject);
            }
        }));
        // The clock view itself: position and restyle once it is attached.
        Class<?> qsClock = Compat.findClass(cls.getClassLoader(), CLS_CLOCK_VIEW);
        // Stays false when the clock view class is absent; the constructor and updateResources
        // hooks alone still count as installed.
        boolean attach = false;
        if (qsClock != null) {
            attach = Compat.attached(Xp.hookAllMethods(qsClock, "onAttachedToWindow", new MethodHook(PRIORITY_HIGHEST) {
                @Override protected void afterHookedMethod(HookParam p) {
                    if (!(p.thisObject instanceof TextView)) return;
                    TextView clock = (TextView) p.thisObject;
                    // The move is started through a delayed post, and the restyle is repeated at
                    // 800 and 2400 ms after attachment. Styling applied before those times is
                    // therefore applied again.
                    scheduleApply(clock);
                    restyleSoon(clock, 800);
                    restyleSoon(clock, 2400);
                }
            }));
        }
        // A non-short-circuit OR, although every operand is already evaluated above.
        boolean ok = ctor | resources | attach;

        StatusReport.record("clock_position", ok ? "INSTALLED" : "SKIPPED",
                ok ? "updateResources" + (attach ? " + clock.onAttachedToWindow" : "")
                        : "updateResources not found");
        if (ok) XLog.once("clock-position", "[DravoZo] clock position hook installed (One UI 8.5): updateResources="
                + resources + " attach=" + attach);
        return ok;
    }

    /** Re-apply the clock styling a while after the attach pass. */
    private static void restyleSoon(final TextView clock, long delay) {
        try {
            // Runs on the view's own handler, so the restyle happens on the thread that owns the
            // view; if posting throws, the delayed pass is dropped silently.
            clock.postDelayed(new Runnable() {
                @Override public void run() {
                    try { restyleClock(clock); } catch (Throwable t) {
                        XLog.error("clock-color", "delayed restyle failed", t);
                    }
                }
            }, delay);
        } catch (Throwable ignored) {}
    }

    /** Kick-off for the position move when the clock view is attached. Posted
     *  to the view's own looper. */
    private static void scheduleApply(TextView clock) {
        // Attempt 0 uses the shorter 300 ms delay; later attempts wait 500 ms.
        applyAttempt(clock, 0);
    }

    /** Main-thread continuation for {@link #scheduleApply}. Retries up to
     *  {@link #MAX_ATTEMPTS} if the manager isn't captured yet or the position
     *  could not be applied. */
    private static final int MAX_ATTEMPTS = 40;
    /**
     * Each attempt posts the next one, so there is never more than one pending per call chain.
     * With attempts 0 to 40, the longest chain is 300 + 40 × 500 = 20300 ms before it gives up.
     */
    private static void applyAttempt(final TextView clock, final int attempt) {
        if (clock == null) return;
        clock.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    Object m = clockManager;
                    if (m == null) {
                        XLog.once("clock-position-nomanager", "[DravoZo] clock position: manager not captured yet");
                        // A missing manager consumes an attempt just like a failed apply does, so
                        // both kinds of wait share the same 40-retry budget.
                        if (attempt < MAX_ATTEMPTS) applyAttempt(clock, attempt + 1);
                        return;
                    }
                    // Retries only while applyPosition returns false; a true result ends the
                    // chain.
                    if (!applyPosition(m, clock) && attempt < MAX_ATTEMPTS) {
                        applyAttempt(clock, attempt + 1);
                    }
                } catch (Throwable t) { XLog.error("clock-position", "clock position err (posted)", t); }
            }
        }, attempt == 0 ? 300L : 500L);
    }

    /** Re-parent the clock into the container the user picked and re-apply the
     *  styling. Returns false (caller retries) when the chosen container is
     *  not found or the manager/clock is gone. Scoped to the configured targets. */
    private static boolean applyPosition(Object m, TextView clock) {
        if (m == null || clock == null) return false;
        // A clock outside the configured targets returns false, so its chain keeps retrying until
        // the attempts run out.
        if (!Config.targetMatches(clock)) return false;
        String gravity = Config.get("clock_gravity", "left");
        String field = containerField(gravity);
        Object o = getField(m, field);
        if (!(o instanceof ViewGroup)) {
            StatusReport.record("clock_position", "SKIPPED", field + " not found");
            return false;
        }
        ViewGroup dst = (ViewGroup) o;
        // Rewrites the manager's position fields and reruns its updateResources, letting the
        // manager's own layout logic act on the forced position before the manual move below.
        if (forceClockFields(m, gravity)) {
            try { Helpers.callMethod(m, "updateResources"); } catch (Throwable t) {
                XLog.error("clock-position-call", "updateResources() unavailable", t);
            }
        }

        // If another move is in progress, nothing is moved here; the result is simply whether the
        // clock already sits in the destination, which decides whether the caller retries.
        if (!APPLYING.compareAndSet(false, true)) return clock.getParent() == dst;
        try {
            // Detaches from the old parent first, because addView requires a view without a
            // parent; when the clock is already in place, only visibility and styling are
            // refreshed.
            if (clock.getParent() != dst) {
                ViewGroup old = (clock.getParent() instanceof ViewGroup)
                        ? (ViewGroup) clock.getParent() : null;
                if (old != null) old.removeView(clock);
                dst.addView(clock);
            }
            // The destination may have been hidden by an earlier hideEmptyContainers pass made
            // under another gravity, so it is made visible again here.
            dst.setVisibility(View.VISIBLE);
            hideEmptyContainers(m, dst);
        } finally {
            APPLYING.set(false);
        }

        restyleClock(clock);

        StatusReport.record("clock_position", "INSTALLED",
                "gravity=" + gravity + " -> " + field);
        XLog.once("clock-position-applied-" + gravity,
                "[DravoZo] clock position applied: " + gravity + " (" + field + ")");
        flushPositionReport(clock);
        return true;
    }

    /** Override Samsung's selected POSITION before updateResources(), keeping
     *  the Samsung method body intact. */
    private static boolean forceClockFields(Object m, String gravity) {
        if (m == null) return false;
        try {
            // Any gravity other than left, start, right or end maps to MIDDLE, matching
            // containerField and parseGravity.
            String name = "MIDDLE";
            if ("left".equals(gravity) || "start".equals(gravity)) name = "LEFT";
            else if ("right".equals(gravity) || "end".equals(gravity)) name = "RIGHT";
            // The enum is loaded through the manager's own class loader, and the constant is read
            // as a static field named LEFT, RIGHT or MIDDLE.
            Class<?> pos = Class.forName(CLS_POSITION_ENUM, false, m.getClass().getClassLoader());
            Object value = pos.getField(name).get(null);
            Helpers.setObjectField(m, "mClockPosition", value);
            // Both fields are written together; if either write throws, the method logs and
            // returns false, so applyPosition skips the updateResources call.
            Helpers.setBooleanField(m, "mIsChangedClockPosition", true);
            return true;
        } catch (Throwable t) {
            XLog.error("clock-position-force", "cannot set clock position fields", t);
            return false;
        }
    }

    /**
     * Read-only check run after updateResources. It records INSTALLED only when the clock's
     * current parent is the container chosen by the current clock_gravity.
     */
    private static void reportApplied(Object m) {
        if (m == null) return;
        try {
            TextView clock = (TextView) getField(m, "mClockView", "mClock", "mTextView");
            if (clock == null) return;
            String field = containerField(Config.get("clock_gravity", "left"));
            Object container = getField(m, field);
            // False when the container field is missing or is not a ViewGroup, as well as when the
            // clock sits elsewhere.
            boolean moved = container instanceof ViewGroup && clock.getParent() == container;
            StatusReport.record("clock_position", moved ? "INSTALLED" : "SKIPPED",
                    "updateResources -> " + (moved ? "clock in " + field : "clock NOT in " + field));
            XLog.once("clock-position-resources",
                    "[DravoZo] clock position: updateResources ran, in " + field + "=" + moved);
            flushPositionReport(clock);
        } catch (Throwable t) {
            XLog.error("clock-position-report", "clock position report err", t);
        }
    }

    private static void flushPositionReport(View clock) {
        // The context is read here, but the flush itself runs in a post to the clock's handler,
        // after the current pass has finished.
        if (!POSITION_FLUSHED.compareAndSet(false, true)) return;
        try {
            final Context ctx = clock.getContext();
            clock.post(new Runnable() { @Override public void run() {
                try { StatusReport.flush(ctx, "clock-position"); } catch (Throwable ignored) {}
            } });
        } catch (Throwable ignored) {}
    }

    /**
     * Maps gravity words to container field names; unknown or empty values fall back to the middle
     * container.
     */
    private static String containerField(String gravity) {
        if ("left".equals(gravity) || "start".equals(gravity)) return F_LEFT;
        if ("right".equals(gravity) || "end".equals(gravity)) return F_RIGHT;
        return F_MIDDLE;
    }

    /** Hide every other container that is now empty (children-count 0) so it
     *  doesn't reserve a blank gap in the layout. */
    private static void hideEmptyContainers(Object m, ViewGroup dst) {
        // Only hides containers; a container hidden here stays GONE until a later pass picks it as
        // the destination.
        String[] all = {F_LEFT, F_MIDDLE, F_RIGHT};
        for (String f : all) {
            Object c = getField(m, f);
            if (!(c instanceof ViewGroup)) continue;
            ViewGroup vg = (ViewGroup) c;
            if (vg == dst) continue;
            // A non-destination container that still has other children stays visible.
            if (vg.getChildCount() <= 0) vg.setVisibility(View.GONE);
        }
    }

    // ---- legacy --------------------------------------------------------------
    private static boolean hookLegacy(Class<?> cls) {
        MethodHook hook = new MethodHook(PRIORITY_HIGHEST) {
            @Override protected void afterHookedMethod(HookParam p) {
                try {
                    if (!(p.thisObject instanceof TextView)) return;
                    restyleClock((TextView) p.thisObject);
                    XLog.once("clock-restyle-legacy", "[DravoZo] clock restyled (legacy TextView path)");
                } catch (Throwable t) {
                    XLog.error("clock-legacy", "legacy clock err", t);
                }
            }
        };
        boolean ok = Compat.attached(Xp.hookAllConstructors(cls, hook));
        // onAttachedToWindow is hooked only when this class declares it itself, so the hook stays
        // on this class's own method.
        if (Compat.declares(cls, "onAttachedToWindow")) {
            ok |= Compat.attached(Xp.hookAllMethods(cls, "onAttachedToWindow", hook));
        }
        return ok;
    }

    // ---- live restyle: repaint the known clocks on config change ----
    private static void repaintAll() {
        java.util.List<TextView> snaps;
        // Copies the keys under the lock, so restyleClock, which also locks CLOCKS, can run for
        // each view without holding the lock throughout.
        synchronized (CLOCKS) { snaps = new java.util.ArrayList<TextView>(CLOCKS.keySet()); }
        for (TextView v : snaps) { if (v != null) { try { restyleClock(v); } catch (Throwable ignored) {} } }
    }

    // ---- restyle ---------------------------------------------------------------
    /** Restore the captured stock text size when no size override is set. */
    private static void restoreStockSize(TextView clock) {
        try {
            Number[] o;
            synchronized (ORIGINALS) { o = ORIGINALS.get(clock); }
            if (o == null) return;
            // Uses pixel units because the stored size came from getTextSize, which reports
            // pixels.
            clock.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, o[1].floatValue());
            clock.requestLayout();
        } catch (Throwable ignored) {}
    }

    // ---- clock_color reliability --------------------------------------------
    /** Set while the gradient is being applied, so the setTextColor hook
     *  (which re-applies the gradient after Samsung's own color writes) does
     *  not re-enter. */
    static final ThreadLocal<Boolean> GRADIENT_PAINTING = new ThreadLocal<>();

    private static void hookClockTint(Class<?> cls) {
        if (cls == null) return;
        try {
            // Runs after every setTextColor on the given class; only recorded clocks are affected,
            // and the gradient is re-applied after the new color is set.
            Xp.hookAllMethods(cls, "setTextColor", new MethodHook() {
                @Override protected void afterHookedMethod(HookParam p) {
                    try {
                        if (Boolean.TRUE.equals(GRADIENT_PAINTING.get())) return;
                        if (!(p.thisObject instanceof TextView)) return;
                        TextView clock = (TextView) p.thisObject;
                        synchronized (CLOCKS) { if (!CLOCKS.containsKey(clock)) return; }
                        GRADIENT_PAINTING.set(Boolean.TRUE);
                        try { ClockGradient.apply(clock, "clock"); }
                        finally { GRADIENT_PAINTING.remove(); }
                    } catch (Throwable ignored) {}
                }
            });
            XLog.once("clock-tint-hook", "[DravoZo] clock tint hook installed");
        } catch (Throwable t) {
            XLog.error("clock-tint-hook", "clock tint hook failed", t);
        }
    }

    /**
     * Applies every option to one view in a fixed order: registration, hide, gravity, capture of
     * stock values, color, size, gradient, typeface, then the seconds ticker or TextClock formats.
     * Safe to call repeatedly on the same view.
     */
    private static void restyleClock(TextView clock) {
        if (clock == null) return;
        if (!Config.targetMatches(clock)) return;
        // The view is registered before the hide check, so a hidden clock is still reached by
        // repaintAll and the tint hook on later config changes.
        synchronized (CLOCKS) { CLOCKS.put(clock, Boolean.TRUE); }

        // Returns right after hiding; nothing else is applied to a hidden clock. A clock hidden
        // here is shown again once clock_hide is off.
        if (Config.getBoolean("clock_hide", false)) {
            synchronized (HIDDEN) { HIDDEN.put(clock, Boolean.TRUE); }
            clock.setVisibility(View.GONE);
            return;
        }
        synchronized (HIDDEN) { if (HIDDEN.remove(clock) != null) clock.setVisibility(View.VISIBLE); }

        // gravity
        int g = parseGravity(Config.get("clock_gravity", "left"));
        // Runs on every restyle, so gravity set here follows clock_gravity without waiting for the
        // position pass.
        setClockGravity(clock, g);

        // capture originals
        synchronized (ORIGINALS) {
            // Captured before any color or size is written, so the stored pair is the stock value;
            // later restyles keep the first capture.
            if (!ORIGINALS.containsKey(clock)) {
                ORIGINALS.put(clock, new Number[]{ clock.getCurrentTextColor(), clock.getTextSize() });
            }
        }
        Number[] orig;
        synchronized (ORIGINALS) { orig = ORIGINALS.get(clock); }

        // color: configured color, else the captured stock color
        String col = Config.get("clock_color", "");
        int c = parseColor(col);
        // parseColor always forces full alpha, so a parsed color can never equal NO_COLOR (whose
        // alpha byte is 0x80). Any value that fails hex parsing takes the fallback instead.
        if (c != NO_COLOR) {
            clock.setTextColor(ColorGuard.ink(c));
        } else if (orig != null) {
            clock.setTextColor(ColorGuard.ink(orig[0].intValue()));
        }

        int csz = Config.getInt("clock_size", 0); // desired sp
        // A size of zero or below means no override, so the stock pixel size is restored.
        if (csz > 0) {
            // Fit the desired size into the current box, then widen the box
            // when the text still does not fit.
            float targetSp = csz;
            try {
                CharSequence tx = clock.getText();
                // Text width available inside the compound padding; zero before layout, in which
                // case no fitting is attempted and the configured size is used as is.
                int boxW = clock.getWidth() - clock.getCompoundPaddingLeft()
                        - clock.getCompoundPaddingRight();
                if (tx != null && tx.length() > 0 && boxW > 0) {
                    clock.setTextSize(targetSp);
                    float want = Layout.getDesiredWidth(tx, clock.getPaint());
                    if (want > boxW) {
                        // Scales the size by the fraction of the box the text actually needs, with
                        // a floor of 8. Example: size 14, box 100 px, desired width 140 px gives
                        // max(8, 14 × 100 / 140) = 10.
                        targetSp = Math.max(8f, targetSp * boxW / want);
                        XLog.once("clock-size-clamp", "[DravoZo] clock size " + csz
                                + " clamped to " + targetSp + " (box=" + boxW + " want=" + want + ")");
                    }
                }
            } catch (Throwable ignored) {}
            // setTextSize(float) interprets its argument in scaled-pixel units, the same units
            // used while fitting above.
            clock.setTextSize(targetSp);
            try {
                CharSequence tx = clock.getText();
                if (tx != null && tx.length() > 0) {
                    float want = Layout.getDesiredWidth(tx, clock.getPaint());
                    int pad = clock.getCompoundPaddingLeft() + clock.getCompoundPaddingRight();
                    // Required width is the text width rounded up, plus the compound padding, plus
                    // 2 px. Example: width 61.3, padding 4 gives 62 + 4 + 2 = 68. The minimum
                    // width is raised only when the view has been laid out and is narrower than
                    // that.
                    int need = (int) Math.ceil(want) + pad + 2;
                    if (clock.getWidth() > 0 && need > clock.getWidth()) clock.setMinWidth(need);
                }
            } catch (Throwable ignored) {}
            clock.requestLayout();
            clock.invalidate();
        } else {
            restoreStockSize(clock);
        }

        // Apply the configured gradient to the clock text.
        ClockGradient.apply(clock, "clock");

        // font weight / family
        String w = Config.get("clock_font_weight", "");
        String ff = Config.get("clock_font_family", "");
        // With both options empty the typeface is left untouched, so the stock font is kept.
        if (!w.isEmpty() || !ff.isEmpty()) {
            int style = Typeface.NORMAL;
            if ("bold".equals(w)) style = Typeface.BOLD;
            else if ("italic".equals(w)) style = Typeface.ITALIC;

            Typeface tf;
            // The family is checked first, so "light" applies only with no monospace or serif
            // family, and it always uses NORMAL style. Weight "light" with family "serif" yields
            // serif NORMAL.
            if ("monospace".equals(ff)) tf = Typeface.create(Typeface.MONOSPACE, style);
            else if ("serif".equals(ff)) tf = Typeface.create(Typeface.SERIF, style);
            else if ("light".equals(w)) tf = Typeface.create("sans-serif-light", Typeface.NORMAL);
            else tf = Typeface.create(Typeface.DEFAULT, style);
            clock.setTypeface(tf);
        }

        // Called on every restyle of a non-TextClock view; startSecondsTicker cancels any previous
        // ticker first, so repeated restyles do not stack tickers.
        if (!(clock instanceof android.widget.TextClock)) {
            startSecondsTicker(clock);
            return; // not a TextClock: seconds come from the manual ticker
        }
        android.widget.TextClock tc = (android.widget.TextClock) clock;

        // clock_format: TextClock format strings (12h / 24h / both)
        String fmt12 = "", fmt24 = "";
        String cf = Config.get("clock_format", "");
        boolean date = Config.getBoolean("clock_date", false);
        boolean sec = Config.getBoolean("clock_show_seconds", false);
        // The date option takes precedence over clock_format and sets both patterns; with no
        // option set, the view's existing formats are left as they are.
        if (date) {
            // Date prefix before the time pattern.
            fmt12 = sec ? "EEE d MMM h:mm:ss" : "EEE d MMM h:mm";
            fmt24 = sec ? "EEE d MMM HH:mm:ss" : "EEE d MMM HH:mm";
            tc.setFormat12Hour(fmt12);
            tc.setFormat24Hour(fmt24);
        } else if ("12h".equals(cf)) {
            fmt12 = sec ? "h:mm:ss" : "h:mm";
            tc.setFormat12Hour(fmt12);
        } else if ("24h".equals(cf)) {
            fmt24 = sec ? "HH:mm:ss" : "HH:mm";
            tc.setFormat24Hour(fmt24);
        } else if (sec) {
            fmt12 = "h:mm:ss";
            fmt24 = "HH:mm:ss";
            tc.setFormat12Hour(fmt12);
            tc.setFormat24Hour(fmt24);
        }
    }

    // ---- show seconds -----------------------------------------------------
    // A clock view that is not an android.widget.TextClock cannot take a
    // seconds format; instead tick the label at 1 Hz on the view's own handler
    // and redraw via setText().
    private static final java.util.Map<TextView, Runnable> TICKERS =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<TextView, Runnable>());
    private static boolean secondsWarned = false;

    /**
     * Cancels any ticker registered for this view before checking the option, so turning
     * clock_show_seconds off stops the ticking at the next restyle.
     */
    private static void startSecondsTicker(final TextView clock) {
        Runnable old;
        synchronized (TICKERS) { old = TICKERS.remove(clock); }
        if (old != null) clock.removeCallbacks(old);
        if (!Config.getBoolean("clock_show_seconds", false)) return;
        // A one-element array lets the anonymous Runnable refer to itself when it reposts. It holds
        // the clock weakly, so its TICKERS entry can go with a discarded view.
        final java.lang.Runnable[] tick = new java.lang.Runnable[1];
        final java.lang.ref.WeakReference<TextView> ref = new java.lang.ref.WeakReference<>(clock);
        tick[0] = new java.lang.Runnable() {
            @Override public void run() {
                final TextView clock = ref.get();
                if (clock == null) return;
                try {
                    String cf = Config.get("clock_format", "");
                    // An explicit "24h" or "12h" wins; with any other value, the device's 24-hour
                    // setting decides.
                    boolean is24 = "24h".equals(cf)
                            || (!"12h".equals(cf)
                                && android.text.format.DateFormat.is24HourFormat(clock.getContext()));
                    String p = is24 ? "HH:mm:ss" : "h:mm:ss";
                    if (Config.getBoolean("clock_date", false)) p = "EEE d MMM " + p;
                    clock.setText(new java.text.SimpleDateFormat(p, java.util.Locale.getDefault())
                            .format(new java.util.Date()));
                } catch (Throwable ignored) {}
                if (tick[0] == null) return;
                // Aims at the next whole second, but never sooner than 120 ms. At 950 ms past the
                // second, the computed 50 ms becomes 120; at exactly 0 ms past, it waits a full
                // 1000 ms.
                long ms = 1000L - (System.currentTimeMillis() % 1000L);
                clock.postDelayed(tick[0], Math.max(120L, ms));
            }
        };
        synchronized (TICKERS) { TICKERS.put(clock, tick[0]); }
        clock.post(tick[0]);
        if (!secondsWarned) {
            secondsWarned = true;
            XLog.once("clock-seconds", "[DravoZo] clock_show_seconds: ticking the One UI clock view");
        }
    }

    /**
     * Left and right keep vertical centering; every other value, including unknown ones, centers
     * on both axes.
     */
    private static int parseGravity(String st) {
        if ("left".equals(st) || "start".equals(st)) return Gravity.LEFT | Gravity.CENTER_VERTICAL;
        if ("right".equals(st) || "end".equals(st)) return Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        return Gravity.CENTER;
    }

    /**
     * Sentinel meaning "no configured color"; its alpha byte is 0x80, which parseColor's forced
     * full alpha can never produce.
     */
    private static final int NO_COLOR = Integer.MIN_VALUE;

    private static int parseColor(String s) {
        try {
            // Strips any '#' and parses the rest as hex, then forces alpha to 0xFF. "#12ab34"
            // gives 0xFF12AB34, and "#8012ab34" also gives 0xFF12AB34. Input that does not parse
            // lands in the catch.
            long v = Long.parseLong(s.replace("#", ""), 16);
            return (int) (v | 0xFF000000L); // full alpha
        } catch (Throwable t) {
            return NO_COLOR;
        }
    }

    // ---- field access ------------------------------------------------------------
    private static Object getField(Object holder, String... names) {
        // Tries the names in order. The first lookup that does not throw is returned, even when
        // its value is null; null is returned only when every lookup throws.
        for (String n : names) {
            try { return Helpers.getObjectField(holder, n); }
            catch (Throwable ignored) {}
        }
        return null;
    }

    private static void setClockGravity(View clock, int gravity) {
        if (clock == null) return;
        android.view.ViewGroup.LayoutParams lp = clock.getLayoutParams();
        if (lp == null) return;
        
        // Only linear, frame and relative layout params get a gravity or rules; for any other
        // type, just the height and text settings below are applied.
        if (lp instanceof android.widget.LinearLayout.LayoutParams) {
            ((android.widget.LinearLayout.LayoutParams)lp).gravity = gravity;
        } else if (lp instanceof android.widget.FrameLayout.LayoutParams) {
            ((android.widget.FrameLayout.LayoutParams)lp).gravity = gravity;
        } else if (lp instanceof android.widget.RelativeLayout.LayoutParams) {
            android.widget.RelativeLayout.LayoutParams rp = (android.widget.RelativeLayout.LayoutParams)lp;
            // The relative rules match only the exact values produced by parseGravity; the
            // horizontal rules of an earlier call are removed first.
            rp.removeRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
            rp.removeRule(android.widget.RelativeLayout.ALIGN_PARENT_START);
            rp.removeRule(android.widget.RelativeLayout.ALIGN_PARENT_END);
            if (gravity == (Gravity.LEFT | Gravity.CENTER_VERTICAL)) {
                rp.addRule(android.widget.RelativeLayout.CENTER_VERTICAL);
                rp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_START);
            } else if (gravity == Gravity.CENTER) {
                rp.addRule(android.widget.RelativeLayout.CENTER_IN_PARENT);
            } else if (gravity == (Gravity.RIGHT | Gravity.CENTER_VERTICAL)) {
                rp.addRule(android.widget.RelativeLayout.CENTER_VERTICAL);
                rp.addRule(android.widget.RelativeLayout.ALIGN_PARENT_END);
            }
        }
        
        // Wrap-content height, no font padding and centered text are applied whatever the gravity;
        // setLayoutParams makes the parent take the changed params.
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        clock.setLayoutParams(lp);
        if (clock instanceof android.widget.TextView) {
            ((android.widget.TextView) clock).setIncludeFontPadding(false);
            ((android.widget.TextView) clock).setGravity(Gravity.CENTER);
        }
        clock.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        clock.requestLayout();
    }

    private StatusBarClock() {}
}
