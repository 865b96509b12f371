/*
 * Tests the safety switch, which works through request and state files. An arm request snapshots
 * the config and starts a countdown. A confirm keeps the change, while a restore request or a
 * passed deadline reverts the config. Each test writes request files, calls tick, and then polls
 * with await, because the background daemon may handle the request first. The state goes to STATE
 * and an identical copy to MIRROR. tearDown confirms any armed countdown and deletes every file,
 * so no test starts with another test's state.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * The safety switch through its request and state files. Its daemon (started by resume() or the
 * first arm) may serve a request before the test's own tick(), so results are awaited.
 */
@RunWith(RobolectricTestRunner.class)
public class SafetyWatchdogTest {
    /**
     * Shares the config and rollback paths with CrashGuardTest, so both act on the same files.
     */
    static final File CONF = CrashGuardTest.CONF;
    static final File ARM = new File("/data/local/tmp/dravozo-safety-arm");
    static final File CONFIRM = new File("/data/local/tmp/dravozo-safety-confirm");
    static final File RESTORE = new File("/data/local/tmp/dravozo-safety-restore");
    static final File SNAPSHOT = new File("/data/user_de/0/com.android.systemui/dravozo-safety-rollback.conf");
    static final File STATE = new File("/data/user_de/0/com.android.systemui/dravozo-safety.state");
    static final File MIRROR = new File("/data/adb/dravozo_state/dravozo-safety.state");
    static final File ROLLBACK = CrashGuardTest.ROLLBACK;

    @After
    public void tearDown() throws Exception {
        // Confirming before the files are deleted leaves no armed countdown that could revert the
        // config during a later test.
        if (SafetyWatchdog.armed()) SafetyWatchdog.confirm();
        for (File f : new File[]{CONF, new File(CONF + ".dravozo-new"), ARM, CONFIRM, RESTORE, SNAPSHOT,
                STATE, MIRROR, ROLLBACK}) {
            f.delete();
        }
        // Rereads so the cached config matches the deleted file.
        ConfFiles.reread();
    }

    private static String read(File f) {
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A missing or unreadable file reads as "", so await conditions such as startsWith
            // stay false until the file is written.
            return "";
        }
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for up to 3 s. The condition is checked before each sleep, so a result
        // that is already done returns at once.
        for (long end = System.currentTimeMillis() + 3000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
    }

    private static void armWith(String conf) throws Exception {
        ConfFiles.write(CONF, conf);
        ConfFiles.reread();
        // Only the first line of the request becomes the reason, "app: new colours". The second
        // line does not appear in it.
        ConfFiles.write(ARM, "new colours\nsecond line\n");
        SafetyWatchdog.tick();
        // Waits for both the in-memory flag and the state file, since the daemon may have written
        // either one first.
        await(() -> SafetyWatchdog.armed() && read(STATE).startsWith("state=armed\n"));
    }

    /**
     * SystemUI's start resumes the switch (its daemon runs); the countdown an earlier process left
     * armed is adopted by resume(), called here right after writing it.
     */
    @Test
    public void countdownLeftArmedByAnEarlierProcessRevertsTheConfig() throws Exception {
        Host.start();
        boolean daemon = false;
        // Host.start must have started the daemon thread named DravoZo-safety.
        for (Thread t : Thread.getAllStackTraces().keySet()) daemon |= t.getName().equals("DravoZo-safety");
        assertTrue(daemon);

        ConfFiles.write(CONF, "safety_probe=changed\n");
        ConfFiles.write(SNAPSHOT, "safety_probe=kept\n");
        ConfFiles.write(ROLLBACK, "request\n");
        // The deadline is one second in the past, so the countdown that resume adopts has already
        // expired. snapshot_path points back at CONF.
        ConfFiles.write(STATE, "state=armed\nreason=app: earlier\ndeadline="
                + (System.currentTimeMillis() - 1000) + "\nsnapshot_path=" + CONF + "\n");
        SafetyWatchdog.resume();
        SafetyWatchdog.tick();
        // Expiry copies the snapshot's "kept" value over CONF's "changed" value and deletes the
        // snapshot.
        await(() -> read(STATE).startsWith("state=expired\n") && !SNAPSHOT.exists());
        assertEquals("safety_probe=kept\n", read(CONF));
        assertFalse(SafetyWatchdog.armed());
        // The revert also removes the rollback request marker.
        assertFalse(ROLLBACK.exists());
        assertTrue(read(STATE), read(STATE).contains("restored=snapshot=reverted markers="));
        // The mirror holds exactly the same state text.
        assertEquals(read(STATE), read(MIRROR));
    }

    @Test
    public void armRequestSnapshotsTheConfigAndConfirmKeepsTheChange() throws Exception {
        armWith("safety_probe=before\n");
        assertEquals("safety_probe=before\n", read(SNAPSHOT));
        assertTrue(read(STATE), read(STATE).contains("\nreason=app: new colours\n"));
        assertTrue(read(STATE), read(STATE).contains("\nsnapshot_path=" + CONF + "\n"));
        // Just after arming, more than 10 s of the countdown remain.
        assertTrue(SafetyWatchdog.remainingMs() > 10_000);

        ConfFiles.write(CONF, "safety_probe=after\n");
        // An empty confirm file is enough. The edit made after arming stays in place.
        ConfFiles.write(CONFIRM, "");
        SafetyWatchdog.tick();
        await(() -> read(STATE).startsWith("state=confirmed\n") && !SNAPSHOT.exists());
        assertFalse(SafetyWatchdog.armed());
        assertEquals("safety_probe=after\n", read(CONF));
    }

    @Test
    public void restoreRequestUndoesTheArmedChangeAtOnce() throws Exception {
        armWith("safety_probe=before\n");
        ConfFiles.write(CONF, "safety_probe=after\n");
        ConfFiles.write(ROLLBACK, "request\n");
        // A restore request reverts at once, without waiting for the deadline.
        ConfFiles.write(RESTORE, "");
        SafetyWatchdog.tick();
        await(() -> read(STATE).startsWith("state=restored\n"));
        assertEquals("safety_probe=before\n", read(CONF));
        assertFalse(SafetyWatchdog.armed());
        assertFalse(ROLLBACK.exists());
        assertTrue(read(STATE), read(STATE).contains("snapshot=reverted"));
    }

    @Test
    public void restoreKeepsTheTailOfAConfigOver64KiB() throws Exception {
        // The config grows past 70,000 characters, beyond 64 KiB (65,536 bytes), with
        // safety_probe=tail after that point.
        StringBuilder big = new StringBuilder();
        while (big.length() < 70_000) big.append("# a comment line in a long config\n");
        ConfFiles.write(CONF, "safe_mode=true\n" + big + "safety_probe=tail\n");
        ConfFiles.reread();
        ConfFiles.write(RESTORE, "");
        // No arm request comes first, so this restore only sets safe_mode from true to false.
        SafetyWatchdog.tick();
        await(() -> read(STATE).startsWith("state=restored\n"));
        // Every line after safe_mode must survive unchanged, including the tail beyond 64 KiB.
        assertEquals("safe_mode=false\n" + big + "safety_probe=tail\n", read(CONF));
    }
}
