/*
 * Tests slider_gradient: the hook gives a SeekBar's track and fill GradientDrawables the
 * configured stops, left to right, when the bar attaches or gets a new progress drawable. Later
 * tint, colour filter and setColors calls on the fill leave the gradient in place. progress builds
 * a track plus a ScaleDrawable-wrapped fill, layers reads them back from the bar, and framework
 * calls go through Host. Further tests cover the brightness thumb colour, bars nested in
 * VolumePanelView, invalid stops and Stops.parse.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.android.systemui.settings.brightness.ToggleSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** slider_gradient (HOSTSPEC 2.2): SeekBar progress painted with the configured gradient stops. */
@RunWith(RobolectricTestRunner.class)
public class SliderGradientTest {
    /** A volume panel around a bar; the job leaves its bars alone. */
    public static class VolumePanelView extends FrameLayout {
        public VolumePanelView(Context c) { super(c); }
    }

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static LayerDrawable progress() {
        return new LayerDrawable(new Drawable[]{
                new GradientDrawable(), new ScaleDrawable(new GradientDrawable(), Gravity.START, 1f, -1f)});
    }

    /** The bar's track and fill drawables (the bar holds its own copies of what it was given). */
    private static GradientDrawable[] layers(ProgressBar bar) {
        LayerDrawable d = (LayerDrawable) bar.getProgressDrawable();
        // These casts fail if the bar's layers are no longer a plain GradientDrawable track and a
        // ScaleDrawable-wrapped GradientDrawable fill.
        return new GradientDrawable[]{(GradientDrawable) d.getDrawable(0),
                (GradientDrawable) ((ScaleDrawable) d.getDrawable(1)).getDrawable()};
    }

    private static void attach(View v) throws Throwable {
        Host.call(v, Host.method(View.class, "onAttachedToWindow"));
    }

    static Object tint(GradientDrawable d) throws Exception {
        // Reads the tint from the drawable's private state by reflection, since GradientDrawable
        // has no getter for it. It returns null when no tint is set.
        Field state = GradientDrawable.class.getDeclaredField("mGradientState");
        state.setAccessible(true);
        Object s = state.get(d);
        Field tint = s.getClass().getDeclaredField("mTint");
        tint.setAccessible(true);
        return tint.get(s);
    }

    @Test
    public void attachedBarGetsTheStopsAndKeepsThemAgainstTintsAndColourCalls() throws Throwable {
        Host.start("slider_gradient_stops", "FF0000-0000FF");
        SeekBar bar = new SeekBar(ctx);
        bar.setProgressDrawable(progress());
        // onAttachedToWindow is called directly through Host, with no window.
        attach(bar);
        GradientDrawable fill = layers(bar)[1];
        for (GradientDrawable d : layers(bar)) {
            assertArrayEquals(new int[]{0xFFFF0000, 0xFF0000FF}, d.getColors());
            assertEquals(GradientDrawable.Orientation.LEFT_RIGHT, d.getOrientation());
        }
        Host.call(fill, Host.method(GradientDrawable.class, "setTintList", ColorStateList.class),
                ColorStateList.valueOf(0xFF00FF00));
        // The green tint list is refused, so the state keeps no tint.
        assertNull(tint(fill));
        Host.call(fill, Host.method(GradientDrawable.class, "setColorFilter", ColorFilter.class),
                new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_IN));
        assertNull(fill.getColorFilter());
        // A three-colour setColors is ignored and the two configured stops remain.
        Host.call(fill, Host.method(GradientDrawable.class, "setColors", int[].class), (Object) new int[]{1, 2, 3});
        assertArrayEquals(new int[]{0xFFFF0000, 0xFF0000FF}, fill.getColors());

        // Lowercase, '#' and eight-digit stops are accepted: 80FFFF00 keeps its 0x80 alpha, and
        // six digits get 0xFF.
        Host.put("slider_gradient_stops", "#00ff00-80FFFF00-000000");
        for (GradientDrawable d : layers(bar)) {
            assertArrayEquals(new int[]{0xFF00FF00, 0x80FFFF00, 0xFF000000}, d.getColors());
        }
        // The caller's offsets go with its colours, so the fill still draws.
        Host.call(fill, Host.method(GradientDrawable.class, "setColors", int[].class, float[].class),
                new int[]{1, 2}, new float[]{0f, 1f});
        // No assertion follows: the test passes if drawing the fill with the caller's offsets does
        // not throw.
        fill.setBounds(0, 0, 10, 10);
        fill.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void brightnessBarGetsTheGradientAndThumbColourWithANewProgressDrawable() throws Throwable {
        Host.start("slider_gradient_stops", "FF0000-0000FF", "brightness_thumb_color", "#00ff00");
        ToggleSeekBar bar = new ToggleSeekBar(ctx);
        bar.setThumb(new GradientDrawable());
        // setProgressDrawable goes through Host with no attach. Setting a new drawable alone
        // brings the gradient onto a ToggleSeekBar.
        Host.call(bar, Host.method(ProgressBar.class, "setProgressDrawable", Drawable.class), progress());
        assertArrayEquals(new int[]{0xFFFF0000, 0xFF0000FF}, layers(bar)[1].getColors());
        // The thumb colour arrives as an SRC_ATOP filter with a 0xFF alpha, compared by colour and
        // mode.
        assertEquals(new PorterDuffColorFilter(0xFF00FF00, PorterDuff.Mode.SRC_ATOP), bar.getThumb().getColorFilter());
        // A new thumb colour replaces the filter live.
        Host.put("brightness_thumb_color", "123456");
        assertEquals(new PorterDuffColorFilter(0xFF123456, PorterDuff.Mode.SRC_ATOP), bar.getThumb().getColorFilter());
    }

    @Test
    public void badStopsAndVolumePanelBarsLeaveTheBarStock() throws Throwable {
        // A single stop is invalid, so the fill keeps no colours.
        Host.start("slider_gradient_stops", "FF0000");
        SeekBar bar = new SeekBar(ctx);
        bar.setProgressDrawable(progress());
        attach(bar);
        assertNull(layers(bar)[1].getColors());

        // Valid stops, but the bar sits inside a row within VolumePanelView, so it stays stock.
        Host.put("slider_gradient_stops", "FF0000-00FF00");
        VolumePanelView panel = new VolumePanelView(ctx);
        FrameLayout row = new FrameLayout(ctx);
        panel.addView(row);
        SeekBar volume = new SeekBar(ctx);
        volume.setProgressDrawable(progress());
        row.addView(volume);
        attach(volume);
        assertNull(layers(volume)[1].getColors());
    }

    @Test
    public void stopsParsing() {
        // Spaces around stops and hyphens are trimmed.
        assertArrayEquals(new int[]{0xFFFF0000, 0xFF00FF00}, Stops.parse(" #ff0000 - 00FF00 "));
        // Eight digits keep their alpha byte, even 00 for 00000000.
        assertArrayEquals(new int[]{0x80FF0000, 0x00000000, 0xFF0000FF}, Stops.parse("80ff0000-00000000-#0000ff"));
        // Eight stops is the most accepted.
        assertEquals(8, Stops.parse("000000-111111-222222-333333-444444-555555-666666-777777").length);
        // Null, blank, one stop, three-digit stops, non-hex text, an empty stop, a doubled '#' and
        // nine stops all parse to null.
        for (String bad : new String[]{null, " ", "ff0000", "#fff-000", "gg0000-000000", "ff0000--00ff00",
                "##ff0000-00ff00", "000000-111111-222222-333333-444444-555555-666666-777777-888888"}) {
            assertNull(bad, Stops.parse(bad));
        }
    }
}
