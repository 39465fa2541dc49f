/*
 * Scales the source down to a quarter of its size and runs a horizontal and then a vertical box
 * blur over the pixel array, twice in all. The small blurred ARGB_8888 bitmap is returned and the
 * source is recycled, as Picasso expects when a transformation returns a new bitmap. key()
 * includes the radius so that Picasso caches each radius separately.
 */
package com.ixvavel.gapp.m;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that blurs an image (a box blur of the given radius, run twice on a
 * quarter-size copy), for the lane screen's background.
 */
public class BlurTransform implements Transformation {

    private final int radius;

    public BlurTransform(int radius) {
        this.radius = Math.max(1, radius);
    }

    @Override
    public Bitmap transform(Bitmap source) {
        // For example, a 1000x600 source becomes 250x150. The max(1) keeps a 3 px wide image at 1
        // px instead of 0.
        int w = Math.max(1, source.getWidth() / 4);
        int h = Math.max(1, source.getHeight() / 4);
        Bitmap small = Bitmap.createScaledBitmap(source, w, h, true);
        int[] pixels = new int[w * h];
        small.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int pass = 0; pass < 2; pass++) {
            pixels = blur(pixels, w, h, true);
            pixels = blur(pixels, w, h, false);
        }
        Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, w, 0, 0, w, h);
        // createScaledBitmap can return the source itself when the size does not change, and this
        // check keeps that bitmap from being recycled twice.
        if (small != source) small.recycle();
        source.recycle();
        return result;
    }

    private int[] blur(int[] in, int w, int h, boolean horizontal) {
        int[] out = new int[in.length];
        // The radius is capped at the larger side, which limits the loop for very large radii.
        int r = Math.min(radius, Math.max(w, h));
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, red = 0, g = 0, b = 0, n = 0;
                for (int k = -r; k <= r; k++) {
                    int xx = horizontal ? x + k : x;
                    int yy = horizontal ? y : y + k;
                    // At the edges only the neighbours that are inside the image are averaged. k =
                    // 0 is always in range, so n is at least 1 and the division below never
                    // divides by zero.
                    if (xx < 0 || yy < 0 || xx >= w || yy >= h) continue;
                    int c = in[yy * w + xx];
                    a += (c >>> 24); red += (c >> 16) & 0xFF; g += (c >> 8) & 0xFF; b += c & 0xFF;
                    n++;
                }
                // Each channel is averaged separately. With r = 1 at x = 0, only x = 0 and x = 1
                // count, so n = 2.
                out[y * w + x] = ((a / n) << 24) | ((red / n) << 16) | ((g / n) << 8) | (b / n);
            }
        }
        return out;
    }

    @Override
    public String key() {
        return "blur" + radius;
    }
}
