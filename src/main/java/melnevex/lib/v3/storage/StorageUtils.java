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

   public static final int BOOK_TYPE = 1;
   public static final int MAGAZINE_TYPE = 0;
   public static final String JPG_EXTENSION = "JPG";
   public static final String PDF_EXTENSION = "PDF";
   public static final String MP4_EXTENSION = "MP4";
   public static final String MP3_EXTENSION = "MP3";
   public static final String MOV_EXTENSION = "MOV";
   public static final String AVI_EXTENSION = "AVI";
   public static final String PNG_EXTENSION = "PNG";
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
   public static final int NO_TYPE = 0;
   public static final int BOOK_TYPE_ID = 1;
   public static final int MAGAZINE_TYPE_ID = 2;
   public static final int NEWSPAPER_TYPE_ID = 3;
   public static final int NEWSPAPER_ALT_TYPE_ID = 4;
   public static final String ROOT_DIR_NAME = "melnevex/";
   private static long BYTES_PER_MB;
   private static DecimalFormat SIZE_FORMAT = new DecimalFormat("#.#");
   private static int LOG_SEQUENCE = 1;
   private static long LAST_ACTION_TIME = -1L;
   private static String cachedString;

   static
   {
      // This is the decimal megabyte, 10^6 bytes.
      BYTES_PER_MB = 1000000L;
   }

   public static String getTypeName(int paramInt)
   {
      // 3 and 4 both map to "Newspaper". 0 and any unknown id give the empty string.
      String str = "";
      if (paramInt == 1)
         str = "Book";
      else if (paramInt == 2)
         str = "Magazine";
      else if (paramInt == 3)
         str = "Newspaper";
      else if (paramInt == 4)
         str = "Newspaper";
      return str;
   }

   public static byte[] readStream(InputStream paramInputStream)
           throws IOException
   {
      return readStreamWithProgress(paramInputStream, null);
   }

   public static byte[] readStreamWithProgress(InputStream paramInputStream, DownloadListener paramDownloadListener)
           throws IOException
   {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      // Data is read in 1000-byte chunks. The loop ends on any read of 0 or less, not only at -1.
      byte[] arrayOfByte = new byte[1000];
      int i;
      if (paramDownloadListener == null)
      {
         while (true)
         {
            i = paramInputStream.read(arrayOfByte, 0, arrayOfByte.length);
            if (i <= 0)
               break;
            localByteArrayOutputStream.write(arrayOfByte, 0, i);
         }
      }
      else
      {
         while (true)
         {
            i = paramInputStream.read(arrayOfByte, 0, arrayOfByte.length);
            if (i <= 0)
               break;
            localByteArrayOutputStream.write(arrayOfByte, 0, i);
            // The listener receives the running total of bytes read, not the size of the chunk.
            paramDownloadListener.onProgress(localByteArrayOutputStream.size());
         }
         // onComplete is called only after the stream ends normally. An IOException skips it. The
         // input stream is left open for the caller.
         paramDownloadListener.onComplete();
      }
      byte[] arrayOfByte2 = localByteArrayOutputStream.toByteArray();
      localByteArrayOutputStream.close();
      return arrayOfByte2;
   }

   public static void copyStreamWithProgress(FileOutputStream paramFileOutputStream, InputStream paramInputStream, DownloadListener paramDownloadListener, boolean paramBoolean)
           throws IOException
   {
   }

   public static byte[] loadFileBytes(File paramFile, boolean paramBoolean)
   {
      return loadFileBytesFiltered(paramFile, false, paramBoolean);
   }

   public static byte[] loadFileBytesFiltered(File paramFile, boolean paramBoolean1, boolean paramBoolean2)
   {
      return null;
   }

   public static File getIssueDirectory(MagazineIssueInfo paramMagazineIssueInfo, int paramInt)
   {
      File localFile1;
      if (paramInt == 0)
         localFile1 = new File(AppConfig.getInstance().getAppDirectory(), "obmagazines");
      else
         localFile1 = new File(AppConfig.getInstance().getAppDirectory(), "obbooks");
      // mkdir creates only one level, so each level is made parent first. A failed mkdir is
      // ignored. An argument of 0 selects obmagazines and any other value selects obbooks.
      if (!localFile1.exists())
         localFile1.mkdir();
      File localFile2 = new File(localFile1, paramMagazineIssueInfo.getHeadCode());
      if (!localFile2.exists())
         localFile2.mkdir();
      File localFile3 = new File(localFile2, paramMagazineIssueInfo.getCode());
      if (!localFile3.exists())
         localFile3.mkdir();
      return localFile3;
   }

   public static boolean hasInteractiveFile(File paramFile, String paramString)
   {
      boolean flag = true;
      // Checking also creates the "interactive" directory as a side effect.
      File localFile1 = new File(paramFile, "interactive");
      if (!localFile1.exists())
         localFile1.mkdir();
      // i is the index just past the last dot. With no dot, lastIndexOf gives -1, so i is 0: the
      // whole name is treated as the extension and the base is empty. The base keeps its trailing
      // dot, so "clip.mp4" is looked up as "clip.ob4".
      int i = 1 + paramString.lastIndexOf('.');
      // Upper-casing makes the extension match case-insensitive. Any extension not listed below
      // returns false.
      String str1 = paramString.substring(i).toUpperCase();
      String str2 = paramString.substring(0, i);
      if (str1.equals("AVI"))
      {
         String str8 = str2 + "obav";
         File localFile8 = new File(localFile1, "video");
         if (new File(localFile8, str8).exists())
            return flag;
      }
      else if (str1.equals("JPG"))
      {
         String str6 = str2 + "objp";
         File localFile6 = new File(localFile1, "img");
         if (new File(localFile6, str6).exists())
            return flag;
      }
      else if (str1.equals("PNG"))
      {
         String str5 = str2 + "obpn";
         File localFile5 = new File(localFile1, "img");
         if (new File(localFile5, str5).exists())
            return flag;
      }
      else if (str1.equals("MP4"))
      {
         String str4 = str2 + "ob4";
         File localFile4 = new File(localFile1, "video");
         if (new File(localFile4, str4).exists())
            return flag;
      }
      else if (str1.equals("MOV"))
      {
         String str7 = str2 + "obmo";
         File localFile7 = new File(localFile1, "video");
         if (new File(localFile7, str7).exists())
            return flag;
      }
      else if (str1.equals("MP3"))
      {
         String str3 = str2 + "ob3";
         File localFile3 = new File(localFile1, "sound");
         if (new File(localFile3, str3).exists())
            return flag;
      }
      return false;
   }

   public static File getInteractiveFile(File paramFile, String paramString, int paramInt)
   {
      File localFile1 = new File(paramFile, "interactive");
      if (!localFile1.exists())
         localFile1.mkdir();
      // Files are grouped under a subfolder named by the decimal value of the int argument, for
      // example interactive/3/video/clip.ob4.
      File localFile2 = new File(localFile1, Integer.toString(paramInt));
      if (!localFile2.exists())
         localFile2.mkdir();
      int i = 1 + paramString.lastIndexOf('.');
      String str1 = paramString.substring(i).toUpperCase();
      String str2 = paramString.substring(0, i);
      if (str1.equals("AVI"))
      {
         File localFile9 = new File(localFile2, "video");
         if (!localFile9.exists())
            localFile9.mkdir();
         String str10 = str2 + "obav";
         localFile1 = new File(localFile9, str10);
      }
      else if (str1.equals("JPG"))
      {
         File localFile7 = new File(localFile2, "img");
         if (!localFile7.exists())
            localFile7.mkdir();
         String str8 = str2 + "objp";
         localFile1 = new File(localFile7, str8);
      }
      else if (str1.equals("PNG"))
      {
         File localFile5 = new File(localFile2, "img");
         if (!localFile5.exists())
            localFile5.mkdir();
         String str6 = str2 + "obpn";
         localFile1 = new File(localFile5, str6);
      }
      else if (str1.equals("MP4"))
      {
         File localFile3 = new File(localFile2, "video");
         if (!localFile3.exists())
            localFile3.mkdir();
         String str4 = str2 + "ob4";
         localFile1 = new File(localFile3, str4);
      }
      else if (str1.equals("MOV"))
      {
         File localFile10 = new File(localFile2, "video");
         if (!localFile10.exists())
            localFile10.mkdir();
         String str11 = str2 + "obmo";
         localFile1 = new File(localFile10, str11);
      }
      else if (str1.equals("MP3"))
      {
         File localFile8 = new File(localFile2, "sound");
         if (!localFile8.exists())
            localFile8.mkdir();
         String str9 = str2 + "ob3";
         localFile1 = new File(localFile8, str9);
      }
      // For an extension not listed above, the interactive directory itself is returned, not a
      // file path.
      return localFile1;
   }

   /**
    * When the flag is true the width is fixed to the target width and the height follows the
    * source ratio; otherwise the height is fixed and the width follows. Integer division
    * truncates. A zero source width (flag true) or zero source height (flag false) throws
    * ArithmeticException.
    */
   public static int[] computeScaledSize(int paramInt1, int paramInt2, int paramInt3, int paramInt4, boolean paramBoolean)
   {
      int[] arrayOfInt = new int[2];
      if (paramBoolean)
      {
         arrayOfInt[0] = paramInt3;
         arrayOfInt[1] = (arrayOfInt[0] * paramInt2 / paramInt1);
      }
      else
      {
         arrayOfInt[1] = paramInt4;
         arrayOfInt[0] = (arrayOfInt[1] * paramInt1 / paramInt2);
      }
      return arrayOfInt;
   }

   /**
    * Fixing the side that constrains most makes the result fit inside the target box. For example,
    * 1600x900 into 800x800 is wider, so the result is [800, 450]; 900x1600 gives [450, 800].
    */
   public static int[] computeFitSize(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
   {
      return computeScaledSize(paramInt1, paramInt2, paramInt3, paramInt4, isWiderThanTarget(paramInt1, paramInt2, paramInt3, paramInt4));
   }

   public static boolean isWiderThanTarget(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
   {
      // Cross-multiplying compares the aspect ratios width1/height1 and width2/height2 without
      // dividing, so zero heights cause no error. For example, 1600x900 against 800x800 gives
      // 1,280,000 > 720,000, which is true. The products are int, so each side must stay below
      // Integer.MAX_VALUE.
      return paramInt1 * paramInt4 > paramInt2 * paramInt3;
   }

   public static boolean isLocalPhoneNumber(String paramString)
   {
      // Only the length (at least 10) and a leading '0' are checked; the characters need not be
      // digits.
      return (paramString != null) && (paramString.length() >= 10) && (paramString.subSequence(0, 1).equals("0"));
   }

   public static boolean isMobileNetwork(Context paramContext)
   {
      NetworkInfo localNetworkInfo = ((ConnectivityManager)paramContext.getSystemService("connectivity")).getActiveNetworkInfo();
      // Type 0 is ConnectivityManager.TYPE_MOBILE. No active network yields false.
      return localNetworkInfo == null ? false : localNetworkInfo.getType() == 0;
   }

   public static double getTotalStorageGb(String paramString)
   {
      StatFs localStatFs = new StatFs(paramString);
      int blockCount = localStatFs.getBlockCount();
      // The cast to long comes before the multiply so that block size times block count cannot
      // overflow int. Dividing by 1048576 first truncates to whole MiB, then /1024.0 gives GiB
      // with a fraction. For example, 4096 x 2,000,000 = 8,192,000,000 bytes, which is 7812 MiB,
      // or about 7.63.
      return (long) localStatFs.getBlockSize() * blockCount / 1048576 / 1024.0D;
   }

   public static String getAvailableStorage(String paramString, Context paramContext)
   {
      StatFs localStatFs = new StatFs(paramString);
      long l = localStatFs.getBlockSize();
      return Formatter.formatFileSize(paramContext, localStatFs.getAvailableBlocks() * l);
   }

   public static String getTotalStorage(String paramString, Context paramContext)
   {
      StatFs localStatFs = new StatFs(paramString);
      long l = localStatFs.getBlockSize();
      return Formatter.formatFileSize(paramContext, localStatFs.getBlockCount() * l);
   }

   public static String[] emptyArrayOf(String[] paramArrayOfString, Context paramContext)
   {
      // Returns an array of the same length filled with nulls. The context is not used.
      return new String[paramArrayOfString.length];
   }

   public static boolean isSupported()
   {
      return true;
   }

   public static boolean hasValidCache(File paramFile)
   {
      return false;
   }

   public static String findValue(String paramString1, String paramString2)
   {
      return null;
   }

   public static File getEpubDirectory(MagazineIssueInfo paramMagazineIssueInfo)
   {
      // A download count of 0 selects the magazine tree. EPUB issues sit under an "epub" level
      // inside the type directory, alongside the issue folders.
      String str = paramMagazineIssueInfo.getDownloadCount() == 0 ? "obmagazines" : "obbooks";
      File localFile1 = new File(AppConfig.getInstance().getAppDirectory(), str);
      if (!localFile1.exists())
         localFile1.mkdir();
      File localFile2 = new File(localFile1, "epub");
      if (!localFile2.exists())
         localFile2.mkdir();
      File localFile3 = new File(localFile2, paramMagazineIssueInfo.getHeadCode());
      if (!localFile3.exists())
         localFile3.mkdir();
      File localFile4 = new File(localFile3, paramMagazineIssueInfo.getCode());
      if (!localFile4.exists())
         localFile4.mkdir();
      return localFile4;
   }

   public static void shareText(Context paramContext, String paramString)
   {
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("text/plain");
      localIntent.putExtra("android.intent.extra.TEXT", paramString);
      paramContext.startActivity(Intent.createChooser(localIntent, "Your Chooser Title"));
   }

   public static void shareImage(Activity paramActivity, Uri paramUri)
   {
      Intent localIntent = new Intent("android.intent.action.SEND");
      localIntent.setType("image/*");
      localIntent.putExtra("android.intent.extra.STREAM", paramUri);
      // Request code 14 identifies this chooser's result in onActivityResult.
      paramActivity.startActivityForResult(Intent.createChooser(localIntent, "Choose Application"), 14);
   }

   private static File getIssueStorageFolder(MagazineIssueInfo paramMagazineIssueInfo)
   {
      // Only a download count of 0 selects the magazine tree. No directories are created here, and
      // the root names "magazine"/"books" differ from the "obmagazines"/"obbooks" used elsewhere.
      return paramMagazineIssueInfo.getDownloadCount() == 0
              ? new File(AppConfig.getInstance().getAppDirectory(), "magazine/" + paramMagazineIssueInfo.getHeadCode() + "/" + paramMagazineIssueInfo.getCode())
              : new File(AppConfig.getInstance().getAppDirectory(), "books/" + paramMagazineIssueInfo.getHeadCode() + "/" + paramMagazineIssueInfo.getCode());
   }

   private static File getIssueFolderIn(File paramFile, MagazineIssueInfo paramMagazineIssueInfo)
   {
      return paramMagazineIssueInfo.getDownloadCount() == 0
              ? new File(paramFile, "obmagazines/" + paramMagazineIssueInfo.getHeadCode() + "/" + paramMagazineIssueInfo.getCode())
              : new File(paramFile, "obbooks/" + paramMagazineIssueInfo.getHeadCode() + "/" + paramMagazineIssueInfo.getCode());
   }

   public static void prepareIssueDirectory(MagazineIssueInfo paramMagazineIssueInfo)
   {
   }

   // Clears the folder while keeping its cover image.
   private static void refreshCoverImage(File paramFile)
   {
      File localFile1 = new File(paramFile, "Cover.JPEG");
      File localFile6 = null;
      try
      {
         if (localFile1.exists())
         {
            FileInputStream localFileInputStream = new FileInputStream(localFile1);
            // The cover is copied out to temp before the folder is deleted at the next step;
            // without this copy it would be lost. temp/Cover.JPEG is overwritten on each call and
            // left in place.
            File localFile5 = new File(AppConfig.getInstance().getAppDirectory(), "temp");
            if (!localFile5.exists())
               localFile5.mkdir();
            localFile6 = new File(localFile5, "Cover.JPEG");
            FileOutputStream localFileOutputStream = new FileOutputStream(localFile6);
            copyStream(localFileInputStream, localFileOutputStream);
            localFileInputStream.close();
            localFileOutputStream.close();
            localFileOutputStream.flush();
         }
         deleteRecursively(paramFile);
         paramFile.mkdir();
         // This is non-null only when a cover existed, so a folder without one is simply emptied.
         if (localFile6 != null)
         {
            FileInputStream localFileInputStream2 = new FileInputStream(localFile6);
            FileOutputStream localFileOutputStream2 = new FileOutputStream(localFile1);
            copyStream(localFileInputStream2, localFileOutputStream2);
            localFileInputStream2.close();
            localFileOutputStream2.close();
            localFileOutputStream2.flush();
         }
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
         localFileNotFoundException.printStackTrace();
      }
      catch (IOException localIOException)
      {
         localIOException.printStackTrace();
      }
   }

   public static void deleteRecursively(File paramFile)
   {
      // Children are deleted first because File.delete does not remove a non-empty directory.
      // Failed deletes are ignored.
      if (paramFile.isDirectory())
      {
         File[] arrayOfFile = paramFile.listFiles();
         int i = arrayOfFile.length;
         for (int j = 0; j < i; j++)
            deleteRecursively(arrayOfFile[j]);
      }
      paramFile.delete();
   }

   public static File getIssueFolder(MagazineIssueInfo paramMagazineIssueInfo, String paramString)
   {
      File localFile1 = getBaseDirectory(paramMagazineIssueInfo, paramString);
      File localFile2 = new File(localFile1, paramMagazineIssueInfo.getCode());
      if (!localFile2.exists())
         localFile2.mkdir();
      return localFile2;
   }

   private static File getBaseDirectory(MagazineIssueInfo paramMagazineIssueInfo, String paramString)
   {
      File localFile;
      // mkdir creates only the last path segment, so the directory named by the string argument
      // must already exist under the data directory. Otherwise "<arg>/magazine" is not created.
      if (paramMagazineIssueInfo.getDownloadCount() == 0)
         localFile = new File(AppConfig.getInstance().getDataDirectory(), paramString + "/magazine");
      else
         localFile = new File(AppConfig.getInstance().getDataDirectory(), paramString + "/books");
      if (!localFile.exists())
         localFile.mkdir();
      return localFile;
   }

   /**
    * Streams are not closed here; callers close both.
    */
   private static void copyStream(InputStream paramInputStream, OutputStream paramOutputStream)
           throws IOException
   {
      byte[] arrayOfByte = new byte[1024];
      while (true)
      {
         int i = paramInputStream.read(arrayOfByte);
         if (i == -1)
            break;
         paramOutputStream.write(arrayOfByte, 0, i);
      }
   }

   private static void copyFile(File paramFile1, File paramFile2)
           throws IOException
   {
      FileInputStream localFileInputStream = new FileInputStream(paramFile1);
      FileOutputStream localFileOutputStream = new FileOutputStream(paramFile2);
      copyStream(localFileInputStream, localFileOutputStream);
      localFileInputStream.close();
      localFileOutputStream.close();
   }

   public static void writeToLogFile(String paramString1, String paramString2)
   {
      appendLogFile(paramString1, paramString2, false);
   }

   public static void appendLogFile(String paramString1, String paramString2, boolean paramBoolean)
   {
      // The log goes to the root of external storage as "<name>.txt".
      File localFile = new File(Environment.getExternalStorageDirectory(), paramString1 + ".txt");
      // A true flag deletes the file first, so the line starts a fresh log. writeToLogFile passes
      // false and only appends.
      if (paramBoolean)
         localFile.delete();
      if (!localFile.exists())
      {
         try
         {
            localFile.createNewFile();
         }
         catch (IOException localIOException1)
         {
            localIOException1.printStackTrace();
         }
      }
      try
      {
         BufferedWriter localBufferedWriter = new BufferedWriter(new FileWriter(localFile, true));
         localBufferedWriter.append(paramString2);
         localBufferedWriter.newLine();
         localBufferedWriter.close();
      }
      catch (IOException localIOException2)
      {
         localIOException2.printStackTrace();
      }
   }

   public static void showToast(Context paramContext, String paramString)
   {
      // Duration 0 is Toast.LENGTH_SHORT.
      Toast.makeText(paramContext, paramString, 0).show();
   }

   public static void showToastResource(Context paramContext, int paramInt)
   {
      Toast.makeText(paramContext, paramInt, 0).show();
   }

   public static boolean isMemoryAvailable(Context paramContext, long paramLong)
   {
      return checkMemoryAvailable(paramContext, paramLong, true);
   }

   public static boolean checkMemoryAvailable(Context paramContext, long paramLong, boolean paramBoolean)
   {
      return false;
   }

   public static Bitmap decodeScaledBitmap(Context paramContext, String paramString, int paramInt1, int paramInt2)
   {
      return decodeScaledBitmapWithSampling(paramContext, paramString, paramInt1, paramInt2, false);
   }

   public static Bitmap decodeScaledBitmapWithSampling(Context paramContext, String paramString, int paramInt1, int paramInt2, boolean paramBoolean)
   {
      int i;
      if (!paramBoolean)
      {
         BitmapFactory.Options localOptions1 = new BitmapFactory.Options();
         localOptions1.inJustDecodeBounds = true;
         localOptions1.inScaled = true;
         // With inJustDecodeBounds set, only the dimensions are read and no pixels are allocated.
         BitmapFactory.decodeFile(paramString, localOptions1);
         int j = localOptions1.outWidth;
         int k = localOptions1.outHeight;
         // The sample factor is the smaller of the two shrink ratios. For example, 2000x1500 into
         // a 500x500 target gives min(4, 3) = 3. A target larger than the image gives 0, which
         // BitmapFactory treats as 1. A zero target throws ArithmeticException.
         i = Math.min(j / paramInt1, k / paramInt2);
         if (checkMemoryAvailable(paramContext, j * k * 2, true))
            i = 8;
      }
      else
      {
         // With the flag set, the image is decoded at full size.
         i = 1;
      }
      BitmapFactory.Options localOptions2 = new BitmapFactory.Options();
      localOptions2.inSampleSize = i;
      localOptions2.inScaled = false;
      localOptions2.inPurgeable = true;
      // RGB_565 uses 2 bytes per pixel with no alpha, half of ARGB_8888.
      localOptions2.inPreferredConfig = Bitmap.Config.RGB_565;
      return BitmapFactory.decodeFile(paramString, localOptions2);
   }

   public static boolean fileExists(String paramString)
   {
      return (paramString != null) && (new File(paramString).exists());
   }

   public static boolean isIssueChunkValid(MagazineIssueInfo paramMagazineIssueInfo, byte[] paramArrayOfByte, int paramInt1)
   {
      return false;
   }

   public static boolean isMagazineDataValid(MagazineInfo paramMagazineInfo, byte[] paramArrayOfByte)
   {
      return false;
   }

   public static String findFilePath(String paramString)
   {
      return null;
   }

   private static void logMemoryInfo(Activity paramActivity)
   {
      Toast.makeText(paramActivity, "nativeHelp =   " + formatMegabytes(Debug.getNativeHeapSize()) + "nativeAllocSize = " + formatMegabytes(Debug.getNativeHeapAllocatedSize()), 0).show();
      String str = "================================= MemInfo" + LOG_SEQUENCE + " =====================";
      String str1 = str + "\nLoadedClassCount=" + formatMegabytes((long) Debug.getLoadedClassCount());
      String str2 = str1 + "\nGlobalAllocSize=" + formatMegabytes((long) Debug.getGlobalAllocSize());
      String str3 = str2 + "\nGlobalFreedSize=" + formatMegabytes((long) Debug.getGlobalFreedSize());
      String str4 = str3 + "\nGlobalExternalAllocSize=" + formatMegabytes((long) Debug.getGlobalExternalAllocSize());
      String str5 = str4 + "\nGlobalExternalFreedSize=" + formatMegabytes((long) Debug.getGlobalExternalFreedSize());
      String str6 = str5 + "\nNativeHeapSize=" + formatMegabytes(Debug.getNativeHeapSize());
      String str7 = str6 + "\nNativeHeapFree=" + formatMegabytes(Debug.getNativeHeapFreeSize());
      String str8 = str7 + "\nNativeHeapAllocSize=" + formatMegabytes(Debug.getNativeHeapAllocatedSize());
      String str9 = str8 + "\nThreadAllocSize=" + formatMegabytes((long) Debug.getThreadAllocSize());
      String str10 = str9 + "\ntotalMemory()=" + formatMegabytes(Runtime.getRuntime().totalMemory());
      String str11 = str10 + "\nmaxMemory()=" + formatMegabytes(Runtime.getRuntime().maxMemory());
      String str12 = str11 + "\nfreeMemory()=" + formatMegabytes(Runtime.getRuntime().freeMemory());
      ActivityManager.MemoryInfo localMemoryInfo1 = new ActivityManager.MemoryInfo();
      ((ActivityManager)paramActivity.getSystemService("activity")).getMemoryInfo(localMemoryInfo1);
      String str13 = str12 + "\napp.mi.availMem=" + formatMegabytes(localMemoryInfo1.availMem);
      String str14 = str13 + "\napp.mi.threshold=" + formatMegabytes(localMemoryInfo1.threshold);
      String str15 = str14 + "\napp.mi.lowMemory=" + localMemoryInfo1.lowMemory;
      Debug.MemoryInfo localMemoryInfo2 = new Debug.MemoryInfo();
      Debug.getMemoryInfo(localMemoryInfo2);
      String str16 = str15 + "\ndbg.mi.dalvikPrivateDirty=" + formatMegabytes((long) localMemoryInfo2.dalvikPrivateDirty);
      String str17 = str16 + "\ndbg.mi.dalvikPss=" + formatMegabytes((long) localMemoryInfo2.dalvikPss);
      String str18 = str17 + "\ndbg.mi.dalvikSharedDirty=" + formatMegabytes((long) localMemoryInfo2.dalvikSharedDirty);
      String str19 = str18 + "\ndbg.mi.nativePrivateDirty=" + formatMegabytes((long) localMemoryInfo2.nativePrivateDirty);
      String str20 = str19 + "\ndbg.mi.nativePss=" + formatMegabytes((long) localMemoryInfo2.nativePss);
      String str21 = str20 + "\ndbg.mi.nativeSharedDirty=" + formatMegabytes((long) localMemoryInfo2.nativeSharedDirty);
      String str22 = str21 + "\ndbg.mi.otherPrivateDirty=" + formatMegabytes((long) localMemoryInfo2.otherPrivateDirty);
      String str23 = str22 + "\ndbg.mi.otherPss" + formatMegabytes((long) localMemoryInfo2.otherPss);
      AppLog.Logger.log("MemInfo", str23 + "\ndbg.mi.otherSharedDirty=" + formatMegabytes((long) localMemoryInfo2.otherSharedDirty));
   }

   private static void addMemoryLogButton(final Activity activity)
   {
      Button localButton = new Button(activity);
      localButton.setText("Log MemInfo");
      localButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View paramView)
         {
            StorageUtils.logMemoryInfo(activity);
         }
      });
      // -2 is WRAP_CONTENT for both width and height.
      activity.addContentView(localButton, new ViewGroup.LayoutParams(-2, -2));
   }

   public static final String formatMegabytes(long paramLong)
   {
      // The divisor is 2^20, not BYTES_PER_MB.
      return SIZE_FORMAT.format(paramLong / 1048576.0) + " Mb";
   }

   public static boolean isNetworkAvailable(Context paramContext)
   {
      // A null context falls back to the application context. The check is only that an active
      // network exists, not that it is connected.
      if (paramContext == null)
      {
         paramContext = AppConfig.getInstance().getAppContext();
         if (paramContext == null)
            return false;
      }
      return ((ConnectivityManager)paramContext.getSystemService("connectivity")).getActiveNetworkInfo() != null;
   }

   // A download may start (or be queued again) only while a network is there.
   public static boolean canDownload(Context paramContext)
   {
      return isNetworkAvailable(paramContext);
   }

   public static String getDeviceName()
   {
      String str1 = Build.BRAND;
      try
      {
         // Only the first letter is capitalized, so "acme" becomes "Acme Model". An empty brand
         // throws here and is kept unchanged.
         str1 = Character.toString(str1.charAt(0)).toUpperCase() + str1.substring(1);
      }
      catch (Exception localException)
      {
         // keep the brand as reported
      }
      return str1 + " " + Build.MODEL;
   }

   public static String getDevaPath()
   {
      return "deva/" + StorageManager.storageLabel;
   }

   public static String getMePath()
   {
      return "me/" + UserManager.getInstance().getSession().getUser().getProfile().getUserKey();
   }

   public static String getUserIdentifier()
   {
      String str = "" + UserManager.getInstance().getSession().getUser().getProfile().getUserId();
      return str == null ? "" : str;
   }

   public static String getCurrentPath()
   {
      // A logged-in session gives the numeric user id; otherwise the path is the device-based
      // "deva/" path.
      return UserManager.getInstance().getSession().isRegistered() ? getUserIdentifier() : getDevaPath();
   }

   public static String getPathWithSuffix(String paramString)
   {
      // The user key is appended directly, with no separator.
      return AppContext.getInstance().getSession().isLoggedIn() ? paramString + AppContext.getInstance().getSession().getUserKey() : getDevaPath();
   }

   // Returns false when called again within one second of the last allowed call.
   public static boolean allowAction()
   {
      boolean bool = true;
      // The first call is always allowed and starts the one-second window. elapsedRealtime is
      // monotonic, so wall-clock changes do not affect it.
      if (LAST_ACTION_TIME == -1L)
         LAST_ACTION_TIME = SystemClock.elapsedRealtime();
      else if (SystemClock.elapsedRealtime() - LAST_ACTION_TIME < 1000L)
         bool = false;
      else
         LAST_ACTION_TIME = SystemClock.elapsedRealtime();
      return bool;
   }
}
