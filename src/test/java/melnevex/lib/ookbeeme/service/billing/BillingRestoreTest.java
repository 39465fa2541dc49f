/*
 * Runs the restore path of BillingManager against a bare IInAppBillingService.Stub bound in place
 * of the store service. Setup must report RESULT_OK through the listener. The "inapp" purchase
 * list must come back empty, and consuming the test purchase must return -1. The inventory query
 * for the audiobook SKU must report failure without that item. Main-looper idling lets the service
 * connection and the callbacks run before each check.
 */
package melnevex.lib.ookbeeme.service.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import melnevex.lib.ookbeeme.service.billing.util.BillingResult;
import melnevex.lib.ookbeeme.service.billing.util.DataCache;
import melnevex.lib.ookbeeme.service.billing.util.IabHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Restoring purchases as the restore screen does it: the store answers unpaid, so nothing is owned or restored. */
@RunWith(RobolectricTestRunner.class)
public class BillingRestoreTest {

    @Test
    public void restoreFindsNothingOwnedInTheUnpaidStore() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric answers bindService for this intent with the given component and binder, so
        // BillingManager's setup connects to the stub.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub());
        final List<Integer> setup = new ArrayList<>();
        BillingManager billing = new BillingManager(activity, 0);
        billing.setListener(new BillingManager.PurchaseListener() {
            public void onSetupStarted() { }
            public void onSetupFinished(int resp) { setup.add(resp); }
            public void onPurchaseResult(int resp) { }
            public void onBuyFailed() { }
        });
        billing.startSetup();
        // Idling runs the posted connection callback, so onSetupFinished has fired before the
        // assert.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(BillingManager.RESULT_OK), setup);

        Bundle owned = billing.getPurchases("inapp");
        assertTrue(owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
        // Consuming a purchase that the list shows is not owned returns -1.
        assertEquals(-1, billing.consumePurchase(BillingManager.TEST_PURCHASED, "inapp"));

        final Object[] inventory = new Object[2];
        billing.queryInventory(Arrays.asList(BillingManager.TEST_SKU_AUDIO_BOOK), new IabHelper.QueryInventoryFinishedListener() {
            public void onQueryInventoryFinished(BillingResult result, DataCache inv) {
                inventory[0] = result;
                inventory[1] = inv;
            }
        });
        // The test polls for up to 5 seconds of real time, idling the main looper each round so
        // that a result posted there can reach the listener.
        long end = System.currentTimeMillis() + 5000;
        while (inventory[0] == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(((BillingResult) inventory[0]).isFailure());
        assertFalse(((DataCache) inventory[1]).hasItem(BillingManager.TEST_SKU_AUDIO_BOOK));
        // dispose is called after all the checks have finished with the billing connection.
        billing.dispose();
    }
}
