/*
 * Watches power-key events in PhoneWindowManager's key-interception methods and turns a long press
 * or a quick second press into an action read from Config. The event itself still reaches the
 * stock handlers. Three static fields carry state from one key event to the next: ACTION_DOWN sets
 * downAt, and on ACTION_UP the time held and the gap since the last release choose between the
 * long action, the double action or nothing. run then gets the manager's mContext and starts an
 * activity or toggles the torch.
 */
package com.dravozo.xposed;

import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

/**
 * The power key is watched at the PhoneWindowManager level: short press →
 * unchanged (screen toggle stays untouched), LONG press → the configured
 * action, double press → an alternate. The event itself is passed on to the
 * stock pipeline.
 *
 * Implemented via the generic key-interception hooks. Internal PWM method
 * surface shifts across releases, so this hooks any matching method and
 * degrades silently: if nothing hooked, the stock power behaviour is
 * untouched.
 */
public final class RegiStar {

    /**
     * A press held for this many milliseconds or longer counts as long: down at 1000 and up at
     * 1600 gives 600, which is long.
     */
    private static final long LONG_PRESS_MS = 550L;

    /**
     * Uptime milliseconds shared by both hooked methods and every power event. A zero lastUpAt
     * means there is no earlier release to pair with, and a zero downAt no open press.
     */
    private static long downAt = 0L;
    private static long lastUpAt = 0L;
    private static boolean fired = false;

    private RegiStar() { }

    public static String hook(ClassLoader cl) {
        Class<?> pwm = Compat.findClass(cl, "com.android.server.policy.PhoneWindowManager");
        // If the class is missing, a message is returned and nothing is hooked.
        if (pwm == null) return Compat.missingClasses("com.android.server.policy.PhoneWindowManager");
        int n = 0;
        // Both interception entry points are hooked; every overload is
        // covered and the KeyEvent is found among the arguments.
        MethodHook h = new MethodHook(10000) {
            @Override protected void beforeHookedMethod(HookParam p) {
                try {
                    KeyEvent ev = null;
                    // The KeyEvent is found by type, so overloads with different argument orders
                    // all work, and calls without one are ignored.
                    for (Object a : p.args) {
                        if (a instanceof KeyEvent) { ev = (KeyEvent) a; break; }
                    }
                    if (ev == null || ev.getKeyCode() != KeyEvent.KEYCODE_POWER) return;

                    if (ev.getAction() == KeyEvent.ACTION_DOWN) {
                        downAt = SystemClock.uptimeMillis();
                        fired = false;
                        return; // let the stock pipeline see the press normally
                    }
                    // A release with no open press, such as the second pass of one that reaches
                    // both entry points, is left alone.
                    if (ev.getAction() == KeyEvent.ACTION_UP && downAt != 0L) {
                        long now = SystemClock.uptimeMillis();
                        long held = now - downAt;
                        String longAction = Config.get("side_key_action", "off").trim().toLowerCase();
                        // Example: with side_key_action set to "torch", a 600 ms hold toggles the
                        // torch on release.
                        if (!"off".equals(longAction) && !fired && held >= LONG_PRESS_MS) {
                            fired = true;
                            run(longAction, p.thisObject);
                        } else if (!fired && lastUpAt > 0 && now - lastUpAt <= 400L) {
                            String doubleAction = Config.get("side_key_double_action", "off").trim().toLowerCase();
                            if (!"off".equals(doubleAction)) run(doubleAction, p.thisObject);
                            lastUpAt = 0L;
                            downAt = 0L;
                            return;
                        }
                        // Recorded for every release not used as a double, including one that just
                        // fired the long action.
                        lastUpAt = now;
                        downAt = 0L;
                        // short, un-doubled press: untouched — stock handles it
                    }
                } catch (Throwable t) {
                    XLog.error("registar", "key handling failed", t);
                }
            }
        };
        // n counts the entry points that attached, and at least one is enough for a null (success)
        // return.
        if (Compat.attached(Xp.hookAllMethods(pwm, "interceptKeyBeforeQueueing", h))) ++n;
        if (Compat.attached(Xp.hookAllMethods(pwm, "interceptKeyBeforeDispatching", h))) ++n;
        return n > 0 ? null : "power key member not found";
    }

    private static void run(String action, Object pwm) {
        // With no context found, no action runs.
        Context ctx = contextOf(pwm);
        if (ctx == null) return;
        try {
            switch (action) {
                case "dravozo":
                    // getLaunchIntentForPackage returns null when the package has no launch
                    // activity, and launch then does nothing.
                    launch(ctx, ctx.getPackageManager().getLaunchIntentForPackage("com.dravozo.app"));
                    break;
                case "torch":
                    toggleTorch(ctx);
                    break;
                case "camera":
                    launch(ctx, new Intent(android.provider.MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA));
                    break;
                case "settings":
                    launch(ctx, new Intent(android.provider.Settings.ACTION_SETTINGS));
                    break;
                // Unknown action strings do nothing here, but the log line below still records
                // them.
                default:
                    break;
            }
            XLog.once("registar", "[DravoZo] side-key action: " + action);
        } catch (Throwable t) {
            XLog.error("registar", "action failed: " + action, t);
        }
    }

    private static void launch(Context ctx, Intent i) {
        if (i == null) return;
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(i);
    }

    /**
     * Holds the last mode set here; the camera's actual torch state is never read.
     */
    private static boolean torchOn = false;

    /** Toggles the torch of the first back-facing camera with a flash unit. */
    private static void toggleTorch(Context ctx) {
        try {
            CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            if (cm == null) return;
            // Uses the first camera that has a flash and faces back; if none matches, nothing
            // changes.
            for (String id : cm.getCameraIdList()) {
                CameraCharacteristics cc = cm.getCameraCharacteristics(id);
                Boolean flash = cc.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                Integer facing = cc.get(CameraCharacteristics.LENS_FACING);
                if (flash == null || !flash) continue;
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) continue;
                boolean on = !torchOn;
                cm.setTorchMode(id, on);
                torchOn = on;
                return;
            }
        } catch (Throwable t) {
            XLog.error("registar", "torch failed", t);
        }
    }

    /**
     * Reads mContext by reflection; if the field is missing or is not a Context, null is returned.
     */
    private static Context contextOf(Object pwm) {
        try {
            Object c = Helpers.getObjectField(pwm, "mContext");
            return c instanceof Context ? (Context) c : null;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
