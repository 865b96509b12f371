package com.dravozo.xposed;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.XposedHost;

/**
 * The host's side for the tests and the example: a Samsung One UI 8 device, the stand-in
 * framework and the module loaded into SystemUI's main process. The framework lives as long as
 * the sandbox (one test class, as surefire forks one JVM a class), like the module's statics.
 */
final class Host {
    static final String SYSTEMUI = "com.android.systemui";
    static XposedHost fw;

    private Host() {
    }

    /** Puts the settings (key, value, …) in the "dravozo" store, then loads SystemUI. */
    static XposedHost start(String... settings) throws Exception {
        framework(settings);
        fw.loadModule(SYSTEMUI);
        fw.loadPackage(SYSTEMUI, Host.class.getClassLoader(), true);
        return fw;
    }

    /** The device profile and the framework on this test's application, settings put. */
    static XposedHost framework(String... settings) {
        ShadowBuild.setManufacturer("samsung");
        ShadowSystemProperties.override("ro.build.version.oneui", "80000");
        if (fw == null) fw = new XposedHost(RuntimeEnvironment.getApplication());
        else fw.useContext(RuntimeEnvironment.getApplication());
        put(settings);
        return fw;
    }

    /** Commits key, value pairs to the "dravozo" store and idles the main looper. */
    static void put(String... settings) {
        SharedPreferences.Editor e = fw.getRemotePreferences("dravozo").edit();
        for (int i = 0; i + 1 < settings.length; i += 2) e.putString(settings[i], settings[i + 1]);
        e.commit();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Object call(Object target, Method m, Object... args) throws Throwable {
        return fw.call(m, target, args);
    }

    static <T> T construct(Class<T> c, Class<?>[] types, Object... args) throws Throwable {
        Constructor<T> k = c.getDeclaredConstructor(types);
        return fw.construct(k, args);
    }

    static Method method(Class<?> c, String name, Class<?>... types) throws Exception {
        return c.getDeclaredMethod(name, types);
    }

    /** The status file last written. */
    static String status() throws Exception {
        return new String(Files.readAllBytes(new File(StatusReport.lastPath()).toPath()), StandardCharsets.UTF_8);
    }

    static boolean logged(String fragment) {
        for (String l : fw.logs) if (l.contains(fragment)) return true;
        return false;
    }
}
