/*
 * Stand-in for SystemUI's StatusBarIconControllerImpl (the status-bar icon controller): holds the
 * list of hidden icon slots, reacts to tuner changes and counts the icon-group refreshes that apply
 * the list.
 */
package com.android.systemui.statusbar.phone.ui;

import java.util.Collection;
import java.util.LinkedHashSet;

public class StatusBarIconControllerImpl {
    /** Slots the tuner or other code hides (a set, as on a device). */
    public Collection<String> mIconHideList = new LinkedHashSet<>();
    /** How many times the icon groups were rebuilt from the hide list. */
    public int refreshes;

    public StatusBarIconControllerImpl() {
    }

    /** The tuner reports a change of the hidden-icon setting. */
    public void onTuningChanged(String key, String newValue) {
    }

    public void refreshIconGroups() {
        refreshes++;
    }
}
