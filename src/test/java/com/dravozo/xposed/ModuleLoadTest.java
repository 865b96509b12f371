/*
 * Starts the host once, then checks the load line in the log and the status report. The report
 * must carry the version header, the One UI and crash-guard values, and a row for each catalogue
 * name with an outcome other than FAILED.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ModuleLoadTest {
    /**
     * Every hook name that must appear as its own row in the status report.
     */
    static final String[] CATALOGUE = {
            "statusbar_clock", "slider_gradient", "statusbar_icons", "rro_engine", "lockscreen_clock",
            "transparency", "sem_blur", "battery", "battery_style", "statusbar_logo", "qs_grid",
            "volume_panel", "volume_theme", "sb_icon_pack", "sb_icon_tint", "shade_tint", "qs_theme",
            "qs_icon_tint", "qs_header_clock", "brightness_slider", "clock_face", "notif_history",
            "notif_card", "qs_tiles", "qs_tiles_compose", "qs_grid_7", "compose_probe", "qs_tiles_7",
            "icon_blacklist", "network_4g", "generic", "clockface", "edgeguard", "quickpull", "navstar",
            "live_settings"};

    @Test
    public void hostLoadsTheModuleIntoSystemUiAndEveryEntryIsRecorded() throws Exception {
        Host.start();
        assertTrue(Host.logged("[DravoZo 0.9.80] module loaded (lib API 102, framework StandIn 1.0)"));
        String status = Host.status();
        assertTrue(status, status.startsWith("# DravoZo Xposed 0.9.80 (180) hook status"));
        assertTrue(status, status.contains("one_ui=8.0"));
        assertTrue(status, status.contains("crash_guard=allow"));
        for (String name : CATALOGUE) {
            // The row must start with two spaces and have at least one space after the name, so
            // qs_grid cannot match the qs_grid_7 row. Any of the three outcomes passes.
            assertTrue(name, Pattern.compile("(?m)^  " + name + " +(INSTALLED|SKIPPED|DISABLED)").matcher(status).find());
        }
        // The spaces around the word keep a name that merely contains FAILED from tripping the
        // check.
        assertFalse(status, status.contains(" FAILED "));
    }
}
