/*
 * Stand-in for SystemUI's CentralSurfacesImpl (the status bar and shade controller): its expand
 * methods record each call in calls, by method name.
 */
package com.android.systemui.shade;

import java.util.ArrayList;
import java.util.List;

public class CentralSurfacesImpl {
    /** Names of the expand methods called, in order. */
    public final List<String> calls = new ArrayList<>();

    public CentralSurfacesImpl() {
    }

    public void expandNotificationsPanel() {
        calls.add("expandNotificationsPanel");
    }

    public void expandSettingsPanel() {
        calls.add("expandSettingsPanel");
    }
}
