/*
 * Binds the store billing service, then on a worker thread reads every page of owned in-app
 * purchases and, optionally, product details into a DataCache. startSetup must connect (setting
 * setupDone) before queryInventoryAsync makes any store call; otherwise the query reports billing
 * unavailable. A purchase enters the cache only after its signature verifies, and details are
 * requested for the owned ids plus any extra ids. Setup and query results go to listeners, the
 * query's on the main thread through the handler. dispose unbinds and drops query results that
 * have not yet been posted.
 */
package melnevex.lib.ookbeeme.service.billing.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (version 3): binds it, reads the owned purchases and
 * the product details into a {@link DataCache}. A purchase whose signature does not verify against
 * the app's public key is left out.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes are set on this side for a remote exception or a malformed reply, never by a
     * store response.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;

    public static final String ITEM_TYPE_INAPP = "inapp";

    private final Context context;
    private final String signatureBase64;
    /**
     * Tied to the main looper, so query results reach listeners on the main thread whichever
     * thread ran the query.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean setupDone;
    private boolean disposed;
    private IInAppBillingService service;
    private ServiceConnection serviceConn;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, DataCache inventory);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context when there is one, so binding and unbinding use a context
        // that does not belong to one activity.
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        signatureBase64 = base64PublicKey;
    }

    /**
     * Binds the billing service; the listener hears success once it is connected, or billing
     * unavailable when nothing on the device answers the bind.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // A second call after a successful setup throws; a setup that failed leaves setupDone
        // false and can be tried again.
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // A connection that arrives after dispose is ignored, and no listener hears of it.
                if (disposed) return;
                service = IInAppBillingService.Stub.asInterface(binder);
                if (service == null) {
                    finishSetup(listener, new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }
                setupDone = true;
                finishSetup(listener, new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            // Binding can throw SecurityException; that and a false return are both reported at
            // once as billing unavailable, and no connection callback follows.
            bound = context.bindService(serviceIntent, serviceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            finishSetup(listener, new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    private void finishSetup(OnIabSetupFinishedListener listener, BillingResult result) {
        if (listener != null) {
            listener.onIabSetupFinished(result);
        }
    }

    public void dispose() {
        setupDone = false;
        if (serviceConn != null && service != null) {
            try {
                // Unbinding a connection that is already released throws IllegalArgumentException,
                // which is ignored.
                context.unbindService(serviceConn);
            } catch (IllegalArgumentException e) {
                // not bound any more
            }
        }
        // After this, connection callbacks are ignored and query results not yet posted are
        // dropped.
        disposed = true;
        service = null;
        serviceConn = null;
    }

    /**
     * Reads the owned purchases and, when querySkuDetails is set, the details of the owned products
     * and of moreSkus, on a background thread; the listener is called on the main thread.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced by the first failure: setup not done, a non-OK
                // store code, a remote error or JSON that cannot be parsed.
                BillingResult result = new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                DataCache inv = new DataCache();
                if (!setupDone || service == null) {
                    result = new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service not set up.");
                } else {
                    try {
                        int r = queryPurchases(inv);
                        // Product details are fetched only when the purchases query succeeded.
                        if (r == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
                            r = querySkuDetails(inv, moreSkus);
                        }
                        if (r != BILLING_RESPONSE_RESULT_OK) {
                            result = new BillingResult(r, "Error refreshing inventory.");
                        }
                    } catch (RemoteException e) {
                        result = new BillingResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                    } catch (JSONException e) {
                        result = new BillingResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                    }
                }
                final BillingResult result_f = result;
                final DataCache inv_f = inv;
                // The cache is handed over even on failure, holding whatever was read before the
                // failure.
                if (!disposed && listener != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onQueryInventoryFinished(result_f, inv_f);
                        }
                    });
                }
            }
        }).start();
    }

    private int queryPurchases(DataCache inv) throws RemoteException, JSONException {
        String continueToken = null;
        do {
            // Each call returns one page and a continuation token; the loop stops when the token
            // is null or empty.
            Bundle owned = service.getPurchases(3, context.getPackageName(), ITEM_TYPE_INAPP, continueToken);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (dataList == null || signatureList == null) {
                return IABHELPER_BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); ++i) {
                String purchaseData = dataList.get(i);
                // A signature list shorter than the data list gives a null signature, which fails
                // verification, so that purchase is skipped.
                String signature = i < signatureList.size() ? signatureList.get(i) : null;
                if (verifyPurchase(purchaseData, signature)) {
                    // Purchase JSON that cannot be parsed throws JSONException, which ends the
                    // whole query as IABHELPER_BAD_RESPONSE.
                    inv.putItem(new Subscription(ITEM_TYPE_INAPP, purchaseData, signature));
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continueToken));
        return BILLING_RESPONSE_RESULT_OK;
    }

    private int querySkuDetails(DataCache inv, List<String> moreSkus) throws RemoteException, JSONException {
        // Starts from the owned ids and adds each extra id not already present, so no id repeats;
        // owned [a] with extras [a, b] gives [a, b].
        ArrayList<String> skuList = new ArrayList<String>(inv.getItemIdsByGroup(ITEM_TYPE_INAPP));
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku)) {
                    skuList.add(sku);
                }
            }
        }
        // With no ids to ask about, the store is not called at all.
        if (skuList.isEmpty()) {
            return BILLING_RESPONSE_RESULT_OK;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skuList);
        Bundle details = service.getSkuDetails(3, context.getPackageName(), ITEM_TYPE_INAPP, query);
        // A reply without DETAILS_LIST fails even when its code is OK, and is then reported as
        // IABHELPER_BAD_RESPONSE.
        if (!details.containsKey("DETAILS_LIST")) {
            int response = details.getInt("RESPONSE_CODE");
            return response != BILLING_RESPONSE_RESULT_OK ? response : IABHELPER_BAD_RESPONSE;
        }
        int response = details.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            return response;
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            inv.putChannel(new Channel(ITEM_TYPE_INAPP, json));
        }
        return BILLING_RESPONSE_RESULT_OK;
    }

    /**
     * True only when the purchase data carries a signature made with the key given at construction
     * (SHA1withRSA over the data, key in base64 X.509 form).
     */
    boolean verifyPurchase(String signedData, String signature) {
        // Empty data, signature or key fails before any decoding is tried.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(signatureBase64)) {
            return false;
        }
        try {
            byte[] decodedKey = Base64.decode(signatureBase64, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
