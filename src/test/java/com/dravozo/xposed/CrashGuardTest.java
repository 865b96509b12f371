/*
 * Exercises CrashGuard.evaluate through its state file, which holds the time of the last start and
 * a streak count as "millis count". Each evaluate records a start. A start 30 s after the last one
 * extends the streak, one 91 s after resets it to 1, and the fifth start in a row blocks every
 * hook and writes a rollback request file. A fresh intentional-restart marker, force and a state
 * file that fails to parse all let the start through, while safe_mode in the conf file blocks it.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.regex.Pattern;

/** The crash guard MainHook asks before any install. Only the first test loads SystemUI. */
@RunWith(RobolectricTestRunner.class)
public class CrashGuardTest {
    static final File DIR = new File("/data/user_de/0/com.android.systemui");
    static final File STATE = new File(DIR, "dravozo-hooks.state");
    static final File ROLLBACK = new File("/data/local/tmp/dravozo-rollback-request");
    static final File INTENT = new File("/data/local/tmp/dravozo.intentional-restart");
    static final File CONF = new File("/data/data/com.android.systemui/dravozo-xposed.conf");

    /**
     * Records whether the directory was created here, so tearDown removes it only in that case.
     */
    private final boolean madeDir = DIR.mkdirs();

    @After
    public void tearDown() throws Exception {
        for (File f : new File[]{STATE, ROLLBACK, INTENT, CONF}) f.delete();
        if (madeDir) DIR.delete();
        ConfFiles.reread();
    }

    private static String state() throws Exception {
        return new String(Files.readAllBytes(STATE.toPath()), StandardCharsets.UTF_8);
    }

    private static void seed(long agoMs, int count) throws Exception {
        // Seeds a previous start agoMs before now, with the given streak count.
        ConfFiles.write(STATE, (System.currentTimeMillis() - agoMs) + " " + count);
    }

    @Test
    public void fifthQuickStartAfterBootGraceDisablesEveryEntry() throws Exception {
        // Moves uptime five minutes past boot, so the boot case, seen at 0 s uptime in the next
        // test, does not apply.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        // A start one second after a streak of 4 is the fifth in a row, which blocks.
        seed(1000, 4);
        Host.start();
        String status = Host.status();
        assertTrue(status, status.contains("crash_guard=block (SystemUI restarted 5 times in a row)"));
        for (String name : ModuleLoadTest.CATALOGUE) {
            assertTrue(name, Pattern.compile("(?m)^  " + name
                    + " +DISABLED  crash guard: SystemUI restarted 5 times in a row$").matcher(status).find());
        }
        assertTrue(ROLLBACK.isFile());
    }

    @Test
    public void streakCountsStartsWithinNinetySecondsAndResetsAfterAGap() throws Exception {
        Host.framework();
        // At 0 s uptime the start is allowed as a boot start with the streak at 1 of 4, and the
        // state file ends in a count of 1.
        assertEquals("allow (boot (0s uptime), start 1/4)", CrashGuard.evaluate().describe());
        assertTrue(state().endsWith(" 1"));

        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        seed(30_000, 3);
        // Seeded 30 s earlier with 3, this start becomes 4 of 4 and is still allowed, with no
        // rollback request yet.
        assertEquals("allow (start 4/4 in 10 min, start 4/4)", CrashGuard.evaluate().describe());
        assertFalse(ROLLBACK.exists());
        // An immediate second evaluate is the fifth start; it is refused and writes the rollback
        // request.
        CrashGuard.Decision blocked = CrashGuard.evaluate();
        assertFalse(blocked.allow);
        assertEquals(5, blocked.start);
        assertTrue(ROLLBACK.isFile());

        // 91 s after the last start the streak resets to 1, whatever the old count was.
        seed(91_000, 9);
        assertEquals("allow (start 1/4 in 10 min, start 1/4)", CrashGuard.evaluate().describe());

        // A state file that does not parse as two numbers lets the start through.
        ConfFiles.write(STATE, "last count");
        assertEquals("allow (guard error (fail open))", CrashGuard.evaluate().describe());
    }

    @Test
    public void escapeHatchesAndTheIntentionalRestartMarker() throws Exception {
        Host.framework();
        Host.fw.loadModule(Host.SYSTEMUI);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
        seed(1000, 7);
        String seeded = state();

        ConfFiles.write(INTENT, "");
        // A fresh marker allows a start after a streak of 7 and leaves the state file as it was.
        assertEquals("allow (intentional restart)", CrashGuard.evaluate().describe());
        assertEquals(seeded, state());
        // Backdated by 31 s, the marker no longer counts, and the eighth start is blocked.
        INTENT.setLastModified(System.currentTimeMillis() - 31_000);
        assertFalse(CrashGuard.evaluate().allow);

        Host.put("force", "true");
        // force=true allows the start whatever the streak.
        assertEquals("allow (force=true)", CrashGuard.evaluate().describe());
        // safe_mode in the store does not block; with the streak reset, the start is allowed.
        Host.put("force", "false", "safe_mode", "true");
        seed(91_000, 7);
        assertEquals("allow (start 1/4 in 10 min, start 1/4)", CrashGuard.evaluate().describe());

        // safe_mode in this conf file blocks even though the streak is short.
        ConfFiles.write(CONF, "safe_mode=true\n");
        ConfFiles.reread();
        try {
            assertEquals("block (safe_mode=true)", CrashGuard.evaluate().describe());
        } finally {
            CONF.delete();
        }
    }
}
