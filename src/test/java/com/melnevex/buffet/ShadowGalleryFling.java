package com.melnevex.buffet;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.widget.Gallery;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAbsSpinner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's clock stands still while a looper idles, and a Gallery's fling posts itself again until its
 * Scroller's time is up, so under Robolectric a fling (the home banner's auto-slide, once its next banner is
 * laid out) never ends and the test hangs. With no animation time the fling lands in one step.
 * Set for every test in robolectric.properties.
 */
@Implements(Gallery.class)
public class ShadowGalleryFling extends ShadowAbsSpinner {

    @RealObject
    private Gallery gallery;

    @Implementation
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        ReflectionHelpers.setField(gallery, "mAnimationDuration", 0);   // no fling starts before a layout
        reflector(GalleryReflector.class, gallery).onLayout(changed, l, t, r, b);
    }

    @ForType(Gallery.class)
    interface GalleryReflector {
        @Direct
        void onLayout(boolean changed, int l, int t, int r, int b);
    }
}
