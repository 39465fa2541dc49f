/*
 * Moves each brand's per-title folders into format-specific folders once, in a background job.
 * migrate returns at once if the brand's done flag is set. Otherwise runMigration walks the epub,
 * audio_books, magazine and books folders under the app directory. For each child folder it moves
 * two meta files, re-keys the pin and a boolean preference, and copies the folder's contents into
 * the format folder. The copyFailed array is written on the background thread and read in the
 * result callback, which sets the done flag only when no copy failed.
 */
package melnevex.lib.ookbeeme.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

import com.async.task.BackgroundJob;
import melnevex.lib.format.FileFormat;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppPrefs;
import melnevex.lib.v3.storage.AppSettings;
import melnevex.lib.v3.storage.BookFileUtils;
import melnevex.lib.v3.storage.StorageManager;

public class OneTimeMigration {

    /**
     * A prefs file of its own that holds only the done flags, one per brand.
     */
    private static final String PREFS_NAME = "ONE_TIME_OPERATION";


    private static SharedPreferences getPrefs(Context context) {
      return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static final String KEY_MANUAL_FORMAT_SUPPORT = "ONE_TIME_MANUAL_SET_SUPPORT_FORMAT_TO_LIBRARY_DATABASE";


    private static final String KEY_MULTIFORMAT_RESTRUCTURE = "ONE_TIME_MULTIFORMAT_SUPPORT_META_FOLDER_RESTRUCTING";
    /**
     * The done flag is the restructure key plus " | " plus BRAND_KEY, so each brand migrates once.
     * It is set only after runMigration returns with no copy error, so an interrupted or failed run repeats in full and every
     * step must tolerate running twice.
     */
    public static void migrate(final Context context, final String BRAND_KEY) {

        final String key = KEY_MULTIFORMAT_RESTRUCTURE.concat(" | ").concat(BRAND_KEY);
        if (getPrefs(context).getBoolean(key, false))
          return;

      // These paths are only checked for existence inside migrateFiles, so a brand lacking one
      // kind of folder just skips that kind.
      final File epubDir = new File(melnevex.lib.network.StorageManager.getAppDir(), BRAND_KEY + "/epub");
      final File magazineDir = new File(melnevex.lib.network.StorageManager.getAppDir(), BRAND_KEY + "/magazine");
      final File audioDir = new File(melnevex.lib.network.StorageManager.getAppDir(), BRAND_KEY + "/audio_books");
      final File booksDir = new File(melnevex.lib.network.StorageManager.getAppDir(), BRAND_KEY + "/books");
      // A one-element array, because the anonymous classes below can only capture effectively
      // final locals yet still need to set this value.
      final boolean[] copyFailed = {false};


        new BackgroundJob.BackgroundJobBuilder<Void>()
          .setTask(new BackgroundJob.BackgroundTask() {
              @Override
              public Object doInBackground() {
                return runMigration();
              }

              // The parameter shadows the outer magazineDir and receives any of the four folders;
              // each child's name is taken as the title id.
              private void migrateFiles(File magazineDir, FileFormat fileFormat, String brandKey) {
                if (!magazineDir. exists())
                  return;

                for (File shelfID : Arrays.asList(magazineDir.listFiles())) {
                  String id = shelfID.getName();
                  File format_dir = BookFileUtils.getFormatDir(fileFormat, id, brandKey);
                  // When bookmark files were moved, the pin and flags are re-keyed under IXVAVEL
                  // instead of the folder's own format.
                  boolean MultiFormat = moveMetaFiles(shelfID, BookFileUtils.getFormatDirCreating(FileFormat.IXVAVEL, id, brandKey, false));
                  if (MultiFormat){
                    migratePin(id, FileFormat.IXVAVEL);
                    clearPreference(context, id, FileFormat.IXVAVEL);
                  }else{
                    migratePin(id, fileFormat);
                    clearPreference(context, id, fileFormat);
                  }
                  // Meta files were moved out before this size check, so they are neither counted
                  // nor copied. The copy runs only while the target is smaller, so a rerun skips
                  // folders already copied in full. For example, a 10 MB source over a 4 MB
                  // partial target is copied again, overwriting same-named files. The source
                  // folder stays in place.
                  if (StorageManager.getInstance().getDirectorySize(format_dir) < StorageManager.getInstance().getDirectorySize(shelfID)) {
                    try {
                      FileUtils.copyDirectory(shelfID, format_dir);
                    } catch (IOException e) {
                      e.printStackTrace();
                      // A failed copy leaves the done flag unset, so the whole migration repeats
                      // on the next call.
                      copyFailed[0] = true;
                    }
                  }

                }
              }

              // Moves a true value stored under the bare id into AppPrefs as a flag for that id
              // and format, then removes the bare entry; a false value is simply removed. If
              // reading throws, for example because getBoolean meets a non-boolean value, the
              // entry is still removed.
              private void clearPreference(Context context, String preferenceKey, FileFormat fileFormat){
                if (context == null) {
                  context = AppConfig.getInstance().getAppContext();
                }

                if (!TextUtils.isEmpty(preferenceKey)) {
                  SharedPreferences preferences = AppSettings.getPreferences(context);
                  try {
                    if (preferences.contains(preferenceKey)) {
                      boolean sent = preferences.getBoolean(preferenceKey, false);
                      if (sent) {
                        AppPrefs.setBooleanFlag(context, preferenceKey, fileFormat, true);
                      }
                      preferences.edit().remove(preferenceKey).apply();
                    }
                  } catch (Exception e) {
                    e.printStackTrace();
                    // remove the entry even when reading it failed
                    if (preferences.contains(preferenceKey)) {
                      preferences.edit().remove(preferenceKey).apply();
                    }
                  }
                }
              }
              // Re-keys a pin from "key_user_storage_prefix_pin" plus id to
              // "key_user_storage_prefix_pin_" plus id, an underscore and the format's toString.
              // It sets the new key before clearing the old, and on a rerun the old key is no
              // longer pinned, so nothing changes.
              private void migratePin(String id, FileFormat fileFormat){
                String key = "key_user_storage_prefix_pin" + id;
                if (LibraryUtils.getInstance2().isPinned(key)) {
                  key = "key_user_storage_prefix_pin_" + id + "_" +fileFormat.toString();
                  LibraryUtils.getInstance2().setPinned(key, true);
                  key = "key_user_storage_prefix_pin" + id;
                  LibraryUtils.getInstance2().setPinned(key, false);
                }
              }

              // The magazine and books folders both map to PDF, so the same id in both lands in
              // the same format folder.
              public Void runMigration() {
                migrateFiles(epubDir, FileFormat.Epub, BRAND_KEY);
                migrateFiles(audioDir, FileFormat.Audio, BRAND_KEY);
                migrateFiles(magazineDir, FileFormat.PDF, BRAND_KEY);
                migrateFiles(booksDir, FileFormat.PDF, BRAND_KEY);

                return null;
              }

              // Copies grecent.txt and gbookmarks.json into toDir, deleting each source only after
              // its copy succeeds, and returns true if at least one of them was moved. toDir is
              // created only when one of those files is present.
              private boolean moveMetaFiles(File sourceDir, File toDir) {
                if (toDir == null || sourceDir == null || sourceDir.listFiles() == null || sourceDir.listFiles().length == 0)
                  return false;
                boolean move = false;
                File sourceFile;
                List<File> fileList = Arrays.asList(sourceDir.listFiles());
                for (File file : fileList) {
                  if( TextUtils.equals(file.getName(), "grecent.txt")) {
                    if (!toDir.exists()) {
                      toDir.mkdirs();
                    }
                    try {
                      sourceFile = file;
                      BookFileUtils.copyFile(sourceFile, new File(toDir, sourceFile.getName()));
                      BookFileUtils.deleteRecursively(sourceFile);
                      move = true;
                    } catch (IOException e) {
                      e.printStackTrace();
                    }

                  }
                  if( TextUtils.equals(file.getName(), "gbookmarks.json")) {
                    if (!toDir.exists()) {
                      toDir.mkdirs();
                    }
                    try {
                      sourceFile = file;
                      BookFileUtils.copyFile(sourceFile, new File(toDir, sourceFile.getName()));
                      BookFileUtils.deleteRecursively(sourceFile);
                      move = true;
                    } catch (IOException e) {
                      e.printStackTrace();
                    }
                  }
                }
                return move;
              }

            }
          )
          .setCallback(new BackgroundJob.ResultCallback<Void>() {
                @Override
                public void onResult(Void useless) {
                  // Failures in moveMetaFiles or in the preference steps are only logged and do
                  // not hold back the flag.
                  if (!copyFailed[0])
                    getPrefs(context).edit().putBoolean(key, true).apply();
                }
            }
          )
          .build()
          .start();
    }

}
