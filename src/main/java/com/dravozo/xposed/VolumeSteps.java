/*
 * Replaces AudioService's max-volume answers with a configured step count. hook requires
 * volume_steps to be positive at install time. It then hooks getStreamMaxVolume and
 * getMaxVolumeIndexForAttributes where they are declared, and each call is answered with the value
 * read from Config before the original method runs.
 */
package com.dravozo.xposed;

import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

/**
 * Overrides the number of discrete volume steps. Hooks AudioService's stream max-volume getters and
 * substitutes the configured value, so the device reports more (or fewer) steps per stream. Reads
 * "volume_steps" live from Config.
 */
public final class VolumeSteps {
    private VolumeSteps() {}

    private static final String TAG = "volume_steps";
    private static final String KEY = "volume_steps";

    private static final String CLS_AUDIO = "com.android.server.audio.AudioService";

    /** @return {@code null} on success, otherwise a concise reason the hook could not be installed. */
    public static String hook(ClassLoader cl) {
        final Class<?> c;
        try {
            c = Compat.findClass(cl, CLS_AUDIO);
        } catch (Throwable t) {
            return "AudioService lookup failed";
        }
        if (c == null) return Compat.missingClasses(CLS_AUDIO);

        // A non-positive value here returns early, so no hook exists and a later config push
        // cannot switch the feature on until hook runs again.
        final int steps = Config.getInt(KEY, 0); // <= 0 disables
        if (steps <= 0) {
            return "disabled (volume_steps unset)";
        }

        boolean installed = false;
        for (String name : new String[]{"getStreamMaxVolume", "getMaxVolumeIndexForAttributes"}) {
            try {
                if (!Compat.declares(c, name)) continue;
                installed |= Compat.attached(Xp.hookAllMethods(c, name, new MethodHook(10000) {
                    @Override
                    protected void beforeHookedMethod(HookParam param) {
                        try {
                            // The install-time value is only the fallback; a live value of 0 or
                            // less lets the original method answer. Arguments are ignored, so a
                            // value of 30 is returned for every stream and attribute set alike.
                            final int v = Config.getInt(KEY, steps);
                            if (v <= 0) return;
                            param.setResult(v);
                            XLog.once("volume_steps:set", "[DravoZo] volume steps: " + v);
                        } catch (Throwable t) {
                            XLog.error(TAG, "volume steps err", t);
                        }
                    }
                }));
            } catch (Throwable t) {
                XLog.error(TAG, "hook " + name + " failed", t);
            }
        }
        if (!installed) return "AudioService found but no volume method to hook";
        Live.onConfig(KEY, new Runnable() {
            @Override public void run() {
                // Only logs the new value: the hook reads Config on every call, so nothing else
                // needs refreshing.
                XLog.info("[DravoZo] volume steps: " + Config.getInt(KEY, 0));
            }
        });
        return null;
    }
}
