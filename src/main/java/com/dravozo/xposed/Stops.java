/*
 * Converts a gradient-stops string into one ARGB int per stop, in input order, and rejects the
 * whole string if any part is bad.
 */
package com.dravozo.xposed;

/**
 * Parser for a gradient-stops setting: a dash-separated list of 2–8 colors,
 * each {@code RRGGBB} (opaque) or {@code AARRGGBB}. A leading {@code #} is
 * tolerated.
 *
 * <p>Malformed input returns {@code null}.</p>
 */
final class Stops {

    private Stops() {}

    /** @return the parsed ARGB stops, or {@code null} if the string is null or malformed. */
    static int[] parse(String s) {
        // Null or blank input returns null.
        if (s == null) return null;
        String t = s.trim();
        if (t.isEmpty()) return null;
        // Example: "#ff0000-00ff00" splits into two parts and gives {0xFFFF0000, 0xFF00FF00};
        // "ff0000--00ff00" yields an empty part, which fails the length check.
        String[] parts = t.split("-");
        // A single color, or more than eight, returns null.
        if (parts.length < 2 || parts.length > 8) return null;
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String p = parts[i].trim();
            if (p.startsWith("#")) p = p.substring(1);
            // Length is checked after dropping "#", so "#fff" is rejected.
            if (p.length() != 6 && p.length() != 8) return null;
            // A non-hex part such as "gg0000" throws during parsing and makes the whole result
            // null.
            try {
                long v = Long.parseLong(p, 16);           // long so 8 hex digits fit
                if (p.length() == 6) {
                    v |= 0xFF000000L;                      // force full alpha
                }
                // Narrowing keeps the low 32 bits, so an alpha of 0x80 or above gives a negative
                // int, the usual form for color ints.
                out[i] = (int) v;                          // android ARGB int
            } catch (Throwable th) {
                // Malformed stops → null.
                return null;
            }
        }
        return out;
    }
}
