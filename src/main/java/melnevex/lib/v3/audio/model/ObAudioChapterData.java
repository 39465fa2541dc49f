/*
 * Keeps one database row per audiobook chapter, linking a user-data row to the chapter's URL,
 * local file path, title, duration, size, revision pair and a key stored only in encrypted form.
 * Rows are built either from a ChapterInfo plus SyncPlanner pair or from an AudioChapter. They are
 * turned back into an AudioChapter with the key decrypted. The constructors and the ChapterInfo
 * update methods derive the local path from the last URL segment, placed in the audio directory of
 * the owning audiobook. Queries and writes go through the ObAudioDatabaseManager singleton and
 * report failures as null, empty lists or false.
 */
package melnevex.lib.v3.audio.model;

import android.content.Context;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.request.ChapterInfo;
import melnevex.lib.ookbeeme.service.request.SyncPlanner;
import melnevex.lib.ookbeeme.utils.ContentFiles;
import melnevex.lib.AppUtils2;
import melnevex.lib.v3.audio.AudioChapter;

@DatabaseTable(tableName = "obaudiochapterdata")
public class ObAudioChapterData {

   /**
    * Column names used by the query builders below; they must match the field names, since ORMLite
    * names columns after fields by default.
    */
   public static final String PATH_FIELD_NAME = "path";
   public static final String USERDATA_ID_FIELD_NAME = "userdata_id";
   public static final String DOWNLOADED_FIELD_NAME = "downloaded";
   public static final String CHAPTER_FIELD_NAME = "chapter";

   @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
   private int id;

   @DatabaseField(canBeNull = false)
   private int userdata_id;

   @DatabaseField(canBeNull = false)
   private int chapter;

   @DatabaseField(canBeNull = false)
   private String url;

   @DatabaseField(canBeNull = false)
   private String path;

   @DatabaseField(canBeNull = false)
   private String title;

   @DatabaseField(canBeNull = false)
   private long duration;

   @DatabaseField(canBeNull = false)
   private long fileSize;

   @DatabaseField(canBeNull = false)
   private boolean downloaded = false;

   @DatabaseField(canBeNull = false)
   private long lastseen;

   @DatabaseField(canBeNull = false)
   private int revision = 0;

   @DatabaseField(canBeNull = false)
   private int old_revision = 0;

   /**
    * Holds the chapter key after AppUtils2.encryptBytes; the constructors store an empty array
    * rather than null when encryption fails.
    */
   @DatabaseField(canBeNull = false, dataType = DataType.BYTE_ARRAY)
   private byte[] encryptedKey;

   public ObAudioChapterData() {

   }

   /**
    * Takes chapter number, title, duration and size from the planner, but URL, revision and key
    * from chapterInfo; lastseen starts at 0 and old_revision keeps its default 0.
    */
   public ObAudioChapterData(ObAudioUserData userData, ChapterInfo chapterInfo, SyncPlanner planner) {
      this.userdata_id = userData.getId();
      this.chapter = planner.getChapter();
      this.url = chapterInfo.getUrl();
      this.title = planner.getTitle();
      this.duration = planner.getDuration();
      this.fileSize = planner.getFileSize();
      this.lastseen = 0;
      this.revision = chapterInfo.getRevision();

      String mkey = chapterInfo.getKey();
      byte[] bytes = new byte[0];
      // A null key or an encryption failure is caught here, leaving the empty array so the
      // non-null column can still be written.
      try {
         bytes = AppUtils2.encryptBytes(mkey.getBytes("UTF-8"), false);
      } catch (Exception e) {
         e.printStackTrace();
      }
      this.encryptedKey = bytes;

      // The file name is the last path segment without its query; for example,
      // .../book/ch01.mp3?sig=abc gives ch01.mp3.
      String[] mUrlSplit = this.url.split("/");
      String fileName = mUrlSplit[mUrlSplit.length - 1].split("\\?")[0];
      this.path = getPath("" + userData.getAudiobookId(), fileName);

      File f = new File(path);
      // File.length() is 0 for a missing file, so the row counts as downloaded only when the file
      // on disk reaches the expected size, or when fileSize is 0 or less.
      downloaded = f.length() >= fileSize;
   }

   /**
    * Same derivation as the planner constructor, but every value comes from the AudioChapter;
    * revision stays at its default 0.
    */
   public ObAudioChapterData(ObAudioUserData userData, AudioChapter audioChapter) {
      this.chapter = audioChapter.getNumber();
      this.url = audioChapter.getChapterUrl();
      this.userdata_id = userData.getId();
      this.title = audioChapter.getTitle();
      this.duration = audioChapter.getDuration();
      this.fileSize = audioChapter.getSize();
      this.lastseen = 0;

      String mkey = audioChapter.getMkey();
      byte[] bytes = new byte[0];
      try {
         bytes = AppUtils2.encryptBytes(mkey.getBytes("UTF-8"), false);
      } catch (Exception e) {
         e.printStackTrace();
      }
      this.encryptedKey = bytes;

      String[] mUrlSplit = this.url.split("/");
      String fileName = mUrlSplit[mUrlSplit.length - 1].split("\\?")[0];
      this.path = getPath("" + userData.getAudiobookId(), fileName);

      File f = new File(path);
      downloaded = f.length() >= fileSize;
   }

   /**
    * Decrypts the stored key back into the string AudioChapter expects; if decryption throws, the
    * bytes are used as stored.
    */
   public AudioChapter toObAudioChapter() {

      byte[] imgBuff = getEncryptedKey();
      try {
         imgBuff = AppUtils2.decryptBytes(imgBuff, false);
      } catch (Exception e) {
         e.printStackTrace();
      }
      AudioChapter audioChapter = new AudioChapter(getChapter(), getUrl(), new String(imgBuff));

      audioChapter.setTitle(getTitle());
      audioChapter.setDuration(getDuration());
      audioChapter.setSize(getFileSize());

      return audioChapter;
   }

   /**
    * Both revision and old_revision end up holding the given value, and the row is saved at once.
    */
   public void updateToNewRevision(int revision, Context context) {
      this.revision = revision;
      this.old_revision = this.revision;
      this.save(context);
   }

   /**
    * Marks this chapter as current and propagates its revision to every stored row pointing at the
    * same file. Paths are compared after cutting the storage root prefix, trimmed and
    * case-insensitively; for example, root /sdcard/app makes /sdcard/app/audio/7/ch01.mp3 compare
    * as /audio/7/ch01.mp3. Matching rows get lastseen reset to 0 and are saved through the
    * revision overload. This object is saved last, so for its own id its in-memory fields
    * overwrite the copy saved in the loop.
    */
   public void updateToNewRevision(Context context) {
      this.old_revision = this.revision;
      String full_path = new File(path).getAbsolutePath().replace(StorageManager.getRootDir().getAbsolutePath(), "");
      for (ObAudioChapterData cd : ObAudioChapterData.findAll(context)) {
         String fp = new File(cd.getPath()).getAbsolutePath().replace(StorageManager.getRootDir().getAbsolutePath(), "");
         if (fp.trim().equalsIgnoreCase(full_path.trim())) {
            cd.setLastseen(0);
            cd.updateToNewRevision(this.revision, context);
         }
      }
      this.save(context);
   }

   /**
    * Refreshes URL, revision, key and path from the server data, but does not recompute downloaded
    * and does not save, so the caller must call save. The owning user data is read again to
    * rebuild the path from its audiobook id.
    */
   public void update(ChapterInfo chapterInfo, Context context) {
      this.url = chapterInfo.getUrl();
      this.revision = chapterInfo.getRevision();

      String mkey = chapterInfo.getKey();
      byte[] bytes = new byte[0];
      try {
         bytes = AppUtils2.encryptBytes(mkey.getBytes("UTF-8"), false);
      } catch (Exception e) {
         e.printStackTrace();
      }
      this.encryptedKey = bytes;

      String[] mUrlSplit = this.url.split("/");
      String fileName = mUrlSplit[mUrlSplit.length - 1].split("\\?")[0];
      ObAudioUserData userData = ObAudioUserData.findById(getUserdataId(), context);
      this.path = getPath("" + userData.getAudiobookId(), fileName);
   }

   /**
    * Updates only the descriptive fields; nothing is saved here.
    */
   public void update(SyncPlanner planner) {
      this.title = planner.getTitle();
      this.duration = planner.getDuration();
      this.fileSize = planner.getFileSize();
   }

   /**
    * Combines both update overloads; as there, downloaded is not recomputed and nothing is saved.
    */
   public void update(ChapterInfo chapterInfo, SyncPlanner planner, Context context) {
      this.url = chapterInfo.getUrl();
      this.title = planner.getTitle();
      this.duration = planner.getDuration();
      this.fileSize = planner.getFileSize();
      this.revision = chapterInfo.getRevision();

      String mkey = chapterInfo.getKey();
      byte[] bytes = new byte[0];
      try {
         bytes = AppUtils2.encryptBytes(mkey.getBytes("UTF-8"), false);
      } catch (Exception e) {
         e.printStackTrace();
      }
      this.encryptedKey = bytes;

      String[] mUrlSplit = this.url.split("/");
      String fileName = mUrlSplit[mUrlSplit.length - 1].split("\\?")[0];
      ObAudioUserData userData = ObAudioUserData.findById(getUserdataId(), context);
      this.path = getPath("" + userData.getAudiobookId(), fileName);
   }

   private String getPath(String hostAudiobookId, String filename) {
      File f = new File(ContentFiles.getAudioDirectory(hostAudiobookId), filename);
      return f.getAbsolutePath();
   }

   public int getId() {
      return id;
   }

   public int getUserdataId() {
      return userdata_id;
   }

   public void setUserdataId(int userdata_id) {
      this.userdata_id = userdata_id;
   }

   public int getChapter() {
      return chapter;
   }

   public void setChapter(int chapter) {
      this.chapter = chapter;
   }

   public String getPath() {
      return path;
   }

   public void setPath(String path) {
      this.path = path;
   }

   /**
    * Returns the first row for this user data id and chapter number, or null when none matches or
    * the query fails.
    */
   public static ObAudioChapterData find(int userData, int chapter, Context context) {
      ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
      ObAudioChapterData chapterData = null;

      try {
         chapterData = manager.getHelper().getChapterDataDao().queryBuilder().where()
                 .eq(USERDATA_ID_FIELD_NAME, userData)
                 .and()
                 .eq(CHAPTER_FIELD_NAME, chapter)
                 .queryForFirst();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return chapterData;
   }

   /**
    * Relies on the stored downloaded flag; the file on disk is not checked.
    */
   public static List<ObAudioChapterData> findDownloadedAll(int userData, Context context) {
      ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
      List<ObAudioChapterData> chapterData = new ArrayList<ObAudioChapterData>();

      try {
         chapterData = manager.getHelper().getChapterDataDao().queryBuilder().where()
                 .eq(USERDATA_ID_FIELD_NAME, userData)
                 .and()
                 .eq(DOWNLOADED_FIELD_NAME, true)
                 .query();

      } catch (Exception e) {
         e.printStackTrace();
      }
      return chapterData;
   }

   public static List<ObAudioChapterData> findAll(int userData, Context context) {
      ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
      List<ObAudioChapterData> chapterData = new ArrayList<ObAudioChapterData>();

      try {
         chapterData = manager.getHelper().getChapterDataDao().queryBuilder().where()
                 .eq(USERDATA_ID_FIELD_NAME, userData)
                 .query();

      } catch (Exception e) {
         e.printStackTrace();
      }

      return chapterData;
   }

   /**
    * Matches the stored absolute path exactly, unlike the root-relative, case-insensitive
    * comparison in updateToNewRevision.
    */
   public static List<ObAudioChapterData> findAll(String path, Context context) {
      ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
      List<ObAudioChapterData> chapterData = new ArrayList<ObAudioChapterData>();

      try {
         chapterData = manager.getHelper().getChapterDataDao().queryBuilder().where()
                 .eq(PATH_FIELD_NAME, path)
                 .query();

      } catch (Exception e) {
         e.printStackTrace();
      }

      return chapterData;
   }

   public static List<ObAudioChapterData> findAll(Context context) {
      ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);
      List<ObAudioChapterData> data = new ArrayList<ObAudioChapterData>();

      try {
         data = manager.getHelper().getChapterDataDao().queryForAll();
      } catch (SQLException e) {
         e.printStackTrace();
      }

      return data;
   }

   public boolean delete(Context context) {
      boolean success = false;
      ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);

      try {
         manager.getHelper().getChapterDataDao().delete(this);
         success = true;
      } catch (Exception e) {
         e.printStackTrace();
      }

      return success;
   }

   /**
    * Exceptions are dropped here without logging, so a false result is the only sign of a failed
    * write.
    */
   public boolean save(Context context) {
      boolean success = false;
      ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);

      try {
         manager.getHelper().getChapterDataDao().createOrUpdate(this);
         success = true;
      } catch (Exception e) {
      }

      return success;
   }

   public String getUrl() {
      return url;
   }

   public void setUrl(String url) {
      this.url = url;
   }

   public boolean isDownloaded() {
      return downloaded;
   }

   public void setDownloaded(boolean downloaded) {
      this.downloaded = downloaded;
   }

   public byte[] getEncryptedKey() {
      return encryptedKey;
   }

   /**
    * Returns an empty string when decryption fails.
    */
   public String getStringEncryptedKey() {
      String key = "";
      try {
         byte[] bytes = AppUtils2.decryptBytes(encryptedKey, false);
         key = new String(bytes);
      } catch (Exception e) {
         e.printStackTrace();
      }
      return key;
   }

   public void setEncryptedKey(byte[] encryptedKey) {
      this.encryptedKey = encryptedKey;
   }

   /**
    * On failure the previous key bytes are kept.
    */
   public void setEncryptedKey(String key) {
      try {
         this.encryptedKey = AppUtils2.encryptBytes(key.getBytes("UTF-8"), false);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   public String getTitle() {
      return title;
   }

   public void setTitle(String title) {
      this.title = title;
   }

   public long getDuration() {
      return duration;
   }

   public void setDuration(long duration) {
      this.duration = duration;
   }

   public long getFileSize() {
      return fileSize;
   }

   public void setFileSize(long fileSize) {
      this.fileSize = fileSize;
   }

   public long getLastseen() {
      return lastseen;
   }

   public void setLastseen(long lastseen) {
      this.lastseen = lastseen;
   }

   public int getOldRevision() {
      return this.old_revision;
   }

   public void setOldRevision(int revision) {
      this.old_revision = revision;
   }

   public int getRevision() {
      return this.revision;
   }
}
