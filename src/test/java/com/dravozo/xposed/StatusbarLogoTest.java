/*
 * Builds a PhoneStatusBarView, gives each side one existing child, then runs onFinishInflate so
 * the hook inserts a TextView label tagged dravozo_logo. Later settings changes are expected to
 * update, move or remove that same view. Each move is checked so that exactly one copy exists.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.systemui.statusbar.phone.PhoneStatusBarView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** statusbar_logo: a label in the status bar's start or end side, following the settings live. */
@RunWith(RobolectricTestRunner.class)
public class StatusbarLogoTest {
    private static ViewGroup side(ViewGroup root, String name) {
        Context c = root.getContext();
        // Looks up the side container by its id name in the application's own package.
        return root.findViewById(c.getResources().getIdentifier(name, "id", c.getPackageName()));
    }

    @Test
    public void labelIsAddedRestyledMovedAndRemovedLive() throws Throwable {
        Host.start("sb_logo", "DZ");
        PhoneStatusBarView bar = Host.construct(PhoneStatusBarView.class,
                new Class<?>[]{Context.class}, RuntimeEnvironment.getApplication());
        ViewGroup start = side(bar, "status_bar_start_side_except_heads_up");
        ViewGroup end = side(bar, "status_bar_end_side_content");
        // Each side gets a placeholder child first, so the asserts can tell where the label lands:
        // index 0 on the start side, after the existing child on the end side.
        start.addView(new TextView(bar.getContext()));
        end.addView(new TextView(bar.getContext()));
        // Reflective call so the hooked onFinishInflate adds the label.
        Host.call(bar, Host.method(PhoneStatusBarView.class, "onFinishInflate"));

        TextView logo = (TextView) start.getChildAt(0);
        assertEquals("dravozo_logo", logo.getTag());
        assertEquals("DZ", logo.getText().toString());
        // The defaults with only sb_logo set are size 12 and opaque white.
        assertEquals(12f, logo.getTextSize(), 0.01f);
        assertEquals(0xFFFFFFFF, logo.getCurrentTextColor());
        assertTrue(Host.logged("[DravoZo] status-bar logo added (left)"));

        // Colour forced opaque; the label moves to the end of the other side, none is left behind.
        Host.put("sb_logo", "Hi", "sb_logo_position", "right", "sb_logo_size", "14", "sb_logo_color", "#80336699");
        assertNull(start.findViewWithTag("dravozo_logo"));
        // The start side keeps only its placeholder, and the end side gains the label as its
        // second child.
        assertEquals(1, start.getChildCount());
        assertEquals(2, end.getChildCount());
        assertEquals(logo, end.getChildAt(1));
        assertEquals("Hi", logo.getText().toString());
        assertEquals(14f, logo.getTextSize(), 0.01f);
        assertEquals(0xFF336699, logo.getCurrentTextColor());

        // Back left with a colour that does not parse (white); then an empty text removes it.
        Host.put("sb_logo_position", "Right", "sb_logo_color", "nope");
        // Only lowercase "right" selects the end side, so "Right" returns the label to index 0 of
        // the start side.
        assertEquals(logo, start.getChildAt(0));
        assertNull(end.findViewWithTag("dravozo_logo"));
        assertEquals(0xFFFFFFFF, logo.getCurrentTextColor());
        Host.put("sb_logo", "");
        // The whole bar is searched, so an empty label must be gone from both sides.
        assertNull(bar.findViewWithTag("dravozo_logo"));
    }
}
