/*
 * Keeps one audiobook in one user's library as an ORMLite row, with static finders and instance
 * save and delete that all reach the same DAO through the ObAudioDatabaseManager singleton's
 * helper. Rows are matched by the pair of user_id and audiobook_id columns, while chapter records
 * are looked up by the row's generated userdata_id, so chapters are only reachable once the row
 * has been saved. Metadata comes in from LibraryUserInfoRequest or AudioBookIssue and goes back
 * out as LibraryUserInfoRequest objects. The must_update flag marks rows that findAllUnsync
 * returns, and the played and removed filters combine isRemove with chapter download state.
 */
package melnevex.lib.v3.audio.model;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import AppLog.Logger;

import melnevex.lib.ookbeeme.service.request.LibraryUserInfoRequest;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.v3.audio.AudioBookIssue;
import melnevex.lib.v3.audio.AudioOfflineHelper;

/**
 * Finders that match on user and audiobook take the first matching row, so nothing here stops
 * duplicate pairs from being stored.
 */
@DatabaseTable(tableName = "AudioUserData")
public class ObAudioUserData implements Comparable<ObAudioUserData> {

    /**
     * Comparable methods
     */
    @Override
    public int compareTo(ObAudioUserData another) {
        return 0;
    }

    /**
     * Constants
     */
    public static final String dummyTimeStamp = "2010-03-01T00:00:00Z";
    /**
     * These strings are the column names given to the query builders; they equal the Java field
     * names because no DatabaseField sets a columnName.
     */
    public static final String USER_ID_FIELD_NAME = "user_id";
    public static final String AUDIO_ID_FIELD_NAME = "audiobook_id";
    public static final String MUST_SYNC_FIELD_NAME = "must_update";
    public static final String TITLE_FIELD_NAME = "title";
    /**
     * Emelemnts of AudioUserData
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
    private int userdata_id;

    /**
     * String columns start as empty strings rather than null, so a record built with the
     * no-argument or two-int constructor still has non-null text fields.
     */
    @DatabaseField
    private String issueDate = "";

    @DatabaseField
    private String addedDate = "";

    @DatabaseField
    private boolean isRemove = false;

    @DatabaseField
    private String author = "";

    @DatabaseField
    private int duration = 0;

    @DatabaseField
    private String narrator = "";

    @DatabaseField
    private String title = "";

    @DatabaseField
    private String imageUrl = "";

    /**
     * Both date-like strings start at the fixed dummyTimeStamp until a caller sets a real value.
     */
    @DatabaseField
    private String timestamp = dummyTimeStamp;

    @DatabaseField
    private String recentReadDate = dummyTimeStamp;

    /**
     * Column queried by findAllUnsync through MUST_SYNC_FIELD_NAME; only rows with this set to
     * true are returned there.
     */
    @DatabaseField
    private boolean must_update = false;

    @DatabaseField(canBeNull = false)
    private int audiobook_id;

    @DatabaseField(canBeNull = false)
    private int user_id;

    /**
     * No initializer, so it is 0 unless copied from a request or set.
     */
    @DatabaseField
    private int permissionLevel;
    /**
     * Constructors
     */
    public ObAudioUserData() {

    }

    /**
     * Sets only the two key columns; userdata_id stays 0, so a later save inserts a new row.
     */
    public ObAudioUserData(int audioId, int userId) {
        this.audiobook_id = audioId;
        this.user_id = userId;
    }

    public ObAudioUserData (LibraryUserInfoRequest audioBook) {
        // The user id is taken from the current session's profile, not from the request, so it
        // needs a signed-in user.
        this.user_id = UserManager.getInstance().getSession().getUser().getProfile().getUserId();
        this.audiobook_id = audioBook.getAudiobookId();
        this.issueDate = audioBook.getIssueDate();
        this.addedDate = audioBook.getAddedDate();
        this.isRemove = audioBook.isRemove();
        this.author = audioBook.getAuthor();
        this.duration = audioBook.getDuration();
        this.narrator = audioBook.getNarrator();
        this.title = audioBook.getTitle();
        this.imageUrl = audioBook.getImageUrl();
        this.permissionLevel = audioBook.getPermissionLevel();
    }

    /**
     * Getters and Setters
     */
    public int getPermissionLevel() {
        return permissionLevel;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public int getAudiobookId() {
        return this.audiobook_id;
    }

    /**
     * This generated id is the key passed to ObAudioChapterData.findAll; it is 0 on an unsaved
     * object.
     */
    public int getId(){ return this.userdata_id; }

    public void setAudiobookId(int audiobook_id) {
        this.audiobook_id = audiobook_id;
    }

    public int getUserId() {
        return this.user_id;
    }

    public void setUserId(int user_id) {
        this.user_id = user_id;
    }

    public void setUserdata_id(int id) {
        this.userdata_id = id;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String date) {
        this.issueDate = date;
    }

    public String getAddedDate() {
        return addedDate;
    }

    public void setAddedDate(String date) {
        this.addedDate = date;
    }

    public boolean isRemove() {
        return isRemove;
    }

    public void setRemove(boolean remove) {
        isRemove = remove;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getNarrator() {
        return narrator;
    }

    public void setNarrator(String narrator) {
        this.narrator = narrator;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Database Management
     */

    public static ObAudioUserData findById(int id, Context context) {
        // Returns null both when no row has this generated id and when the query throws
        // SQLException.
        ObAudioDatabaseManager dbs = ObAudioDatabaseManager.getInstance(context);
        ObAudioUserData result = null;
        try {
            result = dbs.getHelper().getUserDataDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns an object refreshed from audioBook in every path but is never saved here; the caller
     * must call save to persist it.
     */
    public static ObAudioUserData findOrCreate(int audioId, LibraryUserInfoRequest audioBook, Context context) {
        ObAudioDatabaseManager dbs = ObAudioDatabaseManager.getInstance(context);
        ObAudioUserData result = null;
        try {
            Dao<ObAudioUserData, Integer> userDataDao = dbs.getHelper().getUserDataDao();
            try {
                // This query is only a probe. A NullPointerException from it makes the manager get
                // a freshly built helper, and the dao used below is fetched again from it.
                userDataDao.queryForId(0);
            } catch (NullPointerException npe) {
                ObAudioDatabaseHelper helper = new ObAudioDatabaseHelper(context, ObAudioDatabaseManager.DATABASE_NAME);
                dbs.setHelper(helper);
                userDataDao = dbs.getHelper().getUserDataDao();
                npe.printStackTrace();
            }
            // queryForFirst yields null when nothing matches, which leads to a new object built
            // from audioBook and the session user.
            result = userDataDao.queryBuilder().where().eq(USER_ID_FIELD_NAME, audioId).and().eq(AUDIO_ID_FIELD_NAME, audioBook.getAudiobookId()).queryForFirst();
            if (result == null) {
                result = new ObAudioUserData(audioBook);
            } else {
                // An existing row keeps its ids, timestamp and must_update flag; only the
                // descriptive fields and permission level are overwritten from the request.
                result.setIssueDate(audioBook.getIssueDate());
                result.setAddedDate(audioBook.getAddedDate());
                result.setRemove(audioBook.isRemove());
                result.setAuthor(audioBook.getAuthor());
                result.setDuration(audioBook.getDuration());
                result.setNarrator(audioBook.getNarrator());
                result.setTitle(audioBook.getTitle());
                result.setImageUrl(audioBook.getImageUrl());
                result.setPermissionLevel(audioBook.getPermissionLevel());
            }
        } catch (SQLException e) {
            // On a database error the caller still gets an unsaved object, so this method never
            // returns null.
            result = new ObAudioUserData(audioBook);
        }
        return result;
    }

    /**
     * Returns the generated userdata_id of the first row matching this user and audiobook, or -1
     * when none matches or the query fails.
     */
    public static int findUserDataID(int audioId, int userId, Context context) {
        ObAudioDatabaseManager dbs = ObAudioDatabaseManager.getInstance(context);
        int result = -1;
        try {
            Dao<ObAudioUserData, Integer> userDataDao = dbs.getHelper().getUserDataDao();
            try {
                // Same probe as in findOrCreate: a NullPointerException here swaps in a freshly
                // built helper before querying.
                userDataDao.queryForId(0);
            } catch (NullPointerException npe) {
                ObAudioDatabaseHelper helper = new ObAudioDatabaseHelper(context, ObAudioDatabaseManager.DATABASE_NAME);
                dbs.setHelper(helper);
                userDataDao = dbs.getHelper().getUserDataDao();
                npe.printStackTrace();
            }
            ObAudioUserData found = userDataDao.queryBuilder().where().eq(USER_ID_FIELD_NAME, userId).and().eq(AUDIO_ID_FIELD_NAME, audioId).queryForFirst();
            result = found != null ? found.getId() : -1;
        } catch (SQLException e) {
            result = -1;
        }
        return result;
    }

    public static ObAudioUserData find(int id, int audioId, Context context) {
        return find(id, audioId, context, true);
    }

    /**
     * The first parameter is matched against user_id; with isCreateIfNone false, a missing row
     * gives null instead of a new object.
     */
    public static ObAudioUserData find(int id, int audiobookId, Context context, boolean isCreateIfNone) {
        ObAudioDatabaseManager dbs = ObAudioDatabaseManager.getInstance(context);
        ObAudioUserData result = null;

        try {

            QueryBuilder<ObAudioUserData, Integer> queryBuilder;
            Dao<ObAudioUserData, Integer> dao = dbs.getHelper().getUserDataDao();
            queryBuilder = dao.queryBuilder();

            queryBuilder.where().eq(USER_ID_FIELD_NAME, id).and().eq(AUDIO_ID_FIELD_NAME, audiobookId);
            // The prepared query is run against a DAO fetched again from the helper, not the dao
            // variable that built it.
            PreparedQuery<ObAudioUserData> preparedQuery = queryBuilder.prepare();
            List<ObAudioUserData> coupon = dbs.getHelper().getUserDataDao().query(preparedQuery);

            if (coupon.size() >= 1) {

                result = coupon.get(0);
            } else if (coupon.size() <= 0 && isCreateIfNone) {

                // The new object is not saved, so its getChapters finds chapters under id 0 until
                // save assigns a real id.
                result = new ObAudioUserData();
                result.setUserId(id);
                // The id is left at 0 so that save inserts the row with a generated userdata_id.
                result.setUserdata_id(0);
                result.setAudiobookId(audiobookId);
            }

        } catch (SQLException e) {
            // A SQLException gives null even when isCreateIfNone is true.
            result = null;
        }
        return result;
    }

    public static List<ObAudioUserData> findAll(Context context) {
        ObAudioDatabaseManager dbs = ObAudioDatabaseManager.getInstance(context);
        List<ObAudioUserData> res = new ArrayList<ObAudioUserData>();
        try {
            // On any exception the empty list made above is returned, so callers never get null.
            res = dbs.getHelper().getUserDataDao().queryForAll();
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }
        return res;
    }

    public static List<ObAudioUserData> findAll(int userId, Context context) {
        ObAudioDatabaseManager dbs = ObAudioDatabaseManager.getInstance(context);
        List<ObAudioUserData> res = new ArrayList<ObAudioUserData>();
        try {
            // Returns every row of the user, removed ones included; callers below filter on
            // isRemove.
            res = dbs.getHelper().getUserDataDao().queryBuilder().where().eq(USER_ID_FIELD_NAME, userId).query();
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }
        return res;
    }

    /**
     * Collection must hold at least one element, because its first element is read for the log
     * line before the try block.
     */
    public static List<ObAudioUserData> findAll(String field, List<?> Collection, Context context) {
        ObAudioDatabaseManager dbs = ObAudioDatabaseManager.getInstance(context);
        List<ObAudioUserData> res = new ArrayList<ObAudioUserData>();
        Logger.log("Audio.UserData.Query", "Query : " + field + " = " + Collection.get(0).toString());

        try {
            // Matches rows whose column named by field holds any of the given values, for example
            // audiobook_id with [3, 7].
            res = dbs.getHelper().getUserDataDao().queryBuilder().where().in(field, Collection).query();
            Logger.log("Audio.UserData.Query", "Query : " + field + ", Got :" + res.size());
            for (ObAudioUserData d : res) {
                Logger.log("Audio.UserData.Query", "" + d.getAudiobookId());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }
        return res;
    }

    /**
     * Keeps rows that are not removed and have at least one downloaded chapter; the break adds
     * each row once however many chapters are downloaded.
     */
    public static List<ObAudioUserData> getPlayedObAudioUserData(int userID, Context context) {
        List<ObAudioUserData> result = new ArrayList<ObAudioUserData>();
        for (ObAudioUserData d : ObAudioUserData.findAll(userID, context)) {
            if (d.isRemove() == false) {
                for (ObAudioChapterData dc : d.getChapters(context)) {
                    if (dc.isDownloaded()) {
                        result.add(d);
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Rows flagged with must_update, across all users, logged by audiobook id.
     */
    public static List<ObAudioUserData> findAllUnsync(Context context) {
        ObAudioDatabaseManager dbs = ObAudioDatabaseManager.getInstance(context);
        List<ObAudioUserData> res = new ArrayList<ObAudioUserData>();
        try {
            res = dbs.getHelper().getUserDataDao().queryBuilder().where().eq(MUST_SYNC_FIELD_NAME, true).query();
            for (ObAudioUserData d : res) {
                Logger.log("Audio.UserData.Query", "" + d.getAudiobookId());
            }
        } catch (Exception e) {
            e.printStackTrace();
            return res;
        }
        return res;
    }

    public boolean delete(Context context) {
        /**
         * Remove chapter data first
         */
        for (ObAudioChapterData chapterData : this.getChapters(context)) {
            chapterData.delete(context);
        }

        ObAudioDatabaseManager dbs = ObAudioDatabaseManager.getInstance(context);
        boolean result = false;
        try {
            // ORMLite deletes by id, so on an unsaved object with id 0 this removes no row yet
            // still returns true when no exception is thrown.
            dbs.getHelper().getUserDataDao().delete(this);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return result;
    }

    public boolean save(Context context) {
        ObAudioDatabaseManager dbs = ObAudioDatabaseManager.getInstance(context);
        boolean result = false;
        try {
            // createOrUpdate inserts when userdata_id is still 0 and updates the row with that id
            // otherwise; false is returned when neither happened or an exception was caught.
            Dao.CreateOrUpdateStatus status = dbs.getHelper().getUserDataDao().createOrUpdate(this);
            if (status.isCreated() || status.isUpdated()) {
                result = true;
            } else {
                Logger.log("ObAudioUserData", "Not Created or Updated");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public List<ObAudioChapterData> getChapters(Context context) {
        List<ObAudioChapterData> result = ObAudioChapterData.findAll(this.getId(), context);
        // Returned in the order sortChapters gives, which getChapter relies on for its index.
        return AudioOfflineHelper.sortChapters(result);
    }

    /**
     * Searches the unsorted list for the first chapter whose number equals chapterNum, returning
     * null if none matches.
     */
    public ObAudioChapterData getChapterFromNumber(int chapterNum, Context context) {
        List<ObAudioChapterData> result = ObAudioChapterData.findAll(this.getId(), context);
        for(ObAudioChapterData c: result){
            if(c.getChapter() == chapterNum){
                Logger.log("ObAudioChapterData", " get " + c.toString());
                return c;
            }
        }
        return null;
    }

    public List<ObAudioChapterData> getDownloadedChapters(Context context) {
        List<ObAudioChapterData> result = ObAudioChapterData.findDownloadedAll(this.getId(), context);
        return AudioOfflineHelper.sortChapters(result);
    }

    /**
     * position indexes the sorted list, not a chapter number: with chapters numbered 2, 5, 9,
     * position 1 gives chapter 5, and a position outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public ObAudioChapterData getChapter(int position, Context context) {
        List<ObAudioChapterData> result = ObAudioChapterData.findAll(this.getId(), context);
        result = AudioOfflineHelper.sortChapters(result);
        String logData = "\n[";
        for (ObAudioChapterData chapter : result) {
            logData += chapter.getChapter() + ", ";
        }
        logData += "]";
        Logger.log("ObAudioChapterData", logData);
        return result.get(position);
    }

    public LibraryUserInfoRequest getAudioRetrieveLibraryInfo() {
        return new LibraryUserInfoRequest(this);
    }

    public static List<LibraryUserInfoRequest> getAudioRetrieveLibraryInfos(int userId, Context context) {
        return getAudioRetrieveLibraryInfos(userId, context, true);
    }

    /**
     * Same filter as getPlayedObAudioUserData, but each kept row is turned into a
     * LibraryUserInfoRequest.
     */
    public static List<LibraryUserInfoRequest> getPlayedAudioRetrieveLibraryInfos(int userId, Context context) {
        List<LibraryUserInfoRequest> result = new ArrayList<LibraryUserInfoRequest>();
        for (ObAudioUserData d : ObAudioUserData.findAll(userId, context)) {
            if (d.isRemove() == false) {
                for (ObAudioChapterData dc : d.getChapters(context)) {
                    if (dc.isDownloaded()) {
                        result.add(d.getAudioRetrieveLibraryInfo());
                        break;
                    }
                }
            }
        }
        return result;
    }

    public static boolean isPlayedAudio(int userId, Context context, int audioId) {
        boolean isPlayed = false;
        List<LibraryUserInfoRequest> result = new ArrayList<LibraryUserInfoRequest>();
        // The two-argument find creates an unsaved object when no row matches, so a missing
        // audiobook has no chapters and gives false.
        ObAudioUserData d = ObAudioUserData.find(userId, audioId, context);
        for (ObAudioChapterData dc : d.getChapters(context)) {
            if (dc.isDownloaded()) {
                // Removed audiobooks count as not played even when chapters are downloaded.
                if (d.isRemove() == false) {
                    result.add(d.getAudioRetrieveLibraryInfo());
                    isPlayed = true;
                    break;
                }
            }
        }
        return isPlayed;
    }

    /**
     * With isThisActive false the condition never holds, so the result is always an empty list.
     */
    public static List<LibraryUserInfoRequest> getAudioRetrieveLibraryInfos(int userId, Context context, boolean isThisActive) {
        List<LibraryUserInfoRequest> result = new ArrayList<LibraryUserInfoRequest>();
        for (ObAudioUserData d : ObAudioUserData.findAll(userId, context)) {
            if (d.isRemove() == false && isThisActive) {
                result.add(d.getAudioRetrieveLibraryInfo());
            }
        }
        return result;
    }

    /**
     * Only rows flagged as removed are returned, the complement of the active list.
     */
    public static List<LibraryUserInfoRequest> getRemoveAudioRetrieveLibraryInfos(int userId, Context context) {
        List<LibraryUserInfoRequest> result = new ArrayList<LibraryUserInfoRequest>();
        for (ObAudioUserData d : ObAudioUserData.findAll(userId, context)) {
            if (d.isRemove() == true) {
                result.add(d.getAudioRetrieveLibraryInfo());
            }
        }
        return result;
    }

    public boolean isMustUpdate() {
        return must_update;
    }

    public void setMustUpdate(boolean must_update) {
        this.must_update = must_update;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    @Deprecated
    public String getRecentReadDate() {
        return recentReadDate;
    }

    public void setRecentReadDate(String recentReadDate) {
        this.recentReadDate = recentReadDate;
    }

    /**
     * Text fields change only when the response value is non-null, while duration and isRemove are
     * always overwritten; dates and permission level are left alone.
     */
    public void parseAudioRetrieveLibraryInfo(LibraryUserInfoRequest response) {
        if (response != null) {
            if (response.getNarrator() != null) {
                this.narrator = response.getNarrator();
            }
            if (response.getAuthor() != null) {
                this.author = response.getAuthor();
            }
            if (response.getImageUrl() != null) {
                this.imageUrl = response.getImageUrl();
            }
            if (response.getTitle() != null) {
                this.title = response.getTitle();
            }

            this.duration = response.getDuration();
            this.isRemove = response.isRemove();
        }
    }

    /**
     * The same rule applies here, with dates also copied when non-null; isRemove takes the value
     * of isSelected.
     */
    public void parseObAudioBook(AudioBookIssue response) {
        if (response != null) {
            if (response.getNarrator() != null) {
                this.narrator = response.getNarrator();
            }
            if (response.getAuthor() != null) {
                this.author = response.getAuthor();
            }
            if (response.getCoverImageUrl() != null) {
                this.imageUrl = response.getCoverImageUrl();
            }
            if (response.getAddedDate() != null) {
                this.addedDate = response.getAddedDate();
            }
            if (response.getIssueDate() != null) {
                this.issueDate = response.getIssueDate();
            }
            if (response.getTitle() != null) {
                this.title = response.getTitle();
            }

            this.duration = response.getDuration();
            this.isRemove = response.isSelected();
        }
    }
}
