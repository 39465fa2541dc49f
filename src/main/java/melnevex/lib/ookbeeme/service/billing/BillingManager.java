/*
 * Wraps the Google Play in-app billing service for one context: it binds the billing service, runs
 * an IabHelper setup, then requests buy intents, lists owned purchases, consumes them, and queries
 * product details and inventory. Two connections run side by side. The ServiceConnection fills
 * billingService, which the direct calls use, while the helper's setup sets setupDone, which gates
 * purchases and backs queryInventory. Results go to the member listener and, when one is given, to
 * a per-call listener. Buy and product-detail requests run on new threads, while the other calls
 * run on the caller's thread, and dispose releases both connections.
 */
package melnevex.lib.ookbeeme.service.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import melnevex.lib.ookbeeme.service.billing.util.IabHelper;
import melnevex.lib.ookbeeme.service.billing.util.BillingResult;
import melnevex.lib.ookbeeme.service.billing.util.DataCache;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingManager {

	/**
	 * Product IDs whose prices the default inventory listener logs.
	 */
	public static final String TEST_SKU_AUDIO_BOOK = "test.audio.book";
	public static final String TEST_SKU_AUDIO_BOOK_PLAIN = "testaudiobook";

	/**
	 * Reserved Play product IDs that answer with a fixed outcome instead of a real sale.
	 */
	public static final String TEST_PURCHASED = "android.test.purchased";
	public static final String TEST_CANCELED = "android.test.canceled";
	public static final String TEST_REFUNDED = "android.test.refunded";
	public static final String TEST_ITEM_UNAVAILABLE = "android.test.item_unavailable";

	// In-app billing response codes
	public static final int RESULT_OK = 0;
	public static final int RESULT_USER_CANCELED = 1;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_UNAVAILABLE = 4;
	public static final int RESULT_DEVELOPER_ERROR = 5;
	public static final int RESULT_ERROR = 6;
	public static final int RESULT_ITEM_ALREADY_OWNED = 7;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private int billingApiVersion;
	private Handler handler;
	private Context context;
	private IabHelper helper;
	/**
	 * Assigned only by serviceConnection and cleared when the service disconnects, so it stays
	 * null until the bind completes.
	 */
	private IInAppBillingService billingService;
	/**
	 * Built by querySkuDetails and read later on its worker thread, so a second call replaces it
	 * before an earlier worker may have read it.
	 */
	private Bundle queryBundle;

	private String packageName = "";
	/**
	 * A no-op default lets the callbacks below be invoked without null checks; passing null to
	 * setListener would break those calls.
	 */
	private PurchaseListener listener = new PurchaseListener() {

		@Override
		public void onSetupStarted() {
			// Default
		}

		@Override
		public void onSetupFinished(int resp) {
			// Default
		}

		@Override
		public void onPurchaseResult(int resp) {
			// Default
		}

		@Override
		public void onBuyFailed() {
			// Default
		}
	};

	public PurchaseListener getListener() {
		return listener;
	}

	public void setListener(PurchaseListener listener) {
		this.listener = listener;
	}

	private String base64PublicKey = "YOUR_BASE64_PUBLIC_KEY";

	/**
	 * Sent as the developer payload of each getBuyIntent request.
	 */
	private String developerPayload = "ThisIsApayloaad";

	/**
	 * Becomes true only when the helper setup succeeds, and nothing shown here resets it, not even
	 * dispose.
	 */
	private boolean setupDone = false;
	/**
	 * The product IDs that querySkuDetails sends; the list starts empty.
	 */
	private ArrayList<String> skuList = new ArrayList<String>();

	/**
	 * Creates the helper but binds nothing; startSetup or launchPurchaseFlow has to run before any
	 * call that uses billingService.
	 */
	public BillingManager(Context context, int billingApiVersion) {
		this.context = context;
		this.billingApiVersion = billingApiVersion;
		helper = new IabHelper(this.context, base64PublicKey);
		packageName = context.getPackageName();
	}

	public void startSetup() {
		startSetupWithListener(null);
	}

	/**
	 * The bind and the helper setup proceed independently and setupDone tracks only the helper, so
	 * billingService may still be null when success is reported. Each call binds again.
	 */
	public void startSetupWithListener(final PurchaseListener setupListener) {
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(BillingResult result) {
				// On failure only the member listener hears about it; setupListener is not called,
				// so a purchase waiting in launchPurchaseFlow never starts.
				if (!result.isSuccess()) {
					AppLog.Logger.debug("Audio.Billing.Init", "Problem setting up In-app Billing: " + result);
					listener.onSetupFinished(result.getResponse());
				} else {
					AppLog.Logger.debug("Audio.Billing.Init", "OK setting up In-app Billing: " + result);
					setupDone = true;
					listener.onSetupFinished(result.getResponse());
					if (setupListener != null) {
						setupListener.onSetupFinished(result.getResponse());
					}
				}
			}
		});
	}

	public void onIntentReceived(Intent intent) {
		// Intentionally left empty
	}

	/**
	 * Returns the bundle only when RESPONSE_CODE is 0. Any other code, or any exception, including
	 * the one thrown while billingService is still null, yields null.
	 */
	public Bundle getPurchases(String itemType) {
		try {
			Bundle ownedItems = billingService.getPurchases(3, packageName, itemType, null);
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) {
				return ownedItems;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Use this method to start activity purchasing flow.
	 *
	 * @param sku
	 *            is Product ID provide in google play developer console
	 * @param requestCode
	 *            the first parameter of onActivityResult() method
	 * @param activity
	 *            is mark to start calling the startIntentSenderForResult() method
	 */

	public void launchPurchaseFlow(String sku, int requestCode, Activity activity) {
		launchPurchaseFlow(sku, requestCode, activity, null);
	}

	/**
	 * If setup has not succeeded yet, it runs setup first and starts the buy from the success
	 * callback; the inline listener's other methods do nothing.
	 */
	public void launchPurchaseFlow(final String sku, int requestCode, final Activity activity, final PurchaseListener purchaseListener) {
		if (!setupDone) {
			startSetupWithListener(new PurchaseListener() {

				@Override
				public void onSetupStarted() {
				}

				@Override
				public void onSetupFinished(int resp) {
					startBuyIntent(sku, requestCode, activity, purchaseListener);
				}

				@Override
				public void onPurchaseResult(int resp) {
				}

				@Override
				public void onBuyFailed() {
				}
			});
		} else {
			startBuyIntent(sku, requestCode, activity, purchaseListener);

		}
	}

	/**
	 * Runs on a new thread, and the purchase outcome arrives later through the activity's
	 * onActivityResult with requestCode. Any exception in the try is reported as onBuyFailed,
	 * first to the member listener and then to purchaseListener, on this worker thread.
	 */
	private void startBuyIntent(final String sku, final int requestCode, final Activity activity, final PurchaseListener purchaseListener) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				// Thrown outside the try, so it ends the worker thread without reaching
				// onBuyFailed.
				if (!setupDone) {
					throw new IllegalStateException();
				}

				try {
					AppLog.Logger.debug("Audio.Billing", "trying to buy!");

					Bundle buyIntentBundle = billingService.getBuyIntent(3, packageName, sku, "inapp", developerPayload);
					// A missing BUY_INTENT leaves pendingIntent null, so the next call throws and
					// the catch reports the failure.
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

					activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(),
							Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));

					AppLog.Logger.debug("Audio.Billing.Try", "BUY GAME");
				} catch (Exception e) {
					AppLog.Logger.debug("Audio.Buy", "ERROR");
					e.printStackTrace();
					listener.onBuyFailed();
					if (purchaseListener != null) {
						purchaseListener.onBuyFailed();
					}
				}
			}
		}).start();

	}

	/**
	 * Leaves helper null and setupDone unchanged, so queryInventory must not be called after this.
	 */
	public void dispose() {
		if (helper != null) {
			helper.dispose();
		}
		helper = null;

		// Unbinds only while the service is connected.
		if (billingService != null) {
			context.unbindService(serviceConnection);
		}
	}

	/**
	 * Queries the details of the products in the SKU list and logs the first one.
	 */
	public void querySkuDetails() {
		// The bundle holds skuList as it is at the time of this call.
		queryBundle = new Bundle();
		queryBundle.putStringArrayList("ITEM_ID_LIST", skuList);

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					AppLog.Logger.debug("Audio.Billing.Price", "Trying to get price!");
					Bundle skuDetailBundle = billingService.getSkuDetails(3, packageName, "inapp",
							queryBundle);
					AppLog.Logger.debug("Audio.Billing.Price", "Got bundle :D, bundle has " + skuDetailBundle.size());
					AppLog.Logger.debug("Audio.Billing.Price", "______________________________________________");
					ArrayList<String> skuDetails = skuDetailBundle.getStringArrayList("DETAILS_LIST");
					// Logs only the first entry that parses; a malformed entry is skipped and the
					// loop tries the next one.
					for (String sku : skuDetails) {
						try {
							JSONObject object = new JSONObject(sku);
							String productId = object.getString("productId");
							AppLog.Logger.debug("Audio.Billing.Price", object.getString("title") + "(" + productId + ") :"
									+ object.getString("price"));
							break;
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Consumes the owned purchase with the given product ID.
	 *
	 * @param sku
	 *            the product ID of the purchase to consume
	 * @return the response code of the consume request, or -1 if the purchase was not found or the request failed
	 * @param type
	 *            the item type of the purchases to search
	 */
	public int consumePurchase(String sku, String type) {
		Bundle purchasesBundle = getPurchases(type);

		String token = "";
		if (purchasesBundle != null) {
			ArrayList<String> purchases = purchasesBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			ArrayList<String> purchasesData = purchasesBundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			// The item and data lists run in parallel, so index i of one matches index i of the
			// other. For example, with items [a, b] and sku b, the code reads data[1], takes its
			// purchaseToken and returns the consume response.
			for (int i = 0; i < purchasesBundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size(); i++) {
				if(purchases.get(i).equals(sku)) {
					String purchaseData = purchasesData.get(i);

					JSONObject o;
					try {
						o = new JSONObject(purchaseData);
						token = o.getString("purchaseToken");
						return billingService.consumePurchase(3, packageName, token);
					} catch (RemoteException e1) {
						e1.printStackTrace();
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					// Only the first matching entry is tried; a JSON or remote failure falls
					// through to -1.
					break;
				}
			}
		}
		return -1;
	}


	/**
	 * Reports to inventoryListener, which logs the two sample prices on success.
	 */
	public void queryInventory(List<String> moreSkus) {

		helper.queryInventoryAsync(true, moreSkus, inventoryListener);
	}

	public void queryInventory(List<String> moreSkus, IabHelper.QueryInventoryFinishedListener l) {

		helper.queryInventoryAsync(true, moreSkus, l);
	}


	/**
	 * The only place billingService is assigned; Android delivers both callbacks on the main
	 * thread.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			billingService = IInAppBillingService.Stub.asInterface(service);
		}
	};
	private IabHelper.QueryInventoryFinishedListener inventoryListener;

	{
		// Assigned in an instance initializer, which runs before the constructor body, so the
		// listener exists as soon as the object does.
		inventoryListener = new IabHelper.QueryInventoryFinishedListener() {

			@Override
			public void onQueryInventoryFinished(BillingResult result, DataCache inventory) {
				if (!result.isFailure()) {
					String single = inventory.getChannel(TEST_SKU_AUDIO_BOOK).getPrice();
					String twobook = inventory.getChannel(TEST_SKU_AUDIO_BOOK_PLAIN).getPrice();
					AppLog.Logger.debug("Audio.Billing.Sameple", "Sameple price : " + single);
					AppLog.Logger.debug("Audio.Billing.Sameple", "Sameple price 2 : " + twobook);
				}
			}
		};
	}

	/**
	 * onSetupFinished comes from the helper's setup callback, while onBuyFailed arrives on the
	 * worker thread of startBuyIntent.
	 */
	public interface PurchaseListener {
		void onSetupStarted();

		void onSetupFinished(int resp);

		void onPurchaseResult(int resp);

		void onBuyFailed();
	}

}
