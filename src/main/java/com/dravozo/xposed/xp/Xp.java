/*
 * Routes logging and hook registration through one XposedInterface, which install captures in a
 * volatile static field. Until install runs, hook returns null, the bulk hook methods return empty
 * sets and logging falls back to android.util.Log. Every successful hook handle is also recorded
 * in a shared list, so count and unhookAll act on all hooks made through this class.
 */
package com.dravozo.xposed.xp;

import android.util.Log;

import io.github.libxposed.api.XposedInterface;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Facade over the modern entry point ({@link XposedInterface}) so modules use one
 * hook API instead of touching libxposed directly.
 */
public final class Xp {
    private Xp() {}

    /**
     * Holds only handles of successful hooks. It is copy-on-write, so unhookAll can iterate while
     * other threads add.
     */
    private static final CopyOnWriteArrayList<XposedInterface.HookHandle> HANDLES = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a value set by install on one thread is seen elsewhere. The other methods read
     * it once into a local, so a concurrent change cannot split one call.
     */
    private static volatile XposedInterface API;

    /** Captures the api used by all other members. */
    public static void install(XposedInterface api) {
        API = api;
    }

    public static XposedInterface api() {
        return API;
    }

    public static boolean ready() {
        return API != null;
    }

    public static void log(String msg) {
        if (msg == null) return;
        XposedInterface api = API;
        if (api != null) {
            try {
                // If the api logger throws, the message falls through to Log.i; failures there are
                // ignored too, so logging never throws.
                api.log(Log.INFO, "DravoZo", msg);
                return;
            } catch (Throwable ignored) {
            }
        }
        try {
            Log.i("DravoZo", msg);
        } catch (Throwable ignored) {
        }
    }

    public static void log(String msg, Throwable t) {
        XposedInterface api = API;
        if (api != null && t != null) {
            try {
                api.log(Log.WARN, "DravoZo", msg, t);
                return;
            } catch (Throwable ignored) {
            }
        }
        // Reached when there is no api, no throwable, or the api logger throws. The throwable's
        // toString is appended and logged at INFO, e.g. "x" with a bare IOException becomes "x:
        // java.io.IOException".
        log(msg + (t == null ? "" : ": " + t));
    }

    public static Set<XposedInterface.HookHandle> hookAllMethods(Class<?> clazz, String name, MethodHook cb) {
        Set<XposedInterface.HookHandle> handles = new LinkedHashSet<>();
        if (clazz == null || name == null || cb == null) return handles;
        // Only methods declared by clazz itself are hooked, every overload with the name;
        // inherited methods are not.
        for (Method m : clazz.getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            XposedInterface.HookHandle h = hook(m, cb);
            if (h != null) handles.add(h);
        }
        return handles;
    }

    public static Set<XposedInterface.HookHandle> hookAllConstructors(Class<?> clazz, MethodHook cb) {
        Set<XposedInterface.HookHandle> handles = new LinkedHashSet<>();
        if (clazz == null || cb == null) return handles;
        for (Constructor<?> c : clazz.getDeclaredConstructors()) {
            XposedInterface.HookHandle h = hook(c, cb);
            if (h != null) handles.add(h);
        }
        return handles;
    }

    public static XposedInterface.HookHandle hook(Executable method, MethodHook cb) {
        XposedInterface api = API;
        if (api == null || method == null || cb == null) return null;
        try {
            // A deoptimize failure is ignored, so hooking still proceeds.
            api.deoptimize(method);
        } catch (Throwable ignored) {
        }
        try {
            // Applies the hooker's own priority. A failure to hook is logged and reported as null
            // rather than thrown.
            XposedInterface.HookHandle handle =
                    api.hook(method)
                            .setPriority(cb.priority())
                            .setExceptionMode(XposedInterface.ExceptionMode.PROTECTIVE)
                            .intercept(cb);
            HANDLES.add(handle);
            return handle;
        } catch (Throwable t) {
            Xp.log("hook failed: " + method, t);
            return null;
        }
    }

    public static int count() {
        return HANDLES.size();
    }

    public static void unhookAll() {
        // Each handle is unhooked on its own, so one failure does not stop the rest, and then
        // removed, so a handle added meanwhile stays listed for a later unhookAll.
        for (XposedInterface.HookHandle h : HANDLES) {
            try {
                h.unhook();
            } catch (Throwable ignored) {
            }
            HANDLES.remove(h);
        }
    }
}
