/*
 * Reads an icon blacklist from configuration, resolves its entries to status-bar slot names, and
 * enforces the result in SystemUI. hook() runs parse() first and returns untouched when no key is
 * present. Otherwise it sends the hidden set through a Settings.Secure write and a broadcast
 * (applyBlacklist, or restoreDefaults when nothing valid is hidden), then installs a constructor
 * hook that applies the hidden and revealed lists to every controller instance. The lists captured
 * by that hook stay fixed for all controllers built later. A null return means at least one route
 * went through; a string return says why none did.
 */
package com.dravozo.xposed;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.dravozo.xposed.xp.Helpers;
import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Hides chosen status-bar icons.
 *
 * The blacklist is delivered three ways: written to the Settings.Secure
 * {@code icon_blacklist} string, sent as the
 * {@code com.android.systemui.statusbar.phone.StatusBarIconController
 * .SET_ICON_BLACKLIST} broadcast carrying an ArrayList extra under the key
 * {@code icon_blacklist}, and pushed onto every StatusBarIconController
 * instance from a constructor hook.
 *
 * Blacklist settings (CSV of slot names, OR per-icon booleans):
 *   icon_blacklist = nfc, alarm, volte , ...
 * or per-icon:
 *   icon_volte=true, icon_nfc=true, icon_alarm=false, ...
 *
 * Absent/empty → no hooks installed, defaults untouched.
 */
public final class StatusbarIconBlacklist {

    /**
     * Static-only holder; the private constructor prevents instances.
     */
    private StatusbarIconBlacklist() {}

    private static final String TAG = "icon-bl";
    private static final String ICON_BLACKLIST = "icon_blacklist";
    /**
     * Broadcast action sent only to the SystemUI package, always paired with an ArrayList extra
     * under the ICON_BLACKLIST key.
     */
    private static final String ACTION_SET_ICON_BLACKLIST =
            "com.android.systemui.statusbar.phone.StatusBarIconController.SET_ICON_BLACKLIST";

    /** Controller impls to try (first found wins). */
    private static final String[] CONTROLLER_CLASSES = {
            "com.android.systemui.statusbar.phone.ui.StatusBarIconControllerImpl",
            "com.android.systemui.statusbar.phone.StatusBarIconControllerImpl",
            "com.android.systemui.statusbar.phone.SecStatusBarIconControllerImpl",
    };

    /**
     * Recognized icons: the first entry is the per-icon settings alias, the
     * second the canonical slot name; any further entries are synonyms that
     * also map to the canonical slot.
     */
    private static final String[][] KNOWN_ICONS = {
            {"volte",          "volte"},
            {"nfc",            "nfc"},
            {"alarm",          "alarm_clock"},
            {"wificalling",    "wifi_calling", "wificalling"},
            {"modes",          "modes", "samsungmodes"},
            {"devicecare",     "device_care", "devicecare"},
            {"bluetooth",      "bluetooth"},
            {"rotate",         "rotate"},
            {"location",       "location"},
            {"dnd",            "zen"},
    };

    /**
     * Returns null on success or a short reason string; any Throwable from parsing or installing
     * is caught and returned as an "install failed" string instead of escaping. systemContext may
     * be null, in which case only the controller hook can succeed.
     */
    public static String hook(ClassLoader cl, Context systemContext) {
        try {
            Parsed parsed = parse();
            if (!parsed.present) {
                // No icon_blacklist / icon_* keys at all: feature off, leave defaults.
                return "disabled (no icon_blacklist / icon_* keys)";
            }

            Set<String> hide = parsed.hide;
            Set<String> unhide = parsed.show;
            // Example: icon_blacklist = "nfcc" with no per-icon keys gives present=true, an empty
            // hide set and unknown=1, so this branch clears the blacklist rather than reporting
            // the feature as disabled.
            if (hide.isEmpty()) {
                // Configured but nothing to hide: clear the setting and
                // SystemUI's blacklist instead of keeping the last one.
                XLog.once(TAG, "[DravoZo] icon-bl: " + (unhide.isEmpty() ? "invalid" : "reveal-only")
                        + " config (unknown="
                        + parsed.unknown + ", invalid=" + parsed.invalid
                        + ") — restoring default icon set");
                boolean applied = restoreDefaults(systemContext);
                // An empty hide list still hooks the controller, so each new instance adds nothing
                // and only takes out the revealed slots.
                boolean hooked = hookController(cl,
                        new ArrayList<String>(), new ArrayList<String>(unhide));
                return applied || hooked
                        ? null
                        : "no settings context and no icon controller";
            }
            if (parsed.unknown > 0 || parsed.invalid > 0) {
                XLog.once(TAG, "[DravoZo] icon-bl: ignored " + parsed.unknown
                        + " unknown / " + parsed.invalid
                        + " invalid entries — applying the valid ones");
            }

            // Fresh copies go to each route, so neither route can alter the sets the other one
            // receives.
            boolean applied = applyBlacklist(systemContext,
                    new ArrayList<String>(hide), new ArrayList<String>(unhide));
            // hookController captures these lists in its hook, so config changes after install do
            // not reach controllers created later.
            boolean hooked = hookController(cl,
                    new ArrayList<String>(hide), new ArrayList<String>(unhide));
            // Only report a failing install when neither route got through.
            if (!applied && !hooked) {
                return "no settings context and no icon controller";
            }
            return null;
        } catch (Throwable t) {
            XLog.error(TAG, "install failed", t);
            return "install failed: " + t;
        }
    }

    /**
     * Parsed blacklist state. {@code present} is true when ANY
     * {@code icon_blacklist} / {@code icon_*} key exists (even if every entry is
     * invalid) so the caller can tell “feature absent” (leave defaults) apart
     * from “configured but nothing valid” (restore defaults). The
     * {@code icon_blacklist} entries are HIDDEN, and a per-icon
     * {@code icon_<alias>=false|0} explicitly REVEALS the icon (held in
     * {@code show}).
     */
    private static final class Parsed {
        boolean present;
        /**
         * Insertion-ordered, so the joined CSV keeps config order and duplicate entries collapse
         * into one.
         */
        final Set<String> hide = new LinkedHashSet<String>();
        final Set<String> show = new LinkedHashSet<String>();
        /**
         * Number of CSV entries that slotFor could not resolve.
         */
        int unknown;
        /**
         * Number of per-icon values that are neither true/1 nor false/0.
         */
        int invalid;
    }

    /**
     * Recognized keys → hidden set; explicit {@code false|0} per-icon keys →
     * show set; unrecognized / invalid entries are counted but skipped.
     */
    private static Parsed parse() {
        Parsed p = new Parsed();

        // Base CSV: slot names to hide (leading/trailing whitespace trimmed).
        String csv = Config.get(ICON_BLACKLIST, "").trim();
        // Example: "NFC, alarm,, foo" gives keys nfc, alarm, an empty key that is skipped, and
        // foo, so hide is {nfc, alarm_clock} and unknown is 1.
        if (!csv.isEmpty()) {
            p.present = true;
            for (String part : csv.split(",")) {
                // Locale.ROOT keeps lowercasing independent of the device locale.
                String key = part.trim().toLowerCase(Locale.ROOT);
                if (key.isEmpty()) continue;
                String slot = slotFor(key);
                if (slot == null) {
                    p.unknown++;        // typo — don't let it wipe the whole blacklist
                    continue;
                }
                p.hide.add(slot);
            }
        }

        // Per-icon booleans override the base list in either direction:
        // =true adds to hide; =false moves the slot into show.
        for (String[] icon : KNOWN_ICONS) {
            // Per-icon keys are built from the alias in column 0, e.g. icon_dnd or icon_alarm.
            String v = Config.get("icon_" + icon[0], "").trim();
            if (v.isEmpty()) continue;
            p.present = true;
            // Per-icon keys run after the CSV, so they win: icon_dnd=1 adds "zen", and
            // icon_alarm=false drops alarm_clock even if the CSV named alarm.
            if ("true".equalsIgnoreCase(v) || "1".equals(v)) {
                p.hide.add(icon[1]);
            } else if ("false".equalsIgnoreCase(v) || "0".equals(v)) {
                // Because the slot leaves hide and enters show, it is left out of the settings and
                // broadcast list and is actively removed from the controller's collections.
                p.hide.remove(icon[1]);
                p.show.add(icon[1]);
            } else {
                p.invalid++;       // neither hide nor explicit reveal
            }
        }
        return p;
    }

    /** Canonical slot for a recognized settings key/alias, else null. */
    private static String slotFor(String key) {
        // Every column is compared, including the alias, so "alarm" and "alarm_clock" both give
        // "alarm_clock" and "dnd" and "zen" both give "zen"; the first match in table order is
        // returned.
        for (String[] icon : KNOWN_ICONS) {
            for (int i = 0; i < icon.length; i++) {
                if (icon[i].equals(key)) return icon[1];
            }
        }
        return null;
    }

    /**
     * Returns true if either the settings write or the broadcast finished without throwing; each
     * is attempted separately, so one failing does not skip the other.
     */
    private static boolean applyBlacklist(Context ctx,
            List<String> hide, List<String> unhide) {
        boolean wrote = false, broadcasted = false;
        if (ctx == null) {
            // No SystemUI context: only the controller hook can enforce the
            // blacklist; the Settings.Secure write / broadcast are skipped.
            XLog.once(TAG + ":ctx", "[DravoZo] icon-bl: no SystemUI context "
                    + "— settings/broadcast skipped (hook only)");
        } else {
            try {
                // Joined without spaces, e.g. [nfc, alarm_clock] becomes "nfc,alarm_clock".
                String csv = join(hide);   // blacklist = hidden set only
                Settings.Secure.putString(ctx.getContentResolver(),
                        ICON_BLACKLIST, csv);
                XLog.once(TAG + ":settings", "[DravoZo] icon-bl: Settings.Secure "
                        + ICON_BLACKLIST + " -> " + csv);
                wrote = true;
            } catch (Throwable t) {
                XLog.error(TAG + ":settings", "icon-bl: settings write failed", t);
            }
            try {
                // The broadcast carries only the hidden set as an ArrayList extra.
                Intent i = new Intent(ACTION_SET_ICON_BLACKLIST);
                // setPackage limits delivery to the SystemUI package.
                i.setPackage("com.android.systemui");
                i.putStringArrayListExtra(ICON_BLACKLIST, new ArrayList<String>(hide));
                ctx.sendBroadcast(i);
                XLog.once(TAG + ":broadcast", "[DravoZo] icon-bl: broadcast sent ("
                        + hide.size() + " icon(s) hidden)");
                broadcasted = true;
            } catch (Throwable t) {
                XLog.error(TAG + ":broadcast", "icon-bl: broadcast failed", t);
            }
        }
        return wrote || broadcasted;
    }

    /**
     * Clears the enforced blacklist (default icon set): writes an empty
     * {@code icon_blacklist} to Settings.Secure and sends the same broadcast
     * with an empty ArrayList.
     */
    private static boolean restoreDefaults(Context ctx) {
        // A null context returns false, so hook() falls back on the controller hook's result
        // alone.
        if (ctx == null) return false;
        boolean applied = false;
        try {
            Settings.Secure.putString(ctx.getContentResolver(), ICON_BLACKLIST, "");
            // Either step succeeding is enough to report the restore as applied.
            applied = true;
        } catch (Throwable t) {
            XLog.error(TAG + ":restore", "icon-bl: restore settings write failed", t);
        }
        try {
            Intent i = new Intent(ACTION_SET_ICON_BLACKLIST);
            i.setPackage("com.android.systemui");
            i.putStringArrayListExtra(ICON_BLACKLIST, new ArrayList<String>());
            ctx.sendBroadcast(i);
            XLog.once(TAG + ":restore-bc", "[DravoZo] icon-bl: restore broadcast sent (empty blacklist)");
            applied = true;
        } catch (Throwable t) {
            XLog.error(TAG + ":restore-bc", "icon-bl: restore broadcast failed", t);
        }
        return applied;
    }

    /** Hook the controller's constructors so each instance gets the blacklist applied. */
    private static boolean hookController(ClassLoader cl, List<String> hide, List<String> unhide) {
        // Classes are tried in array order. The loop stops at the first class whose constructor
        // hook reports attached, so at most one class is hooked; a missing class or a thrown error
        // moves on to the next name.
        for (String cn : CONTROLLER_CLASSES) {
            Class<?> controllerCls = Compat.findClass(cl, cn);
            if (controllerCls == null) continue;
            try {
                if (Compat.attached(Xp.hookAllConstructors(
                        controllerCls, new MethodHook(10000) {
                    // Runs after each constructor, so the instance's fields already exist when the
                    // lists are applied.
                    @Override protected void afterHookedMethod(HookParam param) {
                        try {
                            // Errors are caught per instance, so a failed apply is logged and
                            // never propagates out of the hooked constructor.
                            applyToController(param.thisObject, hide, unhide);
                        } catch (Throwable t) {
                            XLog.error(TAG + ":apply", "controller apply err", t);
                        }
                    }
                }))) {
                    // Also hand the effective hidden set (hidden minus revealed)
                    // to the icon-manager hook.
                    java.util.LinkedHashSet<String> deny =
                            new java.util.LinkedHashSet<String>(hide);
                    // The icon-manager hook receives one deny set, hidden minus revealed; parse()
                    // normally keeps the two sets disjoint.
                    deny.removeAll(unhide);
                    StatusBarIcons.hookIconManager(cl, deny, TAG + ":mgr");
                    XLog.once(TAG + ":controller", "[DravoZo] icon-bl: controller hook installed on "
                            + Compat.simpleName(controllerCls));
                    return true;
                }
            } catch (Throwable t) {
                XLog.error(TAG + ":hook", "controller hook failed", t);
            }
        }
        // Reached when no listed class exists or none of them attached a hook.
        XLog.once(TAG + ":none", "[DravoZo] icon-bl: no StatusBarIconController impl "
                + "found — settings + broadcast routes only");
        return false;
    }

    /**
     * Push the blacklist onto the live controller. Tries, in order: the
     * mIconHideList Collection field, setIconBlacklist(...) with the merged
     * set, and finally the mBlacklist / mBlackList fields.
     */
    private static void applyToController(Object controller,
            java.util.List<String> hide, java.util.List<String> unhide) {
        // Path 1: collection field — add the hidden slots, remove the revealed
        // ones (never clear()).
        try {
            // Path 1 edits the existing collection in place, so entries already placed there by
            // other code stay.
            Object set = Helpers.getObjectField(controller, "mIconHideList");
            if (set instanceof Collection) {
                @SuppressWarnings("unchecked")
                Collection<String> col = (Collection<String>) set;
                col.addAll(hide);
                // The removal runs after the add, so a slot present in both lists ends up shown.
                col.removeAll(unhide);
                // A missing or failing refresh is ignored; the collection has already been
                // updated.
                try { Helpers.callMethod(controller, "refreshIconGroups"); }
                catch (Throwable ignored) {}
                XLog.once(TAG + ":applied", "[DravoZo] icon-bl: controller blacklist "
                        + "applied (" + col.size() + " icon(s) hidden)");
                // Once a collection field exists, the later paths never run.
                return;
            }
        } catch (Throwable ignored) {}

        // Path 2: setIconBlacklist(...) with the current blacklist merged
        // with ours.
        java.util.LinkedHashSet<String> merged = new java.util.LinkedHashSet<String>();
        try {
            // The current blacklist is read first, so the setter receives a superset of it rather
            // than only our slots; if the getter fails, merged starts empty.
            Object current = Helpers.callMethod(controller, "getIconBlacklist");
            if (current instanceof Collection) {
                // Null entries are skipped and the rest are stored as strings.
                for (Object o : (Collection<?>) current) if (o != null) merged.add(String.valueOf(o));
            }
        } catch (Throwable ignored) {}
        merged.addAll(hide);
        merged.removeAll(unhide);
        try {
            // Tried first with an ArrayList copy; if that throws, the next call passes the
            // LinkedHashSet itself.
            Helpers.callMethod(controller, "setIconBlacklist", new ArrayList<String>(merged));
            XLog.once(TAG + ":applied", "[DravoZo] icon-bl: controller blacklist "
                    + "applied (" + merged.size() + " icon(s) hidden)");
            return;
        } catch (Throwable ignored) {}
        try {
            Helpers.callMethod(controller, "setIconBlacklist", merged);
            XLog.once(TAG + ":applied", "[DravoZo] icon-bl: controller blacklist "
                    + "applied (" + merged.size() + " icon(s) hidden)");
            return;
        } catch (Throwable ignored) {}

        // Path 3: private blacklist field.
        for (String field : new String[] { "mBlacklist", "mBlackList" }) {
            // Both field spellings are tried, and the first setObjectField that does not throw
            // ends the method.
            try {
                Helpers.setObjectField(controller, field, new ArrayList<String>(merged));
                XLog.once(TAG + ":applied", "[DravoZo] icon-bl: controller blacklist "
                        + "applied (" + merged.size() + " icon(s) hidden)");
                return;
            } catch (Throwable ignored) {}
        }
        // Reached only when every path threw, leaving the settings and broadcast routes as the
        // only effect.
        XLog.once(TAG + ":nopath", "[DravoZo] icon-bl: no setIconBlacklist path on this "
                + "UI version — settings + broadcast only");
    }

    /** Joins with commas, no spaces. */
    private static String join(java.util.List<String> l) {
        // An empty list gives "", the same value restoreDefaults writes.
        StringBuilder sb = new StringBuilder();
        for (String s : l) {
            if (sb.length() > 0) sb.append(',');
            sb.append(s);
        }
        return sb.toString();
    }

}
