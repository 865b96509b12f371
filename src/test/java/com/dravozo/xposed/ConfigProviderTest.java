/*
 * Drives ConfigProvider through ContentResolver.call with the methods status, put, delete and
 * clear. It then reads the framework's remote preferences named "dravozo" to see what was written.
 * Each reply Bundle carries ok, a reason string and a count. put takes a JSON object whose values
 * are stored as strings, and delete takes a JSON array of key names. The tests cover a bound
 * service, malformed and empty payloads, a caller with a different uid, and a killed service.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

/** The registered settings provider, reached through a ContentResolver call on its authority. */
@RunWith(RobolectricTestRunner.class)
public class ConfigProviderTest {
    private SharedPreferences store;

    @Before
    public void setUp() {
        store = Host.framework().getRemotePreferences("dravozo");
    }

    static Bundle call(String method, String arg) {
        return RuntimeEnvironment.getApplication().getContentResolver()
                .call(ConfigProvider.AUTHORITY, method, arg, null);
    }

    private static void assertReply(Bundle b, boolean ok, String reason, int count) {
        // Passing b.toString() as the message shows the whole reply when the reason does not
        // match.
        assertEquals(b.toString(), reason, b.getString("reason"));
        assertEquals(ok, b.getBoolean("ok"));
        assertEquals(count, b.getInt("count"));
    }

    @Test
    public void putDeleteClearAndStatusEditTheFrameworkStore() {
        Host.fw.bindService();
        Bundle status = call("status", null);
        assertReply(status, true, "bound", 0);
        assertTrue(status.getBoolean("remote"));
        assertEquals("dravozo", status.getString("store"));

        // Every JSON value is stored as its string form: 14 becomes "14", true becomes "true" and
        // JSON null becomes the text "null". The count of 4 is the number of keys.
        assertReply(call("put", "{\"clock_color\":\"ff0000\",\"clock_size\":14,\"force\":true,\"hud\":null}"),
                true, "written", 4);
        assertEquals("ff0000", store.getString("clock_color", null));
        assertEquals("14", store.getString("clock_size", null));
        assertEquals("true", store.getString("force", null));
        assertEquals("null", store.getString("hud", null));
        // A second put overwrites only its one key and reports a count of 1.
        assertReply(call("put", "{\"clock_color\":\"00ff00\"}"), true, "written", 1);
        assertEquals("00ff00", store.getString("clock_color", null));

        // Three names are sent but the count is 2, and the empty name is not counted.
        assertReply(call("delete", "[\"clock_size\",\"\",\"force\"]"), true, "deleted", 2);
        assertNull(store.getString("clock_size", null));
        assertNull(store.getString("force", null));
        assertEquals("00ff00", store.getString("clock_color", null));

        // Clear reports a count of 0 and leaves the store empty.
        assertReply(call("clear", null), true, "cleared", 0);
        assertTrue(store.getAll().isEmpty());
    }

    @Test
    public void badInputIsAnsweredWithAReasonAndWritesNothing() {
        Host.fw.bindService();
        assertReply(call("put", null), false, "no payload", 0);
        assertReply(call("delete", null), false, "no payload", 0);
        // A truncated object fails, with the JSONException text as the reason.
        Bundle bad = call("put", "{\"clock_color\":");
        assertFalse(bad.getBoolean("ok"));
        assertTrue(bad.getString("reason"), bad.getString("reason").startsWith("org.json.JSONException"));
        // An object where an array is expected fails the same way.
        Bundle notArray = call("delete", "{\"clock_color\":1}");
        assertFalse(notArray.getBoolean("ok"));
        assertTrue(notArray.getString("reason"), notArray.getString("reason").startsWith("org.json.JSONException"));
        // Empty payloads succeed with a count of 0 instead of failing.
        assertReply(call("put", "{}"), true, "nothing to write", 0);
        assertReply(call("delete", "[]"), true, "nothing to delete", 0);
        // An unknown method comes back not ok, with its name in the reason.
        assertReply(call("reset", "{}"), false, "unknown method: reset", 0);
        // None of the calls above left anything in the store.
        assertTrue(store.getAll().isEmpty());
    }

    @Test
    public void aCallerOfAnotherCertificateIsRefusedEvenStatus() {
        Host.fw.bindService();
        // Robolectric's ShadowBinder makes the provider see uid 12345 as the caller, and even
        // status is refused for it.
        ShadowBinder.setCallingUid(12345);
        assertReply(call("put", "{\"clock_color\":\"ff0000\"}"), false, "untrusted caller", 0);
        assertReply(call("status", null), false, "untrusted caller", 0);
        assertNull(store.getString("clock_color", null));
    }

    @Test
    public void withNoServiceStatusAnswersAtOnceAndAWriteFailsAfterItsWait() {
        // With the service killed, status answers within one second and reports neither ok nor
        // remote.
        Host.fw.killService();
        long t0 = System.currentTimeMillis();
        Bundle status = call("status", null);
        assertTrue(System.currentTimeMillis() - t0 < 1000);
        assertFalse(status.getBoolean("ok"));
        assertFalse(status.getBoolean("remote"));
        assertFalse("bound".equals(status.getString("reason")));

        t0 = System.currentTimeMillis();
        Bundle put = call("put", "{\"clock_color\":\"ff0000\"}");
        // A put waits at least 1.4 seconds before failing, and its reason is "service unavailable:
        // " followed by the status reason.
        assertTrue(System.currentTimeMillis() - t0 >= 1400);
        assertReply(put, false, "service unavailable: " + status.getString("reason"), 0);
        assertNull(store.getString("clock_color", null));
    }
}
