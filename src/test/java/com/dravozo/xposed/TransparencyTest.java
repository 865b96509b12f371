/*
 * Checks that qs_alpha and shade_alpha, given as percentages, set the background alpha of QSPanel
 * and NotificationShadeWindowView when they are built. Later changes are followed and clamped to
 * 0..255, and a new background is tuned again on attach. A QS panel built while the keyguard is
 * locked stays opaque and is no longer tracked.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import com.android.systemui.qs.QSPanel;
import com.android.systemui.shade.NotificationShadeWindowView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** transparency: qs_alpha and shade_alpha set the panels' background alpha, live. */
@RunWith(RobolectricTestRunner.class)
public class TransparencyTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    private <T extends View> T build(Class<T> c) throws Throwable {
        // Built through the Context constructor so that construction hooks apply.
        return Host.construct(c, new Class<?>[] {Context.class}, ctx);
    }

    private static int alpha(View v) {
        return v.getBackground().getAlpha();
    }

    @Test
    public void panelsTakeTheirAlphaAndFollowChangesClamped() throws Throwable {
        Host.start("qs_alpha", "50", "shade_alpha", "30");
        QSPanel qs = build(QSPanel.class);
        NotificationShadeWindowView shade = build(NotificationShadeWindowView.class);
        // The expected values match percent × 255 / 100, truncated: 50 gives 127 and 30 gives 76.
        assertEquals(127, alpha(qs));
        assertEquals(76, alpha(shade));

        Host.put("qs_alpha", "150", "shade_alpha", "-5");
        // 150 clamps to 255 and -5 clamps to 0.
        assertEquals(255, alpha(qs));
        assertEquals(0, alpha(shade));

        // a new background is tuned when the panel attaches again
        Host.put("qs_alpha", "20");
        qs.setBackground(new GradientDrawable());
        // A background set after construction is only tuned when onAttachedToWindow runs again; 20
        // % then gives 51.
        Host.call(qs, Host.method(View.class, "onAttachedToWindow"));
        assertEquals(51, alpha(qs));
    }

    @Test
    public void lockedKeyguardKeepsThePanelOpaqueAndUntracked() throws Throwable {
        Host.start("qs_alpha", "40", "shade_alpha", "100");
        KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(km).setKeyguardLocked(true);
        QSPanel qs = build(QSPanel.class);
        // While locked, qs_alpha 40 is ignored and the panel keeps 255.
        assertEquals(255, alpha(qs));

        shadowOf(km).setKeyguardLocked(false);
        Host.put("qs_alpha", "60");
        // The panel built while locked keeps 255 after unlocking and a change, while a panel built
        // now gets 60 % as 153.
        assertEquals(255, alpha(qs));
        assertEquals(153, alpha(build(QSPanel.class)));
    }
}
