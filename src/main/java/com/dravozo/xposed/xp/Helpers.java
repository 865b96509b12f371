/*
 * Reflection utilities that read, write and invoke members by name, and attach extra key/value
 * data to arbitrary objects. All field and method access goes through findField or findMethod.
 * These walk the superclass chain, make the member accessible and cache each hit in static maps
 * shared across threads. Every accessor swallows failures and returns null, 0 or false, so callers
 * cannot tell a missing member from a real default value.
 */
package com.dravozo.xposed.xp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/** Reflection helpers with cached field and method lookups. */
public final class Helpers {
    private Helpers() {}

    /**
     * Keyed by the requested class and field name, e.g. a.B#count. Only hits are stored, so a
     * missing field is searched again on every call.
     */
    private static final ConcurrentHashMap<String, Field> FIELDS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, Method> METHODS = new ConcurrentHashMap<>();

    public static Class<?> findClass(String name, ClassLoader cl) throws ClassNotFoundException {
        // initialize is false, so static initializers do not run here; a null loader falls back to
        // the loader of Helpers.
        return Class.forName(name, false, cl != null ? cl : Helpers.class.getClassLoader());
    }

    public static Field findField(Class<?> clazz, String name) {
        if (clazz == null || name == null) return null;
        String key = clazz.getName() + "#" + name;
        Field cached = FIELDS.get(key);
        if (cached != null) return cached;
        Class<?> c = clazz;
        // Stops before Object and never visits interfaces. When a subclass shadows a field name,
        // the nearest declaration wins.
        while (c != null && c != Object.class) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                FIELDS.put(key, f);
                return f;
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    public static Object getObjectField(Object holder, String name) {
        if (holder == null) return null;
        try {
            Field f = findField(holder.getClass(), name);
            return f == null ? null : f.get(holder);
        } catch (Throwable t) {
            return null;
        }
    }

    public static void setObjectField(Object holder, String name, Object value) {
        if (holder == null) return;
        try {
            Field f = findField(holder.getClass(), name);
            if (f != null) f.set(holder, value);
        } catch (Throwable ignored) {
        }
    }

    public static int getIntField(Object holder, String name) {
        if (holder == null) return 0;
        try {
            Field f = findField(holder.getClass(), name);
            // getInt accepts int, byte, short and char fields; a long or Integer field throws and
            // yields 0.
            return f == null ? 0 : f.getInt(holder);
        } catch (Throwable t) {
            return 0;
        }
    }

    public static void setIntField(Object holder, String name, int value) {
        if (holder == null) return;
        try {
            Field f = findField(holder.getClass(), name);
            if (f != null) f.setInt(holder, value);
        } catch (Throwable ignored) {
        }
    }

    public static boolean getBooleanField(Object holder, String name) {
        if (holder == null) return false;
        try {
            Field f = findField(holder.getClass(), name);
            return f != null && f.getBoolean(holder);
        } catch (Throwable t) {
            return false;
        }
    }

    public static void setBooleanField(Object holder, String name, boolean value) {
        if (holder == null) return;
        try {
            Field f = findField(holder.getClass(), name);
            if (f != null) f.setBoolean(holder, value);
        } catch (Throwable ignored) {
        }
    }

    public static Object callMethod(Object obj, String name, Object... args) {
        if (obj == null) return null;
        try {
            Method m = findMethod(obj.getClass(), name, args);
            // Also null for void methods and when the target throws, since the
            // InvocationTargetException is caught below.
            return m == null ? null : m.invoke(obj, args);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Object callStaticMethod(Class<?> clazz, String name, Object... args) {
        if (clazz == null) return null;
        try {
            Method m = findMethod(clazz, name, args);
            return m == null ? null : m.invoke(null, args);
        } catch (Throwable t) {
            return null;
        }
    }

    public static Method findMethod(Class<?> clazz, String name, Object... args) {
        if (clazz == null || name == null) return null;
        // The key records each argument's runtime class, or ? for null. For example, args (5,
        // null) for method bar on Foo give Foo#bar(java.lang.Integer,?,).
        StringBuilder sig = new StringBuilder(clazz.getName()).append('#').append(name).append('(');
        if (args != null) {
            for (Object a : args) sig.append(a == null ? "?" : a.getClass().getName()).append(',');
        }
        sig.append(')');
        Method cached = METHODS.get(sig.toString());
        if (cached != null) return cached;
        int argc = args == null ? 0 : args.length;
        Class<?> c = clazz;
        while (c != null && c != Object.class) {
            // The first method with a matching name, arity and compatible types wins.
            // getDeclaredMethods has no specified order, so among several compatible overloads the
            // pick is not fixed.
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name)) continue;
                Class<?>[] pt = m.getParameterTypes();
                if (pt.length != argc) continue;
                if (compatible(pt, args)) {
                    try {
                        // A refused setAccessible is ignored: the method is still cached and
                        // returned, and invoking it then fails inside the caller's catch.
                        m.setAccessible(true);
                    } catch (Throwable ignored) {
                    }
                    METHODS.put(sig.toString(), m);
                    return m;
                }
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * A null argument fits any reference parameter but no primitive. A primitive parameter needs
     * exactly its wrapper, so an Integer does not match a long. A reference parameter takes any
     * subtype.
     */
    private static boolean compatible(Class<?>[] pt, Object[] args) {
        for (int i = 0; i < pt.length; i++) {
            Object a = args != null && i < args.length ? args[i] : null;
            Class<?> p = pt[i];
            if (a == null) {
                if (p.isPrimitive()) return false;
                continue;
            }
            Class<?> ac = a.getClass();
            if (p.isPrimitive()) {
                if (!((p == int.class && ac == Integer.class)
                        || (p == long.class && ac == Long.class)
                        || (p == boolean.class && ac == Boolean.class)
                        || (p == float.class && ac == Float.class)
                        || (p == double.class && ac == Double.class)
                        || (p == short.class && ac == Short.class)
                        || (p == byte.class && ac == Byte.class)
                        || (p == char.class && ac == Character.class))) return false;
            } else if (!p.isAssignableFrom(ac)) {
                return false;
            }
        }
        return true;
    }

    /**
     * WeakHashMap compares keys by equals and hashCode, so equal objects share one entry. That
     * entry vanishes once its key is no longer strongly reachable.
     */
    private static final Map<Object, Map<String, Object>> EXTRAS =
            Collections.synchronizedMap(new WeakHashMap<>());

    public static Object getAdditionalInstanceField(Object o, String key) {
        if (o == null) return null;
        Map<String, Object> m = EXTRAS.get(o);
        return m == null ? null : m.get(key);
    }

    public static Object setAdditionalInstanceField(Object o, String key, Object value) {
        if (o == null) return null;
        Map<String, Object> m;
        // Locking the same monitor that synchronizedMap uses makes the get-then-put atomic.
        // Concurrent first writers therefore cannot create two inner maps and lose values.
        synchronized (EXTRAS) {
            m = EXTRAS.get(o);
            if (m == null) {
                m = new ConcurrentHashMap<>();
                EXTRAS.put(o, m);
            }
        }
        // Returns the previous value or null; the ConcurrentHashMap throws NullPointerException
        // for a null key or value.
        return m.put(key, value);
    }
}
