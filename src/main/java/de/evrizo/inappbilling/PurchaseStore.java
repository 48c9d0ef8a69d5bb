package de.evrizo.inappbilling;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.evrizo.BuildConfig;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.SQLUtils;
import de.evrizo.im.util.managers.DBManager;
import de.evrizo.im.util.managers.OTRManager;
import de.evrizo.inappbilling.Consts.PurchaseState;
import de.evrizo.inappbilling.items.PurchaseItem;
import de.evrizo.inappbilling.v3.BillingEventsListener;
import de.evrizo.inappbilling.v3.Purchase;
import de.evrizo.inappbilling.v3.Security;

import java.util.Calendar;
import java.util.Vector;

import org.apache.commons.lang.StringUtils;

/**
 * Provides access to a database of in app billing items.
 */
public class PurchaseStore {

	public PurchaseStore(Context context) {

		SQLiteDatabase db = null;
		try {
			// The migration helper runs with the name Purchase and version 1; any failure is only
			// logged, so construction carries on.
			IMplusApp.getMigrationHelper().execute(null, "Purchase", 1);
		} catch (Exception e) {
			Logger.w("Create purchase table error.", e);
		} finally {
			DBManager.safeClose(db);
		}
		// The listener is registered only when BuildConfig.useBeep is set; otherwise billing
		// events never reach this store.
		if (BuildConfig.useBeep) {
			IMplusApp.getInstance().getBillingProcessor().addBillingListener(listener);
		}
	}

	BillingEventsListener listener = new BillingEventsListener() {
		/**
		 * Called when a purchase is verified. Stores the obfuscated purchase
		 * details and refreshes the purchased features.
		 */
		@Override
		public void itemWasVerified(Purchase purchase) {
			// A null purchase skips the database write, but the purchased flags below are still
			// refreshed.
			if (purchase != null) {
				updatePurchase(Security.obfuscate(IMplusApp.getInstance(), Security.getSalt(), purchase.getOrderId()),
						Security.obfuscate(IMplusApp.getInstance(), Security.getSalt(), purchase.getSku()),
						PurchaseState.valueOf(purchase.getPurchaseState()), purchase.getPurchaseTime(),
						purchase.getDeveloperPayload());
			}
			IMplusApp.getTransport().updateSkypePurchasedForLite();
			OTRManager.getInstance().updateOTRPurchased();
			IMplusApp.getTransport().updateBeepPurchased();
		}

		@Override
		public void itemWasPurchased(Purchase purchase) {
			if (purchase != null) {
				updatePurchase(Security.obfuscate(IMplusApp.getInstance(), Security.getSalt(), purchase.getOrderId()),
						Security.obfuscate(IMplusApp.getInstance(), Security.getSalt(), purchase.getSku()),
						PurchaseState.valueOf(purchase.getPurchaseState()), purchase.getPurchaseTime(),
						purchase.getDeveloperPayload());
			}
			IMplusApp.getTransport().updateSkypePurchasedForLite();
			OTRManager.getInstance().updateOTRPurchased();
			IMplusApp.getTransport().updateBeepPurchased();
		}

		@Override
		public void itemVerificationWasFailed(Purchase purchase) {
			if (purchase != null) {
				dropPurchase(Security.obfuscate(IMplusApp.getInstance(), Security.getSalt(), purchase.getSku()));
			}
			IMplusApp.getTransport().updateSkypePurchasedForLite();
			OTRManager.getInstance().updateOTRPurchased();
			IMplusApp.getTransport().updateBeepPurchased();
		}

	};

	/**
	 * Column order matches the index comments, but queryAllPurchasedItems looks columns up by
	 * name.
	 */
	private static final String[] PURCHASED_COLUMNS = new String[] { // projection
			"_id", // (0) product ID
			"quantity" }; // (1) item quantity

	private static final String[] HISTORY_COLUMNS = new String[] { // projection
			"_orderid", // (0) order ID
			"orderproductId", // (1) product ID
			"orderstate", // (2) item state
			"orderpurchaseTime", // (3) purchase time
			"developerPayload" }; // (4) developer payload

	/**
	 * Inserts a records to market history database
	 * 
	 */
	private static void insertOrder(String orderId, String productId, PurchaseState state, long purchaseTime,
			String developerPayload) {

		SQLiteDatabase db = null;
		try {
			db = DBManager.openWritableDB();
			ContentValues values = new ContentValues();
			values.put("_orderid", orderId);
			values.put("orderproductId", productId);
			values.put("orderstate", state.ordinal());
			values.put("orderpurchaseTime", purchaseTime);
			values.put("developerPayload", developerPayload);
			// Exceptions are logged and swallowed, so updatePurchase goes on to update the product
			// state even when the history write fails.
			DBManager.replace(db, "markethistory", null, values);
		} catch (Exception e) {
			Logger.w("insertOrder error :", e);
		} finally {
			DBManager.safeClose(db);
		}
	}

	/**
	 * Stores the state of a purchased item in the database
	 */
	private static void updatePurchasedItem(String productId, int quantity) {

		SQLiteDatabase db = null;
		try {
			db = DBManager.openWritableDB();
			ContentValues values = new ContentValues();
			values.put("_id", productId);
			values.put("quantity", quantity);
			// quantity stores a state ordinal, not a count: PURCHASED is 0, CANCELED is 1 and
			// REFUNDED is 2.
			DBManager.replace(db, "marketpurchased", null, values);
		} catch (Exception e) {
			Logger.w("updatePurchasedItem error :", e);
		} finally {
			DBManager.safeClose(db);
		}
	}

	/**
	 * Marks a purchased item as canceled in the database
	 */
	private static void dropPurchase(String productId) {

		SQLiteDatabase db = null;
		try {
			db = DBManager.openWritableDB();
			ContentValues values = new ContentValues();
			values.put("_id", productId);
			int q = PurchaseState.CANCELED.ordinal();// CANCELED = 1
			values.put("quantity", q);
			DBManager.replace(db, "marketpurchased", null, values);
		} catch (Exception e) {
			Logger.w("updatePurchasedItem error :", e);
		} finally {
			DBManager.safeClose(db);
		}
	}

	/**
	 * Records the order in the history and updates the purchased item state.
	 * 
	 */
	public static synchronized int updatePurchase(String orderId, String productId, PurchaseState state,
			long purchaseTime, String developerPayload) {

		Logger.v("Billing DB insert " + orderId + " " + productId + " " + state + " " + purchaseTime + " "
				+ developerPayload);
		insertOrder(orderId, productId, state, purchaseTime, developerPayload);

		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = DBManager.openWritableDB();
			// The cursor only has to be non-null; its rows are never read before the product state
			// is written.
			c = DBManager.rawQuery(db, "markethistory", HISTORY_COLUMNS, "orderproductId"
					+ "=?", new String[] { productId }, null, null, null);

			if (c == null) {
				return 0;
			}
			updatePurchasedItem(productId, state.ordinal());
		} finally {
			if (c != null) {
				c.close();
			}
			DBManager.safeClose(db);
		}
		// Returns 0 on every path, so callers learn nothing about success from the value.
		return 0;
	}

	/**
	 * Returns all purchase information from market database
	 * 
	 */
	public static Vector<PurchaseItem> queryAllPurchasedItems() {

		// Null here and on failures; getInAppItemState treats null like an empty list.
		if (!SQLUtils.existsTable("marketpurchased")) {
			return null;
		}
		Vector<PurchaseItem> purchaseItems = new Vector<PurchaseItem>();

		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = DBManager.openReadableDB();
			c = DBManager.rawQuery(db, "marketpurchased", PURCHASED_COLUMNS, null, null, null, null,
					null);

			if (c != null) {
				while (c.moveToNext()) {

					int nameIndex = c.getColumnIndexOrThrow("_id");
					int stateIndex = c.getColumnIndexOrThrow("quantity");

					String pid = c.getString(nameIndex);

					// The value is read as text and then parsed; a non-numeric value throws, the
					// catch below logs it, and the method returns null, dropping any items already
					// read.
					String st = c.getString(stateIndex);

					// A stored "2" becomes REFUNDED, and an ordinal out of range becomes CANCELED.
					PurchaseState quantity = PurchaseState.valueOf(Integer.parseInt(st));

					purchaseItems.add(new PurchaseItem(pid, quantity));

				}
				return purchaseItems;
			}

		} catch (Exception e) {
			Logger.w("Can't read dialog from DB ", e);
		} finally {
			try {
				if (c != null) {
					c.close();
				}
				DBManager.safeClose(db);
			} catch (Exception e) {
				Logger.w("Can't read dialog from DB ", e);
			}
		}
		return null;
	}

	/**
	 * Returns <code>true</code> in case the skype support package is purchased.
	 */
	public static boolean checkSkypePurchasedForLite() {

		// True if either the one-time package SKU or the subscription SKU is PURCHASED, under the
		// cutoff rule of the two-argument getInAppItemState.
		return checkInAppItemSubscription("skype_for_lite_package_2013",
				"skype_subscribtion");
	}

	public static boolean checkOTRPurchased() {
		// Returns true without reading the store.
		return true;
	}

	/**
	 * Returns <code>true</code> in case the beep support package is purchased.
	 */
	public static boolean checkBeepPurchased() {

		return checkInAppItemPurchased("implus_beep_service_package");
	}

	/**
	 * Returns the stored state of the specified item, or CANCELED if it is not found.
	 */
	public static PurchaseState getInAppItemState(String sku) {

		try {
			// Each lookup reads the whole table again.
			Vector<PurchaseItem> all = queryAllPurchasedItems();
			if (all != null) {
				int cnt = all.size();
				for (int i = 0; i < cnt; i++) {
					String ni = Security.unobfuscate(IMplusApp.getInstance(), Security.getSalt(), all.get(i).getName());
					PurchaseState q = all.get(i).getQuantity();
					// The first matching row decides the result.
					if (StringUtils.equals(ni, sku)) {
						return q;
					}
				}
			}
		} catch (Throwable t) {
			Logger.e("Get product info failed " + sku, t);
		}
		return PurchaseState.CANCELED;
	}

	/**
	 * Returns the stored state of the item or its subscription, or CANCELED if
	 * neither is found.
	 */
	public static PurchaseState getInAppItemState(String sku, String skuSubs) {

		try {

			Vector<PurchaseItem> all = queryAllPurchasedItems();
			if (all != null) {
				int cnt = all.size();
				for (int i = 0; i < cnt; i++) {
					String ni = Security.unobfuscate(IMplusApp.getInstance(), Security.getSalt(), all.get(i).getName());
					PurchaseState q = all.get(i).getQuantity();
					if (StringUtils.equals(ni, sku)) { // This one expires
														// January 1 2014
						Calendar c = Calendar.getInstance();
						// The cutoff is a fixed instant in the device's default time zone. After
						// that instant the first SKU's row is skipped and the loop continues, so
						// only the subscription SKU can still match.
						c.set(2014, 0, 1, 0, 0, 1);
						long willExpireLong = c.getTimeInMillis();
						if (System.currentTimeMillis() < willExpireLong) {
							return q;
						}
					}
					// The subscription does not expire
					if (StringUtils.equals(ni, skuSubs)) {
						return q;
					}
				}
			}

		} catch (Throwable t) {
			Logger.e("Check Product Skype failed", t);
		}
		return PurchaseState.CANCELED;
	}

	/**
	 * Returns <code>true</code> in case the specified item is purchased.
	 */
	public static boolean checkInAppItemPurchased(String sku) {

		PurchaseState ps = getInAppItemState(sku);
		// Only PURCHASED counts; CANCELED, REFUNDED and not-found all give false.
		return (ps == PurchaseState.PURCHASED);
	}

	/**
	 * Returns <code>true</code> in case the specified item is purchased.
	 */
	public static boolean checkInAppItemSubscription(String sku, String skuSubs) {

		PurchaseState ps = getInAppItemState(sku, skuSubs);
		return (ps == PurchaseState.PURCHASED);
	}
}
