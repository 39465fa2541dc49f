package melnevex.lib.ookbeeme.inappbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A subscription bought through the store's billing service: the store answers unpaid, so no purchase goes through. */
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
