// Stand-in for the WireGuard auth server that com.brarilia.wglib.WireguardUtil calls
// (POST https://SERVER:8443/v1/wg/auth with {device_id, pubkey} and an Authorization header), which
// answers the JSON that WireguardConfigModel reads. It keeps the peers in memory, gives each device
// id its own tunnel address and has its own WireGuard key pair. It serves HTTPS with a self-signed
// certificate that keytool makes at start(); clients trust it through clientSslSocketFactory() or
// installClientTrust(). No tunnel is made: the endpoint in the answer is 127.0.0.1.
package com.brarilia.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.wireguard.crypto.KeyPair;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class WireGuardAuthServer {
    /** Certificates of every server started in this process; the client trust is built from them. */
    private static final Map<String, X509Certificate> CERTS = new LinkedHashMap<>();

    /** A peer as the server keeps it: the device's current public key and its tunnel addresses. */
    public static final class Peer {
        public final int index;
        public volatile String publicKey;
        Peer(int index, String publicKey) { this.index = index; this.publicKey = publicKey; }
        public String ipv4() { return "10.66." + (index / 250) + "." + (index % 250 + 2); }
        public String ipv6() { return "fd00:66::" + Integer.toHexString(index + 2); }
    }

    private final int port;
    private final int endpointPort;
    private final Predicate<String> authorized;
    private final KeyPair keyPair = new KeyPair();
    private final Map<String, Peer> peers = new LinkedHashMap<>();
    private HttpsServer server;
    private String baseUrl;

    /** Port 8443 as the app calls it, or 0 for a port chosen at run time; any non-empty Authorization passes. */
    public WireGuardAuthServer(int port) {
        this(port, 51820, auth -> true);
    }

    /** endpointPort is the WireGuard UDP port named in the answers; authorized judges the Authorization value. */
    public WireGuardAuthServer(int port, int endpointPort, Predicate<String> authorized) {
        this.port = port;
        this.endpointPort = endpointPort;
        this.authorized = authorized;
    }

    /** Starts on 127.0.0.1 and returns the base URL, e.g. "https://127.0.0.1:8443/". */
    public synchronized String start() throws Exception {
        File store = File.createTempFile("wg-auth", ".p12");
        store.delete();
        String alias = "wg-" + UUID.randomUUID();
        char[] pass = UUID.randomUUID().toString().toCharArray();
        Process keytool = new ProcessBuilder(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                "-genkeypair", "-alias", alias, "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(pass), "-keypass", new String(pass))
                .redirectErrorStream(true).start();
        String keytoolOutput = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) throw new IOException("keytool failed: " + keytoolOutput);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, pass);
        } finally {
            store.delete();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        synchronized (CERTS) {
            CERTS.put(alias, (X509Certificate) keyStore.getCertificate(alias));
        }

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/v1/wg/auth", this::handle);
        server.start();
        baseUrl = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
        return baseUrl;
    }

    public synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public String baseUrl() { return baseUrl; }

    /** The full auth URL, as the app builds it from the server name. */
    public String authUrl() { return baseUrl + "v1/wg/auth"; }

    public String publicKey() { return keyPair.getPublicKey().toBase64(); }

    public synchronized Peer peer(String deviceId) { return peers.get(deviceId); }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, error("method not allowed"));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || auth.isBlank() || !authorized.test(auth)) {
                reply(exchange, 401, error("authorization required"));
                return;
            }
            JsonObject body;
            try {
                body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                reply(exchange, 400, error("body must be a JSON object"));
                return;
            }
            String deviceId = text(body, "device_id");
            String pubkey = text(body, "pubkey");
            if (deviceId == null || pubkey == null) {
                reply(exchange, 400, error("device_id and pubkey are required"));
                return;
            }
            try {
                com.wireguard.crypto.Key.fromBase64(pubkey);
            } catch (Exception e) {
                reply(exchange, 400, error("pubkey is not a WireGuard key"));
                return;
            }
            Peer peer;
            synchronized (this) {
                peer = peers.computeIfAbsent(deviceId, id -> new Peer(peers.size(), pubkey));
                peer.publicKey = pubkey;
            }
            JsonObject config = new JsonObject();
            config.addProperty("client_ipv4", peer.ipv4());
            config.addProperty("netmask_ipv4", "255.255.0.0");
            config.addProperty("dns_ipv4", "10.66.0.1");
            config.addProperty("client_ipv6", peer.ipv6());
            config.addProperty("netmask_ipv6", "64");
            config.addProperty("dns_ipv6", "fd00:66::1");
            config.addProperty("pubkey", publicKey());
            config.addProperty("server", "127.0.0.1");
            config.addProperty("port", String.valueOf(endpointPort));
            config.addProperty("handshake_ttl", "25");
            reply(exchange, 200, config);
        }
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) && body.get(key).isJsonPrimitive() && !body.get(key).getAsString().isBlank()
                ? body.get(key).getAsString() : null;
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    private static void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** An SSLSocketFactory that trusts the certificates of the servers started here, and the JDK's usual CAs. */
    public static SSLSocketFactory clientSslSocketFactory() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        X509TrustManager system = (X509TrustManager) tmf.getTrustManagers()[0];
        X509TrustManager trust = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                system.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                synchronized (CERTS) {
                    if (chain.length > 0 && CERTS.containsValue(chain[0])) return;
                }
                system.checkServerTrusted(chain, authType);
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return system.getAcceptedIssuers();
            }
        };
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{trust}, null);
        return ssl.getSocketFactory();
    }

    /**
     * Makes every HttpsURLConnection (as Volley's HurlStack opens them) trust these servers. The
     * certificates name 127.0.0.1 and localhost, so the default host name check passes for both.
     */
    public static void installClientTrust() throws Exception {
        HttpsURLConnection.setDefaultSSLSocketFactory(clientSslSocketFactory());
    }
}
