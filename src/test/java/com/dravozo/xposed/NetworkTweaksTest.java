/*
 * Calls MobileMappings.Config.readConfig through Host with show_4g on and then off, checking the
 * returned show4gForLte each time. This shows the setting is read on each call rather than once at
 * install.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.settingslib.mobile.MobileMappings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** network_4g: show_4g makes the mobile-mappings config show LTE as 4G, read at each call. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTweaksTest {
    @Test
    public void show4gSetsTheFlagOnEachConfigRead() throws Throwable {
        Host.start("show_4g", "true");
        Method read = Host.method(MobileMappings.Config.class, "readConfig", Context.class);
        Context app = RuntimeEnvironment.getApplication();
        // readConfig is static, so Host.call gets a null target.
        assertTrue(((MobileMappings.Config) Host.call(null, read, app)).show4gForLte);
        // The log line confirms the hook ran on this read.
        assertTrue(Host.logged("[DravoZo] 4G-instead-of-LTE applied"));

        Host.put("show_4g", "false");
        assertFalse(((MobileMappings.Config) Host.call(null, read, app)).show4gForLte);
    }
}
