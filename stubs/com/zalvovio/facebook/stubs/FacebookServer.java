// Stand-in for Facebook's servers, a sign-in service that is not rebuilt: its login page, Graph API
// and feed page, served over HTTPS on loopback for the tests. The certificate for graph.localhost
// and m.localhost comes from the build; the SDK is pointed here by Settings.setFacebookDomain and
// the hosts file that the build writes.
package com.zalvovio.facebook.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class FacebookServer {
    private final HttpsServer server;
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> posts = new ConcurrentHashMap<>();
    private final AtomicInteger postCount = new AtomicInteger();

    public FacebookServer() throws Exception {
        char[] pass = "stubpass".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        keys.load(FacebookServer.class.getResourceAsStream("/stub.p12"), pass);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for Settings.setFacebookDomain. */
    public String domain() {
        return "localhost:" + server.getAddress().getPort();
    }

    public Map<String, String> post(String id) {
        return posts.get(id);
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The login page signs in the user whose fields are posted and redirects with a new token; the
     * feed page keeps the posted story of a signed-in user; Graph answers /me for a token that it
     * issued and {} for any other path.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> body = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        form.putAll(body);
        JSONObject user = form.containsKey("access_token") ? users.get(form.get("access_token")) : null;
        // The login page issues a token for whatever fields are posted, with no password or app
        // check, unlike Facebook's real login dialog.
        if (path.endsWith("/dialog/oauth")) {
            String token = UUID.randomUUID().toString();
            users.put(token, new JSONObject(body));
            redirect(exchange, "fbconnect://success#access_token=" + token + "&expires_in=3600");
        } else if ((path.endsWith("/dialog/feed") || path.endsWith("/me")) && user == null) {
            send(exchange, 400, "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\"}}");
        } else if (path.endsWith("/dialog/feed")) {
            String id = user.optString("id") + "_" + postCount.incrementAndGet();
            posts.put(id, body);
            redirect(exchange, "fbconnect://success?post_id=" + id);
        } else {
            // Any path other than the dialogs and /me answers 200 with an empty object whatever
            // the token, where the real Graph API answers an error for an unknown path.
            send(exchange, 200, path.endsWith("/me") ? user.toString() : "{}");
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "");
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
