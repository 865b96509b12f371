/* Stand-in for SystemUI's Compose TileDefaults (the tiles' default styling): getColorForState
 * gives the stock palette for a tile's UI state. */
package com.android.systemui.qs.panels.ui.compose.infinitegrid;

import com.android.systemui.qs.panels.ui.viewmodel.TileUiState;

public class TileDefaults {
    public TileColors getColorForState(TileUiState uiState, boolean iconOnly) {
        return new TileColors(0xFF2F303400000000L, 0xFF3E3F4300000000L, 0xFFE3E3E300000000L,
                0xFFC4C7C500000000L, 0xFFE3E3E300000000L);
    }
}
