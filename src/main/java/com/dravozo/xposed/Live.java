/*
 * Lets a changed setting take effect without a restart by keeping one re-apply Runnable per
 * section name and running them all again when the config changes. The first onConfig call starts
 * a single daemon watcher thread and a Handler on the main looper. The watcher reads
 * Config.pump(), sleeps POLL_MS, reads it again, and on any difference posts dispatch to the main
 * thread. dispatch runs every action with its own error catch, then writes a heartbeat line.
 * reapply runs the same dispatch on the caller's thread, and reapplyAsync posts it to the main
 * Handler.
 */
package com.dravozo.xposed;

import android.os.Handler;
import android.os.Looper;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Live re-apply for the SystemUI cosmetics, so a changed setting takes effect
 * without a restart.
 *
 * Each feature registers a re-apply action per section via {@link #onConfig}.
 * A daemon thread polls {@link Config#pump()} and, when the value changes,
 * posts a dispatch of every registered action to the main thread.
 *
 * All best-effort: a failing action is logged and the others still run.
 */
final class Live {

    private static final String TAG = "live";
    /**
     * The two pump reads in each watcher pass are this many milliseconds apart, so a detected
     * change is re-applied roughly this long after it happens.
     */
    private static final long POLL_MS = 400;

    // re-apply actions keyed by section
    private static final Map<String, Runnable> ACTIONS = new WeakHashMap<String, Runnable>();
    /**
     * Volatile so the unlocked fast-path check in start sees a flag set by another thread. It is
     * set once and never cleared, so start does its work at most once, even when that work fails.
     */
    private static volatile boolean started;
    /**
     * Written only by start, and stays null until then or when no main looper could be obtained;
     * reapplyAsync and the watcher both read it into a local before use.
     */
    private static Handler main;

    // heartbeat files written after each dispatch; several locations are tried
    private static final String[] BEAT_PATHS = {
            "/data/local/tmp/dravozo-live.txt",
            "/data/user_de/0/com.android.systemui/dravozo-live.txt",
            "/data/adb/dravozo_state/dravozo-live.txt",
    };

    private Live() {}

    /** Register a re-apply action for a section, then start the watcher. Calling
     *  again with the same section replaces its action. */
    static void onConfig(String section, final Runnable action) {
        // A null section or action is ignored without starting the watcher.
        if (section == null || action == null) return;
        synchronized (ACTIONS) { ACTIONS.put(section, action); }
        // start returns at once after its first run, so every registration can safely call it.
        start();
    }

    /** Re-apply every registered section now, on the calling thread. */
    static void reapply() {
        dispatch();
    }

    /** Same as {@link #reapply} but posted to the main thread; runs directly
     *  only when no main handler is available. */
    static void reapplyAsync() {
        try {
            Handler h = main;
            // A null handler means start has not run yet, so calling it here can create one.
            if (h == null) {
                start();
                h = main;
            }
            // Still null means there is no main looper handler, so the actions run on the calling
            // thread instead.
            if (h == null) {
                dispatch();
                return;
            }
            h.post(new Runnable() {
                @Override public void run() { dispatch(); }
            });
        } catch (Throwable t) {
            XLog.once("live:async", "[DravoZo] live async: " + t);
        }
    }

    private static void start() {
        // Double-checked: the volatile read skips the lock on later calls, and the re-check under
        // the class lock stops two first callers from both starting a watcher.
        if (started) return;
        synchronized (Live.class) {
            if (started) return;
            started = true;
        }
        try {
            main = new Handler(Looper.getMainLooper());
        } catch (Throwable t) {
            XLog.error(TAG, "no main looper", t);
            return;
        }
        Thread watcher = new Thread(new Runnable() {
            @Override public void run() {
                // The loop never exits; the thread is a daemon, so it does not keep the process
                // alive.
                while (true) {
                    // read inside the loop so a failure is logged and retried
                    // instead of ending the watcher
                    long prev;
                    try {
                        prev = Config.pump();
                    } catch (Throwable t) {
                        // If the first read throws, Config.generation() gives the baseline for
                        // this pass instead.
                        prev = Config.generation();
                    }
                    try {
                        Thread.sleep(POLL_MS);
                        // Any difference between the two reads counts, not only an increase.
                        if (Config.pump() != prev) {
                            Handler h = main;
                            if (h != null) {
                                h.post(new Runnable() {
                                    @Override public void run() { dispatch(); }
                                });
                            }
                        }
                    } catch (Throwable t) {
                        XLog.once("live:tick", "[DravoZo] live watcher: " + t);
                    }
                }
            }
        }, "DravoZo-live");
        watcher.setDaemon(true);
        watcher.setPriority(Thread.MIN_PRIORITY);
        try {
            watcher.start();
            XLog.once(TAG, "[DravoZo] live settings watcher started (no restart needed)");
        } catch (Throwable t) {
            XLog.error(TAG, "watcher failed to start", t);
        }
    }

    /**
     * Writes one line such as "at=<millis> generation=7 actions=3 pid=<pid>" to each heartbeat
     * path, truncating it each time; an unwritable path is skipped without affecting the others.
     */
    private static void beat(long gen, int actionCount) {
        String body = "at=" + System.currentTimeMillis() + " generation=" + gen
                + " actions=" + actionCount + " pid=" + android.os.Process.myPid() + "\n";
        for (String path : BEAT_PATHS) {
            try {
                try (FileOutputStream fos = new FileOutputStream(path, false)) {
                    fos.write(body.getBytes(StandardCharsets.UTF_8));
                }
            } catch (Throwable ignored) {
                // missing or inaccessible location: skip it
            }
        }
    }

    private static void dispatch() {
        List<Map.Entry<String, Runnable>> actions;
        // Copies the entries under the lock, so an action that registers a section cannot disturb
        // the loop, and other threads are not blocked while actions run.
        synchronized (ACTIONS) { actions = new ArrayList<Map.Entry<String, Runnable>>(ACTIONS.entrySet()); }
        for (Map.Entry<String, Runnable> e : actions) {
            try { e.getValue().run(); }
            catch (Throwable t) { XLog.once("live:fail:" + e.getKey(), "[DravoZo] live re-apply failed (" + e.getKey() + "): " + t); }
        }
        // The heartbeat is written even when no actions are registered, reporting actions=0.
        beat(Config.generation(), actions.size());
    }
}
