/*
 * Connects the libxposed framework callbacks to the module's own loading logic. Loading the module
 * attaches Prefs and the Xp hook helper, and each loaded package is copied into a LoadPackageParam
 * and handed to a fresh MainHook. Hot reload carries MainHook's recorded loads from the old
 * generation to the new one before swapping hook handles. Every callback catches Throwable and
 * logs it, so a failure never propagates into the host process.
 */
package com.dravozo.xposed;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.LoadPackageParam;
import com.dravozo.xposed.xp.Xp;

import io.github.libxposed.api.XposedInterface;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * libxposed entry point. The framework calls the module callbacks:
 *
 *  onModuleLoaded   — once per module process
 *  onPackageLoaded  — once per loaded package; the framework supplies the
 *                     PackageLoadedParam and its ClassLoader
 *  onHotReloading / onHotReloaded — hot reload support
 *
 * onPackageLoaded is bridged to MainHook through a LoadPackageParam.
 */
public final class DravoZoModule extends XposedModule {

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        // Prefs and Xp are attached before any hooking can happen; an empty Config.store() is
        // logged as (defaults).
        try {
            Prefs.attach(this);
            Xp.install(this);
            XLog.info("[DravoZo 0.9.80] module loaded (lib API "
                    + getApiVersion() + ", framework " + getFrameworkName() + " "
                    + getFrameworkVersion() + ") in " + param.getProcessName()
                    + ", config=" + (Config.store().isEmpty() ? "(defaults)" : Config.store()));
        } catch (Throwable t) {
            XLog.error("module-loaded", "onModuleLoaded failed", t);
        }
    }

    @Override
    public void onPackageLoaded(XposedModuleInterface.PackageLoadedParam param) {
        // The process name is resolved through ActivityThread rather than taken from the framework
        // param, and the framework's default class loader becomes the one MainHook hooks against.
        try {
            LoadPackageParam compatParam = new LoadPackageParam();
            compatParam.packageName = param.getPackageName();
            compatParam.classLoader = param.getDefaultClassLoader();
            compatParam.appInfo = param.getApplicationInfo();
            compatParam.isFirstPackage = param.isFirstPackage();
            compatParam.processName = currentProcessName();
            new MainHook().handleLoadPackage(compatParam);
        } catch (Throwable t) {
            XLog.error("package-loaded", "onPackageLoaded failed", t);
        }
    }

    @Override
    public boolean onHotReloading(XposedModuleInterface.HotReloadingParam param) {
        // The loads snapshot is saved under the key "loads", which onHotReloaded reads back; true
        // is returned even when saving failed, in which case nothing is restored on the other
        // side.
        try {
            // hand the current loads to the next generation
            HashMap<String, Object> state = new HashMap<>();
            state.put("loads", MainHook.snapshotLoads());
            param.setSavedInstanceState(state);
            XLog.info("[DravoZo] hot reload starting (api " + getApiVersion() + ", "
                    + Xp.count() + " handle(s) in this generation)");
        } catch (Throwable t) {
            XLog.error("hot-reloading", "could not save state", t);
        }
        return true;
    }

    @Override
    public void onHotReloaded(XposedModuleInterface.HotReloadedParam param) {
        try {
            // re-establish the service reference before anything reads a preference
            Prefs.attach(this);
            Xp.install(this);

            // Loads are restored only when the saved state is a Map; anything else leaves MainHook
            // with what it already holds.
            Object saved = param.getSavedInstanceState();
            if (saved instanceof Map)
                MainHook.restoreLoads(((Map<?, ?>) saved).get("loads"));

            // With no classloader to re-install with, unhooking the old generation
            // would leave nothing installed; keep the old handles alive instead.
            if (MainHook.loadCount() == 0) {
                XLog.info("[DravoZo] hot reload: no classloader to re-install with —"
                        + " previous generation kept, restart SystemUI for the new code");
                return;
            }

            // release the previous handles, then install fresh ones with the loads
            int released = 0;
            for (Object handle : param.getOldHookHandles()) {
                try { ((XposedInterface.HookHandle) handle).unhook(); released++; }
                catch (Throwable ignored) { /* handle already dead */ }
            }
            MainHook.reinstall();
            XLog.info("[DravoZo] hot reload done: " + released + " old handle(s) released, "
                    + Xp.count() + " handle(s) live");
        } catch (Throwable t) {
            XLog.error("hot-reloaded", "hot reload failed", t);
        }
    }

    /** The running process name, resolved via ActivityThread, or null. */
    private static String currentProcessName() {
        // Returns null when the reflective call fails or yields anything other than a String.
        try {
            Object processName = Helpers.callStaticMethod(
                    Class.forName("android.app.ActivityThread"), "currentProcessName");
            return processName instanceof String ? (String) processName : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
