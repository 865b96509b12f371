package com.dravozo.xposed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import standin.XposedHost;

/** The framework-process ("android") features and the launcher bridge, loaded as the host does. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkProcessTest {
    private static final File CATCH = new File("/data/user_de/0/com.android.systemui/dravozo-catch.jsonl");
    private static ClassLoader android;

    /**
     * Loads the module into "android" once per sandbox (that path installs on every load), with
     * volume_steps, read at install, set.
     */
    private static Class<?> server(String name, String... settings) throws Exception {
        XposedHost fw = Host.framework(settings);
        fw.loadModule("system_server");
        if (android == null) {
            Host.put("volume_steps", "30");
            android = XposedHost.systemServerLoader(FrameworkProcessTest.class.getClassLoader());
            fw.loadPackage("android", android, true);
        }
        return android.loadClass(name);
    }

    private static Object build(Class<?> c) throws Throwable {
        Constructor<?>[] k = c.getDeclaredConstructors();
        return k[0].getParameterCount() == 0 ? Host.fw.construct(k[0])
                : Host.fw.construct(k[0], RuntimeEnvironment.getApplication());
    }

    private static Object invoke(Object target, String name, Object... args) throws Throwable {
        for (java.lang.reflect.Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) return Host.call(target, m, args);
        }
        throw new NoSuchMethodException(name);
    }

    @After
    public void tearDown() {
        CATCH.delete();
    }

    @Test
    public void niceCatchLogsToastsAndVibrationsAndMutesListedPackages() throws Throwable {
        Object nms = build(server("com.android.server.notification.NotificationManagerService",
                "notif_mute_pkgs", "com.noisy"));
        Object vib = build(android.loadClass("com.android.server.vibrator.VibratorManagerService"));
        CATCH.getParentFile().mkdirs();
        CATCH.delete();

        invoke(nms, "enqueueToast", "com.a", "hi", 0);
        invoke(vib, "vibrate", 1000, "com.b", "tap");
        List<String> lines = Files.readAllLines(CATCH.toPath());
        assertEquals(2, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("{\"kind\":\"toast\",\"who\":\"com.a\",\"extra\":\"\",\"t\":"));
        assertTrue(lines.get(1), lines.get(1).startsWith("{\"kind\":\"buzz\",\"who\":\"1000\""));

        invoke(nms, "enqueueNotificationInternal", "com.noisy", "com.noisy", 1, 2, null, 3, null, 0);
        invoke(nms, "enqueueNotificationInternal", "com.quiet", "com.quiet", 1, 2, null, 3, null, 0);
        assertEquals(List.of("com.a", "com.quiet"), nms.getClass().getField("enqueued").get(nms));

        Host.put("nice_catch", "false");
        invoke(nms, "enqueueToast", "com.c", "hi", 0);
        assertEquals(2, Files.readAllLines(CATCH.toPath()).size());
    }

    @Test
    public void foregroundLocksRefreshRateAndSetsVolumeForListedApps() throws Throwable {
        Object atm = build(server("com.android.server.wm.ActivityTaskManagerService",
                "refresh_lock_hz", "120", "refresh_lock_pkgs", "com.game",
                "perapp_volume_level", "3", "perapp_volume_pkgs", "com.game, com.music"));
        Application app = RuntimeEnvironment.getApplication();
        AudioManager audio = app.getSystemService(AudioManager.class);
        ActivityInfo info = new ActivityInfo();
        info.packageName = "com.game";
        Settings.System.putFloat(app.getContentResolver(), "peak_refresh_rate", 90f);
        invoke(atm, "setFocusedTask", 1, info);
        assertEquals(120f, Settings.System.getFloat(app.getContentResolver(), "peak_refresh_rate"), 0f);
        assertEquals(120f, Settings.System.getFloat(app.getContentResolver(), "min_refresh_rate"), 0f);
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        Host.put("perapp_volume_level", "0", "refresh_lock_hz", "60");
        invoke(atm, "setFocusedTask", 2, "com.music");
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(90f, Settings.System.getFloat(app.getContentResolver(), "peak_refresh_rate"), 0f);
        assertEquals(-1f, Settings.System.getFloat(app.getContentResolver(), "min_refresh_rate", -1f), 0f);
    }

    @Test
    public void sideKeyLongPressAndDoublePressRunTheirActions() throws Throwable {
        Object pwm = build(server("com.android.server.policy.PhoneWindowManager",
                "side_key_action", "settings", "side_key_double_action", "camera"));
        Application app = RuntimeEnvironment.getApplication();
        press(pwm, 600);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_SETTINGS, started.getAction());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        press(pwm, 50);
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        press(pwm, 50);
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void sideKeyShortPressThroughBothEntryPointsRunsNoAction() throws Throwable {
        Object pwm = build(server("com.android.server.policy.PhoneWindowManager",
                "side_key_action", "settings", "side_key_double_action", "camera"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10)); // past releases other tests left
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent ev = new KeyEvent(action, KeyEvent.KEYCODE_POWER);
            invoke(pwm, "interceptKeyBeforeQueueing", ev, 0);
            invoke(pwm, "interceptKeyBeforeDispatching", null, ev, 0);
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private static void press(Object pwm, long heldMs) throws Throwable {
        invoke(pwm, "interceptKeyBeforeQueueing", new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER), 0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(heldMs));
        invoke(pwm, "interceptKeyBeforeQueueing", new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_POWER), 0);
    }

    @Test
    public void volumeStepsBecomeEveryStreamsMaximum() throws Throwable {
        Object audio = build(server("com.android.server.audio.AudioService"));
        assertEquals(30, invoke(audio, "getStreamMaxVolume", AudioManager.STREAM_MUSIC));
        assertTrue(Host.logged("[DravoZo] volume steps: 30"));
        Host.put("volume_steps", "0");
        assertEquals(15, invoke(audio, "getStreamMaxVolume", AudioManager.STREAM_RING));
        assertTrue(Host.status().contains("volume_steps            INSTALLED"));
    }

    @Test
    public void launcherBridgeRefreshesAtLoadAndOnResume() throws Throwable {
        XposedHost fw = Host.framework();
        Class<?> api = Class.forName("com.unbolt.home.dravozo.DravoZoLauncherApi");
        Field refreshed = api.getField("REFRESHED");
        List<?> calls = (List<?>) refreshed.get(null);
        fw.loadModule("com.unbolt.home");
        fw.loadPackage("com.unbolt.home", FrameworkProcessTest.class.getClassLoader(), true);
        assertEquals(List.of(RuntimeEnvironment.getApplication()), calls);

        com.unbolt.home.UnboltHomeLauncher home =
                Robolectric.buildActivity(com.unbolt.home.UnboltHomeLauncher.class).setup().get();
        Host.call(home, Host.method(com.unbolt.home.UnboltHomeLauncher.class, "onResume"));
        assertEquals(2, calls.size());
        assertEquals(home, calls.get(1));
        assertTrue(Host.status(), Host.status().contains("launcher                INSTALLED"));
        assertTrue(Host.logged("[DravoZo] launcher: bridge v1 in com.unbolt.home"));
        assertFalse(Host.logged("standalone mode"));
    }
}
