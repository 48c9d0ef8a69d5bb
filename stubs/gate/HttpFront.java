/*
 * Each request is routed first by its Host header, without the port, to the SignIn or OEmbed
 * handler the constructor registers, and only otherwise by path and method. Any exception becomes
 * a 500 reply, and the exchange is closed in every case. Upload bodies are split by a multipart
 * parser in this class that scans the raw bytes for the boundary. Stored files sit in an in-memory
 * map, numbered by a counter under the map's lock, so a served URL /files/<id>/<name> is looked up
 * by its id alone. Session checks and avatar data are left to the Gate.
 */
package gate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP side: the gate paths the client calls (avatar download and upload, push msgAck) and, for
 * a run that maps the hosts the code names to loopback, file upload (put.php), log upload and the
 * stored files those answers point to; it hands the sign-in and oEmbed hosts to their stand-ins
 * (SignIn, OEmbed). Served over plain HTTP and, on its own port, HTTPS.
 */
final class HttpFront implements HttpHandler {

    /** The header prefix the client's AvatarDownloader reads. */
    private static final String H = "IMPlus-";

    private final Gate gate;
    private final Map<String, Object[]> files = new LinkedHashMap<String, Object[]>();
    private final Map<String, HttpHandler> hosts = new HashMap<String, HttpHandler>();
    private int fileSeq;

    HttpFront(Gate gate) {
        this.gate = gate;
        gate.signIn = new SignIn();
        for (String h : SignIn.HOSTS) hosts.put(h, gate.signIn);
        OEmbed oEmbed = new OEmbed();
        for (String h : OEmbed.HOSTS) hosts.put(h, oEmbed);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            gate.log("HTTP " + method + " " + ex.getRequestURI() + " (Host " + ex.getRequestHeaders().getFirst("Host") + ")");
            if (hosts.containsKey(host(ex))) {
                hosts.get(host(ex)).handle(ex);
            } else if (path.equals("/gate/get_avatar")) {
                getAvatar(ex);
            } else if (path.equals("/gate/upload_avatar") && "POST".equals(method)) {
                uploadAvatar(ex);
            } else if (path.equals("/gate/msgAck")) {
                Map<String, String> q = query(ex);
                gate.msgAck(q.get("msgId"));
                reply(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
            } else if ((path.endsWith("/put.php") || path.endsWith("/logs_uploader.php")) && "POST".equals(method)) {
                storeUpload(ex);
            } else if (path.startsWith("/files/") && ("GET".equals(method) || "HEAD".equals(method))) {
                serveFile(ex, path);
            } else {
                reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            gate.log("HTTP error: " + e);
            try {
                reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    /** GET /gate/get_avatar?sid&tr1&lgn1&id1: one multipart/mixed part, or none without avatar. */
    private void getAvatar(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        if (gate.sessionBySid(q.get("sid")) == null) {
            reply(ex, 401, "text/plain", "unknown session".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String tr = q.containsKey("tr1") ? q.get("tr1") : "";
        String id = q.containsKey("id1") ? q.get("id1") : "";
        String lgn = q.containsKey("lgn1") ? q.get("lgn1") : "";
        Object[] avatar = tr.length() == 0 ? null : gate.avatarOf(tr.charAt(0), id);
        String boundary = "gate-avatar-" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (avatar != null) {
            byte[] image = (byte[]) avatar[1];
            String head = "--" + boundary + "\r\n" + H + "Tr: " + tr + "\r\n" + H + "UserID: " + id + "\r\n" + H + "Lgn: " + lgn
                    + "\r\n" + H + "Hash: " + avatar[0] + "\r\nContent-Type: " + imageType(image) + "\r\nContent-Length: "
                    + image.length + "\r\n\r\n";
            body.write(head.getBytes(StandardCharsets.UTF_8));
            body.write(image);
            body.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        body.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        reply(ex, 200, "multipart/mixed; boundary=" + boundary, body.toByteArray());
    }

    /** POST /gate/upload_avatar, multipart: userfile or remove=true, tr, lgn, sid. */
    private void uploadAvatar(HttpExchange ex) throws IOException {
        Map<String, Part> parts = multipart(ex);
        String tr = text(parts.get("tr"));
        String lgn = text(parts.get("lgn"));
        String sid = text(parts.get("sid"));
        boolean remove = "true".equals(text(parts.get("remove")));
        Part file = parts.get("userfile");
        tr = tr == null ? "" : Wire.dec(tr);
        if (tr.length() == 0 || lgn == null || (!remove && (file == null || file.data.length == 0))) {
            reply(ex, 400, "text/plain", "bad request".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!gate.setAvatar(sid, tr.charAt(0), lgn, remove ? null : file.data)) {
            reply(ex, 403, "text/plain", "not signed in".getBytes(StandardCharsets.UTF_8));
            return;
        }
        reply(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    /** put.php and logs_uploader.php: keeps the "userfile" part and answers the URL it is served at. */
    private void storeUpload(HttpExchange ex) throws IOException {
        Map<String, Part> parts = multipart(ex);
        Part file = parts.get("userfile");
        if (file == null) {
            reply(ex, 400, "text/plain", "no userfile".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = text(parts.get("filename"));
        if (name == null || name.length() == 0) {
            name = file.filename != null && file.filename.length() > 0 ? file.filename : "file";
        }
        String id;
        synchronized (files) {
            id = String.valueOf(++fileSeq);
            files.put(id, new Object[] {name, file.data});
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + ex.getLocalAddress().getPort();
        String url = (ex instanceof HttpsExchange ? "https" : "http") + "://" + host + "/files/" + id + "/"
                + Wire.enc(name).replace("+", "%20");
        gate.log("HTTP stored " + name + " (" + file.data.length + " bytes) at " + url);
        reply(ex, 200, "text/plain; charset=UTF-8", url.getBytes(StandardCharsets.UTF_8));
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        String rest = path.substring("/files/".length());
        String id = rest.indexOf('/') >= 0 ? rest.substring(0, rest.indexOf('/')) : rest;
        Object[] f;
        synchronized (files) {
            f = files.get(id);
        }
        if (f == null) {
            reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.guessContentTypeFromName((String) f[0]);
        reply(ex, 200, type != null ? type : imageType((byte[]) f[1]), (byte[]) f[1]);
    }

    private static String imageType(byte[] data) {
        if (data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8) return "image/jpeg";
        if (data.length > 4 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "image/png";
        }
        return "application/octet-stream";
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    /** The Host header's name, lower case, without the port. */
    static String host(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        return h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
    }

    static Map<String, String> query(HttpExchange ex) {
        return params(ex.getRequestURI().getRawQuery());
    }

    /** A query string or form body, decoded. */
    static Map<String, String> params(String q) {
        Map<String, String> m = new HashMap<String, String>();
        if (q != null) {
            for (String kv : q.split("&")) {
                int eq = kv.indexOf('=');
                if (eq > 0) m.put(Wire.dec(kv.substring(0, eq)), Wire.dec(kv.substring(eq + 1)));
            }
        }
        return m;
    }

    /** One part of a multipart body. */
    static final class Part {
        String name;
        String filename;
        byte[] data;
    }

    private static String text(Part p) {
        return p == null ? null : new String(p.data, StandardCharsets.UTF_8);
    }

    /** Splits a multipart body (form-data as HttpMime and the log uploader write it) by part name. */
    static Map<String, Part> multipart(HttpExchange ex) throws IOException {
        Map<String, Part> parts = new LinkedHashMap<String, Part>();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        int bi = ct == null ? -1 : ct.toLowerCase().indexOf("boundary=");
        if (bi < 0) return parts;
        String boundary = ct.substring(bi + 9);
        if (boundary.indexOf(';') >= 0) boundary = boundary.substring(0, boundary.indexOf(';'));
        boundary = boundary.trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start < body.length && body[start] == '\r') start++;
            if (start < body.length && body[start] == '\n') start++;
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next;
            if (end >= start + 1 && body[end - 1] == '\n') {
                end--;
                if (end >= start + 1 && body[end - 1] == '\r') end--;
            }
            int sep = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int sepLen = 4;
            if (sep < 0 || sep > end) {
                sep = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                sepLen = 2;
            }
            if (sep >= 0 && sep <= end) {
                Part p = new Part();
                for (String h : new String(body, start, sep - start, StandardCharsets.UTF_8).split("\r?\n")) {
                    if (h.toLowerCase().startsWith("content-disposition:")) {
                        p.name = attr(h, "name");
                        p.filename = attr(h, "filename");
                    }
                }
                p.data = Arrays.copyOfRange(body, Math.min(sep + sepLen, end), end);
                if (p.name != null) parts.put(p.name, p);
            }
            pos = next;
        }
        return parts;
    }

    private static String attr(String header, String name) {
        List<String> tokens = new ArrayList<String>(Arrays.asList(header.split(";")));
        for (String t : tokens) {
            t = t.trim();
            if (t.startsWith(name + "=")) {
                String v = t.substring(name.length() + 1).trim();
                return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }
}
