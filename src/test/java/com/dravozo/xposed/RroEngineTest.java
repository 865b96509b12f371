/*
 * Tests the rro_engine job, which turns count and colour settings into a fabricated SystemUI
 * overlay that is registered and then enabled through OverlayManager. OverlayApp stands in as the
 * Robolectric application. For the "overlay" service it returns a real OverlayManager over a proxy
 * IOverlayManager, and the proxy records each committed transaction as text built by describe.
 * install restarts Host with the given settings, clears the record and hot-reloads, so a test sees
 * only that reload's commits. The tests then compare the exact request lines and the status report
 * line.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.om.IOverlayManager;
import android.content.om.OverlayManager;
import android.content.om.OverlayManagerTransaction;
import android.os.Binder;
import android.os.FabricatedOverlayInternal;
import android.os.FabricatedOverlayInternalEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** rro_engine (HOSTSPEC 2.4): settings committed as fabricated overlays through the OverlayManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RroEngineTest.OverlayApp.class)
public class RroEngineTest {
    /** SystemUI's application with an overlay service: a real OverlayManager over a recorder. */
    public static class OverlayApp extends Application {
        /**
         * One string per commit call. A transaction holding both a register and an enable request
         * yields one string of two lines.
         */
        final List<String> commits = new ArrayList<>();
        private OverlayManager overlays;

        @Override
        public Object getSystemService(String name) {
            if (!"overlay".equals(name)) return super.getSystemService(name);
            // Built lazily once, so every lookup returns the same manager over the same recorder
            // and commits from later reloads land in the same list.
            if (overlays == null) {
                IOverlayManager rec = (IOverlayManager) Proxy.newProxyInstance(getClassLoader(),
                        new Class<?>[]{IOverlayManager.class}, (proxy, m, args) -> {
                            switch (m.getName()) {
                                case "asBinder": return new Binder();
                                case "commit": commits.add(describe((OverlayManagerTransaction) args[0])); return null;
                                // Other interface calls get false where they return boolean and
                                // null otherwise, so a boolean method does not fail unboxing a
                                // null reply.
                                default: return m.getReturnType() == boolean.class ? false : null;
                            }
                        });
                overlays = new OverlayManager(this, rec);
            }
            return overlays;
        }
    }

    /** One line per request: type, overlay, user, and for a registration its target and values. */
    static String describe(OverlayManagerTransaction t) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<OverlayManagerTransaction.Request> it = t.getRequests(); it.hasNext(); ) {
            OverlayManagerTransaction.Request r = it.next();
            // Types other than enable and register print as their raw int.
            sb.append(r.type == OverlayManagerTransaction.Request.TYPE_SET_ENABLED ? "enable "
                    : r.type == OverlayManagerTransaction.Request.TYPE_REGISTER_FABRICATED ? "register " : r.type + " ");
            sb.append(r.overlay.getPackageName()).append(':').append(r.overlay.getOverlayName());
            // Only enable lines carry the user id, as in "enable ... user 0".
            if (r.type == OverlayManagerTransaction.Request.TYPE_SET_ENABLED) sb.append(" user ").append(r.userId);
            // The fabricated overlay travels in the request's extras. A request with no extras, or
            // with none of that parcelable, prints only its type and overlay name.
            FabricatedOverlayInternal o = r.extras == null ? null
                    : r.extras.getParcelable(OverlayManagerTransaction.Request.BUNDLE_FABRICATED_OVERLAY);
            if (o != null) {
                sb.append(" -> ").append(o.targetPackageName);
                for (FabricatedOverlayInternalEntry e : o.entries) {
                    // Each entry prints as resourceName=dataType:hex data, for example
                    // "com.android.systemui:integer/max_notif_static_icons=16:4".
                    sb.append(' ').append(e.resourceName).append('=').append(e.dataType).append(':')
                            .append(Integer.toHexString(e.data));
                }
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static OverlayApp install(String... settings) throws Exception {
        Host.start(settings);
        OverlayApp app = (OverlayApp) RuntimeEnvironment.getApplication();
        // Cleared after Host.start and before hotReload, so anything recorded earlier is gone and
        // the list holds only this reload's commits.
        app.commits.clear();
        Host.fw.hotReload();
        return app;
    }

    private static void assertStatus(String line) throws Exception {
        String status = Host.status();
        // Status lines are indented two spaces and end in a newline. Matching the whole padded
        // line keeps one key's line from matching another's, and the message shows the full status
        // on failure.
        assertTrue(status, status.contains("\n  " + line + "\n"));
    }

    @Test
    public void countAndColourKeysBecomeACommittedSystemUiOverlay() throws Exception {
        // A limit of 4 goes to both the static and the lockscreen icon keys, and the colour probe
        // adds ffff0000. All of it lands in one commit: one register request then one enable
        // request.
        OverlayApp app = install("rro_engine", "true", "notif_icons_limit", "4", "rro_probe_colour", "true");
        assertEquals(List.of("register com.android.systemui:dravozo.res.systemui -> com.android.systemui"
                + " com.android.systemui:integer/max_notif_static_icons=16:4"
                + " com.android.systemui:integer/max_notif_icons_on_lockscreen=16:4"
                + " com.android.systemui:color/qs_tile_round_background_on=28:ffff0000\n"
                + "enable com.android.systemui:dravozo.res.systemui user 0\n"), app.commits);
        assertTrue(Host.logged("[DravoZo] rro: built dravozo.res.systemui"));
        assertTrue(Host.logged("[DravoZo] rro: enabling"));
        assertStatus("rro_engine              INSTALLED");

        // Android 15's FabricatedOverlay takes integer and colour types only: it refuses the
        // dimension values, so the size keys add nothing and no framework overlay is built.
        app = install("rro_engine", "true", "notif_icons_limit", "7", "rro_probe_colour", "no",
                "sb_height", "30", "navbar_height", "48");
        // With rro_probe_colour "no" the colour entry is gone and only the two icon entries of 7
        // remain.
        assertEquals(List.of("register com.android.systemui:dravozo.res.systemui -> com.android.systemui"
                + " com.android.systemui:integer/max_notif_static_icons=16:7"
                + " com.android.systemui:integer/max_notif_icons_on_lockscreen=16:7\n"
                + "enable com.android.systemui:dravozo.res.systemui user 0\n"), app.commits);
        // The status bar height is still logged as an overlay dimension even though the commit
        // above holds no entry for it.
        assertTrue(Host.logged("[DravoZo] overlay dimen com.android.systemui:dimen/status_bar_height"));
    }

    @Test
    public void statusSaysWhyNothingWasCommitted() throws Exception {
        // None of these four values becomes a committed entry, so no transaction is sent and the
        // status reports zero values.
        OverlayApp app = install("rro_engine", "true", "notif_icons_limit", "0", "sb_height", "30",
                "navbar_height", "-4", "corner_radius", "x");
        assertEquals(List.of(), app.commits);
        assertStatus("rro_engine              SKIPPED  0 value(s) committed");

        // "off" reads as disabled, and the status quotes it as rro_engine=false.
        app = install("rro_engine", "off", "sb_height", "30");
        assertEquals(List.of(), app.commits);
        assertStatus("rro_engine              SKIPPED  disabled (rro_engine=false)");
    }
}
