/* Stand-in for SystemUI's TileLayout (the view group laying quick-settings tiles out in a grid):
 * updateResources reads the stock column count into mResourceColumns and mColumns. */
package com.android.systemui.qs;

import android.content.Context;
import android.view.ViewGroup;

public class TileLayout extends ViewGroup {
    public int mResourceColumns;
    public int mColumns;

    public TileLayout(Context context) {
        super(context);
        updateResources();
    }

    public boolean updateResources() {
        mResourceColumns = 5;
        mColumns = mResourceColumns;
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
