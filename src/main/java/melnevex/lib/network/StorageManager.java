/*
 * Keeps app-wide storage and network settings in static fields and resolves the directories
 * content is kept in: a "reader" folder, holding a ".nomedia" marker, under external storage or
 * under a saved custom base path, with App/<folderName> inside it. configure must run first, since
 * it sets folderName and builds the directories from the default location. saveRootPath stores a
 * chosen base path in a private app file; loadRootPath reads it back, rebuilds the directories
 * under it and keeps the earlier root as the "previous" one. Separate helpers list candidate
 * storage paths by SDK level and check connectivity.
 */
package melnevex.lib.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import melnevex.lib.AppUtils2;
import melnevex.lib.loader.ServiceUrls;

public class StorageManager {
    public static int landscapeWidth = 0;
    public static int storageMode = 0;
    public static int storageType = 0;
    
    public static String folderName;
    public static String storageLabel;
    public static StorageOption[] storageOptions;

    public static int landscapeHeight = 0;
    public static int portraitWidth = 0;
    public static int portraitHeight = 0;
    public static boolean cacheEnabled = false;
    public static boolean offlineEnabled = false;
    public static boolean syncEnabled = true;
    public static boolean imagesEnabled = true;
    public static boolean networkReady = false;
    public static boolean externalEnabled = false;
    public static boolean debugEnabled = false;
    public static int statusCode;
    public static int retryCount;

    public static String appKey;
    /** The Flurry key this build reports to (shown in the debug settings); none is set here. */
    public static String flurryApiKey = "";
    public static String packageName = "reader.store";

    /**
     * Computed once when the class loads; true only on SDK levels 11 to 13.
     */
    public static final boolean honeycomb = checkHoneycomb();

    public static String lastSavedPath = "";
    public static String lastSavedName = "";
    public static String fileExtension = "";
    public static String mimeType = "";
    public static String downloadUrl = "";
    public static String contentType = "";
    public static String sourceUrl = "";
    public static boolean forceRefresh = false;
    /**
     * Private app file shared by saveRootPath and loadRootPath; it holds just the base path as raw
     * bytes.
     */
    private final static String storageFileName = "storage";

    public static String cachedRootPath = "";
    public static String cachedAppPath = "";
    public static String cachedBackupPath = "";
    public static String lastError = "";
    public static String lastMessage = "";

    public static boolean syncing = false;

    public static String serverUrl = "";
    public static String apiPath = "";
    public static String authToken = "";
    public static boolean resumable = false;
    public static boolean verifyChecksum = true;
    public static boolean compressed = false;

    private static boolean ready = false;
    public static String extraInfo = "";

    /**
     * Type 2 also forces storageMode to 1; any other type leaves storageMode as it was.
     */
    public static void setStorageType(int storageType) {
        if (storageType == 2) {
            StorageManager.storageMode = 1;
        }
        StorageManager.storageType = storageType;
    }

    /**
     * Points at the current "reader" directory; previousRootDir only gets a value in loadRootPath,
     * and previousAppDir only gets one when previousRootDir is non-null.
     */
    private static File rootDir;
    private static File previousRootDir;
    private static File appDir;
    private static File previousAppDir;

    public static boolean isReady() {
        return ready;
    }

    public static void setReady(boolean ready) {
        StorageManager.ready = ready;
    }

    public static void setAppKey(String appCode) {
        StorageManager.appKey = appCode;
    }

    /**
     * Passes null for every URL, so the ServiceUrls values stay as they were and only the folder
     * and directories change.
     */
    public static void configureAppName(String folder) {
        configure(folder, null, null, null, null, null);
    }

    /**
     * Each URL argument that is null or empty leaves its ServiceUrls value untouched, so callers
     * can override just some of them.
     */
    public static void configure(String folder, String vitualService, String vitualServiceBackup, String shopV4,
                                 String store, String storeBackup) {
        folderName = folder;

        if (!TextUtils.isEmpty(vitualService)) {
            ServiceUrls.setBookServiceUrl(vitualService);
        }

        if (!TextUtils.isEmpty(vitualServiceBackup)) {
            ServiceUrls.setBookServiceBackupUrl(vitualServiceBackup);
        }

        if (!TextUtils.isEmpty(shopV4)) {
            ServiceUrls.setShopV4Override(shopV4);
        }

        if (!TextUtils.isEmpty(store)) {
            ServiceUrls.setStoreUrl(store);
        }

        if (!TextUtils.isEmpty(storeBackup)) {
            ServiceUrls.setStoreBackupUrl(storeBackup);
        }

        // Must run after folderName is assigned, because appDir is built as a child named
        // folderName.
        updateDirectories();
    }

    /**
     * Rebuilds from the default external storage, e.g. an external directory of /sdcard and
     * folderName "Shelf" give rootDir /sdcard/reader and appDir /sdcard/reader/App/Shelf; appDir
     * itself is not created here, only on getAppDir.
     */
    private static void updateDirectories() {
        rootDir = createStorageRoot(null);
        appDir = new File(createAppDir(rootDir), folderName);

        // previousRootDir is not reset here, so a previous root set by an earlier loadRootPath
        // survives reconfiguration and its app directory is rebuilt with the new folderName.
        if (previousRootDir != null) {
            previousAppDir = new File(createAppDir(previousRootDir), folderName);
        }
    }

    /**
     * Returns true only when the write finished; the stored path is not applied until loadRootPath
     * runs.
     */
    public static boolean saveRootPath(Context context, String path) {
        boolean success = false;
        FileOutputStream fos = null;

        try {
            // MODE_PRIVATE replaces any earlier contents, so only the most recent path is kept.
            fos = context.openFileOutput(storageFileName, Context.MODE_PRIVATE);
            fos.write(path.getBytes());
            fos.close();
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return success;
    }

    /**
     * Call after configure: the root configure built from the default storage becomes
     * previousRootDir, and the saved path becomes the new root.
     */
    public static void loadRootPath(Context context) {
        FileInputStream fis = null;

        try {
            fis = context.openFileInput(storageFileName);
            byte[] data = AppUtils2.readAllBytes(fis);
            fis.close();

            // Any bytes, even an empty file, are taken as a path; the bytes are decoded with the
            // platform default charset.
            if (data != null) {
                String path = new String(data);

                // Saving the old root before replacing it is what lets getPreviousRootDir and
                // getPreviousAppDir still reach content at the former location.
                previousRootDir = rootDir;
                rootDir = createStorageRoot(new File(path));
                appDir = new File(createAppDir(rootDir), folderName);

                if (previousRootDir != null) {
                    previousAppDir = new File(createAppDir(previousRootDir), folderName);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file means no path was ever saved; the directories then stay as configure
            // left them.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Immutable description of a storage choice; toString yields the name alone.
     */
    public static class StorageOption {
        public final String name;
        public final String description;
        public final int code;
        public final int type;

        public StorageOption(int type, String name, Integer code, String description) {
            this.name = name;
            this.code = code;
            this.description = description;
            this.type = type;
        }

        @Override
        public String toString() {
            return name;
        }
        public String getDescription() {
            return description;
        }
    }

    /**
     * Immutable record of a storage location with its path and type; toString yields the name
     * alone.
     */
    public static class StorageVolume {
        private final String name;
        private final String path;
        private final String description;
        private final int type;

        public StorageVolume(int type, String name, String path, String description) {
            this.name = name;
            this.path = path;
            this.description = description;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getPath() {
            return path;
        }

        public int getType() {
            return type;
        }
        @Override
        public String toString() {
            return name;
        }
        public String getDescription() {
            return description;
        }
    }

    /**
     * A null argument means the default external storage directory; either way the result is
     * base/reader.
     */
    private static File createStorageRoot(File customePath) {
        File base = Environment.getExternalStorageDirectory();

        if (customePath != null) {
            base = customePath;
        }

        File path = new File(base, "reader");
        // mkdir creates only this last level; if the base does not exist, creation fails without
        // an error.
        if(!path.exists()) {
            path.mkdir();
        }

        // An empty ".nomedia" file is Android's marker that tells the media scanner to skip the
        // folder's files; a failure to create it is only logged.
        File noMedia = new File(path, ".nomedia");
        if (!noMedia.exists()) {
            try {
                noMedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return path;
    }

    public static File getRootDir() {
        return rootDir;
    }

    public static File getPreviousRootDir() {
        return previousRootDir;
    }

    private static File createAppDir(File base) {
        File dir = new File(base, "App");

        if (!dir.exists()) {
            dir.mkdir();
        }

        return dir;
    }

    /**
     * The leaf folder is created lazily here, since updateDirectories and loadRootPath create only
     * the reader and App levels.
     */
    public static File getAppDir() {
        if (!appDir.exists()) {
            appDir.mkdir();
        }

        return appDir;
    }

    /**
     * previousAppDir has a value only after loadRootPath has replaced an existing root, so call
     * this only once getPreviousRootDir is non-null.
     */
    public static File getPreviousAppDir() {
        if (!previousAppDir.exists()) {
            previousAppDir.mkdir();
        }

        return previousAppDir;
    }

    public static void setNetworkReady(boolean isReady) {
        networkReady = isReady;
    }

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
    }

    public static boolean isSyncEnabled() {
        return syncEnabled;
    }

    public static void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
    }

    public static boolean isOfflineEnabled() {
        return StorageManager.offlineEnabled;
    }

    public static void setOfflineEnabled(boolean enabled) {
        StorageManager.offlineEnabled = enabled;
    }

    public static boolean isImagesEnabled() {
        return imagesEnabled;
    }

    public static void setImagesEnabled(boolean enabled) {
        imagesEnabled = enabled;
    }

    public static boolean isNetworkReady() {
        return networkReady;
    }

    /**
     * defaultValue is returned only when the context or the connectivity service is null;
     * otherwise the result is whether an active network is connected or connecting.
     */
    public static boolean isNetworkAvailable(Context context, boolean defaultValue) {
        boolean available = defaultValue;

        if (context != null) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (manager != null) {
                NetworkInfo info = manager.getActiveNetworkInfo();
                available = (info != null && info.isConnectedOrConnecting());
            }
        }

        return available;
    }

    /**
     * SDK levels 11 to 13 print "HoneyComb" and give true; every other level prints "mobile" and
     * gives false.
     */
    private static final boolean checkHoneycomb() {
        if (Build.VERSION.SDK_INT > 10 && Build.VERSION.SDK_INT < 14) {
            System.out.println("HoneyComb");
            return true;
        } else {
            System.out.println("mobile");
            return false;
        }
    }

    /**
     * Always a single element, the external storage directory.
     */
    public static String[] getDefaultStoragePaths() {
        String[] result = {Environment.getExternalStorageDirectory().toString()};

        return result;
    }

    /**
     * Returns either [external] or [external, "/storage/extSdCard"].
     */
    public static String[] getExtSdCardPaths() {
        List<String> paths = new ArrayList<String>();

        String external = Environment.getExternalStorageDirectory().toString();
        String extSdCard = null;

        // use the external SD card only if its folder has entries
        File extSdCardFile = new File("/storage/extSdCard");
        try {
            // If the folder is missing or unreadable, list() returns null and the exception that
            // follows is caught, leaving extSdCard null.
            extSdCard = (extSdCardFile.list().length > 0) ? "/storage/extSdCard" : extSdCard;
        } catch (Exception e) { }

        // if there is a second external storage exists, add it
        if (extSdCard != null) {
            paths.add(external);
            paths.add(extSdCard);

            return paths.toArray(new String[0]);
        }

        // fallback to internal sd card
        else {
            return new String[] {external};
        }
    }

    // lists readable and writable "sdcard" folders next to the external storage, the default one first
    public static String[] listSdCardPaths() {
        // Looks through the siblings of the external storage directory, e.g. /storage when the
        // external directory is /storage/sdcard0.
        File sdcard = Environment.getExternalStorageDirectory();
        File root = sdcard.getParentFile();

        FilenameFilter filter = 	new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                File f = new File(dir, name);
                // A sibling counts only if it is a readable, writable directory whose lowercased
                // name contains "sdcard".
                if (f.canRead() && f.canWrite() && f.isDirectory())
                    return name.toLowerCase().contains("sdcard");
                else
                    return false;
            }
        };

        String [] sdcards = root.list(filter);
        if (sdcards != null) {
            String base = root.getPath();
            String sdcardName = sdcard.getName();

            List<String> cards = new ArrayList<String>();
            for (int i = 0; i < sdcards.length; i++) {
                String card = base + "/" + sdcards[i];

                // The entry with the same name as the external storage directory goes to the
                // front, e.g. siblings sdcard1 and sdcard0 with external /storage/sdcard0 give
                // [/storage/sdcard0, /storage/sdcard1].
                if (sdcards[i].equals(sdcardName))
                    cards.add(0, card);
                else
                    cards.add(card);
            }

            // No match gives just the default path; otherwise the list is copied into the sdcards
            // array, which has the same length as the list.
            if (cards.size() <= 0) {
                final String defaultCard = Environment.getExternalStorageDirectory().getPath();
                return new String[] {defaultCard};
            } else
                return cards.toArray(sdcards);
        } else {
            // list returns null when the parent cannot be read or is not a directory; the default
            // path is then used alone.
            final String[] defaultCard = {Environment.getExternalStorageDirectory().getPath()};
            return defaultCard;
        }
    }

    // reads mounted volumes from /proc/mounts, the default storage first
    public static String[] getMountedStoragePaths() {
        // Stays null if reading /proc/mounts fails, so callers can get null rather than an empty
        // array.
        String[] result = null;

        BufferedReader buffer = null;

        try {
            buffer = new BufferedReader(new FileReader("/proc/mounts"));

            List<String> list = new ArrayList<String>();
            String defaultPath = Environment.getExternalStorageDirectory().getPath();
            // The default external path always comes first and is skipped if it shows up again
            // among the mounts.
            list.add(defaultPath);

            String strLine;
            while ((strLine = buffer.readLine()) != null) {
                // Only lines mentioning vfat or /mnt are parsed, and each line is split on spaces.
                if (strLine.contains("vfat") || strLine.contains("/mnt")) {
                    StringTokenizer tokens = new StringTokenizer(strLine, " ");
                    // skip the device
                    tokens.nextToken();
                    // The mount point is the second field, e.g. "/dev/block/vold/179:1
                    // /mnt/extSdCard vfat rw 0 0" gives /mnt/extSdCard, which the checks below
                    // then keep.
                    String mountPoint = tokens.nextToken();

                    // ignore already added device
                    if (mountPoint.equals(defaultPath))
                        continue;

                    // keep only vold volumes, skipping secure, asec, obb, mapper and tmpfs mounts
                    if (strLine.contains("/dev/block/vold") && !strLine.contains("/mnt/secure")
                            && !strLine.contains("/mnt/asec") && !strLine.contains("/mnt/obb")
                            && !strLine.contains("/dev/mapper") && !strLine.contains("tmpfs"))
                        list.add(mountPoint);
                }
            }

            // Copies the list in order, so the default path stays at index 0.
            result = new String[list.size()];
            for (int i = 0; i < list.size(); i++)
                result[i] = list.get(i);
        } catch (FileNotFoundException e) {

        } catch (IOException e) {

        } catch (Throwable e) {

        } finally {
            if (buffer != null) {
                try {
                    buffer.close();
                } catch (IOException ex) {
                }
            }
        }

        // Null on any read or parse failure; any exception is swallowed without logging.
        return result;
    }

    /**
     * SDK 19 and up give only the default path, 16 to 18 also check /storage/extSdCard, and lower
     * levels parse /proc/mounts, the only branch that can return null.
     */
    public static String[] getAvailableStoragePaths() {
        String[] result = null;

        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 19)
            result = getDefaultStoragePaths();
        else if(sdk>= 16)
            result = getExtSdCardPaths();
        else {
            result = getMountedStoragePaths();
        }

        return result;
    }
}
