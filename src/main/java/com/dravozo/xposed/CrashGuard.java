/*
 * Decides at each SystemUI start whether hooks may be installed, by counting closely spaced starts
 * in a small state file that holds the last start time and a count. evaluate() checks Config's
 * force and safe_mode first, then the boot grace period and the intentional-restart marker. Only
 * after that does it read, update and rewrite the state, writing a rollback request once the count
 * passes MAX_STARTS. peekHooks() reads the same file without writing, while allowHooks() wraps
 * evaluate(), so every call to it records one start.
 */
package com.dravozo.xposed;

import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * SystemUI restart guard.
 *
 * Counts SystemUI starts in /data/user_de/0/com.android.systemui/dravozo-hooks.state.
 * A start more than {@code LOOP_GAP_MS} after the previous one begins a fresh streak.
 * More than {@code MAX_STARTS} starts in a row block the hooks for that process and write
 * a rollback request file. Starts shortly after boot are always allowed and reset the
 * streak; a recent intentional-restart marker exempts a start from counting.
 *
 * Escape hatches: {@code force=true} always allows, {@code safe_mode=true} always blocks,
 * and deleting the state file as root re-arms the guard.
 */
public final class CrashGuard {

    private static final String STATE = "/data/user_de/0/com.android.systemui/dravozo-hooks.state";
    private static final String INTENT_MARKER = "/data/local/tmp/dravozo.intentional-restart";
    private static final String ROLLBACK_REQUEST = "/data/local/tmp/dravozo-rollback-request";
    /**
     * Age limit used only by peekHooks(); evaluate() starts a fresh streak after LOOP_GAP_MS
     * instead.
     */
    private static final long WINDOW_MS = 10 * 60 * 1000L;
    /** Starts further apart than this begin a fresh streak. */
    private static final long LOOP_GAP_MS = 90_000L;
    private static final int MAX_STARTS = 4;
    /** How long an intentional-restart marker stays valid. */
    private static final long INTENT_WINDOW_MS = 30_000L;
    /** Starts within this uptime are always allowed. */
    private static final long BOOT_GRACE_MS = 4 * 60_000L;

    public static final class Decision {
        public final boolean allow;
        public final String reason;
        /**
         * Position of this start in the streak, or 0 when the decision did not count a start.
         */
        public final int start;

        Decision(boolean allow, String reason, int start) {
            this.allow = allow;
            this.reason = reason;
            this.start = start;
        }

        public String describe() {
            // Example: an allowed third start reads allow (start 3/4 in 10 min, start 3/4); a
            // blocked one reads block (SystemUI restarted 5 times in a row).
            return allow
                    ? "allow (" + reason + (start > 0 ? ", start " + start + "/" + MAX_STARTS : "") + ")"
                    : "block (" + reason + ")";
        }
    }

    /** Whether hooks may be installed in this process; records the start. */
    public static boolean allowHooks() {
        return evaluate().allow;
    }

    /**
     * Lets other classes in the package locate the state file without repeating the path.
     */
    static String statePath() { return STATE; }

    /** Read-only activation decision. Never writes; fail-open on any exception. */
    public static boolean peekHooks() {
        try {
            if (Config.force()) return true;
            if (Config.safeMode()) return false;
            File file = new File(STATE);
            if (!file.exists()) return true;
            // At most 256 bytes are read in a single read() call, enough for the two numbers; an
            // empty or one-field file counts as no history.
            byte[] buf = new byte[(int) Math.min(file.length(), 256)];
            long last;
            int count;
            try (FileInputStream in = new FileInputStream(file)) {
                int read = in.read(buf);
                if (read <= 0) return true;
                String[] parts = new String(buf, 0, read, StandardCharsets.UTF_8).trim().split("\\s+");
                if (parts.length < 2) return true;
                last = Long.parseLong(parts[0]);
                count = Integer.parseInt(parts[1]);
            }
            // Unlike evaluate(), this ignores the boot grace and the intent marker, and treats any
            // state older than WINDOW_MS as allowed.
            if (System.currentTimeMillis() - last > WINDOW_MS) return true;
            // A count of exactly MAX_STARTS is still allowed; only 5 or more, which evaluate()
            // writes when it blocks, reports false.
            return count <= MAX_STARTS;
        } catch (Throwable t) {
            XLog.error("guard", "crash guard peek failed open", t);
            return true;
        }
    }

    public static Decision evaluate() {
        try {
            if (Config.force()) {
                XLog.info("[DravoZo] crash guard overridden by force=true");
                return new Decision(true, "force=true", 0);
            }
            if (Config.safeMode()) {
                XLog.info("[DravoZo] safe_mode=true — hooks skipped");
                return new Decision(false, "safe_mode=true", 0);
            }
            long now = System.currentTimeMillis();
            long uptimeMs = SystemClock.elapsedRealtime();
            if (uptimeMs < BOOT_GRACE_MS) {
                // Early in boot every start is allowed and the streak restarts at 1.
                write(now, 1);
                return new Decision(true, "boot (" + (uptimeMs / 1000) + "s uptime)", 1);
            }

            File intentFile = new File(INTENT_MARKER);
            // The marker must have been modified within the last 30 seconds; the state file is
            // left untouched, so the streak neither grows nor resets.
            if (intentFile.exists() && now - intentFile.lastModified() <= INTENT_WINDOW_MS) {
                XLog.info("[DravoZo] intentional SystemUI restart — not counted");
                return new Decision(true, "intentional restart", 0);
            }

            File file = new File(STATE);
            long last = 0;
            int count = 0;
            if (file.exists()) {
                byte[] buf = new byte[(int) Math.min(file.length(), 256)];
                try (FileInputStream in = new FileInputStream(file)) {
                    int read = in.read(buf);
                    if (read > 0) {
                        String[] parts = new String(buf, 0, read,
                                StandardCharsets.UTF_8).trim().split("\\s+");
                        if (parts.length >= 2) {
                            last = Long.parseLong(parts[0]);
                            count = Integer.parseInt(parts[1]);
                        }
                    }
                }
            }
            // Example: a last start 30 s ago with count 3 gives 4, allowed as start 4/4; another
            // start within 90 s gives 5 and blocks. A start 120 s after the last one resets the
            // count to 1.
            if (now - last > LOOP_GAP_MS) count = 0; // last start settled: fresh streak
            count += 1;
            // Written before the limit check so a blocked start is recorded too, and quick
            // restarts stay blocked until a gap longer than 90 seconds.
            write(now, count);
            if (count > MAX_STARTS) {
                requestRollback();
                String why = "SystemUI restarted " + count + " times in a row";
                XLog.info("[DravoZo] " + why + " (seconds apart) — hooks disabled "
                        + "(safe mode). Delete " + STATE
                        + " as root to re-arm.");
                return new Decision(false, why, count);
            }
            XLog.once("guard", "[DravoZo] crash guard: SystemUI start " + count + "/" + MAX_STARTS);
            return new Decision(true, "start " + count + "/" + MAX_STARTS + " in 10 min", count);
        } catch (Throwable t) {
            XLog.error("guard", "crash guard failed open", t);
            // Any failure, such as an unparsable state file or an unwritable path, allows hooks
            // rather than blocking SystemUI.
            return new Decision(true, "guard error (fail open)", 0);
        }
    }

    /** Writes a world-readable and -writable rollback request file. */
    private static void requestRollback() {
        try {
            File file = new File(ROLLBACK_REQUEST);
            try (FileOutputStream out = new FileOutputStream(file, false)) {
                out.write("systemui restarted past the guard limit\n"
                        .getBytes(StandardCharsets.UTF_8));
            }
            // ownerOnly=false applies the permission to every user, not only the file's owner;
            // failures are ignored so the blocking decision is still returned.
            file.setReadable(true, false);
            file.setWritable(true, false);
        } catch (Throwable ignored) {
            // Best effort.
        }
    }

    private static void write(long now, int count) throws Exception {
        // Overwrites the whole file with no trailing newline; readers trim and split on
        // whitespace, so the content stays two fields.
        try (FileOutputStream out = new FileOutputStream(STATE, false)) {
            out.write((now + " " + count).getBytes(StandardCharsets.UTF_8));
        }
    }

    private CrashGuard() {}
}
