/*
 * Stand-in for SettingsLib's MobileMappings (mobile network type icons): its Config, read from the
 * carrier settings, says among other things whether LTE shows as 4G.
 */
package com.android.settingslib.mobile;

import android.content.Context;

public class MobileMappings {
    public static class Config {
        public boolean show4gForLte;

        /** The stock configuration: LTE shows as LTE. */
        public static Config readConfig(Context context) {
            return new Config();
        }
    }
}
