package de.evrizo.inappbilling.v3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import androidx.fragment.app.FragmentActivity;

import com.android.vending.billing.IInAppBillingService;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.Utils;
import de.evrizo.inappbilling.PurchaseStore;
import de.evrizo.inappbilling.items.PurchaseItem;

import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONException;

/**
 * Talks to the store's in-app billing service (API version 3): binds to it when created, asks it
 * for the purchases the user owns, starts the store's purchase screen for a product and reads its
 * result. Every purchase is checked with Security.verifyPurchase against the app's public key
 * before a listener hears of it as purchased or verified; one that fails is reported with
 * itemVerificationWasFailed.
 */
public class BillingHelperV3 {

	private static final int API_VERSION = 3;
	/** Request code of the store's purchase screen; other activity results are not ours. */
	private static final int PURCHASE_REQUEST_CODE = 10301;

	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";

	private static final int BILLING_RESPONSE_RESULT_OK = 0;
	private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	private static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	/**
	 * The store's public key for this app (Base64, X.509). It is not part of the sources, so no
	 * purchase signature verifies and nothing is reported as bought.
	 */
	private static final String BASE64_PUBLIC_KEY = "";

	private final IMplusApp app;
	private final Vector<BillingEventsListener> listeners = new Vector<BillingEventsListener>();
	private volatile IInAppBillingService service;
	private boolean bound = false;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = IInAppBillingService.Stub.asInterface(binder);
			if (service == null) {
				Logger.w("Billing service connected without an interface");
				return;
			}
			Logger.d("Billing service connected");
			new Thread("billing-restore") {
				@Override
				public void run() {
					restorePurchases();
				}
			}.start();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Logger.w("Billing service disconnected");
			service = null;
		}
	};

	public BillingHelperV3(IMplusApp app) {
		this.app = app;
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		try {
			bound = app.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (SecurityException e) {
			Logger.w("Not allowed to bind to the billing service", e);
		}
		if (!bound) {
			Logger.i("Billing service is not available");
		}
	}

	public void addBillingListener(BillingEventsListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeBillingListener(BillingEventsListener listener) {
		listeners.remove(listener);
	}

	public void onBuyProductButtonClicked(FragmentActivity activity, PurchaseItem item) {
		launchPurchaseFlow(activity, item, ITEM_TYPE_INAPP);
	}

	public void onBuySubscriptionButtonClicked(FragmentActivity activity, PurchaseItem item) {
		launchPurchaseFlow(activity, item, ITEM_TYPE_SUBS);
	}

	/**
	 * Reads the result of the store's purchase screen, as the activity that started it receives
	 * it; results for other request codes are left alone.
	 */
	public void onProcessActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != PURCHASE_REQUEST_CODE) {
			return;
		}
		if (data == null) {
			Logger.w("Billing: purchase screen returned no data, result " + resultCode);
			return;
		}
		int response = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && purchaseData != null) {
			handlePurchase(purchaseData, signature, false);
		} else if (response == BILLING_RESPONSE_RESULT_USER_CANCELED || resultCode == Activity.RESULT_CANCELED) {
			Logger.i("Billing: purchase canceled by the user");
		} else {
			Logger.w("Billing: purchase failed, result " + resultCode + ", response " + response);
		}
	}

	/**
	 * Writes the stored purchases (PurchaseStore) to the log.
	 */
	public void logAllPurchasedItems(IMplusApp context) {
		Vector<PurchaseItem> items = PurchaseStore.queryAllPurchasedItems();
		if (items == null) {
			Logger.i("Billing: no purchases stored");
			return;
		}
		Logger.i("Billing: " + items.size() + " purchase(s) stored");
		for (PurchaseItem item : items) {
			Logger.i("Billing: " + Security.unobfuscate(context, Security.getSalt(), item.getName()) + " - "
					+ item.getQuantity());
		}
	}

	/**
	 * Unbinds from the billing service; listeners are not told of anything afterwards.
	 */
	public void destroy() {
		listeners.clear();
		service = null;
		if (bound) {
			bound = false;
			try {
				app.unbindService(connection);
			} catch (IllegalArgumentException e) {
				Logger.w("Billing service was not bound");
			}
		}
	}

	private void launchPurchaseFlow(FragmentActivity activity, PurchaseItem item, String itemType) {
		IInAppBillingService billing = service;
		if (billing == null || item == null) {
			Logger.w("Billing: no billing service, can't buy " + (item != null ? item.getName() : null));
			Utils.showNeedMarketAlert(activity);
			return;
		}
		try {
			String packageName = app.getPackageName();
			if (ITEM_TYPE_SUBS.equals(itemType)
					&& billing.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) != BILLING_RESPONSE_RESULT_OK) {
				Logger.w("Billing: subscriptions are not supported");
				Utils.showNeedMarketAlert(activity);
				return;
			}
			Bundle buyIntentBundle = billing.getBuyIntent(API_VERSION, packageName, item.getName(), itemType, "");
			int response = getResponseCode(buyIntentBundle);
			PendingIntent pendingIntent = buyIntentBundle != null
					? (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT") : null;
			if (response != BILLING_RESPONSE_RESULT_OK || pendingIntent == null) {
				Logger.w("Billing: can't buy " + item.getName() + ", response " + response);
				if (response == BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
					Utils.showNeedMarketAlert(activity);
				}
				return;
			}
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
		} catch (RemoteException e) {
			Logger.e("Billing: service error while buying " + item.getName(), e);
		} catch (IntentSender.SendIntentException e) {
			Logger.e("Billing: can't start the purchase screen for " + item.getName(), e);
		}
	}

	/**
	 * Asks the service for the one-time products and the subscriptions the user owns and reports
	 * each as verified, or as failed when its signature does not verify.
	 */
	private void restorePurchases() {
		String packageName = app.getPackageName();
		String[] types = { ITEM_TYPE_INAPP, ITEM_TYPE_SUBS };
		for (String type : types) {
			IInAppBillingService billing = service;
			if (billing == null) {
				return;
			}
			try {
				if (ITEM_TYPE_SUBS.equals(type)
						&& billing.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) != BILLING_RESPONSE_RESULT_OK) {
					continue;
				}
				String continuationToken = null;
				do {
					Bundle owned = billing.getPurchases(API_VERSION, packageName, type, continuationToken);
					int response = getResponseCode(owned);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						Logger.w("Billing: can't read owned " + type + " items, response " + response);
						break;
					}
					ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					if (dataList != null) {
						for (int i = 0; i < dataList.size(); i++) {
							String signature = signatureList != null && i < signatureList.size() ? signatureList.get(i) : null;
							handlePurchase(dataList.get(i), signature, true);
						}
					}
					continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
				} while (continuationToken != null && continuationToken.length() > 0);
			} catch (RemoteException e) {
				Logger.e("Billing: service error while reading owned " + type + " items", e);
			}
		}
	}

	private void handlePurchase(String purchaseData, String signature, boolean restored) {
		Purchase purchase;
		try {
			purchase = new Purchase(purchaseData);
		} catch (JSONException e) {
			Logger.e("Billing: purchase data can't be read: " + purchaseData, e);
			return;
		}
		boolean verified = Security.verifyPurchase(BASE64_PUBLIC_KEY, purchaseData, signature);
		Logger.i("Billing: " + purchase.getSku() + (verified ? " verified" : " failed verification"));
		// a copy, as a listener may remove itself while it is told
		ArrayList<BillingEventsListener> copy = new ArrayList<BillingEventsListener>(listeners);
		for (BillingEventsListener listener : copy) {
			if (!verified) {
				listener.itemVerificationWasFailed(purchase);
			} else if (restored) {
				listener.itemWasVerified(purchase);
			} else {
				listener.itemWasPurchased(purchase);
			}
		}
	}

	/**
	 * The response code of a billing answer; a missing code counts as OK, as the service leaves it
	 * out of some successful answers.
	 */
	private static int getResponseCode(Bundle bundle) {
		if (bundle == null) {
			return BILLING_RESPONSE_RESULT_ERROR;
		}
		Object code = bundle.get("RESPONSE_CODE");
		if (code == null) {
			return BILLING_RESPONSE_RESULT_OK;
		}
		if (code instanceof Integer) {
			return ((Integer) code).intValue();
		}
		if (code instanceof Long) {
			return (int) ((Long) code).longValue();
		}
		return BILLING_RESPONSE_RESULT_ERROR;
	}
}
