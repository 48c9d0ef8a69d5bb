package de.evrizo.im.web;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.evrizo.im.base.IMplusApp;

import java.io.IOException;
import java.io.InputStream;

public class WebServiceView extends WebView {

    /**
     * Package-visible listener; while null, load progress is simply not reported.
     */
    WebLoading webLoading;

    WebCookieStore webCookieStore = new WebCookieStore();

    private String lastLoadedUrl = null;

    /**
     * Key for stored cookies and the resume URL, and the source of the asset file prefix. It must
     * be set before loadUrl, which dereferences it.
     */
    private String host;

    public WebServiceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WebServiceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    public WebServiceView(Context context) {
        // Chains to the three-argument constructor, so init runs exactly once.
        this(context, null);
    }

    public WebServiceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void init() {
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("URL", url);
                // Returning false keeps every link inside this view instead of handing it
                // elsewhere.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                String cookie = CookieManager.getInstance().getCookie(url);

                // The page is recorded under host, not under its own URL, so reopening the service
                // lands here.
                lastLoadedUrl = view.getUrl();
                WebServiceUrlSingleton.getInstance().addLastUrl(host, lastLoadedUrl);

                storeCookies(host, cookie);
                // injectCSS loads a javascript: URL through the loadUrl override, so cookies are
                // reapplied on that call too.
                injectCSS();
                super.onPageFinished(view, url);
            }
        });

        // WebChromeClient that tracks the last url, the loading progress and console messages
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                lastLoadedUrl = view.getUrl();
                WebServiceUrlSingleton.getInstance().addLastUrl(host, lastLoadedUrl);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // The page counts as displayable once it is 30 percent loaded.
                if (webLoading != null && progress >= 30) {
                    webLoading.ableToDisplay();
                }

                // The script is injected each time a load reaches 100; it is not tied to
                // onPageFinished.
                if (progress == 100) {
                    injectJavascript();
                }
            }

            // Log javascript
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                Log.d("JavaScript Console", message.message());
                return super.onConsoleMessage(message);
            }
        });

        WebSettings settings = getSettings();
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(true);
        settings.setBuiltInZoomControls(false);
        settings.setSaveFormData(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        // loadUrl replaces this with a desktop-browser agent for the addresses it checks.
        settings.setUserAgentString("");
    }

    /**
     * Gets the last url the user visited
     * @return the last url of the user
     */
    public String getLastLoadedUrl() {
        return lastLoadedUrl;
    }

    /*
      sets the host url
     */
    public void setHostUrl(String hostUrl) {
       host = hostUrl;
    }

    /**
     * Loads a page into this web view
     * @param url The url of the page we want to load
     */
    @Override
    public void loadUrl(String url) {
        // Restores the cookies stored for host before every load, including injected javascript:
        // loads.
        setCookie(getContext(), host, webCookieStore.getCookie(host));
        // The first test is on host and the rest on the exact requested URL. Once set, the agent
        // stays on these settings for later loads in this view.
        if (host.equalsIgnoreCase("https://m.facebook.com")
                || url.equalsIgnoreCase("https://www.instagram.com")
                || url.equalsIgnoreCase("https://web.skype.com")
                || url.equalsIgnoreCase("https://web.whatsapp.com")) {
            getSettings().setUserAgentString("Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/99.77.34.5 Safari/537.36");
        }
        super.loadUrl(url);
    }

    /**
     * loads a page
     * @param serviceUrl the URL we want to load
     */
    public void loadServicePage(String serviceUrl) {
        // The requested URL becomes the host and keys cookies, the resume URL and asset names.
        host = serviceUrl;
        loadUrl(serviceUrl);
    }

    /**
     * Stores the cookies of host
     * @param host domain of the site which cookies we want to store
     * @param cookie cookies that will be stored
     */
    private void storeCookies(String host, String cookie){
        // Null or empty cookies are skipped, so an earlier stored value is kept.
        if (cookie != null && !cookie.isEmpty()){
            webCookieStore.add(host, cookie);
        }
    }

    /**
     * Forces browser to use those cookies
     * @param c app context
     * @param hosturl domain to set the cookies
     * @param newCookie cookies that will be set
     */
    private void setCookie(Context c, String hosturl, String newCookie) {
        CookieSyncManager.createInstance(c);
        CookieManager cookieManager = CookieManager.getInstance();
        // From API 21 third-party cookies are accepted per WebView; below that only the global
        // accept flag exists.
        if (Build.VERSION.SDK_INT >= 21) {
            cookieManager.setAcceptThirdPartyCookies(this, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }
        // Session cookies are cleared and set only when a stored value is there to replace them.
        if (newCookie != null) {
            cookieManager.removeSessionCookie();
            cookieManager.setCookie(hosturl, newCookie);
        }
        CookieSyncManager.createInstance(c);
        CookieSyncManager.getInstance().sync();
    }

    /**
     * Inject css style into page
     */
    private void injectCSS() {
        String css = getFilePrefix() + ".css";
        try {
            InputStream inputStream = getContext().getAssets().open(css);
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();

            // Base64 plus atob in the page keeps quotes and newlines in the CSS from breaking the
            // javascript: string.
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);
            loadUrl("javascript:(function() {" +
                    "var parent = document.getElementsByTagName('head').item(0);" +
                    "var style = document.createElement('style');" +
                    "style.type = 'text/css';" +
                    "style.innerHTML = window.atob('" + encoded + "');" +
                    "parent.appendChild(style)" +
                    "})()");
        } catch (Exception e) {
            // A service with no matching asset just gets no injected style.
            e.printStackTrace();
        }
    }

    /**
     * Injects javascript in the page
     */
    private void injectJavascript() {
        String scriptFile = getFilePrefix() + ".js";
        try {
            InputStream is = getContext().getAssets().open(scriptFile);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();

            String scriptString = new String(buffer);
            scriptString = removeComment(scriptString);

            // The result is not needed, so no callback is passed.
            evaluateJavascript(scriptString, null);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes block and line comments from JavaScript files.
     * @param stringWithComment A String that have commented code in
     * @return The string without comments
     */
    private String removeComment(String stringWithComment) {
        int index;
        while (true) {
            int blockIndex = indexOutsideString(stringWithComment, "/*");
            int lineIndex = indexOutsideString(stringWithComment, "//");
            index = smallestIndex(new int[]{blockIndex, lineIndex});

            if (index == -1) {
                break;
            }

            if (index == blockIndex) {
                int tempEndIndex = stringWithComment.indexOf("*/", index + 2);
                if (tempEndIndex == -1) {
                    stringWithComment = stringWithComment.substring(0, index);
                    break;
                }

                String frontPart = stringWithComment.substring(0, index);
                String backPart = stringWithComment.substring(tempEndIndex + 2
                        , stringWithComment.length());

                stringWithComment = frontPart + backPart;

            }

            if (index == lineIndex) {
                int tempEndIndex = stringWithComment.indexOf('\n', index + 2);
                if (tempEndIndex == -1) {
                    stringWithComment = stringWithComment.substring(0, index);
                    break;
                }

                String frontPart = stringWithComment.substring(0, index);
                String backPart = stringWithComment.substring(tempEndIndex + 1
                        , stringWithComment.length());

                stringWithComment = frontPart + backPart;
            }
        }
        return stringWithComment;
    }

    /**
     * Finds the first occurrence of marker that is not inside a quoted string literal.
     * @param s The script to search
     * @param marker The text to look for
     * @return The index of marker, or -1 if not found
     */
    private int indexOutsideString(String s, String marker) {
        char quote = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (quote != 0) {
                if (ch == '\\') {
                    i++;
                } else if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '"' || ch == '\'' || ch == '`') {
                quote = ch;
            } else if (s.startsWith(marker, i)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Finds the smallest number in the array except -1.
     * @param numbers An array to lookup for smallest number
     * @return The smallest number that is not -1. If not found return -1
     */
    private int smallestIndex(int[] numbers) {
        // The first pass finds the largest value; -1 means every marker was absent.
        int max = -1;
        int i;
        for (i = 0; i < numbers.length; i++) {
            if (numbers[i] > max) {
                max = numbers[i];
            }
        }

        if (max == -1) {
            return max;
        }

        // The second pass takes the smallest non -1 value, so max ends as the minimum: {7, -1}
        // gives 7 and {4, 2} gives 2.
        for (i = 0; i < numbers.length; i++) {
            if (numbers[i] != -1 && numbers[i] < max) {
                max = numbers[i];
            }
        }

        return max;
    }

    /**
     * Gets the prefix of the file which could contain javascript and css files
     * @return prefix of the file as a String
     */
    private String getFilePrefix() {
        // A service's assets are therefore named after its transport name plus ".css" and ".js".
        return IMplusApp.getWebTransport().getWebTransportName(host);
    }
}
