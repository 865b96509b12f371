/*
 * Builds NotificationPanelView through Host inside an activity. It checks that the quick panel
 * background becomes a flat colour at the configured alpha, with the qs_new_blur_view card faded
 * to zero alpha while themed. shade_tint is listed in disabled_hooks so only qs_theme paints the
 * panel. Empty or unreadable colours and a locked keyguard put back the same stock background
 * object and a fully opaque card.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.android.systemui.shade.NotificationPanelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** qs_theme: the quick panel's colour and alpha (shade_tint, which paints the same panel, off). */
@RunWith(RobolectricTestRunner.class)
public class QsThemeTest {
    private static final String[] SETTINGS = {
            "disabled_hooks", "shade_tint", "qs_theme_color", "#336699", "qs_theme_alpha", "50"};

    private NotificationPanelView panel;
    private View card;
    /**
     * The panel's background before theming, kept to check by identity that it comes back.
     */
    private Drawable stock;

    private Activity shade() throws Throwable {
        Host.start(SETTINGS);
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Context ctx = a;
        panel = Host.construct(NotificationPanelView.class, new Class<?>[]{Context.class}, ctx);
        stock = panel.getBackground();
        card = new View(ctx);
        // Gives the card the qs_new_blur_view id; the theme drops that view's alpha to 0.
        card.setId(ctx.getResources().getIdentifier("qs_new_blur_view", "id", ctx.getPackageName()));
        panel.addView(card);
        a.setContentView(panel);
        // Lets pending work run so the theme is in place before the first read.
        Host.idle();
        return a;
    }

    private int colour() {
        return ((ColorDrawable) panel.getBackground()).getColor();
    }

    @Test
    public void panelTakesTheThemeColourAndAlphaAndFollowsChanges() throws Throwable {
        shade();
        // Alpha 50 percent becomes 0x80, since 50 × 255 / 100 = 127.5 rounds to 128.
        assertEquals(0x80336699, colour());
        assertEquals(0f, card.getAlpha(), 0f);
        assertTrue(Host.logged("[DravoZo] qs-theme: scoped to the shade (qs_theme_color), lockscreen untouched"));
        assertTrue(Host.logged("[DravoZo] qs_theme tint applied (#FF336699 @ 50%)"));

        Host.put("qs_theme_color", "#80112233", "qs_theme_alpha", "100");
        // The colour's own 0x80 alpha is dropped, and alpha 100 makes the result 0xFF.
        assertEquals(0xFF112233, colour());
        Host.put("qs_theme_color", "");
        assertSame(stock, panel.getBackground());
        assertEquals(1f, card.getAlpha(), 0f);
    }

    @Test
    public void alphaIsClampedAndBadColourOrLockedKeyguardRestoresStock() throws Throwable {
        Activity a = shade();
        Host.put("qs_theme_alpha", "5");
        // 5 is raised to 20 percent, giving 0x33 = 51, while 250 is lowered to 100 percent, giving
        // 0xFF.
        assertEquals(0x33336699, colour());
        Host.put("qs_theme_alpha", "250");
        assertEquals(0xFF336699, colour());
        Host.put("qs_theme_color", "zz");
        assertSame(stock, panel.getBackground());
        Host.put("qs_theme_color", "#336699");
        assertEquals(0xFF336699, colour());
        // With the keyguard locked, the next settings change restores stock instead of painting.
        shadowOf(a.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        Host.put("qs_theme_alpha", "60");
        assertSame(stock, panel.getBackground());
        assertEquals(1f, card.getAlpha(), 0f);
    }
}
