/*
 * Drives NavigationBarView through Host to check two features. Edge guard swallows touches that
 * start in a band at either screen edge, and the gesture handle is restyled when the view finishes
 * inflating. Settings changed with Host.put take effect on the next dispatched event or inflation,
 * so each test keeps one view and one handle throughout.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.systemui.navigationbar.NavigationBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** edgeguard (edge touches on the navigation bar consumed) and navstar (the gesture handle restyled). */
@RunWith(RobolectricTestRunner.class)
public class NavigationBarTest {
    private final NavigationBarView bar = new NavigationBarView(RuntimeEnvironment.getApplication());
    /**
     * The first child is treated as the gesture handle whose width, tint and visibility are
     * checked.
     */
    private final View handle = bar.getChildAt(0);

    /**
     * Dispatches a synthetic event at x, with y fixed at 10, through the hooked
     * ViewGroup.dispatchTouchEvent and returns its boolean result.
     */
    private Object touch(int action, float x) throws Throwable {
        Method m = Host.method(ViewGroup.class, "dispatchTouchEvent", MotionEvent.class);
        return Host.call(bar, m, MotionEvent.obtain(0, 0, action, x, 10, 0));
    }

    /**
     * Re-runs onFinishInflate so the handle settings are applied again after each Host.put.
     */
    private void inflated() throws Throwable {
        Host.call(bar, Host.method(NavigationBarView.class, "onFinishInflate"));
    }

    /**
     * A DOWN at 5 or 315 falls in the band, and that gesture stays consumed through its UP or
     * CANCEL, even a CANCEL at 160. A DOWN at 30 is passed on. Widening the band to 40 dp takes in
     * 30 but not 160, and switching the guard off passes a DOWN at 5.
     */
    @Test
    public void edgeGuardConsumesTouchesStartingInTheBandAndTheirUp() throws Throwable {
        Host.start("edge_guard", "true");
        assertEquals(true, touch(MotionEvent.ACTION_DOWN, 5));
        assertEquals(true, touch(MotionEvent.ACTION_UP, 5));
        assertEquals(false, touch(MotionEvent.ACTION_DOWN, 30));
        assertEquals(false, touch(MotionEvent.ACTION_UP, 30));
        assertEquals(true, touch(MotionEvent.ACTION_DOWN, 315));
        assertEquals(true, touch(MotionEvent.ACTION_CANCEL, 160));

        Host.put("edge_guard_dp", "40");
        assertEquals(true, touch(MotionEvent.ACTION_DOWN, 30));
        assertEquals(true, touch(MotionEvent.ACTION_UP, 30));
        assertEquals(false, touch(MotionEvent.ACTION_DOWN, 160));
        assertEquals(false, touch(MotionEvent.ACTION_UP, 160));

        Host.put("edge_guard", "false");
        assertEquals(false, touch(MotionEvent.ACTION_DOWN, 5));
    }

    @Test
    public void edgeGuardMeasuresFromTheScreenEdgeNotTheBarsOwn() throws Throwable {
        Host.start("edge_guard", "true");
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 10, 0);
        // The local x becomes 5, inside the band, while the raw x stays 160. The event must not be
        // consumed, so the band is measured on the raw coordinate.
        down.offsetLocation(-155, 0); // a bar whose left edge sits 155 px into the screen
        assertEquals(false, Host.call(bar, Host.method(ViewGroup.class, "dispatchTouchEvent", MotionEvent.class), down));
    }

    /**
     * Width 120 and #20A0FF apply as given. A colour with its own alpha, 8000FF00, comes out
     * opaque as 0xFF00FF00, and the hide flag sets the handle GONE.
     */
    @Test
    public void handleTakesWidthAndColourOrHides() throws Throwable {
        Host.start("nav_handle_width", "120", "nav_handle_color", "#20A0FF");
        inflated();
        assertEquals(View.VISIBLE, handle.getVisibility());
        assertEquals(120, handle.getLayoutParams().width);
        assertEquals(0xFF20A0FF, handle.getBackgroundTintList().getDefaultColor());

        Host.put("nav_handle_width", "48", "nav_handle_color", "8000FF00");
        inflated();
        assertEquals(48, handle.getLayoutParams().width);
        assertEquals(0xFF00FF00, handle.getBackgroundTintList().getDefaultColor());

        Host.put("nav_handle_hide", "true");
        inflated();
        assertEquals(View.GONE, handle.getVisibility());
    }

    /**
     * A zero width keeps the stock 72, and an empty or unreadable colour leaves the tint list
     * unset.
     */
    @Test
    public void unsetOrBadValuesLeaveTheStockHandle() throws Throwable {
        Host.start("nav_handle_width", "0", "nav_handle_color", "");
        inflated();
        assertEquals(72, handle.getLayoutParams().width);
        assertNull(handle.getBackgroundTintList());
        Host.put("nav_handle_color", "blue");
        inflated();
        assertNull(handle.getBackgroundTintList());
    }
}
