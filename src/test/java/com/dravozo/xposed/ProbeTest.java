/*
 * Turns on debug_qs and checks two kinds of probe output. One is capability notes in the status
 * report that say which SystemUI classes and features are present; the other is log lines from the
 * ComposeView probe. The second test builds a ComposeView, puts it in a QSPanel shown in an
 * activity, and advances the main looper before reading the panel-tree log.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;

import androidx.compose.ui.platform.ComposeView;

import com.android.systemui.qs.QSPanel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ProbeTest {
    @Test
    public void classAndFeatureNotesFollowWhichStandInsExist() throws Exception {
        Host.start("debug_qs", "true");
        String status = Host.status();
        for (String note : new String[]{
                "cap: class.com.android.systemui.qs.QSPanel=yes",
                "cap: class.com.android.systemui.volume.SecVolumeDialogImpl=yes",
                "cap: class.com.android.systemui.navigationbar.NavigationHandle=no",
                "cap: class.com.android.systemui.keyguard.ui.binder.KeyguardClockViewBinder=no",
                "cap: feature.qs_grid=yes",
                "cap: feature.volume_panel=yes"}) {
            // Each note must fill a whole indented line, so a note for a longer class name that
            // merely begins with the same text would not match.
            assertTrue(note + "\n" + status, status.contains("\n  " + note + "\n"));
        }
        Matcher classNotes = Pattern.compile("(?m)^  cap: class\\.").matcher(status);
        int n = 0;
        while (classNotes.find()) n++;
        // Exactly 19 class notes are written, whether each class is found or not.
        assertEquals(19, n);
    }

    @Test
    public void composeProbeLogsEachComposeViewParentAndThePanelTree() throws Throwable {
        Host.start("debug_qs", "true");
        Context app = RuntimeEnvironment.getApplication();
        Class<?>[] ctx = {Context.class};
        ComposeView compose = Host.construct(ComposeView.class, ctx, app);
        // A ComposeView built with no parent logs parent=none as it is constructed.
        assertTrue(Host.logged("[DravoZo] debug_qs ComposeView created parent=none"));

        QSPanel panel = Host.construct(QSPanel.class, ctx, app);
        panel.addView(compose);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(panel);
        // Advances the main looper by 1.5 s so that posted and delayed work runs and the panel
        // tree is logged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(Host.logged("[DravoZo] debug_qs panel tree: QSPanel[ComposeView[] ] "));
    }
}
