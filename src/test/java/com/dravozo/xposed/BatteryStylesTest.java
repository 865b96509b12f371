/*
 * Installs the module with each battery_style value and draws the meter drawable onto a recording
 * canvas, so the tests compare the exact sequence of draw calls and colours. A chosen style stores
 * its shape object on the meter under an additional instance field, and that shape draws in place
 * of the stock body. Blank, default and hidden leave the field null, and the stock rectangle is
 * drawn instead. Tests change the shared BatteryState between draws and expect the colours to
 * follow at the next draw.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.android.systemui.battery.SamsungBatteryMeterDrawable;
import com.android.systemui.battery.SamsungBatteryMeterDrawable.BatteryState;
import com.dravozo.xposed.xp.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** battery_style (HOSTSPEC 2.9): the chosen shape drawn in place of the stock battery drawable. */
@RunWith(RobolectricTestRunner.class)
public class BatteryStylesTest {
    /** A canvas that writes down what is drawn on it: "call colour" per line. */
    static final class Recorder extends Canvas {
        final List<String> calls = new ArrayList<>();

        /**
         * Colours are written with Integer.toHexString of the ARGB int, so opaque green appears as
         * "ff00ff00", with no prefix.
         */
        private void add(String what, Paint p) { calls.add(what + " " + Integer.toHexString(p.getColor())); }
        @Override public void drawRect(float l, float t, float r, float b, Paint p) { add("rect", p); }
        @Override public void drawArc(RectF o, float s, float w, boolean c, Paint p) { add("arc", p); }
        @Override public void drawRoundRect(RectF r, float x, float y, Paint p) { add("roundrect", p); }
        @Override public void drawCircle(float x, float y, float r, Paint p) { add("circle", p); }
        /**
         * Text records only the string, which lets the tests see the percentage without depending
         * on the paint colour.
         */
        @Override public void drawText(String text, float x, float y, Paint p) { calls.add("text " + text); }
    }

    /**
     * Shared with every meter built in install; tests change level and charging here, and the next
     * draw reads them.
     */
    private final BatteryState state = new BatteryState(50, false);
    private SamsungBatteryMeterDrawable meter;

    /** Installs with this style (hot reload, so each test gets its own) and builds a meter. */
    private void install(String style) throws Throwable {
        // The colours mix bare hex, uppercase and a leading "#", and all of them are expected to
        // parse to opaque ARGB. battery_show_percent adds the drawn level text.
        String[] settings = {"battery_style", style, "battery_color", "00FF00", "battery_low_color", "FF0000",
                "battery_charging_color", "#0000ff", "battery_show_percent", "true"};
        Host.start(settings);
        Host.fw.hotReload();
        Context ctx = RuntimeEnvironment.getApplication();
        meter = Host.construct(SamsungBatteryMeterDrawable.class,
                new Class<?>[]{Context.class, int.class, int[].class, BatteryState.class},
                ctx, 0xFFEEEEEE, new int[2], state);
        // The 20 by 20 bounds give the shapes a non-empty area to draw in.
        meter.setBounds(0, 0, 20, 20);
    }

    private List<String> draw() throws Throwable {
        Recorder c = new Recorder();
        Host.call(meter, Host.method(SamsungBatteryMeterDrawable.class, "draw", Canvas.class), c);
        return c.calls;
    }

    private Object shape() {
        // The key under which the style job stores its shape; null means no shape is in place.
        return Helpers.getAdditionalInstanceField(meter, "dravozo_battery_drawable");
    }

    @Test
    public void circleReplacesTheStockDrawColouredByLevelAndCharging() throws Throwable {
        install("circle");
        // At level 50 the circle draws two arcs in battery_color (green, ff00ff00) and then the
        // level text.
        assertEquals(List.of("arc ff00ff00", "arc ff00ff00", "text 50"), draw());
        BatteryStyles.CircleBattery circle = (BatteryStyles.CircleBattery) shape();
        assertEquals(50, circle.level);
        // At level 20 both arcs switch to battery_low_color, so 20 falls on the low side under the
        // settings in effect here.
        state.level = 20;
        assertEquals(List.of("arc ffff0000", "arc ffff0000", "text 20"), draw());
        // Charging wins over low: the level is still 20, yet the first arc is blue.
        state.charging = true;
        assertEquals("arc ff0000ff", draw().get(0));
        // The shape keeps its last level and colour as fields, which can be read after a draw.
        assertEquals(0xFF0000FF, circle.color);
        // Turning the percentage off live drops the text entry and keeps both arcs.
        Host.put("battery_show_percent", "false");
        assertEquals(List.of("arc ff0000ff", "arc ff0000ff"), draw());
    }

    @Test
    public void eachStyleNameGetsItsShapeAndDefaultLeavesTheStockIcon() throws Throwable {
        // Style names are trimmed and matched regardless of case, and "ring" selects the same
        // CircleBattery shape as "circle".
        String[][] styles = {{" Portrait ", "PortraitBattery"}, {"landscape", "LandscapeBattery"},
                {"capsule", "CapsuleBattery"}, {"dot", "DotBattery"}, {"ring", "CircleBattery"}};
        for (String[] s : styles) {
            install(s[0]);
            assertTrue(draw().size() > 0);
            assertEquals(s[1], shape().getClass().getSimpleName());
        }
        install("dot");
        // At level 50 the dot is a single filled circle in the main colour.
        assertEquals(List.of("circle ff00ff00"), draw());

        // Blank, "default" and "hidden" all count as off, and for each one the status report lists
        // battery_style as SKIPPED with the reason battery_style=default.
        for (String off : new String[]{"", "default", "hidden"}) {
            install(off);
            assertTrue(Host.status().matches("(?s).*\n  battery_style +SKIPPED  disabled \\(battery_style=default\\).*"));
            // The stock body draws, tinted by the battery job from battery_color.
            assertEquals(List.of("rect ff00ff00"), draw());
            assertEquals(null, shape());
        }
    }
}
