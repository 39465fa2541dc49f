/*
 * Starts media pickers and camera captures for an Activity and hands the chosen Uris back through
 * a MediaPickCallback. Every entry point stores its callback, and the pickers also store their
 * count, in static fields. It then either launches the request or, if storage-read or camera
 * permission is missing, asks for both under the same request code. The host Activity must forward
 * onActivityResult and onRequestPermissionsResult here. The first dispatches results by request
 * code; the second re-runs the original action with the stored state once both permissions are
 * granted. Because the state is static, a newer call replaces the callback and capture file of an
 * earlier one still in flight.
 */
package melnevex.lib.ookbeeme.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;

import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ImagePickerHelper {
  private static final int REQUEST_CAPTURE_IMAGE = 1023;
  private static final int REQUEST_CAPTURE_VIDEO = 1024;
  public static final int REQUEST_PICK_AUDIO = 1020;
  public static final int REQUEST_PICK_FILES = 1021;
  public static final int REQUEST_PICK_IMAGES = 1022;
  /**
   * Checked for null before each delivery, so results that arrive with no callback set are dropped
   * without error.
   */
  private static MediaPickCallback callback;
  /**
   * Set just before a capture starts and read when its result returns; it is not cleared
   * afterwards.
   */
  private static File captureFile;
  private static int maxCount;
  
  public static void pickAudio(Activity activity, int count, MediaPickCallback callback) {    
    // A zero count returns before any state is stored, so the previous callback and count remain.
    if (count == 0) {
      return;
    }

    ImagePickerHelper.maxCount = count;
    ImagePickerHelper.callback = callback;
    if (hasPermissions(activity)) {
      Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
      intent.setType("audio/*");
      intent.setAction(Intent.ACTION_GET_CONTENT);
      activity.startActivityForResult(intent, REQUEST_PICK_AUDIO);
    } else {
      requestPermissions(activity, REQUEST_PICK_AUDIO);
    }
  }
  
  public static void pickImages(Activity activity, int count, MediaPickCallback callback) {
    if (count == 0) {
      return;
    }

    ImagePickerHelper.maxCount = count;    
    ImagePickerHelper.callback = callback;
    if (hasPermissions(activity)) {
      // Selection is capped at count and limited to images; results come back under
      // REQUEST_PICK_IMAGES.
      Matisse.from(activity).choose(MimeType.ofImage()).countable(true).showSingleMediaType(true)
      .maxSelectable(count).restrictOrientation(1).thumbnailScale(0.85f).imageEngine(new MatisseGlideEngine()).forResult(REQUEST_PICK_IMAGES);
    } else {
      requestPermissions(activity, REQUEST_PICK_IMAGES);
    }
  }

  /**
   * Returns silently when no camera app resolves the intent or the Pictures folder cannot be
   * created. The name carries the current time in milliseconds, for example "Melnevex" followed by
   * the epoch millis and ".jpg".
   */
  public static void captureImage(Activity activity, MediaPickCallback callback) {
    ImagePickerHelper.callback = callback;
    if (hasPermissions(activity)) {
      Intent captureImgIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      if (captureImgIntent.resolveActivity(activity.getPackageManager()) != null) {
        captureFile = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_PICTURES, "Melnevex" + new Date().getTime() + ".jpg");
        if (captureFile.getParentFile().exists() || captureFile.getParentFile().mkdirs()) {
          // With EXTRA_OUTPUT the camera writes to captureFile, which is why onActivityResult
          // builds the Uri from captureFile rather than from the result Intent.
          captureImgIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
          activity.startActivityForResult(captureImgIntent, REQUEST_CAPTURE_IMAGE);
        }
      }
    } else {
      requestPermissions(activity, REQUEST_CAPTURE_IMAGE);
    }
  }

  public static void captureVideo(Activity activity, MediaPickCallback callback) {
    ImagePickerHelper.callback = callback;
    if (hasPermissions(activity)) {
      Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
      if (captureVideoIntent.resolveActivity(activity.getPackageManager()) != null) {
        captureFile = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_MOVIES, "Melnevex" + new Date().getTime() + ".mp4");
        if (captureFile.getParentFile().exists() || captureFile.getParentFile().mkdirs()) {
          captureVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
          activity.startActivityForResult(captureVideoIntent, REQUEST_CAPTURE_VIDEO);
        }
      }
    } else {
      requestPermissions(activity, REQUEST_CAPTURE_VIDEO);
    }
  }

  public static void requestPermissions(Activity activity, int requestCode) {
    // Both permissions are requested for every action, audio picks included, because
    // hasPermissions requires both.
    ActivityCompat.requestPermissions(activity, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA }, requestCode);
  }

  public static boolean hasPermissions(Activity activity) {
    int checkReadPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
    int checkCameraPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
    return checkReadPermission == PackageManager.PERMISSION_GRANTED && checkCameraPermission == PackageManager.PERMISSION_GRANTED;
  }

  public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_PICK_IMAGES) {
      if (resultCode == Activity.RESULT_OK && callback != null) {
        // Matisse.obtainResult reads the selected Uris out of the result Intent.
        callback.onImagesSelected(Matisse.obtainResult(data));
      }
      return;
    } else if (requestCode == REQUEST_PICK_AUDIO) {
      // audio picks are not delivered to the callback
    } else if (requestCode == REQUEST_PICK_FILES) {
      if (resultCode == Activity.RESULT_OK) {
        List<Uri> uris = Matisse.obtainResult(data);
        if (callback != null) {
          callback.onFilesSelected(uris);
        }
      }
    } else if (requestCode == REQUEST_CAPTURE_IMAGE) {
      if (resultCode == Activity.RESULT_OK && captureFile != null) {
        List<Uri> capturedImageUris = new ArrayList<>();
        // A successful capture always yields a one-element list holding captureFile's Uri.
        capturedImageUris.add(Uri.fromFile(captureFile));
        if (callback != null) {
          callback.onImagesSelected(capturedImageUris);
        }
      }
    } else if (requestCode == REQUEST_CAPTURE_VIDEO) {
      if (resultCode == Activity.RESULT_OK && captureFile != null) {
        List<Uri> capturedVideoUris = new ArrayList<>();
        capturedVideoUris.add(Uri.fromFile(captureFile));
        if (callback != null) {
          // Videos are delivered through onFilesSelected, whereas captured images go through
          // onImagesSelected.
          callback.onFilesSelected(capturedVideoUris);
        }
      }
    }
  }

  public static void onRequestPermissionsResult(Activity activity, int requestCode, String permissions[], int[] grantResults) {
    // If either permission is denied, nothing runs and no callback fires. Any request code equal
    // to one of the constants above is treated as this helper's, whoever issued it.
    if (grantResults.length > 0 && hasPermissions(activity)) {
      if (requestCode == REQUEST_PICK_IMAGES) {
        pickImages(activity, maxCount, callback);
      } else if (requestCode == REQUEST_PICK_AUDIO) {
        pickAudio(activity, maxCount, callback);    
      } else if (requestCode == REQUEST_PICK_FILES) {        
        // file picks are not retried
      } else if (requestCode == REQUEST_CAPTURE_IMAGE) {
        captureImage(activity, callback);
      } else if (requestCode == REQUEST_CAPTURE_VIDEO) {
        captureVideo(activity, callback);
      }
    }
  }

  /**
   * Images from the picker or camera arrive in onImagesSelected; file picks and captured videos
   * arrive in onFilesSelected.
   */
  public interface MediaPickCallback {
    void onImagesSelected(List<Uri> images);
    void onSelectionCleared(List<Uri> selection);
    void onFilesSelected(List<Uri> uris);
  }
}
