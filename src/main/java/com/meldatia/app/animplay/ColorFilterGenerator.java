package com.meldatia.app.animplay;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

/**
 * Builds the colour filter of a slot from its Settings values, passed raw as the sliders hold
 * them: brightness 0..200, contrast 0..300, saturation 0..200, warmth 0..200 (each 100 by
 * default), hue 0..360 (180 by default), red, green and blue 0..360 (0 by default). The default
 * values give the identity matrix, so the image looks unchanged.
 */
public class ColorFilterGenerator {

    // Rec. 601 luma weights, used for saturation and gray.
    private static final float LUMA_R = 0.299f;
    private static final float LUMA_G = 0.587f;
    private static final float LUMA_B = 0.114f;

    public static ColorFilter adjustColor(int brightness, int contrast, int saturation, int hue,
                                          int red, int green, int blue, int warmth,
                                          boolean isGray, boolean isSepia, boolean isInvert, boolean isMonochrome) {
        ColorMatrix cm = new ColorMatrix();

        // Each step is applied after the ones before it (postConcat).
        adjustBrightness(cm, brightness);
        adjustContrast(cm, contrast);
        adjustSaturation(cm, saturation);
        adjustWarmth(cm, warmth);
        adjustHue(cm, hue);
        adjustChannels(cm, red, green, blue);

        // Sepia and Black & White exclude each other in the menu; sepia wins if both are set.
        if (isSepia) {
            cm.postConcat(new ColorMatrix(new float[]{
                    0.393f, 0.769f, 0.189f, 0, 0,
                    0.349f, 0.686f, 0.168f, 0, 0,
                    0.272f, 0.534f, 0.131f, 0, 0,
                    0, 0, 0, 1, 0}));
        } else if (isGray) {
            cm.postConcat(new ColorMatrix(new float[]{
                    LUMA_R, LUMA_G, LUMA_B, 0, 0,
                    LUMA_R, LUMA_G, LUMA_B, 0, 0,
                    LUMA_R, LUMA_G, LUMA_B, 0, 0,
                    0, 0, 0, 1, 0}));
        }

        // Monochrome paints every pixel black and keeps its alpha, so only the shape of a
        // transparent image remains; with Invert it becomes white.
        if (isMonochrome) {
            cm.postConcat(new ColorMatrix(new float[]{
                    0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0,
                    0, 0, 0, 1, 0}));
        }

        if (isInvert) {
            cm.postConcat(new ColorMatrix(new float[]{
                    -1, 0, 0, 0, 255,
                    0, -1, 0, 0, 255,
                    0, 0, -1, 0, 255,
                    0, 0, 0, 1, 0}));
        }

        return new ColorMatrixColorFilter(cm);
    }

    /**
     * Shifts all three channels by up to 128 either way: 0 darkens mid gray to black, 200
     * brightens it to white.
     */
    private static void adjustBrightness(ColorMatrix cm, int value) {
        float offset = (value - 100) * 1.28f;
        cm.postConcat(new ColorMatrix(new float[]{
                1, 0, 0, 0, offset,
                0, 1, 0, 0, offset,
                0, 0, 1, 0, offset,
                0, 0, 0, 1, 0}));
    }

    /**
     * Scales the distance from mid gray by value / 100: 0 gives flat gray, 300 three times the
     * contrast.
     */
    private static void adjustContrast(ColorMatrix cm, int value) {
        float scale = value / 100f;
        float offset = 128 * (1 - scale);
        cm.postConcat(new ColorMatrix(new float[]{
                scale, 0, 0, 0, offset,
                0, scale, 0, 0, offset,
                0, 0, scale, 0, offset,
                0, 0, 0, 1, 0}));
    }

    /**
     * value / 100 is the saturation: 0 gives gray, 200 twice the colour.
     */
    private static void adjustSaturation(ColorMatrix cm, int value) {
        float s = value / 100f;
        float r = (1 - s) * LUMA_R;
        float g = (1 - s) * LUMA_G;
        float b = (1 - s) * LUMA_B;
        cm.postConcat(new ColorMatrix(new float[]{
                r + s, g, b, 0, 0,
                r, g + s, b, 0, 0,
                r, g, b + s, 0, 0,
                0, 0, 0, 1, 0}));
    }

    /**
     * Above 100 raises red and lowers blue (warmer), below 100 the reverse (cooler), by up to 30%.
     */
    private static void adjustWarmth(ColorMatrix cm, int value) {
        float w = (value - 100) * 0.003f;
        cm.postConcat(new ColorMatrix(new float[]{
                1 + w, 0, 0, 0, 0,
                0, 1, 0, 0, 0,
                0, 0, 1 - w, 0, 0,
                0, 0, 0, 1, 0}));
    }

    /**
     * Turns the hue by value - 180 degrees: a rotation of the colour cube around its gray
     * diagonal, so grays stay and red turns towards green for positive angles (120 maps red to
     * green).
     */
    private static void adjustHue(ColorMatrix cm, int value) {
        double angle = Math.toRadians(value - 180);
        float cos = (float) Math.cos(angle);
        float sin = (float) (Math.sin(angle) / Math.sqrt(3));
        float diagonal = cos + (1 - cos) / 3;
        float plus = (1 - cos) / 3 + sin;
        float minus = (1 - cos) / 3 - sin;
        cm.postConcat(new ColorMatrix(new float[]{
                diagonal, minus, plus, 0, 0,
                plus, diagonal, minus, 0, 0,
                minus, plus, diagonal, 0, 0,
                0, 0, 0, 1, 0}));
    }

    /**
     * Adds to each channel in proportion to its slider: 360 adds the full 255.
     */
    private static void adjustChannels(ColorMatrix cm, int red, int green, int blue) {
        cm.postConcat(new ColorMatrix(new float[]{
                1, 0, 0, 0, red * 255f / 360,
                0, 1, 0, 0, green * 255f / 360,
                0, 0, 1, 0, blue * 255f / 360,
                0, 0, 0, 1, 0}));
    }
}
