/*
 * Logs an account into the 'M' transport in two steps on a background thread. First it posts a
 * SOAP security-token request holding the user's name and password to a remote login endpoint.
 * Then it wraps the raw XML reply in MSNAuthorizationData and passes it to
 * TransportManager.getLoginRequest, and sends the resulting login request. If the token request
 * fails with an IOException, the login request is still sent, carrying null data instead of a
 * reply. The second step runs only while the 'M' descriptor for that login is connected or
 * connecting.
 */
package de.evrizo.im.net.authhelpers;

import de.evrizo.im.net.TransportDescriptor;
import de.evrizo.im.net.TransportManager;
import de.evrizo.im.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class MSNAuthorizationHelper {

    /**
     * Supplies the descriptor lookup, the global status and the login request builder. Only
     * sendLoginRequest uses it.
     */
    private TransportManager mTransportManager;

    public MSNAuthorizationHelper(TransportManager trMngr) {
        mTransportManager = trMngr;
    }

    /**
     * Returns at once. All network work runs on a new thread named "msn-auth", so the caller gets
     * no result and no error and sees the outcome only through the login request that
     * TransportManager sends. Each call starts its own thread, so two calls for the same login run
     * independently of each other.
     */
    public void login(final String msnuname, final String msnpasswd) {
        new Thread("msn-auth") {
            @Override
            public void run() {
                // Stays null whenever getAuthData throws, and the catch block passes on that null.
                MSNAuthorizationData msnauthData = null;
                try {
                    msnauthData = getAuthData(msnuname, msnpasswd);
                    Logger.v("msn auth data: " + msnauthData);
                    sendLoginRequest(msnuname, msnauthData);
                } catch (IOException e) {
                    Logger.d("Can't authenticate in msn", e);
                    // The login request goes out on failure as well, with msnauthData still null
                    // because getAuthData never returned. Only IOException is caught here, so a
                    // runtime exception ends the thread without any request being sent.
                    sendLoginRequest(msnuname, msnauthData);
                }
            }
        }.start();
    }

    /**
     * Posts the token request and returns the whole reply body as text. It throws IOException for
     * transport errors and for any status other than 200, using the status line's reason phrase as
     * the message.
     */
    private MSNAuthorizationData getAuthData(String uname, String p) throws IOException {
        MSNAuthorizationData authData;
        // A new client is made for every call and shut down in the finally block, so connections
        // are never reused between logins.
        HttpClient httpClient = new DefaultHttpClient();
        try {
            HttpPost msnReq = makeAuthRequest(uname, p);

            HttpResponse response;
            response = httpClient.execute(msnReq);
            StatusLine sl = response.getStatusLine();
            int sc = sl.getStatusCode();

            if (sc != 200) {
                // Closing the entity stream releases the connection before the exception is
                // thrown.
                response.getEntity().getContent().close();
                throw new IOException(sl.getReasonPhrase());
            }
            String responseData = readHTTPResponse(response);
            Logger.v("msn getAuthData response length=" + responseData.length());

            authData = new MSNAuthorizationData(responseData);

            return authData;
        } finally {
            // Runs on success and on every exception, including the non-200 case above.
            httpClient.getConnectionManager().shutdown();
        }
    }

    private HttpPost makeAuthRequest(String username, String passwd) throws IOException {
        String url;
        if (username.contains("@msn.com")) {
            url = "https://msnia.login.live.com/RST.srf";
        } else {
            url = "https://login.live.com/RST.srf";
        }
        Logger.v("MSN auth request:" + url);

        HttpPost msnReq = new HttpPost(url);
        // Asks for six security tokens, RST0 to RST5, in a single request, each naming a service
        // address and a policy. Because username and password are passed as format arguments, a
        // '%' inside them is inserted as plain text and is not read as a format code. The username
        // goes into its CDATA section unchanged.
        String innerRequest = String.format("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:wsse=\"http://schemas.xmlsoap.org/ws/2003/06/secext\"\n" +
                "          xmlns:wsp=\"http://schemas.xmlsoap.org/ws/2002/12/policy\"\n" +
                "          xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/03/addressing\"\n" +
                "          xmlns:wst=\"http://schemas.xmlsoap.org/ws/2004/04/trust\">\n" +
                "    <Header>\n" +
                "        <ps:AuthInfo xmlns:ps=\"http://schemas.microsoft.com/Passport/SoapServices/PPCRL\" Id=\"PPAuthInfo\">\n" +
                "            <ps:HostingApp>{7108E71A-9926-4FCB-BCC9-9A9D3F32E423}</ps:HostingApp>\n" +
                "            <ps:BinaryVersion>4</ps:BinaryVersion>\n" +
                "            <ps:UIVersion>1</ps:UIVersion>\n" +
                "            <ps:Cookies></ps:Cookies>\n" +
                "            <ps:RequestParams>AQAAAAIAAABsYwQAAAAxMDMz</ps:RequestParams>\n" +
                "        </ps:AuthInfo>\n" +
                "        <wsse:Security>\n" +
                "            <wsse:UsernameToken Id=\"user\">\n" +
                "                <wsse:Username><![CDATA[%1$s]]></wsse:Username>\n" +
                "                <wsse:Password><![CDATA[%2$s]]></wsse:Password>\n" +
                "            </wsse:UsernameToken>\n" +
                "        </wsse:Security>\n" +
                "    </Header>\n" +
                "    <Body>\n" +
                "        <ps:RequestMultipleSecurityTokens xmlns:ps=\"http://schemas.microsoft.com/Passport/SoapServices/PPCRL\" Id=\"RSTS\">\n" +
                "            <wst:RequestSecurityToken Id=\"RST0\">\n" +
                "                <wst:RequestType>http://schemas.xmlsoap.org/ws/2004/04/security/trust/Issue</wst:RequestType>\n" +
                "                <wsp:AppliesTo>\n" +
                "                    <wsa:EndpointReference>\n" +
                "                        <wsa:Address>http://Passport.NET/tb</wsa:Address>\n" +
                "                    </wsa:EndpointReference>\n" +
                "                </wsp:AppliesTo>\n" +
                "            </wst:RequestSecurityToken>\n" +
                "            <wst:RequestSecurityToken Id=\"RST1\">\n" +
                "                <wst:RequestType>http://schemas.xmlsoap.org/ws/2004/04/security/trust/Issue</wst:RequestType>\n" +
                "                <wsp:AppliesTo>\n" +
                "                    <wsa:EndpointReference>\n" +
                "                        <wsa:Address>messengerclear.live.com</wsa:Address>\n" +
                "                    </wsa:EndpointReference>\n" +
                "                </wsp:AppliesTo>\n" +
                "                <wsse:PolicyReference URI=\"MBI_KEY\"></wsse:PolicyReference>\n" +
                "            </wst:RequestSecurityToken>\n" +
                "            <wst:RequestSecurityToken Id=\"RST2\">\n" +
                "                <wst:RequestType>http://schemas.xmlsoap.org/ws/2004/04/security/trust/Issue</wst:RequestType>\n" +
                "                <wsp:AppliesTo>\n" +
                "                    <wsa:EndpointReference>\n" +
                "                        <wsa:Address>messenger.msn.com</wsa:Address>\n" +
                "                    </wsa:EndpointReference>\n" +
                "                </wsp:AppliesTo>\n" +
                "                <wsse:PolicyReference URI=\"?id=507\"></wsse:PolicyReference>\n" +
                "            </wst:RequestSecurityToken>\n" +
                "            <wst:RequestSecurityToken Id=\"RST3\">\n" +
                "                <wst:RequestType>http://schemas.xmlsoap.org/ws/2004/04/security/trust/Issue</wst:RequestType>\n" +
                "                <wsp:AppliesTo>\n" +
                "                    <wsa:EndpointReference>\n" +
                "                        <wsa:Address>contacts.msn.com</wsa:Address>\n" +
                "                    </wsa:EndpointReference>\n" +
                "                </wsp:AppliesTo>\n" +
                "                <wsse:PolicyReference URI=\"MBI\"></wsse:PolicyReference>\n" +
                "            </wst:RequestSecurityToken>\n" +
                "            <wst:RequestSecurityToken Id=\"RST4\">\n" +
                "                <wst:RequestType>http://schemas.xmlsoap.org/ws/2004/04/security/trust/Issue</wst:RequestType>\n" +
                "                <wsp:AppliesTo>\n" +
                "                    <wsa:EndpointReference>\n" +
                "                        <wsa:Address>messengersecure.live.com</wsa:Address>\n" +
                "                    </wsa:EndpointReference>\n" +
                "                </wsp:AppliesTo>\n" +
                "                <wsse:PolicyReference URI=\"MBI_SSL\"></wsse:PolicyReference>\n" +
                "            </wst:RequestSecurityToken>\n" +
                "            <wst:RequestSecurityToken Id=\"RST5\">\n" +
                "                <wst:RequestType>http://schemas.xmlsoap.org/ws/2004/04/security/trust/Issue</wst:RequestType>\n" +
                "                <wsp:AppliesTo>\n" +
                "                    <wsa:EndpointReference>\n" +
                "                        <wsa:Address>storage.msn.com</wsa:Address>\n" +
                "                    </wsa:EndpointReference>\n" +
                "                </wsp:AppliesTo>\n" +
                "                <wsse:PolicyReference URI=\"MBI\"></wsse:PolicyReference>\n" +
                "            </wst:RequestSecurityToken>\n" +
                "        </ps:RequestMultipleSecurityTokens>\n" +
                "    </Body>\n" +
                "</Envelope>", username, processPassword(passwd));

        // the request body carries the password, so only its size is logged
        Logger.v("MSN auth request length:" + innerRequest.length());

        // UTF-8 matches the encoding declared in the XML prolog, so non-ASCII names and passwords
        // are sent as the server is told to expect.
        StringEntity requestEntity = new StringEntity(innerRequest, "UTF-8");
        msnReq.setEntity(requestEntity);

        return msnReq;
    }

    /**
     * Cuts the password to its first 16 characters, then splits every "]]>" so the text cannot end
     * its CDATA section early. For example, "a]]>b" becomes "a]]]]><![CDATA[>b", which an XML
     * parser reads as "a]]" followed by ">b", giving back "a]]>b". Truncation comes first, so a
     * 20-character password is sent as its first 16 characters. A null password throws
     * NullPointerException at length().
     */
    private String processPassword(String p) {
        if (p.length() > 16) {
            p = p.substring(0, 16);
        }
        if (p.contains("]]>")) {
            p = p.replace("]]>", "]]]]><![CDATA[>");
        }
        return p;
    }

    /**
     * Copies the whole entity into memory and decodes it with the platform default charset through
     * ByteArrayOutputStream.toString(). Closing a ByteArrayOutputStream has no effect, so calling
     * toString after close still works.
     */
    private String readHTTPResponse(HttpResponse response) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        response.getEntity().writeTo(bos);
        bos.close();
        Logger.v("MSN Response length:" + bos.size());
        return bos.toString();
    }

    /**
     * Carries the raw reply text unparsed to getLoginRequest. It is a non-static inner class, so
     * each instance also holds a reference to its helper.
     */
    public class MSNAuthorizationData {
        public String response;

        public MSNAuthorizationData(String response) {
            this.response = response;
        }
    }

    /**
     * Looks up the 'M' descriptor for the login and sends only if it exists and is connected or in
     * progress. Otherwise it logs the state, or null when there is no descriptor, and drops the
     * request. The global status and status message are read now, at send time, not when login()
     * was called.
     */
    private void sendLoginRequest(String lgn, MSNAuthorizationData data) {
        TransportDescriptor td = mTransportManager.getDescriptor('M', lgn);
        if (td != null && td.isConnectedORInProgress()) {
            Logger.d("send request to login from MSNAuthorizationHelper, lgn: " + lgn + ", data:" + data);
            String request = mTransportManager.getLoginRequest('M', lgn, mTransportManager.getGlobalStatus(),
                    mTransportManager.getGlobalStatusPsm(-1), null, data);
            mTransportManager.sendSafeRequest(request);
        } else {
            Logger.d("MSNAuthorizationHelper.sendLoginRequest ignored, login = " + lgn + ", state = " +
                    (td != null ? Byte.valueOf(td.getState()) : null));
        }
    }
}
