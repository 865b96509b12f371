/*
 * Stand-in for SystemUI's StatusBarIconControllerImpl (the status-bar icon controller): holds the
 * list of hidden icon slots, reacts to tuner changes and counts the icon-group refreshes that apply
 * the list.
 */
package com.android.systemui.statusbar.phone.ui;

import java.util.ArrayList;
import java.util.Collection;

public class StatusBarIconControllerImpl {
    /** Slots the tuner or other code hides. */
    public Collection<String> mIconHideList = new ArrayList<>();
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
