/*
 * Checks the icon_blacklist setting end to end. The parsed slot list is written to
 * Settings.Secure, broadcast to the SystemUI package, placed in each controller's mIconHideList
 * and applied to holders from IconManager. Per-icon keys named icon_<slot> add or remove slots on
 * top of the list. An unset setting leaves Settings, broadcasts and controllers untouched.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import com.android.systemui.statusbar.phone.ui.IconManager;
import com.android.systemui.statusbar.phone.ui.StatusBarIconControllerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** icon_blacklist: the blacklist reaches Settings, the broadcast, each controller and the IconManager. */
@RunWith(RobolectricTestRunner.class)
public class StatusbarIconBlacklistTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Fresh for each test instance; the manager's group is never attached to a window.
     */
    private final IconManager manager = new IconManager(new LinearLayout(app));

    private String secure() {
        // Reads the raw secure value, which is null when nothing has been written.
        return Settings.Secure.getString(app.getContentResolver(), "icon_blacklist");
    }

    private Intent lastBroadcast() {
        // The shadow records every broadcast sent from the application; the last one reflects the
        // latest install.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void blacklistIsWrittenBroadcastAndAppliedToControllersAndIcons() throws Throwable {
        StatusBarIconsTest.install("icon_blacklist", "nfc, alarm");
        // Entries are trimmed and "alarm" becomes alarm_clock; the stored form is comma-separated
        // with no spaces.
        assertEquals("nfc,alarm_clock", secure());
        Intent i = lastBroadcast();
        // The broadcast targets the SystemUI package and carries the slot list as a string
        // ArrayList extra named icon_blacklist.
        assertEquals("com.android.systemui.statusbar.phone.StatusBarIconController.SET_ICON_BLACKLIST", i.getAction());
        assertEquals("com.android.systemui", i.getPackage());
        assertEquals(Arrays.asList("nfc", "alarm_clock"), i.getStringArrayListExtra("icon_blacklist"));

        StatusBarIconControllerImpl ctl = StatusBarIconsTest.controller();
        assertEquals(Arrays.asList("nfc", "alarm_clock"), new ArrayList<>(ctl.mIconHideList));
        assertTrue(ctl.refreshes > 0);

        // The deny set hides the icon and keeps it hidden, though statusbar_hide_icons is empty.
        View nfc = StatusBarIconsTest.addHolder(manager, "nfc");
        StatusBarIconsTest.assertShown(false, nfc);
        nfc.getViewTreeObserver().dispatchOnPreDraw();
        StatusBarIconsTest.assertShown(false, nfc);
        StatusBarIconsTest.assertShown(true, StatusBarIconsTest.addHolder(manager, "wifi"));
    }

    @Test
    public void unsetLeavesStockInvalidClearsAndPerIconKeysOverrideTheList() throws Throwable {
        StatusBarIconsTest.install();
        // With no setting, nothing is written, no broadcast is sent and the controller is never
        // refreshed.
        assertNull(secure());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
        StatusBarIconControllerImpl ctl = StatusBarIconsTest.controller();
        assertEquals(Collections.emptyList(), new ArrayList<>(ctl.mIconHideList));
        assertEquals(0, ctl.refreshes);

        // Nothing valid: the blacklist is cleared rather than kept.
        StatusBarIconsTest.install("icon_blacklist", "nfcc");
        assertEquals("", secure());
        assertEquals(Collections.emptyList(), lastBroadcast().getStringArrayListExtra("icon_blacklist"));

        // Unknown and invalid entries are skipped; =false reveals, =1 hides.
        StatusBarIconsTest.install("icon_blacklist", "NFC, foo, zen", "icon_nfc", "false",
                "icon_bluetooth", "1", "icon_rotate", "maybe");
        // NFC matches nfc but is removed by icon_nfc=false, and foo is unknown and dropped.
        // icon_bluetooth=1 appends bluetooth after zen, and icon_rotate=maybe is neither true nor
        // false, so it changes nothing.
        assertEquals("zen,bluetooth", secure());
        assertEquals(Arrays.asList("zen", "bluetooth"), new ArrayList<>(StatusBarIconsTest.controller().mIconHideList));
        // nfc stays shown because its per-icon key overrode the list, while bluetooth is hidden.
        StatusBarIconsTest.assertShown(true, StatusBarIconsTest.addHolder(manager, "nfc"));
        StatusBarIconsTest.assertShown(false, StatusBarIconsTest.addHolder(manager, "bluetooth"));
    }
}
