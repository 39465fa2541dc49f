/*
 * Saves a view's current drawing as a JPEG in a folder under the public Pictures directory, asks
 * the media scanner to index it, and shows a toast with the outcome. All work happens in the
 * constructor, on the calling thread, so creating the object is the whole operation.
 */
package melnevex.lib.ookbeeme.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import AppLog.Logger;

public class ScreenshotTaker {
  private Context context;

  public ScreenshotTaker(Context context, View v) {
    this.context = context;
    // The drawing cache must be enabled before getDrawingCache, which can still return null;
    // saveBitmap turns a null into an IOException. The cache is left enabled afterwards.
    v.setDrawingCacheEnabled(true);
    saveBitmap(v.getDrawingCache());
  }
  /**
   * Instance field initializers run before the constructor body, so TAG is already set when
   * saveBitmap is called.
   */
  private final String TAG = "takescreenshot";
  private void saveBitmap(Bitmap bitmap) {
    File imagePath = createImageFile();
    if (imagePath == null) {
      Logger.log(TAG, "Error creating media file, check storage permissions: ");
    } else {
      try {
        if (bitmap == null) {
          throw new IOException("View has no drawing cache bitmap");
        }
        FileOutputStream fos = new FileOutputStream(imagePath);
        try {
          // Quality 90 out of 100; the finally block closes the stream even if compression throws.
          bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
        } finally {
          fos.close();
        }
        // Constructing the notifier starts the scan; nothing waits for it to finish.
        new MediaScanNotifier(context, imagePath);
        Logger.log(TAG, "create image sccress");

        Toast.makeText(context, "Take screenshot success" , Toast.LENGTH_LONG).show();

      } catch (FileNotFoundException e) {
        Logger.log(TAG, "File not found: " + e.getMessage());
        Toast.makeText(context, "File not found: " + e.getMessage(), Toast.LENGTH_LONG).show();

      } catch (IOException e) {
        Logger.log(TAG, "Error accessing file: " + e.getMessage());
        Toast.makeText(context, "Error accessing file: "+ e.getMessage(), Toast.LENGTH_LONG).show();

      }
    }
  }

  private File createImageFile() {
    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ScreenShotFriendGetFriend");
    if (!mediaStorageDir.exists()) {
      if (!mediaStorageDir.mkdirs()) {
        return null;
      }
    }
    // Names have minute precision, so two screenshots taken in the same minute share a name and
    // the second overwrites the first.
    String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmm").format(new Date());
    String imageName = "MI_" + timeStamp + ".jpg";
    return new File(mediaStorageDir.getPath() + File.separator + imageName);
  }


  /**
   * Connects on construction, scans the file once connected, and disconnects when the scan
   * completes. The null type lets the scanner infer the type from the file extension.
   */
  public class MediaScanNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
    private File file;
    private MediaScannerConnection connection;

    public MediaScanNotifier(Context context, File file) {
      this.file = file;
      connection = new MediaScannerConnection(context, this);
      connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
      connection.scanFile(file.getAbsolutePath(), null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
      connection.disconnect();
    }
  }

}
