/*
 * Applies a few settings-based tweaks plus one SystemUI field override, and re-runs the settings
 * tweaks whenever config changes. hook() resolves a Context, installs the HeadsUpManager
 * constructor hook once, registers a Live listener that calls applyAll with ctx(), and applies the
 * tweaks at once when a Context exists. applyAll runs three compare-then-write helpers in a fixed
 * order. Each helper reads its config key, returns false when the key is unset or the setting
 * already matches, and otherwise writes and returns whether the write succeeded; record() joins
 * the names that changed into a summary. The heads-up timeout is read at each HeadsUpManager
 * construction, not by applyAll.
 */
package com.dravozo.xposed;

import android.content.Context;
import android.provider.Settings;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

/**
 * A grab-bag of simple behaviour overrides that don't justify their own file, all reading live
 * state via {@link Config} + {@link Live} so each applies on the next config write without a restart.
 * Each is a best-effort, build-tolerant nudge of an existing system setting or SystemUI field.
 *
 *   • network_traffic    — Settings.Secure key {@code network_traffic_state} (0/1).
 *   • hud_enabled        — global {@code heads_up_notifications_enabled}.
 *   • hud_timeout_ms     — hooks HeadsUpManager constructors to overwrite its dismiss delay fields.
 *   • screen_timeout_ms  — Settings.System {@code screen_off_timeout}.
 */
public final class GenericTweaks {

    /**
     * Private constructor: only static members are used.
     */
    private GenericTweaks() {}

    /**
     * Looked up by name; when it is absent, only the timeout override is skipped.
     */
    private static final String CLS_HEADS_UP = "com.android.systemui.statusbar.policy.HeadsUpManager";

    // The Application Context (or the given Context if it has none). volatile so the
    // config-listener thread and the hooking thread agree on it without a lock.
    private static volatile Context ctx;
    /**
     * Set before the class lookup, so a missing class or a failed install is never retried by
     * later hook() calls.
     */
    private static boolean timeoutHookInstalled;

    /**
     * Installs the timeout hook immediately (it doesn't need a Context) and wires every other
     * tweak to a {@link Live} listener that (re)applies them whenever config changes.
     * Also applies them right away when a Context is available.
     */
    public static String hook(ClassLoader cl, Context context) {
        // The application context is preferred. A null argument keeps whatever Context was stored
        // earlier.
        if (context != null) {
            Context app = context.getApplicationContext();
            ctx = (app != null) ? app : context;
        }
        // Installed before the listener, and whether or not a Context exists, because constructor
        // hooks need only the class loader.
        headsUpTimeout(cl);

        // Re-apply the Context-driven tweaks whenever any config value changes — cheap + idempotent.
        Live.onConfig("generic", new Runnable() {
            // ctx() is called on every run, so a Context that becomes available after hook()
            // returned is picked up on the next config write.
            @Override public void run() { applyAll(ctx()); }
        });

        Context c = ctx();
        // The listener is already registered here, so returning early only defers the first apply.
        if (c == null) return "no Context yet — deferred to the next config write";
        applyAll(c);
        return null;
    }

    /** The stored Context, or — if nothing handed us one yet — ActivityThread.currentApplication(). */
    private static Context ctx() {
        // The volatile field is read once into a local, so the null check and the return see the
        // same value.
        Context current = ctx;
        if (current != null) return current;
        try {
            // currentApplication is static, hence invoke(null). A non-Context result, or any
            // reflection failure, falls through to null.
            Object app = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication").invoke(null);
            if (app instanceof Context) {
                // Cached so later calls skip the reflection.
                ctx = (Context) app;
                return ctx;
            }
        } catch (Throwable ignore) {}
        return null;
    }

    /** Applies every Context-driven tweak; returns a comma list of which actually changed a value. */
    private static String applyAll(Context c) {
        if (c == null) return "";
        // Example: when only the screen timeout changed, the summary is "screen_timeout"; when
        // traffic and timeout both changed, it is "network_traffic,screen_timeout".
        StringBuilder done = new StringBuilder();
        record(done, networkTraffic(c), "network_traffic");
        record(done, headsUpToggle(c),  "heads_up");
        record(done, screenTimeout(c),  "screen_timeout");
        if (done.length() > 0)
            XLog.once("generic:applied", "[DravoZo] generic: applied " + done);
        return done.toString();
    }

    /** Appends {@code name} to the csv when {@code changed} — used to build the apply summary. */
    private static boolean record(StringBuilder sb, boolean changed, String name) {
        if (changed) {
            // The comma is added only between names, never before the first.
            if (sb.length() > 0) sb.append(',');
            sb.append(name);
        }
        return changed;
    }

    // ------------------------------------------------------------------ //

    /**
     * Toggles the network-traffic indicator via the Secure setting
     * {@code network_traffic_state} (0/1). Idempotent — only writes when the current value differs,
     * so the callback can fire on every config write. Failures are logged, not fatal.
     */
    private static boolean networkTraffic(Context c) {
        try {
            String raw = Config.get("network_traffic", "");
            if (raw.isEmpty()) return false;
            // Only "on" or "true" (any case) or "1" mean on. Any other non-empty value, for
            // example "yes", writes 0.
            boolean on = "on".equalsIgnoreCase(raw) || "true".equalsIgnoreCase(raw)
                    || "1".equals(raw);
            int desired = on ? 1 : 0;
            // The default of -1 differs from both 0 and 1, so when the key is absent the first
            // apply always writes.
            int cur = Settings.Secure.getInt(c.getContentResolver(), "network_traffic_state", -1);
            if (cur == desired) return false;  // already correct
            boolean ok = Settings.Secure.putInt(c.getContentResolver(), "network_traffic_state", desired);
            XLog.once("generic:traffic", "[DravoZo] generic: network_traffic_state "
                    + cur + " -> " + desired + " (write " + ok + ")");
            return ok;
        } catch (Throwable t) {
            XLog.error("generic:traffic", "network traffic tweak failed", t);
            return false;
        }
    }

    /**
     * Heads-up (peek) notifications on/off via the global
     * {@code heads_up_notifications_enabled} (0/1). Idempotent like {@link #networkTraffic}.
     */
    private static boolean headsUpToggle(Context c) {
        try {
            String raw = Config.get("hud_enabled", "");
            if (raw.isEmpty()) return false;
            // The parsing is inverted compared with networkTraffic: only "false", "off" or "0"
            // mean off, so "yes" here means on.
            boolean on = !"false".equalsIgnoreCase(raw) && !"off".equalsIgnoreCase(raw)
                    && !"0".equals(raw);
            int desired = on ? 1 : 0;
            // Defaulting to desired makes an absent key look already correct, so nothing is
            // written in that case.
            int cur = Settings.Global.getInt(c.getContentResolver(),
                    "heads_up_notifications_enabled", desired);
            if (cur == desired) return false;
            boolean ok = Settings.Global.putInt(c.getContentResolver(),
                    "heads_up_notifications_enabled", desired);
            XLog.once("generic:hud", "[DravoZo] generic: heads_up_notifications_enabled "
                    + cur + " -> " + desired + " (write " + ok + ")");
            return ok;
        } catch (Throwable t) {
            XLog.error("generic:hud", "heads-up toggle failed", t);
            return false;
        }
    }

    /**
     * Stretches the heads-up dismiss timeout by overwriting HeadsUpManager's internal decay/delay
     * fields after each construction. Best-effort (field names vary by build): a field that can't
     * be written is skipped. {@code hud_timeout_ms} is read on each construction, so a config
     * change applies to later instances without re-hooking.
     */
    private static void headsUpTimeout(ClassLoader cl) {
        if (timeoutHookInstalled) return;
        timeoutHookInstalled = true;
        try {
            Class<?> c = Compat.findClass(cl, CLS_HEADS_UP);
            if (c == null) {
                XLog.once("generic:hud-timeout",
                        "[DravoZo] generic: HeadsUpManager not found — timeout override skipped");
                return;
            }
            Compat.attached(Xp.hookAllConstructors(c, new MethodHook(10000) {
                @Override protected void afterHookedMethod(HookParam p) {
                    try {
                        // Read at each construction, so a config change affects the next
                        // HeadsUpManager instance. A value of 0 or less leaves the build's
                        // defaults.
                        int ms = Config.getInt("hud_timeout_ms", 0);
                        if (ms <= 0) return;
                        // The decay/delay fields whose meaning is "how long until dismissal".
                        String[] fields = {
                            "mMinimumDisplayTime",
                            "mAutoDismissNotificationDecay"
                        };
                        boolean applied = false;
                        // Unlike expand() in the volume hook, every field is attempted and each
                        // present one gets the same value; with 8000, each of the two that exists
                        // becomes 8000. applied is true if at least one write worked.
                        for (String f : fields) {
                            try {
                                Helpers.setIntField(p.thisObject, f, ms);
                                applied = true;
                            } catch (Throwable ignore) {
                                // field absent on this build — try the next
                            }
                        }
                        if (applied)
                            XLog.once("generic:hud-timeout-ok",
                                    "[DravoZo] generic: heads-up timeout -> " + ms + " ms");
                    } catch (Throwable t) {
                        XLog.error("generic:hud-timeout-err", "heads-up timeout err", t);
                    }
                }
            }));
        } catch (Throwable t) {
            XLog.error("generic:hud-timeout", "heads-up timeout install failed", t);
        }
    }

    /**
     * Sets the system screen-off timeout via Settings.System {@code screen_off_timeout} (ms).
     * Clamped to a 5 s – 30 min range; idempotent.
     */
    private static boolean screenTimeout(Context c) {
        try {
            int ms = Config.getInt("screen_timeout_ms", 0);
            if (ms <= 0) return false;
            // Clamped to 5 s through 30 min: 1000 becomes 5000, 3 600 000 becomes 1 800 000, and
            // 60 000 is unchanged.
            ms = Math.max(5_000, Math.min(1_800_000, ms));
            // Defaulting to the clamped value means an absent key is treated as already correct,
            // so nothing is written.
            int cur = Settings.System.getInt(c.getContentResolver(), "screen_off_timeout", ms);
            if (cur == ms) return false;
            boolean ok = Settings.System.putInt(c.getContentResolver(), "screen_off_timeout", ms);
            XLog.once("generic:screen", "[DravoZo] generic: screen_off_timeout "
                    + cur + " -> " + ms + " ms (write " + ok + ")");
            return ok;
        } catch (Throwable t) {
            XLog.error("generic:screen", "screen timeout tweak failed", t);
            return false;
        }
    }
}
