package com.dravozo.xposed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.provider.Settings;

import com.android.systemui.statusbar.policy.HeadsUpManager;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * generic with SystemUI's context at load: the Settings writes, the heads-up timeout, live.
 * Named in order: the first test's start is the class's one SystemUI install, which applies.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GenericTweaksTest {
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    private static int[] timeouts() throws Throwable {
        HeadsUpManager h = Host.construct(HeadsUpManager.class, new Class<?>[0]);
        return new int[] {h.mMinimumDisplayTime, h.mAutoDismissNotificationDecay, h.mSnoozeLengthMs, h.mTouchAcceptanceDelay};
    }

    @Test
    public void a_settingsAndHeadsUpTimeoutApplyAtLoadAndFollowChanges() throws Throwable {
        Settings.Global.putInt(cr, "heads_up_notifications_enabled", 1);
        Host.start("network_traffic", "on", "hud_enabled", "off", "hud_timeout_ms", "8000");
        assertEquals(1, Settings.Secure.getInt(cr, "network_traffic_state", -1));
        assertEquals(0, Settings.Global.getInt(cr, "heads_up_notifications_enabled", -1));
        assertArrayEquals(new int[] {8000, 8000, 60000, 200}, timeouts());
        assertTrue(Host.logged("[DravoZo] generic: applied network_traffic,heads_up"));
        assertTrue(Host.logged("[DravoZo] generic: heads-up timeout -> 8000 ms"));

        Host.put("network_traffic", "off", "hud_enabled", "on", "hud_timeout_ms", "3000");
        assertEquals(0, Settings.Secure.getInt(cr, "network_traffic_state", -1));
        assertEquals(1, Settings.Global.getInt(cr, "heads_up_notifications_enabled", -1));
        assertEquals(3000, timeouts()[1]);

        Host.put("hud_timeout_ms", "0");
        assertEquals(2000, timeouts()[0]);
        assertEquals(60000, timeouts()[2]);
    }

    @Test
    public void b_valuesAreParsedClampedAndWrittenOnlyWhenTheyDiffer() throws Throwable {
        Host.start();
        Settings.System.putInt(cr, "screen_off_timeout", 60000);
        Host.put("screen_timeout_ms", "1000", "network_traffic", "yes", "hud_enabled", "yes");
        assertEquals(5000, Settings.System.getInt(cr, "screen_off_timeout", -1));
        assertEquals(0, Settings.Secure.getInt(cr, "network_traffic_state", -1));
        // an absent heads-up value counts as already right
        assertEquals(-1, Settings.Global.getInt(cr, "heads_up_notifications_enabled", -1));
        Host.put("screen_timeout_ms", "3600000");
        assertEquals(1800000, Settings.System.getInt(cr, "screen_off_timeout", -1));
        Host.put("screen_timeout_ms", "0");
        assertEquals(1800000, Settings.System.getInt(cr, "screen_off_timeout", -1));
    }
}
