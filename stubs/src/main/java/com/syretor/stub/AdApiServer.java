// Stand-in for the Pubnative (v3 native), Smaato (SOMA native) and ioMobi (open/index) ad APIs and for the app's
// remote ad-config server: a small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver), started in-process by
// tests and examples. Each API fills a request whose token and zone id are set with one ad built from the request,
// in the JSON its loader's parser reads, and answers an error status otherwise; the ad's icon, image, AdChoices
// icon (the stand-in art of stub-art/) and beacons point back at this server. netAPI() is the app's NetAPIInterface
// that sends every request for a remote host to it (127.0.0.1 URLs go as they are).
package com.syretor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syretor.android.ad.NetAPIInterface;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdApiServer {

    private final HttpServer server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private volatile String adConfig = "{\"ad_list\":[]}";

    private AdApiServer() throws IOException {
        // Port 0 lets the system pick a free port, so url() is the only way to learn the address;
        // nothing listens at a fixed address as a live API does.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public static AdApiServer start() throws IOException {
        return new AdApiServer();
    }

    public void stop() {
        server.stop(0);
    }

    /** http://127.0.0.1:port + path */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** the JSON served at /ad_config */
    public void setAdConfig(String json) {
        adConfig = json;
    }

    /** the paths (with queries) requested so far */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** the app's NetAPIInterface: the same path and query, asked of this server */
    public NetAPIInterface netAPI() {
        return new NetAPIInterface() {
            @Override
            public String get(String requestUrl, HashMap<String, String> headers) throws Exception {
                InputStream in = open(requestUrl, headers);
                try {
                    return new String(readAll(in), "UTF-8");
                } finally {
                    in.close();
                }
            }

            @Override
            public File downloadFile(String requestUrl, HashMap<String, String> headers, File file) throws Exception {
                InputStream in = open(requestUrl, headers);
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(readAll(in));
                } finally {
                    out.close();
                    in.close();
                }
                return file;
            }
        };
    }

    private InputStream open(String requestUrl, HashMap<String, String> headers) throws IOException {
        URI uri = URI.create(requestUrl);
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        // the ad networks' hosts are answered here; local stand-ins (like the DU server's files) as they are
        String target = "127.0.0.1".equals(uri.getHost()) ? requestUrl : url(uri.getRawPath() + query);
        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        if (conn.getResponseCode() != 200) {
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        return conn.getInputStream();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toByteArray();
    }

    /** the stand-in art of stub-art/: icons an orange circle, AdChoices icons a grey triangle, images a purple cover */
    private static byte[] art(String path) throws IOException {
        // Every image URL gets one of three bundled pictures chosen by its suffix, whatever the
        // ad; e.g. /img/smaato-5-main.png gets image.png.
        String name = path.endsWith("-icon.png") ? "icon.png"
                : path.endsWith("-choices.png") || path.endsWith("-contentinfo.png") ? "choices.png" : "image.png";
        try (InputStream in = AdApiServer.class.getResourceAsStream("/stub-art/" + name)) {
            return in.readAllBytes();
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        requests.add(uri.toString());
        Map<String, String> query = parseQuery(uri.getRawQuery());
        byte[] body;
        String type = "application/json";
        try {
            if (path.startsWith("/img/")) {
                body = art(path);
                type = "image/png";
            } else if (path.equals("/api/v3/native")) {
                // Each API here fills every request whose two ids are non-empty with exactly one
                // ad, so fill never varies as it does on a live network.
                body = pubnative(query.get("apptoken"), query.get("zoneid")).getBytes("UTF-8");
            } else if (path.equals("/oapi/reqAd.jsp")) {
                body = smaato(query.get("pub"), query.get("adspace")).getBytes("UTF-8");
            } else if (path.equals("/open/index")) {
                body = iomobi(query.get("pub_id"), query.get("zone_id")).getBytes("UTF-8");
            } else if (path.equals("/ad_config")) {
                body = adConfig.getBytes("UTF-8");
            } else if (path.startsWith("/beacon/")) {
                body = "ok".getBytes("UTF-8");
                type = "text/plain";
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static boolean filled(String token, String zoneId) {
        return token != null && !token.isEmpty() && zoneId != null && !zoneId.isEmpty();
    }

    private String pubnative(String token, String zoneId) throws Exception {
        if (!filled(token, zoneId)) {
            return new JSONObject().put("status", "error").put("error_message", "missing apptoken or zoneid").toString();
        }
        // The ad's texts and URLs are built from the zone id; e.g. zone 7 gives the title
        // "Pubnative ad 7" and the icon path /img/pubnative-7-icon.png.
        String id = "pubnative-" + zoneId;
        JSONArray assets = new JSONArray()
                .put(asset("title", "text", "Pubnative ad " + zoneId))
                .put(asset("description", "text", "Pubnative native ad for zone " + zoneId))
                .put(asset("cta", "text", "Install"))
                .put(asset("icon", "url", url("/img/" + id + "-icon.png")))
                .put(asset("banner", "url", url("/img/" + id + "-banner.png")));
        JSONObject meta = new JSONObject().put("type", "contentinfo").put("data", new JSONObject()
                .put("link", url("/info/" + id)).put("text", "Learn about this ad")
                .put("icon", url("/img/" + id + "-contentinfo.png")));
        JSONArray beacons = new JSONArray()
                .put(new JSONObject().put("type", "impression")
                        .put("data", new JSONObject().put("url", url("/beacon/impression/" + id))))
                .put(new JSONObject().put("type", "click")
                        .put("data", new JSONObject().put("url", url("/beacon/click/" + id))));
        JSONObject ad = new JSONObject().put("link", url("/click/" + id)).put("assets", assets)
                .put("meta", new JSONArray().put(meta)).put("beacons", beacons);
        return new JSONObject().put("status", "ok").put("ads", new JSONArray().put(ad)).toString();
    }

    private static JSONObject asset(String type, String key, String value) throws Exception {
        return new JSONObject().put("type", type).put("data", new JSONObject().put(key, value));
    }

    private String smaato(String publisher, String adSpace) throws Exception {
        if (!filled(publisher, adSpace)) {
            return new JSONObject().put("status", "ERROR").put("errorMessage", "missing pub or adspace").toString();
        }
        String id = "smaato-" + adSpace;
        JSONObject snast = new JSONObject()
                .put("adtitle", "Smaato ad " + adSpace)
                .put("adtext", "Smaato native ad for ad space " + adSpace)
                .put("ctatext", "Download")
                .put("clickurl", url("/click/" + id))
                .put("iconimage", new JSONArray().put(new JSONObject().put("url", url("/img/" + id + "-icon.png"))))
                .put("mainimage", new JSONArray().put(new JSONObject().put("url", url("/img/" + id + "-main.png"))));
        return new JSONObject().put("status", "SUCCESS")
                .put("beacons", new JSONArray().put(url("/beacon/impression/" + id)))
                .put("SNAST", snast).toString();
    }

    private String iomobi(String publisher, String zoneId) throws Exception {
        if (!filled(publisher, zoneId)) {
            return new JSONObject().put("status", "fail").put("msg", "missing pub_id or zone_id").toString();
        }
        String id = "iomobi-" + zoneId;
        // pkg_name is made from the zone id with non-alphanumerics dropped; e.g. zone "a-1" gives
        // com.example.a1.
        JSONObject ad = new JSONObject()
                .put("title", "ioMobi ad " + zoneId)
                .put("description", "ioMobi ad for zone " + zoneId)
                .put("cta", "Get")
                .put("click_url", url("/click/" + id))
                .put("pkg_name", "com.example." + zoneId.replaceAll("[^A-Za-z0-9]", ""))
                .put("icon", url("/img/" + id + "-icon.png"))
                .put("image", url("/img/" + id + "-image.png"))
                .put("ad_choices", new JSONObject().put("text", "AdChoices").put("link", url("/info/" + id))
                        .put("icon", url("/img/" + id + "-choices.png")))
                .put("beacons", new JSONArray()
                        .put(new JSONObject().put("type", "impression").put("url", url("/beacon/impression/" + id)))
                        .put(new JSONObject().put("type", "click").put("url", url("/beacon/click/" + id))));
        return new JSONObject().put("status", "success").put("ads", new JSONArray().put(ad)).toString();
    }
}
