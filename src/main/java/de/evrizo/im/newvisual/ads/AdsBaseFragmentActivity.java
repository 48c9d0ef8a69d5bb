/*
 * Activity base that adds banner ads and a purchase-confirmation dialog to BaseFragmentActivity.
 * The constructor injects AdsManager and AdsConfigManager and builds an AdsHandler for the given
 * ad id. onResume shows the banner on non-tablet layouts, and onPause clears it.
 * showPurchaseSuccessUI posts to the UI thread, where showPurchaseDoneDialog inflates
 * _purchaseDoneView and shows managed dialog 51, which onCreateDialog builds from that view.
 * Dialog 50 is a cancellable progress spinner.
 */
package de.evrizo.im.newvisual.ads;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import de.evrizo.R;
import de.evrizo.im.ads.AdsConfigManager;
import de.evrizo.im.ads.AdsManager;
import de.evrizo.im.ads.sources.AdsSourceType;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.injection.Injector;
import de.evrizo.im.newvisual.BaseFragmentActivity;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;

public abstract class AdsBaseFragmentActivity extends BaseFragmentActivity  {

    @Inject protected AdsManager adsManager;
    @Inject protected AdsConfigManager configManager;

    private AdsHandler handler;

    /**
     * View for dialog 51; showPurchaseDoneDialog must inflate it before showDialog(51) so
     * onCreateDialog has content to show.
     */
    private View _purchaseDoneView;

    public AdsBaseFragmentActivity(String adID) {
        super();

        // Must run before the handler is built, since AdsHandler receives adsManager, which is
        // null until injection fills it.
        Injector.inject(this);

        handler = new AdsHandler(this, adsManager, adID, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (configManager.getAdsConfig().isNetworkActive(AdsSourceType.AMAZON)) {
            configManager.getAdsConfig().getSourceByType(AdsSourceType.AMAZON);
        }
    }

    protected void showAds() {
        handler.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing is shown here on tablet layouts, while onPause clears the handler on every pause
        // regardless of layout.
        if (!IMplusApp.isTabletUI()) {
            showAds();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.clear();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    @Override
    protected void onStop() {
        super.onStop();
    }

    private String setProperty(String str, String defaultVal) {
        if(StringUtils.isNotEmpty(str))
            return str;
        else
            return defaultVal;
    }

    public void showPurchaseSuccessUI(String productName, long coins) {

        Logger.d("showPurchaseSuccessUI() -- START: setting cached values: productName="+productName + ", amount="+coins);

        showPurchaseSuccessUIInternal(productName, coins);
    }

    /**
     * Posted with runOnUiThread so callers on any thread can use it; productName and coins become
     * the two format arguments of the purchase-info string, for example "Chat Pack" and 500.
     */
    protected void showPurchaseSuccessUIInternal(final String productName, final long coins) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger.d("showPurchaseSuccessUIInternal() -- OK: Showing PURCHASE_SUCCESS dialog..");
                String message = getString(R.string.getjar_store_purchase_info, productName, coins);
                showPurchaseDoneDialog(message);
            }
        });
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Indeterminate spinner whose Cancel button only dismisses the dialog.
            case 50: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                dialog.setMessage(getString(R.string.processing));
                dialog.setIndeterminate(true);
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                Logger.v("----> Hiding please wait dialog");
                                dialog.dismiss();
                            }
                        });
                return dialog;
            }
            case 51 : {
                // Uses whatever view showPurchaseDoneDialog inflated last, with no padding around
                // it.
                AlertDialog dialog = new AlertDialog.Builder(this).create();
                dialog.setView(_purchaseDoneView, 0, 0, 0, 0);
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    protected void showPurchaseDoneDialog(String message) {
        Logger.d("showPurchaseDoneDialog() -- START");
        LayoutInflater inflater = ThemeUtils.getInflater(this);
        _purchaseDoneView = inflater.inflate(de.evrizo.impluslite.R.layout.ver6_getjar_purchase_done, null);

        TextView infoTxt = (TextView)_purchaseDoneView.findViewById(de.evrizo.impluslite.R.id.purchase_done_text);
        // Blank lines above and below pad the message inside the dialog.
        infoTxt.setText("\n" + message + "\n");

        Button okBtn = (Button)_purchaseDoneView.findViewById(de.evrizo.impluslite.R.id.ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Uses removeDialog rather than dismiss, so the cached dialog is dropped and the
                // next showDialog(51) rebuilds it around a newly inflated view.
                removeDialog(51);
            }
        });
        // The dialog is skipped while the activity is finishing.
        if (!isFinishing()){
            showDialog(51);
        }
        Logger.d("showPurchaseDoneDialog() -- DONE");
    }
}
