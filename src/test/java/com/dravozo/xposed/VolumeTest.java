/*
 * Robolectric tests that start the module through Host with chosen settings, build a
 * SamsungVolumeDialogImpl and check two features: expanded volume rows and panel/icon colours.
 * Host.start installs with the given settings and Host.put changes them live. The colour
 * assertions that follow a put run without another show call, so the change reaches views already
 * built.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.provider.Settings;
import android.widget.ImageView;

import com.android.systemui.volume.SamsungVolumeDialogImpl;
import com.android.systemui.volume.view.standard.VolumePanelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** volume_panel (expanded rows, expand Settings values) and volume_theme (card, background, icons). */
@RunWith(RobolectricTestRunner.class)
public class VolumeTest {
    private SamsungVolumeDialogImpl dialog() throws Throwable {
        return Host.construct(SamsungVolumeDialogImpl.class, new Class<?>[] {Context.class}, RuntimeEnvironment.getApplication());
    }

    private static VolumePanelView panel(SamsungVolumeDialogImpl d) {
        // Walks volumePanel, then its window, then panelView; the resulting view owns blurView,
        // the card image the theme filters.
        return (VolumePanelView) ((SamsungVolumeDialogImpl.FloatingWindow) ((SamsungVolumeDialogImpl.Panel) d.volumePanel).window).panelView;
    }

    /** The tint colour the panel's own background holds. */
    private static int tint(VolumePanelView panel) throws Exception {
        // Reads the panel background's tint list through SliderGradientTest and returns its
        // default colour.
        return ((ColorStateList) SliderGradientTest.tint((GradientDrawable) panel.getBackground())).getDefaultColor();
    }

    private static PorterDuffColorFilter atop(int c) {
        // Filters are compared with equals, so the expected filter must use the same colour and
        // SRC_ATOP mode.
        return new PorterDuffColorFilter(c, PorterDuff.Mode.SRC_ATOP);
    }

    @Test
    public void expandedPanelFollowsTheSettingAtInstall() throws Throwable {
        Host.start("volume_panel_expanded", "false");
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // (?s) lets the pattern span the whole multi-line status text, matching the volume_panel
        // line that reports it skipped.
        assertTrue(Host.status(), Host.status().matches("(?s).*\n  volume_panel +SKIPPED  disabled \\(volume_panel_expanded=false\\).*"));
        assertFalse(dialog().mExpandRows);
        // -1 is the default passed in, so this proves the disabled feature wrote nothing to
        // Settings.
        assertEquals(-1, Settings.System.getInt(cr, "expand_volume_panel", -1));

        Host.put("volume_panel_expanded", "true");
        assertTrue(Host.fw.hotReload());
        // dialog() builds a fresh instance, so this checks the constructor-time hook after reload.
        assertTrue(dialog().mExpandRows);
        assertEquals(1, Settings.System.getInt(cr, "sound_panel_expand_state", -1));
        assertEquals(1, Settings.System.getInt(cr, "expand_volume_panel", -1));
        assertTrue(Host.status().contains("target: volume_dialog=com.android.systemui.volume.SamsungVolumeDialogImpl rank=1 src=candidate"));
        assertTrue(Host.logged("[DravoZo] volume: set mExpandRows = true"));
    }

    @Test
    public void themeTintsCardBackgroundAndIconsButNotTheCardWithTheIconColourLive() throws Throwable {
        Host.start("volume_panel_color", "336699");
        SamsungVolumeDialogImpl d = dialog();
        VolumePanelView panel = panel(d);
        ImageView icon = new ImageView(RuntimeEnvironment.getApplication());
        panel.addView(icon);
        Host.call(d, Host.method(SamsungVolumeDialogImpl.class, "show"));
        // The card keeps the RGB but its alpha becomes 0xB4, while the background tint stays
        // opaque: "336699" gives 0xB4336699 on the card and 0xFF336699 as the tint.
        assertEquals(atop(0xB4336699), panel.blurView.getColorFilter());
        assertEquals(0xFF336699, tint(panel));
        // No icon colour is set yet, so icons stay unfiltered.
        assertNull(icon.getColorFilter());

        Host.put("volume_panel_color", "#80112233", "volume_icon_color", "ff0000");
        assertEquals(atop(0xB4112233), panel.blurView.getColorFilter());
        // An explicit alpha survives in the tint: "#80112233" gives 0x80112233 here, but
        // 0xB4112233 on the card.
        assertEquals(0x80112233, tint(panel));
        assertEquals(atop(0xFFFF0000), icon.getColorFilter());

        Host.put("volume_panel_color", "", "volume_icon_color", "00ff00");
        // An empty panel colour removes the card filter, yet the icon colour still applies.
        assertNull(panel.blurView.getColorFilter());
        assertEquals(atop(0xFF00FF00), icon.getColorFilter());
    }

    @Test
    public void iconColourAloneLeavesTheUntintedCardAlone() throws Throwable {
        Host.start("volume_icon_color", "00CED1");
        ImageView icon = new ImageView(RuntimeEnvironment.getApplication());
        SamsungVolumeDialogImpl d = dialog();
        panel(d).addView(icon);
        Host.call(d, Host.method(SamsungVolumeDialogImpl.class, "show"));
        assertNull(panel(d).blurView.getColorFilter());
        assertEquals(atop(0xFF00CED1), icon.getColorFilter());
    }

    @Test
    public void panelColourParsingFallsBackAndTreatsZeroOrJunkAsUnset() throws Throwable {
        // "zz" does not parse, so the card falls back to volume_theme_color.
        Host.start("volume_panel_color", "zz", "volume_theme_color", "#0a0b0c");
        SamsungVolumeDialogImpl d = dialog();
        ImageView card = panel(d).blurView;
        assertEquals(atop(0xB40A0B0C), card.getColorFilter());
        Host.put("volume_panel_color", "00000000", "volume_theme_color", "");
        // Eight zero digits count as unset, and the empty theme colour leaves no fallback.
        assertNull(card.getColorFilter());
        Host.put("volume_panel_color", "000000");
        // Six zero digits parse as opaque black, so the card is filtered again.
        assertEquals(atop(0xB4000000), card.getColorFilter());
    }
}
