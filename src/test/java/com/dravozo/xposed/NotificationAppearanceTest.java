/*
 * Builds NotificationBackgroundView through Host and calls its hooked setTint and setRadius with
 * stock values, then reads the view's fields to see what the hooks substituted. Settings changed
 * later through Host.put are pushed into an existing card without further calls. A gradient stop
 * list replaces the flat tint on both the view background and its inner mBackground.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import com.android.systemui.statusbar.notification.row.NotificationBackgroundView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/** notif_card: notification card colour, corner radius and gradient at the background view's setters; live. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAppearanceTest {
    private NotificationBackgroundView card;

    /**
     * Host.start runs first, so the constructor call goes through the hook that the later live
     * updates rely on.
     */
    private NotificationBackgroundView card(String... settings) throws Throwable {
        Host.start(settings);
        return Host.construct(NotificationBackgroundView.class, new Class<?>[] {Context.class},
                RuntimeEnvironment.getApplication());
    }

    /**
     * Passes the stock colour into the hooked setter and returns what the view stored, which is
     * the stock value when nothing overrides it.
     */
    private int tint(int stock) throws Throwable {
        Host.call(card, Host.method(NotificationBackgroundView.class, "setTint", int.class), stock);
        return card.tint;
    }

    /**
     * Both corners are passed the same value, and the assertion checks the hook keeps them equal.
     */
    private float radius(float stock) throws Throwable {
        Method m = Host.method(NotificationBackgroundView.class, "setRadius", float.class, float.class);
        Host.call(card, m, stock, stock);
        assertEquals(card.topRadius, card.bottomRadius, 0f);
        return card.topRadius;
    }

    @Test
    public void cardTakesColourAndCornerAndFollowsChanges() throws Throwable {
        card = card("notification_color", "336699", "notif_color", "", "notif_corner", "12", "notif_gradient_stops", "");
        // A six-digit colour gains full alpha, so 336699 becomes 0xFF336699.
        assertEquals(0xFF336699, tint(0xFFFFFFFF));
        assertEquals(12f, radius(1f), 0f);

        // live: the view's setters are driven again with the new values
        Host.put("notification_color", "#80FF0000", "notif_corner", "30");
        // An eight-digit colour keeps its own alpha, here 0x80.
        assertEquals(0x80FF0000, card.tint);
        assertEquals(30f, card.topRadius, 0f);

        // notif_color is the fallback name
        Host.put("notification_color", "", "notif_color", "00FF00");
        // With notification_color empty, notif_color 00FF00 applies.
        assertEquals(0xFF00FF00, tint(0xFFFFFFFF));
    }

    @Test
    public void unsetOrInvalidValuesLeaveTheStockLook() throws Throwable {
        // Empty colours and a zero corner leave the stock tint and radius.
        card = card("notification_color", "", "notif_color", "", "notif_corner", "0", "notif_gradient_stops", "");
        assertEquals(0xFFFFFFFF, tint(0xFFFFFFFF));
        assertEquals(3f, radius(3f), 0f);
        // Every pair is rejected and the stock value passed in comes back. The colours are
        // unreadable, all zero or a bare hash; the corners are above the range (41), negative or
        // non-numeric.
        String[][] bad = {{"xyz", "41"}, {"00000000", "-2"}, {"#", "abc"}};
        for (String[] b : bad) {
            Host.put("notification_color", b[0], "notif_corner", b[1]);
            assertEquals(b[0], 0xFFEEEEEE, tint(0xFFEEEEEE));
            assertEquals(b[1], 5f, radius(5f), 0f);
        }
    }

    @Test
    public void gradientStopsWinOverTheTint() throws Throwable {
        card = card("notification_color", "336699", "notif_corner", "0", "notif_gradient_stops", "FF0000-#0000FF");
        GradientDrawable bg = new GradientDrawable();
        GradientDrawable inner = new GradientDrawable();
        card.setBackground(bg);
        card.mBackground = inner;
        // The card's tint field stays 0 because the gradient path skips setTint's body, so the 7
        // passed in is never stored.
        assertEquals(0, tint(7)); // the setter body is skipped
        for (GradientDrawable d : new GradientDrawable[] {bg, inner}) {
            assertArrayEquals(new int[] {0xFFFF0000, 0xFF0000FF}, d.getColors());
            assertEquals(GradientDrawable.Orientation.TL_BR, d.getOrientation());
        }

        // a bad stop list falls back to the flat tint
        Host.put("notif_gradient_stops", "FF0000");
        // A single stop is not a valid list, so the flat colour 336699 applies again.
        assertEquals(0xFF336699, tint(7));
    }
}
