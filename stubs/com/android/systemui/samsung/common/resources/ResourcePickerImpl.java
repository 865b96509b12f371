/* Stand-in for One UI's ResourcePickerImpl (SystemUI's themed resource picker):
 * getTileIconColor gives the stock quick-settings glyph colour for a tile state, packed as the
 * Compose UI packs colours (ARGB in the high 32 bits). */
package com.android.systemui.samsung.common.resources;

public class ResourcePickerImpl {
    public long getTileIconColor(int state) {
        return (state == 2 ? 0xFF0A0A0AL : 0xFFE3E3E3L) << 32;
    }
}
