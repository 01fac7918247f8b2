package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for the download server (GDN, gdn.pelrolor.net) and the news server
 * (newsfeed.gap.pelrolor.net): one HTTPS server on 127.0.0.1:443 that answers both hosts by path.
 * GDN serves the APKs under the GDN root (target/stubs/gdn/<project>/<tag>.apk, built by
 * stubs/make-apks.sh); the news comes from stubs/news/<project>.json. The certificate is
 * target/stubs/keystore.p12, made by stubs/make-certs.sh.
 */
public class StubServers {
    //region Static
    // Kept in system properties, so they hold once per JVM even when test sandboxes load this class
    // more than once.
    private static final String STARTED = "stubs.started";
    private static final String GDN_ROOT = "stubs.gdnRoot";
    private static final String PASSWORD = "stubpass";
    private static final Pattern NEWS_PATH = Pattern.compile("/api/site/news/([^/]+)/([^/]+)");
    private static final Pattern VERSION_NAME = Pattern.compile("versionName='([^']*)'");
    //endregion

    //region Public methods
    public static synchronized void start() throws Exception {
        if (System.getProperty(STARTED) != null)
            return;

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/stubs/keystore.p12")) {
            keyStore.load(input, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServers::handle);
        // The server's thread takes the daemon flag of the thread that starts it.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        System.setProperty(STARTED, "true");
    }

    /**
     * Serves the APKs from another directory (same <project>/<tag>.apk layout) from now on.
     */
    public static void gdnRoot(Path root) {
        System.setProperty(GDN_ROOT, root.toAbsolutePath().toString());
    }
    //endregion

    //region Private methods
    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Matcher news = NEWS_PATH.matcher(path);
            if (path.equals("/apk/version") || path.equals("/apk/download"))
                gdn(exchange, path.endsWith("/version"), query);
            else if (news.matches())
                news(exchange, news.group(1), query);
            else
                exchange.sendResponseHeaders(404, -1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        }
        finally {
            exchange.close();
        }
    }

    private static void gdn(HttpExchange exchange, boolean version, Map<String, String> query) throws Exception {
        Path apk = Paths.get(System.getProperty(GDN_ROOT, "target/stubs/gdn"), query.getOrDefault("proj", ""), query.getOrDefault("tag", "") + ".apk");
        if (!Files.isRegularFile(apk)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] data = Files.readAllBytes(apk);
        String etag = etag(data);
        if (version) {
            JsonObject json = new JsonObject();
            json.addProperty("status", "OK");
            json.addProperty("version", versionName(apk));
            json.addProperty("hash", etag);
            send(exchange, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
            return;
        }
        exchange.getResponseHeaders().set("ETag", etag);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(data.length));
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        send(exchange, data, "application/vnd.android.package-archive");
    }

    private static void news(HttpExchange exchange, String project, Map<String, String> query) throws IOException {
        Path file = Paths.get("stubs/news", project + ".json");
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        JsonArray all = JsonParser.parseString(Files.readString(file)).getAsJsonArray();
        int skip = Integer.parseInt(query.getOrDefault("skip", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", Integer.toString(all.size())));
        JsonArray items = new JsonArray();
        for (int i = skip; i < all.size() && i < skip + limit; i++)
            items.add(all.get(i));
        JsonObject result = new JsonObject();
        result.addProperty("total", all.size());
        result.add("items", items);
        JsonObject json = new JsonObject();
        json.addProperty("status", 200);
        json.add("result", result);
        send(exchange, json.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void send(HttpExchange exchange, byte[] body, String contentType) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    /**
     * The app's etag: the lowercase hex of the first 12 bytes of the SHA-256.
     */
    private static String etag(byte[] data) throws Exception {
        byte[] sha256 = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < 12; i++)
            hex.append(String.format("%02x", sha256[i]));
        return hex.toString();
    }

    private static String versionName(Path apk) throws Exception {
        Process aapt = new ProcessBuilder("aapt", "dump", "badging", apk.toString()).redirectErrorStream(true).start();
        String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        aapt.waitFor();
        Matcher matcher = VERSION_NAME.matcher(output);
        if (!matcher.find())
            throw new IOException("no versionName in " + apk + ": " + output);
        return matcher.group(1);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery == null)
            return result;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                result.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return result;
    }
    //endregion
}
