package com.android.vending.billing;

// Stand-in for the Play Store's in-app billing service interface (IInAppBillingService.aidl; the
// billing service itself is not rebuilt here), written from the project's calls: the AIDL-shaped
// interface, and a Stub whose answers are those of a store where nothing is paid: no purchases
// owned, no buy intent (billing unavailable), nothing to consume. Its product details are the
// Google Play prices the app's payment center lists (payment/product/prices, the local server).
// Only a test may answer paid, with its own subclass of Stub bound in place of the store.

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

import melnevex.lib.loader.ServiceUrls;

import org.json.JSONArray;
import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        /** billing response codes */
        protected static final int RESULT_OK = 0;
        protected static final int RESULT_BILLING_UNAVAILABLE = 3;
        protected static final int RESULT_ITEM_NOT_OWNED = 8;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The service behind the binder: the bound object itself, or else the unpaid answers. */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService) local;
            }
            return new Stub();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            ArrayList<String> details = new ArrayList<String>();
            int code = RESULT_OK;
            ArrayList<String> asked = skusBundle.getStringArrayList("ITEM_ID_LIST");
            try (InputStream in = new URL(ServiceUrls.getPaymentCenterServiceUrl() + "payment/product/prices").openStream()) {
                JSONArray items = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next())
                        .getJSONObject("data").getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject p = items.getJSONObject(i);
                    if (asked.contains(p.getString("skuFromGoogle"))) {
                        details.add(new JSONObject().put("productId", p.getString("skuFromGoogle")).put("type", type)
                                .put("title", p.getString("description")).put("price", p.getString("priceDisplayText"))
                                .put("price_amount_micros", Math.round(p.getDouble("price") * 1000000))
                                .put("price_currency_code", p.getString("priceCurrency")).toString());
                    }
                }
            } catch (Exception e) {
                code = RESULT_BILLING_UNAVAILABLE;   // the store's price list cannot be had
                details.clear();
            }
            result.putInt("RESPONSE_CODE", code);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return RESULT_ITEM_NOT_OWNED;
        }
    }
}
