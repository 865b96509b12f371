/*
 * Rejects touch sequences on navigation-bar views that begin near the left or right screen edge,
 * by running a check before every ViewGroup.dispatchTouchEvent. The check filters on the config
 * flag, the argument type and the class name. On ACTION_DOWN it compares the touch X against a
 * band in dp scaled by display density. An edge DOWN supplies true as the dispatch result and
 * records the view in the shared BLOCKED map. The matching ACTION_UP or ACTION_CANCEL finds that
 * view, removes it and is answered with true as well, so BLOCKED is what pairs the two events.
 */
package com.dravozo.xposed;

import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Edge Gesture Guard — rejects navigation-bar touches that start within a
 * configurable band of the left/right screen edge.
 *
 * HOW IT WORKS
 * ------------
 * Hooks {@code ViewGroup.dispatchTouchEvent} at priority 10 000.  When the
 * view's class name contains {@code NavigationBar} and the
 * {@code edge_guard} flag is on:
 *
 *   • {@code ACTION_DOWN} whose X is within {@code edge_guard_dp} dp of the
 *     screen's left or right edge → {@code param.setResult(true)} (consumed)
 *     and the view is recorded in {@link #BLOCKED}.
 *
 *   • {@code ACTION_UP | ACTION_CANCEL} for a view present in {@link #BLOCKED}
 *     → {@code param.setResult(true)} and the entry is removed.
 *
 *   • Everything else on a non-blocked view passes through unmodified.
 *
 * CONFIG KEYS
 * -----------
 *   edge_guard        boolean, default false — master on/off switch
 *   edge_guard_dp     int dp,  default 12    — band width in density-pixels
 *
 * SAFETY
 * ------
 *   • Whole hook is isolated in a try/catch; any unexpected exception leaves
 *     normal nav-bar touch processing intact (fail open).
 *   • {@link #BLOCKED} is a {@link WeakHashMap} so entries are GC'd when the
 *     view is collected.
 *   • The class-name guard {@code name.indexOf("NavigationBar") < 0} skips
 *     every other view in the hierarchy early.
 */
public final class EdgeGuard {

    /**
     * Private constructor: only the static members are ever used.
     */
    private EdgeGuard() {}

    /**
     * Takes the attach result, so after a failed attach it is still false and a later hook() call
     * tries again.
     */
    private static volatile boolean hooked;

    /**
     * Tracks DOWN events we chose to consume so we can consume their matching
     * UP/CANCEL without re-running the edge-zone check.
     * WeakHashMap: entries vanish automatically when the key View is collected.
     */
    private static final Map<View, Boolean> BLOCKED = new WeakHashMap<View, Boolean>();

    /**
     * Installs the hook on {@code ViewGroup.dispatchTouchEvent}.
     *
     * @param cl the target app's ClassLoader (unused)
     * @return null on success; a short failure reason string otherwise
     */
    public static String hook(ClassLoader cl) {
        // A repeat call reports success without attaching a second hook.
        if (hooked) return null;

        try {
            // One before-hook serves every ViewGroup in the process, so the checks below run on
            // every touch dispatch and must stay cheap and exception-free.
            hooked = Compat.attached(Xp.hookAllMethods(ViewGroup.class, "dispatchTouchEvent", new MethodHook(10000) {

                @Override
                protected void beforeHookedMethod(HookParam param) {
                    // This catch lives inside the per-event callback, so an error costs only that
                    // one event; the outer catch in hook() covers installation alone.
                    try {
                        // Master switch — default false so the hook is a no-op
                        // until the user explicitly opts in.
                        if (!Config.getBoolean("edge_guard", false)) return;

                        // Only act on View instances.
                        if (!(param.thisObject instanceof View)) return;

                        // First argument must be a MotionEvent.
                        if (param.args.length <= 0 || !(param.args[0] instanceof MotionEvent)) return;

                        View v = (View) param.thisObject;

                        // Fast rejection: skip all non-navigation-bar views.
                        // indexOf < 0 means "NavigationBar" is absent from the
                        // class name.
                        String cls = v.getClass().getName();
                        // A substring match, so any class whose full name contains the text
                        // matches, including nested classes of such a class (for example
                        // Outer$Inner, where Outer contains NavigationBar).
                        if (cls.indexOf("NavigationBar") < 0) return;

                        MotionEvent ev = (MotionEvent) param.args[0];
                        // The masked action drops the pointer-index bits, so secondary-pointer
                        // events arrive as ACTION_POINTER_DOWN or ACTION_POINTER_UP and match
                        // neither branch; MOVE events also pass through untouched.
                        int action = ev.getActionMasked();

                        if (action == MotionEvent.ACTION_DOWN) {
                            // Screen width is read on each DOWN.
                            DisplayMetrics dm = v.getResources().getDisplayMetrics();
                            float screenWidth = dm.widthPixels;
                            int guardDp = Config.getInt("edge_guard_dp", 12);
                            // Example: the default of 12 dp at density 2.75 gives a 33 px band, so
                            // on a 1080 px wide display X below 33 or above 1047 counts as an edge
                            // touch.
                            float band = guardDp * dm.density;

                            // getRawX is measured from the screen's left edge, like the display
                            // width it is compared against.
                            float x = ev.getRawX();
                            boolean inEdge = x < band || x > screenWidth - band;

                            // Record or clear the per-view block state.
                            // WeakHashMap is not thread-safe, so access is synchronized.
                            synchronized (BLOCKED) {
                                // A DOWN outside the band clears any earlier entry, so a stale
                                // block whose UP never arrived cannot swallow the UP of a normal
                                // tap.
                                if (inEdge) {
                                    BLOCKED.put(v, Boolean.TRUE);
                                } else {
                                    BLOCKED.remove(v);
                                }
                            }

                            if (inEdge) {
                                // Supplies true as the dispatch result, so the caller sees the
                                // DOWN as handled.
                                param.setResult(Boolean.TRUE);
                                XLog.once("edgeguard", "[DravoZo] edge touch rejected");
                            }

                        } else if (action == MotionEvent.ACTION_UP
                                || action == MotionEvent.ACTION_CANCEL) {
                            boolean wasBlocked;
                            synchronized (BLOCKED) {
                                // remove returns the earlier value, so a non-null result means the
                                // DOWN was consumed. Removing it here also means only one UP or
                                // CANCEL per blocked DOWN is answered.
                                wasBlocked = BLOCKED.remove(v) != null;
                            }
                            if (wasBlocked) {
                                // Consume the matching UP/CANCEL of a consumed DOWN.
                                param.setResult(Boolean.TRUE);
                            }
                        }

                    } catch (Throwable ignore) {
                        // Fail open — any unexpected error lets the original
                        // dispatchTouchEvent run as if we didn't exist.
                    }
                }
            }));

            // A false attach result becomes a reason string, and hooked stays false.
            return hooked ? null : "dispatchTouchEvent not hookable";

        } catch (Throwable t) {
            // The exception text becomes the reason, and hooked keeps its previous value.
            return "hook failed: " + t;
        }
    }
}
