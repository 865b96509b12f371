/*
 * Reads the Android level, the build strings and a One UI level once, in the static initialiser,
 * and freezes them into constants that the range checks and describe() read afterwards. probe()
 * fills a mutable Probe holder whose defaults are already set, so any read that fails simply
 * leaves its default in place. The One UI level comes from the ro.build.version.oneui property via
 * parseOneUi, and falls back to a per-SDK table when that property is missing, unparseable or too
 * new; ONE_UI_SOURCE records which path won. All One UI values use the major*10000 + minor*100 +
 * patch encoding, and every query helper lets 0 (unknown) pass.
 */
package com.dravozo.xposed;

import android.os.Build;

import java.util.Locale;

/**
 * One read of the device, the Android level and the One UI level.
 *
 * <p>Everything here is probed exactly once and cached in {@code static final} fields. The probe never
 * throws: every reflection hop is guarded, and each field carries a safe default, so a system that
 * strips {@code android.os.SystemProperties} or a build that lacks a field degrades to "unknown".
 */
public final class DeviceProfile {

    /** Oldest Android level this build is written against. */
    public static final int MIN_SDK = 26;

    /** Newest Android level this build treats as known. */
    public static final int MAX_SDK = 37;

    /** Oldest One UI line the probe accepts: encoded {@code 1.0}. */
    public static final int MIN_ONE_UI = 10000;

    /** Newest One UI line the probe believes in: encoded {@code 8.5}. */
    public static final int MAX_ONE_UI = 80500;

    /** {@code android.os.Build.VERSION.SDK_INT}; {@code 0} when it cannot be read. */
    public static final int SDK;

    /** {@code android.os.Build.VERSION.RELEASE} trimmed, or {@code unknown}. */
    public static final String RELEASE;

    /** {@code android.os.Build.MANUFACTURER} trimmed, or {@code unknown}. */
    public static final String MANUFACTURER;

    /** {@code android.os.Build.MODEL} trimmed, or {@code unknown}. */
    public static final String MODEL;

    /** {@code android.os.Build.DEVICE} trimmed, or {@code unknown}. */
    public static final String DEVICE;

    /** True when the manufacturer contains "samsung". */
    public static final boolean SAMSUNG;

    /**
     * The probed One UI level encoded as {@code major*10000 + minor*100 + patch} ({@code 8.5 → 80500}),
     * or {@code 0} when nothing usable was found.
     */
    public static final int ONE_UI;

    /** Human form of {@link #ONE_UI} ({@code 8.5}), or {@code unknown}. */
    public static final String ONE_UI_LABEL;

    /** Provenance of {@link #ONE_UI} — the property that supplied it, an estimate, or a reason it is missing. */
    public static final String ONE_UI_SOURCE;

    /**
     * {@code android.os.Build.VERSION.SEM_PLATFORM_INT} as a verbatim string, or {@code ""} when the build
     * lacks the field. Reported only; nothing gates on it.
     */
    public static final String SEM_PLATFORM;

    static {
        // Each static final is assigned from the one Probe because a final field must be assigned
        // exactly once, which a try/catch around each read could not guarantee; the probe has
        // already made every string non-null.
        Probe probe = probe();
        SDK = probe.sdk;
        RELEASE = probe.release;
        MANUFACTURER = probe.manufacturer;
        MODEL = probe.model;
        DEVICE = probe.device;
        // Uses the trimmed manufacturer, so the "unknown" default gives false.
        SAMSUNG = containsSamsung(probe.manufacturer);
        ONE_UI = probe.oneUi;
        // label(0) yields "unknown", so a missing figure never prints as "0.0".
        ONE_UI_LABEL = label(probe.oneUi);
        ONE_UI_SOURCE = probe.oneUiSource;
        SEM_PLATFORM = probe.semPlatform;
    }

    /**
     * Holds only static state; no instances.
     */
    private DeviceProfile() {
    }

    /**
     * True when the Android level lies in {@code [MIN_SDK, MAX_SDK]} and the One UI figure, if any, lies in
     * {@code [MIN_ONE_UI, MAX_ONE_UI]}.
     */
    public static boolean profileKnown() {
        try {
            // An unread level (0) fails here because 0 < MIN_SDK, so the profile is unknown even
            // though the atLeast/atMost helpers let 0 pass.
            if (SDK < MIN_SDK || SDK > MAX_SDK) return false;
            // A zero One UI figure is skipped rather than failed; within the SDK range that
            // happens only on SDK 26 and 27, because the estimate table covers 28 to 37.
            if (ONE_UI != 0 && (ONE_UI < MIN_ONE_UI || ONE_UI > MAX_ONE_UI)) return false;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** True when the device lies outside the known profile. */
    public static boolean conservative() {
        return !profileKnown();
    }

    /** True when {@link #SDK} is at least {@code targetSdk}, or unknown. */
    public static boolean atLeastSdk(int targetSdk) {
        // An unknown level matches in both directions, so with SDK 0 both atLeastSdk(33) and
        // atMostSdk(30) are true.
        return SDK == 0 || SDK >= targetSdk;
    }

    /** True when {@link #SDK} is at most {@code targetSdk}, or unknown. */
    public static boolean atMostSdk(int targetSdk) {
        return SDK == 0 || SDK <= targetSdk;
    }

    /** True when the One UI figure is at least {@code targetOneUi} (encoded as in {@link #ONE_UI}), or unknown. */
    public static boolean atLeastOneUi(int targetOneUi) {
        // Example: with ONE_UI 40100, atLeastOneUi(40000) is true and atLeastOneUi(50000) is
        // false; with ONE_UI 0 both are true.
        return ONE_UI == 0 || ONE_UI >= targetOneUi;
    }

    /** True when the One UI figure is at most {@code maxOneUi} (encoded as in {@link #ONE_UI}), or unknown. */
    public static boolean atMostOneUi(int maxOneUi) {
        return ONE_UI == 0 || ONE_UI <= maxOneUi;
    }

    /** Renders an encoded One UI figure ({@code 80500}) as {@code 8.5}, or {@code unknown}. */
    public static String label(int oneUi) {
        // Negative input is also reported as unknown.
        if (oneUi <= 0) return "unknown";
        // Example: 40102 gives major 4, minor 1, patch 2, so "4.1.2"; 80500 gives "8.5" because a
        // zero patch is dropped. Minor is not padded, so 85000 renders as "8.50".
        int major = oneUi / 10000;
        int minor = (oneUi % 10000) / 100;
        int patch = oneUi % 100;
        StringBuilder out = new StringBuilder().append(major).append('.').append(minor);
        if (patch > 0) out.append('.').append(patch);
        return out.toString();
    }

    /** A single-line description suitable for the diagnostics surface. */
    public static String describe() {
        // Every field read here is non-null by construction, so the line never contains "null";
        // e.g. "samsung SM-X (x) | Android 14 (sdk 34) | One UI 6.0 [estimated from sdk 34] |
        // profile known".
        StringBuilder out = new StringBuilder();
        out.append(MANUFACTURER).append(' ').append(MODEL).append(" (").append(DEVICE).append(')');
        out.append(" | Android ").append(RELEASE).append(" (sdk ").append(SDK).append(')');
        out.append(" | One UI ").append(ONE_UI_LABEL);
        // The source is empty only when neither the property nor the estimate produced a value and
        // nothing was rejected; the bracket is then omitted.
        if (!ONE_UI_SOURCE.isEmpty()) out.append(" [").append(ONE_UI_SOURCE).append(']');
        out.append(" | profile ").append(profileKnown() ? "known" : "unknown");
        return out.toString();
    }

    // ------------------------------------------------------------------
    // Probe: guarded field reads only.
    // ------------------------------------------------------------------

    private static Probe probe() {
        // Starts from the holder's defaults: sdk 0, strings "unknown", source and platform "".
        Probe probe = new Probe();
        try {
            // Left at 0 if the read throws; 0 is the "unknown" value every query checks for.
            probe.sdk = Build.VERSION.SDK_INT;
        } catch (Throwable ignored) {
        }
        // safeString maps null or blank values to "unknown" and trims the rest.
        probe.release = safeString(Build.VERSION.RELEASE, "unknown");
        probe.manufacturer = safeString(Build.MANUFACTURER, "unknown");
        probe.model = safeString(Build.MODEL, "unknown");
        probe.device = safeString(Build.DEVICE, "unknown");
        probe.semPlatform = semPlatformInt();

        // Holds a note about a property value that parsed but was too new; it is appended to
        // whichever source text the fallback writes.
        String rejected = "";
        try {
            String oneui = prop("ro.build.version.oneui");
            int encoded = parseOneUi(oneui);
            // parseOneUi never returns a positive value below 10000, so only the upper bound needs
            // checking here. Example: "9.0" encodes to 90000, above 80500, and is rejected with a
            // note.
            if (encoded > 0 && encoded <= MAX_ONE_UI) {
                probe.oneUi = encoded;
                probe.oneUiSource = "ro.build.version.oneui=" + oneui;
            } else if (encoded > MAX_ONE_UI) {
                // A real value, but newer than the accepted range — say so instead of
                // silently producing "unknown".
                rejected = " (ro.build.version.oneui=" + oneui + " ignored: out of range)";
            }
        } catch (Throwable ignored) {
        }
        // Reached when the property was absent, unparseable or out of range.
        if (probe.oneUi == 0) {
            try {
                int estimated = estimateOneUi(probe.sdk);
                if (estimated > 0) {
                    probe.oneUi = estimated;
                    // Example: SDK 36 with property "9.0" gives ONE_UI 80000 and source "estimated
                    // from sdk 36 (ro.build.version.oneui=9.0 ignored: out of range)".
                    probe.oneUiSource = "estimated from sdk " + probe.sdk + rejected;
                } else if (!rejected.isEmpty()) {
                    // With no estimate (e.g. SDK 27) the rejection note alone becomes the source,
                    // trimmed of its leading space, and ONE_UI stays 0.
                    probe.oneUiSource = rejected.trim();
                }
            } catch (Throwable ignored) {
            }
        }
        return probe;
    }

    /**
     * Returns the trimmed value, or fallback when the value is null, blank or trimming throws.
     */
    private static String safeString(String value, String fallback) {
        try {
            if (value == null || value.trim().isEmpty()) return fallback;
            return value.trim();
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Lowercases with Locale.ROOT so the match does not depend on the device's locale rules.
     */
    private static boolean containsSamsung(String manufacturer) {
        try {
            return manufacturer != null && manufacturer.toLowerCase(Locale.ROOT).contains("samsung");
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** {@code android.os.SystemProperties.get} without a compile-time dependency on the hidden class. */
    private static String prop(String key) {
        // Resolved at run time; a missing class, a failed invocation or a non-String result all
        // give null, which parseOneUi turns into 0.
        try {
            Class<?> klass = Class.forName("android.os.SystemProperties");
            Object value = klass.getMethod("get", String.class).invoke(null, key);
            return value instanceof String ? (String) value : null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * {@code android.os.Build.VERSION.SEM_PLATFORM_INT} as a verbatim string, read by reflection.
     * Never throws: {@code ""} stands for an absent field.
     */
    private static String semPlatformInt() {
        try {
            // A static field, so get takes null; the boxed value is rendered with String.valueOf
            // and any lookup failure gives "".
            Object value = Build.VERSION.class.getField("SEM_PLATFORM_INT").get(null);
            return value != null ? String.valueOf(value) : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Parses {@code "8.5"}, {@code "8"}, {@code "080500"} or {@code "80500"} into the encoded
     * {@code major*10000 + minor*100 + patch}, or {@code 0} when nothing parseable is present.
     *
     * <p>Package-private and pure (no {@code android.*} calls).
     */
    static int parseOneUi(String value) {
        // Null or blank input means no figure: 0.
        if (value == null) return 0;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return 0;
        try {
            // Dotted form: each part is parsed as an int, and a non-numeric part throws into the
            // catch and gives 0. "8.5" gives 80500 and "8.5.1" gives 80501; parts beyond the third
            // are ignored. "8." splits to ["8"] and gives 80000, while ".5" fails on the empty
            // major and gives 0.
            if (trimmed.indexOf('.') >= 0) {
                String[] parts = trimmed.split("\\.");
                int major = Integer.parseInt(parts[0].trim());
                int minor = parts.length > 1 ? Integer.parseInt(parts[1].trim()) : 0;
                int patch = parts.length > 2 ? Integer.parseInt(parts[2].trim()) : 0;
                return encode(major, minor, patch);
            }
            // Dotless form, parsed as a long so long digit strings do not overflow int. "080500"
            // is at least 10000 and gives encode(8,5,0) = 80500; "850" gives encode(8,50,0) =
            // 85000; "8" gives 80000. A negative value fails encode's checks and gives 0.
            long whole = Long.parseLong(trimmed);
            if (whole >= 10000) {
                return encode((int) (whole / 10000), (int) ((whole % 10000) / 100), (int) (whole % 100));
            }
            if (whole >= 100) {
                return encode((int) (whole / 100), (int) (whole % 100), 0);
            }
            return encode((int) whole, 0, 0);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Rejects rather than clamps: any part out of range makes the whole result 0. With major
     * limited to 1–20, every non-zero result lies between 10000 and 209999.
     */
    private static int encode(int major, int minor, int patch) {
        if (major < 1 || major > 20) return 0;
        if (minor < 0 || minor > 99) return 0;
        if (patch < 0 || patch > 99) return 0;
        return major * 10000 + minor * 100 + patch;
    }

    /**
     * Best-effort One UI figure from the Android level, used only when the system property gave
     * nothing usable. Returns {@code 0} for levels without a mapping.
     */
    private static int estimateOneUi(int sdk) {
        switch (sdk) {
            // Explicitly unmapped, so within MIN_SDK..MAX_SDK only these two levels leave ONE_UI
            // at 0.
            case 26:
            case 27:
                return 0;
            case 28:
                return 10000; // One UI 1.0
            case 29:
                return 20000; // One UI 2.0
            case 30:
                return 30000; // One UI 3.0
            case 31:
                return 40000; // One UI 4.0
            case 32:
                return 40100; // One UI 4.1
            case 33:
                return 50000; // One UI 5.0
            case 34:
                return 60000; // One UI 6.0
            case 35:
                return 70000; // One UI 7.0
            case 36:
                return 80000; // One UI 8.0
            case 37:
                return 80500; // One UI 8.5
            // Also catches SDK 0, so an unread level gets no estimate.
            default:
                return 0; // unmapped — report unknown
        }
    }

    /**
     * Mutable scratch holder filled step by step by probe(), whose fields then seed the static
     * finals; its initial values are the defaults every failed read falls back to.
     */
    private static final class Probe {
        int sdk;
        String release = "unknown";
        String manufacturer = "unknown";
        String model = "unknown";
        String device = "unknown";
        int oneUi;
        String oneUiSource = "";
        /** Verbatim {@code SEM_PLATFORM_INT}, or {@code ""} when the build lacks it. */
        String semPlatform = "";
    }
}
