/*
 * Checks the rewrite of the pattern returned by QSClockBellTower.getBestPatternFormat, driven by
 * clock_format and clock_show_seconds. Also checks the static ClockFace.convert, which swaps 12-
 * and 24-hour pattern letters outside quoted text.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.systemui.statusbar.policy.QSClockBellTower;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class ClockFaceTest {
    @Test
    public void formatAndSecondsRewriteTheBellTowerPattern() throws Throwable {
        Host.start("clock_format", "24h");
        QSClockBellTower tower = new QSClockBellTower();
        Method m = Host.method(QSClockBellTower.class, "getBestPatternFormat", boolean.class);
        // For false the stock pattern is "h:mm a"; 24h turns h into H and drops the marker, as the
        // log line records.
        assertEquals("H:mm", Host.call(tower, m, false));
        assertTrue(Host.logged("[DravoZo] clock: pattern h:mm a -> H:mm"));

        Host.put("clock_show_seconds", "true");
        assertEquals("H:mm:ss", Host.call(tower, m, false));
        assertTrue(Host.logged("[DravoZo] clock: seconds requested"));

        // With 12h and seconds off, the stock pattern is returned unchanged.
        Host.put("clock_format", "12h", "clock_show_seconds", "false");
        assertEquals("h:mm a", Host.call(tower, m, false));
        Host.put("clock_format", "");
        // A blank format leaves the pattern alone, here the one returned for true.
        assertEquals("h:mm:ss a", Host.call(tower, m, true));
    }

    @Test
    public void conversionKeepsQuotedTextAndAddsOrDropsTheMarker() {
        // The quoted 'at' is kept as it is. Setting "24" maps hh to HH and removes the trailing a
        // together with its space.
        assertEquals("HH:mm 'at' ss", ClockFace.convert("hh:mm 'at' ss a", "24"));
        // "12H" is matched regardless of case; HH becomes hh and " a" is appended.
        assertEquals("hh:mm a", ClockFace.convert("HH:mm", "12H"));
        assertEquals("h 'a' m a", ClockFace.convert("H 'a' m", "12"));
        assertEquals("a", ClockFace.convert("a", "24h"));
        // An unrecognised format returns the pattern as it is.
        assertEquals("HH:mm", ClockFace.convert("HH:mm", "twenty-four"));
    }
}
