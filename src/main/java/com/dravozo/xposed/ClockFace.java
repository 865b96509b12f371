/*
 * Hooks the quick-settings clock's pattern method so a seconds flag can be forced on before the
 * call and the returned pattern's hour letters rewritten after it. hook resolves the class and
 * installs one MethodHook on every overload of getBestPatternFormat. It returns null on success or
 * a failure string. Both callbacks read Config on every call, so changed settings apply to the
 * next pattern request without reinstalling. The after callback hands the pattern to convert, a
 * pure string transform.
 */
package com.dravozo.xposed;

import com.dravozo.xposed.xp.HookParam;
import com.dravozo.xposed.xp.MethodHook;
import com.dravozo.xposed.xp.Xp;

/**
 * Drives the QS clock face through QSClockBellTower.getBestPatternFormat, which
 * produces the clock's format pattern:
 *
 *   - "clock_show_seconds" (boolean): when the first argument is not already
 *     true, it is forced to true before the real method runs.
 *
 *   - "clock_format" ("24h"/"24" or "12h"/"12"): the returned pattern's hour
 *     letters are converted to match (h -> H for 24h, H -> h for 12h), keeping
 *     quoted literals and the rest of the pattern.
 */
final class ClockFace {
    private ClockFace() {}

    private static final String TAG = "clock_face";
    private static final String CLS_TOWER = "com.android.systemui.statusbar.policy.QSClockBellTower";

    /** Returns the failure detail, or null once installed. */
    static String hook(ClassLoader cl) {
        // findClass tries the literal name and then the Targets fallback, so null here means
        // neither resolved.
        Class<?> tower = Compat.findClass(cl, CLS_TOWER);
        if (tower == null) return Compat.missingClasses(CLS_TOWER);

        // Every overload with this name is hooked; an empty returned set means no method matched,
        // which Compat.attached below reports as failure.
        Object installed = Xp.hookAllMethods(tower,
                "getBestPatternFormat", new MethodHook(10000) {
                    @Override protected void beforeHookedMethod(HookParam p) {
                        try {
                            Object[] args = p.args;
                            // Overloads with no arguments are left alone, since reading args[0]
                            // would throw.
                            if (args.length < 1) return;
                            // When the caller already passes true, Config is not read and nothing
                            // changes.
                            if (Boolean.TRUE.equals(args[0])) return; // already asking for secs
                            if (Config.getBoolean("clock_show_seconds", false)) {
                                args[0] = Boolean.TRUE;
                                XLog.once("clock_face:sec", "[DravoZo] clock: seconds requested");
                            }
                        } catch (Throwable t) { XLog.error(TAG, "seconds hook err", t); }
                    }
                    @Override protected void afterHookedMethod(HookParam p) {
                        try {
                            Object res = p.getResult();
                            // Null or non-String results pass through untouched.
                            if (!(res instanceof String)) return;
                            String pattern = (String) res;
                            String wanted = Config.get("clock_format", "").trim();
                            if (wanted.isEmpty()) return;
                            String rewritten = convert(pattern, wanted);
                            if (!rewritten.equals(pattern)) {
                                p.setResult(rewritten);
                                XLog.once("clock_face:fmt",
                                        "[DravoZo] clock: pattern " + pattern + " -> " + rewritten);
                            }
                        } catch (Throwable t) { XLog.error(TAG, "format hook err", t); }
                    }
                });
        if (Compat.attached(installed)) {
            XLog.once(TAG, "[DravoZo] clock format hooks installed");
            return null;
        }
        return "QSClockBellTower has no getBestPatternFormat";
    }

    /**
     * Convert the hour pattern letters in {@code pattern} to match {@code fmt},
     * preserving quoted literals, minutes, seconds, etc. fmt is "24h"/"24" or
     * "12h"/"12"; anything else is passed through unchanged. For 24h the AM/PM
     * ('a') token is dropped; for 12h it is appended when missing.
     */
    static String convert(String pattern, String fmt) {
        if (pattern == null || pattern.isEmpty()) return pattern;
        // "24h" and "12h" match case-insensitively, but the bare numbers must match exactly; "24H"
        // selects 24h, while "twenty-four" selects neither and returns the pattern unchanged.
        boolean want24 = "24h".equalsIgnoreCase(fmt) || "24".equals(fmt);
        boolean want12 = "12h".equalsIgnoreCase(fmt) || "12".equals(fmt);
        if (!want24 && !want12) return pattern;
        StringBuilder out = new StringBuilder(pattern.length() + 4);
        boolean inQuote = false;
        boolean hasAm = false;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A quote toggles literal mode and is copied, so quoted text such as the a in "h 'a'
            // m" is never rewritten; a doubled quote toggles twice and leaves the state unchanged.
            if (c == '\'') {
                inQuote = !inQuote;
                out.append(c);
                continue;
            }
            if (inQuote) { out.append(c); continue; }
            // hasAm is set for any unquoted 'a', even under 12h, so no second marker is appended;
            // "h:mm a" under 24h becomes "H:mm ", then "H:mm" after the tidy step.
            if (c == 'a') { hasAm = true; if (want24) continue; } // drop AM/PM for 24h
            if (c == 'h') {
                if (want24) out.append('H'); else out.append('h');
            } else if (c == 'H') {
                if (want12) out.append('h'); else out.append('H');
            } else {
                out.append(c);
            }
        }
        // Tidy: strip whitespace left behind after dropping a trailing 'a'.
        String r = out.toString().replaceAll("\\s+$", "").trim();
        // If everything was dropped, for example a pattern of only "a" under 24h, the original
        // pattern is returned instead of an empty one.
        if (r.isEmpty()) return pattern; // safety
        // A 12h pattern without a meridiem token gets " a" appended.
        if (want12) {
            // Trace "HH:mm" under 12h: no 'a' is seen and H becomes h, giving "hh:mm", then "hh:mm
            // a".
            if (!hasAm) r = r + " a";
        }
        return r;
    }
}
