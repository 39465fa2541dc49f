package com.ixvavel.gapp.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * The zoomable photo of a photo page; zoomTo and scrollBy are opened to the article screen, which
 * fits wide photos to the page height.
 */
public class GImageViewTouch extends ImageViewTouch {

    public GImageViewTouch(Context context) {
        super(context);
    }

    public GImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void zoomTo(float scale, float durationMs) {
        super.zoomTo(scale, durationMs);
    }

    @Override
    public void scrollBy(float x, float y) {
        super.scrollBy(x, y);
    }
}
