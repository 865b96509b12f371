/* Stand-in for SystemUI's ToggleSeekBar (the quick-settings brightness SeekBar): a SeekBar that
 * declares onFinishInflate. */
package com.android.systemui.settings.brightness;

import android.content.Context;
import android.widget.SeekBar;

public class ToggleSeekBar extends SeekBar {
    public ToggleSeekBar(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
}
