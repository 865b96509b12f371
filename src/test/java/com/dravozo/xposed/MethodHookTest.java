/*
 * Checks, through Host, three rules the hook dispatch keeps. A result set in the before callback
 * ends the call, argument edits made before reach the hooked method, and an exception from the
 * hooked method reaches the caller as thrown. Each test hooks one method of Target and calls it
 * through Host.call. It then reads Target.seen and the after flag to see which parts ran.
 */
package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;

/** MethodHook's rules, which every feature rests on, run through the stand-in framework. */
@RunWith(RobolectricTestRunner.class)
public class MethodHookTest {
    /**
     * Each test hooks its own one of these three methods. seen records the argument only when a
     * body actually runs.
     */
    public static class Target {
        String seen;
        String skipped(String s) { seen = s; return "hi " + s; }
        String edited(String s) { seen = s; return "hi " + s; }
        String boom(String s) { throw new IllegalStateException("boom " + s); }
    }

    private final Target target = new Target();
    /**
     * A one-element array lets the anonymous hooks set a flag that the test reads afterwards. Each
     * test gets a fresh instance, so the flag starts false.
     */
    private final boolean[] after = new boolean[1];

    @Before
    public void setUp() {
        // Runs before every test, so each hook is registered against an installed framework.
        Xp.install(Host.framework());
    }

    /**
     * Looks up the method that takes one String and returns it, so the test invokes that exact
     * hooked Method.
     */
    private Method hook(String name, MethodHook hook) throws Exception {
        Method m = Target.class.getDeclaredMethod(name, String.class);
        Xp.hook(m, hook);
        return m;
    }

    @Test
    public void nullResultFromBeforeSkipsTheOriginalAndTheAfterHook() throws Throwable {
        Method m = hook("skipped", new MethodHook() {
            @Override protected void beforeHookedMethod(HookParam p) { p.setResult(null); }
            @Override protected void afterHookedMethod(HookParam p) { after[0] = true; }
        });
        // The null result, with seen still null, shows the body never ran. The after flag staying
        // false shows the after callback was skipped too.
        assertNull(Host.call(target, m, "x"));
        assertNull(target.seen);
        assertFalse(after[0]);
    }

    @Test
    public void argumentsWrittenBeforeReachTheOriginal() throws Throwable {
        Method m = hook("edited", new MethodHook() {
            @Override protected void beforeHookedMethod(HookParam p) { p.args[0] = "y"; }
            @Override protected void afterHookedMethod(HookParam p) { after[0] = p.getResult().equals("hi y"); }
        });
        assertEquals("hi y", Host.call(target, m, "x"));
        assertEquals("y", target.seen);
        assertTrue(after[0]);
    }

    @Test
    public void exceptionFromTheOriginalReachesTheCaller() throws Exception {
        Method m = hook("boom", new MethodHook() {
            @Override protected void afterHookedMethod(HookParam p) { after[0] = true; }
        });
        // The exception arrives as itself, with its own message, not wrapped in a reflection
        // exception, and the after callback does not run.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> Host.call(target, m, "x"));
        assertEquals("boom x", e.getMessage());
        assertFalse(after[0]);
    }
}
