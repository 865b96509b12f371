/*
 * Stand-in for the launcher's DravoZo bridge class (in com.unbolt.home): reports its version and
 * remembers the contexts it was asked to refresh with.
 */
package com.unbolt.home.dravozo;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class DravoZoLauncherApi {
    public static final List<Context> REFRESHED = new ArrayList<>();

    private DravoZoLauncherApi() {
    }

    public static int version() {
        return 1;
    }

    public static void refresh(Context context) {
        REFRESHED.add(context);
    }
}
