/*
 * Stand-in for the launcher's home activity (com.unbolt.home): declares onResume, which the
 * module hooks.
 */
package com.unbolt.home;

import android.app.Activity;

public class UnboltHomeLauncher extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
    }
}
