/*
 * Stores the last listening position, a chapter and a time, per user and audiobook in the
 * AudioLastseen table through ORMLite. Lookups by user and audiobook also remove duplicates so
 * callers get a single row back. Every read and write goes through the lastseen DAO of the
 * ObAudioDatabaseManager singleton, with failures printed and reported as null, empty lists or
 * false.
 */
package melnevex.lib.v3.audio.model;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import AppLog.Logger;

@DatabaseTable(tableName = "AudioLastseen")
public class ObAudioLastseen {

   /**
    * Column names for the query builder; they match the field names below.
    */
   public static final String AUDIO_ID_FIELD_NAME = "audiobook_id";
   public static final String USER_ID_FIELD_NAME = "user_id";

   @DatabaseField(allowGeneratedIdInsert = true, generatedId = true)
   private int id;

   @DatabaseField(canBeNull = false)
   private int audiobook_id;

   /**
    * chapter, time and user_id default to 0, so a new row saved without setters records position 0
    * for user 0.
    */
   @DatabaseField(canBeNull = false)
   private int chapter = 0;

   @DatabaseField(canBeNull = false)
   private long time = 0;

   @DatabaseField(canBeNull = false)
   private int user_id = 0;

   public ObAudioLastseen() {

   }

   public int getId() {
      return this.id;
   }

   public void setId(int id) {
      this.id = id;
   }

   public int getAudiobookId() {
      return this.audiobook_id;
   }

   public void setAudiobookId(int audiobook_id) {
      this.audiobook_id = audiobook_id;
   }

   public int getChapter() {
      return chapter;
   }

   public void setChapter(int chapter) {
      this.chapter = chapter;
   }

   public long getTime() {
      return this.time;
   }

   public void setTime(long time) {
      this.time = time;
   }

   public int getUserId() {
      return this.user_id;
   }

   public void setUserId(int userId) {
      this.user_id = userId;
   }


   public static ObAudioLastseen findById(int id, Context context) {
      ObAudioLastseen lastseen = null;
      ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);

      try {
         lastseen = manager.getHelper().getLastseenDao().queryForId(id);
      } catch (SQLException e) {
         e.printStackTrace();
      }

      return lastseen;
   }

   /**
    * Returns one row for the user and audiobook, or null when none exists or the query throws.
    * When several rows match, all but the last one in query order are deleted from the table; for
    * example, rows A, B and C leave only C, which is returned. A row whose delete fails is still
    * dropped from the list, so it stays in the table but is not returned.
    */
   public static ObAudioLastseen find(int userId, int audioId, Context context) {
      ObAudioLastseen lastseen = null;
      ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);

      try {
         List<ObAudioLastseen> lastseens = manager.getHelper().getLastseenDao()
                 .queryBuilder()
                 .where()
                 .eq(USER_ID_FIELD_NAME, userId)
                 .and()
                 .eq(AUDIO_ID_FIELD_NAME, audioId)
                 .query();
         Logger.log("Audio.Lastseen", "find lastseens "+lastseens.size());
         // Keep a single entry, deleting duplicate rows
         while (lastseens.size()>=1) {
            lastseen = lastseens.get(0);
            Logger.log("Audio.Lastseen", "find lastseen "+lastseen.getAudiobookId());
            if (lastseens.size()==1) {
               break;
            } else {
               lastseen.delete(context);
               lastseens.remove(0);
            }

         }
      } catch (SQLException e) {
         e.printStackTrace();
      }

      return lastseen;
   }

   public static List<ObAudioLastseen> findAll(Context context) {
      List<ObAudioLastseen> lastseens = new ArrayList<ObAudioLastseen>();
      ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);

      try {
         lastseens = manager.getHelper().getLastseenDao().queryForAll();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return lastseens;
   }

   public static List<ObAudioLastseen> findAll(int userId, Context context) {
      List<ObAudioLastseen> lastseens = new ArrayList<ObAudioLastseen>();
      ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);

      try {
         lastseens = manager.getHelper().getLastseenDao()
                 .queryBuilder()
                 .where()
                 .eq(USER_ID_FIELD_NAME, userId)
                 .query();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return lastseens;
   }

   /**
    * queryForFieldValues returns rows whose columns equal every entry of the map, keyed by column
    * name, for example {user_id: 5, audiobook_id: 12}.
    */
   public static List<ObAudioLastseen> findAll(Map<String, Object> match, Context context) {
      List<ObAudioLastseen> lastseens = new ArrayList<ObAudioLastseen>();
      ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);

      try {
         lastseens = manager.getHelper().getLastseenDao().queryForFieldValues(match);
      } catch (Exception e) {
         e.printStackTrace();
      }

      return lastseens;
   }

   /**
    * Deletes by this object's id, so an unsaved instance with id 0 matches no row yet still
    * returns true.
    */
   public boolean delete(Context context) {
      boolean success = false;
      ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);

      try {
         manager.getHelper().getLastseenDao().delete(ObAudioLastseen.this);
         success = true;
      } catch (Exception e) {
         e.printStackTrace();
      }

      return success;
   }

   /**
    * Inserts when no row has this id and updates otherwise; the generated id is set on insert, so
    * later saves update the same row.
    */
   public boolean save(Context context) {
      boolean success = false;
      ObAudioDatabaseManager manager = ObAudioDatabaseManager.getInstance(context);

      try {
         manager.getHelper().getLastseenDao().createOrUpdate(ObAudioLastseen.this);
         success = true;
      } catch (Exception e) {
         e.printStackTrace();
      }

      return success;
   }

}
