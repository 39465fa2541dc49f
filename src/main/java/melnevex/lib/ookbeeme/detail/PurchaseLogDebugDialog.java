/*
 * Shows a debug list of the purchase logs stored in the current user's preferences, and a button
 * to clear them. loadPurchaseLogs parses the stored JSON map into two lists: Google Play purchases
 * first, then one group per remaining key. Each group starts with an empty placeholder object that
 * is drawn as a header. separatorPositions holds the header indexes in the combined space where
 * purchases come before products. The adapter reads that combined space through getItem,
 * getItemViewType and getCount. The spice manager is started and stopped with the dialog's onStart
 * and onStop.
 */
package melnevex.lib.ookbeeme.detail;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.octo.android.robospice.JacksonSpringAndroidSpiceService;
import com.melnevex.buffet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import melnevex.lib.data.inapp.PurchaseInfoInAppBilling;
import melnevex.lib.ookbeeme.service.CallbackSpiceManager;
import melnevex.lib.ookbeeme.service.UserManager;
import melnevex.lib.ookbeeme.service.product.ProductPriceInfo;
import melnevex.lib.util.DateUtils;
import melnevex.lib.v3.storage.AppPrefs;

public class PurchaseLogDebugDialog extends DialogFragment implements ListView.OnClickListener {

    private View rootView;
    private ListView listView;
    private CallbackSpiceManager spiceManager = new CallbackSpiceManager(JacksonSpringAndroidSpiceService.class);
    private Button clearButton;
    private ArrayAdapter<Object> adapter;
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    /**
     * The header indexes are counted across purchaseItems followed by productItems, the same order
     * getItem uses.
     */
    private TreeSet<Integer> separatorPositions = new TreeSet<>();
    private List<ProductPriceInfo> productItems = new ArrayList<>();
    private List<PurchaseInfoInAppBilling> purchaseItems = new ArrayList<>();

    @Override
    public void onClick(View v) {
        if (v == clearButton) {
            clearPurchaseLog();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        spiceManager.start(getActivity());
    }

    @Override
    public void onStop() {
        spiceManager.shouldStop();
        super.onStop();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built once and the list loaded once; later calls return the cached view.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.a_fragment_help_shift_log, container, false);
            initViews();
            setupList();

        }
        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle("Show cache of PurchaseLog");
        return dialog;
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // The style must be set before show for the frameless Holo Light theme to apply.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        super.show(manager, tag);
    }

    @Override
    public int show(@NonNull FragmentTransaction transaction, String tag) {
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        return super.show(transaction, tag);
    }

    private void initViews() {
        listView = (ListView) rootView.findViewById(R.id.listview_debug_purchaselog);
        clearButton = (Button) rootView.findViewById(R.id.button_debug_purchaselog_clearalldatabase);
        clearButton.setOnClickListener(this);
    }

    /**
     * Empties both in-memory lists and refreshes the list view, then removes the "purchaseSuccess"
     * key from the preferences named by the user id. apply writes that removal asynchronously.
     */
    private void clearPurchaseLog() {
        productItems.clear();
        purchaseItems.clear();
        adapter.notifyDataSetChanged();
        SharedPreferences pref = AppPrefs.getPrefsByName(getActivity(), UserManager.getInstance().getSession().getUser().getUserId());
        pref.edit().remove("purchaseSuccess").apply();
    }

    private void loadPurchaseLogs() {
        String text = AppPrefs.getPurchaseSuccess(getActivity(), UserManager.getInstance().getSession().getUser().getUserId());
        Gson gson = new Gson();
        // When jsonToMap returns null, both lists stay empty and the dialog shows no rows.
        Map<String, Object> purchaseSuccess = AppPrefs.jsonToMap(text);

        if (purchaseSuccess != null) {

            if (purchaseSuccess.containsKey("purchaseGooglePlaySuccess")) {
                // An empty PurchaseInfoInAppBilling acts as the header placeholder. When the list
                // starts empty, it sits at index 0.
                purchaseItems.add(new PurchaseInfoInAppBilling());

                separatorPositions.add(purchaseItems.size() - 1);

                // The map holds untyped values, so each one is written back to JSON and parsed
                // again with a TypeToken into a typed list.
                String purchaseGooglePlaySuccess = gson.toJson(purchaseSuccess.get("purchaseGooglePlaySuccess"));
                List<PurchaseInfoInAppBilling> purchaseInfoInAppBillingList = gson.fromJson(purchaseGooglePlaySuccess, new TypeToken<List<PurchaseInfoInAppBilling>>() {
                }.getType());
                purchaseItems.addAll(purchaseInfoInAppBillingList);

                // The key is removed here, so the loop below sees only product keys.
                purchaseSuccess.remove("purchaseGooglePlaySuccess");
            }

            Set<String> products = purchaseSuccess.keySet();

            for (String product : products) {
                productItems.add(new ProductPriceInfo(product));

                // After the placeholder is added, this index is its position in the combined list.
                // Example: with 3 purchase rows, the first product header lands at 3 - 1 + 1 = 3.
                // A next header after 2 entries lands at 3 - 1 + 4 = 6.
                separatorPositions.add(purchaseItems.size() - 1 + productItems.size());

                String productSuccess = gson.toJson(purchaseSuccess.get(product));
                List<ProductPriceInfo> productPriceInfoList = gson.fromJson(productSuccess, new TypeToken<List<ProductPriceInfo>>() {
                }.getType());

                productItems.addAll(productPriceInfoList);
            }
        }
    }

    private void bindPurchase(ViewHolder viewHolder, PurchaseInfoInAppBilling purchaseInfoInAppBilling) {
        StringBuilder detail = new StringBuilder();
        detail.append("OrderId : " + purchaseInfoInAppBilling.getOrderId() + "\n");
        detail.append("PackageName : " + purchaseInfoInAppBilling.getPackageName() + "\n");
        detail.append("Sku : " + purchaseInfoInAppBilling.getSku() + "\n");
        detail.append("PurchaseTime : " + purchaseInfoInAppBilling.getPurchaseTime() + "\n");
        detail.append("PurchaseState : " + purchaseInfoInAppBilling.getPurchaseState() + "\n");
        detail.append("DeveloperPayload : " + purchaseInfoInAppBilling.getDeveloperPayload() + "\n");
        detail.append("Token : " + purchaseInfoInAppBilling.getToken() + "\n");
        detail.append("Signature : " + purchaseInfoInAppBilling.getSignature() + "\n");
        detail.append("IsAutoRenewing : " + purchaseInfoInAppBilling.isAutoRenewing());
        viewHolder.detailView.setText(detail.toString());
        // Both row kinds show the entry's timestamp formatted through DateUtils.
        viewHolder.timeView.setText(DateUtils.formatDateTime(purchaseInfoInAppBilling.getTimeStamp()).toString());
    }

    private void bindProduct(ViewHolder viewHolder, ProductPriceInfo productPriceInfo) {
        StringBuilder detail = new StringBuilder();
        detail.append("ProductCode : " + productPriceInfo.getProductCode() + "\n");
        detail.append("PurchaseCode : " + productPriceInfo.getPurchaseCode() + "\n");
        detail.append("Price : " + productPriceInfo.getPrice() + "\n");
        detail.append("PriceCurrency : " + productPriceInfo.getPriceCurrency() + "\n");
        detail.append("Description : " + productPriceInfo.getDescription() + "\n");
        detail.append("SubscriptionLength : " + productPriceInfo.getSubscriptionLength() + "\n");
        detail.append("isAutoRecurring : " + productPriceInfo.isAutoRecurring() + "\n");
        detail.append("PaymentUrl : " + productPriceInfo.getPaymentUrl());
        viewHolder.detailView.setText(detail.toString());
        viewHolder.timeView.setText(DateUtils.formatDateTime(productPriceInfo.getTimeStamp()).toString());
    }

    /**
     * The logs must be loaded before the adapter is built, since the adapter reads the filled
     * lists and separatorPositions.
     */
    private void setupList() {
        loadPurchaseLogs();

        // Resource id 0 is passed because getView inflates its own layouts. The recycled view v is
        // overwritten, so a new row view is inflated on every call.
        adapter = new ArrayAdapter<Object>(getActivity(), 0) {

            public View getView(int position, View v, ViewGroup parent) {
                LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                Object itemAtPosition = getItem(position);
                int type = getItemViewType(position);
                ViewHolder viewHolder = new ViewHolder();

                switch (type) {
                    case TYPE_HEADER:
                        v = layoutInflater.inflate(R.layout.helpshift_seprator_item, null);
                        viewHolder.titleView = (TextView) v.findViewById(R.id.text_restore_head_separator);
                        viewHolder.separatorLayout = (LinearLayout) v.findViewById(R.id.linear_root_head_separator);
                        viewHolder.separatorLayout.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.bg_melnevex_me));
                        // A header's title comes from its placeholder; the instanceof test decides
                        // which class to cast to.
                        String title = itemAtPosition instanceof PurchaseInfoInAppBilling ? ((PurchaseInfoInAppBilling) itemAtPosition).getTitleHeader() : ((ProductPriceInfo) itemAtPosition).getTitleHeader();
                        viewHolder.titleView.setText(title);
                        viewHolder.titleView.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));

                        break;
                    case TYPE_ITEM:
                        v = layoutInflater.inflate(R.layout.item_helpshift_debug, null);
                        viewHolder.timeView = (TextView) v.findViewById(R.id.txt_time_debug_helpshift_log);
                        viewHolder.statusView = (TextView) v.findViewById(R.id.txt_status_debug_helpshift_log);
                        viewHolder.detailView = (TextView) v.findViewById(R.id.textview_debug_purchaselog_detail);
                        viewHolder.statusView.setVisibility(View.GONE);

                        // A row is treated as a product when it is a ProductPriceInfo and as a
                        // purchase otherwise.
                        if (itemAtPosition instanceof ProductPriceInfo) {
                            ProductPriceInfo productPriceInfo = (ProductPriceInfo) itemAtPosition;
                            bindProduct(viewHolder, productPriceInfo);

                        } else {
                            PurchaseInfoInAppBilling purchaseInfoInAppBilling = (PurchaseInfoInAppBilling) itemAtPosition;
                            bindPurchase(viewHolder, purchaseInfoInAppBilling);
                        }
                        break;

                }
                v.setTag(viewHolder);
                return v;
            }

            @Override
            public Object getItem(int position) {
                // Positions below purchaseItems.size() read purchases; the rest are offset into
                // products. With 3 purchases, position 5 returns productItems.get(2).
                return position < purchaseItems.size() ? purchaseItems.get(position) : productItems.get(position - purchaseItems.size());
            }

            @Override
            public int getViewTypeCount() {
                // There are two view types, matching TYPE_HEADER and TYPE_ITEM, which
                // getItemViewType returns.
                return 2;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public int getItemViewType(int position) {
                // A position found in separatorPositions is drawn as a header; every other
                // position is drawn as an item.
                return separatorPositions.contains(position) ? TYPE_HEADER : TYPE_ITEM;
            }


            @Override
            public int getCount() {
                return purchaseItems.size() + productItems.size();
            }
        };

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }


    /**
     * Holds the views of one row and is set as the row's tag. Header rows fill titleView and
     * separatorLayout; item rows fill timeView, statusView and detailView.
     */
    public static class ViewHolder {
        public TextView titleView;
        public TextView detailView;
        public TextView statusView;
        public TextView timeView;
        public Button actionButton;
        public LinearLayout separatorLayout;
    }
}
