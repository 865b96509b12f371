/*
 * Keeps a process-wide string copy of the remote preference store, so reads never touch the store
 * itself. attach must run first. It opens the store, fills the cache from a full snapshot and
 * registers the change listener, and only then publishes the store reference that available,
 * describe and put depend on. Every cache change, from the listener or from a successful put,
 * bumps a counter that callers can compare to notice new settings. Changes reported by the
 * listener also trigger Live.reapplyAsync. Values of any stored type are kept as their
 * String.valueOf text, and a lookup before attach finds nothing.
 */
package com.dravozo.xposed;

import android.content.SharedPreferences;

import io.github.libxposed.api.XposedInterface;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Live configuration through libxposed's remote preferences.
 *
 * <p>The store is mirrored into an in-process string cache. Every change the
 * framework reports updates the cache, bumps the generation counter and
 * re-applies the live hooks.
 */
public final class Prefs {
    public static final String STORE = "dravozo";

    /**
     * Stays null until attach has registered the listener, so a non-null value means the cache is
     * mirrored and kept current.
     */
    private static volatile SharedPreferences store;
    private static volatile boolean attempted;
    private static final ConcurrentHashMap<String, String> CACHE = new ConcurrentHashMap<>();
    private static final AtomicLong GENERATION = new AtomicLong();

    private static final SharedPreferences.OnSharedPreferenceChangeListener LISTENER =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    try {
                        if (key == null) {
                            // A null key means no single key was named. Rebuild the
                            // cache from a whole-store snapshot so a deleted value
                            // cannot stay behind in this runtime cache.
                            CACHE.clear();
                            Map<String, ?> map = prefs.getAll();
                            if (map != null) {
                                for (Map.Entry<String, ?> en : map.entrySet()) {
                                    Object value = en.getValue();
                                    if (en.getKey() != null && value != null)
                                        CACHE.put(en.getKey(), String.valueOf(value));
                                }
                            }
                        } else {
                            // Read as an object, so a value of any type is kept as its text, as
                            // attach does. A key whose value is now null is dropped from the cache
                            // rather than stored, since ConcurrentHashMap rejects null values.
                            Map<String, ?> map = prefs.getAll();
                            Object value = map == null ? null : map.get(key);
                            if (value == null) CACHE.remove(key); else CACHE.put(key, String.valueOf(value));
                        }
                        // The counter moves and hooks are reapplied after every event, even when
                        // the value did not actually change.
                        GENERATION.incrementAndGet();
                        Live.reapplyAsync();
                    } catch (Throwable ignored) {
                    }
                }
            };

    private Prefs() {
    }

    /**
     * Open the remote store through the libxposed runtime, mirror it into the
     * cache and register for change events. A no-op when {@code xi} is null
     * or the store is not available.
     */
    public static synchronized void attach(XposedInterface xi) {
        if (xi == null) return;
        // Set before the store is fetched, so attempted reports true even when the store turns out
        // unavailable or the fetch throws.
        attempted = true;
        try {
            final SharedPreferences prefs = xi.getRemotePreferences(STORE);
            if (prefs == null) return;
            Map<String, ?> all = prefs.getAll();
            // Cleared only after the snapshot was read, so a throwing getAll leaves the previous
            // cache in place.
            CACHE.clear();
            if (all != null) {
                for (Map.Entry<String, ?> en : all.entrySet()) {
                    String k = en.getKey();
                    Object v = en.getValue();
                    if (k != null && v != null) CACHE.put(k, String.valueOf(v));
                }
            }
            prefs.registerOnSharedPreferenceChangeListener(LISTENER);
            // Published last, so available only turns true after the cache holds the snapshot and
            // the listener is in place.
            store = prefs;
            GENERATION.incrementAndGet();
        } catch (Throwable ignored) {
        }
    }

    public static boolean available() {
        return store != null;
    }

    /** True once attach has been called with a libxposed interface. */
    public static boolean attempted() {
        return attempted;
    }

    public static String get(String key) {
        if (key == null) return null;
        try {
            return CACHE.get(key);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Increments every time the cache has been changed. */
    public static long generation() {
        return GENERATION.get();
    }

    public static String describe() {
        return store == null ? "" : "remote:" + STORE;
    }

    /**
     * Write a value back to the remote store synchronously; on success the
     * cache is updated right away.
     */
    public static boolean put(String key, String value) {
        SharedPreferences prefs = store;
        if (prefs == null || key == null) return false;
        try {
            // commit blocks until the write finishes and reports success, so the cache and counter
            // change only for a write that went through. A null value removes the key from the
            // cache instead of storing it.
            boolean ok = prefs.edit().putString(key, value).commit();
            if (ok) {
                if (value == null) CACHE.remove(key); else CACHE.put(key, value);
                GENERATION.incrementAndGet();
            }
            return ok;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
