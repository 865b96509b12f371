/*
 * Records each posted notification as one JSON line in a file under SystemUI's data directory,
 * while the notif_history setting is on. The hook on every postNotification method of
 * NotifCollection finds the StatusBarNotification among the call's arguments and hands it to
 * record. record skips ignored packages and empty notifications, drops repeats seen within the
 * dedupe window, and builds the escaped line with the app label. append then writes that line and
 * trims the file once it passes its caps. record is synchronized and is the only path to the
 * RECENT and LABELS caches and the file, and every stage catches its own errors so nothing escapes
 * into SystemUI.
 */
package com.dravozo.xposed;

import android.app.Notification;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Notification history. Hooks NotifCollection.postNotification, which every
 * posted notification passes through, and appends {time, package, app label,
 * title, text} as one JSON line to a file in SystemUI's own data dir:
 *
 *   /data/user_de/0/com.android.systemui/dravozo-notif.jsonl
 *
 * A feature hook that breaks must never take the other features down, so
 * title/text are read defensively, the file is capped so it can't fill /data,
 * and the last minute of entries is fingerprinted to avoid double counting.
 *
 * The file is trimmed to the newest "notif_history_max" lines once it grows
 * past the size estimate or line cap.
 */
final class NotifHistory {

    private static final String TAG = "notif_history";
    private static final String FILE = "/data/user_de/0/com.android.systemui/dravozo-notif.jsonl";
    private static final int MAX_LINES = 300;        // default line cap
    private static final long MAX_BYTES = 192L * 1024; // trim check only past this
    /**
     * Repeat window: an identical key seen again less than 60 s after it was last recorded is
     * dropped, so a post 30 s later is skipped and one 61 s later is written.
     */
    private static final long DEDUPE_MS = 60_000L;

    /** pkg+titleHash+textHash -> (time, 0) of the last recorded entry. */
    private static final Map<String, long[]> RECENT = new LinkedHashMap<String, long[]>() {
        // Plain LinkedHashMap keeps insertion order, so once a 201st key is put the earliest
        // inserted key is evicted and at most 200 fingerprints remain; re-putting an existing key
        // does not move it to the end.
        @Override protected boolean removeEldestEntry(Map.Entry<String, long[]> e) {
            return size() > 200;
        }
    };

    /** package -> app label, cached (PackageManager is not free). */
    private static final Map<String, String> LABELS = new LinkedHashMap<String, String>();

    private NotifHistory() {}

    /**
     * Returns null once the hook is attached, otherwise a message naming what was not found.
     */
    static String hook(ClassLoader cl) {
        Class<?> collection = Compat.findClass(cl,
                "com.android.systemui.statusbar.notification.collection.NotifCollection");
        if (collection == null)
            return Compat.missingClasses("NotifCollection");
        boolean attached = Compat.attached(Xp.hookAllMethods(collection, "postNotification", new MethodHook(10000) {
            @Override protected void beforeHookedMethod(HookParam param) {
                try {
                    // The setting is read on every post, so toggling it takes effect without
                    // hooking again.
                    if (!Config.getBoolean("notif_history", false)) return;
                    StatusBarNotification sbn = null;
                    // The arguments are scanned by type rather than position because every
                    // postNotification overload is hooked; the first StatusBarNotification found
                    // is used.
                    for (Object a : param.args) {
                        if (a instanceof StatusBarNotification) { sbn = (StatusBarNotification) a; break; }
                    }
                    if (sbn == null) return;
                    record(sbn, param.thisObject);
                } catch (Throwable t) {
                    XLog.once("notif_history:err", "[DravoZo] notif history: " + t);
                }
            }
        }));
        if (!attached)
            return "NotifCollection has no postNotification";
        XLog.once(TAG, "[DravoZo] notification history hook installed");
        return null;
    }

    /** Comma-separated package names excluded from the history. */
    private static boolean ignored(String pkg) {
        // Each comma-separated entry is trimmed and compared ignoring case, so " Com.Example.App"
        // matches com.example.app; an empty setting or any read error ignores nothing.
        try {
            String list = Config.get("notif_history_ignore", "");
            if (list.isEmpty()) return false;
            for (String p : list.split(",")) {
                if (p.trim().equalsIgnoreCase(pkg)) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Synchronized on the class, which serialises the LABELS cache, the RECENT check and the file
     * writes across posting threads.
     */
    private static synchronized void record(StatusBarNotification sbn, Object postCtx) {
        try {
            String pkg = String.valueOf(sbn.getPackageName());
            if (ignored(pkg)) return;
            Notification n = sbn.getNotification();
            if (n == null) return;
            Bundle extras = n.extras;
            String title = text(extras, "android.title");
            String body = text(extras, "android.text");
            if (title.isEmpty() && body.isEmpty()) return; // nothing to record

            // A non-positive post time falls back to the wall clock so the t field always holds a
            // usable epoch millisecond value.
            long when = sbn.getPostTime() > 0 ? sbn.getPostTime() : System.currentTimeMillis();
            // dedupe: same app + same title/text hash inside the window = updates, not new posts
            String key = pkg + "|" + hash(title) + "|" + hash(body);
            // The dedupe clock is arrival time, not post time, so a repost of an old notification
            // is judged by when it comes in.
            long now = System.currentTimeMillis();
            synchronized (RECENT) {
                long[] last = RECENT.get(key);
                // The stored time is refreshed only when a line is written, so a notification
                // updated every 30 s is recorded at 0 s, skipped at 30 s and recorded again at 60
                // s, rather than being suppressed for good.
                if (last != null && now - last[0] < DEDUPE_MS) return;
                RECENT.put(key, new long[]{ now, 0 });
            }

            StringBuilder sb = new StringBuilder(256);
            // Field order is t, pkg, app, title, text, and every string passes through esc so
            // quotes, backslashes and control characters cannot break the one-object-per-line
            // format.
            sb.append("{\"t\":").append(when)
              .append(",\"pkg\":\"").append(esc(pkg)).append('"')
              .append(",\"app\":\"").append(esc(label(pkg, postCtx))).append('"')
              .append(",\"title\":\"").append(esc(title)).append('"')
              .append(",\"text\":\"").append(esc(body)).append("\"}\n");
            append(sb.toString());
            XLog.once(TAG + ":rec", "[DravoZo] notif history: recorded " + pkg);
        } catch (Throwable t) {
            XLog.once(TAG + ":rec-err", "[DravoZo] notif history record failed: " + t);
        }
    }

    private static void append(String line) {
        // Mode rw creates the file when it is absent, and try-with-resources closes it after both
        // the write and any trim.
        try (RandomAccessFile f = new RandomAccessFile(FILE, "rw")) {
            f.seek(f.length());
            f.write(line.getBytes(StandardCharsets.UTF_8));
            // trim only when it can have grown: cheap estimate by size first
            long len = f.length();
            int max = maxLines();
            // Trims when the size passes the smaller of MAX_BYTES and 640 bytes per allowed line,
            // or when the tail holds more newlines than the cap. With the default 300 lines the
            // threshold is min(196608, 192000) = 192000 bytes, with 50 lines it is 32000, and
            // countLines runs only when the size test fails.
            if (len > Math.min(MAX_BYTES, max * 640L) || countLines(f) > max) {
                trim(f, max);
            }
        } catch (Throwable t) {
            XLog.once(TAG + ":io", "[DravoZo] notif history write failed: " + t);
        }
    }

    /** Line cap ("notif_history_max", 50-1000, default 300). */
    private static int maxLines() {
        // Clamped so a setting of 10 becomes 50 and 5000 becomes 1000; a read failure yields the
        // default of 300.
        try {
            int v = Config.getInt("notif_history_max", MAX_LINES);
            if (v < 50) v = 50;
            if (v > 1000) v = 1000;
            return v;
        } catch (Throwable t) {
            return MAX_LINES;
        }
    }

    /**
     * Counts newline bytes in at most the final 65536 bytes, so lines before that window are not
     * counted; UTF-8 multibyte sequences never contain the newline byte, so the count inside the
     * window is exact.
     */
    private static int countLines(RandomAccessFile f) throws Exception {
        long len = f.length();
        // scan only the last 64 KB
        long start = Math.max(0, len - 64 * 1024);
        f.seek(start);
        byte[] buf = new byte[(int) (len - start)];
        f.readFully(buf);
        int lines = 0;
        for (byte b : buf) if (b == '\n') lines++;
        return lines;
    }

    /** Keep the newest {@code keep} lines. */
    private static void trim(RandomAccessFile f, int keep) throws Exception {
        // Reads at most the last 131072 bytes, keeps the last keep non-empty lines of that tail
        // and rewrites the file from offset 0, so anything before the tail is discarded and the
        // result never exceeds 128 KB.
        long len = f.length();
        long start = Math.max(0, len - 128 * 1024); // read only a bounded tail
        f.seek(start);
        byte[] buf = new byte[(int) (len - start)];
        f.readFully(buf);
        String all = new String(buf, StandardCharsets.UTF_8);
        int first = all.indexOf('\n');
        // A read starting mid-file lands inside a line; cutting up to the first newline removes
        // that fragment together with any split UTF-8 sequence.
        if (first >= 0 && start > 0) all = all.substring(first + 1); // drop torn leading line
        String[] lines = all.split("\n");
        int from = Math.max(0, lines.length - keep);
        StringBuilder kept = new StringBuilder();
        for (int i = from; i < lines.length; i++) {
            if (!lines[i].isEmpty()) kept.append(lines[i]).append('\n');
        }
        byte[] out = kept.toString().getBytes(StandardCharsets.UTF_8);
        f.seek(0);
        // Truncating before the write ensures no bytes of the old, longer content remain after the
        // kept lines.
        f.setLength(0);
        f.write(out);
        XLog.once(TAG + ":trim", "[DravoZo] notif history trimmed to " + (lines.length - from) + " lines");
    }

    /**
     * Packs the length into the high 32 bits and the first and last chars below it, e.g. "Hi!"
     * gives (3<<32) | ('H'<<16) | '!'; texts with equal length and the same first and last
     * characters share a fingerprint, and null and empty both give 0.
     */
    private static long hash(String s) {
        if (s == null) return 0;
        int len = s.length();
        if (len == 0) return 0;
        // cheap stable fingerprint: char count + first/last chars is enough for dedupe
        return ((long) len << 32) | ((long) s.charAt(0) << 16) | s.charAt(len - 1);
    }

    /** Bundle value as a single-line String of at most 300 chars, or "". */
    private static String text(Bundle extras, String key) {
        // Newlines become spaces before trimming, then the result is cut to its first 300 chars,
        // so a 500-char body is stored as 300; a missing value or any error yields an empty
        // string.
        if (extras == null) return "";
        try {
            CharSequence cs = extras.getCharSequence(key);
            if (cs == null) return "";
            String s = cs.toString().replace('\n', ' ').trim();
            return s.length() > 300 ? s.substring(0, 300) : s;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /** Caches the app label so a chatty phone doesn't hammer PackageManager. */
    private static String label(String pkg, Object postCtx) {
        // Uses the cache first, then the postNotification receiver if it is a Context, else the
        // current Application found through ActivityThread reflection. It falls back to the
        // package name when no Context is found or the lookup throws, and fallbacks are not
        // cached, so they are retried on the next post.
        try {
            String cached = LABELS.get(pkg);
            if (cached != null) return cached;
            Context ctx = postCtx instanceof Context ? (Context) postCtx : null;
            if (ctx == null) {
                try {
                    Object app = Class.forName("android.app.ActivityThread")
                            .getMethod("currentApplication")
                            .invoke(null);
                    if (app instanceof Context) ctx = (Context) app;
                } catch (Throwable ignored) {}
            }
            if (ctx == null) return pkg;
            PackageManager pm = ctx.getPackageManager();
            String label = String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)));
            // The cache is emptied wholesale once it holds more than 200 labels instead of
            // evicting single entries, bounding memory at the cost of fresh PackageManager
            // lookups.
            if (LABELS.size() > 200) LABELS.clear();
            LABELS.put(pkg, label);
            return label;
        } catch (Throwable ignored) {
            return pkg;
        }
    }

    /**
     * Escapes quote and backslash for JSON, turns newline, tab and other characters below 0x20
     * into a space and drops carriage returns, so the result is always one line; all other
     * characters, including non-ASCII, pass through unchanged.
     */
    private static String esc(String s) {
        if (s == null) return "";
        StringBuilder o = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  o.append("\\\""); break;
                case '\\': o.append("\\\\"); break;
                case '\n': o.append(' '); break;
                case '\r': break;
                case '\t': o.append(' '); break;
                default:
                    if (c < 0x20) o.append(' ');
                    else o.append(c);
            }
        }
        return o.toString();
    }
}
