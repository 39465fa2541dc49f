/*
 * Robolectric tests that open the package store dialog on a home screen whose catalogs were loaded
 * from the local server. Before each test a fresh home screen is built and the billing bind intent
 * is routed to a stub binder. After each test AccountFixture.closeWindows removes any windows left
 * open. Every test first calls openStore, which shows the fragment under the tag "store" that
 * store() later looks up. Because views fill in only as the server answers on other threads, the
 * tests poll with idle(), which runs the main looper 100 ms and sleeps 100 ms, and they check the
 * user's subscription stays unpaid.
 */
package melnevex.lib.ookbeeme.detail;

import static melnevex.lib.ookbeeme.detail.StoreScreensTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import com.android.vending.billing.IInAppBillingService;
import com.melnevex.buffet.R;
import com.melnevex.buffet.server.LocalServer;

import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.acitivity.BuyWebMaineView;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.activity.dialog.MoreDetailActivityDialog;
import melnevex.lib.ookbeeme.callbacks.ItemInfo;
import melnevex.lib.ookbeeme.dialog.AccountFixture;
import melnevex.lib.ookbeeme.service.UserManager;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The store screens the home screen opens, once its catalogs are loaded from the local server:
 * the package store (plans and their month/year prices shown, nothing bought), and the card payment page it opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the tab strips' typefaces settle only with real graphics
public class PackageStoreTest {

    @After
    public void closeWindows() {
        AccountFixture.closeWindows();   // the screens' late covers and replies must not lay out in the next test
    }

    /**
     * Rebuilt before every test, so no screen state carries over between tests.
     */
    private HomeActivity home;

    @Before
    public void startHomeAndLoadCatalogs() {
        home = StoreScreensTest.homeWithCatalogs();
        // When the app calls bindService with the Play billing intent, Robolectric connects it to
        // this empty in-process stub instead of leaving the bind unresolved.
        shadowOf(home.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub());
    }

    @Test
    public void packageStoreShowsThePlansAndStaysUnpaid() {
        View basic = openStore();
        assertEquals(View.VISIBLE, basic.getVisibility());
        // The premium group is looked up through the basic group's parent, so both plans must be
        // shown side by side in the same container.
        assertEquals(View.VISIBLE, ((View) basic.getParent()).findViewById(R.id.group_root_premium).getVisibility());
        // No activity was started for a result, meaning opening the store launched no purchase.
        assertNull(shadowOf(home).getNextStartedActivityForResult());
        assertFalse(UserManager.getInstance().getSession().getUser().getSubscription().isPaid());
    }

    @Test
    public void monthAndYearShowThePackagesPricesFromTheStore() {
        openStore();
        int year = R.id.layout_upgrade_price_item_year, month = R.id.layout_upgrade_price_item_month;
        assertPrices(year, month, "76.99", "47.99", "28.99");   // the store opens on Year
        store().findViewById(R.id.btn_month).performClick();
        // After the Month tab is clicked, the month rows become the shown ones and the year rows
        // must be GONE, so the shown and hidden arguments swap.
        assertPrices(month, year, "7.99", "4.99", "2.99");
        store().findViewById(R.id.btn_year).performClick();
        assertPrices(year, month, "76.99", "47.99", "28.99");
        // the yearly premium price by the month
        assertEquals("6.42 USD", ((TextView) store().findViewById(R.id.group_premium_condition).findViewById(R.id.price_condition)).getText().toString());
        assertFalse(UserManager.getInstance().getSession().getUser().getSubscription().isPaid());
    }

    /** The premium, basic and children's packages each show the price of their shown period, the other period hidden. */
    private void assertPrices(int shown, int hidden, String... prices) {
        // The expected prices follow this order: premium, then basic, then the children's group.
        int[] groups = {R.id.group_premium, R.id.group_basic, R.id.group_disney};
        for (int g = 0; g < groups.length; g++) {
            View group = store().findViewById(groups[g]);
            TextView price = (TextView) group.findViewById(shown).findViewById(R.id.txt_price_large);
            // Prices arrive after the store's replies, so this polls until the text is non-empty,
            // giving up after 100 idles (about 20 s of looper time and sleep); the assertion then
            // reports any gap.
            for (int i = 0; i < 100 && price.getText().length() == 0; i++) {
                idle();
            }
            assertEquals(prices[g], price.getText().toString());
            assertEquals(View.VISIBLE, group.findViewById(shown).getVisibility());
            assertEquals(View.GONE, group.findViewById(hidden).getVisibility());
        }
    }

    @Test
    public void premiumMoreDetailShowsItsCoversAndTitles() {
        openStore();
        // The click starts MoreDetailActivityDialog only as an intent. The test then builds the
        // activity itself from that intent, because Robolectric does not launch started
        // activities.
        store().findViewById(R.id.group_premium).findViewById(R.id.group_moredetail).performClick();
        MoreDetailActivityDialog page = Robolectric.buildActivity(MoreDetailActivityDialog.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        GridView titles = (GridView) page.findViewById(R.id.main_gridview);
        // basic magazines in pairs, then the premium magazines, the books, the audiobooks: each laid out on its third cover
        int[] galleries = {R.id.main_gallery, R.id.gallery_withtext_magazine, R.id.gallery_withtext_book, R.id.gallery_withtext_audio};
        // This waits until the grid's adapter holds at least 15 titles and every gallery's
        // selected cell shows a laid-out cover, for up to 100 idles.
        for (int i = 0; i < 100 && (titles.getAdapter() == null || titles.getAdapter().getCount() < 15 || !coversShown(page, galleries)); i++) {
            idle();
        }
        for (int id : galleries) {
            assertEquals(2, ((Gallery) page.findViewById(id)).getSelectedItemPosition());
        }
        assertTrue(coversShown(page, galleries));
        StringBuilder listed = new StringBuilder();
        for (int i = 0; i < titles.getAdapter().getCount(); i++) {
            listed.append(((ItemInfo) titles.getAdapter().getItem(i)).getImageUrl()).append('|');   // the title (crossed getters)
        }
        for (String title : new String[]{"Open Road", "The Clockmaker's Garden", "River Tales", "Garden Days"}) {
            assertTrue(listed.toString(), listed.indexOf(title + "|") >= 0);
        }
    }

    /** True when each gallery's selected cell shows its cover picture (a carousel cell: its left one). */
    private static boolean coversShown(MoreDetailActivityDialog page, int[] galleries) {
        for (int id : galleries) {
            View cell = ((Gallery) page.findViewById(id)).getSelectedView();
            // A selected view that is itself an ImageView is used directly; otherwise its
            // imageView1 child is used, and a null cell counts as no cover.
            ImageView cover = cell instanceof ImageView ? (ImageView) cell : cell == null ? null : (ImageView) cell.findViewById(R.id.imageView1);
            // A zero width means the cover has a picture but has not been laid out yet.
            if (cover == null || cover.getDrawable() == null || cover.getWidth() == 0) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void payingByCardOpensThePaymentPageWhichTakesNoPayment() throws Exception {
        ApiServiceManager api = new ApiServiceManager();
        api.start(home);
        // The account is new, so the store loads prices and plans for a signed-in user who has
        // bought nothing.
        AccountFixture.signInNew(api, "card");
        // Counting the requests sent so far lets awaitRequest skip the sign-in traffic and search
        // only requests sent after this point.
        int sent = LocalServer.requests().size();
        openStore();
        // the card channel's prices loaded, then the plans the user may buy
        StoreScreensTest.awaitRequest(StoreScreensTest.awaitRequest(sent, "/2c2p/products"), "uihelper/purchasablePlans");
        // Clicking the basic plan's monthly price row opens the payment-method dialog that
        // getLatestDialog returns next.
        store().findViewById(R.id.group_basic).findViewById(R.id.layout_upgrade_price_item_month).findViewById(R.id.root_group).performClick();
        ListView methods = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_payment);
        idle();
        assertEquals("CreditCard", methods.getAdapter().getItem(1));
        for (int i = 0; i < 2; i++) {                       // both rows on screen, each with its name
            TextView name = (TextView) methods.getChildAt(i).findViewById(R.id.txt_payment_title);
            assertEquals(methods.getAdapter().getItem(i), String.valueOf(name.getText()));
            assertTrue(name.getWidth() > 0);
        }
        // Position 1 is the CreditCard row asserted above; passing a null view still fires the
        // list's item-click listener.
        methods.performItemClick(null, 1, 1);
        // Accepting the terms dialog is what starts the payment page.
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_buffet_alert_accept).performClick();   // the terms accepted
        ShadowActivity.IntentForResult started = null;
        // The page is started for a result only after work posted to the looper has run, so this
        // polls up to 100 idles.
        for (int i = 0; i < 100 && started == null; i++) {
            idle();
            started = shadowOf(home).getNextStartedActivityForResult();
        }
        Intent page = started.intent;
        assertEquals(BuyWebMaineView.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("url");
        // The URL must start with the local server's 2c2p base plus the monthly full-plan path and
        // a userId query.
        assertTrue(url, url.startsWith(LocalServer.url("2c2p") + "pay/full-1m?userId="));
        // The test fetches the payment URL directly over HTTP, outside the app, to see what the
        // server answers.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(402, c.getResponseCode());                  // the page takes no payment
        assertFalse(UserManager.getInstance().getSession().getUser().getSubscription().isPaid());
    }

    /** Opens the package store and returns its basic plan's group once shown. */
    private View openStore() {
        // The tag "store" is the one store() looks the fragment up by.
        PackageTabFragment.newInstance().show(home.getSupportFragmentManager(), "store");
        View basic = null;
        // This polls until the basic group exists and is visible; after 100 rounds it returns
        // whatever it last found, possibly null, for the caller to assert.
        for (int i = 0; i < 100 && (basic == null || basic.getVisibility() != View.VISIBLE); i++) {
            idle();
            basic = store().findViewById(R.id.group_root_basic);
        }
        return basic;
    }

    private View store() {
        // This is valid only after openStore has shown the fragment; before that the lookup by tag
        // finds nothing.
        return home.getSupportFragmentManager().findFragmentByTag("store").getView();
    }
}
