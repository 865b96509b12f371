package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Instrumentation;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Pattern;

/** The generic tweaks parked for SystemUI's Application obey the guard and disabled_hooks. */
@RunWith(RobolectricTestRunner.class)
public class DeferredGenericSwitchTest {
    /** SystemUI's loader before its Application exists: ActivityThread is out of its reach. */
    private final ClassLoader early = new ClassLoader(getClass().getClassLoader()) {
        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            if (name.equals("android.app.ActivityThread")) throw new ClassNotFoundException(name);
            return super.loadClass(name, resolve);
        }
    };

    @After
    public void tearDown() throws Exception {
        ConfFiles.remove(ConfFiles.CONF);
    }

    private static void applicationCreated() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        Host.call(new Instrumentation(), Host.method(Instrumentation.class, "callApplicationOnCreate", Application.class), app);
    }

    private static void assertGeneric(String state) throws Exception {
        String status = Host.status();
        assertTrue(state + "\n" + status, Pattern.compile("(?m)^  generic +" + state + "$").matcher(status).find());
    }

    private static int traffic() {
        return Settings.Secure.getInt(RuntimeEnvironment.getApplication().getContentResolver(), "network_traffic_state", -1);
    }

    @Test
    public void deferredTweaksRunOnlyWhenTheGuardAllowsAndGenericIsOn() throws Throwable {
        ConfFiles.write(ConfFiles.CONF, "safe_mode=1\n");
        ConfFiles.reread();
        Host.framework("network_traffic", "on");
        Host.fw.loadModule(Host.SYSTEMUI);
        Host.fw.loadPackage(Host.SYSTEMUI, early, true);
        assertTrue(Host.logged("currentApplication failed"));
        assertGeneric("DISABLED  crash guard: safe_mode=true");
        applicationCreated();
        assertGeneric("DISABLED  crash guard: safe_mode=true");
        assertEquals(-1, traffic());

        ConfFiles.remove(ConfFiles.CONF);
        Host.put("disabled_hooks", "Generic");
        Host.fw.hotReload();
        applicationCreated();
        assertGeneric("DISABLED  disabled_hooks");
        assertEquals(-1, traffic());

        Host.put("disabled_hooks", "");
        Host.fw.hotReload();
        applicationCreated();
        assertGeneric("INSTALLED  applied on Instrumentation.callApplicationOnCreate");
        assertEquals(1, traffic());
    }
}
