package com.facebook.drawee.backends.pipeline;

// Stand-in for Fresco (com.facebook.drawee / imagepipeline, whose native code cannot load here),
// written from the project's calls: the set-up calls only; images are shown by the
// frescoimageviewer stand-in, which loads them with Glide.

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipelineConfig;

public class Fresco {

    public static void initialize(Context context, ImagePipelineConfig config) {
    }
}
