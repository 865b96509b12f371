/*
 * Tests how Targets maps a logical target such as volume_dialog to a class. A candidate name
 * resolved first is stored in the dravozo_targets remote preferences, under a key built from the
 * build fingerprint, as "class|rank|source". A later build is simulated by a class loader that
 * refuses every known literal, so only the cached entry can supply the class. A cache hit is
 * rewritten at rank 2 with source cache. Before attach() there are no preferences to read, and the
 * second test checks that a miss in that state is not remembered.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.android.systemui.volume.RenamedVolumeDialog;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the first resolves volume_dialog on a fresh process
public class TargetsTest {
    /**
     * The class expected to win at rank 1 for volume_dialog in this test environment.
     */
    static final String DIALOG = "com.android.systemui.volume.SamsungVolumeDialogImpl";

    /** A later process on a build that ships none of the candidate names. */
    private static ClassLoader laterBuild() {
        // The loader below refuses every literal name Targets knows, so resolution cannot fall
        // back to a name lookup.
        Set<String> gone = Targets.knownLiterals();
        return new ClassLoader(TargetsTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Throwing ClassNotFoundException for a known name mimics its absence; all other
                // names load through the parent.
                if (gone.contains(name)) throw new ClassNotFoundException(name);
                return super.loadClass(name, resolve);
            }
        };
    }

    @Test
    public void candidateResolvesAtRankOneIsRememberedAndALaterProcessFindsTheCachedName() throws Exception {
        Host.start();
        String status = Host.status();
        assertTrue(status, status.contains("target: volume_dialog=" + DIALOG + " rank=1 src=candidate"));
        assertTrue(Host.logged("[DravoZo] resolve: DexKit tier disabled — "));
        // The status also carries a capability line for each literal class that was found.
        assertTrue(status, status.contains("cap: class.com.android.systemui.volume.VolumeDialogImpl=yes"));
        SharedPreferences targets = Host.fw.getRemotePreferences("dravozo_targets");
        String key = "t:" + Targets.fingerprintKey() + ":volume_dialog";
        // The cache value holds the class name, rank and source, separated by '|'.
        assertEquals(DIALOG + "|1|candidate", targets.getString(key, null));

        ClassLoader later = laterBuild();
        // The cached entry is replaced by a dexkit result at rank 3; resolving through the cache
        // rewrites it as rank 2 with source cache.
        targets.edit().putString(key, RenamedVolumeDialog.class.getName() + "|3|dexkit").commit();
        assertSame(RenamedVolumeDialog.class, Targets.resolve(later, "volume_dialog"));
        assertEquals(RenamedVolumeDialog.class.getName() + "|2|cache", targets.getString(key, null));
        // Compat.findClass maps the original literal to the resolved class, even though the later
        // loader refuses that name.
        assertSame(RenamedVolumeDialog.class, Compat.findClass(later, "com.android.systemui.volume.VolumeDialogImpl"));

        // volume_panel_view has no cached entry and no literal left, so resolution fails. The
        // report then lists it as SKIPPED with the candidate count and dexkit=no.
        assertNull(Targets.resolve(later, "volume_panel_view"));
        StatusReport.flush(RuntimeEnvironment.getApplication(), "test");
        status = Host.status();
        assertTrue(status, Pattern.compile("(?m)^  target:volume_panel_view +SKIPPED  "
                + "no structural match \\(candidates 1, dexkit=no, ").matcher(status).find());
    }

    @Test
    public void literalMissBeforeAttachIsNotCached() throws Exception {
        Host.start();
        Host.fw.getRemotePreferences("dravozo_targets").edit().putString("t:" + Targets.fingerprintKey()
                + ":volume_dialog", RenamedVolumeDialog.class.getName() + "|3|dexkit").commit();
        for (String name : new String[]{"context", "prefs"}) { // as before the first attach()
            // Clears the static context and prefs fields by reflection so that Targets behaves as
            // if attach() had never run.
            Field f = Targets.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        ClassLoader later = laterBuild();
        String literal = "com.android.systemui.volume.VolumeDialogImpl";
        // Without preferences the literal cannot be mapped, and that null must not stick: after
        // attach the same call finds the cached class.
        assertNull(Targets.classForLiteral(later, literal));
        Targets.attach(RuntimeEnvironment.getApplication());
        assertSame(RenamedVolumeDialog.class, Targets.classForLiteral(later, literal));
    }
}
