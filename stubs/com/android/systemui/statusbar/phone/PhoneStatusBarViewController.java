/*
 * Stand-in for SystemUI's PhoneStatusBarViewController (controls the status-bar root view): holds
 * the view and its clock and is told when the view is attached.
 */
package com.android.systemui.statusbar.phone;

import android.view.View;
import android.widget.TextView;

public class PhoneStatusBarViewController {
    public View mView;
    public TextView clock;

    public PhoneStatusBarViewController(View view, TextView clock) {
        mView = view;
        this.clock = clock;
    }

    public void onViewAttached() {
    }
}
