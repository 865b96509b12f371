/*
 * Drives the hooked PhoneStatusBarClockManager under Robolectric and checks the clock TextView's
 * colour, size, typeface, visibility, gradient shader and the container that holds it. Settings
 * are passed as alternating keys and values. Host.start seeds them before the manager is built,
 * and Host.put changes them afterwards. Each assertion after a put expects the change to reach the
 * existing clock at once. The attached-clock helper follows the host's order of update, layout and
 * attach, so the position hook sees real parents. status() flushes the report before reading it,
 * so gravity and gradient lines are current.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.systemui.statusbar.phone.PhoneStatusBarClockManager;
import com.android.systemui.statusbar.policy.QSClockIndicatorView;
import com.dravozo.xposed.xp.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StatusBarClockTest {
    /**
     * The colour the clock is expected to show when clock_color is empty or does not parse; the
     * assertions compare against it in both cases.
     */
    private static final int STOCK = 0xE6FFFFFF;

    /** Builds the manager as the host does, runs updateResources, then attaches its clock. */
    private static TextView attachedClock(PhoneStatusBarClockManager m) throws Throwable {
        // updateResources runs first so that the containers and mClockView read below exist before
        // they are placed under a window.
        Host.call(m, Host.method(PhoneStatusBarClockManager.class, "updateResources"));
        Activity a = Robolectric.setupActivity(Activity.class);
        LinearLayout bar = new LinearLayout(a);
        // Each container must sit in an attached hierarchy, because the clock's move into another
        // container is checked against these exact parents.
        for (String f : new String[]{"mLeftContainer", "mMiddleContainer", "mRightContainer"}) {
            bar.addView((View) Helpers.getObjectField(m, f));
        }
        a.setContentView(bar);
        TextView clock = (TextView) Helpers.getObjectField(m, "mClockView");
        // Called through reflection so the hooked QSClockIndicatorView.onAttachedToWindow runs;
        // the position is expected to be applied from here.
        Host.call(clock, Host.method(QSClockIndicatorView.class, "onAttachedToWindow"));
        // The main looper is paused under Robolectric, so this advances it by 400 ms. Work posted
        // to it, including delayed work due within that time, then runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        return clock;
    }

    private static PhoneStatusBarClockManager manager() throws Throwable {
        // Built through Host.construct with a Context, so construction-time hooks style the clock
        // before any attach.
        return Host.construct(PhoneStatusBarClockManager.class, new Class<?>[]{Context.class},
                RuntimeEnvironment.getApplication());
    }

    @Test
    public void restylesAndMovesTheClockThenFollowsLiveChanges() throws Throwable {
        Host.start("clock_color", "ff0000", "clock_size", "20", "clock_gravity", "right");
        PhoneStatusBarClockManager m = manager();
        TextView clock = (TextView) Helpers.getObjectField(m, "mClockView");
        // Checked before attach: six hex digits gain full alpha, giving 0xFFFF0000, and clock_size
        // 20 becomes a text size of 20.
        assertEquals(0xFFFF0000, clock.getCurrentTextColor());
        assertEquals(20f, clock.getTextSize(), 0.01f);

        attachedClock(m);
        assertEquals(PhoneStatusBarClockManager.POSITION.RIGHT, Helpers.getObjectField(m, "mClockPosition"));
        assertTrue(Helpers.getBooleanField(m, "mIsChangedClockPosition"));
        assertSame(Helpers.getObjectField(m, "mRightContainer"), clock.getParent());
        // With gravity right the clock sits in mRightContainer, and both other containers are
        // expected to be GONE.
        assertEquals(View.GONE, ((View) Helpers.getObjectField(m, "mLeftContainer")).getVisibility());
        assertEquals(View.GONE, ((View) Helpers.getObjectField(m, "mMiddleContainer")).getVisibility());
        assertTrue(Host.logged("[DravoZo] clock restyled (One UI 7)"));
        assertTrue(Host.logged("[DravoZo] clock position applied: right (mRightContainer)"));
        assertTrue(status().contains("gravity=right -> mRightContainer"));

        // A freshly built view gives the baseline size that clock_size 0 is expected to restore.
        float stockSize = new QSClockIndicatorView(RuntimeEnvironment.getApplication()).getTextSize();
        // An empty colour and a size of 0 both mean stock: the colour falls back to STOCK and the
        // size to stockSize, while bold weight is applied live.
        Host.put("clock_color", "", "clock_size", "0", "clock_font_weight", "bold");
        assertEquals(STOCK, clock.getCurrentTextColor());
        assertEquals(stockSize, clock.getTextSize(), 0.01f);
        assertEquals(Typeface.BOLD, clock.getTypeface().getStyle());

        Host.put("clock_hide", "true");
        assertEquals(View.GONE, clock.getVisibility());
        // Unhiding restores VISIBLE. The value "#00#ff00" is expected to read as 0xFF00FF00, the
        // same result as 00ff00 with each '#' dropped.
        Host.put("clock_hide", "false", "clock_color", "#00#ff00");
        assertEquals(View.VISIBLE, clock.getVisibility());
        assertEquals(0xFF00FF00, clock.getCurrentTextColor());
    }

    @Test
    public void colourParsingKeepsInkLegibleAndFallsBackToStock() throws Throwable {
        // Pure black 000000 is expected to come back as opaque white instead of being applied.
        Host.start("clock_color", "000000");
        TextView clock = (TextView) Helpers.getObjectField(manager(), "mClockView");
        assertEquals(0xFFFFFFFF, clock.getCurrentTextColor());
        // zz does not parse, so the clock returns to STOCK instead of keeping the previous colour.
        Host.put("clock_color", "zz");
        assertEquals(STOCK, clock.getCurrentTextColor());
        // An eight-digit value has its alpha byte 80 replaced by FF.
        Host.put("clock_color", "80123456");
        assertEquals(0xFF123456, clock.getCurrentTextColor());
    }

    @Test
    public void gradientStopsAreParsedAndTheAngleClamped() throws Throwable {
        // Gravity left is used so the clock is attached and positioned before the gradient
        // settings arrive live.
        Host.start("clock_gravity", "left");
        TextView clock = attachedClock(manager());
        // Stops are separated by '-' and may carry a leading '#' or eight digits. Angle 400 is
        // clamped to 360, and under the shader the text colour becomes opaque white.
        Host.put("clock_gradient_stops", "#ff0000-800000ff", "clock_gradient_angle", "400");
        assertTrue(clock.getPaint().getShader() instanceof LinearGradient);
        assertEquals(0xFFFFFFFF, clock.getCurrentTextColor());
        assertTrue(status().contains("stops=2 kind=linear angle=360"));

        // The kind is matched regardless of case, so "Radial" gives radial, and -30 is clamped up
        // to 0.
        Host.put("clock_gradient_stops", "ff0000-00ff00-0000ff", "clock_gradient_kind", "Radial",
                "clock_gradient_angle", "-30");
        assertTrue(clock.getPaint().getShader() instanceof RadialGradient);
        assertTrue(status().contains("stops=3 kind=radial angle=0"));

        // A lone stop, a non-hex stop and a seven-digit stop are each rejected: the shader is
        // cleared and the status reports invalid stops.
        for (String bad : new String[]{"ff0000", "ff0000-gg0000", "ff0000-0000ff0"}) {
            Host.put("clock_gradient_stops", bad);
            assertNull(bad, clock.getPaint().getShader());
            assertTrue(bad, status().contains("invalid stops"));
        }
    }

    private static String status() throws Exception {
        // The flush comes first so that Host.status() reads the lines produced by the latest
        // setting change.
        StatusReport.flush(RuntimeEnvironment.getApplication(), "test");
        return Host.status();
    }
}
