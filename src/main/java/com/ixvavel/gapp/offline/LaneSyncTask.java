package com.ixvavel.gapp.offline;

import android.content.Context;

import com.ixvavel.gapp.database.FileManager;
import com.ixvavel.gapp.m.Logger;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.LaneIndex;

import java.io.File;
import java.net.URL;

/**
 * Brings a stored lane's index.json up to date with the server's copy, so the next opening of the
 * lane shows added or changed sections. Offline it does nothing.
 */
public class LaneSyncTask implements Runnable {

    private static final String TAG = Logger.makeLogTag(LaneSyncTask.class);

    private final Context context;
    private final String baseUrl;
    private final boolean force;
    private final Lane lane;
    private final LaneIndex laneIndex;

    /**
     * @param force write the fetched index even when it has the same sections as the stored one
     */
    public LaneSyncTask(Context context, String baseUrl, boolean force, Lane lane, LaneIndex laneIndex) {
        this.context = context;
        this.baseUrl = baseUrl;
        this.force = force;
        this.lane = lane;
        this.laneIndex = laneIndex;
    }

    @Override
    public void run() {
        if (lane == null || lane.localDir == null || baseUrl == null) {
            return;
        }
        String indexPath = lane.localDir + "/index.json";
        String fetchedPath = indexPath + ".new";
        try {
            if (!FileManager.downloadFileFromUrl(fetchedPath, new URL(baseUrl + "index.json"))) {
                return;
            }
            LaneIndex fetched = LaneIndex.load(fetchedPath);
            if (fetched != null && (force || laneIndex == null || fetched.getSectionCount() != laneIndex.getSectionCount()
                    || !String.valueOf(FileManager.readFile(fetchedPath)).equals(FileManager.readFile(indexPath)))) {
                FileManager.writeString(indexPath, FileManager.readFile(fetchedPath));
                Logger.log(TAG, "Lane index updated: " + lane.isbn);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Lane sync failed", e);
        } finally {
            new File(fetchedPath).delete();
        }
    }
}
