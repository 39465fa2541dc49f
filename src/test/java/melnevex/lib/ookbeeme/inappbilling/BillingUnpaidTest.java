/*
 * Robolectric test of the billing screen when no purchase can go through. A Stub with no
 * overridden methods is bound in place of the store's billing service, and the activity is started
 * with the extras the package screen sends. The test checks that no purchase activity starts, a
 * dialog titled "Failed" shows, and its positive button finishes the activity with
 * RESULT_CANCELED.
 */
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
    public void billingScreenReportsTheRefusalAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        TestServer.start(app);
        // The intent must match the action and package the activity binds with, or the bind finds
        // no service; the Stub is what the activity's service connection receives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), new IInAppBillingService.Stub());
        // the extras the package store sends (BuyPackageFragment.startInAppBilling)
        Intent buy = new Intent(app, InAppBillingActivity.class).putExtra(BuyPackageFragment.KEY_SKU_TYPE, "com.melnevex.buffet.1m")
                .putExtra(BuyPackageFragment.KEY_PRODUCT_ID, "com.melnevex.buffet.1m").putExtra(BuyPackageFragment.KEY_CURRENCY, "USD")
                .putExtra(BuyPackageFragment.KEY_VALUE_TO_SUM, "4.99");
        InAppBillingActivity screen = Robolectric.buildActivity(InAppBillingActivity.class, buy).setup().get();
        // Runs queued main-thread work, such as the service connection callback, before anything
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(screen).getNextStartedActivityForResult());   // no purchase flow is started
        // Only the latest dialog is examined, so any other dialog shown after the failure one
        // would be checked instead.
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(failed.isShowing());
        assertEquals("Failed", ((TextView) failed.findViewById(R.id.txt_title_dialog)).getText().toString());
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the button's click run before the activity's state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        // The activity must leave RESULT_CANCELED, which is also what an activity reports when it
        // never calls setResult.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
