/*
 * Stand-in for the Genius graphics library's Blur (net.qiujuer.genius.graphics), which is not
 * served here: a small Java blur (a horizontal and a vertical box blur pass) of the bitmap in
 * place, with the one member the app calls.
 */
package net.qiujuer.genius.graphics;

import android.graphics.Bitmap;

public class Blur {

    public static Bitmap onStackBlur(Bitmap original, int radius) {
        // Pixels can be written back only into a mutable bitmap; the app passes mutable copies.
        if (radius < 1 || !original.isMutable())
            return original;
        int w = original.getWidth();
        int h = original.getHeight();
        int[] pixels = new int[w * h];
        int[] temp = new int[w * h];
        original.getPixels(pixels, 0, w, 0, 0, w, h);
        // Each pass weights all 2 * radius + 1 pixels equally, where a stack blur weights nearer
        // ones more.
        boxBlur(pixels, temp, h, w, w, 1, radius);
        boxBlur(temp, pixels, w, h, 1, w, radius);
        original.setPixels(pixels, 0, w, 0, 0, w, h);
        return original;
    }

    /**
     * Averages each channel over 2 * radius + 1 pixels along every line, repeating the edge pixels
     * beyond the ends. Line l starts at l * lineStep, its pixels are pixelStep apart.
     */
    private static void boxBlur(int[] in, int[] out, int lines, int length, int lineStep, int pixelStep, int radius) {
        int div = 2 * radius + 1;
        for (int l = 0; l < lines; l++) {
            int start = l * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = in[start + clamp(i, length) * pixelStep];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * pixelStep] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                int pOut = in[start + clamp(i - radius, length) * pixelStep];
                int pIn = in[start + clamp(i + radius + 1, length) * pixelStep];
                a += (pIn >>> 24) - (pOut >>> 24);
                r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
                g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
                b += (pIn & 0xff) - (pOut & 0xff);
            }
        }
    }

    private static int clamp(int i, int length) {
        return i < 0 ? 0 : (i >= length ? length - 1 : i);
    }
}
