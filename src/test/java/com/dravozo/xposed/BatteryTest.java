/*
 * Checks the battery tint job on the meter drawable. Each draw recolours the level colour, the
 * icon tint, the level paint and the odd slots of the colour array according to level, charging
 * and the colour settings. Clearing the main colour puts the stock values back. start puts a fixed
 * base of settings (hide on, green low colour, blue charging colour, threshold 15) ahead of the
 * test's own and builds a fresh meter. A separate test checks that battery_hide keeps a
 * BatteryMeterView gone across pre-draw passes until the setting is turned off.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.android.systemui.battery.BatteryMeterView;
import com.android.systemui.battery.SamsungBatteryMeterDrawable;
import com.android.systemui.battery.SamsungBatteryMeterDrawable.BatteryState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** battery (HOSTSPEC 2.8): the meter drawable tinted at draw by level and charging; hiding. */
@RunWith(RobolectricTestRunner.class)
public class BatteryTest {
    static final int STOCK = 0xFFEEEEEE;
    /**
     * assertTint expects only the odd slots to take the tint and the even ones, 5 and 20, to stay
     * as given.
     */
    static final int[] STOCK_COLORS = {5, STOCK, 20, STOCK};

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final BatteryState state = new BatteryState(50, false);
    private SamsungBatteryMeterDrawable meter;

    private void start(String... settings) throws Throwable {
        String[] all = {"battery_hide", "true", "battery_low_color", "#00ff00",
                "battery_charging_color", "0000FF", "battery_low_threshold", "15"};
        // The base comes first and the test's settings after it, so a key the test repeats, such
        // as battery_low_color in colourParsingAndFallbacks, replaces the base value.
        String[] both = new String[all.length + settings.length];
        System.arraycopy(all, 0, both, 0, all.length);
        System.arraycopy(settings, 0, both, all.length, settings.length);
        Host.start(both);
        meter = Host.construct(SamsungBatteryMeterDrawable.class,
                new Class<?>[]{Context.class, int.class, int[].class, BatteryState.class},
                ctx, STOCK, STOCK_COLORS.clone(), state);
    }

    private void draw() throws Throwable {
        Method draw = Host.method(SamsungBatteryMeterDrawable.class, "draw", Canvas.class);
        Host.call(meter, draw, new Canvas());
    }

    private void assertTint(int c) {
        assertEquals(c, meter.batteryLevelColor);
        assertEquals(c, meter.iconTint);
        assertEquals(c, meter.batteryLevelPaint.getColor());
        assertArrayEquals(new int[]{5, c, 20, c}, meter.colors);
    }

    @Test
    public void drawTintsByLevelAndChargingAndClearingRestoresStock() throws Throwable {
        start("battery_color", "FF0000");
        draw();
        assertTint(0xFFFF0000);
        // Level 15 equals battery_low_threshold and already takes the low colour, so the threshold
        // is inclusive.
        state.level = 15;
        draw();
        assertTint(0xFF00FF00);
        // Charging wins over low: level 15 still gives the charging blue.
        state.charging = true;
        draw();
        assertTint(0xFF0000FF);

        // Clearing battery_color live makes the next draw restore STOCK in all four places, even
        // while charging is on.
        Host.put("battery_color", "");
        draw();
        assertTint(STOCK);
        Host.put("battery_color", "#123456");
        state.charging = false;
        // Level 16 is one above the threshold, so the main colour applies again; "#123456" is
        // given full alpha.
        state.level = 16;
        draw();
        assertTint(0xFF123456);
    }

    @Test
    public void colourParsingAndFallbacks() throws Throwable {
        // Blank low and charging colours fall back to the main colour, an invalid one to the default.
        start("battery_color", "zz", "battery_low_color", "", "battery_charging_color", "");
        // Level 3 is below 15, so the low colour would apply; the expected 0xFF4ADE80 is what the
        // fallback chain gives when the main colour is "zz".
        state.level = 3;
        draw();
        assertTint(0xFF4ADE80);
        // The alpha byte 80 of an eight-digit value is replaced by FF.
        Host.put("battery_color", "#80123456");
        draw();
        assertTint(0xFF123456);
        // Never tinted, a blank colour leaves the drawable as it is.
        Host.put("battery_color", " ");
        // Built directly with new and seeded with 7 in a tinted slot, so a restore to STOCK would
        // show up as a change.
        meter = new SamsungBatteryMeterDrawable(ctx, STOCK, STOCK_COLORS.clone(), state);
        meter.colors[1] = 7;
        draw();
        assertEquals(7, meter.colors[1]);
        assertEquals(STOCK, meter.batteryLevelColor);
    }

    @Test
    public void hideMakesTheMeterGoneUntilTurnedOffLive() throws Throwable {
        start();
        BatteryMeterView view = Host.construct(BatteryMeterView.class,
                new Class<?>[]{Context.class, Object.class}, ctx, meter);
        // Constructing the view is enough to hide it and set its alpha to 0.
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(0f, view.getAlpha(), 0f);
        view.setVisibility(View.VISIBLE);
        // A VISIBLE set by hand is undone on the next pre-draw pass while hiding is on.
        view.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(View.GONE, view.getVisibility());

        Host.put("battery_hide", "false");
        // Once battery_hide is false, one pre-draw pass restores visibility and full alpha.
        view.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(1f, view.getAlpha(), 0f);
    }
}
