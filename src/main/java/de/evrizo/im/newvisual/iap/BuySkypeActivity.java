/*
 * Purchase screen for the product skype_for_lite_package_2013, with a link to the full version.
 * onCreate inflates its layout, creates a PurchaseListener bound to this activity, wires the
 * store, pro and getjar buttons and registers the listener with BillingObserver, and it shows
 * dialog 1 when billing is unsupported. onStart registers the listener again and onStop
 * unregisters it. The static handleClick carries the behaviour for each button. The store path
 * shows dialog 2 only if canStartPurchase passes and the product is not yet owned. The pro path
 * opens the full-version link and sends an AppsFlyer event, and the getjar path opens the rewards
 * page for the same product.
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

public class BuySkypeActivity extends BuyItemsActivity {

    /**
     * One listener per activity instance, created in onCreate and used for every register and
     * unregister call.
     */
    private PurchaseListener billing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityUtils.applyWindowSettings(BuySkypeActivity.this);

        setContentView(R.layout.ver6_skype_billing_activity);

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
        // logView is the inherited BuyItemsActivity field, bound before the buttons are wired.
        logView = (TextView) findViewById(R.id.log);

        findViewById(R.id.buy_skype_package).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(v, BuySkypeActivity.this);
            }
        });

        findViewById(R.id.buy_pro_version).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleClick(v, BuySkypeActivity.this);
                // The pro and getjar buttons finish this screen after the hand-off; the store
                // button does not, so dialog 2 can show over it.
                finish();
            }
        });

        findViewById(R.id.buy_skype_package_getjar).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                handleClick(v, BuySkypeActivity.this);
                finish();
            }
        });

        // The getjar button is hidden when IMplusApp has no getjar context.
        if (IMplusApp.getGetJarContext() == null) {
            findViewById(R.id.buy_skype_package_getjar).setVisibility(View.GONE);
        }
    }

    public static void showScreen(Activity activity, String origin) {
        // Forwards this class, 34, the shown-screen event name and origin to showBuyScreen.
        BuyItemsActivity.showBuyScreen(activity, BuySkypeActivity.class, 34, "iap-shown-skype-screen", origin);
    }

    public static void handleClick(View v, Activity activity) {
        switch (v.getId()) {
            // Clears BillingDatabase and resets the marketbdinit flag to false.
            case R.id.clear_db: {
                Logger2.i("Clear db");
                BillingDatabase.clear();
                Preferences.putBoolean("marketbdinit", false);
                break;
            }
            case R.id.buy_pro_version: {
                Analytics.trackEvent("buy-pro-version", "BuySkypeActivity");
                Logger2.i("Billing buying: Pro version");
                // The full-version link carries a tracking parameter specific to this screen, so
                // this entry point is told apart from the no-ads screen.
                IMplusActivity.openURL("http://app.appsflyer.com/de.evrizo.implusfull?pid=houseads_skype",
                        activity);
                if ("YOUR_APPSFLYER_DEV_KEY" != null) {
                    // The event name records this screen as the source of the pro purchase.
                    AppsFlyerLib.sendTrackingWithEvent(activity, "YOUR_APPSFLYER_DEV_KEY",
                            "IAP: BuyIMProFromSkype", "");
                } else {
                    Logger2.w("Strange, appflyer enabled, but devkey is NULL; skipping IAP event sending: BuyProFromSkype");
                }
                break;
            }
            case R.id.buy_skype_package: {
                Analytics.trackEvent("iap-click-skype-package", "BuySkypeActivity");
                Logger2.i("Billing buying: Skype Package");
                // canStartPurchase is checked before ownership; if the product is already
                // purchased, the click only tracks and logs.
                if (canStartPurchase() && !AppSettings.getInstance().isPurchased("skype_for_lite_package_2013", "")) {
                    activity.showDialog(2);
                }

                break;
            }
            case R.id.buy_skype_package_getjar: {
                Analytics.trackEvent("getjar-click-skype-package", "BuySkypeActivity");
                try {

                    // Any exception on the getjar path is caught and dropped without a log entry.
                    MainActivity.getInstance().launchRewardsPage(
                            ProductManager.getInstance().getProductFromID("skype_for_lite_package_2013"));

                } catch (Exception e) {
                }
                break;
            }
        }
    }
}
