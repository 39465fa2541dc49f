package melnevex.lib.v3.storage;

import android.app.Activity;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.arasthel.asyncjob.AsyncJob;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import melnevex.lib.format.FileFormat;
import melnevex.lib.ui.touch.PrepareListener;
import melnevex.lib.ui.touch.StorageUsageCallback;
import melnevex.lib.ui.touch.model.IssueInfo;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.data.item.ContentItem;
import melnevex.lib.v3.data.item.ItemListener;
import melnevex.lib.v3.data.library.download.AudioChapterDownload;

/**
 * The downloaded content on the device: whether an issue's files are there, their sizes, and
 * deleting them. One instance is registered with setInstance (LibraryUtils.init); the content
 * lives in network.StorageManager's root, under books_buffet/&lt;issue code&gt;/&lt;format&gt;.
 */
public abstract class StorageManager {

    /**
     * Told about each item deleteItem removed.
     */
    public interface DeleteListener {
        void onItemDeleted(ContentItem item);
    }

    /**
     * Below this many free bytes the storage counts as full.
     */
    public static final long MIN_FREE_BYTES = 50L * 1024 * 1024;
    private static final String CONTENT_FOLDER = "books_buffet";
    private static final String TAG = "StorageManager";

    private static StorageManager instance;
    public static DeleteListener deleteListener;
    /**
     * Set once a total size is stored, so the next total can be read back instead of rescanning.
     */
    public static boolean deleting;

    /**
     * The total getTotalSize reported last, compared with the stored one.
     */
    protected long cachedSize;
    protected final AsyncJob<Object> asyncTask = new AsyncJob<>();
    protected Activity activity;

    public static StorageManager getInstance() {
        return instance;
    }

    public static void setInstance(StorageManager storageManager) {
        instance = storageManager;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public abstract List<ContentItem> getItems();

    public abstract long getTotalSize();

    public abstract boolean isIssueAvailable(IssueInfo issue, FileFormat format);

    public abstract boolean isComplete(IssueInfo issue);

    public abstract void showMessage(String message);

    public abstract void showProgress(boolean show, boolean updateStorage);

    public abstract void calculateItemSizes(ItemListener listener);

    public abstract void refresh();

    public abstract void calculateSize(StorageUsageCallback callback);

    /**
     * Opens the issue when the storage can take it: ready when it is writable and has
     * MIN_FREE_BYTES free, full when it has less, denied when it cannot be written.
     */
    public void checkStorageAndOpen(IssueInfo issue, PrepareListener listener) {
        File root = melnevex.lib.network.StorageManager.getRootDir();
        // PrepareListener names each answer in several ways and each caller implements one of
        // them (the rest are empty defaults), so every name of the answer is called.
        if (root == null || !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !(root.exists() || root.mkdirs()) || !root.canWrite()) {
            listener.onStorageDenied();
            listener.onCancelled();
            listener.onFalse();
        } else if (getFreeBytes(root) < MIN_FREE_BYTES) {
            listener.onStorageFull();
            listener.onStorageLow();
            listener.onError();
            listener.onDelete();
        } else {
            listener.onStorageReady();
            listener.onReady();
            listener.onTrue();
        }
    }

    public long getFreeBytes(File dir) {
        StatFs stat = new StatFs(dir.getPath());
        return stat.getAvailableBytes();
    }

    /**
     * The size of all files under dir, 0 when it does not exist.
     */
    public long getDirectorySize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? getDirectorySize(file) : file.length();
            }
        }
        return size;
    }

    public static File getContentDirectory() {
        return new File(melnevex.lib.network.StorageManager.getRootDir(), CONTENT_FOLDER);
    }

    /**
     * The issue codes that have a folder of content on the device.
     */
    protected List<String> listIssueFiles(String userId) {
        List<String> codes = new ArrayList<>();
        File[] dirs = getContentDirectory().listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory() && getDirectorySize(dir) > 0) {
                    codes.add(dir.getName());
                }
            }
        }
        return codes;
    }

    /**
     * Removes the item's files (with deleteFiles) and its downloaded flag, then tells the
     * DeleteListener.
     */
    public boolean deleteItem(ContentItem item, boolean deleteFiles) {
        boolean deleted = true;
        if (deleteFiles && item.getDownloadPath() != null) {
            deleted = deleteRecursive(new File(item.getDownloadPath()));
        }
        if (item.getFormat() != null) {
            AppPrefs.setBooleanFlag(AppConfig.getInstance().getAppContext(), item.getCode(), item.getFormat(), false);
        }
        deleting = false;
        if (deleteListener != null) {
            deleteListener.onItemDeleted(item);
        }
        return deleted;
    }

    /** The items' files and flags (deleteItem); true when every item's files were removed. */
    public static boolean deleteItems(List<? extends ContentItem> items, boolean deleteFiles) {
        return deleteItem(items, deleteFiles);
    }

    /** True when every item's files were removed. */
    public static boolean deleteItem(List<? extends ContentItem> items, boolean deleteFiles) {
        boolean deleted = true;
        for (ContentItem item : items) {
            deleted &= instance.deleteItem(item, deleteFiles);
        }
        return deleted;
    }

    /**
     * Deletes the given files or folders.
     */
    public static void deleteItems(Collection<String> paths, boolean recursive) {
        for (String path : paths) {
            File file = new File(path);
            if (recursive) {
                deleteRecursive(file);
            } else {
                file.delete();
            }
        }
        deleting = false;
    }

    /**
     * Removes all content of one issue.
     */
    public static void removeIssue(String issueCode) {
        deleteRecursive(new File(getContentDirectory(), issueCode));
        deleting = false;
    }

    /**
     * Removes a downloaded audio chapter's file; with deleteRecord its saved record goes too.
     */
    public void remove(AudioChapterDownload chapter, boolean deleteRecord) {
        deleteRecursive(chapter.getFile());
        if (deleteRecord) {
            chapter.delete(AppConfig.getInstance().getAppContext());
        }
        deleting = false;
    }

    public static boolean deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return !file.exists() || file.delete();
    }

    /**
     * Logs a storage problem with the item it happened to.
     */
    public static void logMessage(String message) {
        Log.w(TAG, "storage not available for " + message);
    }
}
