/*
 * Hosts the same web service view as a fragment, with the service URL passed in the arguments
 * bundle under web_service_url. Its page choice and duration logging mirror the activity's.
 * canGoBack and navigateBack let the enclosing screen send the back button into the web view's
 * history.
 */
package de.evrizo.im.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.util.Utils;
import de.evrizo.impluslite.R;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Fragment that contains the web view
 */
public class WebServiceFragment extends Fragment {

    private WebServiceView webView;
    private Date startService;

    @Override
    public void onStart() {
        super.onStart();
        startService = Calendar.getInstance().getTime();
    }

    @Override
    public void onStop() {
        super.onStop();

        final Bundle args = getArguments();
        // Without arguments there is no service to log, so nothing is recorded.
        if (args == null) {
            return;
        }
        final String serviceUrl = args.getString("web_service_url");
        String websiteEvent = IMplusApp.getWebTransport().getWebTransportName(serviceUrl);

        Map<String, String> params = new HashMap<>(1);
        // Milliseconds since onStart, truncated to whole seconds by integer division.
        long time = (Calendar.getInstance().getTime().getTime() - startService.getTime()) / 1000;
        params.put("Duration", String.valueOf(time));
        if (websiteEvent.isEmpty()) {
           websiteEvent = "Custom";
           params.put("URL", serviceUrl);
        }

        Utils.logEvent(websiteEvent, params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_web_service, container, false);


        Bundle args = getArguments();

        if (args != null) {
            String serviceUrl = args.getString("web_service_url");
            // webView stays null when no URL is given, which is why canGoBack checks it for null.
            if (serviceUrl != null) {

                webView = (WebServiceView) rootView.findViewById(R.id.web_service_view);
                String lastUrl = WebServiceUrlSingleton.getInstance().getLastUrl(serviceUrl);
                if (lastUrl == null) {
                    webView.loadServicePage(serviceUrl);
                } else {
                    // The host is set first because loadUrl uses it to look up and apply the
                    // cookies saved for this service.
                    webView.setHostUrl(serviceUrl);
                    webView.loadUrl(lastUrl);
                }
            }
        }
        return rootView;
    }

    /**
     * Checks if the web view has a previous page to go back to
     * @return true if the web view can go back, false otherwise
     */
    public boolean canGoBack() {
        return webView != null && webView.canGoBack();
    }

    /**
     * Puts the web view to the previous url visited
     */
    public void navigateBack() {
        // Call this only after canGoBack returns true, which also guarantees that webView is not
        // null.
        webView.goBack();
    }
}
