package com.facebook.imagepipeline.core;

// Stand-in for Fresco (com.facebook.drawee / imagepipeline, whose native code cannot load here),
// written from the project's calls: the set-up calls only; images are shown by the
// frescoimageviewer stand-in, which loads them with Glide.

import android.content.Context;

import com.facebook.imagepipeline.decoder.SimpleProgressiveJpegConfig;

public class ImagePipelineConfig {

    private ImagePipelineConfig() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {

        public Builder setProgressiveJpegConfig(SimpleProgressiveJpegConfig config) {
            return this;
        }

        public Builder setResizeAndRotateEnabledForNetwork(boolean enabled) {
            return this;
        }

        public Builder setDownsampleEnabled(boolean enabled) {
            return this;
        }

        public ImagePipelineConfig build() {
            return new ImagePipelineConfig();
        }
    }
}
