/* Stand-in for SystemUI's SamsungBatteryMeterDrawable (the One UI status-bar battery icon): holds
 * the colour fields and battery state the module reads and writes, and draws the level bar with
 * batteryLevelPaint. */
package com.android.systemui.battery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class SamsungBatteryMeterDrawable extends Drawable {
    /** The battery state SystemUI keeps on the drawable. */
    public static class BatteryState {
        public int level;
        public boolean charging;

        public BatteryState(int level, boolean charging) {
            this.level = level;
            this.charging = charging;
        }
    }

    public Context context;
    public int batteryLevelColor;
    public int iconTint;
    public final Paint batteryLevelPaint = new Paint();
    public int[] colors;
    public Object batteryState;

    public SamsungBatteryMeterDrawable(Context context, int color, int[] colors, BatteryState state) {
        this.context = context;
        this.batteryLevelColor = color;
        this.iconTint = color;
        this.batteryLevelPaint.setColor(color);
        this.colors = colors;
        this.batteryState = state;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        int level = ((BatteryState) batteryState).level;
        canvas.drawRect(b.left, b.top, b.left + b.width() * level / 100f, b.bottom, batteryLevelPaint);
    }

    @Override public void setAlpha(int alpha) { batteryLevelPaint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter filter) { batteryLevelPaint.setColorFilter(filter); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
