/*
 * Builds a QS header clock through Host and checks its colour, text size and visibility as
 * settings change through Host.put, applied live to the existing view. A clock made before
 * Host.start gives the stock look that unset or out-of-range values must restore. A clock never
 * seen at construction is styled once notifyTimeChanged runs on it.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.android.systemui.statusbar.policy.QSClockHeaderView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QSHeaderClockTest {
    @Test
    public void colourSizeAndHideFollowTheSettingsLive() throws Throwable {
        Context app = RuntimeEnvironment.getApplication();
        // Built before Host.start, so it keeps the stock colour and size to compare against.
        TextView stock = new QSClockHeaderView(app);
        Host.start("qs_header_clock_color", "ff8800", "qs_header_clock_size", "18");
        QSClockHeaderView clock = Host.construct(QSClockHeaderView.class, new Class<?>[]{Context.class}, app);
        // ff8800 gains full alpha; #80112233 below keeps its own.
        assertEquals(0xFFFF8800, clock.getCurrentTextColor());
        assertEquals(18f, clock.getTextSize(), 0.01f);

        Host.put("qs_header_clock_color", "#80112233", "qs_header_clock_size", "30");
        assertEquals(0x80112233, clock.getCurrentTextColor());
        assertEquals(30f, clock.getTextSize(), 0.01f);

        Host.put("qs_header_clock_hide", "true");
        assertEquals(View.GONE, clock.getVisibility());
        Host.put("qs_header_clock_hide", "false");
        assertEquals(View.VISIBLE, clock.getVisibility());

        // Unset, unreadable or out-of-range values give back the first-seen look.
        Host.put("qs_header_clock_color", "nope", "qs_header_clock_size", "61");
        assertEquals(stock.getCurrentTextColor(), clock.getCurrentTextColor());
        assertEquals(stock.getTextSize(), clock.getTextSize(), 0.01f);

        // A clock first seen through notifyTimeChanged is styled there.
        Host.put("qs_header_clock_size", "12");
        // Made directly, not through Host.construct, so it was not seen at construction. Its 5 px
        // size is replaced by 12 only once notifyTimeChanged goes through the hook.
        QSClockHeaderView late = new QSClockHeaderView(app);
        late.setTextSize(TypedValue.COMPLEX_UNIT_PX, 5f);
        Host.call(late, Host.method(QSClockHeaderView.class, "notifyTimeChanged"));
        assertEquals(12f, late.getTextSize(), 0.01f);
    }
}
