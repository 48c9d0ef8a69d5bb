/*
 * Signs a Yahoo messenger account in over HTTPS, on a background thread, and then hands the result
 * to the 'Y' transport. login runs two GET requests in turn: getToken trades login and password
 * for a token, and getAuthData trades that token for crumb and Y/T/B values. Those values go into
 * a login request sent through the shared TransportManager. If the token step answers with an
 * error body instead, handleErrorCode either reports a failed connection or posts a dialog on the
 * application handler.
 */
package de.evrizo.im.net.authhelpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import de.evrizo.R;
import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.newvisual.components.SafeAlertDialog;
import de.evrizo.im.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class YahooAuthorizationHelper {
    private TransportManager mTransportManager;

    /**
     * Each pattern captures one "key=value" line up to the line break; the parsers use the first
     * match in the response body.
     */
    private Pattern mTokenPattern = Pattern.compile("ymsgrb=([^\r\n]+)");
    private Pattern mCrubPattern = Pattern.compile("crumb=([^\\r\\n]+)");
    private Pattern mYPattern = Pattern.compile("Y=([^\\r\\n]+)");
    private Pattern mTPattern = Pattern.compile("T=([^\\r\\n]+)");
    private Pattern mBPattern = Pattern.compile("B=([^\\r\\n]+)");

    public YahooAuthorizationHelper(TransportManager manager) {
        this.mTransportManager = manager;
    }

    /**
     * Returns at once; the network calls run on a new "yah-auth" thread, so results come back only
     * through TransportManager calls or dialogs. Each call starts its own thread, and calls are
     * not deduplicated.
     */
    public void login(final String lgn, final String pwd) {
        Thread t = new Thread("yah-auth") {
            @Override
            public void run() {
                // Stays null unless getAuthData returns; parseData also returns null when a field
                // is missing, so the login request below may carry null data.
                YahooAuthorizationData authData = null;
                try {
                    YahooAuthorizationTokenData tokenData = getToken(lgn, pwd);
                    Logger.v("yahoo auth token: " + tokenData);
                    if (tokenData.hasToken()) {
                        authData = getAuthData(tokenData.token);
                        Logger.v("yahoo auth data: " + authData);
                        sendLoginRequest(lgn, authData);
                    } else {
                        handleErrorCode(lgn, tokenData.errorCode);
                    }
                } catch (IOException e) {
                    Logger.d("Can't authenticate in yahoo", e);
                    // An I/O failure in either HTTP step still sends the login request, with null
                    // auth data if the failure came before getAuthData returned.
                    sendLoginRequest(lgn, authData);
                }
            }
        };
        t.start();
    }

    /**
     * Sends nothing when no 'Y' descriptor exists for this login, or when it is neither connected
     * nor in progress; the request carries the manager's current global status.
     */
    private void sendLoginRequest(String lgn, YahooAuthorizationData authData) {
        TransportDescriptor td = mTransportManager.getDescriptor('Y', lgn);
        if (td == null) {
            return;
        }

        if (td.isConnectedORInProgress()) {
            Logger.d("send request to login from YahooAuthorizationHelper, lgn: " + lgn + ", data:" + authData);
            String loginRequest = mTransportManager.getLoginRequest('Y', lgn, mTransportManager.getGlobalStatus(), mTransportManager.getGlobalStatusPsm(-1), authData, null);
            mTransportManager.sendSafeRequest(loginRequest);
        } else {
            Logger.d("YahooAuthorizationHelper.sendLoginRequest ignored, state = " + (int) td.getState());
        }
    }

    /**
     * Holds either a token or the trimmed error body, as filled by parseToken; hasToken treats
     * null and "" alike as no token.
     */
    private class YahooAuthorizationTokenData {
        public String errorCode;
        public String token;

        public boolean hasToken() {
            return StringUtils.isNotEmpty(token);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            if (hasToken()) {
                sb.append("(token:***");
            } else {
                sb.append("(errorCode:");
                sb.append(errorCode);
            }
            sb.append(")");
            return sb.toString();
        }
    }

    /**
     * Filled by parseData only when all four values were found; toString masks them so log lines
     * never show them.
     */
    public class YahooAuthorizationData {
        public String crub;
        public String Y;
        public String T;
        public String B;

        @Override
        public String toString() {
            return "(crub:***, Y: ***, T: ***, B: ***)";
        }
    }

    /**
     * Creates a new HttpClient on each call and shuts its connection manager down in finally. A
     * status other than 200 closes the body stream and throws IOException with the reason phrase.
     */
    private YahooAuthorizationTokenData getToken(String login, String pwd) throws IOException {
        String requestUrl = makeTokenRequestURL(login, pwd);
        // the password is masked in the log
        Logger.v("yahoo getToken url=" + makeTokenRequestURL(login, "***"));
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpUriRequest request = new HttpGet(requestUrl);

            HttpResponse response;
            response = httpclient.execute(request);

            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }

            String responseString = readHTTPResponse(response);
            Logger.v("yahoo getToken response length=" + responseString.length());
            return parseToken(responseString);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    /**
     * Login and password are URL-encoded with the one-argument URLEncoder.encode, which uses the
     * platform default charset.
     */
    private String makeTokenRequestURL(String login, String password) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://login.yahoo.com/config/pwtoken_get?src=ymsgrb");
        sb.append("&login=");
        sb.append(URLEncoder.encode(login));
        sb.append("&passwd=");
        sb.append(URLEncoder.encode(password));
        sb.append("&v=2");
        return sb.toString();
    }

    /**
     * group() includes the "ymsgrb=" prefix, so substring strips it. With no match the whole
     * trimmed body becomes the error code: a body of "1212\n" gives errorCode "1212", which
     * handleErrorCode reports as a failed login.
     */
    private YahooAuthorizationTokenData parseToken(String src) {
        Matcher m = mTokenPattern.matcher(src);
        YahooAuthorizationTokenData tokenData = new YahooAuthorizationTokenData();
        if (m.find()) {
            tokenData.token = m.group().substring("ymsgrb=".length());
        } else {
            tokenData.errorCode = src.trim();
        }
        return tokenData;
    }

    /**
     * Same request, status and shutdown handling as getToken; only the URL and the parser differ.
     */
    private YahooAuthorizationData getAuthData(String token) throws IOException {
        String requestUrl = makeDataRequestURL(token);
        Logger.v("yahoo getAuthData url=" + makeDataRequestURL("***"));
        HttpClient httpclient = new DefaultHttpClient();
        try {
            HttpUriRequest request = new HttpGet(requestUrl);

            HttpResponse response;
            response = httpclient.execute(request);

            StatusLine statusLine = response.getStatusLine();
            if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }

            String responseString = readHTTPResponse(response);
            Logger.v("yahoo getAuthData response length=" + responseString.length());
            return parseData(responseString);
        } finally {
            httpclient.getConnectionManager().shutdown();
        }
    }

    private String makeDataRequestURL(String token) {
        StringBuilder sb = new StringBuilder();
        sb.append("https://login.yahoo.com/config/pwtoken_login?src=ymsgrb");
        sb.append("&token=");
        sb.append(token);
        sb.append("&ext_err=1");
        sb.append("&v=2");
        return sb.toString();
    }

    /**
     * All four keys must be present; if any find() fails, the && chain stops and the method
     * returns null instead of a partial object.
     */
    private YahooAuthorizationData parseData(String src) {
        Matcher mCrub = mCrubPattern.matcher(src);
        Matcher mY = mYPattern.matcher(src);
        Matcher mT = mTPattern.matcher(src);
        Matcher mB = mBPattern.matcher(src);

        if (mCrub.find() && mY.find() && mT.find() && mB.find()) {
            YahooAuthorizationData data = new YahooAuthorizationData();
            data.crub = mCrub.group().substring("crumb=".length());
            data.Y = mY.group().substring("Y=".length());
            data.T = mT.group().substring("T=".length());
            data.B = mB.group().substring("B=".length());
            return data;
        }
        return null;
    }

    /**
     * Buffers the whole entity in memory and decodes it with the platform default charset.
     */
    private String readHTTPResponse(HttpResponse response) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        response.getEntity().writeTo(baos);
        baos.close();
        return baos.toString();
    }

    /**
     * Codes not listed here are ignored: no login request is sent and nothing is shown.
     */
    private void handleErrorCode(String lgn, String errorCode) {
        if ("1212".equals(errorCode) || "1235".equals(errorCode)) {
            //wrong password
            TransportDescriptor td = mTransportManager.getDescriptor('Y', lgn);
            if (td != null) {
                mTransportManager.onConnectionFailed(
                        'Y',
                        lgn, td, (byte) 3,
                        "Authorization failed, please check your login/password.",
                        null);
            }
        } else if ("1213".equals(errorCode) || "1214".equals(errorCode) || "1218".equals(errorCode)) {
            showWebUnlockAlert();
        } else if ("1236".equals(errorCode)) {
            showWaitAlert();
        }
    }

    private void showWebUnlockAlert() {
        // Posted to IMplusApp.mHandler because login runs on a worker thread; if no activity is
        // active when it runs, the dialog is skipped.
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                Activity activity = IMplusApp.getActiveActivity();
                if (activity != null) {
                    SafeAlertDialog.Builder alertDlgBuilder =
                        new SafeAlertDialog.Builder(activity, "Yahoo authorization fail");
                    alertDlgBuilder.setMessage(IMplusApp.getInstance().getResources()
                            .getString(R.string.yahoo_auth_handler_web_unlock_alert))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                  public void onClick(DialogInterface dialog, int which) {
                                      // Started from the application context, so
                                      // FLAG_ACTIVITY_NEW_TASK is needed to launch the browser on
                                      // the login page.
                                      Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://login.yahoo.com"));
                                      webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                      IMplusApp.getInstance().startActivity(webIntent);
                                  }
                              }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int which) {}}).show();
                }
            }
        });
    }

    private void showWaitAlert() {
        // Shows a message-only dialog with no buttons set, under the same handler and
        // active-activity rules as showWebUnlockAlert.
        IMplusApp.mHandler.post(new Runnable() {
            public void run() {
                Activity activity = IMplusApp.getActiveActivity();
                if (activity != null) {
                    SafeAlertDialog.Builder alertDlgBuilder =
                        new SafeAlertDialog.Builder(activity, "Yahoo authorization fail");
                    alertDlgBuilder.setMessage(IMplusApp.getInstance().getResources()
                            .getString(R.string.yahoo_auth_handler_wait_alert)).show();
                }
            }
        });
    }
}
