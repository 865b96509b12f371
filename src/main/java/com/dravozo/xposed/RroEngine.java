/*
 * Applies the size and count keys, plus status-bar padding and a colour probe, through fabricated
 * runtime resource overlays instead of per-process replacement, starting from hook with a Context
 * and ClassLoader. resolve looks up the overlay classes and members reflectively and caches them
 * in static fields. Every other method relies on a successful resolve having run first.
 * applySystemUi and applyFramework each fill one builder through add helpers that return 1 or 0,
 * and they commit only when something was added. disableAll switches both overlays off again by
 * their owner-qualified names.
 */
package com.dravozo.xposed;

import android.content.Context;
import android.graphics.Color;
import android.os.Process;
import android.os.UserHandle;
import android.util.TypedValue;

import com.dravozo.xposed.xp.Helpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Resource overrides through fabricated runtime resource overlays, committed via OverlayManager.
 *
 * Off unless rro_engine is enabled. One overlay is built per target package (SystemUI and the framework),
 * registered and enabled in a single transaction, and then enabled again by name. The overlay API is
 * reached through reflection and resolved once.
 */
final class RroEngine {

    private static final String TAG = "rro_engine";
    static final String OURS = "com.dravozo.xposed";

    /**
     * Reflective handles, all null until resolve succeeds. The commit field also serves as the
     * resolved marker.
     */
    private static Method commit, setEnabled, newTransaction, registerFabricated, txSetEnabled,
            txBuild, build, getIdentifier, setResourceValueInt,
            setResourceValueString;
    private static Constructor<?> builderCtor, txBuilderCtor;
    // registerFabricatedOverlay on OverlayManagerTransaction.Builder
    private static Method txRegister;

    private RroEngine() {}

    /**
     * Both overlays are created with SystemUI as owner, so their full names are
     * com.android.systemui: followed by these names, as commit and disableAll use them.
     */
    static final String FW_OVERLAY = "dravozo.res.android";
    static final String SUI_OVERLAY = "dravozo.res.systemui";
    static final String ANDROID = "android";
    static final String SYSTEMUI = "com.android.systemui";

    /** Builds and commits the overlays. Returns a skip or failure reason, or null once a value was committed. */
    static String hook(Context ctx, ClassLoader cl) {
        // Off by default.
        if (!Config.getBoolean("rro_engine", false)) {
            // The reason string returned to the caller is the same text recorded as the status
            // detail.
            StatusReport.record(TAG, "SKIPPED", "disabled (rro_engine=false)");
            return "disabled (rro_engine=false)";
        }
        try {
            if (!resolve(cl)) {
                StatusReport.record(TAG, "SKIPPED", "overlay API not on this build");
                return "overlay API not on this build";
            }
            // "overlay" is the system-service name looked up here. A null result ends the attempt
            // before any builder is created.
            Object om = ctx.getSystemService("overlay");
            if (om == null) {
                StatusReport.record(TAG, "SKIPPED", "no OverlayManager service");
                return "no OverlayManager service";
            }
            int applied = 0;
            // Each apply method returns 0 when nothing was added or its commit failed, so applied
            // only counts values in committed overlays. For example, setting sb_height and
            // navbar_height gives 1 + 4 = 5.
            applied += applySystemUi(om);
            applied += applyFramework(om);
            StatusReport.record(TAG, applied > 0 ? "INSTALLED" : "SKIPPED", applied + " value(s) committed");
            XLog.once(TAG, "[DravoZo] resource overlays: " + applied + " value(s) committed");
            return applied > 0 ? null : applied + " value(s) committed";
        } catch (Throwable t) {
            XLog.error(TAG, "resource overlay failed", t);
            StatusReport.record(TAG, "FAILED", String.valueOf(t));
            // The caller records what hook returns, so the error text is returned as the reason.
            return String.valueOf(t);
        }
    }

    /** Disable both overlays. */
    static void disableAll(Context ctx) {
        try {
            Object om = ctx.getSystemService("overlay");
            // Uses the context's own class loader. An earlier successful resolve makes this return
            // true at once.
            if (om == null || !resolve(ctx.getClassLoader())) {
                return;
            }
            // Same owner-qualified names that commit enables.
            for (String name : new String[]{SYSTEMUI + ":" + SUI_OVERLAY, SYSTEMUI + ":" + FW_OVERLAY}) {
                try {
                    // Each overlay is disabled on its own for the calling process's user, so a
                    // failure on the first does not stop the second.
                    setEnabled.invoke(om, name, false, Process.myUserHandle());
                } catch (Throwable ignored) {
                    // overlay may not exist
                }
            }
        } catch (Throwable ignored) {
            // best effort
        }
    }

    // --- systemui overlay (com.android.systemui:dravozo.res.systemui) ---

    private static int applySystemUi(Object om) {
        // For this overlay, owner and target are both SystemUI.
        Object b = newBuilder(SYSTEMUI, SUI_OVERLAY, SYSTEMUI);
        if (b == null) {
            return 0;
        }

        int applied = 0;
        int sbHeight = Config.getInt("sb_height", 0);
        if (sbHeight > 0) {
            // Resource names are passed in full package:type/entry form.
            applied += addDimen(b, "com.android.systemui:dimen/status_bar_height", sbHeight);
        }
        int iconSize = Config.getInt("sb_icon_size", 0);
        if (iconSize > 0) {
            applied += addDimen(b, "com.android.systemui:dimen/status_bar_icon_drawing_size", iconSize);
        }
        int notifLimit = Config.getInt("notif_icons_limit", 0);
        if (notifLimit > 0) {
            // Both adds always run and their results are summed, so one rejected name still lets
            // the other count.
            applied += addInt(b, "com.android.systemui:integer/max_notif_static_icons", notifLimit)
                    + addInt(b, "com.android.systemui:integer/max_notif_icons_on_lockscreen", notifLimit);
        }
        // Probe: paints the active QS tile background red to show whether colour overlays take effect.
        if (Config.getBoolean("rro_probe_colour", false)) {
            applied += addColour(b, "com.android.systemui:color/qs_tile_round_background_on", Color.RED);
        }
        // Status bar padding, set under both the start/end and left/right names.
        int padStart = Config.getInt("sb_padding_start", 0);
        // Each padding value is written under two resource names, so it counts up to 2.
        if (padStart > 0) {
            applied += addDimen(b, "com.android.systemui:dimen/status_bar_padding_start", padStart)
                    + addDimen(b, "com.android.systemui:dimen/status_bar_left_padding", padStart);
        }
        int padEnd = Config.getInt("sb_padding_end", 0);
        if (padEnd > 0) {
            applied += addDimen(b, "com.android.systemui:dimen/status_bar_padding_end", padEnd)
                    + addDimen(b, "com.android.systemui:dimen/status_bar_right_padding", padEnd);
        }
        // An empty builder is never committed, so with no keys set no overlay is registered for
        // this target.
        if (applied <= 0) {
            return 0;
        }
        // A failed commit discards the count, and this target then contributes 0.
        return commit(om, b) ? applied : 0;
    }

    /** Navbar height and corner radius, the framework targets. */
    private static int applyFramework(Object om) {
        // Owned by SystemUI but targeting android, under the FW_OVERLAY name.
        Object b = newBuilder(SYSTEMUI, FW_OVERLAY, ANDROID);
        if (b == null) {
            return 0;
        }

        int applied = 0;
        int navbar = Config.getInt("navbar_height", 0);
        if (navbar > 0) {
            for (String key : new String[]{"navigation_bar_height", "navigation_bar_frame_height",
                    "navigation_bar_height_portrait", "navigation_bar_height_landscape"}) {
                // For example, navbar_height=48 adds four dimensions, one per name.
                applied += addDimen(b, "android:dimen/" + key, navbar);
            }
        }
        int radius = Config.getInt("corner_radius", 0);
        if (radius > 0) {
            for (String key : new String[]{"rounded_corner_radius", "rounded_corner_radius_top",
                    "rounded_corner_radius_bottom"}) {
                applied += addDimen(b, "android:dimen/" + key, radius);
            }
        }
        if (applied <= 0) {
            return 0;
        }
        return commit(om, b) ? applied : 0;
    }

    private static Object newBuilder(String ownerPackage, String name, String targetPackage) {
        try {
            // Takes three String arguments in the order owner package, overlay name, target
            // package.
            return builderCtor.newInstance(ownerPackage, name, targetPackage);
        } catch (Throwable t) {
            XLog.error(TAG, "builder " + name, t);
            // Returning null makes the caller skip its target without committing.
            return null;
        }
    }

    private static int addDimen(Object builder, String resourceName, int dp) {
        int raw;
        try {
            // createComplexDimension is looked up reflectively on every call. Any failure falls
            // through to the hand encoding below.
            raw = (int) TypedValue.class.getMethod("createComplexDimension", float.class, int.class)
                    .invoke(null, (float) dp, TypedValue.COMPLEX_UNIT_DIP);
        } catch (Throwable t) {
            // Encode the complex dimension by hand when the helper is unavailable.
            raw = (dp << TypedValue.COMPLEX_MANTISSA_SHIFT) | TypedValue.COMPLEX_UNIT_DIP;
        }
        try {
            // Stored with TYPE_DIMENSION, so the overlay holds a dimension, not a plain integer.
            setResourceValueInt.invoke(builder, resourceName, TypedValue.TYPE_DIMENSION, raw);
            return 1;
        } catch (Throwable t) {
            // Logged once per resource name. Returning 0 keeps the caller's count to values
            // actually set.
            XLog.once(TAG + ":dimen:" + resourceName, "[DravoZo] overlay dimen " + resourceName + ": " + t);
            return 0;
        }
    }

    private static int addColour(Object builder, String resourceName, int argb) {
        try {
            // argb is stored unchanged as an ARGB8 colour, so the caller must supply the alpha
            // byte; 0xFFFF0000 is opaque.
            setResourceValueInt.invoke(builder, resourceName, TypedValue.TYPE_INT_COLOR_ARGB8, argb);
            return 1;
        } catch (Throwable t) {
            XLog.once(TAG + ":colour:" + resourceName, "[DravoZo] overlay colour " + resourceName + ": " + t);
            return 0;
        }
    }

    private static int addInt(Object builder, String resourceName, int value) {
        try {
            // TYPE_INT_DEC stores a plain decimal integer, matching the integer resources it is
            // used for.
            setResourceValueInt.invoke(builder, resourceName, TypedValue.TYPE_INT_DEC, value);
            return 1;
        } catch (Throwable t) {
            XLog.once(TAG + ":int:" + resourceName, "[DravoZo] overlay int " + resourceName + ": " + t);
            return 0;
        }
    }

    /** Build the overlay, register and enable it in one transaction, commit it, then enable it by name. */
    private static boolean commit(Object om, Object builder) {
        try {
            // The order is fixed: the identifier comes from the built overlay, and the transaction
            // must register and enable that overlay before it is built and committed.
            Object overlay = build.invoke(builder);
            XLog.info("[DravoZo] rro: built " + overlayName(builder) + " -> " + overlay);
            Object txBuilder = txBuilderCtor.newInstance();
            txRegister.invoke(txBuilder, overlay);
            Object identifier = getIdentifier.invoke(overlay);
            // Enabled for user 0 inside the transaction, while the later by-name enable uses the
            // calling process's user handle.
            txSetEnabled.invoke(txBuilder, identifier, true, 0);
            Object transaction = txBuild.invoke(txBuilder);
            XLog.info("[DravoZo] rro: enabling " + identifier + " in " + transaction);
            // The result is only logged. Success means commit did not throw.
            Object result = commit.invoke(om, transaction);
            XLog.info("[DravoZo] rro: commit returned " + result + " on " + om);
        } catch (Throwable t) {
            // Walks to the innermost cause, unwrapping the InvocationTargetException that
            // reflection adds. The self-cause check stops a loop on a throwable that is its own
            // cause.
            Throwable root = t;
            while (root.getCause() != null && root.getCause() != root) root = root.getCause();
            XLog.info("[DravoZo] rro: commit failed -> " + root);
            XLog.error(TAG, "commit", root);
            return false;
        }
        try {
            setEnabled.invoke(om, SYSTEMUI + ":" + overlayName(builder), true, Process.myUserHandle());
        } catch (Throwable ignored) {
            // the commit already succeeded; this extra enable is best effort
        }
        return true;
    }

    /** The overlay's name, read reflectively from the builder. */
    private static String overlayName(Object builder) {
        try {
            // Reads the builder's mName field. Any failure or non-String value gives "", so the
            // logging above never throws from here.
            Object name = Helpers.getObjectField(builder, "mName");
            return name instanceof String ? (String) name : "";
        } catch (Throwable t) {
            return "";
        }
    }

    // --- reflection surface, resolved once ---

    private static boolean resolve(ClassLoader cl) {
        // Once commit is assigned, later calls return true without repeating the lookups. A
        // failure before that point leaves it null, so the next call tries again.
        if (commit != null) {
            return true;
        }
        try {
            // Classes are loaded through the given loader without being initialised. Any absent
            // class or member throws, and the whole API then counts as unavailable.
            Class<?> fabricated = Class.forName("android.content.om.FabricatedOverlay", false, cl);
            Class<?> builder = Class.forName("android.content.om.FabricatedOverlay$Builder", false, cl);
            Class<?> transaction = Class
                    .forName("android.content.om.OverlayManagerTransaction", false, cl);
            Class<?> manager = Class.forName("android.content.om.OverlayManager", false, cl);

            builderCtor = builder.getConstructor(String.class, String.class, String.class);
            build = builder.getMethod("build");
            setResourceValueInt = builder.getMethod("setResourceValue", String.class, int.class, int.class);
            setResourceValueString = builder.getMethod("setResourceValue", String.class, int.class, String.class);
            newTransaction = transaction.getMethod("newInstance");
            Class<?> txBuilder = Class.forName(
                    "android.content.om.OverlayManagerTransaction$Builder", false, cl);
            Class<?> overlayIdentifier = Class.forName("android.content.om.OverlayIdentifier", false, cl);
            txBuilderCtor = txBuilder.getConstructor();
            // registerFabricatedOverlay is taken from the transaction builder, the one commit
            // calls.
            txRegister = txBuilder.getMethod("registerFabricatedOverlay", fabricated);
            // Enables by OverlayIdentifier with an int user id, the form used inside the
            // transaction.
            txSetEnabled = txBuilder.getMethod("setEnabled", overlayIdentifier, boolean.class, int.class);
            txBuild = txBuilder.getMethod("build");
            getIdentifier = fabricated.getMethod("getIdentifier");
            registerFabricated = transaction.getMethod("registerFabricatedOverlay", fabricated);
            commit = manager.getMethod("commit", transaction);
            // The by-name setEnabled takes a String name and a UserHandle. disableAll and the
            // enable after commit both use it.
            setEnabled = manager.getMethod("setEnabled", String.class, boolean.class, UserHandle.class);
            return true;
        } catch (Throwable t) {
            XLog.error(TAG, "overlay API resolve", t);
            return false;
        }
    }

}
