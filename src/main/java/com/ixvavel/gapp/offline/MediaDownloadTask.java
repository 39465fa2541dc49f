/*
 * Fetches a photo page's mediaFileName into lane.localDir, choosing the path by
 * section.isPrivate(). A private file takes its URL from the ApiClient response and streams it
 * through FileManager keyed by the isbn; a public one downloads baseUrl + name. Both paths publish
 * integer percents, and an access denial goes to the listener on the main thread.
 */
package com.ixvavel.gapp.offline;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.ixvavel.gapp.ApiClient;
import com.ixvavel.gapp.ResponseHolder;
import com.ixvavel.gapp.database.FileManager;
import com.ixvavel.gapp.exceptions.AccessDeniedException;
import com.ixvavel.gapp.exceptions.ConnectionException;
import com.ixvavel.gapp.m.Logger;
import com.ixvavel.gapp.m.ProgressCallback;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.Section;

import org.json.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads the audio or video of a photo page into the lane folder, reporting percent done.
 * A public file is stored as is; a private one is fetched through its signed URL (ApiClient) and
 * stored as "file.private" with its first 100,000 bytes XORed (FileManager.xorStreamWithProgress).
 * The result is 1 when the file is stored, 0 otherwise.
 */
public class MediaDownloadTask extends AsyncTask<Object, Object, Object> {

    /**
     * onRestricted is posted to the main thread when the server denies access to the file.
     */
    public interface ErrorListener {
        void onLimitReached();

        void onRestricted();
    }

    private static final String TAG = Logger.makeLogTag(MediaDownloadTask.class);

    /** Running downloads by destination path. */
    public static final Map<String, MediaDownloadTask> activeDownloads = new ConcurrentHashMap<>();

    private final Context context;
    private final Lane lane;
    private final Section section;
    /**
     * Not final, so it can be set after construction; when null, a denial just ends with result 0.
     */
    private ErrorListener errorListener;

    public MediaDownloadTask(Context context, Lane lane, Section section) {
        // Keeps the application context so that the task holds no activity during the download.
        this.context = context.getApplicationContext();
        this.lane = lane;
        this.section = section;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        FileManager files = new FileManager(context);
        String name = section.mediaFileName;
        try {
            if (section.isPrivate()) {
                ResponseHolder response = ApiClient.getInstance().request(lane, name);
                // A status other than 200 ends the task with 0 before anything is written.
                if (response.statusCode != 200) return 0;
                // optString gives "" when there is no "url", so new URL fails and the generic
                // catch returns 0.
                String url = new JSONObject(response.getText()).optString("url");
                String path = lane.localDir + "/" + name + ".private";
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // This is -1 when the server sends no length, and then no progress is published.
                final int length = connection.getContentLength();
                boolean ok = files.xorStreamWithProgress(lane.isbn, path, connection.getInputStream(), new ProgressCallback<Integer>() {
                    @Override
                    public void onProgress(Integer bytes) {
                        // Long arithmetic keeps bytes * 100 from overflowing: 2,500,000 of
                        // 10,000,000 bytes gives 25.
                        if (length > 0) publishProgress((Object[]) new Integer[]{(int) (bytes * 100L / length)});
                    }
                });
                return ok ? 1 : 0;
            } else {
                String path = lane.localDir + "/" + name;
                boolean ok = FileManager.downloadFileWithProgress(path, lane.baseUrl + name, new FileManager.ProgressListener() {
                    @Override
                    public void onProgress(float percentage) {
                        // The fraction is scaled to a percent: 0.42 publishes 42.
                        publishProgress((Object[]) new Integer[]{(int) (percentage * 100)});
                    }
                });
                // Removes a partial public file so that nothing is left under the final name.
                if (!ok) new File(path).delete();
                return ok ? 1 : 0;
            }
        } catch (AccessDeniedException e) {
            // doInBackground runs off the main thread, so the listener call is posted to the main
            // looper.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (errorListener != null) errorListener.onRestricted();
                }
            });
            return 0;
        } catch (ConnectionException e) {
            Logger.e(TAG, "Media download failed", e);
            return 0;
        } catch (Exception e) {
            Logger.e(TAG, "Media download failed", e);
            return 0;
        }
    }
}
