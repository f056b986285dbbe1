// Stands in for GifEncoder of androidndkgif (native code for devices, not served here). It hands
// the work on to the Java encoder of com.madgag:animated-gif-lib: frames at the init size, each
// with its own delay, looping forever, and fully transparent pixels (alpha 0) stay transparent.
package com.waynejo.androidndkgif;

import android.graphics.Bitmap;

import com.madgag.gif.fmsware.AnimatedGifEncoder;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class GifEncoder {

    public enum EncodingType {
        ENCODING_TYPE_NORMAL_LOW_MEMORY
    }

    /** Fully transparent pixels are quantized as this colour. */
    private static final Color KEY = Color.MAGENTA;

    private int width;
    private int height;
    private OutputStream out;
    /** The fully transparent pixels of the frame being added. */
    private boolean[] clear;

    private final AnimatedGifEncoder encoder = new AnimatedGifEncoder() {
        @Override
        protected void analyzePixels() {
            super.analyzePixels();
            if (transparent == null) return;
            // transIndex, the palette entry closest to KEY, goes to the transparent pixels alone;
            // an opaque pixel quantized onto it takes the entry closest to that one instead.
            int substitute = 0, minDistance = Integer.MAX_VALUE;
            for (int i = 0; i < colorTab.length / 3; i++) {
                int dr = (colorTab[3 * i] & 0xff) - (colorTab[3 * transIndex] & 0xff);
                int dg = (colorTab[3 * i + 1] & 0xff) - (colorTab[3 * transIndex + 1] & 0xff);
                int db = (colorTab[3 * i + 2] & 0xff) - (colorTab[3 * transIndex + 2] & 0xff);
                int distance = dr * dr + dg * dg + db * db;
                if (i != transIndex && distance < minDistance) {
                    minDistance = distance;
                    substitute = i;
                }
            }
            for (int p = 0; p < clear.length; p++) {
                if (clear[p]) indexedPixels[p] = (byte) transIndex;
                else if ((indexedPixels[p] & 0xff) == transIndex) indexedPixels[p] = (byte) substitute;
            }
        }
    };

    public void init(int width, int height, String path, EncodingType encodingType) throws FileNotFoundException {
        this.width = width;
        this.height = height;
        out = new BufferedOutputStream(new FileOutputStream(path));
        encoder.setSize(width, height);
        encoder.setRepeat(0);
        // The canvas is cleared after each frame, so the next frame's transparent pixels show what is
        // behind the GIF, not the frame before.
        encoder.setDispose(2);
        encoder.start(out);
    }

    /** The frame's top-left width x height pixels are encoded; where it is smaller, transparent. */
    public boolean encodeFrame(Bitmap bitmap, int delayMs) {
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, Math.min(width, bitmap.getWidth()), Math.min(height, bitmap.getHeight()));
        clear = new boolean[pixels.length];
        boolean anyClear = false;
        for (int p = 0; p < pixels.length; p++) {
            if (pixels[p] >>> 24 == 0) {
                clear[p] = true;
                anyClear = true;
                pixels[p] = KEY.getRGB();
            }
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        encoder.setTransparent(anyClear ? KEY : null);
        encoder.setDelay(delayMs);
        return encoder.addFrame(image);
    }

    public void close() {
        encoder.finish();
        try {
            out.close();
        } catch (IOException ignored) {
        }
    }
}
