package melnevex.lib.ookbeeme.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.melnevex.buffet.R;
import com.melnevex.buffet.server.LocalServer;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import melnevex.lib.audio.player.PlaybackActivity;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.DrawerManager;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.dialog.AccountFixture;
import melnevex.lib.ookbeeme.inbox.Message2;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionDetailInfo;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionLibraryCore;
import melnevex.lib.ookbeeme.service.libraryapi.model.CollectionLibraryInfoForBuffet;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ui.EPUBActivity;
import melnevex.lib.ui.library.LibraryFragment.SelectionMode;
import melnevex.lib.ui.library.SortOption;
import melnevex.lib.v3.skilllane.SkillLaneActivityV2;
import melnevex.lib.v3.app.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * My Library: a signed-in user's shelf, fetched from the server, shows its titles; tapping one opens its reader (a book) or
 * the player (an audiobook); its collections are made, filled, shown, renamed and deleted, and the server keeps them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strips' typefaces settle only with real graphics
public class LibraryScreenTest {

    @After
    public void closeWindows() {
        AccountFixture.closeWindows();   // the screens' late covers and replies must not lay out in the next test
    }

    @Test
    public void shelfShowsTitlesAndOpensBook() throws Exception {
        FragmentActivity home = AccountFixture.home();
        RecyclerView list = shelfWith(home, "The Lighthouse Keeper", ContentType.BOOK, "B201");
        // the sort chosen in the sort dialog stays when the shelf is shown anew
        MyShelfFragment shelf = (MyShelfFragment) home.getSupportFragmentManager().findFragmentByTag("library");
        shelf.showSortDialog();
        ListView sorts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        sorts.performItemClick(sorts.getChildAt(SortOption.SORT_TITLE.getIndex()), SortOption.SORT_TITLE.getIndex(), 0);
        shelf.refreshView();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SortOption.SORT_TITLE.getIndex(), shelf.getSortIndex());
        // a title picked in restore mode stays picked, and counted, when the shelf is shown anew
        shelf.setSelectionMode(SelectionMode.RESTORE);
        row(list, "The Lighthouse Keeper").performClick();
        shelf.refreshView();
        assertEquals("1 " + home.getString(R.string.selectedItems), ((TextView) shelf.getView().findViewById(R.id.countText)).getText().toString());
        shelf.setSelectionMode(SelectionMode.SINGLE);

        Intent reader = tap(home, list, "The Lighthouse Keeper");
        assertEquals(EPUBActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(reader.getStringExtra("targetFolder").contains("B201"));
    }

    @Test
    public void audiobookOpensPlayer() throws Exception {
        FragmentActivity home = AccountFixture.home();
        RecyclerView list = shelfWith(home, "Meadow Songs", ContentType.AUDIO, "A401");
        assertEquals(PlaybackActivity.class.getName(), tap(home, list, "Meadow Songs").getComponent().getClassName());
    }

    /**
     * Messages and Notifications opened first keep their texts in the user's preference file; the shelf's auto-download
     * store is a file of its own, so adding Meadow Songs and opening My Library lists it, and the inbox still shows offline.
     */
    @Test
    public void shelfOpensAfterMessagesAndNotifications() throws Exception {
        FragmentActivity home = AccountFixture.home();
        ApiServiceManager api = new ApiServiceManager();
        api.start(home);
        AccountFixture.signInNew(api, "inbox");
        ListView inbox = inbox(home);
        AccountFixture.await(() -> inbox.getCount() > 0);   // the user's messages, which the dialog keeps
        dialog(home, MainMenu.MESSAGE_DIALOG_TAG).getView().findViewById(R.id.close_notification).performClick();
        home.findViewById(R.id.layout_notification).performClick();
        AccountFixture.await(() -> dialog(home, MainMenu.NOTIFICATION_DIALOG_TAG) != null);
        dialog(home, MainMenu.NOTIFICATION_DIALOG_TAG).dismiss();

        shelfWith(home, api, "Meadow Songs", ContentType.AUDIO, "A401");
        shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ListView offline = inbox(home);
        AccountFixture.await(() -> offline.getCount() > 0);
        assertEquals("Welcome, Ann", ((Message2) offline.getItemAtPosition(0)).getTitle());
    }

    /** Opens Messages from the drawer's message button, shows its inbox tab and returns the tab's list. */
    private static ListView inbox(FragmentActivity home) throws Exception {
        home.findViewById(R.id.layout_msg).performClick();
        AccountFixture.await(() -> dialog(home, MainMenu.MESSAGE_DIALOG_TAG) != null && dialog(home, MainMenu.MESSAGE_DIALOG_TAG).getView() != null);
        View messages = dialog(home, MainMenu.MESSAGE_DIALOG_TAG).getView();
        messages.findViewById(R.id.btn_inbox).performClick();
        return (ListView) messages.findViewById(R.id.listview_message_inbox);
    }

    private static DialogFragment dialog(FragmentActivity home, String tag) {
        return (DialogFragment) home.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void collectionMadeFilledShownRenamedDeleted() throws Exception {
        FragmentActivity home = AccountFixture.home();
        RecyclerView list = shelfWith(home, "Garden Days", ContentType.MAGAZINE, "M100-0001", "M110-0001");
        MyShelfFragment shelf = (MyShelfFragment) home.getSupportFragmentManager().findFragmentByTag("library");
        assertEquals("All items", title(shelf));
        // made: the title's menu, Edit collections (the collection manager), Add, a name
        assertTrue(shelf.getView().findViewById(R.id.collectionButton).isShown());
        shelf.getView().findViewById(R.id.collectionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(windowView(R.id.addCollection).isShown());
        windowView(R.id.addCollection).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog manager = ShadowDialog.getLatestDialog();
        manager.findViewById(R.id.dialog_icon).performClick();
        name(ShadowDialog.getLatestDialog(), "Trips");
        assertEquals(new ArrayList<String>(), kept(shelf).get("Trips"));
        manager.dismiss();
        // filled: Select, a title, Copy, the collection
        AccountFixture.await(() -> list.getAdapter().getItemCount() == 3);   // the two issues and the free course
        String first = ((TextView) list.getChildAt(0).findViewById(R.id.itemTitle)).getText().toString();
        shelf.getView().findViewById(R.id.multiSelectButton).performClick();
        list.getChildAt(0).performClick();
        ((ViewGroup) shelf.getView().findViewById(R.id.actionBar)).getChildAt(0).performClick();
        ListView collections = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        collections.performItemClick(collections.getChildAt(0), 0, 0);
        assertEquals(1, kept(shelf).get("Trips").size());
        // shown: the title's menu lists it; the shelf then holds its one title
        shelf.getView().findViewById(R.id.collectionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) windowView(R.id.collectionList);
        menu.performItemClick(null, 1, 1);
        assertEquals("Trips", title(shelf));
        AccountFixture.await(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(1, list.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(first, ((TextView) list.getChildAt(0).findViewById(R.id.itemTitle)).getText().toString());
        // renamed: a finger's long press on the row in the collection manager
        shelf.showCollectionManager();
        shadowOf(Looper.getMainLooper()).idle();
        View row = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).getChildAt(0);
        finger(row, ViewConfiguration.getLongPressTimeout() + 100, 0.5f);
        Dialog rename = ShadowDialog.getLatestDialog();
        assertEquals("Rename collection", ((TextView) rename.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("Trips", ((EditText) rename.findViewById(R.id.dialog_input)).getText().toString());
        name(rename, "Road trips");
        assertEquals(1, kept(shelf).get("Road trips").size());
        assertEquals("Road trips", title(shelf));
        // in the collection, Select's Remove takes the title out: the collection's empty state shows
        shelf.getView().findViewById(R.id.multiSelectButton).performClick();
        list.getChildAt(0).performClick();
        ((ViewGroup) shelf.getView().findViewById(R.id.actionBar)).getChildAt(1).performClick();
        assertEquals(0, kept(shelf).get("Road trips").size());
        AccountFixture.await(() -> shelf.getView().findViewById(R.id.text_emptylibrary) != null);
        assertEquals("This collection is empty.", ((TextView) shelf.getView().findViewById(R.id.text_emptylibrary)).getText().toString());
        // deleted: a swipe on the row in the collection manager uncovers its Delete; the shelf is back to All
        shelf.showCollectionManager();
        shadowOf(Looper.getMainLooper()).idle();
        row = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list)).getChildAt(0);
        finger(row, 0, 0.9f, 0.5f, 0.1f);
        assertTrue(((SwipeLayout) row).isOpen());
        row.findViewById(R.id.itemButton).performClick();
        assertTrue(kept(shelf).isEmpty());
        assertEquals("All items", title(shelf));
    }

    /** In a short window (split screen) the collection menu is taller than the room under its button: it opens, cut to that room. */
    @Test
    @Config(qualifiers = "+h160dp")
    public void collectionMenuOpensInAShortWindow() throws Exception {
        FragmentActivity home = AccountFixture.home();
        shelfWith(home, "Garden Days", ContentType.MAGAZINE, "M100-0001");
        MyShelfFragment shelf = (MyShelfFragment) home.getSupportFragmentManager().findFragmentByTag("library");
        View button = shelf.getView().findViewById(R.id.collectionButton);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView menu = (ListView) windowView(R.id.collectionList);
        assertTrue(menu.isShown());
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        assertEquals(home.getWindowManager().getDefaultDisplay().getHeight() - at[1] - button.getHeight(), menu.getLayoutParams().height);
    }

    /** Select all + Copy files the free course with the rest; the collection lists and opens it, and Remove takes it out again. */
    @Test
    public void collectionKeepsTheCourse() throws Exception {
        FragmentActivity home = AccountFixture.home();
        RecyclerView list = shelfWith(home, "Sketching Basics", ContentType.BOOK, "B201");
        MyShelfFragment shelf = (MyShelfFragment) home.getSupportFragmentManager().findFragmentByTag("library");
        shelf.showCollectionManager();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog manager = ShadowDialog.getLatestDialog();
        manager.findViewById(R.id.dialog_icon).performClick();
        name(ShadowDialog.getLatestDialog(), "Pile");
        manager.dismiss();
        shelf.getView().findViewById(R.id.multiSelectButton).performClick();
        shelf.getView().findViewById(R.id.selectAllButton).performClick();
        ((ViewGroup) shelf.getView().findViewById(R.id.actionBar)).getChildAt(0).performClick();
        ListView collections = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        collections.performItemClick(collections.getChildAt(0), 0, 0);
        assertTrue(kept(shelf).get("Pile").containsAll(Arrays.asList("B201", "SL100")));
        shelf.getView().findViewById(R.id.collectionButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) windowView(R.id.collectionList)).performItemClick(null, 1, 1);
        AccountFixture.await(() -> list.getAdapter().getItemCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(SkillLaneActivityV2.class.getName(), tap(home, list, "Sketching Basics").getComponent().getClassName());
        shelf.getView().findViewById(R.id.multiSelectButton).performClick();
        row(list, "Sketching Basics").performClick();
        ((ViewGroup) shelf.getView().findViewById(R.id.actionBar)).getChildAt(1).performClick();
        assertEquals(Collections.singletonList("B201"), kept(shelf).get("Pile"));
    }

    /** A title put into the account's library on another device shows on the shelf after a pull, which asks the server. */
    @Test
    public void pullReloadsTheShelfFromTheServer() throws Exception {
        FragmentActivity home = AccountFixture.home();
        RecyclerView list = shelfWith(home, "The Lighthouse Keeper", ContentType.BOOK, "B201");
        AuthSession token = UserManager.getInstance().getSession().getUser().getToken();
        HttpURLConnection put = (HttpURLConnection) new URL(LocalServer.url("userapi") + "user/" + token.getUserId() + "/app/"
                + AppConfig.getInstance().getAppId() + "/shelf/books/D301").openConnection();
        put.setRequestMethod("PUT");
        put.setRequestProperty("Authorization", "Token token=\"" + token.getAccessToken() + "\"");
        assertEquals(200, put.getResponseCode());
        int sent = LocalServer.requests().size();
        MyShelfFragment shelf = (MyShelfFragment) home.getSupportFragmentManager().findFragmentByTag("library");
        SwipeRefreshLayout pull = (SwipeRefreshLayout) shelf.getView().findViewById(R.id.swipeRefresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");   // what the layout calls when a pull ends
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        AccountFixture.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return row(list, "Moss the Sleepy Bear") != null
                    && LocalServer.requests().subList(sent, LocalServer.requests().size()).toString().contains("/collection");
        });
        assertTrue(row(list, "Moss the Sleepy Bear") != null);
        String asked = LocalServer.requests().subList(sent, LocalServer.requests().size()).toString();
        assertTrue(asked, asked.contains("/shelf/books") && asked.contains("/collection"));
    }

    /** A signs out, B signs in with the dialog: the shelf on screen and B's own hold none of A's titles; A's come back with A. */
    @Test
    public void theNextAccountSeesOnlyItsOwnShelf() throws Exception {
        FragmentActivity home = AccountFixture.home();
        RecyclerView list = shelfWith(home, "Garden Days", ContentType.MAGAZINE, "M100-0001");
        String a = UserManager.getInstance().getSession().getUser().getUserName();
        DrawerManager.getInstance().getDrawerListener().signOut();   // as the profile's Sign out does
        String b = "bea" + System.nanoTime() + "@example.com";
        AccountFixture.register(b, "secret1");
        signInWithDialog(home, b);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertNull(row(list, "Garden Days"));
        assertNull(row(showShelf(home, "Sketching Basics"), "Garden Days"));   // B's Library: the free course only
        DrawerManager.getInstance().getDrawerListener().signOut();
        signInWithDialog(home, a);
        showShelf(home, "Garden Days");
    }

    /** Signs the account in through the drawer's sign-in dialog (password "secret1"). */
    private static void signInWithDialog(FragmentActivity home, String email) throws Exception {
        View dialog = AccountFixture.signInDialog(home).getView();
        ((EditText) dialog.findViewById(R.id.edt_user)).setText(email);
        ((EditText) dialog.findViewById(R.id.edt_password)).setText("secret1");
        dialog.findViewById(R.id.btn_signin).performClick();
        AccountFixture.await(() -> email.equals(UserManager.getInstance().getSession().getUser().getUserName()));
        assertEquals(email, UserManager.getInstance().getSession().getUser().getUserName());
    }

    /** The shelf's title: the collection shown (the toolbar is made anew on each Select and Cancel). */
    private static String title(MyShelfFragment shelf) {
        return ((TextView) shelf.getView().findViewById(R.id.titleText)).getText().toString();
    }

    /** A finger on the row, at its middle's height: down at the first of the fractions of its width, held for hold ms, moved to the others, up. */
    private static void finger(View row, long hold, float... at) {
        int[] corner = new int[2];
        row.getLocationInWindow(corner);
        float y = corner[1] + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= at.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == at.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float x = corner[0] + row.getWidth() * at[Math.min(i, at.length - 1)];
            row.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(i == 0 ? hold : 16));
        }
    }

    /** Types the name into the collection name dialog and confirms it. */
    private static void name(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.dialog_input)).setText(name);
        dialog.findViewById(R.id.dialog_first_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view with this id in any window on screen (the collection menu is a popup window). */
    private static View windowView(int id) {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View found = windows.getRootView(name).findViewById(id);
            if (found != null) return found;
        }
        throw new AssertionError("not on screen: " + id);
    }

    /** The account's collections as the server keeps them, read with the collection request: name, then its titles' codes. */
    private static Map<String, List<String>> kept(MyShelfFragment shelf) throws Exception {
        AuthSession token = UserManager.getInstance().getSession().getUser().getToken();
        final Object[] box = new Object[1];
        shelf.getSpiceManager().execute(UserManager.getInstance().getApi().getCollectionApi().requestGetCollectionLibrary(token.getUserId(),
                AppConfig.getInstance().getAppId(), token.getAccessToken()), AccountFixture.<CollectionLibraryCore>spiceInto(box));
        Map<String, List<String>> kept = new LinkedHashMap<String, List<String>>();
        for (CollectionLibraryInfoForBuffet collection : ((CollectionLibraryCore) AccountFixture.await(box)).getData().getList()) {
            List<String> codes = new ArrayList<String>();
            for (CollectionDetailInfo detail : collection.getCollectionDetailInfoList()) codes.add(detail.getIssueCode());
            kept.put(collection.getCollectionName(), codes);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return kept;
    }

    /** Signs a new user in, adds the titles (codes) to the shelf on the server, shows My Library until it lists the row titled title. */
    public static RecyclerView shelfWith(FragmentActivity home, String title, ContentType type, String... codes) throws Exception {
        ApiServiceManager api = new ApiServiceManager();
        api.start(home);
        AccountFixture.signInNew(api, "shelf");
        return shelfWith(home, api, title, type, codes);
    }

    /** For the user signed in on api: adds the titles (codes) to the shelf on the server, shows My Library until it lists the row titled title. */
    static RecyclerView shelfWith(FragmentActivity home, ApiServiceManager api, String title, ContentType type, String... codes) throws Exception {
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(StorageManager.getRootDir(), 100000, 90000, 90000);
        for (String code : codes) {
            final Object[] box = new Object[1];
            api.manageLibraryItem(org.springframework.http.HttpMethod.PUT, code, type.getIntValue(), AccountFixture.into(box));
            assertEquals(Boolean.TRUE, AccountFixture.await(box));
        }

        return showShelf(home, title);
    }

    /** Shows My Library (as the drawer's row does) until it lists the row titled title. */
    private static RecyclerView showShelf(FragmentActivity home, String title) throws Exception {
        ((HomeActivity) home).showLibrary();
        shadowOf(Looper.getMainLooper()).idle();   // a shelf already on screen is replaced
        MyShelfFragment shelf = (MyShelfFragment) home.getSupportFragmentManager().findFragmentByTag("library");
        RecyclerView list = (RecyclerView) shelf.getView().findViewById(R.id.recyclerView);
        AccountFixture.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the list gets its adapter after a second
            return row(list, title) != null;
        });
        assertTrue(title, row(list, title) != null);
        return list;
    }

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.itemTitle)).getText().toString())) return list.getChildAt(i);
        }
        return null;
    }

    /** Taps the shelf's row titled title and returns the screen it starts. */
    public static Intent tap(FragmentActivity home, RecyclerView list, String title) throws Exception {
        row(list, title).performClick();
        AccountFixture.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(home).peekNextStartedActivity() != null;
        });
        return shadowOf(home).getNextStartedActivity();
    }
}
