package com.melnevex.buffet;

import melnevex.lib.ookbeeme.dialog.AccountFixture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnevex.buffet.server.LocalServer;

import java.time.Duration;

import melnevex.lib.data.type.ContentType;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.acitivity.DetailFragmentActivity;
import melnevex.lib.ookbeeme.adapter.CountryAdapter;
import melnevex.lib.ookbeeme.cache.LibraryCache;
import melnevex.lib.ookbeeme.dialog.PromotionShareBookDialog;
import melnevex.lib.ookbeeme.item.CategoryItem;
import melnevex.lib.ookbeeme.service.catalogapi.BannerInfo;
import melnevex.lib.ookbeeme.service.catalogapi.MagazineInfo;
import melnevex.lib.ookbeeme.service.userapi.BookShareInfo;
import melnevex.lib.ookbeeme.utils.MagazineItemListener;
import melnevex.lib.ui.ObViewerMainView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** The app starts from the manifest's launcher to the home screen with its drawer, and a link opens its screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strips' typefaces settle only with real graphics
public class HomeScreenTest {

    @After
    public void closeWindows() {
        AccountFixture.closeWindows();   // the screens' late covers and replies must not lay out in the next test
    }

    private ActivityController<? extends Activity> homeController;

    private Activity launch(Uri link) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.start(app);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).setData(link);
        Activity splash = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        // a first run has the screen measured before the home screen opens
        Intent checker = shadowOf(splash).getNextStartedActivity();
        assertEquals("melnevex.lib.ui.CheckerScreenActivity", checker.getComponent().getClassName());
        shadowOf(splash).receiveResult(checker, Activity.RESULT_OK, null);
        Intent home = shadowOf(splash).getNextStartedActivity();
        homeController = Robolectric.buildActivity(
                Class.forName(home.getComponent().getClassName()).asSubclass(Activity.class), home).setup();
        Activity activity = homeController.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Lets animations (the drawer's slide) run: they advance as the window is drawn. */
    private static void settle(Activity activity) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(canvas);
        }
    }

    @Test
    public void startsToHomeScreenWithDrawer() throws Exception {
        Activity home = launch(null);
        assertEquals("melnevex.lib.ookbeeme.acitivity.HomeActivity", home.getClass().getName());
        DrawerLayout drawer = (DrawerLayout) home.findViewById(R.id.drawer_layout);
        home.findViewById(R.id.btnMenu).performClick();
        settle(home);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // the drawer lists the menu (MainMenu) and its entries open their screens
        ListView menu = (ListView) home.findViewById(R.id.left_drawer);
        assertTrue(menu.getAdapter().getCount() > 5);
        int userGuide = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            Object item = menu.getAdapter().getItem(i);
            if (item instanceof CategoryItem && home.getString(R.string.User_Guide).equals(((CategoryItem) item).getTitle())) {
                userGuide = i;
            }
        }
        menu.performItemClick(menu, userGuide, userGuide);
        settle(home);
        assertEquals("melnevex.lib.ookbeeme.activity.dialog.UserGuideActivityDialog",
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // the store's first screen: Discover
        assertNotNull(((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("discover"));
        // "My Library" shows the shelf
        menu.performItemClick(menu, 1, 1);
        settle(home);
        assertEquals("melnevex.lib.ookbeeme.detail.MyShelfFragment",
                ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("library").getClass().getName());
    }

    /** Turning the phone keeps what home shows: the Books tab through three turns, My library, the open sign-in dialog. */
    @Test
    public void turningThePhoneKeepsTheScreenShown() throws Exception {
        FragmentActivity home = (FragmentActivity) launch(null);
        AccountFixture.await(() -> find(home.findViewById(R.id.content_frame), "Books") != null);
        View books = find(home.findViewById(R.id.content_frame), "Books");
        while (!books.isClickable()) {
            books = (View) books.getParent();   // the tab holding the title
        }
        books.performClick();
        settle(home);
        for (String way : new String[]{"+land", "+port", "+land"}) {
            turn(way);
            ViewPager tabs = (ViewPager) homeController.get().findViewById(R.id.pager);
            assertEquals("Books", tabs.getAdapter().getPageTitle(tabs.getCurrentItem()).toString());
        }
        ListView menu = (ListView) home.findViewById(R.id.left_drawer);
        menu.performItemClick(menu, 1, 1);   // My library
        settle(home);
        Fragment library = home.getSupportFragmentManager().findFragmentByTag("library");
        turn("+port");
        assertSame(library, ((FragmentActivity) homeController.get()).getSupportFragmentManager().findFragmentById(R.id.content_frame));
        ((TextView) AccountFixture.signInDialog(home).getView().findViewById(R.id.edt_user)).setText("turn@example.com");
        turn("+land");
        Fragment signIn = ((FragmentActivity) homeController.get()).getSupportFragmentManager().findFragmentByTag("SIGN_IN_DIALOG_FRAGMENT_TAG");
        TextView user = (TextView) signIn.getView().findViewById(R.id.edt_user);
        assertTrue(user.isShown());
        assertEquals("turn@example.com", user.getText().toString());
    }

    /** Home rebuilt from its saved state (as after the system ended the app in the background) keeps an open book-sharing offer, with its book. */
    @Test
    public void rebuiltHomeKeepsAnOpenShareOffer() throws Exception {
        FragmentActivity home = (FragmentActivity) launch(null);
        BookShareInfo book = new ObjectMapper().readValue("{\"title\":\"Garden Days\",\"shareUrl\":\"https://example.com/b\"}", BookShareInfo.class);
        new PromotionShareBookDialog(book, "", home).show(home.getSupportFragmentManager(), PromotionShareBookDialog.DIALOG_TAG);
        settle(home);
        homeController.recreate();
        Fragment offer = ((FragmentActivity) homeController.get()).getSupportFragmentManager().findFragmentByTag(PromotionShareBookDialog.DIALOG_TAG);
        assertEquals("Garden Days", ((TextView) offer.getView().findViewById(R.id.txtview_promotion_share_dialog_title)).getText().toString());
    }

    private void turn(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        homeController.configurationChange();
        settle(homeController.get());
    }

    /** A free issue added on its detail first thing after start: the shelf's cache takes it (its new issues download through the home screen). */
    @Test
    public void freeIssueAddedOnItsDetailBeforeTheLibraryOpens() throws Exception {
        LibraryCache.getInstance().setActivity(null);   // as in a new process: nothing has opened the library
        Activity home = launch(null);
        signIn(home);
        View add = januaryDetail(home).findViewById(R.id.toggle_add);
        add.performClick();
        AccountFixture.await(() -> LibraryCache.getInstance().hasIssue("M100-0001"));
        assertTrue(LibraryCache.getInstance().hasIssue("M100-0001"));
    }

    /** A title subscribed on its detail shows as Subscribed in its Discover popup. */
    @Test
    public void discoverPopupShowsATitleSubscribedOnItsDetail() throws Exception {
        Activity home = launch(null);
        signIn(home);
        CompoundButton subscribe = (CompoundButton) januaryDetail(home).findViewById(R.id.toggle_subscribe);
        subscribe.performClick();
        AccountFixture.await(() -> subscribe.isEnabled() && subscribe.isChecked());   // the detail has the subscriptions again
        popupAction(home, "Garden Days", null);
        assertNotNull(find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Subscribed"));
    }

    /** A finger on a Discover cover's menu icon opens the cover's menu. */
    @Test
    public void fingerOnADiscoverCoversMenuIconOpensItsMenu() throws Exception {
        Activity home = launch(null);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 100 && (app.getLatestPopupWindow() == null || !app.getLatestPopupWindow().isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // a tap within 1 s of the last is dropped (an earlier test's tap may lie ahead of this clock)
            AccountFixture.touch(menuIcon(home, "Garden Days"));
        }
        assertTrue(app.getLatestPopupWindow().isShowing());
        assertNotNull(find(app.getLatestPopupWindow().getContentView(), "Share"));
    }

    /** The menu icon of the first Discover cover titled so, its row swiped into the screen. */
    private static View menuIcon(Activity home, String title) throws Exception {
        View[] item = new View[1];
        AccountFixture.await(() -> (item[0] = find(home.getWindow().getDecorView(), title)) != null);
        View row = item[0];
        while (row.findViewById(R.id.layout_action) == null) {
            row = (View) row.getParent();
        }
        View icon = row.findViewById(R.id.img_action);
        int[] at = new int[2];
        icon.getLocationInWindow(at);
        View list = row;
        while (!(list instanceof AbsListView)) {
            list = (View) list.getParent();
        }
        ((AbsListView) list).scrollListBy(Math.max(0, at[1] + icon.getHeight() - icon.getRootView().getHeight()));
        shadowOf(Looper.getMainLooper()).idle();
        return icon;
    }

    /** Garden Days' detail on its January issue (permission level 0), opened as the store's items open it. */
    private static Activity januaryDetail(Activity home) throws Exception {
        MagazineInfo item = new MagazineInfo();
        item.setCode("M100");
        item.setIssueCode("M100-0001");
        ((MagazineItemListener) home).openContent(ContentType.MAGAZINE.getIntValue(), "M100", item);
        Activity detail = Robolectric.buildActivity(DetailFragmentActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        AccountFixture.await(() -> detail.findViewById(R.id.toggle_add).isEnabled()
                && "January".contentEquals(((TextView) detail.findViewById(R.id.txtIssue)).getText()));
        return detail;
    }

    /** The Discover item's popup: Add to library puts a free book or audiobook on the shelf, Added takes it off; a paid book gets the package prompt. */
    @Test
    public void discoverPopupAddsAndRemovesAFreeBookAndRefusesAPaidOne() throws Exception {
        Activity home = launch(null);
        String user = signIn(home);
        popupAction(home, "The Lighthouse Keeper", "Add to library");
        AccountFixture.await(() -> LibraryCache.getInstance().hasIssue("B201"));
        assertTrue(LibraryCache.getInstance().hasIssue("B201"));
        popupAction(home, "The Lighthouse Keeper", "Added");
        AccountFixture.await(() -> !LibraryCache.getInstance().hasIssue("B201"));
        assertFalse(LibraryCache.getInstance().hasIssue("B201"));
        assertTrue(LocalServer.requests().stream().anyMatch(r -> r.startsWith("DELETE") && r.contains(user) && r.endsWith("/B201")));

        popupAction(home, "The Clockmaker's Garden", "Add to library");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.txt_upgrade));   // the package prompt
        assertFalse(LocalServer.requests().stream().anyMatch(r -> r.startsWith("PUT") && r.contains(user) && r.endsWith("/B200")));
        ShadowDialog.getLatestDialog().dismiss();

        // an audiobook: the shelf keys it by its audio id (A401's is 401)
        tap(find(home.getWindow().getDecorView(), "Audiobooks"));
        popupAction(home, "Meadow Songs", "Add to library");
        AccountFixture.await(() -> LibraryCache.getInstance().isAudioReady() && LibraryCache.getInstance().hasIssue("401"));
        popupAction(home, "Meadow Songs", null);
        assertNotNull(find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Added"));
        int mark = LocalServer.requests().size();
        find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Added").performClick();
        // the shelf fetched anew after the removal no longer holds it
        AccountFixture.await(() -> LocalServer.requests().stream().skip(mark).anyMatch(r -> r.startsWith("GET") && r.contains("audio"))
                && LibraryCache.getInstance().isAudioReady());
        assertTrue(LocalServer.requests().stream().skip(mark).anyMatch(r -> r.startsWith("DELETE") && r.contains(user) && r.endsWith("/A401")));
        assertFalse(LibraryCache.getInstance().hasIssue("401"));
    }

    /** Drawer, Select country: Discover's lists come from the chosen country's catalog at once. */
    @Test
    public void choosingACountryReloadsDiscoverFromItsCatalog() throws Exception {
        Activity home = launch(null);
        AccountFixture.await(() -> find(home.getWindow().getDecorView(), "Garden Days") != null);
        for (String country : new String[]{"th", "us"}) {
            int mark = LocalServer.requests().size();
            home.findViewById(R.id.btnMenu).performClick();
            settle(home);
            ListView menu = (ListView) home.findViewById(R.id.left_drawer);
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                if (menu.getAdapter().getItem(i) == MainMenu.selectCountryItem) {
                    menu.performItemClick(menu, i, i);
                }
            }
            settle(home);
            AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
            CountryAdapter countries = (CountryAdapter) picker.getListView().getAdapter();
            for (int i = 0; i < countries.getCount(); i++) {
                if (country.equals(countries.getCountry(i).getCountryCode())) {
                    shadowOf(picker).clickOnItem(i);
                }
            }
            AccountFixture.await(() -> LocalServer.requests().stream().skip(mark).anyMatch(r -> r.contains("/catalog/c/" + country + "/")));
            assertTrue(country, LocalServer.requests().stream().skip(mark).anyMatch(r -> r.contains("/catalog/c/" + country + "/")));
        }
    }

    /** The popup's Try sample opens the book's sample in the reader. */
    @Test
    public void discoverPopupTrySampleOpensTheReader() throws Exception {
        Activity home = launch(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signIn(home);
        popupAction(home, "The Clockmaker's Garden", "Try sample");
        AccountFixture.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals(ObViewerMainView.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** Signs a new account in; returns its part of the server's paths ("/user/ID/"). */
    private static String signIn(Activity home) throws Exception {
        ApiServiceManager api = new ApiServiceManager();
        api.start(home);
        return "/user/" + AccountFixture.signIn(api, "Ann").getUserId() + "/";
    }

    /** Opens the action popup of the Discover item titled so and taps its action (none: leaves it open). */
    private static void popupAction(Activity home, String title, String action) throws Exception {
        View[] item = new View[1];
        AccountFixture.await(() -> (item[0] = find(home.getWindow().getDecorView(), title)) != null);
        View row = item[0];
        while (row.findViewById(R.id.layout_action) == null) {
            row = (View) row.getParent();
        }
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 100 && (app.getLatestPopupWindow() == null || !app.getLatestPopupWindow().isShowing()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // a tap within 1 s of the last is dropped (an earlier test's tap may lie ahead of this clock)
            row.findViewById(R.id.layout_action).performClick();
        }
        if (action != null) {
            find(app.getLatestPopupWindow().getContentView(), action).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void tap(View view) {
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The Magazines banner's link (mi/M100-0003) and the same link opening the app: Garden Days on its March issue, with back issues and Preview. */
    @Test
    public void magazineIssueLinkOpensTheIssueOfItsMagazine() throws Exception {
        Activity home = launch(null);
        int mark = LocalServer.requests().size();
        View[] banner = new View[1];
        AccountFixture.await(() -> (banner[0] = home.findViewById(R.id.gallery1)) != null && ((Gallery) banner[0]).getSelectedView() != null);
        Gallery gallery = (Gallery) banner[0];
        assertEquals("melnevexme://mi/M100-0003", ((BannerInfo) gallery.getSelectedItem()).getLinkUrl());
        gallery.performItemClick(gallery.getSelectedView(), gallery.getSelectedItemPosition(), gallery.getSelectedItemId());
        assertMarchOfGardenDays(home);
        assertMarchOfGardenDays(launch(Uri.parse("melnevexme://mi/M100-0003")));
        // the issues are asked by the magazine's code
        assertTrue(LocalServer.requests().stream().skip(mark).anyMatch(r -> r.contains("/magazine/M100/issues")));
        assertFalse(LocalServer.requests().stream().skip(mark).anyMatch(r -> r.contains("/magazine/M100-0003/issues")));
    }

    /** The detail the home screen opened: Garden Days' March issue with its back issues and Preview. */
    private static void assertMarchOfGardenDays(Activity home) throws Exception {
        AccountFixture.await(() -> shadowOf(home).peekNextStartedActivity() != null);
        Activity detail = Robolectric.buildActivity(DetailFragmentActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        AdapterView<?> backIssues = (AdapterView<?>) detail.findViewById(R.id.list_backissues);
        AccountFixture.await(() -> backIssues.getAdapter() != null && backIssues.getAdapter().getCount() == 2
                && detail.findViewById(R.id.layout_preview).getVisibility() == View.VISIBLE
                && "March".contentEquals(((TextView) detail.findViewById(R.id.txtIssue)).getText()));
        assertEquals(2, backIssues.getAdapter().getCount());   // February and January
        assertTrue(detail.findViewById(R.id.txt_seeall).isShown());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_preview).getVisibility());
        assertEquals("March", String.valueOf(((TextView) detail.findViewById(R.id.txtIssue)).getText()));
        detail.finish();
    }

    @Test
    public void bookLinkOpensItsDetailScreen() throws Exception {
        Activity home = launch(Uri.parse("melnevexme://b/B200"));
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals("melnevex.lib.ookbeeme.acitivity.DetailFragmentActivity", detail.getComponent().getClassName());
        assertEquals("B200", detail.getStringExtra("MAGAZINE_NAME_KEY"));
        assertEquals(1, detail.getIntExtra("TYPE_KEY", 0));
    }

    /** A book list link with no category or publisher, followed from the open home screen, turns Discover to Books and opens no detail. */
    @Test
    public void bookListLinkTurnsDiscoverToBooks() throws Exception {
        Activity home = launch(null);
        AccountFixture.await(() -> find(home.findViewById(R.id.content_frame), "Books") != null);
        homeController.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("melnevexme://ab")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(home).getNextStartedActivity());
        ViewPager tabs = (ViewPager) home.findViewById(R.id.pager);
        assertEquals("Books", tabs.getAdapter().getPageTitle(tabs.getCurrentItem()).toString());
    }

    /** Started with a book list link (cold start), the home screen opens with Discover on Books. */
    @Test
    public void startWithBookListLinkOpensDiscoverOnBooks() throws Exception {
        Activity home = launch(Uri.parse("melnevexme://ab"));
        AccountFixture.await(() -> find(home.findViewById(R.id.content_frame), "Books") != null);
        ViewPager tabs = (ViewPager) home.findViewById(R.id.pager);
        assertEquals("Books", tabs.getAdapter().getPageTitle(tabs.getCurrentItem()).toString());
    }

    /** A buy-package link with no voucher code after its product opens the store. */
    @Test
    public void buyPackLinkWithoutVoucherOpensTheStore() throws Exception {
        FragmentActivity home = (FragmentActivity) launch(Uri.parse("melnevexme://buypack/sku/com.melnevex.buffet.full1m"));
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("home_dialog"));
    }
}
