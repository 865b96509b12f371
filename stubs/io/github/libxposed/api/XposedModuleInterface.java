/*
 * Stand-in for libxposed API 102's XposedModuleInterface: the four callback parameter types, with
 * the members this module calls.
 */
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

import java.util.List;

public interface XposedModuleInterface {
    interface ModuleLoadedParam {
        String getProcessName();
    }

    interface PackageLoadedParam {
        String getPackageName();
        ClassLoader getDefaultClassLoader();
        ApplicationInfo getApplicationInfo();
        boolean isFirstPackage();
    }

    interface HotReloadingParam {
        void setSavedInstanceState(Object state);
    }

    interface HotReloadedParam {
        Object getSavedInstanceState();
        List<XposedInterface.HookHandle> getOldHookHandles();
    }
}
