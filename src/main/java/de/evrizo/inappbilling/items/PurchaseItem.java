package de.evrizo.inappbilling.items;

import android.os.Parcel;
import android.os.Parcelable;

import de.evrizo.impluslite.R;
import de.evrizo.inappbilling.Consts.PurchaseState;
import de.evrizo.inappbilling.PurchaseStore;

/**
 * An in-app billing item, in one of two roles:
 * <ul>
 * <li>a product of the shop (PurchaseItemsFactory): its code, its store product id as name, and
 * the texts and pictures the shop shows for it;</li>
 * <li>a row of the purchase table (PurchaseStore): the stored, obfuscated product id as name and
 * the stored state as quantity.</li>
 * </ul>
 * Two items are equal when code and name are.
 */
public class PurchaseItem implements Parcelable {

	/** null for a row of the purchase table */
	private final ProductsCode code;
	private final String name;
	/** null for a product of the shop */
	private final PurchaseState quantity;

	/**
	 * A row of the purchase table.
	 */
	public PurchaseItem(String name, PurchaseState quantity) {
		this.code = null;
		this.name = name;
		this.quantity = quantity;
	}

	/**
	 * A product of the shop, named by its store product id.
	 */
	PurchaseItem(ProductsCode code) {
		this.code = code;
		this.name = getProductId(code);
		this.quantity = null;
	}

	private PurchaseItem(ProductsCode code, String name, PurchaseState quantity) {
		this.code = code;
		this.name = name;
		this.quantity = quantity;
	}

	/**
	 * The store product ids: the Skype and no-ads packages are sold as subscriptions, Beep and
	 * OTR as one-time products (the ids PurchaseStore checks).
	 */
	private static String getProductId(ProductsCode code) {
		switch (code) {
			case SKYPE:
				return "skype_subscribtion";
			case BEEP:
				return "implus_beep_service_package";
			case NOADS:
				return "noads_subscription";
			case OTR:
				return "implus_otr_package";
			default:
				return null;
		}
	}

	public ProductsCode getCode() {
		return code;
	}

	/**
	 * @return the store product id of a shop product, the stored (obfuscated) id of a table row
	 */
	public String getName() {
		return name;
	}

	public PurchaseState getQuantity() {
		return quantity;
	}

	public boolean isSubscription() {
		return code == ProductsCode.SKYPE || code == ProductsCode.NOADS;
	}

	/**
	 * A shop product asks PurchaseStore, as the features it unlocks do; a table row is purchased
	 * when its stored state is PURCHASED.
	 */
	public boolean isPurchased() {
		if (code == null) {
			return quantity == PurchaseState.PURCHASED;
		}
		switch (code) {
			case SKYPE:
				return PurchaseStore.checkSkypePurchasedForLite();
			case BEEP:
				return PurchaseStore.checkBeepPurchased();
			case NOADS:
				return PurchaseStore.checkInAppItemSubscription("no_ads_package_2013", "noads_subscription");
			case OTR:
				return PurchaseStore.checkOTRPurchased();
			default:
				return false;
		}
	}

	public int getTitleResource() {
		switch (code) {
			case SKYPE:
				return R.string.settings_skype_plugin;
			case BEEP:
				return R.string.beep_purchase_button;
			case NOADS:
				return R.string.settings_no_ad;
			default:
				return R.string.controls_off_the_record;
		}
	}

	public int getTextResource1() {
		switch (code) {
			case SKYPE:
				return R.string.settings_skype_plugin_monthly_message;
			case BEEP:
				return R.string.beep_purchase_message;
			case NOADS:
				return R.string.settings_no_ad_monthly_message;
			default:
				return R.string.otr_lifetime_message;
		}
	}

	public int getTextResource2() {
		switch (code) {
			case SKYPE:
				return R.string.iap_item_text2_skype;
			case BEEP:
				return R.string.iap_item_text2_beep;
			case NOADS:
				return R.string.iap_item_text2_noads;
			default:
				return R.string.iap_item_text2_otr;
		}
	}

	/**
	 * @param theme ThemeUtils.getTheme(); the product pictures are the same in both themes
	 */
	public int getImageResource(int theme) {
		switch (code) {
			case SKYPE:
				return R.drawable.ads_skype;
			case BEEP:
				return R.drawable.beep_onl;
			case NOADS:
				return R.drawable.ads_noads;
			default:
				return R.drawable.ads_otr_crypt;
		}
	}

	/**
	 * @param theme ThemeUtils.getTheme(): 1 is the black theme
	 */
	public int getButtonResource(int theme) {
		return (theme != 1) ? R.drawable.ver6_iap_gray_button : R.drawable.ver6_iap_gray_button_black;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PurchaseItem)) {
			return false;
		}
		PurchaseItem other = (PurchaseItem) o;
		return code == other.code && (name == null ? other.name == null : name.equals(other.name));
	}

	@Override
	public int hashCode() {
		return (code == null ? 0 : code.hashCode()) * 31 + (name == null ? 0 : name.hashCode());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(code == null ? -1 : code.ordinal());
		dest.writeString(name);
		dest.writeInt(quantity == null ? -1 : quantity.ordinal());
	}

	public static final Parcelable.Creator<PurchaseItem> CREATOR = new Parcelable.Creator<PurchaseItem>() {
		@Override
		public PurchaseItem createFromParcel(Parcel source) {
			int codeOrdinal = source.readInt();
			String name = source.readString();
			int quantityOrdinal = source.readInt();
			return new PurchaseItem(codeOrdinal < 0 ? null : ProductsCode.values()[codeOrdinal], name,
					quantityOrdinal < 0 ? null : PurchaseState.valueOf(quantityOrdinal));
		}

		@Override
		public PurchaseItem[] newArray(int size) {
			return new PurchaseItem[size];
		}
	};
}
