/*
 * Checks the clock-face setting against a live clock view. With "text" the stock clock stays
 * visible. Switching to an analogue face hides the clock and adds a dial view as a second child of
 * the same parent, and that dial is removed again when the face returns to text. The assertions
 * expect each Host.put to take effect at once, with no rebuild of the view.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.android.systemui.shared.clocks.AnimatableClockView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalogueClockTest {
    @Test
    public void faceSwitchesBetweenTextAndDialLive() throws Throwable {
        Host.start("ls_clock_face", "text");
        Activity a = Robolectric.setupActivity(Activity.class);
        FrameLayout parent = new FrameLayout(a);
        a.setContentView(parent);
        Class<?>[] ctx = {Context.class};
        AnimatableClockView clock = Host.construct(AnimatableClockView.class, ctx, a);
        parent.addView(clock);
        Host.idle();
        assertEquals(View.VISIBLE, clock.getVisibility());

        Host.put("ls_clock_face", "analogue");
        assertEquals(View.INVISIBLE, clock.getVisibility());
        assertEquals(2, parent.getChildCount());
        View dial = parent.getChildAt(1);
        assertTrue(dial instanceof AnalogueClock.Dial);
        // With no ls_clock_size set, the dial is 64 pixels on both sides, the same figure the log
        // line reports.
        assertEquals(64, dial.getLayoutParams().width);
        assertEquals(64, dial.getLayoutParams().height);
        assertTrue(Host.logged("[DravoZo] analogue clock added (64px)"));

        Host.put("ls_clock_face", "text");
        assertEquals(View.VISIBLE, clock.getVisibility());
        assertEquals(1, parent.getChildCount());

        // The face value is matched after trimming and regardless of case, and "analog" counts the
        // same as "analogue". The size of 32 shows up on the late clock's dial.
        Host.put("ls_clock_face", " Analog ", "ls_clock_size", "32");
        assertEquals(View.INVISIBLE, clock.getVisibility());
        assertEquals(2, parent.getChildCount());
        // A clock built before it has a parent only hides; its attach adds the dial.
        AnimatableClockView late = Host.construct(AnimatableClockView.class, ctx, a);
        assertEquals(View.INVISIBLE, late.getVisibility());
        FrameLayout other = new FrameLayout(a);
        parent.addView(other);
        other.addView(late);
        // onAttachedToWindow is called by hand, so the dial goes into "other", the parent the late
        // clock is attached under.
        Host.call(late, Host.method(AnimatableClockView.class, "onAttachedToWindow"));
        assertEquals(2, other.getChildCount());
        assertEquals(32, other.getChildAt(1).getLayoutParams().width);
    }
}
