/*
 * Stand-in for libxposed API 102's XposedModule: the module's base class. It delegates every
 * XposedInterface call to the framework that attached itself before onModuleLoaded
 * (attachFramework is this stand-in's hand-over; the real framework passes its base object in).
 */
package io.github.libxposed.api;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Executable;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {
    private XposedInterface base;

    public XposedModule() {
    }

    public final void attachFramework(XposedInterface base) {
        this.base = base;
    }

    public void onModuleLoaded(ModuleLoadedParam param) {
    }

    public void onPackageLoaded(PackageLoadedParam param) {
    }

    public boolean onHotReloading(HotReloadingParam param) {
        return false;
    }

    public void onHotReloaded(HotReloadedParam param) {
    }

    @Override public int getApiVersion() { return base.getApiVersion(); }
    @Override public String getFrameworkName() { return base.getFrameworkName(); }
    @Override public String getFrameworkVersion() { return base.getFrameworkVersion(); }
    @Override public void log(int priority, String tag, String msg) { base.log(priority, tag, msg); }
    @Override public void log(int priority, String tag, String msg, Throwable tr) { base.log(priority, tag, msg, tr); }
    @Override public boolean deoptimize(Executable executable) { return base.deoptimize(executable); }
    @Override public HookBuilder hook(Executable origin) { return base.hook(origin); }
    @Override public SharedPreferences getRemotePreferences(String group) { return base.getRemotePreferences(group); }
    @Override public ApplicationInfo getModuleApplicationInfo() { return base.getModuleApplicationInfo(); }
}
