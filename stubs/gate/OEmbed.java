/*
 * Stand-in for the oEmbed endpoints the chat's media previews ask (www.youtube.com/oembed,
 * vimeo.com/api/oembed.json, www.flickr.com/services/oembed/) and for TwitPic's thumbnails
 * (twitpic.com/show/thumb/<id>), for runs that map those hosts to loopback (README, Start). Each
 * answer is computed from the link asked about: its id (the v parameter, else the last path segment)
 * makes the title ("Video <id>", "Photo <id>" on Flickr), and the thumbnail, served on the same host
 * at /thumb/<id>.png, is a picture coloured from that id.
 */
package gate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;

final class OEmbed implements HttpHandler {

    static final String[] HOSTS = {"www.youtube.com", "vimeo.com", "www.flickr.com", "twitpic.com"};

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String link = HttpFront.query(ex).get("url");
        if (path.startsWith("/thumb/") || path.startsWith("/show/thumb/")) {
            HttpFront.reply(ex, 200, "image/png", picture(path.substring(path.lastIndexOf('/') + 1).replace(".png", "")));
        } else if (path.contains("oembed") && link != null && idOf(link).length() > 0) {
            String id = idOf(link);
            boolean photo = HttpFront.host(ex).contains("flickr");
            String thumb = (ex instanceof HttpsExchange ? "https://" : "http://") + ex.getRequestHeaders().getFirst("Host")
                    + "/thumb/" + id + ".png";
            String json = "{\"version\":\"1.0\",\"type\":\"" + (photo ? "photo" : "video") + "\",\"title\":\""
                    + (photo ? "Photo " : "Video ") + id + "\",\"thumbnail_url\":\"" + thumb
                    + "\",\"thumbnail_width\":160,\"thumbnail_height\":120}";
            HttpFront.reply(ex, 200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        } else {
            HttpFront.reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The link's id, letters, digits, '-' and '_' only; "" when it has none. */
    private static String idOf(String link) {
        try {
            URI uri = new URI(link);
            Map<String, String> q = HttpFront.params(uri.getRawQuery());
            String id = q.get("v");
            if (id == null && uri.getPath() != null) {
                String p = uri.getPath().replaceAll("/+$", "");
                id = p.substring(p.lastIndexOf('/') + 1);
            }
            return id == null ? "" : id.replaceAll("[^A-Za-z0-9_-]", "");
        } catch (Exception e) {
            return "";
        }
    }

    /** A 160 x 120 PNG: a band of the id's colour over its complement. */
    private static byte[] picture(String id) throws IOException {
        int rgb = id.hashCode() & 0xffffff;
        BufferedImage image = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 120; y++) {
            for (int x = 0; x < 160; x++) image.setRGB(x, y, y < 80 ? rgb : ~rgb & 0xffffff);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
