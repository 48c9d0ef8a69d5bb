package de.evrizo.im.newvisual.iap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import de.evrizo.BuildConfig;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.impluslite.R;
import de.evrizo.inappbilling.items.ProductsCode;
import de.evrizo.inappbilling.items.PurchaseItem;
import de.evrizo.inappbilling.items.PurchaseItemsFactory;
import de.evrizo.inappbilling.v3.BillingEventsListener;
import de.evrizo.inappbilling.v3.Purchase;

import java.util.Vector;

/**
 * Shop list screen. On phones a tapped product opens IAPShopItemActivity; when the layout also
 * holds the item_details fragment (dual pane), the product is shown in that fragment instead.
 */
public class IAPShopActivity extends FragmentActivity {

    PurchaseItemsFactory factory = new PurchaseItemsFactory();

    private IAPShopFragment mShopFragment;
    private IAPShopItemFragment mItemFragment;

    private boolean mIsDualPain;    // true iff the IAPShopFragment and the IAPShopItemFragment are shown side by side
    private PurchaseItem mProductOnScreen;   // used only in dual mode: the item shown in the right pane
	/**
	 * Set only by launchProductActivity in dual mode and cleared by dropItemSelection once the
	 * shown item is hidden. While it is false, the next refresh picks a product for the right
	 * pane.
	 */
	private boolean mDualPainProductSelected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before setContentView so the inflated views use it.
        ThemeUtils.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ver6_iap_shop_layout);

        mShopFragment = (IAPShopFragment) getSupportFragmentManager().findFragmentById(R.id.shop);
        mItemFragment = (IAPShopItemFragment) getSupportFragmentManager().findFragmentById(R.id.item_details);

        // Dual mode depends only on whether the current layout declares the item_details fragment.
        mIsDualPain = (mItemFragment != null);

        if (savedInstanceState != null) { // restoring saved state
            // The saved product is null if nothing was selected, and launchProductActivity ignores
            // null.
            PurchaseItem prod = savedInstanceState.getParcelable("current_product");
            launchProductActivity(prod);  // if !mIsDualPain, also starts the IAPShopItemActivity with the correct parameters
        } else {
            // get the product from where available else nothing is selected
            Intent i = getIntent();
            if (i != null) {
                Bundle b = i.getExtras();
                if ((b != null) && (b.containsKey("product"))) {
                    ProductsCode code = (ProductsCode) b.getSerializable("product");
                    // A null result from the factory is ignored by launchProductActivity.
                    launchProductActivity(factory.createPurchaseItemByCode(code));
                }
            }
        }

        if (BuildConfig.useBeep) {     // Beep specific action: add listener
            IMplusApp.getInstance().getBillingProcessor().addBillingListener(listener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Order matters: purchased or hidden products drop the selection first, so the tablet
        // fallback below sees the flag already cleared.
        checkProductsStateOnScreen();  // also, removes already bought products
        performAdditionalActionsForTablets();
    }

    private void performAdditionalActionsForTablets() {
        if (mIsDualPain) {
            mItemFragment.getView().findViewById(R.id.iapicon).setVisibility(View.GONE);
            // in dual mode, if there isn't any selected product, select product at index 1
            // this point is reached also after coming back from a purchase
            if (!mDualPainProductSelected) {
                // This picks the second product even if it is already bought, and it needs the
                // list to hold at least two items.
                launchProductActivity(factory.getAllItemProducts().elementAt(1));
            }
        }
    }

    BillingEventsListener listener = new BillingEventsListener() {
        @Override
        public void itemWasPurchased(final Purchase purchase) {
            // The refresh is posted to IMplusApp.mHandler, so the views are updated on that
            // handler's thread rather than in the billing callback.
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkProductsStateOnScreen();
                    performAdditionalActionsForTablets();
                }
            });
        }

        @Override
        public void itemVerificationWasFailed(final Purchase purchase) { }
    };

    /**
     * Items are visited in factory order, so in dual mode with nothing selected, the first
     * unpurchased item becomes the selection.
     */
    private void checkProductsStateOnScreen() {
	    Vector<PurchaseItem> itemProducts = factory.getAllItemProducts();
        if (itemProducts != null) {
            for (int i = 0; i < itemProducts.size(); i++) {
                itemIsPurchasedAndModifyFields(itemProducts.get(i));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (BuildConfig.useBeep) {    // Beep specific action: remove listener
            IMplusApp.getInstance().getBillingProcessor().removeBillingListener(listener);
        }
    }

    /**
     * launchProductActivity sets the selection flag, so each pass selects at most one item until
     * dropItemSelection clears it. For example, if an unpurchased NOADS item comes first, it is
     * selected, then hidden and dropped, and the next unpurchased item takes the selection.
     */
    private void itemIsPurchasedAndModifyFields(PurchaseItem item) {
        // select next available product if any (only for dual pane)
        // make sure that there is a product selected in dual mode (without _this_ condition the preselection is lost)
        if ((!item.isPurchased()) && mIsDualPain && (!mDualPainProductSelected)) {
            launchProductActivity(item);
        }
        ProductsCode purchasedProduct = item.getCode();
        switch (purchasedProduct) {
            case SKYPE:
                setProductGone(R.id.buy_skype_package);
                dropItemSelection(item);
                break;
            // BEEP stays listed only in builds with useBeep; it is the only row that can remain
            // visible after purchase.
            case BEEP:  // change checkbox check
                if (item.isPurchased()) {
                    setItemIsPurchased(R.id.buy_beep_package);
                }
                if (!BuildConfig.useBeep) {
                    // keep the item state consistent: hide it and remove it from selection
                    setProductGone(R.id.buy_beep_package);
                    dropItemSelection(item);
                }
                break;
            case NOADS:  // change checkbox check and remove
                if (item.isPurchased()) {
                    setItemIsPurchased(R.id.buy_no_ads_package);
                }
                // NOADS is hidden whether it was bought or not.
                setProductGone(R.id.buy_no_ads_package);
                dropItemSelection(item);
                break;
            case OTR:
                setProductGone(R.id.buy_otr_package);
                dropItemSelection(item);
                break;
            default:
                break;
        }
    }

    /**
     * <p>If the item passed as a parameter is selected, clear the selection.
     * Intended to be called when the item is bought or generally removed.</p>
     *
     * @param item the item bought / removed
     */
    private void dropItemSelection(PurchaseItem item) {
        if (mDualPainProductSelected) {
            // mProductOnScreen is non-null here, because the flag is set only together with it.
            if (mProductOnScreen.equals(item)) {
                mDualPainProductSelected = false;
            }
        }
    }

    private void setProductGone(int id) {
        View itemPackage = findViewById(id);
        itemPackage.setVisibility(View.GONE);
    }

    private void setItemIsPurchased(int id) {
        View itemPackage = findViewById(id);
        ImageView checkIcon = (ImageView) itemPackage.findViewById(R.id.purchase_state);
        checkIcon.setImageResource(R.drawable.purchased_checkbox_icon);
    }

    /**
     * Only the four package rows react; any other view id is ignored.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buy_beep_package:
                launchProductActivity(factory.createPurchaseItemByCode(ProductsCode.BEEP));
                break;
            case R.id.buy_no_ads_package:
                launchProductActivity(factory.createPurchaseItemByCode(ProductsCode.NOADS));
                break;
            case R.id.buy_otr_package:
                launchProductActivity(factory.createPurchaseItemByCode(ProductsCode.OTR));
                break;
            case R.id.buy_skype_package:
                launchProductActivity(factory.createPurchaseItemByCode(ProductsCode.SKYPE));
                break;
            default:
                break;
        }
    }

    /**
     * A null product does nothing. In single pane the product travels as the "product" extra,
     * which IAPShopItemActivity passes on as its fragment's arguments.
     */
    private void launchProductActivity(PurchaseItem prod) {
        if (prod != null) {
            if (mIsDualPain) {
		        mDualPainProductSelected = true;
                // In dual screen mode, don't revert to starting a new Activity but just change the fragment
                mProductOnScreen = prod;
                mItemFragment.displayItemDetails(prod);
                selectViewInShopByItem(prod);
            } else {
                Intent intent = new Intent(this, IAPShopItemActivity.class);
                intent.putExtra("product", prod);
                startActivity(intent);
            }
        }
    }

    /**
     * Shows as selected the corresponding item button in the shop list. Used only in dual pane mode
     *
     * @param item the item product to be selected
     */
    private void selectViewInShopByItem(PurchaseItem item) {
        // All four rows are reset first so that at most one is highlighted; a code outside the
        // switch leaves none highlighted.
        findViewById(R.id.buy_skype_package).setBackgroundResource(R.color.transparent);
        findViewById(R.id.buy_beep_package).setBackgroundResource(R.color.transparent);
        findViewById(R.id.buy_no_ads_package).setBackgroundResource(R.color.transparent);
        findViewById(R.id.buy_otr_package).setBackgroundResource(R.color.transparent);

        switch (item.getCode()) {
            case SKYPE:
                findViewById(R.id.buy_skype_package).setBackgroundResource(ThemeUtils.getItemInShopButton());
                break;
            case BEEP:
                findViewById(R.id.buy_beep_package).setBackgroundResource(ThemeUtils.getItemInShopButton());
                break;
            case NOADS:
                findViewById(R.id.buy_no_ads_package).setBackgroundResource(ThemeUtils.getItemInShopButton());
                break;
            case OTR:
                findViewById(R.id.buy_otr_package).setBackgroundResource(ThemeUtils.getItemInShopButton());
                break;
            default:
                break;
        }
    }

    /**
     * onCreate reads the "product" extra as a Serializable ProductsCode. A null activity is only
     * logged, and failures to start are logged rather than thrown.
     */
    public static void showBuyItemScreen(Activity c, Enum<ProductsCode> product) {
        if (c == null) {
            Logger.w("Can't show 'BuyItemsActivity' for NULL activity , product"
                    + product);
            return;
        }

        try {
            Intent i = new Intent(c, IAPShopActivity.class);
            i.putExtra("product", product);
            c.startActivity(i);
        } catch (Exception e) {
            Logger.e("Can't start activity: " + IAPShopActivity.class, e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (BuildConfig.useBeep) {     // Beep specific action
            // When useBeep is set, the billing processor gets the result before the superclass.
            IMplusApp.getInstance().getBillingProcessor().onProcessActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only in dual mode; the value can be null if nothing was selected.
        if (mIsDualPain) outState.putParcelable("current_product", mProductOnScreen);
    }

}
