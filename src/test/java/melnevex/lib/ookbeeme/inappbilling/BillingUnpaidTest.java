package melnevex.lib.ookbeeme.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.melnevex.buffet.R;
import com.melnevex.buffet.TestServer;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.detail.BuyPackageFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A subscription bought through the store's billing service: the store answers unpaid, so no purchase goes through; the billing screen says so and closes unpaid. */
@RunWith(RobolectricTestRunner.class)
public class BillingUnpaidTest {

    @Test
    public void subscriptionPurchaseIsRefusedByTheUnpaidStore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub());
        final List<String> events = new ArrayList<>();
        BillingHelper helper = new BillingHelper(activity, new Recorder(events), "key", 500);

        helper.launchPurchase("subs", "com.melnevex.buffet.1m", false);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, events.size());
        assertEquals("failed", events.get(0).split(":")[0]);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        helper.dispose();
    }

    @Test
    public void billingScreenReportsTheRefusalAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.start(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub());
        // the extras the package store sends (BuyPackageFragment.startInAppBilling)
        Intent buy = new Intent(app, InAppBillingActivity.class).putExtra(BuyPackageFragment.KEY_SKU_TYPE, "com.melnevex.buffet.1m")
                .putExtra(BuyPackageFragment.KEY_PRODUCT_ID, "com.melnevex.buffet.1m").putExtra(BuyPackageFragment.KEY_CURRENCY, "USD")
                .putExtra(BuyPackageFragment.KEY_VALUE_TO_SUM, "4.99");
        InAppBillingActivity screen = Robolectric.buildActivity(InAppBillingActivity.class, buy).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(failed.isShowing());
        assertEquals("Failed", ((TextView) failed.findViewById(R.id.txt_title_dialog)).getText().toString());
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    private static class Recorder implements BillingHelper.BillingListener {
        private final List<String> events;

        Recorder(List<String> events) {
            this.events = events;
        }

        public void onPurchaseSucceeded(String purchaseData, String signature) { events.add("paid"); }
        public void onItemAlreadyOwned(String purchaseData, String signature) { events.add("owned"); }
        public void onPurchaseCancelled() { events.add("cancelled"); }
        public void onConsumeSucceeded() { events.add("consumed"); }
        public void onConsumeFailed() { events.add("consume failed"); }
        public void onPurchaseFailed(String message) { events.add("failed:" + message); }
        public void onPurchaseUpdate(String purchaseData, String signature) { events.add("update"); }
    }
}
