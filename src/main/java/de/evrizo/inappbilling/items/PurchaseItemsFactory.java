package de.evrizo.inappbilling.items;

import java.util.Vector;

/**
 * Makes the shop's products.
 */
public class PurchaseItemsFactory {

	/**
	 * @return the product for the code; null for null
	 */
	public PurchaseItem createPurchaseItemByCode(ProductsCode code) {
		if (code == null) {
			return null;
		}
		return new PurchaseItem(code);
	}

	/**
	 * @return every product, in the order of ProductsCode
	 */
	public Vector<PurchaseItem> getAllItemProducts() {
		Vector<PurchaseItem> products = new Vector<PurchaseItem>();
		for (ProductsCode code : ProductsCode.values()) {
			products.add(new PurchaseItem(code));
		}
		return products;
	}
}
