/*
 * Reads the user's subscription and in-app purchases from Google Play through BillingManager,
 * shows them in a list, and on confirmation sends each purchase's data and signature to the user
 * API. The sequence runs as follows: onStart starts both service managers and the billing setup.
 * When setup finishes, loadRestoreItems fills restoreItems. The start button then leads through a
 * confirm dialog to restoreAll, which fires one request per row. The shared restoreItems list
 * backs the adapter, and its restoring and restored flags drive each row's spinner and success
 * text. Each successful response marks its row, consumes in-app items, sends a log, and refreshes
 * the drawer once the success count equals the list size.
 */
package melnevex.lib.ookbeeme.detail;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.melnevex.buffet.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Observable;

import AppLog.Logger;
import melnevex.lib.analytic.AnalyticsFragment;
import melnevex.lib.ookbeeme.ApiServiceManager;
import melnevex.lib.ookbeeme.DrawerManager;
import melnevex.lib.ookbeeme.MainMenu;
import melnevex.lib.ookbeeme.MenuActionHandler;
import melnevex.lib.ookbeeme.dialog.QuickSettingFragment;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.ResponseCallback;
import melnevex.lib.ookbeeme.service.ServiceError;
import melnevex.lib.ookbeeme.service.SuccessResponse;
import melnevex.lib.ookbeeme.service.userapi.LoginResponse;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.billing.BillingManager;
import melnevex.lib.ookbeeme.service.userapi.PurchaseCore;
import melnevex.lib.ui.chooser.DialogHelper2;
import melnevex.lib.v3.app.AppConfig;
import melnevex.lib.v3.storage.StorageUtils;

/**
 * Lists the user's Google Play purchases and restores them on the server.
 */
public class RestorePurchaseFragment extends AnalyticsFragment {

    /**
     * Cached wrapper returned by onCreateView; once it is non-null the view is never inflated
     * again for this instance.
     */
    private FrameLayout rootFrame;
    private View restoreView;

    /**
     * A single list is shared by the adapter, restoreAll and the request callbacks. Row positions
     * are used as indices into it, so it must not be reordered while requests are pending.
     */
    private ArrayList<RestoreItem> restoreItems = new ArrayList<RestoreItem>();
    private ArrayAdapter<RestoreItem> itemAdapter;

    private ListView purchaseList;
    private ProgressBar progressBar;
    private TextView statusText;
    private BillingManager billingHelper;
    private ProgressDialog loadingDialog;

    /**
     * Subscription product IDs. The period suffix .1m or .1y is what decides the 1 or 12 shown in
     * each row.
     */
    private final String basicMonthSku = "basic.1m";

    private final String basicYearSku = "basic.1y";

    private final String premiumYearSku = "premium.1y";

    private final String premiumMonthSku = "premium.1m";

    private final String valueYearSku = "value.1y";
    private final String valueMonthSku = "value.1m";

    private final String disneyMonthSku = "disneypack.1m";
    private final String disneyYearSku = "disneypack.1y";

    private final String basicDisneyMonthSku = "basicplusdisney.1m";
    private final String basicDisneyYearSku = "basicplusdisney.1y";

    private final String premiumDisneyMonthSku = "premiumplusdisney.1m";
    private final String premiumDisneyYearSku = "premiumplusdisney.1y";

    private final String disneyBasicTopupMonthSku = "disneybasictopup.1m";

    private final String disneyBasicTopupYearSku = "disneybasictopup.1y";

    private final String disneyPremiumTopupMonthSku = "disneypremiumtopup.1m.new";

    private final String disneyPremiumTopupYearSku = "disneypremiumtopup.1y";

    /**
     * Display names that mapSkuLabels puts on subscription rows in place of the raw SKU.
     */
    private static String premiumMonthLabel = "PREMIUM MONTH";

    private static String premiumYearLabel = "PREMIUM YEAR";

    private static String basicMonthLabel = "BASIC MONTH";

    private static String basicYearLabel = "BASIC YEAR";

    private static String valueMonthLabel = "VALUE MONTH";

    private static String valueYearLabel = "VALUE YEAR";

    private static String disneyMonthLabel = "DISNEY MONTH";

    private static String disneyYearLabel = "DISNEY YEAR";

    private static String premiumDisneyMonthLabel = "PREMIUM + DISNEY (MONTH)";

    private static String premiumDisneyYearLabel = "PREMIUM + DISNEY (YEAR)";

    private static String basicDisneyMonthLabel = "BASIC + DISNEY (MONTH)";

    private static String basicDisneyYearLabel = "BASIC + DISNEY (YEAR)";

    private static String premiumDisneyTopupMonthLabel = "PREMIUM + DISNEY(TOP UP) MONTH";

    private static String premiumDisneyTopupYearLabel = "PREMIUM + DISNEY(TOP UP) YEAR";

    private static String basicDisneyTopupMonthLabel = "BASIC + DISNEY(TOP UP) MONTH";

    private static String basicDisneyTopupYearLabel = "BASIC + DISNEY(TOP UP) YEAR";

    /**
     * The spice manager and the sync service are both started in onStart and stopped in onStop, so
     * requests sent through them belong to the started period of the fragment.
     */
    private CallbackSpiceManager spiceManager = new CallbackSpiceManager(JacksonSpringAndroidSpiceService.class);

    private ApiServiceManager syncService = new ApiServiceManager();

    /**
     * Reset to zero by restoreAll and raised only in the success callback. The drawer refresh is
     * triggered only when every row has succeeded.
     */
    private int restoredCount = 0;

    /**
     * One Google Play purchase. The purchase data and signature are what get submitted to the
     * server. The subscription flag decides whether the item is consumed after a restore, and
     * label starts equal to the SKU.
     */
    private class RestoreItem {
        private String sku;
        private String purchaseData;
        private String signature;

        private boolean restored;
        private boolean restoring;
        private boolean subscription;

        private String label;

        private RestoreItem(String sku, String purchaseData, String signature, boolean restoring, boolean restored, boolean subscription) {
            this.sku = sku;
            this.restoring = restoring;
            this.restored = restored;
            this.purchaseData = purchaseData;
            this.signature = signature;
            label = sku;
            this.subscription = subscription;
        }
    }

    public static RestorePurchaseFragment newInstance() {
        return new RestorePurchaseFragment();
    }

    public RestorePurchaseFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A bundle is created when there is no saved state so the retain flag can be written
        // before super.onCreate, and then the loading dialog is built.
        if (savedInstanceState == null) {
            savedInstanceState = new Bundle();
        }

        savedInstanceState.putBoolean(QuickSettingFragment.retainTag, false);

        super.onCreate(savedInstanceState);

        showLoadingDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootFrame == null) {
            restoreView = inflater.inflate(R.layout.v3_dialog_restorepurchase,
                    container, false);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // requireHostActivity is used instead of getActivity so a context is still available
            // if the fragment is not attached.
            rootFrame = new FrameLayout(requireHostActivity());
            rootFrame.setLayoutParams(params);

            restoreView.setLayoutParams(params);

            bindViews(restoreView);

            rootFrame.addView(restoreView);
        }

        return rootFrame;
    }

    @Override
    protected void onContentRebuilt() {

    }

    @Override
    public void onStart() {
        super.onStart();

        // Both managers need a context and must be started before any request; startBilling comes
        // last because its setup callback is what loads the list.
        spiceManager.start(requireHostActivity());
        syncService.start(requireHostActivity());

        startBilling();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Releases the sync service and asks the spice manager to stop, pairing with the starts in
        // onStart.
        syncService.release();
        spiceManager.shouldStop();

    }

    private void bindViews(View view) {
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // The status text is looked up on restoreView, which is the same view passed in by
        // onCreateView.
        statusText = (TextView) restoreView.findViewById(R.id.txtrestore);
        purchaseList = (ListView) view.findViewById(R.id.listviewrestorePurchase);

        // Resource id 0 is enough because getView inflates its own row layout. getCount reads
        // restoreItems directly, so rows follow that list after each notifyDataSetChanged.
        itemAdapter = new ArrayAdapter<RestoreItem>(requireHostActivity(), 0,
                restoreItems) {

            @Override
            public int getCount() {
                return restoreItems.size();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                RestoreItem item = restoreItems.get(position);

                View view = convertView;

                // An existing row view is reused when the list recycles one; a new row is inflated
                // only when none is supplied.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    view = inflater.inflate(R.layout.v3_dialog_restorepurchaseitem,
                            null, true);
                }

                TextView skuText = (TextView) view.findViewById(R.id.txtskuName);

                // In HTML the newline counts as a space, so a row shows, for example, a bold
                // "BASIC MONTH" followed by " basic.1m" on the same line.
                skuText.setText(Html.fromHtml("<b>" + item.label + "</b> \n" + item.sku));

                TextView monthText = (TextView) view.findViewById(R.id.txt_month);

                // Any SKU containing "1m" shows 1; every other SKU shows 12. For example,
                // disneypremiumtopup.1m.new gives 1 and basic.1y gives 12.
                if (item.sku.toLowerCase().contains("1m")) {
                    monthText.setText(" 1 ");
                } else {
                    monthText.setText(" 12 ");
                }

                TextView succesText = (TextView) view.findViewById(R.id.txtrestoresuccess);
                ProgressBar inProgress = (ProgressBar) view.findViewById(R.id.restoreprogressBar);

                // A restored row that is no longer restoring shows the success text, a row still
                // restoring shows the spinner, and an idle row shows neither.
                if (!item.restoring && item.restored) {
                    succesText.setVisibility(View.VISIBLE);
                    inProgress.setVisibility(View.INVISIBLE);
                } else if (item.restoring) {
                    succesText.setVisibility(View.INVISIBLE);
                    inProgress.setVisibility(View.VISIBLE);
                } else {
                    succesText.setVisibility(View.INVISIBLE);
                    inProgress.setVisibility(View.INVISIBLE);
                }

                return view;
            }
        };

        purchaseList.setAdapter(itemAdapter);

        Button startBtn = (Button) view.findViewById(R.id.btnStart);

        startBtn.setOnClickListener(startListener);
    }

    private View.OnClickListener startListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Nothing happens unless the session is registered and at least one item was loaded.
            // With exactly one item, the message names its SKU, for example "Confirm to restore
            // package basic.1m?".
            if (v.getId() == R.id.btnStart) {
                if (UserManager.getInstance().getSession().isRegistered()) {
                    if (restoreItems.size() > 0) {

                        String message = "Confirm to restore all package?";

                        if (restoreItems.size() == 1) {
                            message = "Confirm to restore package " + restoreItems.get(0).sku + "?";
                        }

                        MainMenu.showConfirmDialog(requireHostActivity(), true, getResources().getString(R.string.Confirm), message, getResources().getString(R.string.Confirm), getResources().getString(R.string.Cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                restoreAll();

                            }
                        }, null);

                    }
                }
            }
        }
    };

    private void showLoadingDialog() {
        // The dialog is built with an indeterminate spinner and its message; it is not shown here.
        loadingDialog = new ProgressDialog(requireHostActivity());
        loadingDialog.setMessage("Loading. Please wait...");
        loadingDialog.setIndeterminate(true);
    }

    private void startBilling() {
        // The listener must be in place before startSetup, because onSetupFinished is what
        // triggers loadRestoreItems.
        billingHelper = new BillingManager(requireHostActivity(), 0);

        billingHelper.setListener(new BillingManager.PurchaseListener() {

            @Override
            public void onSetupStarted() {

            }

            @Override
            public void onSetupFinished(int resultCode) {

                loadRestoreItems();

            }

            @Override
            public void onPurchaseResult(int resultCode) {

            }

            @Override
            public void onBuyFailed() {

            }
        });

        billingHelper.startSetup();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Disposes the BillingManager created in startBilling.
        billingHelper.dispose();
    }

    public FragmentActivity requireHostActivity() {
        FragmentActivity result = getActivity();

        if (result == null) {
            // When the fragment has no activity, the app-wide activity from AppConfig is used
            // instead; this can still be null if AppConfig holds none.
            result = AppConfig.getInstance().getActivity();
        }

        return result;
    }

    @Override
    public void update(Observable observable, Object data) {


    }

    private void clearState() {


    }

    private ArrayList<RestoreItem> loadInAppPurchases() {

        ArrayList<RestoreItem> results = new ArrayList<RestoreItem>();

        // A null bundle is treated as a failed Google Play connection: the spinner is hidden and
        // the status text is replaced with an error.
        Bundle inappPurchases = billingHelper.getPurchases("inapp");

        if (inappPurchases != null) {

            ArrayList<String> names = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> sigs = new ArrayList<String>();

            // Each list is read in its own try, so an exception while reading one key leaves that
            // list as the empty default and the others unaffected.
            try {
                names = inappPurchases.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                data = inappPurchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                sigs = inappPurchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only indices present in all three lists become items. For example, 3 names, 3 data
            // entries and 2 signatures give 2 items.
            for (int i = 0; i < names.size(); i++) {
                if (i < names.size() && i < data.size() && i < sigs.size()) {
                    results.add(new RestoreItem(names.get(i), data.get(i), sigs.get(i), false, false, false));
                }

            }
        } else {
            progressBar.setVisibility(View.GONE);
            statusText.setText("Cannot connect GooglePlay please try again later.");
        }

        return results;
    }

    private ArrayList<RestoreItem> loadSubscriptions() {

        ArrayList<RestoreItem> results = new ArrayList<RestoreItem>();

        // Same reading as loadInAppPurchases, but for the "subs" type, and every resulting item is
        // flagged as a subscription.
        Bundle subscriptions = billingHelper.getPurchases("subs");

        if (subscriptions != null) {
            ArrayList<String> names = new ArrayList<String>();
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> sigs = new ArrayList<String>();

            try {
                names = subscriptions.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                data = subscriptions.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {

                sigs = subscriptions.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Items are built only for indices covered by names, data and signatures alike, and
            // each carries the subscription flag true.
            for (int i = 0; i < names.size(); i++) {
                if (i < names.size() && i < data.size() && i < sigs.size()) {
                    results.add(new RestoreItem(names.get(i), data.get(i), sigs.get(i), false, false, true));
                }

            }
        } else {
            progressBar.setVisibility(View.GONE);
            statusText.setText("Cannot connect GooglePlay please try again later.");
        }

        return results;
    }

    private void loadRestoreItems() {

        // Without a network connection only a toast is shown, and the list keeps whatever it held
        // before.
        if (!StorageUtils.isNetworkAvailable(requireHostActivity())) {
            Toast.makeText(requireHostActivity(), "No network connection.", Toast.LENGTH_SHORT).show();
        } else {
            statusText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // The list is cleared before reloading so a repeated billing setup does not duplicate
            // rows.
            restoreItems.clear();

            ArrayList<RestoreItem> subs = loadSubscriptions();
            ArrayList<RestoreItem> inapps = loadInAppPurchases();

            // If either bundle was null, its loader has already set the Google Play error text,
            // which becomes visible here; otherwise the status keeps its text from the layout.
            if (subs.size() == 0 && inapps.size() == 0) {
                // Nothing to restore
                progressBar.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
            } else {

                // Subscriptions come first and get display labels; in-app items follow and keep
                // the SKU as their label.
                restoreItems.addAll(mapSkuLabels(subs));
                restoreItems.addAll(inapps);
                purchaseList.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                itemAdapter.notifyDataSetChanged();

            }

        }

    }

    /**
     * The items are changed in place and copied into a new list in the same order. The first check
     * whose string the SKU contains sets the label, and a SKU matching none keeps the SKU as its
     * label.
     */
    private ArrayList<RestoreItem> mapSkuLabels(ArrayList<RestoreItem> list) {
        ArrayList<RestoreItem> results = new ArrayList<RestoreItem>();

        for (RestoreItem item : list) {
            if (item.sku.contains("value.1m")) {
                // Value Month
                item.label = valueMonthLabel;
            } else if (item.sku.contains("value.1y")) {
                // Value Year
                item.label = valueYearLabel;

            } else if (item.sku.contains("basic.1m")) {
                // Basic Month
                item.label = basicMonthLabel;

            } else if (item.sku.contains("basic.1y")) {
                // Basic Year
                item.label = basicYearLabel;

            } else if (item.sku.contains("premium.1m")) {
                // Premium Month
                item.label = premiumMonthLabel;

            } else if (item.sku.contains("premium.1y")) {
                // Premium Year
                item.label = premiumYearLabel;

            } else if (item.sku.contains("disneypack.1m")) {
                // Disney Month
                item.label = disneyMonthLabel;

            } else if (item.sku.contains("disneypack.1y")) {
                // Disney Year
                item.label = disneyYearLabel;

            } else if (item.sku.contains("basicplusdisney.1m")) {
                // Basic Disney Month
                item.label = basicDisneyMonthLabel;

            } else if (item.sku.contains("basicplusdisney.1y")) {
                // Basic Disney Year
                item.label = basicDisneyYearLabel;

            } else if (item.sku.contains("premiumplusdisney.1m")) {
                // Premium Disney Month
                item.label = premiumDisneyMonthLabel;

            } else if (item.sku.contains("premiumplusdisney.1y")) {
                // Premium Disney Year
                item.label = premiumDisneyYearLabel;

            } else if (item.sku.contains("disneybasictopup.1m")) {
                // Basic Disney(Top up) Month
                item.label = basicDisneyTopupMonthLabel;

            } else if (item.sku.contains("disneybasictopup.1y")) {
                // Basic Disney(Top up) Year
                item.label = basicDisneyTopupYearLabel;

            } else if (item.sku.contains("disneypremiumtopup.1m.new")) {
                // Premium Disney(Top up) Month
                item.label = premiumDisneyTopupMonthLabel;

            } else if (item.sku.contains("disneypremiumtopup.1y")) {
                // Premium Disney(Top up) Year
                item.label = premiumDisneyTopupYearLabel;

            }
            results.add(item);
        }

        return results;
    }

    /**
     * Every row is flagged as restoring before its request is sent. Requests are started in list
     * order and their responses can arrive in any order.
     */
    private void restoreAll() {
        restoredCount = 0;

        if (restoreItems.size() != 0) {
            for (int i = 0; i < restoreItems.size(); i++) {
                restoreItems.get(i).restoring = true;
                itemAdapter.notifyDataSetChanged();
                restoreItem(i, restoreItems.get(i).purchaseData, restoreItems.get(i).signature);
            }
        } else {
            showNoItemsMessage();
        }
    }

    private void showNoItemsMessage() {
        statusText.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.GONE);

        statusText.setText("There is no restore item found.");
    }

    private void restoreItem(final int index, String data, String sig) {
        // The request carries the session user's token along with the purchase's original data and
        // signature from Google Play.
        com.octo.android.robospice.request.springandroid.SpringAndroidSpiceRequest request = UserManager.getInstance().getApi().getUserApi().getSubmitPurchaseRequest(UserManager.getInstance().getSession().getUser().getToken(), data, sig);

        spiceManager.execute(request, new ResponseCallback<PurchaseCore>() {

            @Override
            public void onFailure(ServiceError error) {

                // On failure only a toast is shown; the row's flags and restoredCount are left
                // unchanged.
                Toast.makeText(requireHostActivity(), error.getMessage(),
                        Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onSuccess(PurchaseCore entity) {
                // The count is raised before the check below, so the last of N successful
                // responses sees restoredCount equal to N.
                restoredCount++;

                if (restoreItems.size() != 0) {
                    restoreItems.get(index).restoring = false;
                    restoreItems.get(index).restored = true;

                    // Only in-app items are consumed after a successful restore; subscriptions
                    // stay as they are.
                    if (!restoreItems.get(index).subscription) {
                        setConsumable(restoreItems.get(index).sku);
                    }

                    itemAdapter.notifyDataSetChanged();

                }

                sendPurchaseLog(restoreItems.get(index));

                // All items restored: notify the drawer
                if (restoredCount == restoreItems.size()) {
                    MenuActionHandler menuHandler = DrawerManager.getInstance().getDrawerListener();

                    if (menuHandler != null) {
                        menuHandler.refresh();
                    }

                }

            }
        });
    }

    private void setConsumable(String sku) {
        // A result of 0 counts as success; any other value gives the failure toast.
        int result = billingHelper.consumePurchase(sku, "inapp");

        if (result == 0) {
            DialogHelper2.showToast(getActivity(), "Set Consumable success.",
                    Toast.LENGTH_SHORT);
        } else {
            DialogHelper2.showToast(getActivity(), "Set Consumable fail.",
                    Toast.LENGTH_SHORT);
        }

    }

    private void sendPurchaseLog(RestoreItem purchase) {

        if (purchase != null) {

            Gson gson = new Gson();


            try {
                // The whole item is serialized to JSON with Gson, encoded as UTF-8 bytes and then
                // Base64. Base64.DEFAULT breaks long output into lines, and the result is sent as
                // the token argument of loginWithToken with the user's ID.
                String token = Base64.encodeToString(gson.toJson(purchase).getBytes("UTF-8"), Base64.DEFAULT);
                syncService.loginWithToken(UserManager.getInstance().getSession().getUser().getUserId(), token, new ResponseCallback<LoginResponse>() {

                    @Override
                    public void onFailure(ServiceError error) {
                        // Both outcomes are only written to the log under "log.send.server";
                        // neither one changes the screen.
                        Logger.log("log.send.server", "" + error.getMessage());
                    }

                    @Override
                    public void onSuccess(LoginResponse entity) {
                        Logger.log("log.send.server", "" + entity.getData());

                    }
                });
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
}
