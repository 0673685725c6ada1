/*
 * Blurs a bitmap with a separable box blur. blur() copies the pixels into an array; pass()
 * averages along every row into a second array, then along every column back into the first. The
 * result is written into a new ARGB_8888 bitmap of the same size, and the source bitmap is not
 * modified.
 */
package com.misatix.minecraft.utils;

import android.content.Context;
import android.graphics.Bitmap;

/** A blurred copy of a bitmap: a box blur in plain Java, across then down. */
public class BlurImageUtil {
    private static final int RADIUS = 12;

    public BlurImageUtil(Context context) {
    }

    public Bitmap blur(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Two full-size buffers are used, and each pass reads one and writes the other.
        int[] pixels = new int[width * height];
        int[] temp = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Rows: each of the height lines starts at line*width and steps 1 pixel at a time.
        pass(pixels, temp, width, height, 1, width);
        // Columns: len is the height, and each of the width lines starts at its x and steps width
        // pixels, writing back into pixels.
        pass(temp, pixels, height, width, width, 1);
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        return blurred;
    }

    /** Averages each pixel with RADIUS neighbours on each side along lines of len pixels, step apart. */
    private void pass(int[] in, int[] out, int len, int lines, int step, int stride) {
        for (int line = 0; line < lines; line++) {
            int base = line * stride;
            // Running sums over a sliding window; n counts the pixels in it, which is fewer near
            // the edges.
            int a = 0, r = 0, g = 0, b = 0, n = 0;
            for (int i = -RADIUS; i < len; i++) {
                // Adds the pixel that enters the window on the right.
                if (i + RADIUS < len) {
                    int c = in[base + (i + RADIUS) * step];
                    a += c >>> 24;
                    r += (c >> 16) & 0xff;
                    g += (c >> 8) & 0xff;
                    b += c & 0xff;
                    n++;
                }
                // Removes the pixel that has just left the window on the left.
                if (i - RADIUS - 1 >= 0) {
                    int c = in[base + (i - RADIUS - 1) * step];
                    a -= c >>> 24;
                    r -= (c >> 16) & 0xff;
                    g -= (c >> 8) & 0xff;
                    b -= c & 0xff;
                    n--;
                }
                if (i >= 0) {
                    // The window is [max(0, i-12), min(len-1, i+12)], so it always holds pixel i
                    // and n is never zero: 13 pixels at i=0, 25 mid-line and 13 again at i=len-1.
                    // Channels are averaged separately; alpha is read with >>> so it stays within
                    // 0..255.
                    out[base + i * step] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | b / n;
                }
            }
        }
    }
}
