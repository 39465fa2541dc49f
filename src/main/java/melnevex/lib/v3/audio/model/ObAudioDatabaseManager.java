/*
 * Lazily creates, then hands out, one shared ObAudioDatabaseHelper for the audio database. The
 * Context of the first getInstance call builds it, and later contexts are ignored.
 */
package melnevex.lib.v3.audio.model;

import android.content.Context;

public class ObAudioDatabaseManager {

    /**
     * Read only when the instance is first built, so changing it afterwards does not switch the
     * open helper.
     */
    public static String DATABASE_NAME = "database_audio";

    private ObAudioDatabaseHelper helper;
    private static ObAudioDatabaseManager instance;

    public static ObAudioDatabaseManager getInstance(Context context) {

        if (instance == null) instance = new ObAudioDatabaseManager(context);

        return instance;
    }

    private ObAudioDatabaseManager(Context context, String name) {
        helper = new ObAudioDatabaseHelper(context, name);
    }

    private ObAudioDatabaseManager(Context context) {
        helper = new ObAudioDatabaseHelper(context, DATABASE_NAME);
    }

    private void setName(String name) {
        DATABASE_NAME = name;
    }

    public String getname() {
        return DATABASE_NAME;
    }

    public void setHelper(ObAudioDatabaseHelper helper) {
        this.helper = helper;
    }

    public ObAudioDatabaseHelper getHelper() {
        return this.helper;
    }

}
