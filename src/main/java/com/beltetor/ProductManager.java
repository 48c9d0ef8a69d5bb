/*
 * Holds the purchasable catalogue as one process-wide instance. initialize builds four licensable
 * products from string resources and from the recommended prices returned for the four Pricing
 * constants, and getInstance serves that instance afterwards. The pricing list is what the billing
 * processor sends when asking for recommended prices, and product lookups scan the catalogue by
 * product ID.
 */
package com.beltetor;

import com.beltetor.sdk.GetJarContext;
import com.beltetor.sdk.LicensableProduct;
import com.beltetor.sdk.License;
import com.beltetor.sdk.Pricing;
import com.beltetor.sdk.Product;
import com.beltetor.sdk.RecommendedPrices;
import com.beltetor.sdk.utilities.StringUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ProductManager {
    // Pricings
    public static final Pricing PRICING_SKYPE              = new Pricing(0x3c, Float.valueOf(0f), Float.valueOf(0.1f));
    public static final Pricing PRICING_BEEP                 = new Pricing(0x3c, Float.valueOf(0f), Float.valueOf(0.1f));
    public static final Pricing PRICING_NOADS                = new Pricing(0x28, Float.valueOf(0f), Float.valueOf(0.1f));
    public static final Pricing PRICING_OTR                = new Pricing(0xa0, Float.valueOf(0f), Float.valueOf(0.1f));

    // Product IDs
    public static final String SKYPE_PACKAGE_2013 = "skype_for_lite_package_2013";
    public static final String BEEP_PACKAGE = "implus_beep_service_package";
    public static final String NO_ADS_PACKAGE_2013 = "no_ads_package_2013";
    public static final String OTR_PACKAGE_LIFETIME = "implus_otr_package";

    /**
     * The catalogue uses these two subscription IDs, whereas the licence checks in
     * GetJarBillingProcessor use the _PACKAGE IDs. The beep and OTR entries use the same ID in
     * both places.
     */
    public static final String NO_ADS_SUBSCRIPTION = "noads_subscription";
    public static final String SKYPE_SUBSCRIPTION = "skype_subscribtion";

    private Product mDisplayableProduct;
    private GetJarContext _getJarContext = null;
    private RecommendedPrices _recommendedPrices = null;
    private List _products = null;

    private HashMap availableProducts;

    private ProductManager(GetJarContext getJarContext, RecommendedPrices recommendedPrices) {
        this._getJarContext = getJarContext;
        this._recommendedPrices = recommendedPrices;
        this._products = new ArrayList(4);
        // The capacity is read before any product is added, so it is 0 here and the map grows on
        // insert.
        this.availableProducts = new HashMap(this._products.size());

        // Each of the four pricings must have a recommended price, because the result is
        // dereferenced with intValue(), which also drops any fraction. Names and descriptions come
        // from the Android string resources of the SDK context.
        this._products.add(new LicensableProduct(NO_ADS_SUBSCRIPTION, this._getJarContext.getAndroidContext().getString(R.string.settings_no_ad), this._getJarContext.getAndroidContext().getString(R.string.settings_no_ad_monthly_message), this._recommendedPrices.getRecommendedPrice(PRICING_NOADS).intValue(), License.LicenseScope.USER));
        this._products.add(new LicensableProduct(SKYPE_SUBSCRIPTION, this._getJarContext.getAndroidContext().getString(R.string.settings_skype_plugin), this._getJarContext.getAndroidContext().getString(R.string.settings_skype_plugin_monthly_message), this._recommendedPrices.getRecommendedPrice(PRICING_SKYPE).intValue(), License.LicenseScope.USER));
        this._products.add(new LicensableProduct(BEEP_PACKAGE, this._getJarContext.getAndroidContext().getString(R.string.beep_purchase_button), this._getJarContext.getAndroidContext().getString(R.string.beep_purchase_message), this._recommendedPrices.getRecommendedPrice(PRICING_BEEP).intValue(), License.LicenseScope.USER));
        this._products.add(new LicensableProduct(OTR_PACKAGE_LIFETIME, this._getJarContext.getAndroidContext().getString(R.string.controls_off_the_record), this._getJarContext.getAndroidContext().getString(R.string.otr_lifetime_message), this._recommendedPrices.getRecommendedPrice(PRICING_OTR).intValue(), License.LicenseScope.USER));
    }

    public HashMap getAvailableProducts() {
        return availableProducts;
    }

    /**
     * Static fields initialize in text order, so the Pricing constants above are already set here.
     * The list order matches the order in which the constructor adds products.
     */
    private static final List pricings = Arrays.asList(PRICING_NOADS, PRICING_SKYPE, PRICING_BEEP, PRICING_OTR);

    public static List getPricings() {
        return Collections.unmodifiableList(pricings);
    }

    private volatile static ProductManager _Instance = null;
    /**
     * Both arguments are required. Only the first successful call builds the instance; later calls
     * return it unchanged even when they pass different prices.
     */
    public static ProductManager initialize(GetJarContext theGetJarContext, RecommendedPrices theRecommendedPrices) {
        if (theGetJarContext == null) {
            throw new IllegalArgumentException("'getJarContext' cannot be NULL");
        }
        else if (theRecommendedPrices == null) {
            throw new IllegalArgumentException("'recommendedPrices' cannot be NULL");
        }
        else if (_Instance == null) {
            _Instance = new ProductManager(theGetJarContext,theRecommendedPrices);
        }
        return _Instance;
    }

    /**
     * Throws until the recommended-price callback has initialized the catalogue, for example when
     * authentication failed or was cancelled.
     */
    public static ProductManager getInstance() {
        if (_Instance != null)
            return _Instance;
        else
            throw new IllegalStateException("Must call GetJarProductManager.initialize() first");
    }

    public List getProducts() {
        return Collections.unmodifiableList(_products);
    }

    /**
     * Scans in insertion order with a case-sensitive equals and returns the first match, or null
     * if none matches. For example, "no_ads_package_2013" returns null because the catalogue holds
     * "noads_subscription" instead.
     */
    public Product getProductFromID(String productId){
        if(StringUtility.isNullOrEmpty(productId))
            throw new IllegalArgumentException("'productId' cannot be NULL or empty");

        Product product = null;

        // Determine if we have the desired product ID
        Iterator iter = this._products.iterator();
        while(iter.hasNext()){
            product = (Product)iter.next();
            if(productId.equals(product.getProductId()))
                return product;
        }

        return null;
    }

    /**
     * Only stored and returned; nothing ties it to the catalogue.
     */
    public void setDisplayableProduct(Product product) {
        this.mDisplayableProduct = product;
    }

    public Product getDisplayableProduct() {
        return mDisplayableProduct;
    }

}
