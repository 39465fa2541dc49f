/*
 * Wraps Android SharedPreferences files that hold per-issue download, reading-direction and audio
 * flags, reader and language settings, purchase records, a cached download queue, per-collection
 * sync flags and an encrypted session payload. Each helper opens a private preferences file, named
 * by a PrefFile constant, a caller-supplied name or a fixed literal, or goes through
 * EncryptedPreferences. Many helpers swap a null context for the AppConfig application context.
 * Several stores keep one JSON object under a single key, so each change reads it through
 * jsonToMap, edits the map and writes the whole value back through mapToJson. Nothing is cached in
 * memory; every call reads or writes the preferences again.
 */
package melnevex.lib.v3.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.async.task.BackgroundJob;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import melnevex.lib.format.FileFormat;
import melnevex.lib.util.EncryptedPreferences;
import melnevex.lib.ookbeeme.service.UserSession;
import melnevex.lib.ookbeeme.service.libraryapi.model.DownloadQueueCacheInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.DownloadQueueStatus;
import melnevex.lib.v3.app.AppConfig;
import org.toolkit.util.CollectionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AppPrefs {

    public static final String hashmapEtag = "hashmap_etag";
    public static final String catalogEtag = "catalog_etag";

    public static final String catalogObjectCore = "catalog_object_core";

    public static final String catalogListEtag = "catalog_list_etag";

    public static final String listCatalogObject = "list_catalog_object";

    public static final String profileDetailPictureEtag = "profile_detail_picture_etag";
    /**
     * Single key in the DELETE_AUDIO file whose value is the JSON map of every issue's audio flag.
     */
    public static final String hashAudio = "hashAudio";

    public static final String syncCollection = "sync_collection";

    public static final String purchaseSuccess = "purchaseSuccess";
    public static final String purchaseGooglePlaySuccess = "purchaseGooglePlaySuccess";

    public static final String purchase2c2pSuccess = "purchase2c2pSuccess";

    /**
     * Key for the session payload in the encrypted OB_TOKEN file; saveObToken, clearObToken and
     * getSavedUser all use it.
     */
    private static final String tokenKey = "ob_token_key";



    /**
     * toString returns fileName, and getPrefs uses it as the SharedPreferences file name, so
     * changing a fileName points that constant at a different, empty file.
     */
    public enum PrefFile {
        DOWNLOAD_COMPLETE("DOWNLOAD_COMPLETE", 1),
        DOWNLOAD_QUEUE_CACHE("DOWNLOAD_QUEUE_CACHE", 2),
        READING_PREFERENCES("Reading Preferences", 3),
        RTL("Book_RTL", 4),
        DELETE_AUDIO("audioFlagPreference", 5),
        LANGUAGE_SETTING("Language Setting", 6),
        OB_TOKEN("ob token", 7);

        private String fileName;
        private int code;

        PrefFile(String fileName, int code) {
            this.fileName = fileName;
            this.code = code;
        }

        @Override
        public String toString() {
            return fileName;
        }

        public int getCode() {
            return code;
        }


    }


    /**
     * Reader options stored in the READING_PREFERENCES file under the ReadingKey names, written
     * with apply, so the disk write happens asynchronously.
     */
    public static class ReadingSettings {
        /**
         * Colour themes and page layouts share one int scale; ERROR's -404 lies outside the 1 to 5
         * range of the real values.
         */
        public enum ReadingTheme {
            ERROR(-404),
            THEME_NORMAL(1),
            THEME_SEPIA(2),
            THEME_NIGHT(3),
            SINGLE_PAGE(4),
            DOUBLE_PAGE(5);

            private int value;

            ReadingTheme(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }
        }
        public enum ReadingKey {
            KEY_THEME("KEY_THEME",1),
            KEY_LANDSCAPE("KEY_LANDSCAPE",2),
            KEY_ENABLE_TOC("KEY_ENABLE_TOC", 3),
            KEY_LOCK_SCREEN("KEY_LOCK_SCREEN", 4);

            private String keyName;
            private int keyId;

            ReadingKey(String keyName, int keyId) {
                this.keyName = keyName;
                this.keyId = keyId;
            }

            @Override
            public String toString() {
                return keyName;
            }

            public int getKeyId() {
                return keyId;
            }
        }

        public static void setReadingBoolean(Context context, boolean isSet, ReadingKey key){
            getPrefs(context, PrefFile.READING_PREFERENCES)
                    .edit()
                    .putBoolean(key.toString(),isSet)
                    .apply();
        }
        /**
         * A key that was never set reads as false.
         */
        public static boolean getReadingBoolean(Context context, ReadingKey key){
            return getPrefs(context,PrefFile.READING_PREFERENCES).getBoolean(key.toString(),false);
        }

        /**
         * Stores the theme's own value, not its ordinal; THEME_SEPIA saves 2.
         */
        public static void setReadingInt(Context context, ReadingTheme theme, ReadingKey key){
            getPrefs(context, PrefFile.READING_PREFERENCES)
                    .edit()
                    .putInt(key.toString(),theme.getValue())
                    .apply();
        }

        /**
         * The theme only supplies the default: if nothing is stored under the key, the result is
         * theme.getValue(), so getReadingInt(ctx, THEME_NORMAL, KEY_THEME) returns 1 on a fresh
         * install.
         */
        public static int getReadingInt(Context context, ReadingTheme theme, ReadingKey key){
            return getPrefs(context, PrefFile.READING_PREFERENCES)
                    .getInt(key.toString(), theme.getValue());
        }


    }

    public static class LanguageSettings{
        /**
         * The code is what gets stored and the label is a short language tag; note that THAI is 0
         * and ENGLISH is 1.
         */
        public enum Language{
            ERROR(-404,"error"),
            ENGLISH_LANGUAGE(1,"en"),
            THAI_LANGUAGE(0,"th");

            private int code;
            private String label;

            Language(int code, String label) {
                this.code = code;
                this.label = label;
            }

            public int getCode() {
                return code;
            }

            public String getLabel() {
                return label;
            }

        }
        public enum LanguageKey {
            KEY_LANGUAGE("KEY_LANGUAGE",1);


            private String keyName;
            private int keyId;

            LanguageKey(String keyName,int keyId) {
                this.keyName = keyName;
                this.keyId = keyId;
            }

            @Override
            public String toString() {
                return keyName;
            }
        }

        public static void setLanguage(Context context, Language language,LanguageKey key){
            getPrefs(context,PrefFile.LANGUAGE_SETTING)
                    .edit()
                    .putInt(key.toString(),language.getCode())
                    .apply();
        }

        /**
         * Returns the stored code, or the passed language's code when none is stored; with nothing
         * saved and ENGLISH_LANGUAGE passed the result is 1.
         */
        public static int getLanguage(Context context, Language language,LanguageKey key){
            return getPrefs(context,PrefFile.LANGUAGE_SETTING).getInt(key.toString(),language.getCode());
        }

    }


    /**
     * Mode 0 is Context.MODE_PRIVATE, which the other three openers below also use.
     */
    public static SharedPreferences getPrefs(Context context, PrefFile key) {
        return context.getSharedPreferences(key.toString(), 0);
    }

    public static SharedPreferences getApplicationPrefs(Context context) {
        return context.getSharedPreferences("APPLICATION_SETTINGS_PREFERENCES", 0);
    }

    public static SharedPreferences getPrefsByName(Context context, String name) {
        return context.getSharedPreferences(name, 0);
    }

    public static SharedPreferences getETagPrefs(Context context) {
        return context.getSharedPreferences("eTagPreference", 0);
    }


    /**
     * A null input, a thrown parse exception and a null parse result all end in a new empty map,
     * so callers can read from the result without a null check. Parsed into Object values, Gson
     * gives JSON numbers as Double and arrays as lists.
     */
    public static HashMap<String, Object> jsonToMap(String jsonStr) {
        if (jsonStr == null) {
            return new HashMap<>();
        }
        Gson gson = new Gson();
        HashMap<String, Object> map = null;
        Type type = new TypeToken<HashMap<String, Object>>() {
        }.getType();
        try {
            map = gson.fromJson(jsonStr, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (map == null) {
            map = new HashMap<>();
        }
        return map;
    }

    public static String mapToJson(HashMap<String, Object> map) {
        return new Gson().toJson(map);
    }


    /**
     * DOWNLOAD_COMPLETE holds one JSON object per hashId, keyed by the format's toString. A
     * missing record or a missing format entry gives false, and a present value is cast to
     * Boolean, as setBooleanFlag stores it.
     */
    public static boolean getBooleanFlag(Context context, String hashId, FileFormat format) {
        if (context == null) {
            context = AppConfig.getInstance().getAppContext();
        }

        boolean flag = false;
        String json = getPrefs(context, AppPrefs.PrefFile.DOWNLOAD_COMPLETE).getString(hashId, null);
        if (json != null) {
            Map<String, Object> flagMap = AppPrefs.jsonToMap(json);
            Object value = flagMap.get(format.toString());
            if (value != null) {
                flag = (Boolean) value;
            }
        }

        return flag;
    }

    public static void setBooleanFlag(Context context, String hashId, FileFormat format, boolean flag) {
        if (context == null) {
            context = AppConfig.getInstance().getAppContext();
        }

        // A null hashId, a null format or FileFormat.NONE writes nothing.
        if (hashId == null || format == null || format == FileFormat.NONE) {
            return;
        }
        String json = getPrefs(context, AppPrefs.PrefFile.DOWNLOAD_COMPLETE).getString(hashId, null);

        Map<String, Object> flagMap = new HashMap<>();
        if (json != null) {
            flagMap = AppPrefs.jsonToMap(json);
        }
        // Merges into the existing map, so flags for other formats survive: with {"A":true}
        // stored, saving format B as false gives {"A":true,"B":false}.
        flagMap.put(format.toString(), flag);
        json = AppPrefs.mapToJson((HashMap<String, Object>) flagMap);

        getPrefs(context, AppPrefs.PrefFile.DOWNLOAD_COMPLETE).edit().putString(hashId, json).apply();
    }


    /**
     * commit writes synchronously and its boolean result is ignored. The hashId itself is the key,
     * which lets hasRtlFlag tell "never set" apart from a stored false.
     */
    public static void setRtlFlag(Context context, String hashId, boolean flag) {
        if (context == null) {
            context = AppConfig.getInstance().getAppContext();
        }
        getPrefs(context, AppPrefs.PrefFile.RTL).edit().putBoolean(hashId, flag).commit();
    }

    public static boolean getRtlFlag(Context context, String hashId) {
        if (context == null) {
            context = AppConfig.getInstance().getAppContext();
        }
        return getPrefs(context, AppPrefs.PrefFile.RTL).getBoolean(hashId, false);
    }

    /**
     * Reports whether any value is stored for the issue, whether true or false.
     */
    public static boolean hasRtlFlag(Context context, String hashId) {
        if (context == null) {
            context = AppConfig.getInstance().getAppContext();
        }

        return getPrefs(context, AppPrefs.PrefFile.RTL).contains(hashId);
    }

    /** Whether a reading direction was stored for the issue (hasRtlFlag). */
    public static boolean hasReadingDirection(Context context, String hashId) {
        return hasRtlFlag(context, hashId);
    }

    /** The issue's stored reading direction (getRtlFlag). */
    public static boolean isRightToLeft(Context context, String hashId) {
        return getRtlFlag(context, hashId);
    }

    /**
     * Delegates to setRtlFlag, so this write is also committed synchronously.
     */
    public static void setRightToLeft(Context context, String hashId, boolean flag) {
        setRtlFlag(context, hashId, flag);
    }

    /** Marks the issue's files in this format as downloaded or not (setBooleanFlag). */
    public static void setDownloaded(Context context, String hashId, FileFormat format, boolean downloaded) {
        setBooleanFlag(context, hashId, format, downloaded);
    }

    public static void setAudioFlag(Context context, String hashId, boolean flag) {
        if (context == null) {
            context = AppConfig.getInstance().getAppContext();
        }
        if (hashId == null) {
            return;
        }
        // Every issue's flag lives in one JSON value, for example {"h1":true,"h2":false}, so each
        // change rewrites the whole map.
        String json = getPrefs(context, AppPrefs.PrefFile.DELETE_AUDIO).getString(hashAudio, null);

        Map<String, Object> flagMap = new HashMap<>();
        if (json != null) {
            flagMap = jsonToMap(json);
        }
        flagMap.put(hashId, flag);
        json = mapToJson((HashMap<String, Object>) flagMap);

        getPrefs(context, AppPrefs.PrefFile.DELETE_AUDIO).edit().putString(hashAudio, json).apply();
    }

    /**
     * Returns false for an unknown hashId or when no map has been saved yet.
     */
    public static boolean getAudioFlag(Context context, String hashId) {
        if (context == null) {
            context = AppConfig.getInstance().getAppContext();
        }

        boolean flag = false;
        String json = getPrefs(context, AppPrefs.PrefFile.DELETE_AUDIO).getString(hashAudio, null);
        if (json != null) {
            Map<String, Object> flagMap = jsonToMap(json);
            Object value = flagMap.get(hashId);
            if (value != null) {
                flag = (Boolean) value;
            }
        }

        return flag;
    }

    /**
     * Appends a value to the list stored under key inside the purchaseSuccess JSON of the named
     * preferences file, doing the merge and write on a BackgroundJob.
     */
    public static void addPurchaseEntry(Context context, String prefsFileName, final String key, final Object value) {
        if (context == null) {
            context = AppConfig.getInstance().getAppContext();
        }
        final SharedPreferences prefs = getPrefsByName(context, prefsFileName);
        // Read on the calling thread before the job starts; the task merges into this snapshot,
        // not into whatever the file holds when the task runs.
        final String purchaseJson = getPurchaseSuccess(context, prefsFileName);

        BackgroundJob backgroundJob = new BackgroundJob<>();

        // Appends the value to the list stored under the key and saves it off the calling thread
        backgroundJob.setTask(new BackgroundJob.BackgroundTask() {
            @Override
            public Object doInBackground() {
                Gson gson = new Gson();
                Map<String, Object> entries = jsonToMap(purchaseJson);
                // A key seen for the first time gets a new list. With {"k":["a"]} stored, adding
                // "b" saves {"k":["a","b"]}.
                List<Object> entryList = (List<Object>) entries.get(key);
                if (entryList == null) {
                    entryList = new ArrayList<>();
                }
                entryList.add(value);
                entries.put(key, entryList);
                prefs.edit()
                        .putString(purchaseSuccess, gson.toJson(entries))
                        .apply();
                return null;
            }
        });
        backgroundJob.start();
    }


    /**
     * A null file name gives "" without opening any file, and so does a file with no
     * purchaseSuccess entry.
     */
    public static String getPurchaseSuccess(Context context, String prefsFileName) {
        if (context == null) {
            context = AppConfig.getInstance().getAppContext();
        }

        if (prefsFileName == null) {
            return "";
        }

        return getPrefsByName(context, prefsFileName).getString(purchaseSuccess, "");
    }

    /**
     * Collects the purchase records of every subdirectory of the cache folder into one JSON object
     * keyed by directory name. With subdirectories X and Y, the result is {"X":{...},"Y":{...}},
     * each inner object parsed from the preferences file named after that directory.
     */
    public static String getDirectoryCacheJson(Context context, String targetCacheFolder) {
        if (context == null) {
            context = AppConfig.getInstance().getAppContext();
        }
        // The folder lives at the app directory plus "/App/" plus the target name; a missing
        // folder returns "".
        File folder = new File(AppConfig.getInstance().getAppDirectory() + "/App/" + targetCacheFolder);
        if (folder.exists()) {
            File[] gg = folder.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });


            Map<String, HashMap<String, Object>> whole = new HashMap<>();
            // listFiles gives null when the folder cannot be listed, and that also returns "".
            if (gg == null) {
                return "";
            }
            for (File file : gg) {
                // Each directory name is used as a preferences file name, so a directory with no
                // matching purchase data adds an empty object.
                String json = getPurchaseSuccess(context, file.getName());
                HashMap<String, Object> issue = jsonToMap(json);
                whole.put(file.getName(), issue);
            }


            Gson gson = new Gson();
            return gson.toJson(whole);
        }


        return "";
    }


    /**
     * An empty list returns without opening the file. Otherwise each entry is saved as its Gson
     * JSON under its own key with its own apply, so an entry whose key already exists replaces the
     * stored one.
     */
    public static void saveDownloadQueue(Context context, List<DownloadQueueCacheInfo> downloadQueueList) {
        if (CollectionUtils.isEmpty(downloadQueueList)) {
            return;
        }
        SharedPreferences pref = getPrefs(context, PrefFile.DOWNLOAD_QUEUE_CACHE);

        for (DownloadQueueCacheInfo info : downloadQueueList) {
            String key = info.getSharePreferencesKey();
            Gson gson = new Gson();
            String value = gson.toJson(info);
            pref.edit().putString(key, value).apply();
        }

    }

    /**
     * Rebuilds the queue keyed by issue code rather than by the stored key; blank values and
     * entries whose status is None are left out.
     */
    public static ArrayMap<String, DownloadQueueCacheInfo> loadDownloadQueue(Context context) {
        SharedPreferences pref = getPrefs(context, AppPrefs.PrefFile.DOWNLOAD_QUEUE_CACHE);
        ArrayMap<String, DownloadQueueCacheInfo> map = new ArrayMap<>();

        Map<String, ?> entries = pref.getAll();
        Set<String> keySet = entries.keySet();
        for (String key : keySet) {
            String json = pref.getString(key, "");
            if (!TextUtils.isEmpty(json)) {
                Gson gson = new Gson();
                DownloadQueueCacheInfo info = gson.fromJson(json, DownloadQueueCacheInfo.class);
                if (info.getDownloadQueueStatus() != DownloadQueueStatus.None) {
                    map.put(info.getIssueCode(), info);
                }

            }
        }
        return map;
    }

    /**
     * The flag lives in a preferences file named after the collection id itself, so each
     * collection has its own file; an empty id writes nothing.
     */
    public static void setSyncCollection(Context context, String collectionId, boolean isSync) {
        if (context == null) {
            context = AppConfig.getInstance().getAppContext();
        }

        if (TextUtils.isEmpty(collectionId)) {
            return;
        }
        getPrefsByName(context, collectionId).edit().putBoolean(syncCollection, isSync).apply();
    }


    /**
     * Defaults to true for a collection that was never set, but an empty or null id returns false.
     */
    public static boolean isSyncCollection(Context context, String collectionId) {
        boolean isSync = false;

        if (context == null) {
            context = AppConfig.getInstance().getAppContext();
        }

        if (TextUtils.isEmpty(collectionId)) {
            return isSync;
        }
        isSync = getPrefsByName(context, collectionId).getBoolean(syncCollection, true);
        return isSync;
    }






    /************ OB TOKEN ************/
    public static void saveObToken(Context context, String token) {
        if(context == null) context = AppConfig.getInstance().getAppContext();

        // Saves into the encrypted file named "ob token" and applies the edit asynchronously.
        EncryptedPreferences encryptedPreferences = EncryptedPreferences.getInstance(context,PrefFile.OB_TOKEN.toString());
        encryptedPreferences.putEncryptedString(tokenKey,token);
        encryptedPreferences.apply();
    }

    public static void clearObToken(Context context){
        if(context == null) context = AppConfig.getInstance().getAppContext();

        EncryptedPreferences encryptedPreferences = EncryptedPreferences.getInstance(context,PrefFile.OB_TOKEN.toString());
        encryptedPreferences.remove(tokenKey);
        encryptedPreferences.apply();
    }

    /**
     * Parses the stored payload as JSON. An empty or invalid payload throws JSONException, which
     * is caught, leaving a guest session; a valid object is handed to UserSession.
     */
    public static UserSession getSavedUser(Context context) {
        if(context == null) context = AppConfig.getInstance().getAppContext();
        EncryptedPreferences encryptedPreferences = EncryptedPreferences.getInstance(context,PrefFile.OB_TOKEN.toString());
        String payload = encryptedPreferences.getString(tokenKey,"");
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(payload);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (jsonObject == null) {
            return new UserSession("Guest");
        } else {
            return new UserSession(jsonObject);
        }
    }




    /**
     * Removes every cached queue entry in one edit, so loadDownloadQueue then returns an empty
     * map.
     */
    public static void clearDownloadQueue(Context context){
        getPrefs(context,PrefFile.DOWNLOAD_QUEUE_CACHE).edit().clear().apply();
    }

}
