/*
 * Replaces colours whose Rec. 709-weighted brightness is below BLACK_LUMA with white ink or a
 * fixed dark tile colour, and passes fully transparent and brighter colours through.
 */
package com.dravozo.xposed;

import android.graphics.Color;

/**
 * Keeps near-black colours legible: near-black ink becomes white and near-black
 * tile surfaces become a dark grey.
 */
final class ColorGuard {
    private ColorGuard() {}

    private static final float BLACK_LUMA = 0.045f;
    private static final int TILE = 0xFF232B3D;

    static float luma(int color) {
        float r = ((color >> 16) & 0xFF) / 255f;
        float g = ((color >> 8)  & 0xFF) / 255f;
        float b = (color         & 0xFF) / 255f;
        // Weights apply to the raw channel values; 0xFF0A0A0A gives about 0.039, below 0.045.
        return 0.2126f * r + 0.7152f * g + 0.0722f * b;
    }

    static int ink(int color) {
        // Alpha is ignored except that alpha 0 returns the colour unchanged.
        if ((color >>> 24) == 0) return color;
        return luma(color) < BLACK_LUMA ? Color.WHITE : color;
    }

    static int surface(int color) {
        if ((color >>> 24) == 0) return color;
        return luma(color) < BLACK_LUMA ? TILE : color;
    }
}
