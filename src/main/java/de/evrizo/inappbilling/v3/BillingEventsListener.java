package de.evrizo.inappbilling.v3;

/**
 * Told by BillingHelperV3 about purchases: one just bought in the store's purchase screen
 * (itemWasPurchased), one the store reports as owned when the helper connects (itemWasVerified),
 * or one whose signature does not verify (itemVerificationWasFailed). Only a purchase whose
 * signature verified is reported as purchased or verified.
 */
public abstract class BillingEventsListener {

	public abstract void itemWasPurchased(Purchase purchase);

	public abstract void itemVerificationWasFailed(Purchase purchase);

	/**
	 * Does nothing by default; the shop screens only follow new purchases.
	 */
	public void itemWasVerified(Purchase purchase) {
	}
}
