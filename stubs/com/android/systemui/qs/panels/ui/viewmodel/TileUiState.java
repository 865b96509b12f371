/* Stand-in for SystemUI's TileUiState (a Compose quick-settings tile's UI state): state is the
 * tile state, numbered as android.service.quicksettings.Tile's. */
package com.android.systemui.qs.panels.ui.viewmodel;

public class TileUiState {
    private final int state;

    public TileUiState(int state) {
        this.state = state;
    }
}
