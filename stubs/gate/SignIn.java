/*
 * Stand-in for Google's OAuth 2.0 sign-in: the sign-in page (accounts.google.com/o/oauth2/auth),
 * the token endpoint (accounts.google.com/o/oauth2/token) and the user info API
 * (www.googleapis.com/oauth2/v1/userinfo), for runs that map those hosts to loopback (README, Start).
 * The page asks for an account name; approving issues a one-time code for that name and ends on the
 * out-of-band page, titled "Success code=<code>" ("Denied error=access_denied" when denied); the code
 * buys an access and a refresh token; the access token tells the name's e-mail address (the name,
 * with "@gmail.com" when it has no domain). The gate checks a Google Login's token here.
 */
package gate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

final class SignIn implements HttpHandler {

    static final String[] HOSTS = {"accounts.google.com", "www.googleapis.com"};

    private final SecureRandom random = new SecureRandom();
    /** Issued code or access token -> e-mail address. */
    private final Map<String, String> codes = new HashMap<String, String>();
    private final Map<String, String> tokens = new HashMap<String, String>();

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        Map<String, String> q = post ? HttpFront.params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                : HttpFront.query(ex);
        if (path.equals("/o/oauth2/auth") && "code".equals(q.get("response_type"))) {
            page(ex, "Sign in", "<form method=\"post\" action=\"/o/oauth2/approve\">Account name <input name=\"account\">"
                    + " <button name=\"approve\" value=\"true\">Allow</button> <button name=\"approve\" value=\"false\">Deny</button></form>");
        } else if (path.equals("/o/oauth2/approve") && post) {
            String name = q.containsKey("account") ? q.get("account").trim() : "";
            if (!"true".equals(q.get("approve")) || !name.matches("[\\w.+-]+(@[\\w.-]+)?")) {
                page(ex, "Denied error=access_denied", "");
                return;
            }
            page(ex, "Success code=" + issue(codes, name.indexOf('@') < 0 ? name + "@gmail.com" : name), "");
        } else if (path.equals("/o/oauth2/token") && post) {
            String email;
            synchronized (this) {
                email = "authorization_code".equals(q.get("grant_type")) ? codes.remove(q.get("code")) : null;
            }
            if (email == null) {
                json(ex, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            json(ex, 200, "{\"access_token\":\"" + issue(tokens, email) + "\",\"token_type\":\"Bearer\",\"expires_in\":3600,"
                    + "\"refresh_token\":\"" + token() + "\"}");
        } else if (path.equals("/oauth2/v1/userinfo") && emailOf(q.get("access_token")) != null) {
            String email = emailOf(q.get("access_token"));
            json(ex, 200, "{\"email\":\"" + email + "\",\"verified_email\":true,\"name\":\""
                    + email.substring(0, email.indexOf('@')) + "\"}");
        } else {
            json(ex, path.equals("/oauth2/v1/userinfo") ? 401 : 404, "{\"error\":\"invalid_request\"}");
        }
    }

    /** The e-mail address an access token was issued for, or null. */
    synchronized String emailOf(String accessToken) {
        return accessToken == null ? null : tokens.get(accessToken);
    }

    private synchronized String issue(Map<String, String> issued, String email) {
        String t = token();
        issued.put(t, email);
        return t;
    }

    private String token() {
        byte[] b = new byte[18];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static void page(HttpExchange ex, String title, String body) throws IOException {
        HttpFront.reply(ex, 200, "text/html; charset=UTF-8", ("<html><head><title>" + title.replace("<", "&lt;")
                + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, int code, String body) throws IOException {
        HttpFront.reply(ex, code, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
