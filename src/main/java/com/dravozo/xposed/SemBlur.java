/*
 * Hooks every setBackgroundColor overload of SemBlurInfo$Builder and sets the first argument to 0
 * before the real call whenever GradientUtil reports an active gradient. hook returns null when a
 * hook attached, or a reason string when the class or method is missing.
 */
package com.dravozo.xposed;

import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

/**
 * Clears the SemBlurInfo background color while any gradient is active.
 */
final class SemBlur {

    private static final String TAG = "sem_blur";

    private static final String CLS = "android.view.SemBlurInfo$Builder";

    private SemBlur() {
    }

    static String hook(ClassLoader cl) {
        Class<?> builder = Compat.findClass(cl, CLS);
        if (builder == null) {
            return Compat.missingClasses(CLS);
        }

        boolean live = false;

        // Replace the background color argument with 0 while gradients are active.
        live |= Compat.attached(Xp.hookAllMethods(builder, "setBackgroundColor", new MethodHook() {
            @Override
            protected void beforeHookedMethod(HookParam param) {
                try {
                    // With no gradient active, the caller's color passes through unchanged.
                    if (!GradientUtil.anyActive()) {
                        return;
                    }
                    if (param.args == null || param.args.length < 1) {
                        return;
                    }
                    // The value is boxed to Integer 0; as an Android color int, 0 is fully
                    // transparent.
                    param.args[0] = 0;
                } catch (Throwable t) {
                    XLog.error(TAG, "setBackgroundColor", t);
                }
            }
        }));

        // Returning null signals success to the caller; any non-null string describes why the hook
        // is not live.
        if (live) {
            XLog.once(TAG + ":on", "[DravoZo] blur background cleared for gradients");
            return null;
        }
        return "no setBackgroundColor on this build";
    }
}
