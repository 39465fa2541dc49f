package com.nostra13.universalimageloader.core.decode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * The app's image displayer for the sepia reading theme: shows a sepia-toned copy of the loaded
 * image.
 */
public class ObImageSepiaDisplayer implements BitmapDisplayer {

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        Bitmap sepia = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix gray = new ColorMatrix();
        gray.setSaturation(0f);
        ColorMatrix tone = new ColorMatrix();
        tone.setScale(1f, 0.95f, 0.82f, 1f);
        gray.postConcat(tone);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(gray));
        new Canvas(sepia).drawBitmap(bitmap, 0, 0, paint);
        imageAware.setImageBitmap(sepia);
    }
}
