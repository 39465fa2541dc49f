/*
 * Covers the library shelf from both ends. The first test signs in, puts book B201 on the shelf
 * and reads it back through requestLibrary. It then looks for the row in the local database, waits
 * for the library fragment's list, and syncs and reads a named collection. The other two tests
 * work on the LibraryCache singleton directly. They clear its private load flags by reflection so
 * loadFromDatabase reads the stored shelf again, then wait for the result with a polling await.
 */
package melnevex.lib.ookbeeme.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;

import com.melnevex.buffet.R;

import com.melnevex.buffet.TestServer;

import com.octo.android.robospice.persistence.exception.SpiceException;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.cache.LibraryCache;
import melnevex.lib.ookbeeme.dialog.AccountFixture;
import melnevex.lib.ookbeeme.database.MeOrmDatabaseManager;
import melnevex.lib.ookbeeme.detail.MyShelfFragment;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.LibraryIssueInfo;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.data.userlibrary.MatchingLibraryInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library shelf: a title put on the shelf comes back with the shelf sync and lands in the local database and on the library tab; a shelf (collection) is synced. */
@RunWith(RobolectricTestRunner.class)
public class ShelfJobsTest {
    @Test
    public void shelfSyncIntoDatabaseAndCollection() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.start(app);
        UserManager users = UserManager.getInstance();
        String appId = AppConfig.getInstance().getAppId();
        ApiServiceManager api = new ApiServiceManager();
        api.start(app);
        AuthSession token = AccountFixture.signIn(api, "Sam");
        final Object[] done = new Object[1];
        // A PUT puts the title on the shelf, and the callback receives Boolean.TRUE once the
        // server accepts it.
        api.manageLibraryItem(org.springframework.http.HttpMethod.PUT, "B201", ContentType.BOOK.getIntValue(), AccountFixture.<Boolean>into(done));
        assertEquals(Boolean.TRUE, AccountFixture.await(done));

        // The same one-slot box is reused, filled this time through the Spice-style listener, and
        // the first listed item must be the book just added.
        api.requestLibrary(AccountFixture.<LibraryCore>spiceInto(done), "shelf_test", true, ContentType.BOOK.getIntValue());
        assertEquals("B201", ((LibraryCore) AccountFixture.await(done)).getData().getList().get(0).getCode());
        boolean stored = false;
        // All stored book rows are scanned and the hits are OR-ed, so the row's position in the
        // result does not matter; -1 and "kind" are passed as given.
        for (LibraryIssueInfo row : MeOrmDatabaseManager.getInstance(app).getLibraryIssueInfo(ContentType.BOOK.getIntValue(), -1, "kind")) {
            stored |= "B201".equals(row.getCode());
        }
        assertTrue(stored);
        // the library tab (the home screen adds the shelf under "library") lists it
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MyShelfFragment shelf = new MyShelfFragment();
        home.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, shelf, "library").commit();
        RecyclerView list = null;
        // The loop runs at most 300 rounds of 50 ms of main-looper time plus 20 ms of real sleep.
        // It stops once the adapter holds at least two items. Idling runs posted main-thread work,
        // and the sleep gives background loads time to finish.
        for (int i = 0; i < 300 && (list == null || list.getAdapter() == null || list.getAdapter().getItemCount() < 2); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
            // The view is looked up again each round because it exists only after the fragment's
            // creation has run on the looper.
            list = shelf.getView() == null ? null : (RecyclerView) shelf.getView().findViewById(R.id.recyclerView);
        }
        assertEquals(2, list.getAdapter().getItemCount());   // the book and the account's free course

        // The entry is marked MustAddToServer with the collection name "Favourites", and the next
        // call reads collections back and expects that name first.
        Spice.run(users.getApi().getLibraryApi().requestSyncCollectionLibrary(token.getUserId(), appId, token.getAccessToken(),
                Collections.singletonList(new MatchingLibraryInfo("Book", "B201", "", MatchingLibraryInfo.SyncStatus.MustAddToServer, "Favourites"))));
        assertEquals("Favourites", Spice.run(users.getApi().getLibraryApi().requestGetCollectionLibrary(token.getUserId(), appId,
                token.getAccessToken())).getData().getList().get(0).getCollectionName());
    }

    /** A listener that leaves while the stored shelf is delivered leaves the others theirs: magazines, books and audiobooks. */
    @Test
    public void aListenerLeavingInDeliverLeavesTheOthersTheStoredShelf() throws Exception {
        // Two listeners hear one database load. The first removes itself inside deliver, while the
        // cache is handing out the stored shelf. The second collects, and it must still get all
        // three kinds.
        LibraryCache cache = LibraryCache.getInstance();
        cache.setActivity(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        // The list is a CopyOnWriteArrayList because deliver may add from another thread while the
        // test thread polls its size.
        final List<LibraryCore> got = new CopyOnWriteArrayList<LibraryCore>();
        cache.addListener(new Stored() { public void deliver(LibraryCore core) { LibraryCache.getInstance().removeListener(this); } });
        cache.addListener(new Stored() { public void deliver(LibraryCore core) { got.add(core); } });
        Field dbLoaded = LibraryCache.class.getDeclaredField("magazineDbLoaded");   // the stored shelf is read anew
        dbLoaded.setAccessible(true);
        // Setting the flag to false makes the next loadFromDatabase read the rows instead of
        // skipping.
        dbLoaded.set(cache, false);
        cache.loadFromDatabase();
        // The test polls until three deliveries arrive, and the assert then pins the count to
        // exactly three.
        AccountFixture.await(() -> got.size() == 3);
        assertEquals(3, got.size());
    }

    /** One issue of a magazine taken off the shelf while another issue stays: its stored row goes too, so the next database load leaves it out. */
    @Test
    public void anIssueTakenOffLeavesTheDatabaseWhileItsMagazineKeepsAnother() throws Exception {
        LibraryCache cache = LibraryCache.getInstance();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        cache.setActivity(activity);
        MeOrmDatabaseManager db = MeOrmDatabaseManager.getInstance(activity);
        // Two issues of the same magazine M100 are written as magazine rows, so the magazine keeps
        // one issue after the other is removed.
        for (String code : new String[] {"M100-0001", "M100-0002"}) {
            LibraryIssueInfo issue = new LibraryIssueInfo();
            issue.setCode(code);
            issue.setMagazineCode("M100");
            issue.setKind(ContentType.MAGAZINE.getIntValue());
            db.updateMagLib(issue);
        }
        for (String flag : new String[] {"magazineDbLoaded", "magazineReady"}) {   // the stored shelf is read anew
            Field field = LibraryCache.class.getDeclaredField(flag);
            field.setAccessible(true);
            field.set(cache, false);
        }
        cache.loadFromDatabase();
        // Finding the second issue in the cache shows the database load has finished.
        AccountFixture.await(() -> cache.findIssue("M100-0002", ContentType.MAGAZINE.getIntValue()) != null);
        // Only the first issue is removed, and its row must be gone while its sibling's row stays.
        cache.removeIssue(cache.findIssue("M100-0001", ContentType.MAGAZINE.getIntValue()));
        assertNull(db.getOneRowLibrary("M100-0001"));
        assertNotNull(db.getOneRowLibrary("M100-0002"));
    }

    /** Hears only what the library cache reads from the database. */
    private abstract static class Stored implements LibraryCache.LibraryCacheListener<LibraryCore> {
        /**
         * Network answers are ignored, so each subclass only has to implement deliver.
         */
        public void onRequestFailure(SpiceException e) {}
        public void onRequestSuccess(LibraryCore core) {}
    }
}
