/*
 * Collects module log output: every line goes to Xp.log and into a bounded in-memory ring that
 * tail copies out. info writes directly, while once and error count messages per key in SEEN, so a
 * repeated message appears at most three times plus one suppression notice. Both the counter map
 * and the ring are shared across threads.
 */
package com.dravozo.xposed;

import com.dravozo.xposed.xp.Xp;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Rate-limited logger with an in-memory tail of recent lines.
 *
 * <p><b>Logging with rate limit.</b> {@link #once} deduplicates messages by an arbitrary key, capped per-key so a
 * tight repeat-loop doesn't flood the log. Every line goes out through {@link Xp#log(String)}.
 *
 * <p><b>In-memory tail.</b> Every line written is also kept in a bounded buffer that {@link #tail} hands back.
 */
public final class XLog {

    private XLog() {}

    private static final int TAIL = 30;
    private static final int MAX_PER_KEY = 3;
    /**
     * Counters are never reset or removed, so a suppressed key stays suppressed for the life of
     * the process.
     */
    private static final ConcurrentHashMap<String, AtomicInteger> SEEN = new ConcurrentHashMap<String, AtomicInteger>();
    private static final ArrayDeque<String> RING = new ArrayDeque<String>();

    public static void info(String msg) {
        emit(msg);
    }

    /** Logs {@code msg} under {@code key}, capped at {@link #MAX_PER_KEY} occurrences per key across the process lifetime. */
    public static void once(String key, String msg) {
        try {
            AtomicInteger c = SEEN.get(key);
            if (c == null) {
                c = new AtomicInteger();
                // putIfAbsent settles a race between two first callers: the loser adopts the
                // winner's counter so no increment is lost.
                final AtomicInteger prev = SEEN.putIfAbsent(key, c);
                if (prev != null) c = prev;
            }
            final int n = c.incrementAndGet();
            // For one key, call 1 logs msg, calls 2 and 3 append " (repeat n)", call 4 logs the
            // suppression notice, and later calls log nothing.
            if (n <= MAX_PER_KEY) {
                emit(n == 1 ? msg : msg + " (repeat " + n + ")");
            } else if (n == MAX_PER_KEY + 1) {
                emit("[DravoZo] further '" + key + "' messages suppressed");
            }
        } catch (Throwable ignored) {
            // logging must never itself throw
        }
    }

    /** Convenience for the "X err: " + t.toString() shape, rate-limited under {@code key}. */
    public static void error(String key, String msg, Throwable t) {
        once(key, "[DravoZo] " + msg + ": " + (t == null ? "unknown error" : t.toString()));
    }

    /** Returns a defensive copy of the buffered lines, oldest first. */
    public static List<String> tail() {
        try {
            synchronized (RING) {
                // Copying under the same lock that emit holds gives the caller a consistent
                // snapshot.
                return new ArrayList<String>(RING);
            }
        } catch (Throwable t) {
            return new ArrayList<String>();
        }
    }

    private static void emit(String line) {
        if (line == null) return;
        try { Xp.log(line); } catch (Throwable ignored) {}
        try {
            synchronized (RING) {
                // Lines over 300 characters are cut to 300 plus "..." in the ring only; Xp.log
                // already received the full line. The oldest entries are then dropped until at
                // most 30 remain.
                RING.addLast(line.length() > 300 ? line.substring(0, 300) + "..." : line);
                while (RING.size() > TAIL) RING.removeFirst();
            }
        } catch (Throwable ignored) {}
    }
}
