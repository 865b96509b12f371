package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.keyguard.KeyguardStatusView;
import com.android.systemui.shared.clocks.AnimatableClockView;
import com.dravozo.xposed.xp.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockscreenClockTest {
    private final Context app = RuntimeEnvironment.getApplication();

    private static void assertColour(int argb, AnimatableClockView v) {
        assertEquals(argb, v.getCurrentTextColor());
        assertEquals(argb, Helpers.getIntField(v, "lockScreenColor"));
        assertEquals(argb, Helpers.getIntField(v, "dozingColor"));
    }

    @Test
    public void animatableClockFollowsEverySettingLive() throws Throwable {
        AnimatableClockView stock = new AnimatableClockView(app);
        Host.start("ls_clock_color", "00ff00", "ls_clock_size", "40");
        AnimatableClockView clock = Host.construct(AnimatableClockView.class, new Class<?>[]{Context.class}, app);
        assertColour(0xFF00FF00, clock);
        assertEquals(40f, clock.getTextSize(), 0.01f);
        assertEquals(40f, clock.lastUnconstrainedTextSize, 0.01f);
        assertTrue(Host.logged("[DravoZo] lockscreen clock restyled (AnimatableClockView)"));

        FrameLayout parent = new FrameLayout(app);
        parent.addView(clock, new FrameLayout.LayoutParams(100, 50));
        parent.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 300, 100);
        Host.put("ls_clock_color", "#fff#fff", "ls_clock_space", "5", "ls_clock_y", "10", "ls_clock_align", "left");
        assertColour(0xFFFFFFFF, clock);
        assertEquals(0.05f, clock.getLetterSpacing(), 0.001f);
        assertEquals(10f, clock.getTranslationY(), 0.01f);
        assertEquals(-100f, clock.getTranslationX(), 0.01f);
        Host.put("ls_clock_align", "RIGHT ");
        assertEquals(100f, clock.getTranslationX(), 0.01f);

        // A blank or unreadable colour gives back only the stock colour; the size stays.
        Host.put("ls_clock_color", "zz");
        assertEquals(stock.getCurrentTextColor(), clock.getCurrentTextColor());
        assertEquals(40f, clock.getTextSize(), 0.01f);
        Host.put("ls_clock_size", "0");
        assertEquals(stock.getTextSize(), clock.getTextSize(), 0.01f);

        Host.put("ls_clock_hide", "true");
        assertEquals(View.GONE, clock.getVisibility());
        Host.put("ls_clock_hide", "false");
        assertEquals(View.VISIBLE, clock.getVisibility());
    }

    @Test
    public void translucentStockColourComesBackExactly() throws Throwable {
        AnimatableClockView clock = new AnimatableClockView(app);
        clock.setTextColor(0xB3FFFFFF);
        Host.start("ls_clock_color", "00ff00");
        Host.call(clock, Host.method(AnimatableClockView.class, "refreshFormat"));
        assertColour(0xFF00FF00, clock);
        Host.put("ls_clock_color", "");
        assertEquals(0xB3FFFFFF, clock.getCurrentTextColor());
    }

    @Test
    public void groupChildrenAreStyledAndTheDateHidden() throws Throwable {
        Host.start("ls_clock_color", "00ff00", "ls_clock_size", "40", "ls_date_hide", "true");
        KeyguardStatusView group = Host.construct(KeyguardStatusView.class, new Class<?>[]{Context.class}, app);
        TextView time = new TextView(app);
        time.setText("12:30");
        TextView date = new TextView(app);
        date.setText("Mon 5 Jan");
        group.addView(time);
        group.addView(date);
        Host.call(group, Host.method(KeyguardStatusView.class, "onFinishInflate"));
        assertEquals(0xFF00FF00, time.getCurrentTextColor());
        assertEquals(40f, time.getTextSize(), 0.01f);
        assertEquals(View.GONE, date.getVisibility());
        assertEquals(View.VISIBLE, time.getVisibility());

        Host.put("ls_clock_size", "24", "ls_clock_hide", "true", "ls_date_hide", "false");
        assertEquals(View.GONE, time.getVisibility());
        assertEquals(24f, date.getTextSize(), 0.01f);
    }
}
