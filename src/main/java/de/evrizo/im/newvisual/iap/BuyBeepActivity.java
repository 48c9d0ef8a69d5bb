/*
 * Purchase screen for the beep service package. onCreate inflates the layout, creates a
 * PurchaseListener bound to this activity, wires the buttons and registers the listener with
 * BillingObserver, and it shows dialog 1 when Preferences reports that billing is unsupported.
 * onStart registers the listener as well and onStop unregisters it. The static handleClick does
 * the work for each button and takes the activity as a parameter. The store path shows dialog 2
 * only when canStartPurchase allows it and the package is not yet purchased, while the getjar path
 * opens the rewards page for the same product id.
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
import de.evrizo.inappbilling.BillingDatabase;
import de.evrizo.inappbilling.BillingObserver;

public class BuyBeepActivity extends BuyItemsActivity {

    /**
     * Created in onCreate with this activity for both arguments; this same instance is both
     * registered and unregistered.
     */
    private PurchaseListener billing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityUtils.applyWindowSettings(BuyBeepActivity.this);

        setContentView(R.layout.ver6_beep_billing_activity);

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
        // logView is a field inherited from BuyItemsActivity.
        logView = (TextView) findViewById(R.id.log);

        findViewById(R.id.buy_beep_package).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(v, BuyBeepActivity.this);
            }
        });

        findViewById(R.id.buy_beep_package_getjar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleClick(v, BuyBeepActivity.this);
                // After handing off to the rewards page, or after a silent failure, this screen
                // closes.
                finish();
            }
        });

        // The getjar button is offered only when IMplusApp holds a getjar context.
        if (IMplusApp.getGetJarContext() == null) {
            findViewById(R.id.buy_beep_package_getjar).setVisibility(View.GONE);
        }
    }

    public static void showScreen(Activity activity, String origin) {
        // Passes this class, 47 and the shown-screen event name to showBuyScreen together with the
        // caller's origin.
        BuyItemsActivity.showBuyScreen(activity, BuyBeepActivity.class, 47, "iap-shown-beep-screen", origin);
    }

    public static void handleClick(View v, Activity activity) {
        switch (v.getId()) {
            case R.id.buy_beep_package: {
                Analytics.trackEvent("iap-click-beep-package", "BuyBeepActivity");
                Logger2.i("Billing buying: Beep Package");

                // Both checks must pass. If the package is already purchased (looked up with an
                // empty second argument), the click only tracks and logs.
                if (canStartPurchase() && !AppSettings.getInstance().isPurchased("implus_beep_service_package", "")) {
                    activity.showDialog(2);
                }
                break;
            }
            case R.id.buy_beep_package_getjar: {
                Analytics.trackEvent("getjar-click-beep-package", "BuyBeepActivity");
                try {
                    // Any exception from the activity or product lookup is swallowed without
                    // logging, so the click cannot crash the screen.
                    MainActivity.getInstance().launchRewardsPage(
                            ProductManager.getInstance().getProductFromID("implus_beep_service_package"));
                } catch (Exception e) {
                }
                break;
            }
            // Resets the local billing state by clearing BillingDatabase and setting marketbdinit
            // back to false.
            case R.id.clear_db:
                Logger2.i("Clear db");
                BillingDatabase.clear();
                Preferences.putBoolean("marketbdinit", false);
                break;
        }
    }
}
