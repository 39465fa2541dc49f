package com.ixvavel.gapp.m;

import android.view.View;

/**
 * Slides a view vertically (used to show and hide the action bar).
 */
public class ViewAnimator {

    public static void setOffsetY(View view, int offsetY) {
        view.animate().translationY(offsetY).setDuration(200).start();
    }
}
