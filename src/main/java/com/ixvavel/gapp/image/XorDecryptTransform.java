/*
 * Glide stream loader for a private image on the device. Each fetch opens the file through an
 * XorInputStream built with the loader's key, and cleanup() closes that stream.
 */
package com.ixvavel.gapp.image;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.ixvavel.gapp.stream.XorInputStream;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Glide loader for a private image file on the device: reads it through XorInputStream, which
 * undoes the XOR of its first 100,000 bytes (the format FileManager.xorStreamWithProgress writes).
 */
public class XorDecryptTransform implements StreamModelLoader<String> {

    private final String key;

    public XorDecryptTransform(String key) {
        this.key = key;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(final String path, int width, int height) {
        return new DataFetcher<InputStream>() {
            private InputStream stream;

            @Override
            public InputStream loadData(Priority priority) throws Exception {
                // The file is opened only when Glide asks for data, on Glide's loading thread.
                stream = new XorInputStream(new FileInputStream(path), key);
                return stream;
            }

            @Override
            public void cleanup() {
                try {
                    if (stream != null) stream.close();
                } catch (Exception ignored) {
                }
            }

            @Override
            public String getId() {
                // Glide uses this id to cache the result. The "xor:" prefix keeps it apart from a
                // plain load of the same path, but the key is not part of the id.
                return "xor:" + path;
            }

            // Nothing happens here, so a load that has started runs until its stream is read or
            // closed.
            @Override
            public void cancel() {
            }
        };
    }
}
