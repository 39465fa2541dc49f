/*
 * Holds the app's image display settings and a few disk cache helpers around the Universal Image
 * Loader singleton, and adds a downloader that serves encrypted local image files. The one
 * instance is built when the class loads, and its constructor creates a Handler for each option
 * set, so the class must first be touched on a thread with a Looper, such as the main thread. The
 * cache helpers call ImageLoader.getInstance(), so the loader must be initialized before they are
 * used.
 */
package melnevex.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.decode.ObImageSepiaDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import melnevex.lib.v3.app.AppConfig;

public class ImageCacheManager {

    /** The scheme of an image file the app stored encrypted (covers, page thumbnails). */
    public static final String ENCRYPTED_FILE_SCHEME = "enfile://";

    /**
     * Gives the image loader "enfile://<path>" images: the file read back and decrypted with the
     * default key it was written with (AppUtils2.saveCover, writeFileAtomic). Other schemes load
     * as usual.
     */
    public static class EncryptedFileDownloader extends BaseImageDownloader {

        public EncryptedFileDownloader(Context context) {
            super(context);
        }

        @Override
        protected InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
            if (imageUri.startsWith(ENCRYPTED_FILE_SCHEME)) {
                File file = new File(imageUri.substring(ENCRYPTED_FILE_SCHEME.length()));
                // A missing file and a null read both end in FileNotFoundException, so the loader
                // reports a failed load instead of decoding nothing.
                byte[] image = file.exists() ? AppUtils2.readFile(file, false) : null;
                if (image == null) {
                    throw new FileNotFoundException(file.getPath());
                }
                return new ByteArrayInputStream(image);
            }
            return super.getStreamFromOtherSource(imageUri, extra);
        }
    }

    static private ImageCacheManager INSTANCE = new ImageCacheManager();

    public static ImageCacheManager getInstance() {
        return INSTANCE;
    }

    /**
     * Default options: memory cache on, a 250 ms fade-in, RGB_565 bitmaps at two bytes per pixel,
     * and decoding subsampled by powers of two.
     */
    private DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
            .resetViewBeforeLoading(false)
            .cacheInMemory(true)
            .displayer(new FadeInBitmapDisplayer(250))
            .bitmapConfig(Bitmap.Config.RGB_565)
            .handler(new Handler())
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .build();

    private DisplayImageOptions noDiskOptions;

    private DisplayImageOptions sepiaOptions;

    private DisplayImageOptions placeholderOptions;


    protected ImageCacheManager() {
        // Set on the built options' decoding settings because the builder has no call for it, so
        // this has to come after build.
        defaultOptions.getDecodingOptions().inPurgeable = true;

        // The same memory cache and bitmap format as the default, but with disk caching off,
        // exact-size scaling and no fade-in.
        noDiskOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .handler(new Handler())
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        noDiskOptions.getDecodingOptions().inPurgeable = true;

        // Like placeholderOptions, but drawn through the sepia displayer.
        sepiaOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.placeholder)
                .displayer(new ObImageSepiaDisplayer())
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .handler(new Handler())
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();

        placeholderOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.placeholder)
                .resetViewBeforeLoading(false)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .handler(new Handler())
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        placeholderOptions.getDecodingOptions().inPurgeable = true;
    }

    public DisplayImageOptions getDefaultOptions() {
        return defaultOptions;
    }

    public DisplayImageOptions getNoDiskOptions() {
        return noDiskOptions;
    }

    public DisplayImageOptions getPlaceholderOptions() {
        return placeholderOptions;
    }

    /**
     * Clears the memory entry only when a disk file exists, so an image held only in memory stays
     * there.
     */
    public void removeCache(String url) {
        if (isCachedOnDisk(url)) {
            DiskCacheUtils.removeFromCache(url, ImageLoader.getInstance().getDiskCache());
            MemoryCacheUtils.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
        }
    }

    /**
     * When the image is already on disk nothing is loaded and the listener is never called, so
     * callers must not wait on it in that case; the options are rebuilt from AppConfig on each
     * call.
     */
    public void loadImage(String url, ImageLoadingListener listener) {
        if (!isCachedOnDisk(url)) {
            ImageLoader.getInstance().loadImage(url, AppConfig.getInstance().getImageOptions().build(), listener);
        }
    }

    /**
     * The cache lookup may give null or a File that is not there, so both are checked; a null URL
     * counts as not cached.
     */
    public boolean isCachedOnDisk(String imageUrl) {
        if (imageUrl != null) {
            File discCache = ImageLoader.getInstance().getDiscCache().get(imageUrl);
            return discCache != null && discCache.exists();
        }

        return false;
    }
}
