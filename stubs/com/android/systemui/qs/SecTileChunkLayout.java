/* Stand-in for One UI 7's SecTileChunkLayout (a chunk of the quick-settings tile grid): onMeasure
 * measures the full width and one row of the cell's width; sidePadding is the padding on each
 * side; cell holds the cell size it lays tiles out with. */
package com.android.systemui.qs;

import android.content.Context;
import android.view.ViewGroup;

public class SecTileChunkLayout extends ViewGroup {
    public static class Cell {
        public int width = 200;
    }

    public int sidePadding;
    public Object cell = new Cell();

    public SecTileChunkLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), ((Cell) cell).width);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
