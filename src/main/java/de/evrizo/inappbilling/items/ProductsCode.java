package de.evrizo.inappbilling.items;

/**
 * The products of the in-app shop. PurchaseItemsFactory lists them in this order; the shop's
 * tablet layout preselects the item at index 1 (BEEP, the one row it keeps visible).
 */
public enum ProductsCode {
	SKYPE,
	BEEP,
	NOADS,
	OTR
}
