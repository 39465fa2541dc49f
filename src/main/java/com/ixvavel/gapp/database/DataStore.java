/*
 * Gives the app one shared access point to its local ORMLite database, storing lanes, purchased
 * lanes, subscriptions, memberships, collections, collection items, bookmarks and sync records.
 * Every operation goes through getHelper(), which opens the DatabaseHelper on first use and keeps
 * it until release() is called; after that the next call opens it again. Database errors are
 * caught inside each method: readers fall back to an empty list or null, and writers only print
 * the stack trace. The Async variants run the synchronous methods on an AsyncTask and deliver list
 * results to a Volley listener on the main thread. syncCollections fetches collections from the
 * server through ApiClient and replaces the local collection table with them.
 */
package com.ixvavel.gapp.database;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixvavel.gapp.ApiClient;
import com.ixvavel.gapp.app.AppContainer;
import com.ixvavel.gapp.model.BookmarkEntity;
import com.ixvavel.gapp.model.Bookmark;
import com.ixvavel.gapp.model.Collection2;
import com.ixvavel.gapp.model.CollectionItem;
import com.ixvavel.gapp.model.Lane;
import com.ixvavel.gapp.model.Membership;
import com.ixvavel.gapp.model.PurchasedLane;
import com.ixvavel.gapp.sync.action.SyncRecord;
import com.ixvavel.gapp.services.SyncService;
import com.ixvavel.gapp.m.CommonUtils;
import com.ixvavel.gapp.m.Logger;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

/**
 * All state is held in the single instance from getInstance(), so every caller shares the same
 * helper.
 */
public class DataStore {

    /**
     * Log tag built from this class, used by every Logger call below.
     */
    private static final String TAG = Logger.makeLogTag(DataStore.class);

    /**
     * Created lazily by getInstance() and then kept for the life of the process.
     */
    private static DataStore instance;

    /**
     * The application context from AppContainer; it is only used to obtain the database helper.
     */
    private Context context;

    /**
     * Null until the first getHelper() call, and null again after release().
     */
    private DatabaseHelper helper;

    /**
     * Synchronized, so two threads calling this at once cannot each build their own instance. It
     * relies on AppContainer already holding a context when first called.
     */
    public synchronized static DataStore getInstance() {
        if (instance == null) {
            instance = new DataStore(AppContainer.getInstance().getContext());
        }

        return instance;
    }

    /**
     * Private so that getInstance() is the only way to build a DataStore.
     */
    private DataStore(Context context) {
        this.context = context;
    }

    /**
     * Synchronized because the async tasks call this from background threads. Without it, two
     * first calls could both ask OpenHelperManager for a helper and keep only one of them.
     */
    private synchronized DatabaseHelper getHelper() {
        if (helper == null) {
            helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        }

        return helper;
    }

    /**
     * The false flag sorts by timestamp descending, so the newest lane comes first. On a database
     * error the caller gets an empty list, not null.
     */
    public List<Lane> listLanes() {
        List<Lane> lanes;

        try {
            Logger.d(TAG, "list lanes from database");
            lanes = getHelper().getLaneDao().queryBuilder().orderBy("timestamp", false).query();
            Logger.d(TAG, "lanes items: " + lanes.size());
        } catch (SQLException e) {
            e.printStackTrace();
            lanes = new ArrayList<>();
        }

        return lanes;
    }

    /**
     * queryForEq returns every row whose isbn matches, and only the first is returned. Null means
     * either no match or a failed query; callers cannot tell these apart.
     */
    public Lane getLaneByIsbn(String isbn){
        try {
            List<Lane> laneList =  getHelper().getLaneDao().queryForEq("isbn", isbn);
            if(laneList.size()>0) {
                return laneList.get(0);
            }
        }catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Works the same way as getLaneByIsbn but matches the url column. It returns the first match,
     * or null when nothing matches or the query fails.
     */
    public Lane getLaneByUrl(String url){
        try {
            List<Lane> laneList =  getHelper().getLaneDao().queryForEq("url", url);
            if(laneList.size()>0) {
                return laneList.get(0);
            }
        }catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The junit assertion throws when lane is null, before the log line reads lane.name.
     * createOrUpdate inserts the row when no row has its id and overwrites it otherwise, so saving
     * the same lane twice leaves a single row.
     */
    public void saveLane(Lane lane) {
        Assert.assertNotNull(lane);
        Logger.d(TAG, "Saving laneInfo: " + lane.name);
        try {
            getHelper().getLaneDao().createOrUpdate(lane);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves one lane at a time. A failing lane is logged inside saveLane, and the loop moves on to
     * the rest.
     */
    public void saveLanes(List<Lane> lanes) {

        for (Lane laneInfo : lanes) {
            saveLane(laneInfo);
        }
    }

    /**
     * ORMLite deletes the row by the object's id. A lane with no stored row deletes nothing.
     */
    public void deleteLane(Lane lane) {
        try {
            getHelper().getLaneDao().delete(lane);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every lane in the list by id in a single DAO call.
     */
    public void deleteLanes(List<Lane> lanes) {
        try {
            getHelper().getLaneDao().delete(lanes);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The update builder has no where clause, so it sets permission to 0 on every lane row.
     */
    public void resetPermissions() {
        Dao<Lane, Integer> dao = getHelper().getLaneDao();

        UpdateBuilder<Lane, Integer> ub = dao.updateBuilder();

        try {
            ub.updateColumnValue("permission", 0);

            ub.update();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * On failure the method returns a new empty list, so callers never get null.
     */
    public List<PurchasedLane> listPurchasedLanes() {
        List<PurchasedLane> purchasedLanes;
        try {
            Logger.d(TAG, "list purchased lanes from database...");
            List<PurchasedLane> t = getHelper().getPurchasedLaneDao().queryForAll();
            Logger.d(TAG, "purchased lanes items: " + t.size());
            purchasedLanes = new ArrayList<>();

            // Copied in reverse order
            for (int i = t.size() - 1; i >= 0; --i) {
                purchasedLanes.add(t.get(i));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            purchasedLanes = new ArrayList<>();
        }

        return purchasedLanes;
    }

    /**
     * The query runs in doInBackground off the main thread. onPostExecute then hands the list to
     * the listener on the main thread, so the listener may touch the UI.
     */
    public void listPurchasedLanesAsync(final Response.Listener<List<PurchasedLane>> listener) {
        new AsyncTask<Void, Void, List<PurchasedLane>>() {

            @Override
            protected List<PurchasedLane> doInBackground(Void... params) {
                Logger.d(TAG, "list purchased lanes async from database...");

                List<PurchasedLane> purchasedLaneList = listPurchasedLanes();

                Logger.d(TAG, "purchased lanes async items: " + purchasedLaneList.size());

                return purchasedLaneList;
            }

            @Override
            protected void onPostExecute(List<PurchasedLane> purchasedLanes) {
                listener.onResponse(purchasedLanes);
            }
        }.execute();
    }

    /**
     * createOrUpdate keys on the entity id, so a purchase already stored is overwritten rather
     * than duplicated. Errors are logged with their message and then dropped.
     */
    public void savePurchasedLane(PurchasedLane purchasedLane) {
        try {
            Logger.d(TAG, "saving purchased lane to database PurchasedLane[" + purchasedLane.id + "]");
            getHelper().getPurchasedLaneDao().createOrUpdate(purchasedLane);
            Logger.d(TAG, "saved PurchasedLane[" + purchasedLane.id + "]");
        } catch (SQLException e) {
            Logger.d(TAG, "Save purchased lane error, message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The list is walked from its last element to its first. When two entries share an id, the one
     * nearer the front is saved last and ends up in the table. Nothing signals the caller when the
     * task is done.
     */
    public void savePurchasedLanesAsync(final List<PurchasedLane> purchasedLanes) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Logger.d(TAG, "Saving purchased lanes async...");

                for (int i = purchasedLanes.size() - 1; i >= 0; --i) {
                    savePurchasedLane(purchasedLanes.get(i));
                }

                Logger.d(TAG, "Saved purchased lanes, size: " + purchasedLanes.size());
                return null;
            }
        }.execute();
    }

    public PurchasedLane getPurchasedLane(String isbn) {

        return null;
    }

    /**
     * clearTable deletes all rows and keeps the table, so later saves need no schema step.
     */
    public void clearPurchasedLanes() {
        try {
            Logger.d(TAG, "Clearing purchased lanes table");
            TableUtils.clearTable(getHelper().getConnectionSource(), PurchasedLane.class);
            Logger.d(TAG, "Cleared purchased lanes table");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the other list methods, this returns an empty list on a database error.
     */
    public List<BookmarkEntity> listSubscriptions() {
        List<BookmarkEntity> subscriptions;
        try {
            Logger.d(TAG, "listing subscriptions from database...");
            List<BookmarkEntity> t = getHelper().getSubscriptionDao().queryForAll();
            Logger.d(TAG, "subscription items: " + t.size());
            subscriptions = new ArrayList<>();

            // Copied in reverse order
            for (int i = t.size() - 1; i >= 0; --i) {
                subscriptions.add(t.get(i));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            subscriptions = new ArrayList<>();
        }

        return subscriptions;
    }

    /**
     * Delivers the result of listSubscriptions to the listener on the main thread after the query
     * runs in the background.
     */
    public void listSubscriptionsAsync(final Response.Listener<List<BookmarkEntity>> listener) {
        new AsyncTask<Void, Void, List<BookmarkEntity>>() {

            @Override
            protected List<BookmarkEntity> doInBackground(Void... params) {
                Logger.d(TAG, "list subscriptions async from database...");

                List<BookmarkEntity> subscriptionList = listSubscriptions();

                Logger.d(TAG, "Subscriptions async items: " + subscriptionList.size());

                return subscriptionList;
            }

            @Override
            protected void onPostExecute(List<BookmarkEntity> subscriptions) {
                listener.onResponse(subscriptions);
            }
        }.execute();
    }

    /**
     * Inserts or overwrites by id, and logs and swallows any error.
     */
    public void saveSubscription(BookmarkEntity subscription) {
        try {
            Logger.d(TAG, "Saving subscription to database, Subscription[" + subscription.id + "]");
            getHelper().getSubscriptionDao().createOrUpdate(subscription);
            Logger.d(TAG, "Saved Subscription[" + subscription.id + "]");
        } catch (SQLException e) {
            Logger.e(TAG, "Save subscription error, message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Goes through getInstance() rather than this, which is the same object because the class is a
     * singleton. Elements are saved from last to first, as in savePurchasedLanesAsync.
     */
    public void saveSubscriptionsAsync(final List<BookmarkEntity> subscriptions) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Logger.d(TAG, "Saving subscription to database async...");

                for (int i = subscriptions.size() - 1; i >= 0; --i) {
                    DataStore.getInstance().saveSubscription(subscriptions.get(i));
                }

                Logger.d(TAG, "Saved subscription, size: " + subscriptions.size());
                return null;
            }
        }.execute();
    }

    /**
     * A subscription counts as active when its brand_id matches and the current UTC timestamp from
     * CommonUtils falls inside [start_time, end_time], with both ends included. The comparison is
     * done in SQL against the stored column values. When several rows match, the first one the
     * query returns is used. Null means none matched or the query failed.
     */
    public BookmarkEntity getActiveSubscription(int brandId) {
        try {

            QueryBuilder<BookmarkEntity, Integer> qb;
            qb = getHelper().getSubscriptionDao().queryBuilder();

            String now = CommonUtils.getUtcTimestamp();

            qb.where().eq("brand_id", brandId).and().le("start_time", now).and().ge("end_time", now);
            List<BookmarkEntity> subscriptionList = qb.query();

            if (subscriptionList.size() > 0) {
                return subscriptionList.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Empties the subscription table and leaves its schema in place.
     */
    public void clearSubscriptions() {
        try {
            TableUtils.clearTable(getHelper().getConnectionSource(), BookmarkEntity.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other list methods here, this one writes no log lines.
     */
    public List<Membership> listMemberships() {
        List<Membership> memberships;

        try {
            List<Membership> t = getHelper().getMembershipDao().queryForAll();
            memberships = new ArrayList<>();

            // Copied in reverse order
            for (int i = t.size() - 1; i >= 0; --i) {
                memberships.add(t.get(i));
            }
        } catch (SQLException e) {
            e.printStackTrace();
            memberships = new ArrayList<>();
        }

        return memberships;
    }

    /**
     * The membership list is loaded in the background and passed to the listener on the main
     * thread.
     */
    public void listMembershipsAsync(final Response.Listener<List<Membership>> listener) {
        new AsyncTask<Void, Void, List<Membership>>() {

            @Override
            protected List<Membership> doInBackground(Void... params) {
                Logger.d(TAG, "Listing memberships async...");

                List<Membership> memberships = listMemberships();

                Logger.d(TAG, "Membership listed, size: " + memberships.size());

                return memberships;
            }

            @Override
            protected void onPostExecute(List<Membership> memberships) {
                listener.onResponse(memberships);
            }
        }.execute();
    }

    /**
     * Inserts a new membership or overwrites the stored one with the same id.
     */
    public void saveMembership(Membership membership) {
        try {
            Logger.d(TAG, "Saving membership[" + membership.id + "] to database");
            getHelper().getMembershipDao().createOrUpdate(membership);
            Logger.d(TAG, "Saved membership[" + membership.id + "]");
        } catch (SQLException e) {
            Logger.e(TAG, "Save membership error, message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Saves the memberships from the end of the list to the start on a background thread and
     * returns at once.
     */
    public void saveMembershipsAsync(final List<Membership> memberships) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Logger.d(TAG, "Saving memberships to database async...");

                for (int i = memberships.size() - 1; i >= 0; --i) {
                    saveMembership(memberships.get(i));
                }

                Logger.d(TAG, "Saved memberships async, size: " + memberships.size());

                return null;
            }
        }.execute();
    }

    /**
     * Uses the same active-window rule as getActiveSubscription, applied to the membership table.
     * A membership whose end_time equals the current timestamp still counts as active.
     */
    public Membership getActiveMembership(int brandId) {
        try {
            QueryBuilder<Membership, Integer> qb;
            qb = getHelper().getMembershipDao().queryBuilder();

            String now = CommonUtils.getUtcTimestamp();

            qb.where().eq("brand_id", brandId).and().le("start_time", now).and().ge("end_time", now);

            List<Membership> memberships = qb.query();

            if (memberships.size() > 0) {
                return memberships.get(0);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Deletes every membership row; the table itself stays.
     */
    public void clearMemberships() {
        try {
            Logger.d(TAG, "Clearing membership table...");
            TableUtils.clearTable(getHelper().getConnectionSource(), Membership.class);
            Logger.d(TAG, "Membership table cleared");
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Throws at once on a null collection. A database error is only printed.
     */
    public void saveCollection(Collection2 collection) {
        Assert.assertNotNull(collection);

        try {
            getHelper().getCollectionDao().createOrUpdate(collection);
            Logger.d(TAG, "Saved collection: " + collection);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The list itself must not be null. A null element would fail inside saveCollection.
     */
    public void saveCollections(List<Collection2> collections) {
        Assert.assertNotNull(collections);

        for (Collection2 collection : collections) {
            saveCollection(collection);
        }
    }

    /**
     * Used by syncCollections before it writes the server's collections, so that collections
     * deleted on the server do not linger locally.
     */
    public void clearCollections() {
        try {
            TableUtils.clearTable(getHelper().getConnectionSource(), Collection2.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the DAO list unchanged, in the order the database hands it back, with no reversal.
     */
    public List<Collection2> listCollections() {
        List<Collection2> collections;
        try {
            collections = getHelper().getCollectionDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            collections = new ArrayList<>();
        }
        return collections;
    }

    /**
     * The server list replaces the local table only when it holds at least one collection. An
     * empty server response instead asks the server to create one collection, then clears the
     * table and stores only that one. The callback runs only after one of these saves. A failed
     * fetch or a failed create leaves the local table as it was, and the callback is not called.
     */
    public void syncCollections(final SyncService.SyncCallback callback) {
        ApiClient.getInstance().getCollections(new Response.Listener<List<Collection2>>() {

            @Override
            public void onResponse(List<Collection2> collections) {
                Logger.d(TAG, "collections found: " + collections.size());

                if (collections.size() > 0) {
                    // Clearing before saving makes the table an exact copy of the server list
                    // rather than a merge.
                    DataStore.getInstance().clearCollections();
                    DataStore.getInstance().saveCollections(collections);

                    if (callback != null) {
                        callback.onFinished();
                    }
                } else {
                    // No collections on the server yet, create the home collection
                    ApiClient.getInstance().createCollection("HOME_COLLECTION", new Response.Listener<Collection2>() {

                        @Override
                        public void onResponse(Collection2 collection) {
                            // This save runs only when the server returned no collections and then
                            // created one.
                            DataStore.getInstance().clearCollections();
                            DataStore.getInstance().saveCollection(collection);

                            if (callback != null) {
                                callback.onFinished();
                            }
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Logger.d(TAG, "Can't create collection, error: " + error);
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {

            // Errors from the first fetch are only logged, so the local collections stay as they
            // were.
            @Override
            public void onErrorResponse(VolleyError error) {
                Logger.d(TAG, "Something went wrong, maybe network not connect. Anyway, don't care.");
            }
        });
    }

    /**
     * Stores the item by id, with insert and update handled alike by createOrUpdate.
     */
    public void saveCollectionItem(CollectionItem item) {
        try {
            getHelper().getCollectionItemDao().createOrUpdate(item);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only items whose collectionId column equals the argument are returned. The query is prepared
     * once and then run through the same DAO.
     */
    public List<CollectionItem> listCollectionItems(int collectionId) {
        List<CollectionItem> items;

        try {
            QueryBuilder<CollectionItem, Integer> qb = getHelper().getCollectionItemDao().queryBuilder();
            qb.where().eq("collectionId", collectionId);
            PreparedQuery<CollectionItem> preparedQuery = qb.prepare();
            items = getHelper().getCollectionItemDao().query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            items = new ArrayList<>();
        }

        return items;
    }

    /**
     * The logged status shows whether this call inserted a new row or updated an existing one.
     */
    public void saveBookmark(Bookmark bookmark) {
        try {
            Dao.CreateOrUpdateStatus status = getHelper().getBookmarkDao().createOrUpdate(bookmark);
            Logger.d(TAG, "saveBookmark "+status.isCreated()+"-"+status.isUpdated());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fails fast on a null list, then saves each bookmark in turn.
     */
    public void saveBookmarks(List<Bookmark> bookmarks) {
        Assert.assertNotNull(bookmarks);

        for (Bookmark bookmark : bookmarks) {
            saveBookmark(bookmark);
        }
    }

    /**
     * Bookmarks use a String primary key, so this is a direct id lookup. The result is null when
     * no row has that id or the query fails.
     */
    public Bookmark getBookmark(String id) {
        Assert.assertNotNull(id);
        Bookmark bookmark = null;
        try {
            bookmark = getHelper().getBookmarkDao().queryForId(id);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return bookmark;
    }

    /**
     * The delete is built as a where clause on the id column, so the row is removed even when the
     * passed object differs from the stored one in other fields.
     */
    public void deleteBookmark(Bookmark bookmark){
        try {
            DeleteBuilder<Bookmark, String> db = getHelper().getBookmarkDao().deleteBuilder();
            db.where().eq("id", bookmark.getId());

            PreparedDelete<Bookmark> preparedDelete = db.prepare();
            getHelper().getBookmarkDao().delete(preparedDelete);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ordering by section and then by position, both ascending, gives reading order. For example,
     * a bookmark in section 1 at position 9 comes before one in section 2 at position 0.
     */
    public List<Bookmark> listBookmarks(String userId, String isbn) {
        List<Bookmark> bookmarks;

        try {
            QueryBuilder<Bookmark, String> qb = getHelper().getBookmarkDao().queryBuilder();
            qb.where().eq("userid", userId).and().eq("isbn", isbn);
            qb.orderBy("section", true);
            qb.orderBy("position", true);
            PreparedQuery<Bookmark> preparedQuery = qb.prepare();
            bookmarks = getHelper().getBookmarkDao().query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            bookmarks = new ArrayList<>();
        }

        return bookmarks;
    }

    /**
     * Matches user, isbn and section together. No orderBy is set, so the result comes back in
     * database order.
     */
    public List<Bookmark> listBookmarksInSection(String userId, String isbn, String section){
        List<Bookmark> bookmarks;

        try {
            QueryBuilder<Bookmark, String> qb = getHelper().getBookmarkDao().queryBuilder();
            qb.where().eq("userid", userId).and().eq("isbn", isbn).and().eq("section", section);

            PreparedQuery<Bookmark> preparedQuery = qb.prepare();
            bookmarks = getHelper().getBookmarkDao().query(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
            bookmarks = new ArrayList<>();
        }

        return bookmarks;
    }


    /**
     * Removes every bookmark this user has for the given isbn in one delete statement; the other
     * books and users are left as they are.
     */
    public void deleteBookmarks(String userId, String isbn) {
        try {
            DeleteBuilder<Bookmark, String> db = getHelper().getBookmarkDao().deleteBuilder();
            db.where().eq("userid", userId).and().eq("isbn", isbn);

            PreparedDelete<Bookmark> preparedDelete = db.prepare();
            getHelper().getBookmarkDao().delete(preparedDelete);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes all bookmark rows for all users.
     */
    public void clearBookmarks() {
        try {
            TableUtils.clearTable(getHelper().getConnectionSource(), Bookmark.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts or updates a sync record by its id.
     */
    public void saveRecord(SyncRecord record) {
        try {
            getHelper().getSyncRecordDao().createOrUpdate(record);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the records in list order, one at a time; a failure on one record is printed and does
     * not stop the loop.
     */
    public void saveRecords(List<SyncRecord> records) {
        for (SyncRecord record : records) {
            saveRecord(record);
        }
    }

    /**
     * Returns every stored sync record, or an empty list if the query fails.
     */
    public List<SyncRecord> listRecords() {
        List<SyncRecord> records;

        try {
            records = getHelper().getSyncRecordDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            records = new ArrayList<>();
        }

        return records;
    }

    /**
     * Empties the sync record table entirely.
     */
    public void clearRecords() {
        try {
            TableUtils.clearTable(getHelper().getConnectionSource(), SyncRecord.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only the given records, matched by id, and keeps any records stored since.
     */
    public void deleteRecords(List<SyncRecord> records) {
        try {
            getHelper().getSyncRecordDao().delete(records);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    // Bit 1: active subscription, bit 2: active membership
    public int checkBrandPermission(int brandId) {
        Logger.d(TAG, "Check brand permission from database...");
        // The two checks add their bits independently. With only a subscription the code is 1,
        // with only a membership it is 2, with both it is 3, and with neither it is 0.
        int code = 0;
        BookmarkEntity subscription = getActiveSubscription(brandId);
        Membership membership = getActiveMembership(brandId);

        if (subscription != null) {
            code |= 1;
        }

        if (membership != null) {
            code |= 2;
        }

        return code;
    }

    public int getPermissionCode(String isbn) {

        return 0;
    }

    /**
     * Synchronized with getHelper(), so a release cannot run while another thread is fetching the
     * helper. Setting the field to null makes the next getHelper() ask OpenHelperManager for the
     * helper again.
     */
    public synchronized void release(){
        if(helper != null){
            OpenHelperManager.releaseHelper();
            helper = null;
        }
    }

}
