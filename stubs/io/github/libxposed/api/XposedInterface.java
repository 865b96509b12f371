/*
 * Stand-in for libxposed API 102's XposedInterface (no registry serves libxposed): only the
 * members this module calls. The stand-in framework (standin.XposedHost) implements it.
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Executable;
import java.util.List;

public interface XposedInterface {
    enum ExceptionMode { DEFAULT, PROTECTIVE, PASSTHROUGH }

    interface Chain {
        Executable getExecutable();
        Object getThisObject();
        List<Object> getArgs();
        Object proceed(Object[] args) throws Throwable;
    }

    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    interface HookHandle {
        void unhook();
    }

    interface HookBuilder {
        HookBuilder setPriority(int priority);
        HookBuilder setExceptionMode(ExceptionMode mode);
        HookHandle intercept(Hooker hooker);
    }

    int getApiVersion();
    String getFrameworkName();
    String getFrameworkVersion();
    void log(int priority, String tag, String msg);
    void log(int priority, String tag, String msg, Throwable tr);
    boolean deoptimize(Executable executable);
    HookBuilder hook(Executable origin);
    SharedPreferences getRemotePreferences(String group);
    ApplicationInfo getModuleApplicationInfo();
}
