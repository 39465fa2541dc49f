package com.ixvavel.gapp.storage;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvavel.gapp.ApiClient;
import com.ixvavel.gapp.database.DataStore;
import com.ixvavel.gapp.m.Logger;
import com.ixvavel.gapp.sync.action.SyncAction;
import com.ixvavel.gapp.sync.action.SyncRecord;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class ActionSyncer {

    private static final String tag = Logger.makeLogTag(ActionSyncer.class);

    /**
     * Store multiple SyncActions to be synced later
     * @param actions SyncActions
     */
    public static void enqueue(List<SyncAction> actions) {
        // A null list fails the assertion; an empty list stores nothing at all.
        Assert.assertNotNull(actions);
        if (actions.size() > 0) {
            List<SyncRecord> records = new ArrayList<SyncRecord>();
            for (SyncAction action : actions) {
                records.add(new SyncRecord(action));
            }
            // All records are saved in one call rather than one call per action.
            DataStore.getInstance().saveRecords(records);
        }
    }

    /**
     * Send all stored actions to the server
     *  - Success: delete the records that were sent; actions stored meanwhile stay
     *  - Fail: log the error, the records stay stored
     */
    public static void sync() {
        final List<SyncRecord> records = DataStore.getInstance().listRecords();
        // Nothing is sent when the store returns null or no records.
        if (records != null && records.size() > 0) {
            List<SyncAction> actions = new ArrayList<SyncAction>();
            for (SyncRecord record : records) {
                actions.add(record.toAction());
            }
            // Send
            ApiClient.getInstance().syncActions(actions, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    Logger.d(tag, "Sync action success");
                    // delete the sent records
                    DataStore.getInstance().deleteRecords(records);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Logger.e(tag, "Sync actions error, add to queue to sync later", volleyError);
                }
            });

        }
    }
}
