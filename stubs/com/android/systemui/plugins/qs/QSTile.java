/* Stand-in for SystemUI's plugin interface QSTile (a quick-settings tile), here only for its nested
 * State: the tile's state, numbered as android.service.quicksettings.Tile's (0 unavailable,
 * 1 inactive, 2 active). */
package com.android.systemui.plugins.qs;

public interface QSTile {
    class State {
        public int state;
    }
}
