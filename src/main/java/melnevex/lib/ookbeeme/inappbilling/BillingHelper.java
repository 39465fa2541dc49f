/*
 * Performs one store purchase or consume through the bound billing service and reports each
 * outcome to the listener. launchPurchase wraps the work in a Runnable. The Runnable runs at once
 * when the service is connected; otherwise it is parked in pending while the bind completes, and
 * onServiceConnected runs it. buy hands the store's buy intent to the activity under requestCode,
 * so the activity must pass that result to handleActivityResult. consume and the already-owned
 * case read the owned list through findOwned, and dispose drops any parked action and unbinds.
 */
package melnevex.lib.ookbeeme.inappbilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Runs one Google Play purchase (billing API 3) for InAppBillingActivity: binds the store's billing
 * service, starts the buy intent, reads the result the activity hands back, and consumes an owned
 * item on request. Every outcome goes to the BillingListener; without a billing service the
 * purchase fails.
 */
public class BillingHelper {

    /** Sent with each purchase and expected back in its purchase data. */
    public static final String DEVELOPER_PAYLOAD = "melnevex-buffet-purchase";

    private static final int API_VERSION = 3;
    /**
     * Store response codes, compared with the RESPONSE_CODE values of the service bundles and of
     * the result intent.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_USER_CANCELED = 1;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    public interface BillingListener {
        void onPurchaseSucceeded(String purchaseData, String signature);

        void onItemAlreadyOwned(String purchaseData, String signature);

        void onPurchaseCancelled();

        void onConsumeSucceeded();

        void onConsumeFailed();

        void onPurchaseFailed(String message);

        void onPurchaseUpdate(String purchaseData, String signature);
    }

    private final Activity activity;
    private final BillingListener listener;
    private final String publicKey;
    private final int requestCode;
    private IInAppBillingService billingService;
    private boolean bound;
    /**
     * Holds at most one action waiting for the connection; a second launchPurchase before
     * connecting replaces it, so only the last request runs.
     */
    private Runnable pending;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            // pending is cleared before the action runs, so the parked action runs only once.
            Runnable next = pending;
            pending = null;
            if (next != null) {
                next.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // bound stays true after a disconnect, so the next launchPurchase parks its action
            // without rebinding and waits for the existing binding to reconnect.
            billingService = null;
        }
    };

    public BillingHelper(Activity activity, BillingListener listener, String publicKey, int requestCode) {
        this.activity = activity;
        this.listener = listener;
        this.publicKey = publicKey;
        this.requestCode = requestCode;
    }

    /**
     * itemType is "inapp" or "subs". With consume true the owned item of that sku is consumed
     * instead of bought.
     */
    public void launchPurchase(final String itemType, final String sku, final boolean consume) {
        Runnable action = new Runnable() {
            @Override
            public void run() {
                if (billingService == null) {
                    listener.onPurchaseFailed("Billing is not available on this device.");
                } else if (consume) {
                    consume(itemType, sku);
                } else {
                    buy(itemType, sku);
                }
            }
        };
        if (billingService != null) {
            action.run();
            return;
        }
        pending = action;
        // Only the first call binds; while that bind is in progress, further calls just replace
        // the pending action.
        if (!bound) {
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            bound = activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            // A false return means no billing service answered; the parked action is dropped and
            // the failure reported at once, and bound stays false so a later call tries to bind
            // again.
            if (!bound) {
                pending = null;
                listener.onPurchaseFailed("Billing is not available on this device.");
            }
        }
    }

    private void buy(String itemType, String sku) {
        try {
            Bundle buyIntentBundle = billingService.getBuyIntent(API_VERSION, activity.getPackageName(), sku, itemType, DEVELOPER_PAYLOAD);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            // Already-owned is reported with the stored purchase data and signature, both null
            // when findOwned does not find the sku.
            if (response == RESULT_ITEM_ALREADY_OWNED) {
                String[] owned = findOwned(itemType, sku);
                listener.onItemAlreadyOwned(owned[0], owned[1]);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // A non-OK response and a missing intent both end here, with the response number put
            // into the message.
            if (response != RESULT_OK || pendingIntent == null) {
                listener.onPurchaseFailed("The store did not accept the purchase (response " + response + ").");
                return;
            }
            // The result comes back to the activity's onActivityResult under requestCode; the
            // three zeros are the flags mask, the flags values and the extra flags.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(),
                    Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        } catch (Exception e) {
            // Remote errors and a null bundle both end as a failure carrying the exception
            // message, which may itself be null.
            listener.onPurchaseFailed(e.getMessage());
        }
    }

    private void consume(String itemType, String sku) {
        try {
            String[] owned = findOwned(itemType, sku);
            if (owned[0] == null) {
                listener.onConsumeFailed();
                return;
            }
            // Consuming needs the purchase token from the stored purchase data; a missing field
            // throws and is reported as a consume failure.
            String token = new JSONObject(owned[0]).getString("purchaseToken");
            if (billingService.consumePurchase(API_VERSION, activity.getPackageName(), token) == RESULT_OK) {
                listener.onConsumeSucceeded();
            } else {
                listener.onConsumeFailed();
            }
        } catch (Exception e) {
            listener.onConsumeFailed();
        }
    }

    /** The purchase data and signature of the owned item with this sku, or nulls. */
    private String[] findOwned(String itemType, String sku) throws Exception {
        // A null continuation token asks for the first page of owned items only.
        Bundle owned = billingService.getPurchases(API_VERSION, activity.getPackageName(), itemType, null);
        ArrayList<String> items = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).equals(sku)) {
                    // The three lists are parallel: index i of the data and signature lists
                    // belongs to item i.
                    return new String[]{data.get(i), signatures.get(i)};
                }
            }
        }
        return new String[]{null, null};
    }

    /** The result of the buy intent, from the activity's onActivityResult. */
    public void handleActivityResult(int resultCode, Intent data) {
        // With no data intent the result counts as a user cancel, and with data but no
        // RESPONSE_CODE extra it counts as OK. For example, RESULT_OK with null data gives
        // response 1, which takes the cancel branch.
        int response = data != null ? data.getIntExtra("RESPONSE_CODE", RESULT_OK) : RESULT_USER_CANCELED;
        if (resultCode == Activity.RESULT_OK && response == RESULT_OK) {
            listener.onPurchaseSucceeded(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
        } else if (resultCode == Activity.RESULT_CANCELED || response == RESULT_USER_CANCELED) {
            listener.onPurchaseCancelled();
        } else {
            listener.onPurchaseFailed("Purchase failed (response " + response + ").");
        }
    }

    public void dispose() {
        pending = null;
        if (bound) {
            // bound is cleared first, so a repeated dispose does not unbind twice; an
            // IllegalArgumentException from a binding already released is ignored.
            bound = false;
            try {
                activity.unbindService(serviceConnection);
            } catch (IllegalArgumentException e) {
                // not bound any more
            }
        }
        billingService = null;
    }
}
