/*
 * Posts notifications through the hooked NotifCollection.postNotification via Host. It then reads
 * back the JSON-lines file that the history feature writes under the SystemUI device-protected
 * data directory. The file is deleted at the start and end of each test, and the directory is
 * removed only if this test instance created it.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.os.Process;
import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import com.android.systemui.statusbar.notification.collection.NotifCollection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** notif_history: every posted notification is appended, deduplicated, as a JSON line. */
@RunWith(RobolectricTestRunner.class)
public class NotifHistoryTest {
    private static final File DIR = new File("/data/user_de/0/com.android.systemui");
    private static final File FILE = new File(DIR, "dravozo-notif.jsonl");
    /**
     * Evaluated when the instance is built, so it is true only if the directory was absent and
     * mkdirs succeeded; cleanup then removes the directory.
     */
    private final boolean madeDir = !DIR.isDirectory() && DIR.mkdirs();
    private final NotifCollection collection = new NotifCollection();

    @After
    public void removeWhatWasWritten() {
        FILE.delete();
        if (madeDir) DIR.delete();
    }

    /**
     * Builds a notification with title and text extras and a fixed post time of 1234, which
     * becomes the "t" field of each recorded line.
     */
    private void post(String pkg, String title, String text) throws Throwable {
        Notification n = new Notification();
        n.extras.putCharSequence("android.title", title);
        n.extras.putCharSequence("android.text", text);
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n,
                UserHandle.CURRENT, null, 1234L);
        Host.call(collection, Host.method(NotifCollection.class, "postNotification",
                StatusBarNotification.class, Object.class), sbn, null);
    }

    private static List<String> lines() throws Exception {
        // A missing file counts as no lines, so a run that records nothing still compares cleanly.
        return FILE.exists() ? Files.readAllLines(FILE.toPath(), StandardCharsets.UTF_8) : Collections.emptyList();
    }

    @Test
    public void postsAreRecordedOnceUnlessIgnoredOrOff() throws Throwable {
        FILE.delete();
        // The ignore list has spaces and mixed case, yet com.example.muted is still skipped, so
        // entries are trimmed and matched regardless of case.
        Host.start("notif_history", "true", "notif_history_ignore", "a.b, Com.Example.Muted ");
        String self = RuntimeEnvironment.getApplication().getPackageName();
        post(self, "Hi \"you\"", "one\ntwo\\");
        post(self, "Hi \"you\"", "one\ntwo\\"); // a repeat within a minute
        post("com.example.other", "Title", "");
        post("com.example.muted", "Muted", "x");
        post("com.example.other", "", "");
        // Only two lines are expected. The repeat is dropped, and neither the muted package nor
        // the post with empty title and text is recorded. Quotes and backslashes are escaped, and
        // a newline in the text becomes a space. app holds the label for the test's own package
        // but the package name for one that does not resolve.
        assertEquals(List.of(
                "{\"t\":1234,\"pkg\":\"" + self + "\",\"app\":\"DravoZo\",\"title\":\"Hi \\\"you\\\"\",\"text\":\"one two\\\\\"}",
                "{\"t\":1234,\"pkg\":\"com.example.other\",\"app\":\"com.example.other\",\"title\":\"Title\",\"text\":\"\"}"),
                lines());
        assertTrue(Host.logged("[DravoZo] notif history: recorded " + self));

        // Turning the feature off stops further writes, so the count stays at two.
        Host.put("notif_history", "false");
        post("com.example.other", "Later", "y");
        assertEquals(2, lines().size());
    }
}
