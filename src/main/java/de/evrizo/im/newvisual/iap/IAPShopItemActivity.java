/*
 * Hosts a single item-details fragment full screen and passes the launching intent's extras on as
 * its arguments, so the fragment can show the chosen product. When the build's billing flag is
 * set, it registers a billing listener in onCreate and removes it in onDestroy. That listener
 * closes the screen once a purchase completes. Activity results are also handed to the billing
 * processor so purchase flows started from the fragment can complete.
 */
package de.evrizo.im.newvisual.iap;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import de.evrizo.BuildConfig;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.inappbilling.v3.BillingEventsListener;
import de.evrizo.inappbilling.v3.Purchase;

public class IAPShopItemActivity extends FragmentActivity {

    BillingEventsListener listener = new BillingEventsListener() {
        @Override
        public void itemWasPurchased(Purchase purchase) {
            finish();
        }

        @Override
        public void itemVerificationWasFailed(Purchase purchase) {}

     };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.onActivityCreateSetTheme(this);

        IAPShopItemFragment iapShopItemFragment = new IAPShopItemFragment();
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the earlier instance, so the one created above stays unattached and its
        // arguments are not used.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, iapShopItemFragment).commit();
        }

        Intent i = getIntent();
        if (i != null) {
            Bundle b = i.getExtras();
            if (b != null) {
                iapShopItemFragment.setArguments(b);
            }
        }

        if (BuildConfig.useBeep) {    // Beep specific action
            IMplusApp.getInstance().getBillingProcessor().addBillingListener(listener);
        }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (BuildConfig.useBeep) {    // Beep specific action
			IMplusApp.getInstance().getBillingProcessor().removeBillingListener(listener);
		}
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (BuildConfig.useBeep) {     // Beep specific action
            IMplusApp.getInstance().getBillingProcessor().onProcessActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
