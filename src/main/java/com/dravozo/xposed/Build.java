/*
 * Build identifiers: version name, numeric version code and build timestamp.
 */
package com.dravozo.xposed;

final class Build {
    static final String VERSION     = "0.9.80";
    static final int    VERSION_CODE = 180;
    static final String STAMP       = "2026-12-07T17:40:17Z";

    private Build() {}
}
