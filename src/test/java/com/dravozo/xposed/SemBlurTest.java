/*
 * Tests sem_blur: while any gradient stops key holds a valid list, the hook clears the colour
 * given to SemBlurInfo.Builder.setBackgroundColor. Otherwise the colour passes through. blurColour
 * calls the setter through Host on a fresh builder and reads back the stored field.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.SemBlurInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** sem_blur: the blur builder's background colour is cleared while any gradient is set. */
@RunWith(RobolectricTestRunner.class)
public class SemBlurTest {
    private static int blurColour() throws Throwable {
        SemBlurInfo.Builder b = new SemBlurInfo.Builder();
        // A nonzero colour, so a result of 0 can only mean the hook cleared it.
        Host.call(b, Host.method(SemBlurInfo.Builder.class, "setBackgroundColor", int.class), 0xFF112233);
        return b.backgroundColor;
    }

    @Test
    public void backgroundIsClearedOnlyWhileValidStopsAreSet() throws Throwable {
        Host.start("qs_gradient_stops", "FF0000-0000FF");
        assertTrue(Host.logged("[DravoZo] blur background cleared for gradients"));
        assertEquals(0, blurColour());

        // An empty value means no gradient, so the colour passes through unchanged.
        Host.put("qs_gradient_stops", "");
        assertEquals(0xFF112233, blurColour());

        // any of the four keys; 6 or 8 digits with one optional '#', 2 to 8 stops
        String[][] cases = {
                {"notif_gradient_stops", "#80FF0000-#0000FF", "0"},
                {"clock_gradient_stops", "FF0000-00FF00-0000FF-FFFFFF-000000-111111-222222-333333", "0"},
                {"ls_clock_gradient_stops", "FF0000-0000FF", "0"},
                {"notif_gradient_stops", "FF0000", "bad"},
                {"notif_gradient_stops", "FF0000-GG00FF", "bad"},
                {"notif_gradient_stops", "##FF0000-0000FF", "bad"},
                {"notif_gradient_stops", "F00-00F", "bad"},
                {"notif_gradient_stops", "FF0000-00FF00-0000FF-FFFFFF-000000-111111-222222-333333-444444", "bad"},
        };
        // Each case sets one key, checks it, and then empties the key again, so the next case
        // starts with no gradient set. The bad cases fail by having one stop, "GG", a doubled '#',
        // three-digit stops, or nine stops.
        for (String[] c : cases) {
            Host.put(c[0], c[1]);
            // The failure message names the key and value of the case.
            assertEquals(c[0] + "=" + c[1], c[2].equals("0") ? 0 : 0xFF112233, blurColour());
            Host.put(c[0], "");
        }
    }
}
