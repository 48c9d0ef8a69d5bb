/*
 * Purchase screen for the no-ads package, which also links to the full version. onCreate inflates
 * the layout, builds a PurchaseListener bound to this activity, wires three buttons and registers
 * the listener with BillingObserver, and it shows dialog 1 when billing is reported unsupported.
 * onStart registers the listener again and onStop unregisters it. The static handleClick holds the
 * behaviour for each button. The store purchase opens dialog 2 only if canStartPurchase passes and
 * no_ads_package_2013 is not owned. The getjar path opens the rewards page for that product. The
 * pro path opens the full-version link and sends an AppsFlyer event.
 */
package de.evrizo.im.newvisual.iap;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.beltetor.ProductManager;

import de.evrizo.im.base.AppSettings;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.IMplusActivity;
import de.evrizo.im.newvisual.MainActivity;
import de.evrizo.im.util.ActivityUtils;
import de.evrizo.im.util.Logger2;
import de.evrizo.im.util.c.Analytics;
import de.evrizo.im.util.c.Preferences;
import de.evrizo.impluslite.R;
import de.evrizo.inappbilling.BillingDatabase;
import de.evrizo.inappbilling.BillingObserver;

public class BuyNoAdsActivity extends BuyItemsActivity {

    /**
     * A single listener instance is shared by onCreate, onStart and onStop, so unregister removes
     * the same object that was registered.
     */
    private PurchaseListener billing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityUtils.applyWindowSettings(BuyNoAdsActivity.this);

        setContentView(R.layout.ver6_noads_billing_activity);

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
        // logView is inherited from BuyItemsActivity and bound here before any click can happen.
        logView = (TextView) findViewById(R.id.log);

        findViewById(R.id.buy_no_ads_package).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(v, BuyNoAdsActivity.this);
            }
        });

        findViewById(R.id.buy_no_ads_package_getjar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(v, BuyNoAdsActivity.this);
                // The getjar and pro buttons close this screen after the hand-off; the store
                // button keeps it open for the purchase dialog.
                finish();
            }
        });

        // The getjar button is hidden when IMplusApp has no getjar context.
        if (IMplusApp.getGetJarContext() == null) {
            findViewById(R.id.buy_no_ads_package_getjar).setVisibility(View.GONE);
        }

        findViewById(R.id.buy_pro_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(v, BuyNoAdsActivity.this);
                finish();
            }
        });
    }

    public static void showScreen(Activity activity, String origin) {
        // Passes 31 and the no-ads shown-screen event name through to showBuyScreen, along with
        // origin.
        BuyItemsActivity.showBuyScreen(activity, BuyNoAdsActivity.class, 31, "iap-shown-noads-screen", origin);
    }

    public static void handleClick(View v, Activity activity) {
        switch (v.getId()) {
            // Resets local billing data: it clears BillingDatabase and sets marketbdinit to false.
            case R.id.clear_db: {
                Logger2.i("Clear db");
                BillingDatabase.clear();
                Preferences.putBoolean("marketbdinit", false);
                break;
            }
            case R.id.buy_no_ads_package: {
                Analytics.trackEvent("iap-click-noads-package", "BuyNoAdsActivity");
                Logger2.i("Billing buying: No Ads Package");
                // canStartPurchase is checked first; an owned package (empty second argument to
                // isPurchased) leaves the click as tracking only.
                if (canStartPurchase() && !AppSettings.getInstance().isPurchased("no_ads_package_2013", "")) {
                    activity.showDialog(2);
                }
                break;
            }
            case R.id.buy_no_ads_package_getjar: {
                Analytics.trackEvent("getjar-click-noads-package", "BuyNoAdsActivity");
                try {

                    // Exceptions from MainActivity.getInstance, the product lookup or the launch
                    // are caught and dropped with no log.
                    MainActivity.getInstance().launchRewardsPage(
                            ProductManager.getInstance().getProductFromID("no_ads_package_2013"));

                } catch (Exception e) {
                }
                break;
            }
            case R.id.buy_pro_version: {
                Analytics.trackEvent("buy-pro-version", "BuyNoAdsActivity");

                Logger2.i("Billing buying: Pro version");
                // Opens the full-version page through IMplusActivity.openURL with a no-ads
                // house-ads tracking parameter before the event is sent.
                IMplusActivity.openURL("http://app.appsflyer.com/de.evrizo.implusfull?pid=houseads_noads",
                        activity);
                if ("YOUR_APPSFLYER_DEV_KEY" != null) {
                    // The event name marks this no-ads screen as the entry point, apart from the
                    // matching event in BuySkypeActivity.
                    AppsFlyerLib.sendTrackingWithEvent(activity, "YOUR_APPSFLYER_DEV_KEY",
                            "IAP: BuyIMProFromNoAds", "");
                } else {
                    Logger2.w("Strange, appflyer enabled, but devkey is NULL; skipping IAP event sending: BuyProFromNoAds");
                }
                break;
            }
        }
    }
}
