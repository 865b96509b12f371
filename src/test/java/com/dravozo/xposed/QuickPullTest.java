/*
 * Tests that the module's status bar touch hook turns a double tap near the top of the bar into
 * one expand call on the central surfaces, as chosen by the qs_double_tap setting. doubleTap
 * builds a fresh surfaces and bar and feeds four touch events through Host. It returns the calls
 * that surfaces recorded. Host.put changes the setting live between calls. A second test checks
 * that the per-bar tap detector does not keep a dropped bar reachable.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.ViewGroup;

import com.android.systemui.shade.CentralSurfacesImpl;
import com.android.systemui.statusbar.phone.PhoneStatusBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

/** quickpull: a double tap at the top of the status bar expands the shade or quick settings. */
@RunWith(RobolectricTestRunner.class)
public class QuickPullTest {
    /**
     * A double tap (DOWN, UP, DOWN, UP) at y on a fresh status bar, wired to a fresh central surfaces
     * or left to the one the module captured; returns that central surfaces' expand calls.
     */
    private static List<String> doubleTap(float y, boolean wired) throws Throwable {
        CentralSurfacesImpl central = Host.construct(CentralSurfacesImpl.class, new Class<?>[0]);
        PhoneStatusBarView bar = new PhoneStatusBarView(RuntimeEnvironment.getApplication());
        // Unwired, the bar has no surfaces of its own. The assertion that calls this with false
        // still expects the call on the surfaces built just above, so the module reaches it
        // without this field.
        if (wired) bar.mCentralSurfaces = central;
        Method m = Host.method(ViewGroup.class, "dispatchTouchEvent", MotionEvent.class);
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        long[] at = {1000, 1050, 1120, 1170};
        for (int i = 0; i < 4; i++) {
            // at[i & 2] is the down time, so both UP events share their DOWN's time: 1000 for the
            // first tap and 1120 for the second. The second tap starts 120 ms after the first,
            // each at x 100.
            Host.call(bar, m, MotionEvent.obtain(at[i & 2], at[i], actions[i], 100, y, 0));
        }
        // Only this fresh surfaces' list is returned, so calls from earlier taps in the same test
        // never show up.
        return central.calls;
    }

    @Test
    public void doubleTapExpandsTheModeChosen() throws Throwable {
        Host.start("qs_double_tap", "qs");
        assertEquals(List.of("expandSettingsPanel"), doubleTap(20, true));
        assertTrue(Host.logged("[DravoZo] expandSettingsPanel fired on CentralSurfacesImpl"));

        Host.put("qs_double_tap", "shade");
        assertEquals(List.of("expandNotificationsPanel"), doubleTap(20, true));
        // The same tap at y 200 falls outside the top area and calls nothing.
        assertEquals(List.of(), doubleTap(200, true));

        assertEquals(List.of("expandNotificationsPanel"), doubleTap(20, false));

        // With "off" the same tap at y 20 calls nothing.
        Host.put("qs_double_tap", "off");
        assertEquals(List.of(), doubleTap(20, true));
    }

    @Test
    public void aDroppedStatusBarIsNotKeptByItsDetector() throws Throwable {
        Host.start("qs_double_tap", "qs");
        PhoneStatusBarView bar = new PhoneStatusBarView(RuntimeEnvironment.getApplication());
        Host.call(bar, Host.method(ViewGroup.class, "dispatchTouchEvent", MotionEvent.class),
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 20, 0));
        WeakReference<PhoneStatusBarView> ref = new WeakReference<>(bar);
        // Nulling the local drops the test's only strong reference, so only the detector could
        // still hold the bar.
        bar = null;
        // Runs up to 50 collection requests and stops early once the reference has cleared.
        for (int i = 0; i < 50 && ref.get() != null; i++) System.gc();
        assertNull(ref.get());
    }
}
