package melnevex.lib.ookbeeme.detail;

import melnevex.lib.ookbeeme.dialog.AccountFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import com.melnevex.buffet.R;
import com.melnevex.buffet.TestServer;
import com.melnevex.buffet.server.LocalServer;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.acitivity.DetailFragmentActivity;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.service.catalogapi.ListMagazine;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.v3.storage.AppSettings;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The store screens as the home screen opens them, against the local server: the Discover tabs
 * with their item groups (a cover opens the item's detail screen, filled from the server; a mature title asks first)
 * and Explore by category.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strips' typefaces settle only with real graphics
public class CatalogScreensTest {

    @After
    public void closeWindows() {
        AccountFixture.closeWindows();   // the screens' late covers and replies must not lay out in the next test
    }

    private HomeActivity home;

    @Before
    public void startHome() {
        TestServer.start(RuntimeEnvironment.getApplication());
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @Test
    public void discoverShowsTheCatalogGroupsAndACoverOpensItsDetail() {
        home.showDiscover(ContentType.MAGAZINE);
        assertNotNull(awaitText(home, "New issues"));      // a magazine group of the local catalog
        assertNotNull(awaitText(home, "Garden Days"));     // one of its titles
        View cover = home.getWindow().getDecorView().findViewById(R.id.cover_frameLayout);
        cover.performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailFragmentActivity.class.getName(), detail.getComponent().getClassName());
        // the detail screen loads that magazine from the server
        Activity screen = Robolectric.buildActivity(DetailFragmentActivity.class, detail).setup().get();
        assertNotNull(awaitText(screen, "Wayfarer Media"));        // the first cover: Open Road
    }

    @Test
    public void aMagazineSharedFromItsGroupLinksItsLatestIssue() {
        ViewGroup row = shareTargetsOf(ContentType.MAGAZINE, "Garden Days");
        row.getChildAt(3).performClick();                          // by e-mail
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals("http://store.example/magazine/issue/M100-0003", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anAudioBookSharedByMessageSaysItIsListenedTo() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));   // the item action's double-tap guard outlives the last test's tap
        ViewGroup row = shareTargetsOf(ContentType.AUDIO, "River Tales");
        row.getChildAt(4).performClick();                          // by message
        String text = shadowOf(home).getNextStartedActivity().getStringExtra("sms_body");
        assertTrue(text, text.startsWith("I am listening to River Tales"));
    }

    @Test
    public void seeAllOfABookGroupListsItsBooksAndAsksTheNextPage() {
        home.showDiscover(ContentType.BOOK);
        View seeAll = seeAllOf("Top books");
        int sent = LocalServer.requests().size();
        seeAll.performClick();
        GridView grid = browseGrid();
        assertEquals(3, grid.getAdapter().getCount());     // the local catalog's books, one page of 30
        int first = StoreScreensTest.awaitRequest(sent, "/books/meta?start=0&length=30");
        StoreScreensTest.awaitRequest(first, "/books/meta?start=3&length=30");   // the grid's end reached: the next page
    }

    @Test
    public void aMatureTitleInASeeAllListAsksFirstAndTheBoxStopsAsking() {
        home.showDiscover(ContentType.AUDIO);
        seeAllOf("Listen now").performClick();
        GridView grid = browseGrid();
        int at = 0;
        while (!"Harbour Voices".equals(((MagazineInfo) grid.getAdapter().getItem(at)).getTitle())) {
            at++;                                           // marked mature in the shipped data
        }
        grid.performItemClick(null, at, at);
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        assertNull(shadowOf(home).getNextStartedActivity());   // it asks first
        assertEquals("I understand", ((TextView) warning.findViewById(R.id.dialog_first_button)).getText().toString());
        warning.findViewById(R.id.dialog_checkbox).performClick();   // don't ask again
        warning.findViewById(R.id.dialog_first_button).performClick();
        assertEquals("402", shadowOf(home).getNextStartedActivity().getStringExtra(DetailFragmentActivity.EXTRA_MAGAZINE_NAME));
        assertFalse(AppSettings.isContentWarningShown(home));
    }

    /** With parental control on, the See all list of a Discover group past the first, with no category, leaves its mature title out, as shown and once sorted. */
    @Test
    public void parentalControlKeepsAMatureTitleOutOfASeeAllList() {
        AppSettings.setParentalControl(home, true);
        ListMagazine group = new ListMagazine();                   // the audio titles of the local catalog, Harbour Voices marked mature
        List<MagazineInfo> items = new java.util.ArrayList<MagazineInfo>();
        String[][] titles = {{"A400", "River Tales", "2023-06-01"}, {"A401", "Meadow Songs", "2023-07-01"}, {"A402", "Harbour Voices", "2023-09-08"}};
        for (String[] title : titles) {
            MagazineInfo item = new MagazineInfo();
            item.setCode(title[0]);
            item.setTitle(title[1]);
            item.setLatestIssueDate(title[2]);
            item.setMatureContent(title[0].equals("A402"));
            items.add(item);
        }
        group.setList(items);
        // as Discover opens the See all of its second group
        SeeAllFragment.newInstance("More to hear", 1, "", "", "", ContentType.AUDIO, group).show(home.getSupportFragmentManager(), "browse");
        GridView grid = null;
        for (int i = 0; i < 100 && (grid == null || grid.getAdapter() == null || grid.getAdapter().getCount() < 2); i++) {
            StoreScreensTest.idle();
            View list = home.getSupportFragmentManager().findFragmentByTag("browse").getView();
            grid = list == null ? null : (GridView) list.findViewById(R.id.librarygrid);
        }
        assertEquals("[River Tales, Meadow Songs]", titlesOf(grid));
        grid.getRootView().findViewById(R.id.btn_title).performClick();
        StoreScreensTest.idle();
        assertEquals("[Meadow Songs, River Tales]", titlesOf(grid));
    }

    @Test
    public void exploreListsTheCategories() {
        home.openDrawerPage(ContentType.MAGAZINE);
        assertNotNull(awaitText(home, "Home and garden"));   // a magazine category of the local catalog
        assertNotNull(awaitText(home, "Travel"));
    }

    /** The audio tab's menu listener goes with the tab: a home screen closed leaves none of its tabs' behind. */
    @Test
    public void theAudioTabTakesItsMenuListenerAlong() throws Exception {
        Field field = MainMenu.class.getDeclaredField("listeners");
        field.setAccessible(true);
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).setup();
        screen.get().showDiscover(ContentType.AUDIO);
        assertNotNull(awaitText(screen.get(), "Listen now"));
        List<?> listeners = (List<?>) field.get(null);
        int shown = listeners.size();
        screen.pause().stop().destroy();
        assertEquals(shown - 1, listeners.size());
    }

    /** A Discover title's action popup, Share tapped: the row now lists the share targets. */
    private ViewGroup shareTargetsOf(ContentType type, String title) {
        home.showDiscover(type);
        View item = awaitText(home, title);
        while (item.findViewById(R.id.layout_action) == null) {
            item = (View) item.getParent();
        }
        item.findViewById(R.id.layout_action).performClick();
        ViewGroup row = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tracks);
        row.getChildAt(row.getChildCount() - 1).performClick();   // Share
        return row;
    }

    /** The See all control of the group titled {@code title}. */
    private View seeAllOf(String title) {
        View group = awaitText(home, title);
        while (group.findViewById(R.id.txtSeeAll) == null) {
            group = (View) group.getParent();
        }
        return group.findViewById(R.id.txtSeeAll);
    }

    /** Waits for the See all screen's grid to list three titles. */
    private GridView browseGrid() {
        GridView grid = null;
        for (int i = 0; i < 100 && (grid == null || grid.getAdapter() == null || grid.getAdapter().getCount() < 3); i++) {
            StoreScreensTest.idle();
            View list = home.getSupportFragmentManager().findFragmentByTag("browse").getView();
            grid = list == null ? null : (GridView) list.findViewById(R.id.librarygrid);
        }
        return grid;
    }

    /** The titles the grid lists, in order. */
    private static String titlesOf(GridView grid) {
        List<String> titles = new java.util.ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((MagazineInfo) grid.getAdapter().getItem(i)).getTitle());
        }
        return titles.toString();
    }

    /** Runs the main looper until a view shows text containing {@code text} (up to 10 s). */
    private static TextView awaitText(Activity activity, String text) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView found = findText(activity.getWindow().getDecorView(), text);
            if (found != null) {
                return found;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
