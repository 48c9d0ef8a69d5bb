package de.evrizo.inappbilling;

public class Consts {

	/**
	 * Ordinals of these constants are stored in the database, so the order must not change.
	 */
	public enum PurchaseState {
		// purchased
		PURCHASED,
		// cancelled
		CANCELED,
		// refunded
		REFUNDED;

		// Converts from an ordinal value to the PurchaseState
		public static PurchaseState valueOf(int index) {

			PurchaseState[] values = PurchaseState.values();
			// Negative or unknown ordinals read as CANCELED, which means not owned.
			if (index >= 0 && index < values.length) {
				return values[index];
			} else {
				return CANCELED;
			}
		}
	}

	public static long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

}
