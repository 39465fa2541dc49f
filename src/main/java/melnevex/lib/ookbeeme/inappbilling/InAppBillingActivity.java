/*
 * Runs one store purchase in an empty, transparent activity and reports how it ended. onCreate
 * reads the SKU, product id, price and currency from the intent extras, may swap productId for a
 * promotion's tracking id, and sets up a BillingManager. The first onStart launches the purchase
 * through a BillingHelper that is given this activity as its listener, and results reach the
 * helper through onActivityResult. A successful purchase is logged to AppPrefs, tracked, and then
 * submitted to the server through the spice manager, which is started in onStart and stopped in
 * onStop. Most outcomes end in a dialog that finishes the activity, and RESULT_OK is set only
 * after the server confirms or a consume succeeds.
 */
package melnevex.lib.ookbeeme.inappbilling;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.melnevex.buffet.R;

import java.util.Observable;

import AppLog.Logger;
import melnevex.lib.AnalyticsApplication;
import melnevex.lib.analytic.EventTracker;
import melnevex.lib.analytic.ObMeFragmentActivity;
import melnevex.lib.data.inapp.PurchaseInfoInAppBilling;
import melnevex.lib.network.StorageManager;
import melnevex.lib.ookbeeme.DrawerManager;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.dialog.LoadingDialog;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.billing.BillingManager;
import melnevex.lib.ookbeeme.service.catalogapi.BannerPromotionInfo;
import melnevex.lib.ookbeeme.service.userapi.PurchaseCore;
import melnevex.lib.ui.chooser.DialogHelper2;
import melnevex.lib.util.DateUtils;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppPrefs;

import org.json.JSONObject;

public class InAppBillingActivity extends ObMeFragmentActivity implements
        BillingHelper.BillingListener {
    private String productId;
    /**
     * Request code handed to BillingHelper; onActivityResult forwards results to the helper only
     * when they carry this code.
     */
    private static final int REQUEST_CODE = 500;
    private BillingHelper billingHelper;

    private static final String MONTHLY_SKU_ID = "com.melnevex.buffet.subscription.test.monthly";

    /**
     * onStart runs each time the activity becomes visible again, for example after the purchase
     * screen closes, so this flag keeps the purchase flow from being launched a second time.
     */
    private boolean billingStarted;
    /**
     * Runs the submit-purchase request; it must be started (onStart) before sendPurchaseToServer
     * executes anything and is stopped again in onStop.
     */
    private CallbackSpiceManager spiceManager = new CallbackSpiceManager(
            JacksonSpringAndroidSpiceService.class);

    private static final String KEY_PRODUCT_ID = "productId";
    private static final String KEY_PURCHASE_TOKEN = "purchaseToken";
    private static final String KEY_PACKAGE_NAME = "packageName";
    private static final String KEY_ORDER_ID = "orderId";
    private static final String KEY_PURCHASE_TIME = "purchaseTime";
    private static final String KEY_PURCHASE_STATE = "purchaseState";
    private static final String KEY_DEVELOPER_PAYLOAD = "developerPayload";

    private static final String BILLING_PUBLIC_KEY = "YOUR_GOOGLE_PLAY_LICENSE_KEY";
    /**
     * Created in onCreate, so it is non-null for the activity's life; used to consume the
     * promotion SKU after the server accepts a purchase, and disposed in onDestroy.
     */
    private BillingManager consumer;

    private BannerPromotionInfo promotionInfo;
    /**
     * Price kept as a string and parsed with Double.valueOf each time a purchase is tracked.
     */
    private String valueToSum;
    private String currency;

    private void restoreData() {

        consumer = new BillingManager(this, 0);
        consumer.startSetup();
    }

    @Override
    protected void restoreCore() {
    }

    @Override
    protected void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }

    /**
     * SKU to buy; checkLocaleChange compares it with the promotion SKU to pick the "inapp" or
     * "subs" purchase type.
     */
    private String skuType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The launching intent must carry extras, since getExtras() is used directly; a missing
        // key just gives null for that field.
        skuType = getIntent().getExtras().getString("sku_type");
        productId = getIntent().getExtras().getString("product_id");
        valueToSum = getIntent().getExtras().getString("valueToSum");
        currency = getIntent().getExtras().getString("Currency");
        promotionInfo = (BannerPromotionInfo) getIntent().getExtras().getSerializable("google_promotion");
        // Must run after productId and promotionInfo are read above, because it compares the two.
        setupLanguage();

        restoreData();
        // The content is an empty transparent layout; what the user sees is the billing flow and
        // the dialogs opened by the callbacks.
        LinearLayout rootLayout = new LinearLayout(getApplicationContext());
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rootLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        setContentView(rootLayout);
    }

    @Override
    protected String getGoogleAnalyticsScreenName() {
        return "";
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!billingStarted) {
            billingStarted = true;
            checkLocaleChange();
        }

        // Restarted on every onStart because onStop stops it.
        spiceManager.start(this);
    }

    // An active promotion tracks the purchase under its own package id
    private void setupLanguage() {
        // Example: promotion active with package id "P" and productId "P" gives productId =
        // getPackageIdForTrack(); every later status update and tracking call then uses that id.
        // An inactive promotion or a different package leaves productId unchanged.
        if (promotionInfo != null && promotionInfo.isPromoActive() && promotionInfo.getPackageId().equals(productId)) {
            productId = promotionInfo.getPackageIdForTrack();
        }
    }

    /**
     * Runs after the server accepts a purchase and consumes the promotion SKU as an "inapp" item
     * whenever a promotion is active; a return of 0 is treated as success, anything else as
     * failure, and either way only a toast is shown.
     */
    private void checkBeforeLocaleChanging() {
        if (promotionInfo != null && promotionInfo.isPromoActive()) {
            int result = consumer.consumePurchase(promotionInfo.getSku(), "inapp");
            if (result == 0) {
                DialogHelper2.showToast(this, "Set Consumable success.", Toast.LENGTH_SHORT);
            } else {
                DialogHelper2.showToast(this, "Set Consumable fail.", Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onPurchaseSucceeded(final String purchaseData,
                                    final String signature) {
        try {
            PurchaseInfoInAppBilling purchaseInfoInAppBilling = new PurchaseInfoInAppBilling(purchaseData, signature);
            purchaseInfoInAppBilling.setTimeStamp(DateUtils.getCurrentDateTime());

            // The purchase is saved to prefs under the session token before the payload check, so
            // it is logged even if the payload is rejected. Any exception in this block, such as
            // no session or unparseable JSON, is printed and the method returns without submitting
            // the purchase.
            String token = UserManager.getInstance().getSession().getUser().getToken().getToken();
            AppPrefs.addPurchaseEntry(this, token, "purchaseGooglePlaySuccess", purchaseInfoInAppBilling);

            JSONObject object = new JSONObject(purchaseData);
            // A payload that differs from BillingHelper.DEVELOPER_PAYLOAD stops processing
            // silently; a purchase with no payload key goes on.
            if (object.has(KEY_DEVELOPER_PAYLOAD)) {
                String developerPayload = object.getString(KEY_DEVELOPER_PAYLOAD);
                if (!BillingHelper.DEVELOPER_PAYLOAD.equals(developerPayload)) {
                    return;
                }
            }
            ((AnalyticsApplication) AppConfig.getInstance().getApplication()).trackPurchase(purchaseInfoInAppBilling.getOrderId(), productId, purchaseInfoInAppBilling.getSku(), notifyLanguageChanged(), Double.valueOf(valueToSum), Double.valueOf(valueToSum),1,"in-app",currency) ;
            if (purchaseData == null) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // An empty purchase string skips the status update, tracking and server submission.
        if (!purchaseData.isEmpty()) {
            // update status
            getSessionTracker().updateSubscriptionStatus(productId, "No", "Yes");
            EventTracker.getInstance().trackPurchase(this,  StorageManager.downloadUrl, "Subscription", productId, currency, Double.valueOf(valueToSum));
            ((AnalyticsApplication) AppConfig.getInstance().getApplication()).trackEvent("buy-package-subscribe", "purchased", productId);
            // false makes the server success dialog say "Purchase Successful." instead of the
            // consume message.
            verifyPurchase(purchaseData, signature, false);
        }

    }


    /**
     * Turns productId into a subscription label for tracking. Example: "pkg_1m" gives
     * "monthly-subscription" and "pkg_1y" gives "yearly-subscription"; "1m" is tested first, so an
     * id containing both counts as monthly, and null or neither gives "not found".
     */
    private String notifyLanguageChanged() {
        if (productId == null) {
            return "not found";
        } else if (productId.contains("1m")) {
            return "monthly-subscription";
        } else if (productId.contains("1y")) {
            return "yearly-subscription";
        } else {
            return "not found";
        }
    }

    @Override
    public void onItemAlreadyOwned(final String purchaseData, final String signature) {
        // The dialog offers only a consume action; confirming sends the owned purchase to the
        // server with isConsume true, so success then reports "Consume Successful."
        MainMenu
                .showConfirmDialog(
                        InAppBillingActivity.this,
                        false,
                        "Purchase failed",
                        "Product is already owned, please select consume product to restore your package.",
                        "Consume product", null,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(
                                    final DialogInterface dialog,
                                    final int which) {
                                verifyPurchase(purchaseData, signature, true);

                            }
                        }, null);
    }

    /**
     * Finishes without calling setResult, so the caller gets the default RESULT_CANCELED.
     */
    @Override
    public void onPurchaseCancelled() {
        // update status
        getSessionTracker().updateSubscriptionStatus(productId, "No", "No");
        ((AnalyticsApplication) AppConfig.getInstance().getApplication()).trackEvent("buy-package-subscribe", "purchase-cancel", productId);
        Toast.makeText(getApplicationContext(),
                "Purchase was canceled by user", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onConsumeSucceeded() {
        // RESULT_OK is set only when the user dismisses this dialog, not when the callback
        // arrives.
        MainMenu.showConfirmDialog(InAppBillingActivity.this, false,
                "Consume succressful", "In App consume product successful",
                getResources().getString(R.string.OK), null, new OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }, null);
    }

    @Override
    public void onConsumeFailed() {
        // Finishes without a result, so the caller sees a cancel.
        MainMenu.showConfirmDialog(InAppBillingActivity.this, false,
                "Consume failed", "Product is not owned.", getResources().getString(R.string.OK), null,
                new OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        finish();
                    }
                }, null);
    }

    @Override
    public void onPurchaseFailed(final String message) {
        // A failure is tracked with the same "purchase-cancel" event and status as a user cancel,
        // then the message is shown before finishing.
        Logger.log("inAppBilling", "Failed. " + message);
        // update status
        getSessionTracker().updateSubscriptionStatus(productId, "No", "No");
        ((AnalyticsApplication) AppConfig.getInstance().getApplication()).trackEvent("buy-package-subscribe", "purchase-cancel", productId);
        MainMenu.showConfirmDialog(InAppBillingActivity.this, false,
                "Failed", message, getResources().getString(R.string.OK), null, new OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog,
                                        final int which) {
                        finish();
                    }
                }, null);
    }

    @Override
    public void onPurchaseUpdate(final String purchaseData,
                                 final String signature) {

    }

    /**
     * Only registered sessions are sent to the server; otherwise the login screen is requested and
     * the purchase is not submitted, with this activity left open. isDialog is passed on as
     * isConsume.
     */
    private void verifyPurchase(String purchaseData, String signature, boolean isDialog) {
        if (UserManager.getInstance().getSession().isRegistered()) {
            sendPurchaseToServer(purchaseData, signature, isDialog);
        } else {
            DrawerManager.getInstance().getDrawerListener().showLogin();
        }
    }

    private void sendPurchaseToServer(final String purchaseData, final String signature, final boolean isConsume) {
        // Dismissed in both the failure and success callbacks before any result dialog is shown.
        final LoadingDialog loadingDialog = new LoadingDialog(this);
        loadingDialog.show(false, getResources().getString(R.string.loading___));
        // The request carries the session's token, the raw purchase JSON and its signature, as
        // received from the billing callback.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = UserManager.getInstance().getApi().getUserApi().getSubmitPurchaseRequest(UserManager.getInstance()
                .getSession().getUser().getToken(), purchaseData, signature);
        spiceManager.execute(request, new ResponseCallback<PurchaseCore>() {
            @Override
            public void onFailure(ServiceError error) {
                loadingDialog.dismiss();
                // A server failure finishes without RESULT_OK even though the store purchase
                // itself went through.
                MainMenu.showConfirmDialog(InAppBillingActivity.this,
                        false, "Fail", error.getMessage().toString(), "Done", null, new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }, null);

            }

            @Override
            public void onSuccess(PurchaseCore result) {
                loadingDialog.dismiss();
                String message = isConsume ? "Consume Successful." : "Purchase Successful.";
                // The promotion SKU is consumed before the success dialog opens, so its toast can
                // appear alongside it.
                checkBeforeLocaleChanging();
                MainMenu.showConfirmDialog(InAppBillingActivity.this, false, "Successful", message, "Done", null, new OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }, null);
            }
        });
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    // Promoted SKUs are bought as in-app items, everything else as a subscription
    private void checkLocaleChange() {
        // The helper is created lazily and reused if it already exists. Example: promotion SKU "X"
        // and skuType "X" buys as "inapp"; any other skuType buys as "subs", even while a
        // promotion is active.
        if (billingHelper == null)
            billingHelper = new BillingHelper(this, this,
                    BILLING_PUBLIC_KEY, REQUEST_CODE);

        if (promotionInfo != null && promotionInfo.isPromoActive() && promotionInfo.getSku().equals(skuType)) {
            billingHelper.launchPurchase("inapp", skuType, false);
        } else {
            billingHelper.launchPurchase("subs", skuType, false);
        }

    }

    private void checkAfterLocaleChanging() {
        if (billingHelper == null)
            billingHelper = new BillingHelper(this, this,
                    BILLING_PUBLIC_KEY, REQUEST_CODE);

        billingHelper.launchPurchase("subs", skuType, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or arriving before the helper exists, go to the
        // normal activity handling.
        if (billingHelper != null && requestCode == REQUEST_CODE)
            billingHelper.handleActivityResult(resultCode, data);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back leaves without a result, so the caller sees a cancel.
        if (billingHelper != null)
            billingHelper.dispose();
        finish();
    }

    @Override
    public void onDestroy() {
        if (billingHelper != null)
            billingHelper.dispose();
        // No null check is needed because onCreate always assigns consumer.
        consumer.dispose();
        super.onDestroy();
    }


}
