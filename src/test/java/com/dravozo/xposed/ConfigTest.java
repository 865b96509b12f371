/*
 * Checks the order in which Config looks up a setting: the conf file beats the settings store,
 * which beats the caller's default, and a file-only marker keeps the store out entirely. Also
 * covers boolean and integer parsing, the disabled_hooks list taken from the setting or from the
 * DISABLED file, and display_target's split by screen width. tearDown deletes the three files,
 * lifts the re-read throttle and calls invalidateTransport, so the next test starts without them.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Pattern;

/** Settings resolution (file, store, default) and the switches that rest on it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    @After
    public void tearDown() throws Exception {
        ConfFiles.remove(ConfFiles.CONF, ConfFiles.DISABLED, ConfFiles.FILE_ONLY);
        Config.invalidateTransport();
    }

    private static void assertEntry(String status, String name, String state) {
        // Matches a status line made of two spaces, the name, one or more spaces and then the
        // state. On failure the whole report is printed.
        assertTrue(name + " " + state + "\n" + status,
                Pattern.compile("(?m)^  " + name + " +" + state).matcher(status).find());
    }

    @Test
    public void fileBeatsStoreBeatsDefaultAndTheMarkerKeepsTheStoreOut() throws Exception {
        // safe_mode in the store alone leaves safeMode() false, while the file setting further
        // down turns it on; a force value of "on" counts as true.
        Host.start("clock_color", "00ff00", "clock_size", "12", "safe_mode", "true", "force", "on");
        assertEquals("00ff00", Config.get("clock_color", "x"));
        assertEquals("x", Config.get("clock_unset", "x"));
        assertFalse(Config.safeMode());
        assertTrue(Config.force());

        // The expected ff0000 shows that the blank value, the line without '=' and the empty key
        // are passed over. Keys and values are trimmed, and the first usable clock_color beats the
        // later 0000ff.
        ConfFiles.write(ConfFiles.CONF, "clock_color=\nbad line\n=0000ff\n clock_color = ff0000 \nclock_color=0000ff\nsafe_mode=on\n");
        ConfFiles.reread();
        assertEquals("ff0000", Config.get("clock_color", "x"));
        // clock_size is not in the file, so the store value still shows through.
        assertEquals("12", Config.get("clock_size", "x"));
        assertTrue(Config.safeMode());

        // An empty FILE_ONLY marker is enough: after invalidateTransport the store's clock_size
        // and force are no longer seen, while the file's colour stays.
        ConfFiles.write(ConfFiles.FILE_ONLY, "");
        Config.invalidateTransport();
        assertEquals("ff0000", Config.get("clock_color", "x"));
        assertEquals("x", Config.get("clock_size", "x"));
        assertFalse(Config.force());

        // Removing the marker and invalidating again brings the store back.
        ConfFiles.remove(ConfFiles.FILE_ONLY);
        Config.invalidateTransport();
        assertEquals("12", Config.get("clock_size", "x"));
    }

    @Test
    public void numbersAndBooleansParseTheirForms() throws Exception {
        Host.start("b1", "true", "b2", "1", "b3", "YES", "b4", "On", "b5", "off", "b6", "", "n1", " 42 ", "n2", "4x");
        // "true", "1", "YES" and "On" are true regardless of case. "off" and blank are false even
        // with a default of true, and only a missing key gets the default.
        for (String k : new String[]{"b1", "b2", "b3", "b4"}) assertTrue(k, Config.getBoolean(k, false));
        assertFalse(Config.getBoolean("b5", true));
        assertFalse(Config.getBoolean("b6", true));
        assertTrue(Config.getBoolean("b_unset", true));
        // Integers are trimmed, so " 42 " gives 42, and "4x" falls back to the default.
        assertEquals(42, Config.getInt("n1", 7));
        assertEquals(7, Config.getInt("n2", 7));
        assertEquals(7, Config.getInt("n_unset", 7));
    }

    @Test
    public void disabledHooksSwitchOffNamedEntriesTheSafetyFileListOrAll() throws Exception {
        Host.start("disabled_hooks", " Statusbar-Clock ,,qs_grid");
        Host.fw.hotReload(); // installs again whichever test of the class started SystemUI first
        String status = Host.status();
        assertEntry(status, "statusbar_clock", "DISABLED  disabled_hooks");
        assertEntry(status, "qs_grid", "DISABLED  disabled_hooks");
        assertEntry(status, "live_settings", "INSTALLED");
        assertEntry(status, "compose_probe", "(INSTALLED|SKIPPED)");
        // The report repeats the list in lower case, with hyphens and underscores removed and in
        // sorted order, and both entries match despite their different spellings.
        assertTrue(status, status.contains("disabled_hooks=qsgrid,statusbarclock "));
        // Exactly two entries are disabled, and live_settings stays installed.
        assertEquals(2, status.split(" DISABLED ", -1).length - 1);

        // The DISABLED file lists one name per line and applies while the setting is blank;
        // "Clock_Face" disables both the clock_face and the clockface entries.
        ConfFiles.write(ConfFiles.DISABLED, "navstar\nClock_Face\n");
        Host.put("disabled_hooks", "");
        Host.fw.hotReload();
        status = Host.status();
        assertEntry(status, "navstar", "DISABLED  disabled_hooks");
        assertEntry(status, "clock_face", "DISABLED  disabled_hooks");
        assertEntry(status, "clockface", "DISABLED  disabled_hooks");
        assertEntry(status, "statusbar_clock", "(INSTALLED|SKIPPED)");
        assertEntry(status, "live_settings", "INSTALLED");

        ConfFiles.remove(ConfFiles.DISABLED);
        // "ALL" disables every entry in the catalogue.
        Host.put("disabled_hooks", "ALL");
        Host.fw.hotReload();
        status = Host.status();
        for (String name : ModuleLoadTest.CATALOGUE) assertEntry(status, name, "DISABLED  disabled_hooks");
    }

    @Test
    public void displayTargetSplitsScreensAt520dp() throws Exception {
        // " Cover" is trimmed and matched regardless of case. Cover means widths below 520 dp, and
        // a width of 0 counts as cover too.
        Host.start("display_target", " Cover");
        assertTrue(Config.targetMatches(519));
        assertFalse(Config.targetMatches(520));
        assertTrue(Config.targetMatches(0));
        // The form that takes a context is expected to match cover and not inner for the test
        // application.
        assertTrue(Config.targetMatches(RuntimeEnvironment.getApplication()));

        Host.put("display_target", "INNER");
        // Inner means 520 dp and up.
        assertFalse(Config.targetMatches(519));
        assertTrue(Config.targetMatches(520));
        assertFalse(Config.targetMatches(RuntimeEnvironment.getApplication()));

        // "both" matches on either side of the split.
        Host.put("display_target", "both");
        assertTrue(Config.targetMatches(519));
        assertTrue(Config.targetMatches(520));
    }
}
