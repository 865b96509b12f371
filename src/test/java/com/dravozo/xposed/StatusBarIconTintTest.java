/*
 * Checks that the StatusBarIconView tint hook gives sb_icon_color to icons whose StatusBarIcon
 * belongs to a system package. Other packages' icons keep the colour the caller passed. Remembered
 * system icons are repainted when the setting changes live.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;

import android.os.UserHandle;

import com.android.internal.statusbar.StatusBarIcon;
import com.android.systemui.statusbar.StatusBarIconView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** sb_icon_tint: system status-bar icons take sb_icon_color, other apps' icons keep theirs. */
@RunWith(RobolectricTestRunner.class)
public class StatusBarIconTintTest {
    /**
     * Each view gets a StatusBarIcon for the given package, and the package is what separates
     * system icons from app icons in the assertions.
     */
    private static StatusBarIconView icon(String pkg) {
        StatusBarIconView v = new StatusBarIconView(RuntimeEnvironment.getApplication(), "slot");
        v.set(new StatusBarIcon(pkg, UserHandle.CURRENT, 0, 0, 0, "", StatusBarIcon.Type.SystemIcon));
        return v;
    }

    private static int tint(StatusBarIconView v) {
        // The default colour of the image tint list is the tint that setIconColor finally applied.
        return v.getImageTintList().getDefaultColor();
    }

    private static void setIconColor(StatusBarIconView v, int colour) throws Throwable {
        // Invoked reflectively so the call goes through the hooked setIconColor(int, boolean).
        Host.call(v, Host.method(StatusBarIconView.class, "setIconColor", int.class, boolean.class), colour, false);
    }

    @Test
    public void systemIconsTakeTheColourAndRepaintLive() throws Throwable {
        Host.start("sb_icon_color", "#336699");
        StatusBarIconView system = icon("com.android.systemui");
        StatusBarIconView app = icon("com.example.chat");
        setIconColor(system, 0xFFFFFFFF);
        setIconColor(app, 0xFFFFFFFF);
        assertEquals(0xFF336699, tint(system));
        assertEquals(0xFFFFFFFF, tint(app));
        // setStaticDrawableColor is hooked as well: the black passed in is replaced, leaving
        // mStaticDrawableColor at the configured colour.
        Method statik = Host.method(StatusBarIconView.class, "setStaticDrawableColor", int.class);
        Host.call(system, statik, 0xFF000000);
        assertEquals(0xFF336699, system.mStaticDrawableColor);

        // Eight digits keep their alpha; the remembered system icon is repainted, the app's is not.
        Host.put("sb_icon_color", "80ff0000");
        assertEquals(0x80FF0000, tint(system));
        assertEquals(0xFFFFFFFF, tint(app));
    }

    @Test
    public void unsetOrUnparsableColourLeavesTheCallersColour() throws Throwable {
        Host.start();
        StatusBarIconView system = icon("android");
        // An empty value, one that does not parse and a fully transparent 00000000 are each
        // treated as unset, so the caller's 0xFF123456 survives. "android" counts as a system
        // package here.
        for (String off : new String[]{"", "zz", "00000000"}) {
            Host.put("sb_icon_color", off);
            setIconColor(system, 0xFF123456);
            assertEquals(off, 0xFF123456, tint(system));
        }
    }
}
