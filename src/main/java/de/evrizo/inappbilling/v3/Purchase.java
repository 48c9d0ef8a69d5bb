package de.evrizo.inappbilling.v3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store's billing service describes it (INAPP_PURCHASE_DATA, a JSON object).
 * The purchase state is 0 purchased, 1 canceled, 2 refunded, the ordinals of
 * Consts.PurchaseState.
 */
public class Purchase {

	private final String orderId;
	private final String sku;
	private final long purchaseTime;
	private final int purchaseState;
	private final String developerPayload;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		orderId = o.optString("orderId");
		sku = o.optString("productId");
		purchaseTime = o.optLong("purchaseTime");
		purchaseState = o.optInt("purchaseState");
		developerPayload = o.optString("developerPayload");
	}

	public String getOrderId() {
		return orderId;
	}

	public String getSku() {
		return sku;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public int getPurchaseState() {
		return purchaseState;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}
}
