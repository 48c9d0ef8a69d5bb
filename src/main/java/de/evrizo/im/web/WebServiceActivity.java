/*
 * Shows a web service page in its own activity and logs how long it stayed visible. onCreate picks
 * the page to show: the last URL stored for the service key in WebServiceUrlSingleton if one
 * exists, otherwise the service page itself. onStart stamps the start time, and onStop turns it
 * into a duration event, so the two always run as a pair.
 */
package de.evrizo.im.web;

import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.newvisual.IMplusActivity;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.Utils;
import de.evrizo.impluslite.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WebServiceActivity extends IMplusActivity {

    private WebServiceView mWebServiceView;
    private Date startService;

    @Override
    public void onStart() {
        super.onStart();
        // Reset on each start, so the logged duration covers only the latest visible period, not
        // the activity's whole life.
        startService = Calendar.getInstance().getTime();
    }

    @Override
    public void onStop() {
        super.onStop();
        final String serviceUrl = getIntent().getStringExtra("web_service_url");
        if (serviceUrl == null) {
            return;
        }

        String websiteEvent = IMplusApp.getWebTransport()
                .getWebTransportName(serviceUrl);

        Map<String, String> params = new HashMap<>(1);
        // Integer division truncates to whole seconds: a start at 10:00:00.500 and a stop at
        // 10:01:05.200 give 64700 ms, which is logged as 64.
        long time = (Calendar.getInstance().getTime().getTime()
                - startService.getTime()) / 1000;
        params.put("Duration", String.valueOf(time));
        // An empty transport name means the URL is not a known service, so the event is logged as
        // Custom with the URL attached.
        if (websiteEvent.isEmpty()) {
            websiteEvent = "Custom";
            params.put("URL", serviceUrl);
        }

        Utils.logEvent(websiteEvent, params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied before setContentView so the inflated layout picks it up.
        ThemeUtils.onActivityCreateSetTheme(this);
        setContentView(R.layout.activity_web_service);

        setupToolBar();

        mWebServiceView = (WebServiceView) findViewById(R.id.web_service_view);

        String serviceUrlKey = getIntent().getStringExtra("web_service_url");
        if (serviceUrlKey != null) {

            String lastUrl = WebServiceUrlSingleton.getInstance().getLastUrl(serviceUrlKey);
            if (lastUrl == null) {
                mWebServiceView.loadServicePage(serviceUrlKey);
            } else {
                // The host must be set before loadUrl, because loadUrl reads it to restore the
                // cookies stored for that service.
                mWebServiceView.setHostUrl(serviceUrlKey);
                mWebServiceView.loadUrl(lastUrl);
            }

        }
    }

    /**
     * Setup the toolbar if it exists
     */
    private void setupToolBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar == null) {
            return;
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.chat_icon_close);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /**
     * When back is pressed :
     * If the web view can go back one page it does, otherwise default behaviour
     */
    @Override
    public void onBackPressed() {
        if (mWebServiceView.canGoBack()) {
            mWebServiceView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
