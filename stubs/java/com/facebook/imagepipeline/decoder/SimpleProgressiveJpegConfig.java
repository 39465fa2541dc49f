package com.facebook.imagepipeline.decoder;

// Stand-in for Fresco (com.facebook.drawee / imagepipeline, whose native code cannot load here),
// written from the project's calls: the set-up calls only; images are shown by the
// frescoimageviewer stand-in, which loads them with Glide.

public class SimpleProgressiveJpegConfig {
}
