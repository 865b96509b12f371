/*
 * Exercises the statusbar_hide_icons hook on both StatusBarIconControllerImpl and IconManager. The
 * controller's mIconHideList receives slot names mapped from the setting. Holders made by
 * IconManager.addHolder are hidden with visibility GONE and alpha 0. A pre-draw pass re-hides an
 * icon that SystemUI shows again, shows a newly unticked icon once and then leaves it alone, and
 * must not keep removed views reachable. Host.put changes are expected to reach controllers and
 * holders that already exist, and display_target decides whether the controller list or only the
 * manager applies.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.android.systemui.statusbar.phone.ui.IconManager;
import com.android.systemui.statusbar.phone.ui.StatusBarIconControllerImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/** statusbar_icons: the icons named in statusbar_hide_icons are hidden, and shown again live. */
@RunWith(RobolectricTestRunner.class)
public class StatusBarIconsTest {
    /**
     * A fresh IconManager for each test instance, over a detached LinearLayout, so holders never
     * share a group across tests.
     */
    private final IconManager manager = new IconManager(new LinearLayout(RuntimeEnvironment.getApplication()));

    /** Settings put, then SystemUI (re)installed with them whichever test ran first. */
    static void install(String... settings) throws Exception {
        Host.start(settings);
        // hotReload reinstalls the hooks against the settings just seeded, so results do not
        // depend on which test loaded SystemUI first.
        Host.fw.hotReload();
    }

    static View addHolder(IconManager manager, String slot) throws Throwable {
        // The hooked addHolder is called reflectively with index 0, false and a null state; the
        // returned View is the holder to check.
        Method m = Host.method(IconManager.class, "addHolder", int.class, String.class, boolean.class, Object.class);
        return (View) Host.call(manager, m, 0, slot, false, null);
    }

    static StatusBarIconControllerImpl controller() throws Throwable {
        // Uses the no-argument constructor; the hook is expected to fill mIconHideList and trigger
        // refreshes during construction.
        return Host.construct(StatusBarIconControllerImpl.class, new Class<?>[0]);
    }

    static void assertShown(boolean shown, View v) {
        // Both visibility and alpha are checked: hiding sets GONE together with alpha 0, and
        // showing restores VISIBLE with alpha 1.
        assertEquals(shown ? View.VISIBLE : View.GONE, v.getVisibility());
        assertEquals(shown ? 1f : 0f, v.getAlpha(), 0f);
    }

    @Test
    public void controllerAndManagerHideTheConfiguredSlotsAndFollowChangesLive() throws Throwable {
        // User-facing names are mapped to slots, with spaces trimmed: "alarm" becomes alarm_clock
        // and "DND" becomes zen.
        install("statusbar_hide_icons", "alarm, DND");
        StatusBarIconControllerImpl ctl = controller();
        assertEquals(Arrays.asList("alarm_clock", "zen"), new ArrayList<>(ctl.mIconHideList));
        assertTrue(ctl.refreshes > 0);

        View alarm = addHolder(manager, "alarm_clock");
        assertShown(false, alarm);
        assertShown(true, addHolder(manager, "wifi"));
        // Simulates SystemUI showing the icon again; the next pre-draw pass hides it once more.
        alarm.setVisibility(View.VISIBLE);
        alarm.getViewTreeObserver().dispatchOnPreDraw();
        assertShown(false, alarm);
        assertTrue(Host.logged("[DravoZo] hid icon alarm_clock"));
        assertTrue(Host.logged("[DravoZo] hid icon (manager) alarm_clock -> ImageView"));

        // A live change shows the alarm again and maps "cellular" to the mobile slot.
        Host.put("statusbar_hide_icons", "cellular");
        assertShown(true, alarm);
        assertEquals(Collections.singletonList("mobile"), new ArrayList<>(ctl.mIconHideList));
        assertShown(false, addHolder(manager, "mobile"));
        Host.put("statusbar_hide_icons", "");
        assertEquals(Collections.emptyList(), new ArrayList<>(ctl.mIconHideList));
    }

    @Test
    public void anotherDisplayTargetHidesThroughTheManagerOnMatchingScreensOnly() throws Throwable {
        // With display_target inner, the controller list stays empty and the manager shows the
        // slot. Switching to cover hides it, so on this test display only cover matches.
        install("display_target", "inner", "statusbar_hide_icons", "wifi_calling");
        StatusBarIconControllerImpl ctl = controller();
        assertEquals(Collections.emptyList(), new ArrayList<>(ctl.mIconHideList));
        assertShown(true, addHolder(manager, "wifi_calling"));

        Host.put("display_target", "cover");
        assertShown(false, addHolder(manager, "wifi_calling"));
    }

    @Test
    public void aTuningChangeKeepsAnUntickedSlotShown() throws Throwable {
        install("display_target", "both", "statusbar_hide_icons", "alarm");
        StatusBarIconControllerImpl ctl = controller();
        // The setting is cleared first; a later tuning change with an empty icon_blacklist must
        // not put alarm back into the list.
        Host.put("statusbar_hide_icons", "");
        Host.call(ctl, Host.method(StatusBarIconControllerImpl.class, "onTuningChanged", String.class, String.class),
                "icon_blacklist", "");
        assertEquals(Collections.emptyList(), new ArrayList<>(ctl.mIconHideList));
    }

    @Test
    public void anUntickedIconIsShownOnceThenLeftToSystemUi() throws Throwable {
        install("display_target", "both", "statusbar_hide_icons", "nfc");
        View nfc = addHolder(manager, "nfc");
        Host.put("statusbar_hide_icons", "");
        // The first pre-draw after unticking shows the icon. Once SystemUI hides it again, a later
        // pre-draw leaves it GONE.
        nfc.getViewTreeObserver().dispatchOnPreDraw();
        assertShown(true, nfc);
        nfc.setVisibility(View.GONE);
        nfc.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(View.GONE, nfc.getVisibility());
    }

    @Test
    public void aRemovedHiddenIconCanBeCollected() throws Throwable {
        install("display_target", "both", "statusbar_hide_icons", "nfc");
        LinearLayout group = new LinearLayout(RuntimeEnvironment.getApplication());
        // The group is attached to an activity window, so a listener on its view tree could
        // outlive the removed child.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(group);
        WeakReference<View> nfc = new WeakReference<>(addHolder(new IconManager(group), "nfc"));
        group.removeAllViews();
        // System.gc is only a request, so it is repeated up to 20 times until the weak reference
        // clears.
        for (int i = 0; i < 20 && nfc.get() != null; i++) System.gc();
        assertNull(nfc.get());
        // The group itself stays attached, so only the removed holder is being tested for
        // retention.
        assertTrue(group.isAttachedToWindow());
    }
}
