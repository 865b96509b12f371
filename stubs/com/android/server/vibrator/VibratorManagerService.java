/*
 * Stand-in for the framework process's VibratorManagerService: the vibrate entry point the module
 * hooks; the body counts the requests.
 */
package com.android.server.vibrator;

public class VibratorManagerService {
    public int vibrations;

    public void vibrate(int uid, String opPkg, String reason) {
        vibrations++;
    }
}
