/*
 * Runs on the thread pool. It downloads and parses the index, publishing it before the lane is
 * saved so a screen can show the sections early. It then fills the stored or new Lane from the
 * index and the constructor values, tries the cover, and saves the lane. The activity argument is
 * not stored.
 */
package com.ixvavel.gapp.offline;

import android.app.Activity;
import android.os.AsyncTask;

import com.ixvavel.gapp.database.DataStore;
import com.ixvavel.gapp.database.FileManager;
import com.ixvavel.gapp.m.Logger;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.LaneIndex;

import java.io.File;
import java.net.URL;

/**
 * Loads a lane that is not on the device yet: fetches baseUrl + "index.json" into the download
 * folder (publishing the parsed index as progress), then its cover, and stores the lane. The
 * result is the stored lane, or null when the index cannot be had.
 */
public class RemoteLaneLoader extends AsyncTask<Void, LaneIndex, Lane> {

    private static final String TAG = Logger.makeLogTag(RemoteLaneLoader.class);

    private final String baseUrl;
    private final boolean accessible;
    private final String isbn;
    private final String downloadPath;

    public RemoteLaneLoader(Activity activity, String baseUrl, boolean accessible, String isbn, String downloadPath) {
        this.baseUrl = baseUrl;
        this.accessible = accessible;
        this.isbn = isbn;
        this.downloadPath = downloadPath;
    }

    public void start() {
        // The thread pool lets several loaders run at once instead of one after another on
        // AsyncTask's serial default.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected Lane doInBackground(Void... params) {
        try {
            String indexPath = downloadPath + "/index.json";
            if (!FileManager.downloadFileFromUrl(indexPath, new URL(baseUrl + "index.json"))) {
                return null;
            }
            LaneIndex index = LaneIndex.load(indexPath);
            if (index == null) {
                // A downloaded file that is not a lane index is removed before giving up.
                new File(indexPath).delete();
                return null;
            }
            publishProgress(index);

            // Reusing the stored row for this isbn keeps its id, saved location, last position and
            // permission code, since the fields set below overwrite only the rest.
            Lane lane = DataStore.getInstance().getLaneByIsbn(isbn);
            if (lane == null) {
                lane = new Lane();
            }
            lane.isbn = isbn;
            lane.url = baseUrl + "index.json";
            lane.baseUrl = baseUrl;
            lane.localDir = downloadPath;
            lane.cipherKey = isbn;
            lane.name = index.title;
            lane.title = index.title;
            lane.subtitle = index.subtitle;
            lane.coverFileName = index.cover;
            lane.timestamp = System.currentTimeMillis();
            // accessible becomes level 1 (every section) or 0 (public sections only), and any code
            // already stored is kept.
            lane.setAccess(accessible ? 1 : 0, lane.getPermissionCode());

            if (index.cover != null && index.cover.length() > 0) {
                // The cover result is ignored, so a missing cover does not stop the lane from
                // being saved.
                FileManager.downloadFileFromUrl(downloadPath + "/" + index.cover, new URL(baseUrl + index.cover));
            }

            DataStore.getInstance().saveLane(lane);
            return lane;
        } catch (Exception e) {
            Logger.e(TAG, "Cannot load lane " + baseUrl, e);
            return null;
        }
    }
}
