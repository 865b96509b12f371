/*
 * Keeps the legacy resource-replacement signatures compilable without doing any resource work.
 * Both setReplacement overloads always throw UnsupportedOperationException. The lookup methods
 * return 0, 0f or a new default DisplayMetrics.
 */
package com.dravozo.xposed.xp;

import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

/** Source-compatible stub for legacy resource replacement calls. */
public class XResources {
    public void setReplacement(String pkg, String type, String name, Object replacement) {
        throw new UnsupportedOperationException(
                "resource hooks are not part of libxposed API 102; use the RRO engine");
    }

    public void setReplacement(int id, Object replacement) {
        throw new UnsupportedOperationException(
                "resource hooks are not part of libxposed API 102; use the RRO engine");
    }

    public int getIdentifier(String name, String defType, String defPackage) {
        // 0 is never a valid Android resource id, so callers can test the result against it.
        return 0;
    }

    public float getDimension(int id) {
        return 0f;
    }

    public DisplayMetrics getDisplayMetrics() {
        return new DisplayMetrics();
    }

    /**
     * Holds a dimension value and its unit code; nothing in this class reads them.
     */
    public static final class DimensionReplacement {
        public final float value;
        public final int unit;

        public DimensionReplacement(float value, int unit) {
            this.value = value;
            this.unit = unit;
        }
    }

    public static class DrawableLoader {
        public Drawable newDrawable(XResources res, int id) {
            return null;
        }
    }
}
