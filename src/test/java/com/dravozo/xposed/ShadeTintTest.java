/*
 * Tests shade_tint: the panel's background becomes a ColorDrawable of the configured colour at the
 * configured alpha, and its four child layers go to alpha 0 while it is tinted. An empty or
 * invalid colour, or a locked keyguard, brings back the stock drawable with the layers at alpha 1.
 * panel starts Host with qs_theme disabled, builds the panel through Host.construct, shows it in
 * an activity and idles so the posted paint runs. Host.put then checks that changes apply live.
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

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** shade_tint: the shade panel's background colour and alpha, card layers kept in step; live. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the tint is logged once, at the first test
public class ShadeTintTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** A panel built through the framework and shown in a window, its posted paint run. */
    private NotificationPanelView panel(String... settings) throws Throwable {
        // Two extra slots put disabled_hooks=qs_theme ahead of the caller's settings.
        String[] all = new String[settings.length + 2];
        all[0] = "disabled_hooks";
        all[1] = "qs_theme"; // qs_theme paints the same panel
        System.arraycopy(settings, 0, all, 2, settings.length);
        Host.start(all);
        NotificationPanelView p = Host.construct(NotificationPanelView.class, new Class<?>[] {Context.class}, ctx);
        // The panel must have its four children, the layers assertLayers checks.
        assertEquals(4, p.getChildCount());
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(p);
        // Runs the paint the panel posted, so the tint is in place before the test reads it.
        Host.idle();
        return p;
    }

    private static int colour(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    private static void assertLayers(NotificationPanelView p, float alpha) {
        // Compares with zero tolerance: each layer must be exactly 0 or exactly 1.
        for (int i = 0; i < p.getChildCount(); i++) assertEquals(alpha, p.getChildAt(i).getAlpha(), 0f);
    }

    @Test
    public void panelIsTintedAndFollowsChanges() throws Throwable {
        NotificationPanelView p = panel("shade_color", "#336699", "shade_alpha", "50");
        // 50 percent gives the alpha byte 0x80 over 336699.
        assertEquals(0x80336699, colour(p));
        assertLayers(p, 0f);
        assertTrue(Host.logged("[DravoZo] shade_tint tint applied (#FF336699 @ 50%)"));

        // the colour's own alpha byte is dropped; alpha is clamped to 20..100
        Host.put("shade_color", "10FF0000", "shade_alpha", "5");
        // The input's 0x10 alpha byte is dropped, and alpha 5 is raised to 20 percent, giving the
        // byte 0x33 (51 of 255).
        assertEquals(0x33FF0000, colour(p));
        Host.put("shade_alpha", "250");
        // 250 is lowered to 100 percent, giving 0xFF.
        assertEquals(0xFFFF0000, colour(p));
    }

    @Test
    public void stockPanelComesBackWhenEmptyGarbageOrLocked() throws Throwable {
        NotificationPanelView p = panel("shade_color", "", "shade_alpha", "100");
        Drawable stock = p.getBackground();
        // With an empty colour the panel keeps its stock background, 0xFF101010.
        assertEquals(0xFF101010, colour(p));
        assertLayers(p, 1f);

        // Each bad value follows a good tint and must bring back the very same stock drawable
        // object and opaque layers.
        for (String bad : new String[] {"", "zz1122", "#00000000"}) {
            Host.put("shade_color", "445566");
            assertEquals(0xFF445566, colour(p));
            assertLayers(p, 0f);
            Host.put("shade_color", bad);
            assertSame(bad, stock, p.getBackground());
            assertLayers(p, 1f);
        }

        Host.put("shade_color", "445566");
        // Once the keyguard is locked, a change that triggers a repaint leaves the stock
        // background even though a valid colour is set.
        shadowOf((KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        Host.put("shade_alpha", "60");
        assertSame(stock, p.getBackground());
        assertLayers(p, 1f);
    }
}
