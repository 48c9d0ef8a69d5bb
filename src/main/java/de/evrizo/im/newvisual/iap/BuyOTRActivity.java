/*
 * Purchase screen for the OTR package. onCreate inflates its layout, creates a PurchaseListener
 * bound to this activity, wires the store and getjar buttons and registers the listener with
 * BillingObserver, and it shows dialog 1 when billing is unsupported. onStart registers again and
 * onStop unregisters, so listener registration follows the visible lifetime. The static
 * handleClick routes by view id: the store button shows dialog 2 only if canStartPurchase passes
 * and implus_otr_package is not already owned, and the getjar button opens the rewards page for
 * that product.
 */
package de.evrizo.im.newvisual.iap;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.beltetor.ProductManager;

import de.evrizo.im.base.AppSettings;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.util.ActivityUtils;
import de.evrizo.im.util.Logger2;
import de.evrizo.im.util.c.Analytics;
import de.evrizo.im.util.c.Preferences;
import de.evrizo.impluslite.R;
import de.evrizo.inappbilling.BillingObserver;

public class BuyOTRActivity extends BuyItemsActivity {

    /**
     * Built in onCreate and shared by the register and unregister calls in onStart and onStop.
     */
    private PurchaseListener billing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityUtils.applyWindowSettings(BuyOTRActivity.this);

        setContentView(R.layout.ver6_otr_billing_activity);

        billing = new PurchaseListener(this, this);

        setupViews();

        BillingObserver.register(billing);

        if (!Preferences.isBillingSupported()) {
            showDialog(1);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        BillingObserver.register(billing);
    }

    @Override
    protected void onStop() {
        super.onStop();

        BillingObserver.unregister(billing);
    }

    private void setupViews() {
        // logView comes from BuyItemsActivity.
        logView = (TextView) findViewById(R.id.log);

        findViewById(R.id.buy_otr_package).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(v, BuyOTRActivity.this);
            }
        });

        findViewById(R.id.buy_otr_package_getjar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(v, BuyOTRActivity.this);
                // After the getjar hand-off, this screen finishes; the store path stays open for
                // dialog 2.
                finish();
            }
        });

        // Without a getjar context in IMplusApp, the getjar button is hidden.
        if (IMplusApp.getGetJarContext() == null) {
            findViewById(R.id.buy_otr_package_getjar).setVisibility(View.GONE);
        }
    }

    public static void showScreen(Activity activity, String origin) {
        // Hands this class, 40, the OTR shown-screen event name and origin to showBuyScreen.
        BuyItemsActivity.showBuyScreen(activity, BuyOTRActivity.class, 40, "iap-shown-otr-screen", origin);
    }

    public static void handleClick(View v, Activity activity) {
        switch (v.getId()) {
            case R.id.buy_otr_package: {
                Analytics.trackEvent("iap-click-otr-package", "BuyOTRActivity");
                Logger2.i("Billing buying: OTR Package");

                // Both conditions are required; an owned package only produces the tracking event
                // and log line.
                if (canStartPurchase() && !AppSettings.getInstance().isPurchased("implus_otr_package", "")) {
                    activity.showDialog(2);
                }

                break;
            }
            case R.id.buy_otr_package_getjar: {
                Analytics.trackEvent("getjar-click-otr-package", "BuyOTRActivity");
                try {
                    // Failures in the activity or product lookup are swallowed silently.
                    MainActivity.getInstance().launchRewardsPage(
                            ProductManager.getInstance().getProductFromID("implus_otr_package"));
                } catch (Exception e) {
                }
                break;
            }
        }
    }
}
