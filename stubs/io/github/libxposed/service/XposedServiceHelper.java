/*
 * Stand-in for libxposed's XposedServiceHelper: modules register a listener and hear when the
 * framework service binds or dies. bind and kill are this stand-in's framework side (the real
 * service arrives over a binder).
 */
package io.github.libxposed.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class XposedServiceHelper {
    public interface OnServiceListener {
        void onServiceBind(XposedService service);
        void onServiceDied(XposedService service);
    }

    private static final List<OnServiceListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile XposedService bound;

    private XposedServiceHelper() {
    }

    /** A listener registered while a service is bound hears of it at once. */
    public static void registerListener(OnServiceListener listener) {
        LISTENERS.add(listener);
        XposedService s = bound;
        if (s != null) listener.onServiceBind(s);
    }

    public static void bind(XposedService service) {
        bound = service;
        for (OnServiceListener l : LISTENERS) l.onServiceBind(service);
    }

    public static void kill() {
        XposedService s = bound;
        bound = null;
        if (s != null) for (OnServiceListener l : LISTENERS) l.onServiceDied(s);
    }
}
