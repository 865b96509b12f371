/*
 * Resolves host classes by name without initialising them and wraps small reflection queries, so
 * failures return null, false, "" or "?" instead of throwing. findClass is the building block for
 * firstClass and firstClassName. missingClasses and attached turn lookups and hook results into
 * the failure strings and booleans that installers return.
 */
package com.dravozo.xposed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * Class resolution and small reflection helpers for hook installers.
 *
 * findClass tries the literal class name first and falls back to
 * Targets.classForLiteral. Every method tolerates nulls and never throws, so an
 * unsupported build degrades to "feature skipped".
 */
public final class Compat {
    private Compat() {}

    /** Resolve {@code literal}, first literally then via Targets, or null. Never throws. */
    public static Class<?> findClass(ClassLoader cl, String literal) {
        Class<?> c = literal(cl, literal);
        // Targets is consulted only when the literal name does not resolve.
        return c != null ? c : Targets.classForLiteral(cl, literal);
    }

    /** The literal half of findClass - Class.forName only, without the Targets fallback. */
    static Class<?> literal(ClassLoader cl, String literal) {
        if (cl == null || literal == null || literal.isEmpty()) return null;
        try {
            // initialize=false: we only need the class, never force <clinit>.
            return Class.forName(literal, false, cl);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Resolve the first literal that exists, or null if none do. */
    public static Class<?> firstClass(ClassLoader cl, String... literals) {
        if (literals == null) return null;
        for (String s : literals) {
            // Order matters: when several candidates exist, the earliest in the argument list
            // wins.
            Class<?> c = findClass(cl, s);
            if (c != null) return c;
        }
        return null;
    }

    /** Return the first existing literal (for log correlation), or "" if none. */
    public static String firstClassName(ClassLoader cl, String... literals) {
        if (literals == null) return "";
        for (String s : literals) {
            // Returns the candidate string as given, not the name of the class it resolved to.
            if (findClass(cl, s) != null) return s;
        }
        return "";
    }

    /** Uniform failure reason for a group of candidate literals. */
    public static String missingClasses(String... literals) {
        return "class not found: " + join(literals, " / ");
    }

    /** False only for an empty set of hooks; any other result counts as attached. */
    public static boolean attached(Object subscriptions) {
        try {
            if (subscriptions instanceof Set) {
                // An empty set means the hook call matched nothing.
                return !((Set<?>) subscriptions).isEmpty();
            }
            return true;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /** True when {@code cls} declares a method with this name. */
    public static boolean declares(Class<?> cls, String method) {
        if (cls == null || method == null) return false;
        try {
            // getDeclaredMethods excludes inherited methods, so a name defined only in a
            // superclass yields false.
            for (Method m : cls.getDeclaredMethods()) {
                if (method.equals(m.getName())) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    public static String join(String[] v, String sep) {
        StringBuilder sb = new StringBuilder();
        // A null array gives ""; a null element is appended as "null".
        if (v != null) for (String s : v) {
            if (sb.length() > 0) sb.append(sep);
            sb.append(s);
        }
        return sb.toString();
    }

    /** Simple class name for log correlation, never throws. */
    public static String simpleName(Class<?> c) {
        if (c == null) return "?";
        try { return c.getSimpleName(); } catch (Throwable t) { return "?"; }
    }

    /** Accessible declared field, or null instead of throwing. */
    static Field fieldOrNull(Class<?> cls, String name) {
        try {
            // Only this class is searched, not its superclasses; a null class or a missing name
            // both end in null through the catch.
            Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (Throwable t) {
            return null;
        }
    }
}
