package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A setting changed through the provider, or in the config file, reaches the running module. */
@RunWith(RobolectricTestRunner.class)
public class LiveSettingsTest {
    @After
    public void tearDown() throws Exception {
        ConfFiles.remove(ConfFiles.CONF);
    }

    private static int traffic() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        return Settings.Secure.getInt(cr, "network_traffic_state", -1);
    }

    @Test
    public void providerPutAndConfFileChangeAreAppliedLive() throws Exception {
        Host.start();
        Host.fw.bindService();
        assertFalse(Host.logged("settings applied live"));
        assertEquals(-1, traffic());

        assertTrue(ConfigProviderTest.call("put", "{\"network_traffic\":\"on\",\"clock_color\":\"ff0000\"}").getBoolean("ok"));
        assertEquals("ff0000", Prefs.get("clock_color"));
        assertEquals("ff0000", Config.get("clock_color", ""));
        Host.idle();
        assertTrue(Host.logged("[DravoZo] settings applied live (no restart)"));
        assertEquals(1, traffic());

        assertTrue(ConfigProviderTest.call("put", "{\"network_traffic\":\"off\"}").getBoolean("ok"));
        assertEquals("off", Config.get("network_traffic", ""));
        Host.idle();
        assertEquals(0, traffic());

        // File route: nothing but the watcher notices the new file and posts the re-apply.
        Thread.sleep(900);
        Host.idle();
        ConfFiles.write(ConfFiles.CONF, "network_traffic=on\n");
        for (int i = 0; i < 50 && traffic() != 1; i++) {
            Thread.sleep(100);
            Host.idle();
        }
        assertEquals(1, traffic());
        assertEquals("on", Config.get("network_traffic", ""));
    }

    @Test
    public void aBooleanChangedInTheStoreReachesTheCache() throws Exception {
        Host.start();
        Host.fw.getRemotePreferences("dravozo").edit().putBoolean("prefs_probe", true).commit();
        Host.idle();
        assertEquals("true", Prefs.get("prefs_probe"));
    }
}
