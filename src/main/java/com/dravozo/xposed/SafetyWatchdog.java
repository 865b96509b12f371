/*
 * Keeps a rollback path for config and overlay changes. arm() copies the config file in force to a
 * snapshot and records a wall-clock deadline in a state file and its mirror. A single low-priority
 * daemon thread started by startService() calls tick() every 500 ms; each tick first consumes arm,
 * confirm and restore request files, then runs expire() once the deadline has passed, which writes
 * the snapshot back, deletes marker files and disables overlays. confirm() cancels the countdown,
 * and restoreAll() performs the same undo at once and also forces safe_mode=false. The static
 * volatile fields are the shared state and are changed together under the class lock; resume()
 * reloads them from the state file so a new process continues the countdown.
 */
package com.dravozo.xposed;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Dead-man's switch.
 *
 * Arming it snapshots the config file in force and starts a countdown on a plain
 * daemon thread. Unless {@link #confirm()} is called before the countdown runs
 * out, the snapshot is written back, the markers are cleared and every overlay
 * is disabled. The countdown lives in state files with a wall-clock deadline,
 * so {@link #resume()} can pick it up again in a new SystemUI process.
 *
 * {@link #restoreAll()} undoes everything this module can do in one call.
 */
public final class SafetyWatchdog {

    /** Length of the confirmation window. */
    public static final long WINDOW_MS = 15_000L;

    /**
     * The three request files are polled by handleRequests on every tick. The existence of a file
     * is what triggers its action, and each file is deleted before its action runs, so one file
     * fires once.
     */
    private static final String ARM_REQUEST = "/data/local/tmp/dravozo-safety-arm";

    private static final String CONFIRM_REQUEST = "/data/local/tmp/dravozo-safety-confirm";

    private static final String RESTORE_REQUEST = "/data/local/tmp/dravozo-safety-restore";

    /**
     * Holds the raw bytes of the config captured by the first arm. snapshotPath records the file
     * they came from, and restoreSnapshot needs both.
     */
    private static final String SNAPSHOT =
            "/data/user_de/0/com.android.systemui/dravozo-safety-rollback.conf";

    /**
     * Holds key=value lines written by writeState and parsed back by resume through value(). The
     * deadline stored here is absolute wall-clock milliseconds.
     */
    private static final String STATE =
            "/data/user_de/0/com.android.systemui/dravozo-safety.state";

    /** Second copy of the state file. */
    private static final String MIRROR =
            "/data/adb/dravozo_state/dravozo-safety.state";

    /**
     * Deleted by clearMarkers on expiry and on restore-all; only the ones actually removed are
     * counted in the report.
     */
    private static final String[] MARKERS = {
            "/data/local/tmp/dravozo.intentional-restart",
            "/data/local/tmp/dravozo-rollback-request"
    };

    private static final String TAG = "safety";

    /** Interval between watcher ticks. */
    private static final long TICK_MS = 500L;

    // --- the armed countdown -----------------------------------------------

    private static volatile boolean armed;
    /**
     * Both are wall-clock milliseconds from System.currentTimeMillis. deadline is reset to 0
     * whenever the countdown is disarmed.
     */
    private static volatile long armedAt;
    private static volatile long deadline;
    /**
     * True only while a snapshot file was written for the current countdown; confirm, expire and
     * restoreAll all clear it.
     */
    private static volatile boolean snapshotAvailable;
    private static volatile String reason = "";
    /**
     * Empty when there is no snapshot; otherwise it is the config path the snapshot is written
     * back over.
     */
    private static volatile String snapshotPath = "";

    /**
     * Makes sure only one watcher thread runs per process. It goes back to false only if
     * Thread.start throws.
     */
    private static volatile boolean serviceStarted;

    private SafetyWatchdog() {
    }

    // --- API the hooks call ------------------------------------------------

    /**
     * Arm (or re-arm) the countdown. Re-arming resets the clock but keeps the
     * snapshot taken by the first arm.
     */
    public static boolean arm(String why) {
        try {
            boolean hadSnapshot;
            // Decides under the lock whether this is a fresh arm. A re-arm skips takeSnapshot and
            // keeps the first reason, so the snapshot still holds the state from before the first
            // change.
            synchronized (SafetyWatchdog.class) {
                if (armed) {
                    hadSnapshot = snapshotAvailable;
                    XLog.info("[DravoZo] " + TAG + ": re-armed (" + describe(why)
                            + "), window extended, keeping the original snapshot");
                } else {
                    reason = describe(why);
                    armedAt = System.currentTimeMillis();
                    snapshotAvailable = takeSnapshot();
                    hadSnapshot = snapshotAvailable;
                    XLog.info("[DravoZo] " + TAG + ": armed for "
                            + (WINDOW_MS / 1000L) + "s (" + reason + "), snapshot="
                            + (snapshotAvailable ? snapshotPath : "(none — markers only)"));
                }
                // Both branches move the deadline to now plus WINDOW_MS. For example, re-arming 10
                // s into a window gives a full 15 s again, not the 5 s that were left.
                deadline = System.currentTimeMillis() + WINDOW_MS;
                armed = true;
            }
            // The state file and report are written outside the lock. startService returns at once
            // if the thread already runs, so every arm can call it.
            writeState("armed", "");
            StatusReport.note("safety=armed " + (WINDOW_MS / 1000L) + "s reason="
                    + reason + " snapshot=" + (hadSnapshot ? "yes" : "no"));
            startService();
            // Tells the caller whether a snapshot backs this countdown; false means expiry can
            // only clear markers and overlays. Any throwable also yields false.
            return hadSnapshot;
        } catch (Throwable t) {
            XLog.error("safety:arm", "could not arm the dead-man's switch", t);
            return false;
        }
    }

    /** Cancels the countdown and drops the snapshot. */
    public static void confirm() {
        try {
            boolean wasArmed;
            // armed and deadline are read and cleared together under the lock, so a concurrent
            // tick sees either the old countdown or none. A second confirm returns early and
            // writes no state.
            synchronized (SafetyWatchdog.class) {
                wasArmed = armed;
                armed = false;
                deadline = 0L;
            }
            if (!wasArmed) {
                return;
            }
            writeState("confirmed", "");
            // The confirmed config becomes the baseline, so the snapshot is dropped and the next
            // fresh arm takes a new one.
            delete(SNAPSHOT);
            snapshotAvailable = false;
            XLog.info("[DravoZo] " + TAG + ": changes confirmed, countdown cancelled");
            StatusReport.note("safety=confirmed");
        } catch (Throwable t) {
            XLog.error("safety:confirm", "could not confirm", t);
        }
    }

    public static boolean armed() {
        return armed;
    }

    /** Milliseconds left before the automatic revert; 0 when nothing is armed. */
    public static long remainingMs() {
        try {
            // Clamped at 0 so a deadline that has passed but not yet been handled by a tick reads
            // as 0 rather than a negative number.
            return armed ? Math.max(0L, deadline - System.currentTimeMillis()) : 0L;
        } catch (Throwable t) {
            return 0L;
        }
    }

    // --- big red button ----------------------------------------------------

    /**
     * Disable every overlay, clear every marker, revert the config file to the
     * snapshot if there is one, and force safe_mode=false. Each step's result
     * goes into the report.
     */
    public static boolean restoreAll() {
        StringBuilder done = new StringBuilder();
        boolean ok = true;
        // Runs whether or not a countdown is armed. ok turns false when the overlays are not off,
        // the snapshot fails to revert or clearSafeModeKey fails.
        try {
            ok &= overlaysOff(done);
            int markers = clearMarkers();
            done.append(done.length() > 0 ? ", " : "").append("markers=").append(markers);

            boolean reverted = false;
            // The report says failed when a snapshot existed but could not be written back, and
            // none when there was no snapshot.
            if (snapshotAvailable && !snapshotPath.isEmpty()) {
                reverted = restoreSnapshot();
            }
            done.append(", snapshot=").append(reverted ? "reverted"
                    : (snapshotAvailable ? "failed" : "none"));
            ok &= reverted || !snapshotAvailable;

            // Runs after the revert so that safe_mode=false is applied to the restored file and
            // not overwritten by it.
            boolean safe = clearSafeModeKey();
            done.append(", safe_mode=").append(safe ? "false" : "unset");
            ok &= safe;

            // Disarming here stops the watcher from later expiring and reverting a second time.
            synchronized (SafetyWatchdog.class) {
                armed = false;
                deadline = 0L;
                snapshotAvailable = false;
            }
            // Deleted whether or not the revert succeeded, so a later arm always takes a fresh
            // snapshot.
            delete(SNAPSHOT);
            // extra becomes two more lines in the state file, for example ok=true and
            // restored=overlays=off, markers=1, snapshot=none, safe_mode=false.
            writeState("restored", "ok=" + ok + "\nrestored=" + done);
            XLog.info("[DravoZo] " + TAG + ": restore-all " + (ok ? "done" : "partial")
                    + " (" + done + ")");
            StatusReport.note("safety=restore-all " + (ok ? "done" : "partial") + " " + done);
            flushReport();
            return ok;
        } catch (Throwable t) {
            XLog.error("safety:restore", "restore-all failed", t);
            return false;
        }
    }

    /**
     * Re-adopt a countdown an earlier SystemUI instance left armed. The
     * deadline in the state file is absolute wall-clock time.
     */
    public static void resume() {
        try {
            // The watcher starts first so request files are served even when no countdown is
            // pending. The mirror is read only when the primary state file is missing or empty.
            startService();
            String state = readText(STATE);
            if (state == null || state.isEmpty()) {
                state = readText(MIRROR);
            }
            if (state == null || state.isEmpty()) {
                return;
            }
            String kind = value(state, "state");
            // Only an armed state is adopted. A confirmed, expired or restored state leaves the
            // in-memory countdown as it is.
            if (!"armed".equals(kind)) {
                return;
            }
            // A missing or malformed deadline parses to 0, and the next tick treats that as
            // already expired.
            long end = parseLong(value(state, "deadline"), 0L);
            String path = value(state, "snapshot_path");
            String why = value(state, "reason");
            synchronized (SafetyWatchdog.class) {
                armed = true;
                armedAt = parseLong(value(state, "armed_at"), 0L);
                deadline = end;
                reason = why;
                snapshotPath = path;
                // A snapshot counts only if a source path was recorded and the snapshot file is
                // still on disk; otherwise expiry reverts nothing.
                snapshotAvailable = !path.isEmpty() && new File(SNAPSHOT).isFile();
            }
            // If the deadline passed while no process was watching, left is 0 and the first tick
            // expires at once.
            long left = Math.max(0L, end - System.currentTimeMillis());
            XLog.info("[DravoZo] " + TAG + ": resumed a pending countdown ("
                    + (left / 1000L) + "s left, " + why + ")");
        } catch (Throwable t) {
            XLog.error("safety:resume", "could not resume the dead-man's switch", t);
        }
    }

    // --- the watcher thread ------------------------------------------------

    /** One loop iteration: serve any request files, then check the clock. */
    static void tick() {
        try {
            handleRequests();
            // Requests are handled before the clock check, so a confirm file dropped just before
            // the deadline cancels the countdown within the same tick.
            if (!armed) {
                return;
            }
            // For example, with a deadline of t+15000 and 500 ms ticks, expiry fires within about
            // half a second after t+15000.
            if (System.currentTimeMillis() < deadline) {
                return;
            }
            expire();
        } catch (Throwable t) {
            XLog.once("safety:tick", "[DravoZo] " + TAG + " tick: " + t);
        }
    }

    /**
     * The countdown ran out: write the snapshot back, clear the markers and
     * disable the overlays.
     */
    private static void expire() {
        StringBuilder done = new StringBuilder();
        try {
            // restoreSnapshot checks the path and the file itself, so it is called even when
            // snapshotAvailable is false. On success it also reloads the config through
            // Config.pump before markers and overlays are handled.
            boolean reverted = restoreSnapshot();
            int markers = clearMarkers();
            String overlays = disableOverlays();
            done.append("snapshot=").append(reverted ? "reverted" : (snapshotAvailable ? "failed" : "none"))
                    .append(" markers=").append(markers)
                    .append(" overlays=").append(overlays);
            synchronized (SafetyWatchdog.class) {
                armed = false;
                deadline = 0L;
                snapshotAvailable = false;
            }
            writeState("expired", "restored=" + done);
            // The snapshot file is deleted only after a successful revert; if the revert failed,
            // it stays on disk.
            if (reverted) {
                delete(SNAPSHOT);
            }
            XLog.info("[DravoZo] " + TAG + ": " + (WINDOW_MS / 1000L)
                    + "s without confirmation (" + reason
                    + ") — reverted the last known-good state (" + done + ")");
            StatusReport.note("safety=expired reverted " + done);
            flushReport();
        } catch (Throwable t) {
            XLog.error("safety:expire", "dead-man's switch could not revert", t);
        }
    }

    // --- request files -----------------------------------------------------

    /** Arm, confirm and restore requests left as files; consumed here on the watcher thread. */
    private static void handleRequests() {
        // The first line of the request, sanitised by describe, becomes the reason with "app: " in
        // front. The file is deleted before arm runs, so a failure inside arm is not retried on
        // every tick.
        if (new File(ARM_REQUEST).isFile()) {
            String why = firstLine(readText(ARM_REQUEST));
            delete(ARM_REQUEST);
            arm("app: " + why);
        }
        // The order is arm, then confirm, then restore, so an arm file and a confirm file present
        // in the same tick leave the countdown disarmed.
        if (new File(CONFIRM_REQUEST).isFile()) {
            delete(CONFIRM_REQUEST);
            confirm();
        }
        if (new File(RESTORE_REQUEST).isFile()) {
            delete(RESTORE_REQUEST);
            restoreAll();
        }
    }

    // --- service lifecycle -------------------------------------------------

    private static void startService() {
        // Double-checked: a fast unlocked read of the volatile flag, then a re-check under the
        // lock, so only one caller goes on to create the thread.
        if (serviceStarted) {
            return;
        }
        synchronized (SafetyWatchdog.class) {
            if (serviceStarted) {
                return;
            }
            serviceStarted = true;
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Each tick is wrapped so an unexpected throwable is logged once and the loop
                // continues. Only a throwable from sleep, such as an interrupt, ends the thread.
                for (;;) {
                    try {
                        tick();
                    } catch (Throwable t) {
                        XLog.once("safety:loop", "[DravoZo] " + TAG + " loop: " + t);
                    }
                    try {
                        Thread.sleep(TICK_MS);
                    } catch (Throwable stop) {
                        return;
                    }
                }
            }
        }, "DravoZo-" + TAG);
        // A daemon thread never keeps the process alive, and minimum priority fits a loop that
        // only polls files and a clock.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        try {
            thread.start();
            XLog.once("safety:start", "[DravoZo] safety: dead-man's switch ready ("
                    + (WINDOW_MS / 1000L) + "s window, 1-tap restore)");
        } catch (Throwable t) {
            // Resetting the flag lets a later arm or resume try to start the thread again.
            serviceStarted = false;
            XLog.error("safety:start", "could not start the safety thread", t);
        }
    }

    // --- snapshot / revert -------------------------------------------------

    /** Copy the config file in force right now, byte for byte, to the snapshot path. */
    private static boolean takeSnapshot() {
        try {
            // With no config file in force, arm still goes ahead, but expiry can only clear
            // markers and overlays.
            String source = Config.source();
            if (source == null || source.isEmpty()) {
                XLog.once("safety:nosource", "[DravoZo] " + TAG
                        + ": no config file in force — expiry will clear markers only");
                snapshotPath = "";
                return false;
            }
            byte[] bytes = Files.readAllBytes(Paths.get(source));
            // An empty config file yields no snapshot: snapshotPath stays empty and nothing is
            // ever written back.
            if (bytes.length == 0) {
                snapshotPath = "";
                return false;
            }
            // Overwrites any earlier snapshot file. snapshotPath is set only after the bytes have
            // been written and the stream closed.
            try (FileOutputStream out = new FileOutputStream(SNAPSHOT, false)) {
                out.write(bytes);
                out.flush();
            }
            snapshotPath = source;
            return true;
        } catch (Throwable t) {
            XLog.error("safety:snapshot", "could not snapshot the config", t);
            return false;
        }
    }

    /** Write the snapshot back over the config path it came from. */
    private static boolean restoreSnapshot() {
        try {
            // Both a recorded path and an existing snapshot file are required; if either is
            // missing there is nothing to revert.
            if (snapshotPath.isEmpty() || !new File(SNAPSHOT).isFile()) {
                return false;
            }
            byte[] bytes = Files.readAllBytes(Paths.get(SNAPSHOT));
            // Written through writeAtomic so a concurrent reader of the config sees either the old
            // content or the restored content.
            if (!writeAtomic(snapshotPath, bytes)) {
                XLog.once("safety:revert", "[DravoZo] " + TAG
                        + ": could not write back " + snapshotPath);
                return false;
            }
            // Re-read the restored config.
            Config.pump();
            return true;
        } catch (Throwable t) {
            XLog.error("safety:revert", "could not revert the config", t);
            return false;
        }
    }

    // --- the individual undo steps ----------------------------------------

    private static int clearMarkers() {
        // Counts only files that existed and were deleted, so 0 means none of the markers was
        // present.
        int n = 0;
        for (String marker : MARKERS) {
            if (delete(marker)) {
                n++;
                XLog.info("[DravoZo] " + TAG + ": cleared " + marker);
            }
        }
        // CrashGuard's state file too.
        try {
            // Errors from statePath are swallowed. An empty path means there is no state file to
            // clear.
            String mark = CrashGuard.statePath();
            if (!mark.isEmpty() && delete(mark)) {
                n++;
                XLog.info("[DravoZo] " + TAG + ": cleared " + mark + " (hooks re-armed)");
            }
        } catch (Throwable ignore) {
        }
        return n;
    }

    private static boolean overlaysOff(StringBuilder out) {
        String result = disableOverlays();
        out.append("overlays=").append(result);
        return "off".equals(result);
    }

    private static String disableOverlays() {
        // Reports a short status word for the report instead of throwing: off, no-context or
        // failed.
        try {
            Context ctx = context();
            if (ctx == null) {
                return "no-context";
            }
            RroEngine.disableAll(ctx);
            return "off";
        } catch (Throwable t) {
            XLog.error("safety:overlays", "could not disable the overlays", t);
            return "failed";
        }
    }

    /**
     * Force safe_mode=false in the config file in force, writing it back
     * atomically. A missing key or a missing config source counts as success.
     */
    private static boolean clearSafeModeKey() {
        try {
            String source = Config.source();
            if (source == null || source.isEmpty()) {
                return true;
            }
            String text = readText(source);
            if (text == null) {
                return false;
            }
            // A limit of -1 keeps trailing empty strings, so the rejoin below rebuilds the file
            // exactly, trailing newline included, with only the safe_mode line changed.
            String[] lines = text.split("\n", -1);
            boolean found = false;
            boolean changed = false;
            for (int i = 0; i < lines.length; i++) {
                int eq = lines[i].indexOf('=');
                // eq <= 0 skips lines with no '=' and lines that start with '='. Only the first
                // safe_mode key is examined, because of the break below.
                if (eq <= 0) {
                    continue;
                }
                if (!"safe_mode".equals(lines[i].substring(0, eq).trim())) {
                    continue;
                }
                found = true;
                String value = lines[i].substring(eq + 1).trim();
                // The check ignores case and whitespace, so "safe_mode = FALSE" already counts as
                // false and the file is not rewritten.
                if (!"false".equalsIgnoreCase(value)) {
                    lines[i] = "safe_mode=false";
                    changed = true;
                }
                break;
            }
            // A missing key, or a value that is already false, needs no write and is reported as
            // success.
            if (!found) {
                return true;
            }
            if (!changed) {
                return true;
            }
            StringBuilder out = new StringBuilder(text.length() + 16);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    out.append('\n');
                }
                out.append(lines[i]);
            }
            return writeAtomic(source, out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Throwable t) {
            XLog.error("safety:safemode", "could not clear safe_mode", t);
            return false;
        }
    }

    // --- small io plumbing -------------------------------------------------

    private static Context context() {
        try {
            // Looks up the current Application reflectively. Any failure, or a result that is not
            // a Context, gives null, which callers treat as no context.
            Object app = Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            if (app instanceof Context) {
                return ((Context) app).getApplicationContext();
            }
        } catch (Throwable ignore) {
        }
        return null;
    }

    private static void flushReport() {
        try {
            StatusReport.flush(context(), TAG);
        } catch (Throwable ignore) {
        }
    }

    private static void writeState(String kind, String extra) {
        try {
            // The same body goes to both STATE and MIRROR as plain overwrites. The fields are read
            // without the lock, so they hold whatever values are current at the moment of writing.
            long now = System.currentTimeMillis();
            StringBuilder s = new StringBuilder(384);
            s.append("state=").append(kind).append('\n');
            s.append("reason=").append(reason).append('\n');
            s.append("armed_at=").append(armedAt).append('\n');
            s.append("deadline=").append(deadline).append('\n');
            s.append("window_ms=").append(WINDOW_MS).append('\n');
            s.append("snapshot_path=").append(snapshotPath).append('\n');
            s.append("snapshot=").append(snapshotAvailable ? SNAPSHOT : "(none)").append('\n');
            s.append("module=").append("0.9.80").append('\n');
            s.append("pid=").append(android.os.Process.myPid()).append('\n');
            s.append("at=").append(now).append('\n');
            if (extra != null && !extra.isEmpty()) {
                s.append(extra).append('\n');
            }
            String body = s.toString();
            writeText(STATE, body);
            writeText(MIRROR, body);
        } catch (Throwable t) {
            XLog.error("safety:state", "could not write the safety state", t);
        }
    }

    private static void writeText(String path, String text) {
        try {
            File target = new File(path);
            File parent = target.getParentFile();
            if (parent == null) {
                return;
            }
            if (!parent.exists() && !parent.mkdirs()) {
                return;
            }
            try (FileOutputStream out = new FileOutputStream(target, false)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            // setReadable(true, false) grants read permission to all users, not only the owner.
            target.setReadable(true, false);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Write a full file image via write-to-sibling + rename, so a reader sees
     * the old file or the new one, never a torn mixture.
     */
    private static boolean writeAtomic(String path, byte[] bytes) {
        try {
            File target = new File(path);
            File parent = target.getParentFile();
            if (parent == null) {
                return false;
            }
            // The staging file sits in the same directory as the target, so the rename stays
            // within one filesystem. For example, x.conf is staged as x.conf.dravozo-new.
            File sibling = new File(parent,
                    target.getName() + ".dravozo-new");
            try (FileOutputStream out = new FileOutputStream(sibling, false)) {
                out.write(bytes);
                out.flush();
            }
            // If the rename fails, the staging file is removed and the target is left untouched.
            if (sibling.renameTo(target)) {
                return true;
            }
            delete(sibling.getAbsolutePath());
            XLog.once("safety:rename", "[DravoZo] " + TAG
                    + ": could not rename over " + path);
            return false;
        } catch (Throwable t) {
            XLog.error("safety:write", "could not write " + path, t);
            return false;
        }
    }

    private static String readText(String path) {
        try {
            // Reads the whole file, so clearSafeModeKey writes back all of it. A zero-length file
            // returns "", and any error returns null.
            return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    private static boolean delete(String path) {
        try {
            File f = new File(path);
            // Deletes only regular files, and returns true only when one existed and was removed.
            return f.isFile() && f.delete();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Value of one key from a "key=value" file; "" when absent or unreadable. */
    private static String value(String body, String key) {
        if (body == null) {
            return "";
        }
        try {
            // Returns the trimmed value of the first matching key. For example, the line
            // "deadline=12345" with key deadline gives "12345".
            String[] lines = body.split("\n");
            for (int i = 0; i < lines.length; i++) {
                int eq = lines[i].indexOf('=');
                if (eq <= 0) {
                    continue;
                }
                if (lines[i].substring(0, eq).trim().equals(key)) {
                    return lines[i].substring(eq + 1).trim();
                }
            }
        } catch (Throwable ignore) {
        }
        return "";
    }

    private static long parseLong(String text, long fallback) {
        try {
            // Null text throws NullPointerException at trim, which is caught along with parse
            // errors, so both yield the fallback.
            return Long.parseLong(text.trim());
        } catch (Throwable t) {
            return fallback;
        }
    }

    /**
     * Trims, cuts to 120 characters and turns control characters and DEL into spaces, so a reason
     * always stays on one line of the key=value state format.
     */
    private static String describe(String s) {
        try {
            if (s == null) {
                s = "";
            }
            s = s.trim();
            if (s.isEmpty()) {
                return "no reason given";
            }
            if (s.length() > 120) {
                s = s.substring(0, 120);
            }
            StringBuilder out = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                out.append(c < 0x20 || c == 0x7F ? ' ' : c);
            }
            return out.toString().trim();
        } catch (Throwable t) {
            return "no reason given";
        }
    }

    /**
     * Keeps only the text before the first newline and sanitises it with describe; null gives "".
     */
    private static String firstLine(String s) {
        if (s == null) {
            return "";
        }
        try {
            int nl = s.indexOf('\n');
            return describe(nl >= 0 ? s.substring(0, nl) : s);
        } catch (Throwable t) {
            return "";
        }
    }
}
