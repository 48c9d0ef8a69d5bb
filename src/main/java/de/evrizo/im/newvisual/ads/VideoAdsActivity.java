/*
 * Shows a screen offering either a paid no-ads package or watching video ads, filled in from two
 * ad promotions. onCreate fetches the video promotion before building the views, because
 * setupViews reads its ad-free day count. Both buttons route through the static handleClick, which
 * dispatches on the view id to write log lines and record analytics events. The video button also
 * closes the screen once its event is recorded.
 */
package de.evrizo.im.newvisual.ads;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.evrizo.im.ads.AdManager;
import de.evrizo.im.ads.model.AdSource;
import de.evrizo.im.ads.model.AdSourceType;
import de.evrizo.im.newvisual.iap.BuyItemsActivity;
import de.evrizo.im.util.ActivityHelper;
import de.evrizo.im.util.data.Analytics;
import de.evrizo.im.util.data.Preferences2;
import de.evrizo.im.util.Logger;
import de.evrizo.inappbilling.BillingManager;

import org.apache.commons.lang.StringUtils;

public class VideoAdsActivity extends BuyItemsActivity {

    /**
     * Video promotion source; it is assigned in onCreate before setupViews reads its
     * daysWithoutAds parameter.
     */
    private AdSource promotion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        promotion = AdManager.getInstance().getAdSource(AdSourceType.VIDEO_PROMOTION);

        ActivityHelper.initActivity(this);
        // The layout must be set before setupViews runs, since every findViewById there looks up
        // views in this layout.
        setContentView(R.layout.video_ad_activity);
        setupViews();
    }

    private void setupViews() {
        // titleView is not declared in this class, so it is a field inherited from the parent
        // activity.
        titleView = (TextView) findViewById(R.id.activity_buy_title);

        findViewById(R.id.buy_app_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClick(view, VideoAdsActivity.this);
            }
        });

        AdSource promo = AdManager.getInstance().getAdSource(AdSourceType.NO_ADS_PROMOTION);
        String price = promo.getParameter("price");
        // Fall back to the default price when the promotion has none
        if (!StringUtils.isNotEmpty(price)) {
            price = "$0.99";
        }

        final TextView priceText = ((TextView) findViewById(R.id.price));
        priceText.setText(price);

        final TextView info_text = ((TextView) findViewById(R.id.info_text));
        // The day count comes from the video promotion, while the price above comes from the
        // no-ads promotion. It is passed as the format argument of the info string.
        final String ads_free_days = promotion.getParameter("daysWithoutAds");
        info_text.setText(getString(R.string.video_ads_info, ads_free_days));

        findViewById(R.id.video_ad_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleClick(view, VideoAdsActivity.this);
                finish();
            }
        });
    }

    /**
     * Ids without a case reach default and do nothing. The clear_db case empties the billing
     * database and sets the marketbdinit flag back to false.
     */
    public static void handleClick(View view, Activity activity) {
        switch (view.getId()) {
            case R.id.clear_db:
                Logger.i("Clear db");
                BillingManager.clearDatabase();
                Preferences2.putBoolean("marketbdinit", false);
                break;
            case R.id.buy_app_button:
                Analytics.trackEvent("iap-click-noads-package",
                        "VideoAdsActivity");
                Logger.i("Billing buying: No ads Package");
                break;
            case R.id.video_ad_button:
                Analytics.trackEvent("watch-video-ads-button-click",
                        "VideoAdsActivity");
                break;
            default:
                break;
        }
    }
}
