/*
 * Static helpers for an app that stores magazine and book issues on the device. They build
 * per-issue folders under the app directory from the issue's head code and code, map interactive
 * media file names to renamed files in per-kind subfolders, read streams into memory, and size and
 * decode images. They also report storage, network and memory state, share content through
 * intents, build per-user path strings and throttle repeated actions. getInteractiveFile and
 * hasInteractiveFile apply the same naming rule, so a file written to one's path is found by the
 * other. The static state is the shared number format and the time of the last allowed action.
 */
package melnevex.lib.v3.storage;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

import melnevex.lib.AppContext;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.data.MagazineInfo;
import melnevex.lib.v3.data.MagazineIssueInfo;

public class StorageUtils
{
   private static final int DEFAULT_TIMEOUT_MS = 2000;

   /**
    * Values for the type argument of getIssueDirectory: MAGAZINE_TYPE selects the magazine folder
    * and any other value selects the book folder.
    */
   public static final int BOOK_TYPE = 1;
   public static final int MAGAZINE_TYPE = 0;
   /**
    * Upper-case extensions, compared against the upper-cased extension of an interactive file
    * name.
    */
   public static final String JPG_EXTENSION = "JPG";
   public static final String PDF_EXTENSION = "PDF";
   public static final String MP4_EXTENSION = "MP4";
   public static final String MP3_EXTENSION = "MP3";
   public static final String MOV_EXTENSION = "MOV";
   public static final String AVI_EXTENSION = "AVI";
   public static final String PNG_EXTENSION = "PNG";
   /**
    * Appended after the dot of an interactive file's base name to form its stored name, for
    * example clip.mp4 is stored as clip.ob4.
    */
   public static final String JPG_FILE_PREFIX = "objp";
   public static final String PNG_FILE_PREFIX = "obpn";
   public static final String MP4_FILE_PREFIX = "ob4";
   public static final String MP3_FILE_PREFIX = "ob3";
   public static final String MOV_FILE_PREFIX = "obmo";
   public static final String AVI_FILE_PREFIX = "obav";
   public static final String PLATFORM_SUFFIX = "_android";
   public static final String INTERACTIVE_DIR = "interactive";
   public static final String VIDEO_DIR = "video";
   public static final String SOUND_DIR = "sound";
   public static final String IMAGE_DIR = "img";
   /**
    * Type ids read by getTypeName; ids 3 and 4 both name a newspaper.
    */
   public static final int NO_TYPE = 0;
   public static final int BOOK_TYPE_ID = 1;
   public static final int MAGAZINE_TYPE_ID = 2;
   public static final int NEWSPAPER_TYPE_ID = 3;
   public static final int NEWSPAPER_ALT_TYPE_ID = 4;
   public static final String ROOT_DIR_NAME = "melnevex/";
   /**
    * A decimal million, set in the static block below.
    */
   private static long BYTES_PER_MB;
   private static DecimalFormat SIZE_FORMAT = new DecimalFormat("#.#");
   private static int LOG_SEQUENCE = 1;
   /**
    * Set to -1 until allowAction first runs, then holds the elapsedRealtime of the last allowed
    * call.
    */
   private static long LAST_ACTION_TIME = -1L;
   private static String cachedString;

   static
   {
      BYTES_PER_MB = 1000000L;
   }

   /**
    * Maps a type id to its display name; NO_TYPE and any unknown id give the empty string.
    */
   public static String getTypeName(int typeId)
   {
      String name = "";
      if (typeId == BOOK_TYPE_ID)
         name = "Book";
      else if (typeId == MAGAZINE_TYPE_ID)
         name = "Magazine";
      else if (typeId == NEWSPAPER_TYPE_ID)
         name = "Newspaper";
      else if (typeId == NEWSPAPER_ALT_TYPE_ID)
         name = "Newspaper";
      return name;
   }

   public static byte[] readStream(InputStream input)
           throws IOException
   {
      return readStreamWithProgress(input, null);
   }

   /**
    * Reads the whole stream into memory in 1000-byte chunks and does not close the stream. A
    * listener gets the running total after each chunk, for example 1000, 2000, then 2500 for a
    * 2500-byte stream. onComplete is called only after the end is reached without an exception.
    */
   public static byte[] readStreamWithProgress(InputStream input, DownloadListener listener)
           throws IOException
   {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] chunk = new byte[1000];
      int count;
      if (listener == null)
      {
         while (true)
         {
            // The loop ends when read reports end of stream; it returns -1 there, since the
            // requested length is never zero.
            count = input.read(chunk, 0, chunk.length);
            if (count <= 0)
               break;
            output.write(chunk, 0, count);
         }
      }
      else
      {
         while (true)
         {
            count = input.read(chunk, 0, chunk.length);
            if (count <= 0)
               break;
            output.write(chunk, 0, count);
            listener.onProgress(output.size());
         }
         listener.onComplete();
      }
      byte[] bytes = output.toByteArray();
      output.close();
      return bytes;
   }

   public static void copyStreamWithProgress(FileOutputStream output, InputStream input, DownloadListener listener, boolean magazineKey)
           throws IOException
   {
   }

   public static byte[] loadFileBytes(File file, boolean magazineKey)
   {
      return loadFileBytesFiltered(file, false, magazineKey);
   }

   public static byte[] loadFileBytesFiltered(File file, boolean unencrypted, boolean magazineKey)
   {
      return null;
   }

   /**
    * Returns appDir/obmagazines/headCode/code for MAGAZINE_TYPE and appDir/obbooks/headCode/code
    * otherwise. Each level is created in turn because mkdir makes only the last folder of a path,
    * so a parent must exist before its child.
    */
   public static File getIssueDirectory(MagazineIssueInfo issue, int type)
   {
      File typeDir;
      if (type == MAGAZINE_TYPE)
         typeDir = new File(AppConfig.getInstance().getAppDirectory(), "obmagazines");
      else
         typeDir = new File(AppConfig.getInstance().getAppDirectory(), "obbooks");
      if (!typeDir.exists())
         typeDir.mkdir();
      File titleDir = new File(typeDir, issue.getHeadCode());
      if (!titleDir.exists())
         titleDir.mkdir();
      File issueDir = new File(titleDir, issue.getCode());
      if (!issueDir.exists())
         issueDir.mkdir();
      return issueDir;
   }

   /**
    * Checks for a stored interactive file without creating it, though it does create the
    * interactive folder. Take clip.avi: i is 5, the extension is AVI and the base name keeps the
    * dot, clip., so it looks for interactive/video/clip.obav. With no dot, i is 0, so the whole
    * name is the extension and the base name is empty. An extension outside the six known ones
    * gives false.
    */
   public static boolean hasInteractiveFile(File issueDir, String fileName)
   {
      File interactiveDir = new File(issueDir, INTERACTIVE_DIR);
      if (!interactiveDir.exists())
         interactiveDir.mkdir();
      int i = 1 + fileName.lastIndexOf('.');
      String extension = fileName.substring(i).toUpperCase();
      String baseName = fileName.substring(0, i);
      if (extension.equals(AVI_EXTENSION))
      {
         String name = baseName + AVI_FILE_PREFIX;
         File dir = new File(interactiveDir, VIDEO_DIR);
         if (new File(dir, name).exists())
            return true;
      }
      else if (extension.equals(JPG_EXTENSION))
      {
         String name = baseName + JPG_FILE_PREFIX;
         File dir = new File(interactiveDir, IMAGE_DIR);
         if (new File(dir, name).exists())
            return true;
      }
      else if (extension.equals(PNG_EXTENSION))
      {
         String name = baseName + PNG_FILE_PREFIX;
         File dir = new File(interactiveDir, IMAGE_DIR);
         if (new File(dir, name).exists())
            return true;
      }
      else if (extension.equals(MP4_EXTENSION))
      {
         String name = baseName + MP4_FILE_PREFIX;
         File dir = new File(interactiveDir, VIDEO_DIR);
         if (new File(dir, name).exists())
            return true;
      }
      else if (extension.equals(MOV_EXTENSION))
      {
         String name = baseName + MOV_FILE_PREFIX;
         File dir = new File(interactiveDir, VIDEO_DIR);
         if (new File(dir, name).exists())
            return true;
      }
      else if (extension.equals(MP3_EXTENSION))
      {
         String name = baseName + MP3_FILE_PREFIX;
         File dir = new File(interactiveDir, SOUND_DIR);
         if (new File(dir, name).exists())
            return true;
      }
      return false;
   }

   /**
    * Builds the stored path of an interactive file with the same rule as hasInteractiveFile,
    * creating the interactive folder and the kind subfolder. The file itself is not created. For
    * an unknown extension it returns the interactive folder itself rather than a file in it.
    */
   public static File getInteractiveFile(File issueDir, String fileName, int folderNumber)
   {
      File file = new File(issueDir, INTERACTIVE_DIR);
      if (!file.exists())
         file.mkdir();
      // The int argument is ignored, as in AppUtils2.getDownloadFile, so a file lands where
      // hasInteractiveFile and the readers look for it, for example interactive/video/clip.ob4.
      File folder = file;
      int i = 1 + fileName.lastIndexOf('.');
      String extension = fileName.substring(i).toUpperCase();
      String baseName = fileName.substring(0, i);
      if (extension.equals(AVI_EXTENSION))
      {
         File dir = new File(folder, VIDEO_DIR);
         if (!dir.exists())
            dir.mkdir();
         String name = baseName + AVI_FILE_PREFIX;
         file = new File(dir, name);
      }
      else if (extension.equals(JPG_EXTENSION))
      {
         File dir = new File(folder, IMAGE_DIR);
         if (!dir.exists())
            dir.mkdir();
         String name = baseName + JPG_FILE_PREFIX;
         file = new File(dir, name);
      }
      else if (extension.equals(PNG_EXTENSION))
      {
         File dir = new File(folder, IMAGE_DIR);
         if (!dir.exists())
            dir.mkdir();
         String name = baseName + PNG_FILE_PREFIX;
         file = new File(dir, name);
      }
      else if (extension.equals(MP4_EXTENSION))
      {
         File dir = new File(folder, VIDEO_DIR);
         if (!dir.exists())
            dir.mkdir();
         String name = baseName + MP4_FILE_PREFIX;
         file = new File(dir, name);
      }
      else if (extension.equals(MOV_EXTENSION))
      {
         File dir = new File(folder, VIDEO_DIR);
         if (!dir.exists())
            dir.mkdir();
         String name = baseName + MOV_FILE_PREFIX;
         file = new File(dir, name);
      }
      else if (extension.equals(MP3_EXTENSION))
      {
         File dir = new File(folder, SOUND_DIR);
         if (!dir.exists())
            dir.mkdir();
         String name = baseName + MP3_FILE_PREFIX;
         file = new File(dir, name);
      }
      return file;
   }

   /**
    * Scales the source to fit one fixed target side, keeping the aspect ratio with integer
    * division, which truncates. The divisor side of the source must not be zero.
    */
   public static int[] computeScaledSize(int srcWidth, int srcHeight, int targetWidth, int targetHeight, boolean fixWidth)
   {
      int[] size = new int[2];
      if (fixWidth)
      {
         size[0] = targetWidth;
         size[1] = (size[0] * srcHeight / srcWidth);
      }
      else
      {
         size[1] = targetHeight;
         size[0] = (size[1] * srcWidth / srcHeight);
      }
      return size;
   }

   /**
    * Fixes the width when the source is relatively wider than the target, otherwise the height.
    * For a 1600x900 source into 800x800, 1600*800 > 900*800, so the width is fixed at 800 and the
    * height is 800*900/1600 = 450.
    */
   public static int[] computeFitSize(int srcWidth, int srcHeight, int targetWidth, int targetHeight)
   {
      return computeScaledSize(srcWidth, srcHeight, targetWidth, targetHeight, isWiderThanTarget(srcWidth, srcHeight, targetWidth, targetHeight));
   }

   /**
    * Compares the aspect ratios by cross-multiplying, which avoids division and zero divisors but
    * can overflow int for very large sides.
    */
   public static boolean isWiderThanTarget(int srcWidth, int srcHeight, int targetWidth, int targetHeight)
   {
      return srcWidth * targetHeight > srcHeight * targetWidth;
   }

   /**
    * True for a string of at least ten characters that starts with 0.
    */
   public static boolean isLocalPhoneNumber(String number)
   {
      return (number != null) && (number.length() >= 10) && (number.subSequence(0, 1).equals("0"));
   }

   public static boolean isMobileNetwork(Context context)
   {
      NetworkInfo networkInfo = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
      // No active network yields false.
      return networkInfo == null ? false : networkInfo.getType() == ConnectivityManager.TYPE_MOBILE;
   }

   /**
    * Converts to whole megabytes with long division, which truncates, then to gigabytes as a
    * double. For example, 4096-byte blocks times 2,000,000 blocks is 8,192,000,000 bytes, which
    * gives 7812 MB and then 7.62890625 GB.
    */
   public static double getTotalStorageGb(String path)
   {
      StatFs stat = new StatFs(path);
      int blockCount = stat.getBlockCount();
      return (long) stat.getBlockSize() * blockCount / 1048576 / 1024.0D;
   }

   /**
    * Counts only the blocks available to the app, then formats the byte total as a locale-aware
    * size string through Formatter.
    */
   public static String getAvailableStorage(String path, Context context)
   {
      StatFs stat = new StatFs(path);
      long blockSize = stat.getBlockSize();
      return Formatter.formatFileSize(context, stat.getAvailableBlocks() * blockSize);
   }

   public static String getTotalStorage(String path, Context context)
   {
      StatFs stat = new StatFs(path);
      long blockSize = stat.getBlockSize();
      return Formatter.formatFileSize(context, stat.getBlockCount() * blockSize);
   }

   /**
    * Returns a new array with the same length as values and every element null; context is not
    * read.
    */
   public static String[] emptyArrayOf(String[] values, Context context)
   {
      return new String[values.length];
   }

   public static boolean isSupported()
   {
      return true;
   }

   public static boolean hasValidCache(File file)
   {
      return false;
   }

   public static String findValue(String paramString1, String paramString2)
   {
      return null;
   }

   /**
    * Uses a download count of zero to choose the magazine tree and any other count for the book
    * tree, then creates appDir/type/epub/headCode/code one level at a time.
    */
   public static File getEpubDirectory(MagazineIssueInfo issue)
   {
      String typeDirName = issue.getDownloadCount() == 0 ? "obmagazines" : "obbooks";
      File typeDir = new File(AppConfig.getInstance().getAppDirectory(), typeDirName);
      if (!typeDir.exists())
         typeDir.mkdir();
      File epubDir = new File(typeDir, "epub");
      if (!epubDir.exists())
         epubDir.mkdir();
      File titleDir = new File(epubDir, issue.getHeadCode());
      if (!titleDir.exists())
         titleDir.mkdir();
      File issueDir = new File(titleDir, issue.getCode());
      if (!issueDir.exists())
         issueDir.mkdir();
      return issueDir;
   }

   public static void shareText(Context context, String text)
   {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, text);
      // The chooser lets the user pick the receiving app; the text goes in EXTRA_TEXT.
      context.startActivity(Intent.createChooser(intent, "Your Chooser Title"));
   }

   public static void shareImage(Activity activity, Uri imageUri)
   {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("image/*");
      intent.putExtra(Intent.EXTRA_STREAM, imageUri);
      // The activity gets the result in onActivityResult with request code 14.
      activity.startActivityForResult(Intent.createChooser(intent, "Choose Application"), 14);
   }

   /**
    * Builds the path only and creates no folders; a zero download count selects magazine, any
    * other count selects books.
    */
   private static File getIssueStorageFolder(MagazineIssueInfo issue)
   {
      return issue.getDownloadCount() == 0
              ? new File(AppConfig.getInstance().getAppDirectory(), "magazine/" + issue.getHeadCode() + "/" + issue.getCode())
              : new File(AppConfig.getInstance().getAppDirectory(), "books/" + issue.getHeadCode() + "/" + issue.getCode());
   }

   /**
    * Same choice as getIssueStorageFolder, but under a given root and with the ob-prefixed folder
    * names; no folders are created.
    */
   private static File getIssueFolderIn(File root, MagazineIssueInfo issue)
   {
      return issue.getDownloadCount() == 0
              ? new File(root, "obmagazines/" + issue.getHeadCode() + "/" + issue.getCode())
              : new File(root, "obbooks/" + issue.getHeadCode() + "/" + issue.getCode());
   }

   public static void prepareIssueDirectory(MagazineIssueInfo issue)
   {
   }

   // Clears the folder while keeping its cover image.
   private static void refreshCoverImage(File folder)
   {
      // The cover is copied to appDir/temp before the folder is deleted and copied back after it
      // is recreated. That copy stays in temp and is overwritten on the next call.
      File cover = new File(folder, "Cover.JPEG");
      File savedCover = null;
      try
      {
         if (cover.exists())
         {
            FileInputStream input = new FileInputStream(cover);
            File tempDir = new File(AppConfig.getInstance().getAppDirectory(), "temp");
            if (!tempDir.exists())
               tempDir.mkdir();
            savedCover = new File(tempDir, "Cover.JPEG");
            FileOutputStream output = new FileOutputStream(savedCover);
            copyStream(input, output);
            input.close();
            output.close();
            output.flush();
         }
         // This line is reached only after the cover was saved, because an IOException during the
         // copy jumps to the catch and skips the delete.
         deleteRecursively(folder);
         // Only the folder itself is recreated, so its parent must still exist.
         folder.mkdir();
         if (savedCover != null)
         {
            FileInputStream restoreInput = new FileInputStream(savedCover);
            FileOutputStream restoreOutput = new FileOutputStream(cover);
            copyStream(restoreInput, restoreOutput);
            restoreInput.close();
            restoreOutput.close();
            restoreOutput.flush();
         }
      }
      catch (FileNotFoundException e)
      {
         e.printStackTrace();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
   }

   /**
    * Deletes children first because File.delete does not remove a directory that still holds
    * files.
    */
   public static void deleteRecursively(File file)
   {
      if (file.isDirectory())
      {
         File[] children = file.listFiles();
         int i = children.length;
         for (int j = 0; j < i; j++)
            deleteRecursively(children[j]);
      }
      file.delete();
   }

   /**
    * Returns dataDir/subPath/magazine/code or dataDir/subPath/books/code, creating the base and
    * issue folders when they are missing.
    */
   public static File getIssueFolder(MagazineIssueInfo issue, String subPath)
   {
      File baseDir = getBaseDirectory(issue, subPath);
      File issueDir = new File(baseDir, issue.getCode());
      if (!issueDir.exists())
         issueDir.mkdir();
      return issueDir;
   }

   private static File getBaseDirectory(MagazineIssueInfo issue, String subPath)
   {
      File dir;
      if (issue.getDownloadCount() == 0)
         dir = new File(AppConfig.getInstance().getDataDirectory(), subPath + "/magazine");
      else
         dir = new File(AppConfig.getInstance().getDataDirectory(), subPath + "/books");
      // mkdir makes only the last level, so dataDir/subPath must already exist for this folder to
      // be created.
      if (!dir.exists())
         dir.mkdir();
      return dir;
   }

   /**
    * Copies until read returns -1 and leaves both streams open; the caller closes them.
    */
   private static void copyStream(InputStream input, OutputStream output)
           throws IOException
   {
      byte[] buffer = new byte[1024];
      while (true)
      {
         int count = input.read(buffer);
         if (count == -1)
            break;
         output.write(buffer, 0, count);
      }
   }

   /**
    * Overwrites target with the bytes of source and closes both streams, except when an exception
    * is thrown.
    */
   private static void copyFile(File source, File target)
           throws IOException
   {
      FileInputStream input = new FileInputStream(source);
      FileOutputStream output = new FileOutputStream(target);
      copyStream(input, output);
      input.close();
      output.close();
   }

   /**
    * Appends without clearing the file first.
    */
   public static void writeToLogFile(String name, String line)
   {
      appendLogFile(name, line, false);
   }

   /**
    * Writes name.txt at the root of external storage. When restart is true the file is deleted
    * first, so the line becomes its only content. Otherwise the FileWriter opened in append mode
    * adds the line and a newline after the existing text. Errors are printed and not thrown.
    */
   public static void appendLogFile(String name, String line, boolean restart)
   {
      File logFile = new File(Environment.getExternalStorageDirectory(), name + ".txt");
      if (restart)
         logFile.delete();
      if (!logFile.exists())
      {
         try
         {
            logFile.createNewFile();
         }
         catch (IOException e)
         {
            e.printStackTrace();
         }
      }
      try
      {
         BufferedWriter writer = new BufferedWriter(new FileWriter(logFile, true));
         writer.append(line);
         writer.newLine();
         writer.close();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
   }

   public static void showToast(Context context, String text)
   {
      Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
   }

   public static void showToastResource(Context context, int textId)
   {
      Toast.makeText(context, textId, Toast.LENGTH_SHORT).show();
   }

   public static boolean isMemoryAvailable(Context context, long bytes)
   {
      return checkMemoryAvailable(context, bytes, true);
   }

   public static boolean checkMemoryAvailable(Context context, long bytes, boolean showMessage)
   {
      return false;
   }

   public static Bitmap decodeScaledBitmap(Context context, String path, int targetWidth, int targetHeight)
   {
      return decodeScaledBitmapWithSampling(context, path, targetWidth, targetHeight, false);
   }

   /**
    * Unless fullSize is set, a bounds-only decode first reads the image's size without loading its
    * pixels. For a 2000x1500 image into 500x500, the sample size is min(4, 3) = 3. The targets
    * must be nonzero, since they are divisors. With fullSize the image is decoded at sample size
    * 1.
    */
   public static Bitmap decodeScaledBitmapWithSampling(Context context, String path, int targetWidth, int targetHeight, boolean fullSize)
   {
      int sampleSize;
      if (!fullSize)
      {
         BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
         boundsOptions.inJustDecodeBounds = true;
         boundsOptions.inScaled = true;
         BitmapFactory.decodeFile(path, boundsOptions);
         int width = boundsOptions.outWidth;
         int height = boundsOptions.outHeight;
         sampleSize = Math.min(width / targetWidth, height / targetHeight);
         // Estimates the bitmap at two bytes per pixel, the size of an RGB_565 pixel; when
         // checkMemoryAvailable reports true for that many bytes, the sample size is set to 8.
         if (checkMemoryAvailable(context, width * height * 2, true))
            sampleSize = 8;
      }
      else
      {
         sampleSize = 1;
      }
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inSampleSize = sampleSize;
      options.inScaled = false;
      options.inPurgeable = true;
      // RGB_565 has no alpha and uses half the memory of ARGB_8888.
      options.inPreferredConfig = Bitmap.Config.RGB_565;
      return BitmapFactory.decodeFile(path, options);
   }

   public static boolean fileExists(String path)
   {
      // A null path gives false.
      return (path != null) && (new File(path).exists());
   }

   public static boolean isIssueChunkValid(MagazineIssueInfo issue, byte[] data, int paramInt1)
   {
      return false;
   }

   public static boolean isMagazineDataValid(MagazineInfo magazine, byte[] data)
   {
      return false;
   }

   public static String findFilePath(String paramString)
   {
      return null;
   }

   /**
    * Shows the native heap size and allocation in a toast. It then builds a report from Debug,
    * Runtime, ActivityManager.MemoryInfo and Debug.MemoryInfo values and logs it under the tag
    * MemInfo, passing most values through formatMegabytes.
    */
   private static void logMemoryInfo(Activity activity)
   {
      Toast.makeText(activity, "nativeHelp =   " + formatMegabytes(Debug.getNativeHeapSize()) + "nativeAllocSize = " + formatMegabytes(Debug.getNativeHeapAllocatedSize()), Toast.LENGTH_SHORT).show();
      String report = "================================= MemInfo" + LOG_SEQUENCE + " =====================";
      report += "\nLoadedClassCount=" + formatMegabytes(Debug.getLoadedClassCount());
      report += "\nGlobalAllocSize=" + formatMegabytes(Debug.getGlobalAllocSize());
      report += "\nGlobalFreedSize=" + formatMegabytes(Debug.getGlobalFreedSize());
      report += "\nGlobalExternalAllocSize=" + formatMegabytes(Debug.getGlobalExternalAllocSize());
      report += "\nGlobalExternalFreedSize=" + formatMegabytes(Debug.getGlobalExternalFreedSize());
      report += "\nNativeHeapSize=" + formatMegabytes(Debug.getNativeHeapSize());
      report += "\nNativeHeapFree=" + formatMegabytes(Debug.getNativeHeapFreeSize());
      report += "\nNativeHeapAllocSize=" + formatMegabytes(Debug.getNativeHeapAllocatedSize());
      report += "\nThreadAllocSize=" + formatMegabytes(Debug.getThreadAllocSize());
      report += "\ntotalMemory()=" + formatMegabytes(Runtime.getRuntime().totalMemory());
      report += "\nmaxMemory()=" + formatMegabytes(Runtime.getRuntime().maxMemory());
      report += "\nfreeMemory()=" + formatMegabytes(Runtime.getRuntime().freeMemory());
      ActivityManager.MemoryInfo appMemory = new ActivityManager.MemoryInfo();
      ((ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(appMemory);
      report += "\napp.mi.availMem=" + formatMegabytes(appMemory.availMem);
      report += "\napp.mi.threshold=" + formatMegabytes(appMemory.threshold);
      report += "\napp.mi.lowMemory=" + appMemory.lowMemory;
      Debug.MemoryInfo debugMemory = new Debug.MemoryInfo();
      Debug.getMemoryInfo(debugMemory);
      report += "\ndbg.mi.dalvikPrivateDirty=" + formatMegabytes(debugMemory.dalvikPrivateDirty);
      report += "\ndbg.mi.dalvikPss=" + formatMegabytes(debugMemory.dalvikPss);
      report += "\ndbg.mi.dalvikSharedDirty=" + formatMegabytes(debugMemory.dalvikSharedDirty);
      report += "\ndbg.mi.nativePrivateDirty=" + formatMegabytes(debugMemory.nativePrivateDirty);
      report += "\ndbg.mi.nativePss=" + formatMegabytes(debugMemory.nativePss);
      report += "\ndbg.mi.nativeSharedDirty=" + formatMegabytes(debugMemory.nativeSharedDirty);
      report += "\ndbg.mi.otherPrivateDirty=" + formatMegabytes(debugMemory.otherPrivateDirty);
      report += "\ndbg.mi.otherPss" + formatMegabytes(debugMemory.otherPss);
      AppLog.Logger.log("MemInfo", report + "\ndbg.mi.otherSharedDirty=" + formatMegabytes(debugMemory.otherSharedDirty));
   }

   /**
    * Adds a wrap-content button over the activity's content that runs logMemoryInfo on each click.
    * The activity parameter is final so the anonymous listener can capture it.
    */
   private static void addMemoryLogButton(final Activity activity)
   {
      Button button = new Button(activity);
      button.setText("Log MemInfo");
      button.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            StorageUtils.logMemoryInfo(activity);
         }
      });
      activity.addContentView(button, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
   }

   /**
    * Formats with at most one decimal and no trailing zero, so 1572864 gives "1.5 Mb" and 1048576
    * gives "1 Mb". SIZE_FORMAT is one shared instance for every call.
    */
   public static final String formatMegabytes(long bytes)
   {
      // The divisor is 2^20, not BYTES_PER_MB.
      return SIZE_FORMAT.format(bytes / 1048576.0) + " Mb";
   }

   /**
    * A null context falls back to the application context held by AppConfig, and gives false if
    * that is null too. Any active network counts, whatever its type.
    */
   public static boolean isNetworkAvailable(Context context)
   {
      if (context == null)
      {
         context = AppConfig.getInstance().getAppContext();
         if (context == null)
            return false;
      }
      return ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
   }

   // A download may start (or be queued again) only while a network is there.
   public static boolean canDownload(Context context)
   {
      return isNetworkAvailable(context);
   }

   /**
    * Capitalizes the first letter of the brand, so brand acme with model X1 gives "Acme X1". An
    * empty or null brand throws inside the try and is left as it was.
    */
   public static String getDeviceName()
   {
      String brand = Build.BRAND;
      try
      {
         brand = Character.toString(brand.charAt(0)).toUpperCase() + brand.substring(1);
      }
      catch (Exception e)
      {
         // keep the brand as reported
      }
      return brand + " " + Build.MODEL;
   }

   public static String getDevaPath()
   {
      return "deva/" + StorageManager.storageLabel;
   }

   /**
    * Reads the user key through the session's user and profile without null checks, so a user must
    * be present.
    */
   public static String getMePath()
   {
      return "me/" + UserManager.getInstance().getSession().getUser().getProfile().getUserKey();
   }

   /**
    * The concatenation turns the id into a string.
    */
   public static String getUserIdentifier()
   {
      String userId = "" + UserManager.getInstance().getSession().getUser().getProfile().getUserId();
      return userId == null ? "" : userId;
   }

   /**
    * A registered session gives the bare user identifier; otherwise the deva path is used.
    */
   public static String getCurrentPath()
   {
      return UserManager.getInstance().getSession().isRegistered() ? getUserIdentifier() : getDevaPath();
   }

   /**
    * A logged-in session gives the prefix followed by its user key; otherwise prefix is not used
    * and the deva path is returned.
    */
   public static String getPathWithSuffix(String prefix)
   {
      return AppContext.getInstance().getSession().isLoggedIn() ? prefix + AppContext.getInstance().getSession().getUserKey() : getDevaPath();
   }

   // Returns false when called again within one second of the last allowed call.
   public static boolean allowAction()
   {
      // The first call always passes and records the time. A rejected call does not move the
      // recorded time, so for calls at 0, 600 and 1200 ms the first and third pass and the second
      // is rejected. elapsedRealtime keeps counting through wall-clock changes, so setting the
      // clock does not reset the window.
      boolean allowed = true;
      if (LAST_ACTION_TIME == -1L)
         LAST_ACTION_TIME = SystemClock.elapsedRealtime();
      else if (SystemClock.elapsedRealtime() - LAST_ACTION_TIME < 1000L)
         allowed = false;
      else
         LAST_ACTION_TIME = SystemClock.elapsedRealtime();
      return allowed;
   }
}
