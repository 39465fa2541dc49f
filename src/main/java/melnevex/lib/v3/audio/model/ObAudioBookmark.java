/*
 * Persists audiobook bookmarks in the AudioBookmark table through ORMLite. Each row ties an
 * audiobook id and chapter to a time position and an optional description. The static finders and
 * the instance save and delete all go through the bookmark DAO of the helper held by the
 * ObAudioDatabaseManager singleton, so the first Context passed in fixes which database is used.
 * Database errors are printed and turned into null, an empty list or false rather than thrown.
 */
package melnevex.lib.v3.audio.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import AppLog.Logger;

@DatabaseTable(tableName = "AudioBookmark")
public class ObAudioBookmark {
   /**
    * Generated by the database on insert; allowGeneratedIdInsert also lets a row be created with
    * an id already set here.
    */
   @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
   private int bookmark_id;

   @DatabaseField(canBeNull = false)
   private int audiobook_id;

   @DatabaseField(canBeNull = false)
   private int chapter;

   @DatabaseField(canBeNull = false)
   private long time;

   /**
    * The only column of this table that may be null.
    */
   @DatabaseField
   private String description;


   public ObAudioBookmark() {
   }

   public ObAudioBookmark(int audiobook_id, int chapter, long time, String description) {
      this.audiobook_id = audiobook_id;
      this.chapter = chapter;
      this.time = time;
      this.description = description;
   }

   public int getAudiobookId() {
      return audiobook_id;
   }

   public void setAudiobookUd(int audiobook_id) {
      this.audiobook_id = audiobook_id;
   }

   public int getChapter() {
      return chapter;
   }

   public void setChapter(int chapter) {
      this.chapter = chapter;
   }

   public long getTime() {
      return time;
   }

   public void setTime(long time) {
      this.time = time;
   }

   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   public int getBookmarkId() {
      return this.bookmark_id;
   }

   public void setBookmarkId(int bookmark_id) {
      this.bookmark_id = bookmark_id;
   }

   /**
    * Returns null when no row has this id or when the query throws SQLException.
    */
   public static ObAudioBookmark findById(int bookmark_id, Context context) {
      ObAudioBookmark data = null;
      ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);

      try {
         data = manager.getHelper().getBookmarkDao().queryForId(bookmark_id);
      } catch (SQLException e) {
         e.printStackTrace();
      }
      return data;
   }

   public static List<ObAudioBookmark> findAll(Context context) {
      // Starts from an empty list so a failed query returns empty rather than null.
      List<ObAudioBookmark> bookmarks = new ArrayList<ObAudioBookmark>();
      ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);

      try {
         bookmarks = manager.getHelper().getBookmarkDao().queryForAll();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return bookmarks;
   }

   /**
    * Matches rows whose column named by field holds any value in list; for example, field
    * "chapter" with [1, 3] returns bookmarks in chapters 1 or 3. The list must hold at least one
    * element, because the log line reads list.get(0) outside the try, so an empty list throws to
    * the caller.
    */
   public static List<ObAudioBookmark> findAll(String field, List<?> list, Context context) {
      List<ObAudioBookmark> bookmarks = new ArrayList<ObAudioBookmark>();
      ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);

      Logger.log("Audio.Bookmark.Query", "Query : "+field+" = "+ list.get(0).toString());
      try {
         bookmarks = manager.getHelper().getBookmarkDao().queryBuilder()
                 .where()
                 .in(field, list)
                 .query();

         Logger.log("Audio.Bookmark.Query", "Query : "+field+", Got :"+bookmarks.size());
         for (ObAudioBookmark i :bookmarks) {
            Logger.log("Audio.Bookmark.Query", ""+i.getTime());
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return bookmarks;
   }

   public boolean delete(Context context) {
      boolean success = false;
      ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);

      try {
         manager.getHelper().getBookmarkDao().delete(this);
         success = true;
      } catch (Exception e) {
         e.printStackTrace();
      }

      return success;
   }

   /**
    * createOrUpdate inserts when no row has this bookmark_id and updates otherwise; true only
    * means the call did not throw.
    */
   public boolean save(Context context) {
      boolean success = false;
      ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);

      try {
         manager.getHelper().getBookmarkDao().createOrUpdate(this);
         success = true;
      } catch (Exception e) {
         e.printStackTrace();
      }

      return success;
   }

}
