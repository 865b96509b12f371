/*
 * Resolves settings for the hooks from the first readable text file among fixed candidate paths,
 * then from the module's preference store (Prefs), then from a caller-supplied default. refresh()
 * rereads the file only when a cheap stamp of it changes, and it checks at most once per
 * REFRESH_MS. Every reader calls it first, so raw, source and stamp are shared state that is
 * updated in place. generation() adds this file counter to Prefs.generation(), and disabled() uses
 * that sum as the cache key for the parsed disabled_hooks set. Display targeting is decided per
 * process from the screen width in dp.
 */
package com.dravozo.xposed;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

/** Runtime configuration loaded from optional external files and the preference store. */
public final class Config {
    // Marker file whose presence selects file-only mode.
    private static final String FILE_ONLY_MARKER = "/data/local/tmp/dravozo-conf-file-only";

    /**
     * Searched in this order; the first candidate that is a readable regular file is used and
     * later ones are ignored even when they exist.
     */
    private static final String[] PATHS = {
            "/data/local/tmp/dravozo-xposed.conf",
            "/data/user_de/0/com.android.systemui/dravozo-xposed.conf",
            "/data/data/com.android.systemui/dravozo-xposed.conf"
    };
    /**
     * Minimum gap between two file checks in refresh(); calls that arrive sooner reuse the cached
     * text.
     */
    private static final long REFRESH_MS = 500;

    /**
     * Full text of the chosen config file, or empty when none is readable; get() parses it line by
     * line on every call.
     */
    private static volatile String raw = "";
    private static volatile String source = "";
    /**
     * Change stamp of the file last read, or -1 when no file is loaded; refresh() compares a fresh
     * stamp against it to skip rereading.
     */
    private static volatile long stamp = -1;
    /**
     * Wall-clock time of the last refresh() check; it starts at 0 so the first call always checks.
     */
    private static volatile long checkedAt = 0;
    /**
     * Bumped on every reread and when a previously loaded file disappears, so generation() moves
     * whenever raw changes.
     */
    private static volatile long fileGeneration = 0;
    /**
     * Cached disabled set, paired with disabledAt, the generation() value it was built for; -1
     * forces a build on first use.
     */
    private static volatile Set<String> DISABLED = Collections.emptySet();
    private static volatile long disabledAt = -1;

    private Config() {}

    public static String source() {
        refresh();
        return source;
    }

    /**
     * Prefers the preference store's own description; an empty description or any failure falls
     * back to the config file path from source(), which is empty when no file is loaded.
     */
    public static String store() {
        try { String remote = Prefs.describe();
            if (!remote.isEmpty()) return remote;
        } catch (Throwable e) { /* fall through */ }
        return source();
    }

    public static long generation() {
        // Combined change counter of the config file and the preference store.
        return fileGeneration + Prefs.generation();
    }

    public static long pump() {
        // Cheap enough to call from frequent view hooks: it performs a stat() at most every
        // REFRESH_MS, then rereads only when the config file changed.
        refresh();
        return generation();
    }

    private static void refresh() {
        long now = System.currentTimeMillis();
        // Throttle: with checks at 1000 ms and 1300 ms, the second returns at once because 300 <
        // 500, so the file is stat()ed at most twice a second. A clock set back checks at once.
        if (now >= checkedAt && now - checkedAt < REFRESH_MS) return;
        checkedAt = now;

        for (String path : PATHS) {
            try {
                File file = new File(path);
                if (!file.isFile() || !file.canRead()) continue;
                // Folds modification time, size and inode into one number; a rewrite, or a file
                // replaced by rename, normally changes at least one of them. inode() contributes 0
                // where the attribute is unavailable.
                long s = file.lastModified() * 31 + file.length() * 7 + inode(path);
                // An unchanged stamp means the cached raw is still current, so nothing is read and
                // the generation stays the same.
                if (s == stamp) return;

                raw = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
                source = path;
                stamp = s;
                // raw, source and stamp are set before the volatile counter moves, so a reader
                // that sees the new generation also sees the new text.
                fileGeneration++;
                return;
            } catch (Throwable ignored) { /* try next candidate */ }
        }
        // Reached only when no candidate is readable; the check makes the reset and the generation
        // bump happen once, not on every later pass.
        if (!raw.isEmpty() || stamp != -1) {
            raw = "";
            source = "";
            stamp = -1;
            fileGeneration++;
        }
    }

    private static long inode(String path) {
        try {
            // Reads the Unix inode number through the file-attribute view; if the view is
            // unsupported, the call throws or yields a non-number, and 0 is used.
            Object value = Files.getAttribute(Paths.get(path), "unix:ino");
            return value instanceof Number ? ((Number) value).longValue() : 0L;
        } catch (Throwable ignored) {
            return 0L;
        }
    }

    /**
     * Returns the first readable candidate's text and its path, or two empty strings when none can
     * be read; it does no caching and touches no shared state.
     */
    private static String[] load() {
        for (String path : PATHS) {
            try {
                File file = new File(path);
                if (file.isFile() && file.canRead()) {
                    return new String[]{new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8), path};
                }
            } catch (Throwable ignored) { /* try the next candidate */ }
        }
        return new String[]{"", ""};
    }

    // Cheap check: the marker is re-stat()ed at most every 2 seconds, so a pushed /
    // deleted marker propagates to the running process without a restart.
    private static Boolean fileOnly;
    private static long fileOnlyCheckedAt;

    /**
     * Re-stat()s the marker only when the cached answer is null or older than 2000 ms of elapsed
     * realtime, which ignores wall-clock changes; invalidateTransport() clears the cache so the
     * next call checks again.
     */
    private static boolean fileOnlyMode() {
        long now = SystemClock.elapsedRealtime();
        if (fileOnly == null || now - fileOnlyCheckedAt > 2000) {
            try {
                fileOnly = new File(FILE_ONLY_MARKER).exists();
            } catch (Throwable e) {
                fileOnly = false;
            }
            fileOnlyCheckedAt = now;
        }
        return fileOnly;
    }

    /** Forget the cached transport decision; the next read re-checks the marker. */
    public static void invalidateTransport() {
        fileOnly = null;
    }

    public static String get(String key, String fallback) {
        String value;
        try {
            refresh();

            // Lines are key=value; keys are trimmed and compared exactly, and a line with no '='
            // or starting with '=' is skipped. The first non-empty value wins: with force= on one
            // line and force=on below it, the result is on.
            for (String line : raw.split("\n")) {
                int equals = line.indexOf('=');
                if (equals <= 0 || !line.substring(0, equals).trim().equals(key)) continue;
                value = line.substring(equals + 1).trim();
                if (!value.isEmpty()) return value;
            }
        } catch (Throwable ignored) {
            // Keep SystemUI alive if a config file is malformed or disappears.
        }
        // Then the preference store. A non-empty value in the config file wins.
        try {
            // safe_mode is only honoured from the config file, as is every key while the
            // file-only marker exists.
            if (!"safe_mode".equals(key) && !fileOnlyMode()) {
                // Reached when the file has no non-empty value or parsing threw; a null from the
                // store falls through to the fallback.
                String remote = Prefs.get(key);
                if (remote != null) return remote;
            }
        } catch (Throwable ignored) { /* preference store unavailable */ }
        return fallback;
    }

    public static int getInt(String key, int fallback) {
        try {
            // The fallback is passed down as text so an unset key parses back to itself; a
            // non-numeric value such as abc throws and returns fallback.
            return Integer.parseInt(get(key, String.valueOf(fallback)).trim());
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    public static boolean getBoolean(String key, boolean fallback) {
        String value = get(key, String.valueOf(fallback)).trim();
        // Only true, yes, on (in any case) and 1 count as true; every other value, including an
        // empty string from the store, is false.
        return "true".equalsIgnoreCase(value) || "1".equals(value)
                || "yes".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value);
    }

    /**
     * Which OS display(s) a built-in hook should act on: {@code "both"} (default),
     * {@code "cover"}, or {@code "inner"}. Gated per process by {@link #targetMatches}.
     */
    public static String displayTarget() {
        // Trimmed and lowercased so values such as Cover or INNER match the comparisons in
        // targetMatches().
        return get("display_target", "both").trim().toLowerCase();
    }

    /**
     * Whether this process's display matches {@link #displayTarget()}, decided from the
     * display's width in dp ({@code screenWidthDp}): below 520dp counts as the cover screen,
     * 520dp and wider as the inner screen. "both" matches everything, so the option defaults
     * to no behavior change. A {@code widthDp <= 0} (unknown) fails open to a match.
     */
    public static boolean targetMatches(int widthDp) {
        String target = displayTarget();
        // Example: a 411dp-wide display matches cover but not inner; a 673dp display matches inner
        // only.
        if ("cover".equals(target)) return widthDp <= 0 || widthDp < 520;
        if ("inner".equals(target)) return widthDp <= 0 || widthDp >= 520;
        return true; // "both" or anything unrecognized
    }

    /** {@link #targetMatches(int)} for a context's current configuration width. */
    public static boolean targetMatches(Context context) {
        try {
            // Any failure while reading the configuration, including a null context, ends in the
            // catch and counts as a match.
            return targetMatches(context.getResources().getConfiguration().screenWidthDp);
        } catch (Throwable t) {
            return true; // fail open
        }
    }

    /** {@link #targetMatches(int)} for a view, via its current display configuration. */
    public static boolean targetMatches(View view) {
        return view == null || targetMatches(view.getContext());
    }

    public static boolean safeMode() {
        return getBoolean("safe_mode", false);
    }

    public static boolean force() {
        return getBoolean("force", false);
    }

    /**
     * True if the named hook is disabled through {@code disabled_hooks} (config or
     * preference store) or the root-owned safety file.
     *
     * <p>{@code "all"} disables every hook. Matching is normalized (case/separator-insensitive,
     * so {@code "QS"} matches {@code qs}) and cached per config generation.
     */
    public static boolean hookDisabled(String name) {
        if (name == null) return false;
        try {
            Set<String> disabled = disabled();
            // all is checked as a stored entry, and entries are normalized at parse time, so ALL
            // or All in the list also disables every hook.
            if (disabled.contains("all")) return true;
            return disabled.contains(normalize(name));
        } catch (Throwable ignored) {
            return false; // fail open: a broken kill switch must not silence every hook
        }
    }

    /** Human-readable, sorted list of disabled hooks. */
    public static String disabledList() {
        try {
            Set<String> disabled = disabled();
            if (disabled.isEmpty()) return "(none)";
            StringBuilder out = new StringBuilder();
            // Copied into a TreeSet for alphabetical order; the set {qs, clock} prints as
            // clock,qs.
            for (String name : new TreeSet<>(disabled)) {
                if (out.length() > 0) out.append(',');
                out.append(name);
            }
            return out.toString();
        } catch (Throwable ignored) {
            return "(unknown)";
        }
    }

    /**
     * Synchronized so concurrent callers build the set once per generation; the result is
     * published through the volatile DISABLED.
     */
    private static synchronized Set<String> disabled() {
        long generation = generation();
        // The safety file is read only when this generation moves, so its contents are picked up
        // on the next config or preference-store change.
        if (generation == disabledAt) return DISABLED;
        // get() takes the file's first non-empty disabled_hooks value and consults the store only
        // when the file has none.
        Set<String> set = new HashSet<>(parseDisabled(get("disabled_hooks", "")));
        // The config file's own value and the safety file add to the set; missing / empty /
        // unreadable sources merely contribute nothing.
        set.addAll(parseDisabled(fileValue("disabled_hooks")));
        set.addAll(parseDisabled(readSafetyFile()));
        DISABLED = Collections.unmodifiableSet(set);
        disabledAt = generation;
        return DISABLED;
    }

    /**
     * Value of a key from the config file alone, ignoring the preference store.
     * Returns "" when absent.
     */
    private static String fileValue(String key) {
        try {
            refresh();
            // Unlike get(), this returns the first matching line's value even when it is empty,
            // and it never consults the store.
            for (String line : raw.split("\\n")) {
                int equals = line.indexOf('=');
                if (equals <= 0 || !line.substring(0, equals).trim().equals(key)) continue;
                return line.substring(equals + 1).trim();
            }
        } catch (Throwable ignored) { /* fall through */ }
        return "";
    }

    // Safety file listing disabled hooks, one per line or comma-separated.
    private static String readSafetyFile() {
        try {
            File file = new File("/data/local/tmp/dravozo-xposed.disabled");
            if (!file.isFile() || !file.canRead()) return "";
            byte[] bytes = Files.readAllBytes(file.toPath());
            // Newlines become commas so one-per-line and comma-separated lists parse the same way;
            // a trailing carriage return is later dropped by normalize().
            return new String(bytes, StandardCharsets.UTF_8).replace('\n', ',');
        } catch (Throwable ignored) { return ""; }
    }

    private static Set<String> parseDisabled(String value) {
        Set<String> out = new HashSet<>();
        if (value != null) {
            try {
                for (String token : value.split(",")) {
                    // Blank tokens, for example from qs,,clock or a trailing comma, normalize to
                    // empty and are dropped.
                    String name = normalize(token);
                    if (!name.isEmpty()) out.add(name);
                }
            } catch (Throwable ignored) {
                // Treat any parse error as an empty disabled set (fail-safe).
            }
        }
        return Collections.unmodifiableSet(out);
    }

    /** Case/separator-insensitive canonical form so "QS" and "go-launcher" match their keys. */
    private static String normalize(String token) {
        if (token == null) return "";
        StringBuilder out = new StringBuilder(token.length());
        for (int i = 0; i < token.length(); i++) {
            char c = Character.toLowerCase(token.charAt(i));
            // Keeps only ASCII letters and digits after lowercasing, so Go-Launcher and
            // go_launcher both become golauncher.
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) out.append(c);
        }
        return out.toString();
    }
}
