/*
 * Stand-in for SystemUI's volume dialog as a SystemUI update might ship it, under a name none of
 * Targets' candidate names carries: on a device the search tiers find such a class and Targets
 * remembers its name in the "dravozo_targets" group, where a later process finds it. It has what
 * the structural check needs: init(), destroy() and the volumePanel field.
 */
package com.android.systemui.volume;

public class RenamedVolumeDialog {
    Object volumePanel;

    public void init() {
    }

    public void destroy() {
    }
}
