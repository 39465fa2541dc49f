/*
 * Scales a Picasso bitmap to a fixed width and derives the height from the source ratio. The key
 * names the result by that width, so Picasso caches one result per width.
 */
package com.ixvavel.gapp.m;

import android.graphics.Bitmap;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that scales a section thumbnail to the card width, keeping its ratio.
 */
public class ImageTagTransform implements Transformation {

    private final int width;

    public ImageTagTransform(int width) {
        this.width = width;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        if (width <= 0 || source.getWidth() == width) {
            return source;
        }
        // A 400x300 source scaled to width 200 gives round(300 * 0.5) = 150 rows; Math.max keeps
        // at least one row.
        int height = Math.max(1, Math.round(source.getHeight() * (width / (float) source.getWidth())));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        if (scaled != source) {
            source.recycle();
        }
        return scaled;
    }

    @Override
    public String key() {
        return "width" + width;
    }
}
