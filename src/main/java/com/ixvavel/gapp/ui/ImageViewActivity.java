package com.ixvavel.gapp.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import com.bumptech.glide.Glide;

import java.io.File;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

/**
 * Shows one image of an article (extra "url": a file on the device or a web address) full screen,
 * zoomable; a tap closes it.
 */
public class ImageViewActivity extends ActionBarActivity {

    private ImageViewTouch imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageView = new ImageViewTouch(this, null);
        imageView.setBackgroundColor(0xFF000000);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        imageView.setSingleTapListener(new ImageViewTouch.OnImageViewTouchSingleTapListener() {
            @Override
            public void onSingleTapConfirmed() {
                finish();
            }
        });
        setContentView(imageView);

        String url = getIntent().getStringExtra("url");
        if (url == null) {
            finish();
            return;
        }
        String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
        if (new File(path).isFile()) {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            imageView.setImageBitmap(bitmap, null, -1, -1);
        } else {
            Glide.with(this).load(url).into(imageView);
        }
    }
}
