/*
 * Replaces the LTE label with 4G by hooking readConfig of the mobile mappings config class. After
 * readConfig returns, its result object gets show4gForLte set to true while show_4g is on. When
 * the setting is off, the object is left as readConfig built it. The setting is read only when
 * readConfig runs and is not registered with Live.
 */
package com.dravozo.xposed;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

/** Network tweaks: show 4G instead of LTE when enabled. */
public final class NetworkTweaks {

    private static final String CLS_MOBILE = "com.android.settingslib.mobile.MobileMappings$Config";

    public static String hook(final ClassLoader cl) {
        Class<?> cls = Compat.findClass(cl, CLS_MOBILE);
        if (cls == null) return Compat.missingClasses(CLS_MOBILE);
        // readConfig returns the Config object; the swap sets its show4gForLte field
        MethodHook swap = new MethodHook(10000) {
            @Override protected void afterHookedMethod(HookParam p) {
                try {
                    Object cfg = p.getResult();
                    // A null result means there is no config object to change.
                    if (cfg == null) return;
                    boolean on = Config.getBoolean("show_4g", false);   // default off
                    if (!on) return;                                    // stock behaviour untouched
                    Helpers.setObjectField(cfg, "show4gForLte", true);
                    XLog.once("network", "[DravoZo] 4G-instead-of-LTE applied");
                } catch (Throwable t) { XLog.error("network", "4G swap err", t); }
            }
        };
        boolean hooked = Compat.attached(Xp.hookAllMethods(cls, "readConfig", swap));
        // No hook attached means the class exists but has no readConfig method to hook.
        if (!hooked) return "class found but no readConfig method";
        XLog.once("network", "[DravoZo] 4G/LTE swap hook installed");
        return null;
    }

    private NetworkTweaks() {}
}
