package melnevex.lib.ookbeeme.detail;

import static melnevex.lib.ookbeeme.detail.StoreScreensTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melnevex.buffet.R;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import melnevex.lib.audio.player.PlaybackActivity;
import melnevex.lib.data.type.ContentType;
import melnevex.lib.ixvavel.activity.GlaneActivity;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.acitivity.DetailFragmentActivity;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.cache.LibraryCache;
import melnevex.lib.ookbeeme.dialog.AccountFixture;
import melnevex.lib.ookbeeme.dialog.PreviewDialogFragment;
import melnevex.lib.ookbeeme.menu.HomeMenuFragment;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.utils.MagazineItemListener;
import melnevex.lib.ui.ObViewerMainView;
import melnevex.lib.ui.custom.ScrollPageController;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.audio.AudioBookIssue;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A catalog item's detail screen against the local server: the detail, back issues, preview; the item's action popup. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strips' typefaces settle only with real graphics
public class ItemDetailTest {

    @After
    public void closeWindows() {
        AccountFixture.closeWindows();   // the screens' late covers and replies must not lay out in the next test
    }

    private HomeActivity home;

    @Before
    public void startHomeAndLoadCatalogs() {
        home = StoreScreensTest.homeWithCatalogs();
    }

    @Test
    public void itemDetailShowsTheBook() {
        Activity detail = openDetail(ContentType.BOOK, "B200", "The Clockmaker's Garden");
        assertNotNull(awaitText(detail, "Ada Whitlow"));
        assertNotNull(awaitText(detail, "A clockmaker plants a garden"));
        assertNotNull(awaitText(detail, ": #1 Overall"));   // the server's rank and print price
        assertNotNull(awaitText(detail, ": $15"));
        tap(detail.findViewById(R.id.group_back));          // the back control goes back
        assertTrue(detail.isFinishing());
    }

    /** A phone's read bar offers each control with room to tap it; a paid issue's add is refused. */
    @Test
    public void phoneReadBarOffersEachControl() throws Exception {
        signInWithStorage();
        DetailFragmentActivity detail = openDetail(ContentType.MAGAZINE, "M100", "Garden Days");
        View preview = detail.findViewById(R.id.layout_preview);
        for (int i = 0; i < 100 && preview.getVisibility() != View.VISIBLE; i++) {
            idle();
        }
        assertTrue(preview.getHeight() > 0);                // the preview entry with its label
        for (int id : new int[]{R.id.btn_open, R.id.toggle_add, R.id.toggle_subscribe}) {
            assertTrue(detail.findViewById(id).getWidth() > 0);
        }
        tap(detail.findViewById(R.id.toggle_add));          // March needs a package
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_title_dialog);
        assertEquals("This package is not available", String.valueOf(title.getText()));
    }

    @Test
    public void trySampleOpensTheBooksSample() throws Exception {
        signInWithStorage();
        DetailFragmentActivity detail = openDetail(ContentType.BOOK, "B200", "The Clockmaker's Garden");
        TextView sample = awaitText(detail, "Try sample");   // offered once the detail carries its PDF sample
        AdapterView<?> strip = (AdapterView<?>) detail.findViewById(R.id.list_backissues);
        for (int i = 0; i < 100 && strip.getAdapter() == null; i++) {
            idle();   // the author's books: until they answer, the detail's issue (the sample's code) is blank
        }
        tap(sample);
        for (int i = 0; i < 100 && shadowOf(home).peekNextStartedActivity() == null; i++) {
            idle();
        }
        assertEquals(ObViewerMainView.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Add on a free audiobook's detail: the app sends its audio id, and the shelf then lists it; the
     * detail, closed, tells its caller the library is to be updated.
     */
    @Test
    public void addingAFreeAudiobookPutsItOnTheShelf() throws Exception {
        signInWithStorage();
        LibraryCache.getInstance().setActivity(home);   // as My Library sets it (HomeActivity sets it at start)
        DetailFragmentActivity detail = openDetail(ContentType.AUDIO, "A401", "Meadow Songs");
        assertNotNull(awaitText(detail, "Leo Fenn"));
        tap(detail.findViewById(R.id.toggle_add));
        for (int i = 0; i < 100 && LibraryCache.getInstance().findIssue("401", ContentType.AUDIO.getIntValue()) == null; i++) {
            idle();
        }
        assertEquals("Meadow Songs", LibraryCache.getInstance().findIssue("401", ContentType.AUDIO.getIntValue()).getTitle());
        detail.finish();   // as back does on a device (Robolectric's back bypasses the screen's finish)
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(shadowOf(detail).getResultIntent().getBooleanExtra(DetailFragmentActivity.EXTRA_WILL_UPDATE_LIBRARY, false));
    }

    /** Listen now on a free audiobook's detail: the shelf's chain (chapters, revisions) ends in the player. */
    @Test
    public void listenNowOpensThePlayer() throws Exception {
        signInWithStorage();
        DetailFragmentActivity detail = openDetail(ContentType.AUDIO, "A401", "Meadow Songs");
        assertNotNull(awaitText(detail, "Leo Fenn"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // taps in the first 2 s after start are dropped as double taps
        tap(detail.findViewById(R.id.btn_open));   // Listen now: the bar's label, its tap the bar's
        assertPlayerStartsWithA401();
    }

    @Test
    public void actionPopupListenNowOpensThePlayer() throws Exception {
        signInWithStorage();
        HomeMenuFragment search = HomeMenuFragment.newInstance();
        search.init(home, null, null, 2);   // the audiobooks tab
        search.show(home.getSupportFragmentManager(), HomeMenuFragment.SEARCH_DIALOG_TAG);
        idle();
        ((EditText) search.getView().findViewById(R.id.search_editText)).setText("Meadow");
        search.getView().findViewById(R.id.search_imageButton).performClick();
        GridView results = (GridView) search.getView().findViewById(R.id.search_result_gridView);
        for (int i = 0; i < 100 && results.getChildCount() == 0; i++) {
            idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // taps in the first 2 s after the last are dropped
        results.getChildAt(0).findViewById(R.id.layout_action).performClick();
        LinearLayout row = popupRow();
        assertEquals("Listen now", titles(row).get(0));
        row.getChildAt(0).performClick();
        assertPlayerStartsWithA401();
    }

    /** An audiobook found by search opens its full detail (the result names it by its audio id). */
    @Test
    public void anAudiobookFoundBySearchOpensItsDetail() {
        HomeMenuFragment search = HomeMenuFragment.newInstance();
        search.init(home, null, null, 2);   // the audiobooks tab
        search.show(home.getSupportFragmentManager(), HomeMenuFragment.SEARCH_DIALOG_TAG);
        idle();
        ((EditText) search.getView().findViewById(R.id.search_editText)).setText("Quill");
        search.getView().findViewById(R.id.search_imageButton).performClick();
        GridView results = (GridView) search.getView().findViewById(R.id.search_result_gridView);
        for (int i = 0; i < 100 && results.getChildCount() == 0; i++) {
            idle();
        }
        assertEquals("River Tales", ((MagazineInfo) results.getAdapter().getItem(0)).getTitle());
        results.performItemClick(results.getChildAt(0), 0, 0);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity detail = Robolectric.buildActivity(DetailFragmentActivity.class, next).setup().get();
        assertNotNull(awaitText(detail, "Three stories told along one river."));
        assertEquals("3", String.valueOf(((TextView) detail.findViewById(R.id.chapters_textView)).getText()));
        assertTrue(detail.findViewById(R.id.btn_open).isShown());
        assertTrue(detail.findViewById(R.id.toggle_add).isShown());
    }

    /** Open on the free lane title's detail starts the lanes screen (the paid lane formats are refused there). */
    @Test
    public void openOnTheFreeLaneTitleStartsTheLanesScreen() throws Exception {
        signInWithStorage();
        DetailFragmentActivity detail = openDetail(ContentType.BOOK, "L500", "City Walks");
        assertNotNull(awaitText(detail, "Nell Arden"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));   // taps in the first 2 s after start are dropped
        detail.findViewById(R.id.layout_read).performClick();
        Intent lanes = null;
        for (int i = 0; i < 100 && lanes == null; i++) {
            idle();
            lanes = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("no screen started", lanes);
        assertEquals(GlaneActivity.class.getName(), lanes.getComponent().getClassName());
        assertEquals("L500", lanes.getStringExtra("isbn"));
    }

    private void signInWithStorage() throws Exception {
        ApiServiceManager api = new ApiServiceManager();
        api.start(home);
        AccountFixture.signIn(api, "Ann");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void assertPlayerStartsWithA401() {
        for (int i = 0; i < 200 && shadowOf(home).peekNextStartedActivity() == null; i++) {
            idle();
        }
        Intent player = shadowOf(home).getNextStartedActivity();
        assertEquals(PlaybackActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("401", AudioBookIssue.getCurrentAudiobook().getIssueCode());   // the player plays the current audiobook
        assertEquals(2, AudioBookIssue.getCurrentAudiobook().getChapters().size());
    }

    @Test
    public void backIssuesListTheIssuesAndOpenThePickedOne() {
        Activity detail = openDetail(ContentType.MAGAZINE, "M100", "Garden Days");
        AdapterView<?> strip = (AdapterView<?>) detail.findViewById(R.id.list_backissues);
        for (int i = 0; i < 100 && (strip.getAdapter() == null || strip.getAdapter().getCount() < 3); i++) {
            idle();
        }
        detail.findViewById(R.id.txt_seeall).performClick();
        idle();
        GridView grid = (GridView) detail.findViewById(R.id.librarygrid);
        assertEquals(3, grid.getAdapter().getCount());
        grid.performItemClick(null, 2, 2);                  // January
        TextView issue = null;
        for (int i = 0; i < 100 && (issue == null || !"January".contentEquals(issue.getText())); i++) {
            idle();
            issue = (TextView) detail.findViewById(R.id.txtIssue);   // the detail page again, after Back
        }
        assertEquals("January", String.valueOf(issue.getText()));
    }

    /** The title bar's share icon opens the share menu with all five entries; each one sends its share. */
    @Test
    public void shareIconOffersEveryShareEntry() {
        DetailFragmentActivity detail = openDetail(ContentType.MAGAZINE, "M100", "Garden Days");
        assertNotNull(awaitText(detail, "Greenleaf Press"));   // the detail, with its issue, is loaded
        String[][] entries = {{"Share via Twitter", Intent.ACTION_SEND, "com.twitter.android"},
                {"Share via e-mail", Intent.ACTION_SEND, null}, {"Share via message", Intent.ACTION_VIEW, "sms:"},
                {"Share via LINE", Intent.ACTION_SEND, "jp.naver.line.android"}};
        for (String[] entry : entries) {
            tap(detail.findViewById(R.id.img_share));          // a finger's tap: the icon must have a size
            ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                    .getContentView().findViewById(R.id.listView);
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                rows.add(String.valueOf(((TextView) list.getChildAt(i).findViewById(R.id.textView1)).getText()));
            }
            assertEquals(Arrays.asList("Share via Facebook", "Share via Twitter", "Share via e-mail",
                    "Share via message", "Share via LINE"), rows);   // every row drawn
            int at = rows.indexOf(entry[0]);
            list.performItemClick(list.getChildAt(at), at, at);   // Robolectric drops a finger on a popup's list: no window focus
            idle();
            Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals(entry[0], entry[1], sent.getAction());
            assertEquals(entry[0], entry[2], sent.getPackage() != null ? sent.getPackage() : sent.getDataString());
        }
    }

    /** An audiobook's detail lists the author's other audiobook; a tap there shows that title. */
    @Test
    public void audiobooksByTheAuthorListTheOtherTitleAndOpenIt() {
        DetailFragmentActivity detail = openDetail(ContentType.AUDIO, "A400", "River Tales");
        AdapterView<?> strip = (AdapterView<?>) detail.findViewById(R.id.list_backissues);
        assertNotNull(awaitText(strip, "Meadow Songs"));
        strip.performItemClick(null, 0, 0);
        TextView name = (TextView) detail.findViewById(R.id.txtHeadMagName);
        for (int i = 0; i < 100 && !"Meadow Songs".contentEquals(name.getText()); i++) {
            idle();
        }
        assertEquals("Meadow Songs", String.valueOf(name.getText()));
        assertNotNull(awaitText(strip, "River Tales"));   // the author's other one now
    }

    /** A finger on a back issue in the strip shows that issue. */
    @Test
    public void fingerOnABackIssueInTheStripShowsIt() {
        Activity detail = openDetail(ContentType.MAGAZINE, "M100", "Garden Days");
        View strip = detail.findViewById(R.id.list_backissues);
        TextView january = null;
        for (int i = 0; i < 100 && january == null; i++) {
            idle();
            january = findText(strip, "January");
        }
        strip.requestRectangleOnScreen(new Rect(0, 0, strip.getWidth(), strip.getHeight()), true);   // the strip swiped into view
        idle();
        tap(january);
        TextView issue = (TextView) detail.findViewById(R.id.txtIssue);
        for (int i = 0; i < 100 && !"January".contentEquals(issue.getText()); i++) {
            idle();
        }
        assertEquals("January", String.valueOf(issue.getText()));
    }

    @Test
    public void previewShowsTheIssuePages() {
        DetailFragmentActivity detail = openDetail(ContentType.MAGAZINE, "M100", "Garden Days");
        View preview = detail.findViewById(R.id.layout_preview);
        for (int i = 0; i < 100 && preview.getVisibility() != View.VISIBLE; i++) {
            idle();
        }
        preview.performClick();
        idle();
        PreviewDialogFragment dialog = (PreviewDialogFragment) detail.getSupportFragmentManager().findFragmentByTag("PreviewDialog");
        assertNotNull(dialog);
        ScrollPageController pages = (ScrollPageController) dialog.getView().findViewById(R.id.list);
        for (int i = 0; i < 100 && pages.getAdapter().getCount() == 0; i++) {
            idle();
        }
        assertEquals(2, pages.getAdapter().getCount());     // the March issue's two preview pages, shown grouped (pages / 2 + 1)
    }

    @Test
    public void actionPopupAddsToTheLibraryAndSharesByMail() {
        HomeActivity.SCHEME_PREFIX = AppConfig.getInstance().getAppSecret() + "://";   // as the home screen sets it
        final List<String> calls = new ArrayList<>();
        MagazineItemListener library = (MagazineItemListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MagazineItemListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? false : null;
                });
        HomeMenuFragment search = HomeMenuFragment.newInstance();
        search.init(library, null, null, 1);   // the books tab
        search.show(home.getSupportFragmentManager(), HomeMenuFragment.SEARCH_DIALOG_TAG);
        idle();
        ((EditText) search.getView().findViewById(R.id.search_editText)).setText("Lighthouse");
        search.getView().findViewById(R.id.search_imageButton).performClick();
        GridView results = (GridView) search.getView().findViewById(R.id.search_result_gridView);
        for (int i = 0; i < 100 && results.getChildCount() == 0; i++) {
            idle();
        }
        results.getChildAt(0).findViewById(R.id.layout_action).performClick();
        LinearLayout row = popupRow();
        assertEquals(Arrays.asList("Read now", "Add to library", "Share"), titles(row));
        row.getChildAt(1).performClick();                   // Add to library
        assertTrue(calls.toString(), calls.contains("toggleLibrary"));

        results.getChildAt(0).findViewById(R.id.layout_action).performClick();
        row = popupRow();
        row.getChildAt(2).performClick();                   // Share
        row.getChildAt(3).performClick();                   // by e-mail
        Intent mail = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("https://store.example/book/B201", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** A finger's tap on the view's centre, sent through its window as the touch screen sends it. */
    private static void tap(View view) {
        AccountFixture.touch(view);
        idle();
    }

    private static LinearLayout popupRow() {
        return (LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.tracks);
    }

    private static List<String> titles(ViewGroup row) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            titles.add(String.valueOf(((TextView) row.getChildAt(i)).getText()));
        }
        return titles;
    }

    /**
     * The detail screen for a catalog item: its type, the title's code (the detail is requested by
     * it), the item's issue code (none: the latest issue) and the item.
     */
    private DetailFragmentActivity openDetail(ContentType type, String code, String title) {
        MagazineInfo item = new MagazineInfo();
        item.setCode(code);
        item.setTitle(title);
        Intent intent = new Intent(home, DetailFragmentActivity.class)
                .putExtra(DetailFragmentActivity.EXTRA_TYPE, type.getIntValue())
                .putExtra(DetailFragmentActivity.EXTRA_MAGAZINE_NAME, code)
                .putExtra(DetailFragmentActivity.EXTRA_ISSUE_CODE, item.getIssueCode())
                .putExtra(DetailFragmentActivity.EXTRA_MAGAZINE_INFO, item);
        return Robolectric.buildActivity(DetailFragmentActivity.class, intent).setup().windowFocusChanged(true).get();   // the screen's window has focus, as on a device
    }

    /** Runs the looper until a view of the screen shows text containing {@code text} (up to 10 s). */
    private static TextView awaitText(Activity activity, String text) {
        return awaitText(activity.getWindow().getDecorView(), text);
    }

    private static TextView awaitText(View view, String text) {
        for (int i = 0; i < 100; i++) {
            TextView found = findText(view, text);
            if (found != null) {
                return found;
            }
            idle();
        }
        return null;
    }

    private static TextView findText(View view, String text) {
        if (view instanceof TextView && view.isShown() && String.valueOf(((TextView) view).getText()).contains(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
