/*
 * Plugs Glide into Matisse's ImageEngine so the Matisse picker loads its images through Glide.
 * Thumbnails and GIF thumbnails are center-cropped into the target view, while full images and
 * GIFs load without cropping. None of the methods here use the resize or placeholder arguments
 * that Matisse passes in.
 */
package melnevex.lib.ookbeeme.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.zhihu.matisse.engine.ImageEngine;

public class MatisseGlideEngine implements ImageEngine {

    @Override
    public void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        Glide.with(context)
                .load(uri)
                .centerCrop()
                .into(imageView);
    }

    @Override
    public void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri) {
        // Loaded the same way as a still thumbnail; no GIF-specific Glide option is requested.
        Glide.with(context)
                .load(uri)
                .centerCrop()
                .into(imageView);
    }

    @Override
    public void loadImage(Context context, int resize, int placeholder, final ImageView imageView, Uri uri) {

        // Same as the Drawable overloads except that the .centerCrop() step is left out. resize and
        // placeholder are again ignored.
        Glide.with(context)
                .load(uri)
                .into(imageView);


    }

    @Override
    public void loadGifImage(Context context, int resize, int placeholder, ImageView imageView, Uri uri) {

        Glide.with(context)
                .load(uri)
                .into(imageView);
    }

    // Always reports animated GIF support.
    @Override
    public boolean supportAnimatedGif() {
        return true;
    }
}
