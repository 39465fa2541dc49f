/*
 * Pushes locally queued actions to the server and then pulls collection items into the local
 * store, through a chain of static methods that each continue from a Volley callback. syncActions
 * posts the queued records, syncCollections makes sure a collection exists locally by reading,
 * fetching or creating one, and syncItems downloads the items of the first collection and merges
 * them with stored ones. Every path through the chain, success or error, ends in one onFinished
 * call when a callback is given. The service itself is started sticky and cannot be bound.
 */
package com.ixvavel.gapp.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvavel.gapp.ApiClient;
import com.ixvavel.gapp.database.DataStore;
import com.ixvavel.gapp.model.Collection2;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.sync.action.SyncAction;
import com.ixvavel.gapp.sync.action.SyncRecord;
import com.ixvavel.gapp.m.Logger;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

public class SyncService extends Service {

    /**
     * Tag shared by the service and the static sync methods.
     */
    private static final String logTag = Logger.makeLogTag(SyncService.class);
    private boolean running = false;
    private SyncThread syncThread;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        running = false;
        if (syncThread != null) {
            syncThread.interrupt();
        }
        syncThread = null;
        Logger.info(logTag, "SyncService stopped");
    }


    class SyncThread extends Thread {
        DataStore dataStore = DataStore.getInstance();
        ApiClient apiClient = ApiClient.getInstance();

        @Override
        public void run() {
            Logger.info(logTag, "Running sync service");
        }


        /**
         * Same record-to-action conversion as the static syncActions, but after a successful post
         * it only deletes the sent records, without moving on to collections or reporting
         * completion.
         */
        private void syncActions() {
            Logger.info(logTag, "Syncing actions...");
            final List<SyncRecord> records = dataStore.listRecords();
            final List<SyncAction> actions = new ArrayList<>();
            for (SyncRecord record : records) {
                actions.add(record.toAction());
            }
            if (actions.size() > 0) {
                apiClient.syncActions(actions, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dataStore.deleteRecords(records);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Logger.info(logTag, "Sync actions error");
                    }
                });
            }
        }
    }

    /**
     * Signals the end of a sync run; the static methods accept null for no callback.
     */
    public interface SyncCallback {
        void onFinished();
    }


    public static void syncActions(final SyncCallback callback) {
        Logger.info(logTag, "syncStuff actions...");

        final DataStore dataStore = DataStore.getInstance();
        final ApiClient apiClient = ApiClient.getInstance();

        // The list read here is the one deleted after a successful post.
        final List<SyncRecord> records = dataStore.listRecords();
        final List<SyncAction> actions = new ArrayList<>();
        for (SyncRecord record : records) {
            actions.add(record.toAction());
        }
        // With nothing queued, no request is sent and the chain moves straight on to collections.
        if (actions.size() > 0) {
            apiClient.syncActions(actions, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The sent records are deleted only after the server accepted the post, so a
                    // failed post leaves them queued for the next run.
                    dataStore.deleteRecords(records);
                    syncCollections(callback);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure the chain stops here: collections and items are not synced in
                    // this run.
                    Logger.info(logTag, "Sync actions error");
                    if (callback != null) {
                        callback.onFinished();
                    }
                }
            });
        } else {
            syncCollections(callback);
        }
    }

    public static void syncCollections(final SyncCallback callback) {
        final DataStore dataStore = DataStore.getInstance();
        final ApiClient apiClient = ApiClient.getInstance();

        final List<Collection2> currentCollections = dataStore.listCollections();
        // Any stored collection is enough to skip the server lookup.
        if (currentCollections.size() > 0) {
            syncItems(currentCollections, callback);
        } else {
            // No local collections: fetch them, or create one if the server has none
            apiClient.getCollections(new Response.Listener<List<Collection2>>() {
                @Override
                public void onResponse(List<Collection2> response) {
                    Logger.info(logTag, "collections found: " + response.size());
                    if (response.size() > 0) {
                        // The store is cleared before saving so only the server's collections
                        // remain, and the list is reread from the store before syncing items.
                        dataStore.clearCollections();
                        dataStore.saveCollections(response);
                        syncItems(dataStore.listCollections(), callback);
                    } else {
                        // An empty server result leads to creating a collection named
                        // "HOME_COLLECTION", which then becomes the only local one.
                        apiClient.createCollection("HOME_COLLECTION", new Response.Listener<Collection2>() {
                            @Override
                            public void onResponse(Collection2 response) {
                                dataStore.clearCollections();
                                dataStore.saveCollection(response);
                                syncItems(dataStore.listCollections(), callback);
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Logger.info(logTag, "Can't create collection, error: " + error);
                                if (callback != null) {
                                    callback.onFinished();
                                }
                            }
                        });
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.info(logTag, "Something went wrong, maybe network not connect. Anyway, don't care.");
                    if (callback != null) {
                        callback.onFinished();
                    }
                }
            });
        }

    }

    private static void syncItems(List<Collection2> list, final SyncCallback callback) {
        // A null list fails with an AssertionFailedError; an empty one ends the run.
        Assert.assertNotNull(list);
        if (list.size() == 0) {
            // Can't sync since there's no collection
            if (callback != null) {
                callback.onFinished();
            }
            return;
        }

        // Only the first collection's items are synced; any others are left untouched.
        final Collection2 collection = list.get(0);
        ApiClient apiClient = ApiClient.getInstance();
        // The id is turned into a string by concatenation, e.g. id 7 becomes "7".
        apiClient.fetchCollectionItems(collection.getId() + "", new Response.Listener<List<Lane>>() {
            @Override
            public void onResponse(List<Lane> response) {
                // A null or empty server answer leaves the stored lanes unchanged.
                if (response == null || response.size() == 0) {
                    if (callback != null) {
                        callback.onFinished();
                    }
                    return;
                }

                List<Lane> existingItems = DataStore.getInstance().listLanes();
                for (int i = 0; i < response.size(); i++) {
                    // Each fetched lane is swapped for a stored lane with the same url, so stored
                    // copies win over fetched ones.
                    response.set(i, mergeItem(response.get(i), existingItems));
                }

                // Every stored lane is deleted before the merged list is saved; lanes the server
                // no longer returns are dropped, and the kept stored lanes are written back by the
                // save.
                DataStore.getInstance().deleteLanes(existingItems);
                DataStore.getInstance().saveLanes(response);

                if (callback != null) {
                    callback.onFinished();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.error(logTag, "Error while sync collection items", error);
                if (callback != null) {
                    callback.onFinished();
                }
            }
        });
    }

    // Prefers the locally stored item with the same url over the fetched one
    private static Lane mergeItem(Lane lane, List<Lane> existingItems) {
        // Linear search where the first match wins, e.g. a fetched lane with url "a" against
        // stored urls "b", "a" returns the stored "a"; equals is called on the fetched lane's url,
        // so that url must not be null.
        for (Lane item : existingItems) {
            if (lane.url.equals(item.url)) {
                return item;
            }
        }
        return lane;
    }

}
