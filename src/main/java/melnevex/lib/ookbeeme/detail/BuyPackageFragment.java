/*
 * Shows a full-screen dialog of subscription packages, loads their prices from Google Play billing
 * and from backend services, and starts a purchase through Google Play, a payment web page or a
 * card payment redirect. Loading runs as a chain of calls. Binding the billing service fetches the
 * promotion banner JSON, then the payment vendor, then card or vendor product prices into
 * packageInfoMap, then the user's purchasable plans, then the dynamic store list, and finally one
 * billing price query per store item. Each price reply fills priceStoreMap and one PriceIItemView,
 * and the month and year radio buttons choose which price rows are visible. Tapping a price opens
 * a payment chooser and a confirmation dialog, checkoutPackage asks the backend whether the
 * purchase is allowed, and results come back to onActivityResult either directly or forwarded from
 * MainThreadBus.
 */
package melnevex.lib.ookbeeme.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.async.task.BackgroundJob;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.melnevex.buffet.R;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import melnevex.lib.AnalyticsApplication;
import melnevex.lib.AppUtils;
import melnevex.lib.analytic.BaseDialog;
import melnevex.lib.analytic.EventTracker;
import melnevex.lib.bus.ActivityResultEvent;
import melnevex.lib.bus.MainThreadBus;
import melnevex.lib.loader.ServiceUrls;
import melnevex.lib.network.StorageManager;
import melnevex.lib.util.DateUtils;
import melnevex.lib.ookbeeme.AppPreferences;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.DrawerManager;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.SchemeUrlHandler;
import melnevex.lib.ookbeeme.acitivity.BuyWebMaineView;
import melnevex.lib.ookbeeme.acitivity.HomeActivity;
import melnevex.lib.ookbeeme.activity.dialog.MoreDetailActivityDialog;
import melnevex.lib.ookbeeme.cache.CatalogHolder;
import melnevex.lib.ookbeeme.custom.PriceIItemView;
import melnevex.lib.ookbeeme.dialog.LoadingDialog;
import melnevex.lib.ookbeeme.inappbilling.InAppBillingActivity;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.catalogapi.BannerPromotionInfo;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogAudioInfo;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogBookInfo;
import melnevex.lib.ookbeeme.service.catalogapi.CatalogInfo;
import melnevex.lib.ookbeeme.service.catalogapi.DynamicStoreCore;
import melnevex.lib.ookbeeme.service.catalogapi.DynamicStoreInfo;
import melnevex.lib.ookbeeme.service.catalogapi.PriceStoreInfo;
import melnevex.lib.ookbeeme.service.userapi.packages.PackageItem;
import melnevex.lib.ookbeeme.service.product.ProductPriceInfo;
import melnevex.lib.ookbeeme.service.product.ProductPriceList;
import melnevex.lib.ookbeeme.service.product.ProductPriceResponse;
import melnevex.lib.ookbeeme.service.product.request.RequestFactory;
import melnevex.lib.ookbeeme.service.paymentchannel.model.VendorChannelResponse;
import melnevex.lib.ookbeeme.service.payment.PaymentRedirectResponse;
import melnevex.lib.ookbeeme.service.payment.PaymentService;
import melnevex.lib.ookbeeme.service.userapi.PurchasablePlans;
import melnevex.lib.ookbeeme.service.userapi.PurchasablePlansCore;
import melnevex.lib.ookbeeme.service.userapi.PurchaseTiers;
import melnevex.lib.ookbeeme.service.userapi.PurchaseVisibility;
import melnevex.lib.ookbeeme.service.userapi.AuthSession;
import melnevex.lib.ookbeeme.utils.ContentFilter;
import melnevex.lib.ookbeeme.utils.PromotionCallback;
import melnevex.lib.ui.chooser.DialogHelper2;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.AppPrefs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Google API client callbacks below have empty bodies. The real work is driven by the billing
 * ServiceConnection, the RoboSpice callbacks and the OkHttp callbacks, which share the fields
 * declared next.
 */
public class BuyPackageFragment extends BaseDialog implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Product SKUs have the form plan code, dot, period, where 1m is monthly and 1y is yearly.
     * bindPriceForSku and the click handlers match these exact strings, and getSubscriptionPeriod
     * finds the period only by looking for 1m or 1y inside the SKU.
     */
    public static final String SKU_PREMIUM_YEAR = "prem.1y";
    public static final String SKU_DISNEY_YEAR = "dsny.1y";
    public static final String SKU_DISNEY_MONTH = "dsny.1m";
    public static final String SKU_DISNEY_TOP_PREMIUM_YEAR = "dsny-topp.1y";
    public static final String SKU_DISNEY_TOP_PREMIUM_MONTH = "dsny-topp.1m";
    public static final String SKU_DISNEY_TOP_FULL_YEAR = "dsny-topf.1y";
    public static final String SKU_DISNEY_TOP_FULL_MONTH = "dsny-topf.1m";
    public static final String SKU_DISNEY_PREMIUM_YEAR = "dsny-prem.1y";
    public static final String SKU_DISNEY_PREMIUM_MONTH = "dsny-prem.1m";
    public static final String SKU_DISNEY_FULL_YEAR = "dsny-full.1y";
    public static final String SKU_DISNEY_FULL_MONTH = "dsny-full.1m";
    /**
     * Plan codes are the SKU prefixes. findPackageView maps them to views, packageViewMap and
     * PurchaseTiers are keyed by them, and setupPackageView treats any code containing top as a
     * top-up plan. PACKAGE_BACK has no view in findPackageView, so setupPackageView ignores it.
     */
    public static final String PACKAGE_BACK = "back";
    public static final String PACKAGE_FULL = "full";
    public static final String PACKAGE_PREMIUM = "prem";
    public final static String PACKAGE_DISNEY = "dsny";
    public final static String PACKAGE_DISNEY_FULL = "dsny-full";
    public static final String PACKAGE_DISNEY_PREMIUM = "dsny-prem";
    public static final String PACKAGE_DISNEY_TOP_FULL = "dsny-topf";
    public final static String PACKAGE_DISNEY_TOP_PREMIUM = "dsny-topp";
    /**
     * Passed as the result URL to createPaymentRequest and as key_callback_url to BuyWebMaineView
     * in requestOmisePayment, so both receive the same value.
     */
    public static final String OMISE_RESULT_URL = "https://payment-dev.example/package/paymentomiseresult";
    /**
     * Request codes tell onActivityResult which flow finished: REQUEST_PURCHASE_WEB for the
     * payment web pages, REQUEST_BILLING for InAppBillingActivity.
     */
    public static final int REQUEST_PURCHASE_WEB = 234;
    private final static int REQUEST_BILLING = 220;
    private final static int STATE_UNSET = 0;
    private final static int STATE_SET = 1;
    /**
     * Labels shown in the payment chooser. bindPackageInfo compares the clicked item only with
     * PAYMENT_GOOGLE_PLAY, so any other label takes the card path.
     */
    private static final String PAYMENT_CREDIT_CARD = "CreditCard";
    private static final String PAYMENT_AIS = "AIS Number";
    private static final String PAYMENT_GOOGLE_PLAY = "Google Play";
    public final static String DISNEY_LABEL = "DISNEY";
    public final static String PACKAGE_TITLE_PREMIUM_DISNEY = "Premium + Disney";
    public final static String PACKAGE_TITLE_BASIC_DISNEY = "Basic + Disney";
    public static final String KEY_REFERRAL_CODE = "referralCode";
    public static final String KEY_SKU_TYPE = "sku_type";
    public static final String KEY_GOOGLE_PROMOTION = "google_promotion";
    public static final String KEY_PRODUCT_ID = "product_id";
    public static final String KEY_CURRENCY = "Currency";
    public static final String KEY_VALUE_TO_SUM = "valueToSum";
    public static final String PAYMENT_2C2P = "2c2p_payment";
    public static final String PAYMENT_SMART = "smart_payment";
    public static final String SKU_BACK_MONTH = "back.1m";
    public static final String SKU_BACK_YEAR = "back.1y";
    public static final String SKU_FULL_MONTH = "full.1m";
    public static final String SKU_FULL_YEAR = "full.1y";
    public static final String SKU_PREMIUM_MONTH = "prem.1m";
    /**
     * Keys written by newInstance into the fragment arguments and read by onCreate from the saved
     * state bundle.
     */
    public static String KEY_BUNDLE_SKU = "key_bundle_sku";
    public static String KEY_BUNDLE_PACKAGE_ID = "key_bundle_package_id";
    public static String KEY_TYPE = "Type";
    public static String PACKAGE_NAME_PREMIUM = "PREMIUM";
    public static String PACKAGE_NAME_BASIC = "BASIC";
    public static String KEY_VALUE = "Value";
    public static String PACKAGE_TITLE_PREMIUM_DISNEY_TOP_UP = "Premium + Disney(Top up)";
    public static String PACKAGE_TITLE_BASIC_DISNEY_TOP_UP = "Basic + Disney(Top up)";
    /**
     * Values stored in the condition arrays. bindCondition shows a tick for CONDITION_YES, a cross
     * for CONDITION_NO and an unknown icon for CONDITION_UNKNOWN, and it hides the row for any
     * other value, such as CONDITION_NOT_AVAILABLE.
     */
    public static int CONDITION_NO = 0;
    public static int CONDITION_YES = 1;
    public static int CONDITION_UNKNOWN = 2;
    public static int CONDITION_NOT_AVAILABLE = 3;
    /**
     * Set when the billing service connects and cleared when it disconnects. queryBillingPrices
     * returns without a query while this is null, and onDestroy unbinds only when it is set.
     */
    private IInAppBillingService billingService;
    private View rootView;
    private ViewGroup premiumGroup;
    private ViewGroup basicGroup;
    private ViewGroup disneyGroup;
    private ViewGroup disneyTopupFullGroup;
    private ViewGroup disneyTopupPremiumGroup;
    private View disneyComboPremiumView;
    private View disneyComboBasicView;
    private TextView basicComboSavingText;
    private TextView premiumComboSavingText;
    private ViewGroup basicCondition;
    private ViewGroup disneyCondition;
    private ViewGroup premiumCondition;
    private PriceIItemView premiumMonthPrice;
    private PriceIItemView premiumYearPrice;
    private PriceIItemView disneyMonthPrice;
    private PriceIItemView disneyYearPrice;
    private PriceIItemView premiumDisneyMonthPrice;
    private PriceIItemView premiumDisneyYearPrice;
    private PriceIItemView basicDisneyMonthPrice;
    private PriceIItemView basicDisneyYearPrice;
    private PriceIItemView topFullMonthPrice;
    private PriceIItemView topFullYearPrice;
    private PriceIItemView topPremiumMonthPrice;
    private PriceIItemView topPremiumYearPrice;
    private PriceIItemView basicMonthPrice;
    private PriceIItemView basicYearPrice;
    private RadioButton monthButton;
    private RadioButton yearButton;
    /**
     * True after selectMonthly and false after selectYearly. updateSavingText reads it to choose
     * the monthly or yearly SKU pairs. bindViews clicks the year button, so the screen starts on
     * yearly.
     */
    private boolean monthlySelected;
    private WebView webView;
    private LinearLayout disneyRoot;
    private LinearLayout basicRoot;
    private LinearLayout premiumRoot;
    private LinearLayout cancelButton;
    private LinearLayout acceptButton;
    private TextView privacyText;
    private TextView termsText;
    private Dialog paymentDialog;
    /**
     * Started in onStart and stopped in onStop. It runs the payment redirect request, and
     * cancelListener cancels its requests when the loading dialog is cancelled.
     */
    protected CallbackSpiceManager spiceManager = new CallbackSpiceManager(JacksonSpringAndroidSpiceService.class);
    private RequestFactory requestFactory = new RequestFactory();
    /**
     * Backend client for the vendor channel, product price, purchasable plan and dynamic store
     * requests.
     */
    private ApiServiceManager packageService;
    private List<PackageItem> requestList = new ArrayList<>();
    /**
     * Keyed by trimmed SKU, and a null SKU is stored under the empty key. The presence of a key is
     * what adds the CreditCard choice in bindPackageInfo, and each PriceIItemView receives the
     * whole map when a price is bound.
     */
    private Map<String, ProductPriceInfo> packageInfoMap = new HashMap<String, ProductPriceInfo>(); //Product info from Omise or CreditCard
    /**
     * Holds the plan codes whose view setupPackageView made visible; the combo codes are never
     * added. updateSavingsPrice writes nothing while this map is empty, and it looks up views here
     * before writing a saving.
     */
    private Map<String, View> packageViewMap = new HashMap<String, View>();
    /**
     * Bound with BIND_AUTO_CREATE in onStart. A connection made before the store has loaded starts
     * the loading chain through loadPromotionBanner. A reconnect after storeLoaded became true
     * starts nothing, so prices already shown are not fetched again.
     */
    private ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);
            if (!storeLoaded)
                loadPromotionBanner();
        }
    };
    private LoadingDialog loadingDialog;
    /**
     * Registered on MainThreadBus in onStart and unregistered in onStop. Purchases are started
     * with getActivity().startActivityForResult, so their results reach the host activity rather
     * than this fragment. Any ActivityResultEvent posted on the bus while the fragment is started
     * is replayed into onActivityResult here.
     */
    private Object activityResultListener = new Object() {
        @Subscribe
        public void onResult(ActivityResultEvent result) {
            int requestCode = result.getRequestCode();
            int resultCode = result.getResultCode();
            Intent data = result.getData();

            onActivityResult(requestCode, resultCode, data);
        }
    };
    private View unusedView;
    /**
     * Filled in showDynamicStore: each store item's product id is stored under its package id. The
     * price click handlers read the map with the SKU constants and pass the result on as the
     * package id.
     */
    private HashMap<String, String> packageIdBySku = new HashMap<String, String>();
    /**
     * Purchasable plans of a registered user, or null for guests. setupPackageView shows or hides
     * plans according to its tiers.
     */
    private PurchasablePlans userPackageData;
    private ViewGroup unusedGroup;
    /**
     * Last dynamic store reply. When it is set, refreshView redraws from it instead of fetching
     * the store again.
     */
    private DynamicStoreCore storeCore;
    private ProgressBar loadingProgress;
    /**
     * Becomes true once purchaseCounter reaches the size of the store list in bindPriceForSku.
     */
    private boolean storeLoaded;
    /**
     * Set only by setSelectedSku, on the card web-page path. onActivityResult reads both fields
     * for the REQUEST_PURCHASE_WEB analytics. selectedPrice comes from formatPrice, so it holds no
     * commas when Double.valueOf parses it.
     */
    private String selectedSku;
    private String selectedPrice;
    private String unusedText;
    private List<DynamicStoreInfo> storeInfoList;
    private BannerPromotionInfo promotionInfo;
    /**
     * Each array has four slots, in the order book, audio, magazine, news, which is the order
     * bindConditions binds them. updateConditions fills them.
     */
    private int[] bookConditions = new int[4];
    private int[] audioConditions = new int[4];
    private int[] magazineConditions = new int[4];
    private ContentFilter callback;
    /**
     * Billing prices keyed by the id passed to bindPriceForSku. updateSavingText, getCurrency and
     * bindPackageInfo read from it.
     */
    private HashMap<String, PriceStoreInfo> priceStoreMap = new HashMap<String, PriceStoreInfo>();
    private String yearLabel;
    private String monthLabel;
    /**
     * Counts the price replies handled by bindPriceForSku, including ids that match no price view.
     * It is never reset, and bindPriceForSku compares it with storeInfoList.size() for equality
     * only.
     */
    private int purchaseCounter = 0;
    /**
     * Given to the loading dialog in checkoutPackage. Cancelling that dialog cancels every pending
     * request on spiceManager.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            spiceManager.cancelAllRequests();
        }
    };

    /**
     * Creates the ApiServiceManager up front. It is started in onStart and released in onStop.
     */
    public BuyPackageFragment() {
        packageService = new ApiServiceManager();
    }

    /**
     * Stores the SKU and the package id in the fragment arguments under KEY_BUNDLE_SKU and
     * KEY_BUNDLE_PACKAGE_ID.
     */
    public static BuyPackageFragment newInstance(String sku, String packageId) {
        BuyPackageFragment frag = new BuyPackageFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_BUNDLE_SKU, sku);
        bundle.putString(KEY_BUNDLE_PACKAGE_ID, packageId);
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * The ContentFilter is refreshed after a successful purchase in onActivityResult. It may stay
     * null, and that refresh is then skipped.
     */
    public void setCallback(final ContentFilter callback) {
        this.callback = callback;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here means activity results forwarded on the bus reach onActivityResult for
        // as long as the fragment is started.
        MainThreadBus.getInstance().register(activityResultListener);
        trackScreen(getScreenName());
        spiceManager.start(getActivity());
        packageService.start(getActivity());
        // Binds to the Play Store billing service. setPackage limits the intent to
        // com.android.vending, and the connection callback then starts loading the store.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        getActivity().bindService(intent, billingConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        spiceManager.shouldStop();
        packageService.release();
        MainThreadBus.getInstance().unregister(activityResultListener);
        // When HomeActivity reports a language change, the portrait lock set in onCreate is
        // lifted.
        if (HomeActivity.notifyLanguageChanged()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        ImageLoader.getInstance().pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        ImageLoader.getInstance().resume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while billingService is set. After onServiceDisconnected has cleared it, no
        // unbind call is made.
        if (billingService != null) {
            getActivity().unbindService(billingConnection);
        }
    }

    /**
     * Looks up one product's Google Play price on a BackgroundJob thread and hands the result to
     * the UI thread. With promo true, purchaseStoreItem buys the item that was found. Otherwise
     * bindPriceForSku shows the price under productId. The task returns null without querying when
     * the fragment is detached or billing is not bound.
     */
    public void queryBillingPrices(final String sku, final String productId, final boolean promo) {
        BackgroundJob<PriceStoreInfo> task = new BackgroundJob<PriceStoreInfo>();
        task.setTask(new BackgroundJob.BackgroundTask<PriceStoreInfo>() {
            @Override
            public PriceStoreInfo doInBackground() {
                // Subscriptions are queried as subs. A promotion purchase, or the promoted package
                // id, switches the type to inapp, and for the promoted package the promotion's own
                // SKU replaces sku.
                String itemType = "subs";
                Bundle querySkus = new Bundle();
                final ArrayList<String> skuList = new ArrayList<String>();
                // Example: while the promotion is active, promo false with productId equal to
                // promotionInfo.getPackageId() queries promotionInfo.getSku() as inapp.
                if (isPromoActive() && promo) {
                    itemType = "inapp";
                    skuList.add(sku);
                } else if (isPromoPackage(productId)) {
                    itemType = "inapp";
                    skuList.add(promotionInfo.getSku());
                } else {
                    skuList.add(sku);
                }
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                final PriceStoreInfo resultInfo = new PriceStoreInfo();
                resultInfo.setProductId(productId);
                try {
                    // Checked inside the background task because the fragment can detach, or the
                    // service can disconnect, between start() and this point.
                    if (getActivity() == null || !isAdded() || billingService == null) {
                        return null;
                    }
                    // Calls version 3 of the billing API. RESPONSE_CODE 0 is success; any other
                    // code returns resultInfo with no price set.
                    Bundle skuDetails = billingService.getSkuDetails(3, "com.example.app", itemType, querySkus);
                    int response = skuDetails.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        ArrayList<String> responseList
                                = skuDetails.getStringArrayList("DETAILS_LIST");
                        if (responseList != null) {
                            // Each JSON entry in the reply overwrites the same resultInfo and
                            // posts its own UI update. With one SKU in the list there is one
                            // update.
                            for (String thisResponse : responseList) {
                                JSONObject object = new JSONObject(thisResponse);
                                String skuW = object.optString("productId", "");
                                String priceW = object.optString("price_amount_micros", "");
                                String priceCurrencyCode = object.optString("price_currency_code", "");
                                // Google reports prices in micros
                                double price = Double.parseDouble(priceW) / 1000000.0;
                                AppLog.Logger.log("ice.package", "sku: " + sku + " price: " + price);
                                // Example: a price_amount_micros of 99000000 becomes 99.0. The
                                // display text is the plain double string 99.0, not a formatted
                                // price.
                                resultInfo.setSkuFromGoogle(skuW);
                                resultInfo.setPrice(price);
                                resultInfo.setPriceCurrency(priceCurrencyCode);
                                resultInfo.setPriceDisplayText(price + "");
                                // The UI update is skipped when the fragment detached during the
                                // query.
                                if (getActivity() != null && isAdded()) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (promo)
                                                purchaseStoreItem(resultInfo);
                                            else
                                                bindPriceForSku(resultInfo, productId);
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    // JSON and remote errors are only printed. resultInfo is still returned,
                    // holding whatever fields were set before the failure.
                    ex.printStackTrace();
                }
                return resultInfo;
            }
        });
        task.start();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Locks the screen to sensor portrait before super.onCreate. onStop lifts the lock only
        // when the language has changed.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        super.onCreate(savedInstanceState);
        // After re-creation, a purchase resumes at once when the saved state holds both a SKU and
        // a package id. If either is missing, nothing happens.
        if (savedInstanceState != null) {
            final String sku = savedInstanceState.getString(KEY_BUNDLE_SKU);
            final String packageId = savedInstanceState.getString(KEY_BUNDLE_PACKAGE_ID);
            if (!TextUtils.isEmpty(sku) && !TextUtils.isEmpty(packageId)) {
                startPurchase(sku, packageId);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base dialog builds its own container view, which is what this method returns;
        // setContentLayout places the inflated me_upgrade layout into it. The month and year
        // labels are read here because bindPriceForSku passes them to each price view.
        View mainView = super.onCreateView(inflater, container, savedInstanceState);
        monthLabel = getActivity().getResources().getString(R.string.month);
        yearLabel = getActivity().getResources().getString(R.string.year);
        rootView = inflater.inflate(R.layout.me_upgrade, container, false);
        bindViews();
        setContentLayout(rootView);
        return mainView;
    }

    /**
     * Runs a promo query: when the price arrives, purchaseStoreItem launches billing instead of
     * showing the price.
     */
    private void startPurchase(final String sku, final String productId) {
        queryBillingPrices(sku, productId, true);
    }

    /**
     * Passes the SKU that Google returned as the buying id, the fragment's product id as the SKU,
     * and the price as text, for example 99.0.
     */
    private void purchaseStoreItem(PriceStoreInfo info) {
        startInAppBilling(info.getSkuFromGoogle(), info.getProductId(), String.valueOf(info.getPrice()));
    }

    /**
     * Fetches product prices and, on a reply with data, continues with loadPaymentMethod. A
     * failure or an empty reply ends the chain here.
     */
    private void loadStorePrices() {
        packageService.getSpiceManager().execute(requestFactory.createProductPricesRequest(), new ResponseCallback<ProductPriceResponse>() {

            @Override
            public void onSuccess(ProductPriceResponse result) {
                if (result != null && result.getData() != null) {
                    ProductPriceList priceList = result.getData();
                    Map<String, ProductPriceInfo> priceMap = new HashMap<String, ProductPriceInfo>();
                    for (ProductPriceInfo info : priceList.getItems()) {
                        String key = info.getSku() != null ? info.getSku() : "";
                        priceMap.put(key.trim(), info);
                    }
                    loadPaymentMethod();
                }
            }

            @Override
            public void onFailure(ServiceError error) {

            }
        });
    }

    /**
     * Shows the spinner, asks which payment vendor is set for the app id, and branches on the
     * code. pymt-omise loads vendor products, pymt-2c2p loads card products, and any other code
     * stops the chain without loading plans or the store. A failed request skips product prices
     * and goes straight to loadUserPackage, so the chooser then offers only Google Play.
     */
    private void loadPaymentMethod() {
        loadingProgress.setVisibility(View.VISIBLE);
        packageService.requestFeedItem(AppConfig.getInstance().getMeId(), new ResponseCallback<VendorChannelResponse>() {

            @Override
            public void onSuccess(VendorChannelResponse result) {
                if (result.getData().getCode().equals("pymt-omise")) {
                    loadOmisePackages();
                } else if (result.getData().getCode().equals("pymt-2c2p")) {
                    loadCreditCardPackages();
                }
            }

            @Override
            public void onFailure(ServiceError error) {
                loadUserPackage();
            }
        });
    }

    /**
     * Fills packageInfoMap with card products keyed by trimmed SKU, then continues to
     * loadUserPackage. A failure also continues, but a success with null data stops the chain.
     */
    private void loadCreditCardPackages() {
        packageService.getSpiceManager().execute(requestFactory.createCreditCardProductsRequest(), new ResponseCallback<ProductPriceResponse>() {
            @Override
            public void onSuccess(ProductPriceResponse result) {
                if (result != null && result.getData() != null) {
                    ProductPriceList priceList = result.getData();
                    for (ProductPriceInfo info : priceList.getItems()) {
                        String key = info.getSku() != null ? info.getSku() : "";
                        packageInfoMap.put(key.trim(), info);
                    }
                    loadUserPackage();
                }
            }

            @Override
            public void onFailure(ServiceError error) {
                loadUserPackage();
            }
        });
    }

    /**
     * Works like loadCreditCardPackages, except that the request is built for the app id from
     * AppConfig. Entries with the same trimmed SKU overwrite each other.
     */
    private void loadOmisePackages() {
        packageService.getSpiceManager().execute(requestFactory.createOmiseProductsRequest(AppConfig.getInstance().getMeId()), new ResponseCallback<ProductPriceResponse>() {
            @Override
            public void onSuccess(ProductPriceResponse result) {
                if (result != null && result.getData() != null) {
                    ProductPriceList priceList = result.getData();
                    for (ProductPriceInfo info : priceList.getItems()) {
                        String key = info.getSku() != null ? info.getSku() : "";
                        packageInfoMap.put(key.trim(), info);
                    }
                    loadUserPackage();
                }
            }

            @Override
            public void onFailure(ServiceError error) {
                loadUserPackage();
            }
        });
    }

    /**
     * For each store entry, sets up the matching plan view, stores the product id under the
     * package id, and starts a billing price query whose reply is shown under the package id. The
     * spinner is hidden at once, before any price reply arrives. Null data or a null list leaves
     * every plan view as it was.
     */
    private void showDynamicStore(DynamicStoreCore storeCore) {
        if (storeCore.getData() != null) {
            storeInfoList = storeCore.getData().getList();
            if (storeInfoList != null) {
                for (DynamicStoreInfo info : storeInfoList) {
                    String packageId = info.getPackageId();
                    setupPackageView(info.getPackagePlanCode());
                    String sku = info.getProductId();
                    packageIdBySku.put(packageId, sku);
                    queryBillingPrices(sku, packageId, false);
                }
            }
        }
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Decides the visibility of one plan code. The combo codes dsny-prem and dsny-full are always
     * shown and never added to packageViewMap. For other codes with no user plan data, guests do
     * not see codes containing top. With plan data, missing tiers or a code absent from the tiers
     * shows the view, and a tier entry decides through getVisible. A code with no view is ignored.
     */
    private void setupPackageView(String planCode) {
        if (planCode != null) {
            View foundView = findPackageView(planCode);
            if (foundView != null) {
                if (planCode.equals(PACKAGE_DISNEY_PREMIUM) || planCode.equals(PACKAGE_DISNEY_FULL)) {
                    foundView.setVisibility(View.VISIBLE);
                } else {
                    if (userPackageData == null) {
                        // Example: a guest gets dsny-topf hidden, while full stays visible.
                        if (!UserManager.getInstance().getSession().isRegistered() && planCode.contains("top")) {
                            foundView.setVisibility(View.GONE);
                        } else {
                            foundView.setVisibility(View.VISIBLE);
                            // The shared container is revealed only on this branch and on the
                            // visible tier branch. The branches for missing tiers or a missing
                            // entry show the view without touching disneyRoot.
                            showDisneyContainer(foundView);
                            packageViewMap.put(planCode, foundView);
                        }
                    } else {
                        PurchaseTiers tiers = userPackageData.getTiers();
                        if (tiers == null) {
                            //No package data avaliable.
                            foundView.setVisibility(View.VISIBLE);
                            packageViewMap.put(planCode, foundView);
                        } else {
                            PurchaseVisibility pv = tiers.getByKey(planCode);
                            if (pv == null) {
                                foundView.setVisibility(View.VISIBLE);
                                packageViewMap.put(planCode, foundView);
                            } else {
                                if (pv.getVisible()) {
                                    foundView.setVisibility(View.VISIBLE);
                                    showDisneyContainer(foundView);
                                    packageViewMap.put(planCode, foundView);
                                } else {
                                    foundView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows disneyRoot when the view is disneyGroup or one of the two top-up groups. Other views,
     * such as basicRoot, leave it as it was.
     */
    private void showDisneyContainer(View foundView) {
        if (foundView.equals(disneyGroup) || foundView.equals(disneyTopupPremiumGroup) || foundView.equals(disneyTopupFullGroup)) {
            disneyRoot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns null for any plan code not listed here, including PACKAGE_BACK. full and prem map to
     * whole root layouts, while the dsny codes map to groups or combo views.
     */
    private View findPackageView(String planCode) {
        View mainView = null;
        if (planCode.equals(PACKAGE_FULL)) {
            mainView = basicRoot;
        } else if (planCode.equals(PACKAGE_PREMIUM)) {
            mainView = premiumRoot;
        } else if (planCode.equals(PACKAGE_DISNEY)) {
            mainView = disneyGroup;
        } else if (planCode.equals(PACKAGE_DISNEY_FULL)) {
            mainView = disneyComboBasicView;
        } else if (planCode.equals(PACKAGE_DISNEY_PREMIUM)) {
            mainView = disneyComboPremiumView;
        } else if (planCode.equals(PACKAGE_DISNEY_TOP_FULL)) {
            mainView = disneyTopupFullGroup;
        } else if (planCode.equals(PACKAGE_DISNEY_TOP_PREMIUM)) {
            mainView = disneyTopupPremiumGroup;
        }
        return mainView;
    }

    /**
     * Also queued as the pending catalog action, so a later catalog load computes the arrays
     * again.
     */
    private void resetConditions() {
        updateConditions(STATE_UNSET);
    }

    /**
     * Starts each array from fixed defaults, then marks as not available the slots whose catalog
     * is missing. No book catalog affects slot 0, no audio catalog slot 1, and no magazine catalog
     * slots 2 and 3 together. Example: a catalog with books and audio but no magazines leaves
     * magazineConditions as yes, yes, not available, not available.
     */
    private void updateConditions(int state) {
        bookConditions[0] = CONDITION_NO;
        bookConditions[1] = CONDITION_NO;
        bookConditions[2] = CONDITION_NO;
        bookConditions[3] = CONDITION_NO;

        audioConditions[0] = CONDITION_NO;
        audioConditions[1] = CONDITION_NO;
        audioConditions[2] = CONDITION_YES;
        audioConditions[3] = CONDITION_NO;

        magazineConditions[0] = CONDITION_YES;
        magazineConditions[1] = CONDITION_YES;
        magazineConditions[2] = CONDITION_YES;
        magazineConditions[3] = CONDITION_YES;

        // The current catalog may not be loaded yet; until it is, the arrays keep the default
        // values set above.
        CatalogInfo info = CatalogHolder.getInstance().getCurrentCatalog();
        if (info == null) {
            // Retry once the catalog is available
            Runnable run = new Runnable() {

                @Override
                public void run() {
                    resetConditions();
                }
            };
            CatalogHolder.getInstance().setPendingAction(run);
        } else {
            if (info.getCatalogBook() == null) {
                bookConditions[0] = CONDITION_NOT_AVAILABLE;
                audioConditions[0] = CONDITION_NOT_AVAILABLE;
                magazineConditions[0] = CONDITION_NOT_AVAILABLE;
            }
            if (info.getCatalogAudio() == null) {
                bookConditions[1] = CONDITION_NOT_AVAILABLE;
                audioConditions[1] = CONDITION_NOT_AVAILABLE;
                magazineConditions[1] = CONDITION_NOT_AVAILABLE;
            }
            if (info.getCatalogMagazine() == null) {
                bookConditions[2] = CONDITION_NOT_AVAILABLE;
                audioConditions[2] = CONDITION_NOT_AVAILABLE;
                magazineConditions[2] = CONDITION_NOT_AVAILABLE;

                bookConditions[3] = CONDITION_NOT_AVAILABLE;
                audioConditions[3] = CONDITION_NOT_AVAILABLE;
                magazineConditions[3] = CONDITION_NOT_AVAILABLE;
            }
            if (info.getCatalogDisneyBooks() == null && bookConditions.length > 4) {
                bookConditions[4] = CONDITION_NOT_AVAILABLE;
                audioConditions[4] = CONDITION_NOT_AVAILABLE;
                magazineConditions[4] = CONDITION_NOT_AVAILABLE;
            }
        }
    }

    /**
     * Records the reply in priceStoreMap, then binds it to the one PriceIItemView whose SKU
     * constant equals productId. Yearly SKUs first update the per-month figure through
     * updateSavingsPrice. An id that matches no constant is stored and counted but shown nowhere.
     */
    private void bindPriceForSku(PriceStoreInfo info, String productId) {
        priceStoreMap.put(productId, info);
        if (productId.equals(SKU_PREMIUM_MONTH)) {
            premiumMonthPrice.bindPrice(info, SKU_PREMIUM_MONTH, monthLabel, packageInfoMap);
        } else if (productId.equals(SKU_FULL_MONTH)) {
            basicMonthPrice.bindPrice(info, SKU_FULL_MONTH, monthLabel, packageInfoMap);
        } else if (productId.equals(SKU_PREMIUM_YEAR)) {
            updateSavingsPrice(info, SKU_PREMIUM_YEAR);
            premiumYearPrice.bindPrice(info, SKU_PREMIUM_YEAR, yearLabel, packageInfoMap);
        } else if (productId.equals(SKU_FULL_YEAR)) {
            updateSavingsPrice(info, SKU_FULL_YEAR);
            basicYearPrice.bindPrice(info, SKU_FULL_YEAR, yearLabel, packageInfoMap);
        } else if (productId.equals(SKU_DISNEY_MONTH)) {
            disneyMonthPrice.bindPrice(info, SKU_DISNEY_MONTH, monthLabel, packageInfoMap);
        } else if (productId.equals(SKU_DISNEY_YEAR)) {
            updateSavingsPrice(info, SKU_DISNEY_YEAR);
            disneyYearPrice.bindPrice(info, SKU_DISNEY_YEAR, yearLabel, packageInfoMap);
        } else if (productId.equals(SKU_DISNEY_PREMIUM_MONTH)) {
            premiumDisneyMonthPrice.bindPrice(info, SKU_DISNEY_PREMIUM_MONTH, monthLabel, packageInfoMap);
        } else if (productId.equals(SKU_DISNEY_PREMIUM_YEAR)) {
            updateSavingsPrice(info, SKU_DISNEY_PREMIUM_YEAR);
            premiumDisneyYearPrice.bindPrice(info, SKU_DISNEY_PREMIUM_YEAR, yearLabel, packageInfoMap);
        } else if (productId.equals(SKU_DISNEY_FULL_MONTH)) {
            basicDisneyMonthPrice.bindPrice(info, SKU_DISNEY_FULL_MONTH, monthLabel, packageInfoMap);
        } else if (productId.equals(SKU_DISNEY_FULL_YEAR)) {
            updateSavingsPrice(info, SKU_DISNEY_FULL_YEAR);
            basicDisneyYearPrice.bindPrice(info, SKU_DISNEY_FULL_YEAR, yearLabel, packageInfoMap);
        } else if (productId.equals(SKU_DISNEY_TOP_PREMIUM_MONTH)) {
            topPremiumMonthPrice.bindPrice(info, SKU_DISNEY_TOP_PREMIUM_MONTH, monthLabel, packageInfoMap);
        } else if (productId.equals(SKU_DISNEY_TOP_PREMIUM_YEAR)) {
            updateSavingsPrice(info, SKU_DISNEY_TOP_PREMIUM_YEAR);
            topPremiumYearPrice.bindPrice(info, SKU_DISNEY_TOP_PREMIUM_YEAR, yearLabel, packageInfoMap);
        } else if (productId.equals(SKU_DISNEY_TOP_FULL_MONTH)) {
            topFullMonthPrice.bindPrice(info, SKU_DISNEY_TOP_FULL_MONTH, monthLabel, packageInfoMap);
        } else if (productId.equals(SKU_DISNEY_TOP_FULL_YEAR)) {
            updateSavingsPrice(info, SKU_DISNEY_TOP_FULL_YEAR);
            topFullYearPrice.bindPrice(info, SKU_DISNEY_TOP_FULL_YEAR, yearLabel, packageInfoMap);
        }
        // Once every store item has a price, the store is considered loaded
        purchaseCounter++;
        // Equality makes this fire once, when the count reaches the list size. Example: with 6
        // store entries, the sixth reply sets storeLoaded and refreshes the combo saving texts.
        if (purchaseCounter == storeInfoList.size()) {
            storeLoaded = true;
            updateSavingText();
        }
    }

    /**
     * Fetches the store list and shows it. It then scans the list and sets AppConfig's pending
     * flag when any package id contains dsny. The loop stops as soon as the flag is set and does
     * not run at all if the flag was already set. On failure, the spinner is hidden and the
     * message is logged.
     */
    private void loadDynamicStore() {
        packageService.requestDynamicStore2(new ResponseCallback<DynamicStoreCore>() {

            @Override
            public void onSuccess(DynamicStoreCore storeCore) {
                loadingProgress.setVisibility(View.GONE);
                BuyPackageFragment.this.storeCore = storeCore;
                showDynamicStore(storeCore);
                for(int i = 0 ; i < storeCore.getData().getList().size() && !AppConfig.getInstance().isPending(); i++){
                    if(storeCore.getData().getList().get(i).getPackageId().contains("dsny")){
                        AppConfig.getInstance().setPending(true);
                    }
                }
            }

            @Override
            public void onFailure(ServiceError error) {
                loadingProgress.setVisibility(View.GONE);
                AppLog.Logger.log("test", error.getMessage());
            }

        });
    }

    /**
     * Guests skip the plan request and go straight to the store, leaving userPackageData null.
     * Registered users first fetch their purchasable plans with their token, so setupPackageView
     * can apply the tiers. If that request fails, a toast is shown and the store is not loaded.
     */
    private void loadUserPackage() {
        if (!UserManager.getInstance().getSession().isRegistered()) {
            loadDynamicStore();
        } else {

            com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = UserManager.getInstance().getApi().getCatalogApi().requestPurchaseablePlan(UserManager.getInstance().getSession().getUser().getToken());
            packageService.getSpiceManager().execute(request, new ResponseCallback<PurchasablePlansCore>() {

                @Override
                public void onSuccess(PurchasablePlansCore result) {
                    userPackageData = result.getData();
                    loadDynamicStore();
                }

                @Override
                public void onFailure(ServiceError error) {
                    Toast.makeText(getActivity(), "service has been problem , please try agian later", Toast.LENGTH_SHORT).show();

                }
            });
        }
    }

    /**
     * Fetches promotion.json from the store service base URL, or from a fixed fallback host when
     * none is set, and parses its data object into promotionInfo. Whether or not the fetch
     * succeeds, the banner page is loaded on the UI thread and the chain continues with
     * loadPaymentMethod. A non-2xx reply or bad JSON leaves promotionInfo unchanged.
     */
    private void loadPromotionBanner() {
        // The store service setting names the promotion host when it is set.
        String storeUrl = ServiceUrls.getStoreServiceUrl();
        String url = (TextUtils.isEmpty(storeUrl) ? "https://static.example/" : storeUrl) + "promotions/promotion.json";
        // OkHttp callbacks run off the main thread, which is why the web view load is posted with
        // runOnUiThread.
        OkHttpClient client = new OkHttpClient();
        Request dummyData = new Request.Builder().url(url).build();
        client.newCall(dummyData).
                enqueue(new Callback() {

                    @Override
                    public void onFailure(Request request, IOException e) {
                        // getActivity() is null once the fragment is detached. The banner load is
                        // then skipped, but loadPaymentMethod is still called.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl(getPromoUrl());
                                }
                            });
                        }
                        loadPaymentMethod(); //Continue to next step
                    }

                    @Override
                    public void onResponse(Response response) throws IOException {
                        if (response.isSuccessful()) {
                            try {
                                JSONObject obj = new JSONObject(response.body().string());
                                JSONObject dataObj = obj.getJSONObject("data");
                                promotionInfo = new BannerPromotionInfo(dataObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl(getPromoUrl());
                                }
                            });
                        }
                        loadPaymentMethod(); //Continue to next step
                    }
                });
    }

    /**
     * Returns true when the orientation that AppUtils reports for the current locale state is
     * portrait or reverse portrait. Banner sizing and the promo page variant both follow this
     * result, not the device type.
     */
    private boolean isTabletLayout() {
        final int type = AppUtils.getScreenOrientation(HomeActivity.checkLocaleChange());
        return type == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || type == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void bindViews() {
        disneyRoot = (LinearLayout) rootView.findViewById(R.id.group_root_disney);
        basicRoot = (LinearLayout) rootView.findViewById(R.id.group_root_basic);
        premiumRoot = (LinearLayout) rootView.findViewById(R.id.group_root_premium);
        loadingProgress = (ProgressBar) rootView.findViewById(R.id.loading_main);
        premiumGroup = (ViewGroup) rootView.findViewById(R.id.group_premium);
        basicGroup = (ViewGroup) rootView.findViewById(R.id.group_basic);
        disneyGroup = (ViewGroup) rootView.findViewById(R.id.group_disney);
        disneyTopupFullGroup = (ViewGroup) rootView.findViewById(R.id.group_disney_topup_f);
        disneyTopupPremiumGroup = (ViewGroup) rootView.findViewById(R.id.group_disney_topup_p);
        disneyComboPremiumView = rootView.findViewById(R.id.group_disney_combo_premium);
        disneyComboBasicView = rootView.findViewById(R.id.group_disney_combo_basic);
        basicComboSavingText = (TextView) disneyComboBasicView.findViewById(R.id.price_combo_saving);
        premiumComboSavingText = (TextView) disneyComboPremiumView.findViewById(R.id.price_combo_saving);

        resetConditions();
        disneyRoot.setVisibility(View.GONE);
        basicRoot.setVisibility(View.GONE);
        premiumRoot.setVisibility(View.GONE);
        disneyComboPremiumView.setVisibility(View.GONE);
        disneyComboBasicView.setVisibility(View.GONE);

        basicCondition = (ViewGroup) rootView.findViewById(R.id.group_basic_condition);
        disneyCondition = (ViewGroup) rootView.findViewById(R.id.group_disney_condition);
        premiumCondition = (ViewGroup) rootView.findViewById(R.id.group_premium_condition);

        bindConditions(bookConditions, disneyCondition);
        bindConditions(audioConditions, basicCondition);
        bindConditions(magazineConditions, premiumCondition);

        setupDisneyView(disneyGroup);
        setupPremiumView(premiumGroup);
        setupBasicView(basicGroup);

        setupPremiumDisneyView(disneyComboPremiumView);
        setupBasicDisneyView(disneyComboBasicView);

        setupTopPremiumView(disneyTopupPremiumGroup);
        setupTopFullView(disneyTopupFullGroup);

        //Watch url
        webView = (WebView) rootView.findViewById(R.id.webView);
        // The banner page runs with JavaScript enabled and in overview mode, so it is zoomed out
        // to fit the view's width.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Keep the banner at a 1536:553 aspect ratio
                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Example for the true branch: a view 1080 pixels wide gets 553 * 1080 / 1536 =
                // 388 pixels of height after integer division. A width of 0 gives 0, which falls
                // back to 1536.
                if (isTabletLayout()) {
                    params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    int height = 553 * view.getWidth() / 1536;
                    if (height <= 0)
                        height = 1536; //Set default
                    params.height = height;
                } else {
                    // Otherwise the height fills the parent and the width follows it. A view 768
                    // pixels tall gets 553 * 768 / 1536 = 276 pixels, and a height of 0 falls back
                    // to 553.
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    int width = 553 * view.getHeight() / 1536;
                    if (width <= 0)
                        width = 553; //Set default
                    params.width = width;
                }
                view.setLayoutParams(params);
            }

            // Every navigation is handed to SchemeUrlHandler and true is returned, so the web view
            // never follows a link by itself. An empty URL is dropped with no action.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url)) {
                    if (UserManager.getInstance().getSession().isRegistered()) {
                        // The user id and access token are appended only for https URLs on the
                        // promotion page's own host, so links to other hosts carry neither.
                        if (isPromoHostUrl(url)) {
                            url += "?userid=" + UserManager.getInstance().getSession().getUser().getToken().getUserId();
                            url += "&accesstoken=" + UserManager.getInstance().getSession().getUser().getToken().getAccessToken();
                        }
                    }
                    AnalyticsApplication application = (AnalyticsApplication) AppConfig.getInstance().getAppContext();
                    application.trackEvent("buy-package-banner", "link", url);
                    new SchemeUrlHandler(packageService, getActivity(), url, new PromotionCallback() {
                        // Called by SchemeUrlHandler for a promotion link. A registered user, with
                        // an active promotion and non-empty sku and packageId, goes straight to a
                        // promo price query, which launches billing. The other cases show a toast
                        // or the login dialog. Every branch clears SchemeUrlHandler.lastSection.
                        @Override
                        public void onPromotion(String sku, String packageId) {
                            if(UserManager.getInstance().getSession().isRegistered()) {
                                if(promotionInfo != null && promotionInfo.isPromoActive()) {
                                    if(!TextUtils.isEmpty(sku)) {
                                        if(!TextUtils.isEmpty(packageId)) {
                                            queryBillingPrices(sku, packageId, true);
                                            SchemeUrlHandler.lastSection = "";
                                        } else {
                                            Toast.makeText(getActivity(), "packageId is empty", Toast.LENGTH_SHORT).show();
                                            SchemeUrlHandler.lastSection = "";
                                        }
                                    } else {
                                        Toast.makeText(getActivity(), "sku is empty", Toast.LENGTH_SHORT).show();
                                        SchemeUrlHandler.lastSection = "";
                                    }
                                } else {
                                    Toast.makeText(getActivity(), "This promotion is not available.", Toast.LENGTH_SHORT).show();
                                    SchemeUrlHandler.lastSection = "";
                                }
                            } else {
                                DrawerManager.getInstance().getDrawerListener().showLoginDialog();
                                SchemeUrlHandler.lastSection = "";
                            }
                        }
                    });
                }
                return true;
            }

        });
        monthButton = (RadioButton) rootView.findViewById(R.id.btn_month);
        yearButton = (RadioButton) rootView.findViewById(R.id.btn_year);
        monthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMonthly();
            }
        });
        yearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectYearly();
            }
        });
        // Clicking the year button here makes yearly the first choice and runs its click handler,
        // so the month rows start hidden.
        yearButton.performClick();
    }

    /**
     * Shows the month row and hides the year row in each of the seven price groups, then computes
     * the combo saving texts again from monthly prices.
     */
    private void selectMonthly() {
        monthlySelected = true;
        basicMonthPrice.setVisibility(View.VISIBLE);
        premiumMonthPrice.setVisibility(View.VISIBLE);
        topPremiumMonthPrice.setVisibility(View.VISIBLE);
        topFullMonthPrice.setVisibility(View.VISIBLE);
        disneyMonthPrice.setVisibility(View.VISIBLE);

        basicDisneyMonthPrice.setVisibility(View.VISIBLE);
        premiumDisneyMonthPrice.setVisibility(View.VISIBLE);

        basicYearPrice.setVisibility(View.GONE);
        premiumYearPrice.setVisibility(View.GONE);
        disneyYearPrice.setVisibility(View.GONE);
        topFullYearPrice.setVisibility(View.GONE);
        topPremiumYearPrice.setVisibility(View.GONE);

        basicDisneyYearPrice.setVisibility(View.GONE);
        premiumDisneyYearPrice.setVisibility(View.GONE);
        updateSavingText();
    }

    /**
     * Does the reverse of selectMonthly: year rows are shown, month rows are hidden, and the
     * saving texts are computed again from yearly prices.
     */
    private void selectYearly() {
        monthlySelected = false;
        basicYearPrice.setVisibility(View.VISIBLE);
        premiumYearPrice.setVisibility(View.VISIBLE);
        topPremiumYearPrice.setVisibility(View.VISIBLE);
        topFullYearPrice.setVisibility(View.VISIBLE);
        disneyYearPrice.setVisibility(View.VISIBLE);

        basicDisneyYearPrice.setVisibility(View.VISIBLE);
        premiumDisneyYearPrice.setVisibility(View.VISIBLE);

        basicMonthPrice.setVisibility(View.GONE);
        premiumMonthPrice.setVisibility(View.GONE);
        disneyMonthPrice.setVisibility(View.GONE);
        topFullMonthPrice.setVisibility(View.GONE);
        topPremiumMonthPrice.setVisibility(View.GONE);

        basicDisneyMonthPrice.setVisibility(View.GONE);
        premiumDisneyMonthPrice.setVisibility(View.GONE);
        updateSavingText();
    }

    /**
     * Matches https URLs whose host equals the host of getPromoUrl, ignoring case. The h or v
     * suffix does not change the host, so both variants match, while the same host over http
     * returns false.
     */
    private boolean isPromoHostUrl(String url) {
        Uri uri = Uri.parse(url);
        String promoHost = Uri.parse(getPromoUrl()).getHost();
        return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null
                && uri.getHost().equalsIgnoreCase(promoHost);
    }

    /**
     * The page path ends in h when isTabletLayout is true and in v otherwise.
     */
    private String getPromoUrl() {
        String url = "https://store.example/external/package/";
        if (isTabletLayout())
            url += "h";
        else
            url += "v";
        return url;
    }

    /**
     * Binds the premium card. It finds the month and year rows, picks a description from which
     * catalogs exist, and colours the title. Each row opens the payment chooser for its SKU, or
     * the login dialog for guests. With no current catalog a toast is shown and the most limited
     * description is used.
     */
    private void setupPremiumView(View mainView) {
        int backColor = Color.rgb(245, 245, 245);
        mainView.setBackgroundColor(backColor);
        premiumMonthPrice = (PriceIItemView) mainView.findViewById(R.id.layout_upgrade_price_item_month);
        premiumYearPrice = (PriceIItemView) mainView.findViewById(R.id.layout_upgrade_price_item_year);
        CatalogInfo cInfo = CatalogHolder.getInstance().getCurrentCatalog();
        if (cInfo == null)
            Toast.makeText(getActivity(), "Data not available please try again later.", Toast.LENGTH_SHORT).show();
        CatalogAudioInfo audioInfo = cInfo != null ? cInfo.getCatalogAudio() : null;
        CatalogBookInfo bookInfo = cInfo != null ? cInfo.getCatalogBook() : null;
        // Both book and audio catalogs give the full access text, only books or only audio give
        // the matching partial text, and neither gives the magazine and news text.
        String desc = bookInfo != null && audioInfo != null ? getResources().getString(R.string.Full_access_to_our_library) :
                bookInfo != null ? getResources().getString(R.string.Access_only_book_mag_news) : audioInfo != null ? getResources().getString(R.string.Access_only_audioBook_mag_news) :
                        getResources().getString(R.string.Access_only_mag_news);
        bindPackageHeader(mainView, PACKAGE_NAME_PREMIUM, desc);

        int bgColor = getResources().getColor(R.color.title_premium);
        LinearLayout titleGroup = (LinearLayout) mainView.findViewById(R.id.package_title);
        LinearLayout LLtitleGroup = (LinearLayout) mainView.findViewById(R.id.package_title_bg);

        titleGroup.setVisibility(View.VISIBLE);
        LLtitleGroup.setBackgroundColor(bgColor);
        premiumMonthPrice.getRootGroup().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserManager.getInstance().getSession().isRegistered()) {
                    DrawerManager.getInstance().getDrawerListener().showLoginDialog();
                } else {
                    // The price text shown on the row is passed on. getPriceText turns a row with
                    // no price yet into 0.
                    bindPackageInfo(SKU_PREMIUM_MONTH, packageIdBySku.get(SKU_PREMIUM_MONTH), getPriceText(premiumMonthPrice).toString());
                }
            }
        });


        premiumYearPrice.getRootGroup().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserManager.getInstance().getSession().isRegistered()) {
                    DrawerManager.getInstance().getDrawerListener().showLoginDialog();
                } else {
                    bindPackageInfo(SKU_PREMIUM_YEAR, packageIdBySku.get(SKU_PREMIUM_YEAR), getPriceText(premiumYearPrice).toString());
                }
            }
        });

    }

    /**
     * Shows a yearly price as a per-month amount in the price_condition text of the matching
     * condition group, but only for plans recorded in packageViewMap. The amount is price / 12
     * with grouping and at most two decimals: 1188 becomes 99, 1000 becomes 83.33 and 12000
     * becomes 1,000, each followed by the currency code.
     */
    public void updateSavingsPrice(PriceStoreInfo info, String sku) {

        // Returns without any change while no plan view has been recorded.
        if (packageViewMap.size() != 0) {

            // Yearly price shown as a monthly amount
            DecimalFormat df = new DecimalFormat("#,###.##");
            String price = df.format(info.getPrice() / 12);


            if (sku.equals(SKU_FULL_YEAR)) {
                View v = packageViewMap.get(PACKAGE_FULL);
                if (v != null) {
                    // The basic text is written only when the view recorded for full is basicRoot,
                    // which is the view findPackageView gives for full.
                    if (v.equals(basicRoot)) {

                        TextView termsCondition = (TextView) basicCondition.findViewById(R.id.price_condition);

                        String saving = price + " " + info.getPriceCurrency();
                        termsCondition.setText(saving);
                        termsCondition.setTextColor(getResources().getColor(R.color.title_basic));

                    }
                }
            } else if (sku.equals(SKU_PREMIUM_YEAR)) {
                View v = packageViewMap.get(PACKAGE_PREMIUM);
                if (v != null) {
                    if (v.equals(premiumRoot)) {


                        TextView termsCondition = (TextView) premiumCondition.findViewById(R.id.price_condition);

                        String saving = price + " " + info.getPriceCurrency();
                        termsCondition.setText(saving);
                        termsCondition.setTextColor(getResources().getColor(R.color.title_premium));

                    }
                }
            } else if (sku.contains(PACKAGE_DISNEY)) {

                // Every SKU containing dsny writes to the single disneyCondition text, so the last
                // yearly dsny reply decides what it shows. The combo SKUs dsny-prem.1y and
                // dsny-full.1y match none of the branches below and change nothing.
                TextView termsCondition = (TextView) disneyCondition.findViewById(R.id.price_condition);


                if (sku.equals(SKU_DISNEY_YEAR)) {
                    View v = packageViewMap.get(PACKAGE_DISNEY);
                    if (v != null) {


                        String saving = price + " " + info.getPriceCurrency();
                        termsCondition.setText(saving);


                    }
                } else if (sku.equals(SKU_DISNEY_TOP_FULL_YEAR)) {

                    View v = packageViewMap.get(PACKAGE_DISNEY_TOP_FULL);
                    if (v != null) {


                        String saving = price + " " + info.getPriceCurrency();
                        termsCondition.setText(saving);


                    }
                } else if (sku.equals(SKU_DISNEY_TOP_PREMIUM_YEAR)) {

                    View v = packageViewMap.get(PACKAGE_DISNEY_TOP_PREMIUM);
                    if (v != null) {

                        String saving = price + " " + info.getPriceCurrency();
                        termsCondition.setText(saving);


                    }
                }

            }

        }
    }

    /**
     * Writes the price difference between each combo plan and its base plan for the selected
     * period: premium combo minus premium, and basic combo minus full. Example: 149.0 minus 99.0
     * shows 50.0, followed by the combo's currency, as plain double text. The basic text is
     * updated only when the premium pair is present too.
     */
    private void updateSavingText() {
        // Does nothing before any billing price has arrived. selectMonthly and selectYearly call
        // this early, and bindPriceForSku calls it again once all prices are in.
        if (priceStoreMap.size() != 0) {
            if (monthlySelected) {
                PriceStoreInfo premDisney = priceStoreMap.get(SKU_DISNEY_PREMIUM_MONTH);
                PriceStoreInfo premFull = priceStoreMap.get(SKU_PREMIUM_MONTH);
                if (premDisney != null && premFull != null) {
                    double diff = premDisney.getPrice() - premFull.getPrice();
                    String saving = "" + diff;
                    premiumComboSavingText.setText(saving + " " + premDisney.getPriceCurrency());
                    PriceStoreInfo basicDisney = priceStoreMap.get(SKU_DISNEY_FULL_MONTH);
                    PriceStoreInfo basicFull = priceStoreMap.get(SKU_FULL_MONTH);
                    if (basicFull != null && basicDisney != null) {
                        double basicDiff = basicDisney.getPrice() - basicFull.getPrice();
                        String basicSaving = "" + basicDiff;
                        basicComboSavingText.setText(basicSaving + " " + basicDisney.getPriceCurrency());
                    }
                }
            } else {
                PriceStoreInfo premDisney = priceStoreMap.get(SKU_DISNEY_PREMIUM_YEAR);
                PriceStoreInfo premFull = priceStoreMap.get(SKU_PREMIUM_YEAR);
                if (premDisney != null && premFull != null) {
                    double diff = premDisney.getPrice() - premFull.getPrice();
                    String saving = "" + diff;
                    premiumComboSavingText.setText(saving + " " + premDisney.getPriceCurrency());
                    PriceStoreInfo basicDisney = priceStoreMap.get(SKU_DISNEY_FULL_YEAR);
                    PriceStoreInfo basicFull = priceStoreMap.get(SKU_FULL_YEAR);
                    if (basicFull != null && basicDisney != null) {
                        double basicDiff = basicDisney.getPrice() - basicFull.getPrice();
                        String basicSaving = "" + basicDiff;
                        basicComboSavingText.setText(basicSaving + " " + basicDisney.getPriceCurrency());
                    }
                }
            }
        }
    }

    /**
     * Works like the premium card setup, for the dsny plan. Every catalog case leads to the same
     * description string.
     */
    private void setupDisneyView(View mainView) {
        int backColor = Color.rgb(245, 245, 245);
        mainView.setBackgroundColor(backColor);
        disneyMonthPrice = (PriceIItemView) mainView.findViewById(R.id.layout_upgrade_price_item_month);
        disneyYearPrice = (PriceIItemView) mainView.findViewById(R.id.layout_upgrade_price_item_year);
        CatalogInfo cInfo = CatalogHolder.getInstance().getCurrentCatalog();
        if (cInfo == null)
            Toast.makeText(getActivity(), "Data not available please try again later.", Toast.LENGTH_SHORT).show();
        CatalogAudioInfo audioInfo = cInfo != null ? cInfo.getCatalogAudio() : null;
        CatalogBookInfo bookInfo = cInfo != null ? cInfo.getCatalogBook() : null;
        String desc = bookInfo != null && audioInfo != null ? getResources().getString(R.string.disney_description_buy_package) :
                bookInfo != null ? getResources().getString(R.string.disney_description_buy_package) : audioInfo != null ? getResources().getString(R.string.disney_description_buy_package) :
                        getResources().getString(R.string.disney_description_buy_package);
        bindPackageHeader(mainView, DISNEY_LABEL, desc);

        int bgColor = getResources().getColor(R.color.title_disney);
        LinearLayout titleGroup = (LinearLayout) mainView.findViewById(R.id.package_title);
        LinearLayout LLtitleGroup = (LinearLayout) mainView.findViewById(R.id.package_title_bg);

        titleGroup.setVisibility(View.VISIBLE);
        LLtitleGroup.setBackgroundColor(bgColor);
        disneyMonthPrice.getRootGroup().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserManager.getInstance().getSession().isRegistered()) {
                    DrawerManager.getInstance().getDrawerListener().showLoginDialog();
                } else {
                    bindPackageInfo(SKU_DISNEY_MONTH, packageIdBySku.get(SKU_DISNEY_MONTH), getPriceText(disneyMonthPrice).toString());
                }
            }
        });


        disneyYearPrice.getRootGroup().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserManager.getInstance().getSession().isRegistered()) {
                    DrawerManager.getInstance().getDrawerListener().showLoginDialog();
                } else {
                    bindPackageInfo(SKU_DISNEY_YEAR, packageIdBySku.get(SKU_DISNEY_YEAR), getPriceText(disneyYearPrice).toString());
                }
            }
        });
    }

    /**
     * Combo card for the dsny-prem SKUs. Its title bar is hidden, and updateSavingText fills its
     * saving text.
     */
    private void setupPremiumDisneyView(View mainView) {
        int backColor = Color.rgb(245, 245, 245);
        mainView.setBackgroundColor(backColor);
        premiumDisneyMonthPrice = (PriceIItemView) mainView.findViewById(R.id.layout_upgrade_price_item_month);
        premiumDisneyYearPrice = (PriceIItemView) mainView.findViewById(R.id.layout_upgrade_price_item_year);
        CatalogInfo cInfo = CatalogHolder.getInstance().getCurrentCatalog();
        if (cInfo == null)
            Toast.makeText(getActivity(), "Data not available please try again later.", Toast.LENGTH_SHORT).show();
        CatalogAudioInfo audioInfo = cInfo != null ? cInfo.getCatalogAudio() : null;
        CatalogBookInfo bookInfo = cInfo != null ? cInfo.getCatalogBook() : null;
        String desc = bookInfo != null && audioInfo != null ? getResources().getString(R.string.premium_disney_description_buy_package) :
                bookInfo != null ? getResources().getString(R.string.premium_disney_description_buy_package) : audioInfo != null ? getResources().getString(R.string.premium_disney_description_buy_package) :
                        getResources().getString(R.string.premium_disney_description_buy_package);

        bindPackageHeader(mainView, PACKAGE_TITLE_PREMIUM_DISNEY, desc);
        LinearLayout titleGroup = (LinearLayout) mainView.findViewById(R.id.package_title);
        titleGroup.setVisibility(View.GONE);


        premiumDisneyMonthPrice.getRootGroup().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserManager.getInstance().getSession().isRegistered()) {
                    DrawerManager.getInstance().getDrawerListener().showLoginDialog();
                } else {
                    bindPackageInfo(SKU_DISNEY_PREMIUM_MONTH, packageIdBySku.get(SKU_DISNEY_PREMIUM_MONTH), getPriceText(premiumDisneyMonthPrice).toString());
                }
            }
        });


        premiumDisneyYearPrice.getRootGroup().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserManager.getInstance().getSession().isRegistered()) {
                    DrawerManager.getInstance().getDrawerListener().showLoginDialog();
                } else {
                    bindPackageInfo(SKU_DISNEY_PREMIUM_YEAR, packageIdBySku.get(SKU_DISNEY_PREMIUM_YEAR), getPriceText(premiumDisneyYearPrice).toString());
                }
            }
        });

    }

    /**
     * Combo card for the dsny-full SKUs. Its title bar is hidden, and every catalog case leads to
     * the same description.
     */
    private void setupBasicDisneyView(View mainView) {
        int backColor = Color.rgb(245, 245, 245);
        mainView.setBackgroundColor(backColor);
        basicDisneyMonthPrice = (PriceIItemView) mainView.findViewById(R.id.layout_upgrade_price_item_month);
        basicDisneyYearPrice = (PriceIItemView) mainView.findViewById(R.id.layout_upgrade_price_item_year);
        CatalogInfo cInfo = CatalogHolder.getInstance().getCurrentCatalog();
        if (cInfo == null)
            Toast.makeText(getActivity(), "Data not available please try again later.", Toast.LENGTH_SHORT).show();
        CatalogAudioInfo audioInfo = cInfo != null ? cInfo.getCatalogAudio() : null;
        CatalogBookInfo bookInfo = cInfo != null ? cInfo.getCatalogBook() : null;
        String desc = bookInfo != null && audioInfo != null ? getResources().getString(R.string.basic_disney_description_buy_package) :
                bookInfo != null ? getResources().getString(R.string.basic_disney_description_buy_package) : audioInfo != null ? getResources().getString(R.string.basic_disney_description_buy_package) :
                        getResources().getString(R.string.basic_disney_description_buy_package);
        bindPackageHeader(mainView, PACKAGE_TITLE_BASIC_DISNEY, desc);
        LinearLayout titleGroup = (LinearLayout) mainView.findViewById(R.id.package_title);
        titleGroup.setVisibility(View.GONE);


        basicDisneyMonthPrice.getRootGroup().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserManager.getInstance().getSession().isRegistered()) {
                    DrawerManager.getInstance().getDrawerListener().showLoginDialog();
                } else {
                    bindPackageInfo(SKU_DISNEY_FULL_MONTH, packageIdBySku.get(SKU_DISNEY_FULL_MONTH), getPriceText(basicDisneyMonthPrice).toString());
                }
            }
        });


        basicDisneyYearPrice.getRootGroup().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserManager.getInstance().getSession().isRegistered()) {
                    DrawerManager.getInstance().getDrawerListener().showLoginDialog();
                } else {
                    bindPackageInfo(SKU_DISNEY_FULL_YEAR, packageIdBySku.get(SKU_DISNEY_FULL_YEAR), getPriceText(basicDisneyYearPrice).toString());
                }
            }
        });

    }

    /**
     * Top-up card for the dsny-topf SKUs. After bindPackageHeader sets the localized title, the
     * title text is overwritten with DISNEY_LABEL as it stands, and every catalog case uses the
     * same description.
     */
    private void setupTopFullView(View mainView) {
        int backColor = Color.rgb(245, 245, 245);
        mainView.setBackgroundColor(backColor);
        topFullMonthPrice = (PriceIItemView) mainView.findViewById(R.id.layout_upgrade_price_item_month);
        topFullYearPrice = (PriceIItemView) mainView.findViewById(R.id.layout_upgrade_price_item_year);
        CatalogInfo cInfo = CatalogHolder.getInstance().getCurrentCatalog();
        if (cInfo == null)
            Toast.makeText(getActivity(), "Data not available please try again later.", Toast.LENGTH_SHORT).show();
        CatalogAudioInfo audioInfo = cInfo != null ? cInfo.getCatalogAudio() : null;
        CatalogBookInfo bookInfo = cInfo != null ? cInfo.getCatalogBook() : null;
        String desc = bookInfo != null && audioInfo != null ? getResources().getString(R.string.basic_disney_description_buy_package) :
                bookInfo != null ? getResources().getString(R.string.basic_disney_description_buy_package) : audioInfo != null ? getResources().getString(R.string.basic_disney_description_buy_package) :
                        getResources().getString(R.string.basic_disney_description_buy_package);
        bindPackageHeader(mainView, PACKAGE_TITLE_BASIC_DISNEY_TOP_UP, desc);
        int bgColor = getResources().getColor(R.color.title_disney);
        LinearLayout titleGroup = (LinearLayout) mainView.findViewById(R.id.package_title);
        LinearLayout LLtitleGroup = (LinearLayout) mainView.findViewById(R.id.package_title_bg);
        TextView titleTextView = (TextView) mainView.findViewById(R.id.txt_package_title);

        titleGroup.setVisibility(View.VISIBLE);
        LLtitleGroup.setBackgroundColor(bgColor);
        titleTextView.setText(DISNEY_LABEL);
        topFullMonthPrice.getRootGroup().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserManager.getInstance().getSession().isRegistered()) {
                    DrawerManager.getInstance().getDrawerListener().showLoginDialog();
                } else {
                    bindPackageInfo(SKU_DISNEY_TOP_FULL_MONTH, packageIdBySku.get(SKU_DISNEY_TOP_FULL_MONTH), getPriceText(topFullMonthPrice).toString());
                }
            }
        });


        topFullYearPrice.getRootGroup().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserManager.getInstance().getSession().isRegistered()) {
                    DrawerManager.getInstance().getDrawerListener().showLoginDialog();
                } else {
                    bindPackageInfo(SKU_DISNEY_TOP_FULL_YEAR, packageIdBySku.get(SKU_DISNEY_TOP_FULL_YEAR), getPriceText(topFullYearPrice).toString());
                }
            }
        });
    }

    /**
     * Top-up card for the dsny-topp SKUs. The two local names are swapped compared with the other
     * setups, but the effect is the same: the package_title group is made visible and the
     * package_title_bg group is coloured.
     */
    private void setupTopPremiumView(View mainView) {
        int backColor = Color.rgb(245, 245, 245);
        mainView.setBackgroundColor(backColor);
        topPremiumMonthPrice = (PriceIItemView) mainView.findViewById(R.id.layout_upgrade_price_item_month);
        topPremiumYearPrice = (PriceIItemView) mainView.findViewById(R.id.layout_upgrade_price_item_year);
        CatalogInfo cInfo = CatalogHolder.getInstance().getCurrentCatalog();
        if (cInfo == null)
            Toast.makeText(getActivity(), "Data not available please try again later.", Toast.LENGTH_SHORT).show();
        CatalogAudioInfo audioInfo = cInfo != null ? cInfo.getCatalogAudio() : null;
        CatalogBookInfo bookInfo = cInfo != null ? cInfo.getCatalogBook() : null;
        String desc = bookInfo != null && audioInfo != null ? getResources().getString(R.string.basic_disney_description_buy_package) :
                bookInfo != null ? getResources().getString(R.string.basic_disney_description_buy_package) : audioInfo != null ? getResources().getString(R.string.basic_disney_description_buy_package) :
                        getResources().getString(R.string.basic_disney_description_buy_package);
        bindPackageHeader(mainView, PACKAGE_TITLE_PREMIUM_DISNEY_TOP_UP, desc);
        int bgColor = getResources().getColor(R.color.title_disney);
        LinearLayout titleGroup = (LinearLayout) mainView.findViewById(R.id.package_title_bg);
        LinearLayout LLtitleGroup = (LinearLayout) mainView.findViewById(R.id.package_title);
        TextView titleTextView = (TextView) mainView.findViewById(R.id.txt_package_title);

        LLtitleGroup.setVisibility(View.VISIBLE);
        titleGroup.setBackgroundColor(bgColor);
        titleTextView.setText(DISNEY_LABEL);

        topPremiumMonthPrice.getRootGroup().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserManager.getInstance().getSession().isRegistered()) {
                    DrawerManager.getInstance().getDrawerListener().showLoginDialog();
                } else {
                    bindPackageInfo(SKU_DISNEY_TOP_PREMIUM_MONTH, packageIdBySku.get(SKU_DISNEY_TOP_PREMIUM_MONTH), getPriceText(topPremiumMonthPrice).toString());
                }
            }
        });


        topPremiumYearPrice.getRootGroup().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserManager.getInstance().getSession().isRegistered()) {
                    DrawerManager.getInstance().getDrawerListener().showLoginDialog();
                } else {
                    bindPackageInfo(SKU_DISNEY_TOP_PREMIUM_YEAR, packageIdBySku.get(SKU_DISNEY_TOP_PREMIUM_YEAR), getPriceText(topPremiumYearPrice).toString());
                }
            }
        });
    }

    /**
     * Returns the row's formatted price, or 0 when the row has none yet, so bindPackageInfo can
     * parse it and setPriceText skips the comparison.
     */
    private CharSequence getPriceText(PriceIItemView priceItem) {
        String price = priceItem.getFormattedPrice();
        if (TextUtils.isEmpty(price)) {
            price = "0";
        }
        return price;
    }

    /**
     * True only while a promotion is active and the id equals the promotion's package id.
     */
    private boolean isPromoPackage(String sku) {
        if (isPromoActive()) {
            if (sku.equals(promotionInfo.getPackageId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stays false until loadPromotionBanner has parsed a promotion.
     */
    private boolean isPromoActive() {
        if (promotionInfo != null) {
            return promotionInfo.isPromoActive();
        }
        return false;
    }

    /**
     * Opens the payment chooser for one SKU. Google Play is always listed, and CreditCard is added
     * only when packageInfoMap has the SKU, so the card branch below can use productInfo without a
     * null check. Picking a row tracks the checkout, then shows a confirmation dialog whose accept
     * button calls checkoutPackage with the chosen route.
     */
    private void bindPackageInfo(final String sku, final String packageId, final String price) {
        final ArrayList<String> paymentMethods = new ArrayList<String>();
        final ProductPriceInfo productInfo = packageInfoMap.get(sku);
        final PriceStoreInfo storeInfo = priceStoreMap.get(sku);
        paymentMethods.add(PAYMENT_GOOGLE_PLAY);
        if (productInfo != null)
            paymentMethods.add(PAYMENT_CREDIT_CARD);
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View paymentView = inflater.inflate(R.layout.me_custom_payment_dialog, null);
        TextView dialogTitle = (TextView) paymentView.findViewById(R.id.txt_title_dialog);
        dialogTitle.setText(getResources().getString(R.string.Pay_with));
        ListView listView = (ListView) paymentView.findViewById(R.id.list_payment);
        // ArrayAdapter is given resource 0, but getView, getCount and getItem are overridden, so
        // rows come from me_buy_choice_item and items come from paymentMethods.
        listView.setAdapter(new ArrayAdapter(getActivity(), 0) {

            @Override
            public String getItem(int position) {
                return getPaymentMethod(position);
            }

            @Override
            public int getCount() {
                return paymentMethods.size();
            }


            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A new row view is inflated on every call.
                convertView = inflater.inflate(R.layout.me_buy_choice_item, null);
                TextView title = (TextView) convertView.findViewById(R.id.txt_payment_title);
                TextView priceText = (TextView) convertView.findViewById(R.id.txt_payment_price);
                ImageView icon = (ImageView) convertView.findViewById(R.id.img_icon);
                String method = paymentMethods.get(position);
                title.setText(method);
                // The Google row shows the row's price with the store currency, and the card row
                // shows the card product's own price. Either text appears only when the two prices
                // differ.
                if (method.equals(PAYMENT_GOOGLE_PLAY)) {
                    icon.setImageResource(R.drawable.me_ic_googleplay);
                    setPriceText(priceText, productInfo, price, true, storeInfo);
                } else {
                    icon.setImageResource(R.drawable.me_ic_creditcard);
                    setPriceText(priceText, productInfo, price, false, storeInfo);
                }
                return convertView;
            }

            public String getPaymentMethod(int position) {
                return paymentMethods.get(position);
            }
        });
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(paymentView).create();
        dialog.show();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AnalyticsApplication application = (AnalyticsApplication) AppConfig.getInstance().getAppContext();
                application.trackEvent("buy-package-subscribe", "checkout", sku);
                dialog.dismiss();
                // getItemAtPosition returns the method label through the overridden getItem.
                if (parent.getItemAtPosition(position).equals(PAYMENT_GOOGLE_PLAY)) {

                    // The shown price has its commas removed before parsing, so 1,188.00 is
                    // tracked as 1188.0.
                    EventTracker.getInstance().trackCheckout(getActivity(), StorageManager.downloadUrl, "Subscription", sku, getCurrency(sku), Double.valueOf(price.replace(",", "")).doubleValue());
                    // The confirmation dialog is built again on each pick and stored in
                    // paymentDialog and the button fields, which the click handlers read.
                    paymentDialog = new Dialog(getActivity(), R.style.TransaparantDialog);
                    View views = getActivity().getLayoutInflater().inflate(
                            R.layout.buffet_alert_dialog, null);
                    paymentDialog.setContentView(views);
                    privacyText = (TextView) views.findViewById(R.id.txt_privacy);
                    termsText = (TextView) views.findViewById(R.id.txt_terms);
                    cancelButton = (LinearLayout) views.findViewById(R.id.ll_buffet_alert_cancel);
                    acceptButton = (LinearLayout) views.findViewById(R.id.ll_buffet_alert_accept);
                    privacyText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            String url = "http://www.company.example/en/legal_notices.html#privacy";
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    });
                    termsText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            String url = "http://www.company.example/en/legal_notices.html#term_condition";
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    });
                    cancelButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            paymentDialog.dismiss();
                        }
                    });
                    paymentDialog.getWindow().setBackgroundDrawableResource(
                            android.R.color.transparent);
                    paymentDialog.getWindow().setLayout(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    paymentDialog.show();
                    acceptButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            paymentDialog.dismiss();
                            // Google path: packageId becomes the buying id, and formatPrice gives
                            // the lower of the shown price and the card product price.
                            checkoutPackage(sku, true, packageId, formatPrice(productInfo, price), productInfo != null ? productInfo.getPaymentType() : null);
                        }
                    });


                } else {
                    // The checkout is tracked with the card product's own price.
                    if (productInfo != null)
                        EventTracker.getInstance().trackCheckout(getActivity(), StorageManager.downloadUrl, "Subscription", sku, getCurrency(sku), productInfo.getPrice());
                    paymentDialog = new Dialog(getActivity(), R.style.TransaparantDialog);
                    View views = getActivity().getLayoutInflater().inflate(
                            R.layout.buffet_alert_dialog, null);
                    paymentDialog.setContentView(views);
                    privacyText = (TextView) views.findViewById(R.id.txt_privacy);
                    termsText = (TextView) views.findViewById(R.id.txt_terms);
                    cancelButton = (LinearLayout) views.findViewById(R.id.ll_buffet_alert_cancel);
                    acceptButton = (LinearLayout) views.findViewById(R.id.ll_buffet_alert_accept);
                    privacyText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            String url = "http://www.company.example/en/legal_notices.html#privacy";
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    });
                    termsText.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);

                            String url = "http://www.company.example/en/legal_notices.html#term_condition";
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                        }
                    });
                    cancelButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            paymentDialog.dismiss();
                        }
                    });
                    paymentDialog.getWindow().setBackgroundDrawableResource(
                            android.R.color.transparent);
                    paymentDialog.getWindow().setLayout(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);

                    paymentDialog.show();
                    acceptButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            paymentDialog.dismiss();
                            // Card path, with no buying id. productInfo is non-null here because
                            // this row exists only when packageInfoMap has the SKU. Its payment
                            // type chooses, in checkoutPackage, between the vendor redirect and
                            // the payment web page.
                            checkoutPackage(sku, false, "", formatPrice(productInfo, price), productInfo.getPaymentType());
                        }
                    });
                }
            }
        });
    }

    /**
     * Strips grouping commas and returns the lower of the shown price and the card price. Example:
     * a shown 1,188 with a card price of 990.0 gives 990.0. With no card product, or a card price
     * of 1188.0 or more, the result is 1188.
     */
    private String formatPrice(ProductPriceInfo productInfo, String price) {
        String priceToAdd = price.replace(",", ""); //Formate Text
        if (productInfo != null && productInfo.getPrice() < Double.valueOf(priceToAdd).doubleValue())
            priceToAdd = "" + productInfo.getPrice();
        return priceToAdd;
    }

    /**
     * Compares the prices as strings, so their formats matter: a shown 99 against a card price of
     * 99.0 differ, and the text is displayed. Nothing happens when the shown price is 0 or there
     * is no card product; the text view then keeps the visibility set in its layout.
     */
    private void setPriceText(TextView priceText, ProductPriceInfo productInfo, String price, boolean fromGoogle, PriceStoreInfo storeInfo) {
        if (!price.equals("0") && productInfo != null) {
            price = price.replace(",", ""); //Formate Text
            String creditPrice = String.valueOf(productInfo.getPrice());
            if (!creditPrice.equals(price)) {
                priceText.setVisibility(View.VISIBLE);
                if (fromGoogle)
                    priceText.setText(price + " " + storeInfo.getPriceCurrency());
                else
                    priceText.setText(creditPrice + " " + productInfo.getCurrency());
            }
        }
    }

    private void setPriceTextVisible(boolean visible, TextView priceText, ProductPriceInfo productInfo, String price, boolean googlePrice) {
        if (!price.equals("0") && productInfo != null) {
            priceText.setVisibility(View.GONE);
            price = price.replace(",", ""); //Formate Text
            String currency = productInfo.getCurrency();
            String creditPrice = String.valueOf(productInfo.getPrice());
            if (visible) {
                priceText.setVisibility(View.VISIBLE);
                if (googlePrice) {
                    priceText.setText(price + " " + currency);
                } else {
                    priceText.setText(creditPrice + " " + currency);
                }
            }
        }
    }

    private boolean hasPriceDifference(ArrayList<ProductPriceInfo> infoList) {
        int count = infoList.size();
        for (int i = 0; i < count; i++) {
            int newPos = i + 1;
            if (newPos >= count)
                newPos = count - 1;
            ProductPriceInfo first = infoList.get(i);
            ProductPriceInfo second = infoList.get(newPos);
            if (first.getPrice() != second.getPrice()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds the book, audio, magazine and news rows of one condition group in array order, one row
     * per array slot.
     */
    private void bindConditions(int[] conditions, ViewGroup group) {
        String[] labels = new String[]{getResources().getString(R.string.package_condition_book), getResources().getString(R.string.package_condition_audio), getResources().getString(R.string.package_condition_mag), getResources().getString(R.string.package_condition_news)};
        View[] views = new View[]{group.findViewById(R.id.book_condition), group.findViewById(R.id.audio_condition), group.findViewById(R.id.mag_condition), group.findViewById(R.id.news_condition)};
        int count = conditions.length;
        for (int i = 0; i < count; i++) {
            bindCondition(conditions[i], views[i], labels[i]);
        }
    }

    /**
     * Each call first sets the row visible, so a row hidden earlier appears again when its value
     * changes.
     */
    private void bindCondition(int check, View baseView, String label) {
        ImageView iconView = (ImageView) baseView.findViewById(R.id.ic_book_condition);
        TextView labelText = (TextView) baseView.findViewById(R.id.text_book_condition);
        labelText.setText(label);
        baseView.setVisibility(View.VISIBLE);
        if (check == CONDITION_YES) {
            iconView.setImageResource(R.drawable.ic_true_package);
        } else if (check == CONDITION_NO) {
            iconView.setImageResource(R.drawable.ic_false_package);
        } else if (check == CONDITION_UNKNOWN) {
            iconView.setImageResource(R.drawable.ic_unknow_package);
        } else {
            baseView.setVisibility(View.GONE);
        }
    }

    /**
     * Basic card for the full SKUs. Unlike the other cards, it keeps its own background and has a
     * fixed magazine description.
     */
    private void setupBasicView(View mainView) {
        basicMonthPrice = (PriceIItemView) mainView.findViewById(R.id.layout_upgrade_price_item_month);
        basicYearPrice = (PriceIItemView) mainView.findViewById(R.id.layout_upgrade_price_item_year);
        String desc = getResources().getString(R.string.Access_to_all_magazines);
        bindPackageHeader(mainView, PACKAGE_NAME_BASIC, desc);
        int bgColor = getResources().getColor(R.color.title_basic);
        LinearLayout titleGroup = (LinearLayout) mainView.findViewById(R.id.package_title);
        LinearLayout LLtitleGroup = (LinearLayout) mainView.findViewById(R.id.package_title_bg);

        titleGroup.setVisibility(View.VISIBLE);
        LLtitleGroup.setBackgroundColor(bgColor);
        basicMonthPrice.getRootGroup().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserManager.getInstance().getSession().isRegistered()) {
                    DrawerManager.getInstance().getDrawerListener().showLoginDialog();
                } else {
                    bindPackageInfo(SKU_FULL_MONTH, packageIdBySku.get(SKU_FULL_MONTH), getPriceText(basicMonthPrice).toString());
                }
            }
        });


        basicYearPrice.getRootGroup().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!UserManager.getInstance().getSession().isRegistered()) {
                    DrawerManager.getInstance().getDrawerListener().showLoginDialog();
                } else {
                    bindPackageInfo(SKU_FULL_YEAR, packageIdBySku.get(SKU_FULL_YEAR), getPriceText(basicYearPrice).toString());
                }
            }
        });
    }

    /**
     * Sets the localized title and hides the description text. The more-detail button passes the
     * unlocalized name to MoreDetailActivityDialog under KEY_TYPE, for example PREMIUM rather than
     * its translated text.
     */
    private void bindPackageHeader(View mainView, final String name, String desc) {
        TextView titleText = (TextView) mainView.findViewById(R.id.txt_package_title); //package_title
        titleText.setText(localizePackageName(name));
        TextView descText = (TextView) mainView.findViewById(R.id.txt_package_description);
        descText.setText(desc);
        descText.setVisibility(View.GONE);
        RelativeLayout detailButton = (RelativeLayout) mainView.findViewById(R.id.group_moredetail);
        detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), MoreDetailActivityDialog.class);
                intent.putExtra(KEY_TYPE, name);
                startActivity(intent);
            }
        });
    }


    /**
     * Only the three plain names are translated. Combo and top-up titles, such as
     * PACKAGE_TITLE_PREMIUM_DISNEY, are returned unchanged.
     */
    private String localizePackageName(String name) {
        if (name.equals(PACKAGE_NAME_PREMIUM))
            name = getResources().getString(R.string.PREMIUM);
        else if (name.equals(PACKAGE_NAME_BASIC))
            name = getResources().getString(R.string.BASIC);
        else if (name.equals(DISNEY_LABEL))
            name = getResources().getString(R.string.DISNEY);
        return name;
    }

    /**
     * Asks the backend again whether the user may buy a plan before any payment starts. When it is
     * allowed, Google Play goes to startInAppBilling, card payments whose type contains omise
     * request a redirect URL, and other types open the product's payment page through
     * setSelectedSku. When it is not allowed, the server message is shown in an Existing package
     * found dialog. A request failure shows its own message.
     */
    private void checkoutPackage(final String sku, final boolean onGoogleplay, final String buyingId, final String valueViewed, final String payType) {
        loadingDialog = new LoadingDialog(getActivity());
        // The loading dialog can be cancelled, and cancelling it runs cancelListener.
        loadingDialog.show(true, getResources().getString(R.string.loading___), cancelListener);
        packageService.getSpiceManager().execute(UserManager.getInstance().getApi().getCatalogApi().requestPurchaseablePlan(UserManager.getInstance().getSession().getUser().getToken()), new ResponseCallback<PurchasablePlansCore>() {

            @Override
            public void onSuccess(PurchasablePlansCore result) {
                if (result.getData().isAllowed()) {
                    loadingDialog.dismiss();
                    if (onGoogleplay) {
                        startInAppBilling(buyingId, sku, valueViewed);
                    } else {
                        if (payType.contains("omise")) {
                            requestOmisePayment(sku);
                        } else {
                            setSelectedSku(sku, valueViewed);
                        }

                    }
                } else {
                    loadingDialog.dismiss();
                    MainMenu.showConfirmDialog(getActivity(), false, "Existing package found", result.getData().getMessage(), "OK", null, null, null);
                }
            }

            @Override
            public void onFailure(ServiceError error) {
                loadingDialog.dismiss();
                MainMenu.showConfirmDialog(getActivity(), false, "Error!", error.getMessage(), "OK", null, null, null);
            }
        });
    }

    /**
     * Rebuilds the whole layout on a white background and binds all views again. With a cached
     * store reply, it redraws from that reply and queries prices again. Otherwise it restarts at
     * loadUserPackage and keeps the product prices already in packageInfoMap.
     */
    @Override
    protected void refreshView() {
        rootView = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.me_upgrade, null);
        rootView.setBackgroundColor(Color.WHITE);
        bindViews();
        setContentLayout(rootView);
        if (storeCore == null) {
            loadUserPackage(); // force update data
        } else {
            showDynamicStore(storeCore);
        }
    }

    /**
     * Sends a screen view only when the current catalog has a country code, which is set in custom
     * dimension 10. Otherwise nothing is sent.
     */
    private void trackScreen(String screenName) {
        CatalogInfo info = CatalogHolder.getInstance().getCurrentCatalog();
        if (info == null || info.getCountryCode() == null)
            return;
        Tracker tracker = ((AnalyticsApplication) getActivity().getApplication()).getTracker(AnalyticsApplication.TrackerId.APP_TRACKER);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(10, info.getCountryCode())
                .build());
    }

    @Override
    protected String getScreenName() {
        return "buy-package";
    }

    @Override
    public void update(Observable observable, Object data) {
    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Launches InAppBillingActivity through the host activity, so its result reaches
     * onActivityResult through the bus listener. The extras are the promotion, which may be null,
     * the buying id, the product id, its currency from getCurrency, and the price text.
     */
    private void startInAppBilling(final String buyingId, final String sku, final String valueViewed) {
        if (loadingDialog != null)
            loadingDialog.dismiss();
        Intent intent = new Intent(getActivity(), InAppBillingActivity.class);
        intent.putExtra(KEY_GOOGLE_PROMOTION, promotionInfo);
        intent.putExtra(KEY_SKU_TYPE, buyingId);
        intent.putExtra(KEY_PRODUCT_ID, sku);
        intent.putExtra(KEY_CURRENCY, getCurrency(sku));
        intent.putExtra(KEY_VALUE_TO_SUM, valueViewed);
        getActivity().startActivityForResult(intent, REQUEST_BILLING);
    }

    /**
     * Falls back to the fixed text UN KNOW when no billing price was stored for the SKU, so
     * analytics always receive a currency string.
     */
    private String getCurrency(String sku) {
        PriceStoreInfo info = priceStoreMap.get(sku);
        if (info != null)
            return info.getPriceCurrency();
        else
            return "UN KNOW";
    }

    /**
     * A fixed entry is added before super, so the saved bundle is never empty.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    /**
     * Both show overloads set a frameless light theme first, because setStyle takes effect only if
     * it is called before the dialog is created.
     */
    @Override
    public int show(FragmentTransaction transaction, String tag) {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_Light_NoActionBar);
        return super.show(transaction, tag);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Theme_AppCompat_Light_NoActionBar);
        super.show(manager, tag);
    }

    /**
     * Opens the product's payment URL, with the user id and a result callback URL appended,
     * through the host activity under REQUEST_PURCHASE_WEB. Nothing happens while packageInfoMap
     * is empty.
     */
    private void openBuyWebView(final String sku) {
        if (packageInfoMap.size() > 0) {
            Intent intent = new Intent(getActivity(), BuyWebMaineView.class);
            String url = packageInfoMap.get(sku).getPaymentUrl() + "?userId="
                    + UserManager.getInstance().getSession().getUser().getToken().getUserId() + "&url=http://payment-result.example/info.aspx";
            intent.putExtra("key_callback_url", "http://payment-result.example/info.aspx");
            intent.putExtra("url", url);
            getActivity().startActivityForResult(intent, REQUEST_PURCHASE_WEB);
        }
    }

    /**
     * Stores the SKU and price before the page opens, because onActivityResult reads them from
     * these fields.
     */
    private void setSelectedSku(final String sku, final String valueViewed) {
        selectedSku = sku;
        selectedPrice = valueViewed;
        openBuyWebView(selectedSku);
    }

    /**
     * Requests a payment redirect from PaymentService on spiceManager, sending the user id as
     * text, the access token, OMISE_RESULT_URL and the product's payment URL. A successful reply
     * with a URL opens BuyWebMaineView from this fragment with the product id attached. An empty
     * URL or an unsuccessful reply shows a toast, and a request failure shows its message when it
     * has one.
     */
    private void requestOmisePayment(final String sku) {
        ArrayList<PackageItem> itemList = new ArrayList<>();
        ProductPriceInfo productInfo = packageInfoMap.get(sku);
        AuthSession authSession = UserManager.getInstance().getSession().getUser().getToken();
        String token = String.valueOf(authSession.getUserId());
        String code = authSession.getAccessToken();
        com.octo.android.robospice.request.SpiceRequest request = PaymentService.getInstance().createPaymentRequest(StorageManager.folderName, token, code, OMISE_RESULT_URL, productInfo.getPaymentUrl());
        spiceManager.execute(request, new RequestListener<PaymentRedirectResponse>() {


            @Override
            public void onRequestFailure(SpiceException spiceException) {
                if(spiceException != null && !TextUtils.isEmpty(spiceException.getMessage())) {
                    DialogHelper2.showMessage(getActivity(), spiceException.getMessage(),1);
                }
            }

            @Override
            public void onRequestSuccess(PaymentRedirectResponse response) {
                onPaymentRedirect(response);
            }

            public void onPaymentRedirect(PaymentRedirectResponse response) {
                if (response == null || TextUtils.isEmpty(response.getData().getUrl())) {
                    Toast.makeText(getActivity(), "OMISE : Error Cannot Get Service URL", 1).show();
                    return;
                }
                if (response.getData().isSuccess()) {
                    String redirectUrl = response.getData().getUrl();
                    response.getData().clearPending();
                    Intent intent = new Intent(getActivity(), BuyWebMaineView.class);
                    intent.putExtra("key_callback_url", OMISE_RESULT_URL);
                    intent.putExtra("url", redirectUrl);
                    intent.putExtra(KEY_PRODUCT_ID, sku);
                    startActivityForResult(intent, REQUEST_PURCHASE_WEB);
                } else {
                    Toast.makeText(getActivity(), "OMISE : Return Data Not Success", 1).show();
                }
            }
        });
    }

    /**
     * Reached either directly or through the bus listener. For web payments with RESULT_OK and
     * data, a successful purchase records the product in AppPrefs with a timestamp, sends
     * analytics using selectedSku and selectedPrice, hides the trial menu and shows a success
     * dialog whose OK button refreshes the callback; an unsuccessful one only tracks a cancel. For
     * Google Play billing, RESULT_OK refreshes the callback and hides the trial menu.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PURCHASE_WEB) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                boolean result = data.getExtras().getBoolean("purchase_result");
                String message = data.getExtras().getString("message");
                String invoice = data.getExtras().getString("inv");
                if (result) {

                    // selectedSku is set only on the card web-page path. When it has no entry in
                    // packageInfoMap, the stored entry and analytics are skipped, but the trial is
                    // still hidden and the success dialog still appears.
                    ProductPriceInfo productInfo = packageInfoMap.get(selectedSku);
                    if (productInfo != null) {
                        productInfo.setLastUpdated(DateUtils.getCurrentIsoTime());
                        AppPrefs.addPurchaseEntry(getActivity(), UserManager.getInstance().getSession().getUser().getUserId(), "purchase2c2pSuccess", productInfo);
                        getPageAnalytics().trackEvent(selectedSku, "No", "Yes");
                        // selectedPrice comes from formatPrice, so it parses as a plain number.
                        EventTracker.getInstance().trackPurchase(getActivity(), StorageManager.downloadUrl, "Subscription", selectedSku, getCurrency(selectedSku), Double.valueOf(selectedPrice).doubleValue());
                        AnalyticsApplication application = (AnalyticsApplication) AppConfig.getInstance().getAppContext();
                        application.trackEvent("buy-package-subscribe", "purchased", selectedSku);
                        application.trackPurchase(invoice, selectedSku, packageIdBySku.get(selectedSku),
                                getSubscriptionPeriod(),
                                Double.valueOf(selectedPrice).doubleValue(),
                                Double.valueOf(selectedPrice).doubleValue(),
                                1, "2c2p", getCurrency(selectedSku));
                    }
                    markTrialHidden();
                    MainMenu.showConfirmDialog(getActivity(), false, "Purchase result", "Purchase success", "OK", null, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (callback != null) {
                                callback.refresh();
                            }
                        }
                    }, null);
                } else {
                    getPageAnalytics().trackEvent(selectedSku, "No", "No");
                    AnalyticsApplication application = (AnalyticsApplication) AppConfig.getInstance().getAppContext();
                    application.trackEvent("buy-package-subscribe", "purchase-cancel", selectedSku);
                }
            }
        } else if (requestCode == REQUEST_BILLING) {
            if (resultCode == Activity.RESULT_OK) {
                if (callback != null) {
                    callback.refresh();
                }
                markTrialHidden();
            }
        }
    }

    /**
     * Example: prem.1y gives yearly-subscription and full.1m gives monthly-subscription. A null
     * SKU, or one without 1m or 1y, gives not found.
     */
    private String getSubscriptionPeriod() {
        if (selectedSku == null) {
            return "not found";
        }
        if (selectedSku.contains("1m"))
            return "monthly-subscription";
        else if (selectedSku.contains("1y"))
            return "yearly-subscription";
        else
            return "not found";
    }

    /**
     * Stores key_hide_menu_trial as true with apply, which writes to disk in the background.
     */
    private void markTrialHidden() {
        AppPreferences.getAppPreferences(getActivity()).edit().putBoolean("key_hide_menu_trial", true).apply();
    }
}
