/* Stand-in for SystemUI's Compose TileColors (a tile's palette): five packed colour longs. */
package com.android.systemui.qs.panels.ui.compose.infinitegrid;

public class TileColors {
    public final long background;
    public final long iconBackground;
    public final long label;
    public final long secondaryLabel;
    public final long icon;

    public TileColors(long background, long iconBackground, long label, long secondaryLabel, long icon) {
        this.background = background;
        this.iconBackground = iconBackground;
        this.label = label;
        this.secondaryLabel = secondaryLabel;
        this.icon = icon;
    }
}
