/*
 * Connects the app to the SDK and turns its answers into stored licences. The constructor asks
 * whether four unmanaged products are licensed and then starts user authentication. Each positive
 * licence answer is posted to the application's handler, saved as a purchase and followed by a
 * licence refresh. A successful authentication loads recommended prices, which initialize the
 * ProductManager catalogue. All SDK helpers share one lazily built context, and building it also
 * builds the RewardsReceiver with this processor as its parent.
 */
package com.beltetor;

import android.app.Application;

import com.beltetor.sdk.GetJarContext;
import com.beltetor.sdk.GetJarManager;
import com.beltetor.sdk.GetJarPage;
import com.beltetor.sdk.Licensing;
import com.beltetor.sdk.Localization;
import com.beltetor.sdk.RecommendedPrices;
import com.beltetor.sdk.User;
import com.beltetor.sdk.UserAuth;
import com.beltetor.sdk.listener.EnsureUserAuthListener;
import com.beltetor.sdk.listener.IsUnmanagedProductLicensedListener;
import com.beltetor.sdk.listener.RecommendedPricesListener;
import com.beltetor.sdk.utilities.StringUtility;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.support.MessageFilter;
import de.evrizo.inappbilling.BillingManager;
import de.evrizo.inappbilling.PurchaseState;
import de.evrizo.inappbilling.core.PurchaseEncoder;
import de.evrizo.inappbilling.items.PurchaseItem;

public class GetJarBillingProcessor implements iGetJarStore {

    private GetJarPage mRewardsPage;

    private GetJarContext mGetJarContext;
    private RewardsReceiver mGetJarRewardsReceiver;
    Application mApplication;
    private Licensing licensing;
    private UserAuth userAuth;
    private Localization mLocalization;

    /**
     * The listener fields used here are instance initializers, so they are already set when the
     * constructor body runs. Any exception during setup makes the constructor return quietly,
     * skipping whatever licence queries or authentication request had not yet been issued.
     */
    public GetJarBillingProcessor(Application application) {
        mApplication = application;
        try {
            if (licensing == null) {
                licensing = new Licensing(getGetJarContext());
                licensing.isUnmanagedProductLicensedAsync(ProductManager.BEEP_PACKAGE, isUnmanagedProductLicensedListener);
                licensing.isUnmanagedProductLicensedAsync(ProductManager.OTR_PACKAGE_LIFETIME, isUnmanagedProductLicensedListener);
                licensing.isUnmanagedProductLicensedAsync(ProductManager.NO_ADS_PACKAGE_2013, isUnmanagedProductLicensedListener);
                licensing.isUnmanagedProductLicensedAsync(ProductManager.SKYPE_PACKAGE_2013, isUnmanagedProductLicensedListener);
                ensureUserAuth(mApplication.getResources().getString(R.string.app_name), initialUserAuthListener);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Builds a new UserAuth on each call, replacing the stored one, and hands the listener to its
     * asynchronous user check. A null or empty title, or a null listener, is rejected with
     * IllegalArgumentException before any SDK call.
     */
    private void ensureUserAuth(String theTitle, final EnsureUserAuthListener listener) {
        if (StringUtility.isNullOrEmpty(theTitle)) {
            throw new IllegalArgumentException("theTitle cannot be null");
        } else if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        } else {
            try {
                this.userAuth = new UserAuth(getGetJarContext());
                this.userAuth.ensureUserAsync(theTitle, listener);
            } catch (InterruptedException theInterruptedException) {
                Logger.e("getGetJarContext() failed");
            }
        }
    }

    /**
     * A null user means authentication failed or was cancelled; prices are then not loaded and
     * ProductManager stays uninitialized.
     */
    EnsureUserAuthListener initialUserAuthListener = new EnsureUserAuthListener() {
        @Override
        public void userAuthCompleted(User theUser) {
            if (theUser != null) {
                loadRecommendedPrices();
            } else {
                Logger.w("GetJar Store initialUserAuthListener auth failed/cancelled");
            }
        }
    };

    /**
     * Receives licence answers from the SDK and also receives true from RewardsReceiver after a
     * purchase. The work is posted to the application's handler, so storage and refresh run there
     * rather than on the caller's thread.
     */
    IsUnmanagedProductLicensedListener isUnmanagedProductLicensedListener = new IsUnmanagedProductLicensedListener() {
        @Override
        public void isUnmanagedProductLicensedEvent(final String productId, final Boolean isLicensed) {
            IMplusApp.mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // isLicensed is unboxed, so it must be non-null; a false answer stores nothing
                    // and removes nothing.
                    if (isLicensed) {
                        // Store the licensed product locally and refresh the purchased features
                        PurchaseState state = PurchaseState.PURCHASED;
                        PurchaseItem item = new PurchaseItem(state, "", productId, "", System.currentTimeMillis(), "");
                        // The empty order value and the product ID are each encoded with the
                        // application and the shared salt before saving, with the current time as
                        // purchase time.
                        BillingManager.savePurchase(PurchaseEncoder.encode(mApplication, PurchaseEncoder.getSalt(), ""), PurchaseEncoder.encode(mApplication, PurchaseEncoder.getSalt(), productId), item.purchaseState, item.purchaseTime, "");
                        IMplusApp.getInstance().refreshLicenses();
                        MessageFilter.getInstance().refresh();
                        // Listeners are notified last, after licences and the message filter have
                        // been refreshed from the saved purchase.
                        IMplusApp.getInstance().notifyLicensesChanged();
                    }
                }
            });
        }
    };

    public IsUnmanagedProductLicensedListener getIsUnmanagedProductLicensedListener() {
        return isUnmanagedProductLicensedListener;
    }

    /**
     * Requests recommended prices for the four pricings from ProductManager.getPricings(). A
     * non-null result initializes the catalogue, a null result leaves it untouched, and a failure
     * inside the callback is only logged.
     */
    protected void loadRecommendedPrices() {
        try {
            this.getLocalization().getRecommendedPricesAsync(ProductManager.getPricings(), new RecommendedPricesListener() {

                @Override
                public void recommendedPricesEvent(final RecommendedPrices theRecommendedPrices) {
                    try {
                        Logger.v(String.format("receiveRecommendedPrices()"));

                        if (theRecommendedPrices != null) {
                            ProductManager.initialize(getGetJarContext(), theRecommendedPrices);
                        }
                    } catch (Exception e) {
                        Logger.e("receiveRecommendedPrice() failed", e);
                    }
                }

            });
        } catch (InterruptedException e) {
            Logger.e("loadRecommendedPrices failed", e);
        }
    }

    /**
     * Created once and then shared by Licensing, UserAuth, Localization and the page. The rewards
     * receiver is obtained first because it is passed into the context.
     */
    public GetJarContext getGetJarContext() {
        if (this.mGetJarContext == null) {
            this.mGetJarContext = GetJarManager.createContext("YOUR_GETJAR_APP_TOKEN", "YOUR_GETJAR_ENCRYPTION_KEY", this.mApplication, getRewardsReceiver());
        }

        return this.mGetJarContext;
    }

    public RewardsReceiver getRewardsReceiver() {
        if (this.mGetJarRewardsReceiver == null) {
            this.mGetJarRewardsReceiver = new RewardsReceiver(this);
        }

        return this.mGetJarRewardsReceiver;
    }

    public Localization getLocalization() {
        if (this.mLocalization == null) {
            GetJarContext theGetJarContext = this.getGetJarContext();

            this.mLocalization = new Localization(theGetJarContext);
        }

        return this.mLocalization;
    }

    public GetJarPage getGetJarPage() {
        if (this.mRewardsPage == null) {
            GetJarContext theContext = this.getGetJarContext();

            this.mRewardsPage = new GetJarPage(theContext);
        }

        return this.mRewardsPage;
    }

    @Override
    public void showPurchaseSuccessUI(String productName, long amount) {
        Logger.d("Product was purchased " +productName);
    }

}
