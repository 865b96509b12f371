/*
 * Checks the brightness slider colours on the quick-settings ToggleSeekBar. Inflation applies tint
 * lists for the fill, track and thumb, and later setter calls are overridden with the configured
 * colours. Each onDraw puts SRC_ATOP colour filters on the track and fill layers of a
 * LayerDrawable progress drawable. Six-digit colours get full alpha and eight-digit ones keep
 * theirs. Clearing a colour, or giving an invalid one, leaves that part stock, and a cleared
 * colour also removes the filter it set.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.AbsSeekBar;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.android.systemui.settings.brightness.ToggleSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** brightness_slider (HOSTSPEC 2.20): fill, track and thumb colours on the QS brightness slider. */
@RunWith(RobolectricTestRunner.class)
public class BrightnessSliderTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private ToggleSeekBar inflate() throws Throwable {
        ToggleSeekBar bar = Host.construct(ToggleSeekBar.class, new Class<?>[]{Context.class}, ctx);
        // The initial tint lists asserted after inflate come from this onFinishInflate call, not
        // from the constructor alone.
        Host.call(bar, Host.method(ToggleSeekBar.class, "onFinishInflate"));
        return bar;
    }

    private static void setProgressTint(SeekBar bar, int colour) throws Throwable {
        // Calls ProgressBar.setProgressTintList through Host.call, and the tests then read back
        // whichever tint list ended up on the bar.
        Host.call(bar, Host.method(ProgressBar.class, "setProgressTintList", ColorStateList.class),
                ColorStateList.valueOf(colour));
    }

    private static PorterDuffColorFilter atop(int colour) {
        // Expected filters are rebuilt from colour and mode; the equality checks rely on
        // PorterDuffColorFilter comparing by those values.
        return new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
    }

    @Test
    public void sliderTakesTheColoursKeepsThemAtSettersAndDrawAndFollowsChanges() throws Throwable {
        Host.start("brightness_color", "ff0000", "brightness_track_color", "#00FF00",
                "brightness_thumb_color", "800000ff");
        ToggleSeekBar bar = inflate();
        assertEquals(0xFFFF0000, bar.getProgressTintList().getDefaultColor());
        assertEquals(0xFF00FF00, bar.getProgressBackgroundTintList().getDefaultColor());
        assertEquals(0x800000FF, bar.getThumbTintList().getDefaultColor());

        // A plain SeekBar also ends up with the configured colour over a blue setter call, so the
        // override is not limited to ToggleSeekBar.
        SeekBar other = new SeekBar(ctx);
        setProgressTint(other, 0xFF0000FF);
        assertEquals(0xFFFF0000, other.getProgressTintList().getDefaultColor());
        Host.call(other, Host.method(AbsSeekBar.class, "setThumbTintList", ColorStateList.class),
                ColorStateList.valueOf(0xFF0000FF));
        assertEquals(0x800000FF, other.getThumbTintList().getDefaultColor());

        GradientDrawable track = new GradientDrawable();
        GradientDrawable fill = new GradientDrawable();
        bar.setProgressDrawable(new LayerDrawable(new Drawable[]{track, fill}));
        LayerDrawable held = (LayerDrawable) bar.getProgressDrawable();
        Host.call(bar, Host.method(ProgressBar.class, "onDraw", Canvas.class), new Canvas());
        // Layer 0 takes the track colour and layer 1 the fill colour, both as SRC_ATOP filters.
        assertEquals(atop(0xFF00FF00), held.getDrawable(0).getColorFilter());
        assertEquals(atop(0xFFFF0000), held.getDrawable(1).getColorFilter());

        // A live change to the fill colour updates the tint list at once, and the layer filter
        // matches it after the next onDraw.
        Host.put("brightness_color", "#FFFF00");
        assertEquals(0xFFFFFF00, bar.getProgressTintList().getDefaultColor());
        Host.call(bar, Host.method(ProgressBar.class, "onDraw", Canvas.class), new Canvas());
        assertEquals(atop(0xFFFFFF00), held.getDrawable(1).getColorFilter());
    }

    @Test
    public void clearingAColourDropsItsDrawFilter() throws Throwable {
        Host.start("brightness_color", "ff0000", "brightness_track_color", "00ff00");
        ToggleSeekBar bar = inflate();
        bar.setProgressDrawable(new LayerDrawable(new Drawable[]{new GradientDrawable(), new GradientDrawable()}));
        LayerDrawable held = (LayerDrawable) bar.getProgressDrawable();
        Host.call(bar, Host.method(ProgressBar.class, "onDraw", Canvas.class), new Canvas());
        // Clearing the track colour drops layer 0's filter with no draw in between, and the fill
        // filter stays.
        Host.put("brightness_track_color", "");
        assertNull(held.getDrawable(0).getColorFilter());
        assertEquals(atop(0xFFFF0000), held.getDrawable(1).getColorFilter());
        // Clearing the fill colour leaves layer 1 with no filter after the next draw.
        Host.put("brightness_color", "");
        Host.call(bar, Host.method(ProgressBar.class, "onDraw", Canvas.class), new Canvas());
        assertNull(held.getDrawable(1).getColorFilter());
    }

    @Test
    public void unsetOrInvalidColoursLeaveTheSliderStock() throws Throwable {
        // "nothex" is rejected and blanks count as unset, so inflation applies no tint lists.
        Host.start("brightness_color", "nothex", "brightness_track_color", "", "brightness_thumb_color", "");
        ToggleSeekBar bar = inflate();
        assertNull(bar.getProgressTintList());
        assertNull(bar.getProgressBackgroundTintList());
        assertNull(bar.getThumbTintList());
        // With no colour configured, the caller's blue from the setter stays.
        setProgressTint(bar, 0xFF0000FF);
        assertEquals(0xFF0000FF, bar.getProgressTintList().getDefaultColor());
        bar.setProgressDrawable(new LayerDrawable(new Drawable[]{new GradientDrawable(), new GradientDrawable()}));
        Host.call(bar, Host.method(ProgressBar.class, "onDraw", Canvas.class), new Canvas());
        // No draw filter is added to the fill layer either.
        assertNull(((LayerDrawable) bar.getProgressDrawable()).getDrawable(1).getColorFilter());
    }
}
