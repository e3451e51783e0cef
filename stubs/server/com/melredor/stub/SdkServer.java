// Stand-in SDK server for tests (HTTPS on 127.0.0.1, same JVM as the tests).
// Start: SdkServer.start() in a test or the start command (port 18443, and 443 for hosts whose URLs carry no port).
// Add an endpoint: SdkServer.start().handle("/v2/User/Login", ex -> SdkServer.reply(ex, 200, "ok", data));
// a path ending in "/" also serves everything below it (longest such prefix wins).
package com.melredor.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SdkServer {
    public static final int DEFAULT_PORT = 18443;
    /** Key store made by the build (keytool, alias sdk). */
    public static final String KEYSTORE = "target/stub-tls.p12";
    public static final char[] STOREPASS = "changeit".toCharArray();
    private static final String FORM = "stub.form";

    /** An endpoint. Exceptions become HTTP 500. */
    public interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    /** One request as received; form holds the urlencoded body fields, else the query fields. */
    public static final class Request {
        public final String method, path, query, host, body;
        public final Map<String, String> form;
        public final Map<String, List<String>> headers; // keys as the JDK gives them: "X-app-oaid"

        Request(String method, String path, String query, String host, String body,
                Map<String, String> form, Map<String, List<String>> headers) {
            this.method = method; this.path = path; this.query = query; this.host = host;
            this.body = body; this.form = form; this.headers = headers;
        }

        /** Header value, name case-insensitive; null if absent. */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            return null;
        }

        @Override public String toString() {
            return method + " " + host + path + " " + form;
        }
    }

    private static SdkServer running;

    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-sdk-server");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final KeyPair rsa;
    /** The accounts and /v2/User/ endpoints. */
    public final Accounts accounts;
    /** The package configs and the callMethod page. */
    public final GameCalls gameCalls;
    /** The game events, the heartbeat and the customer-service pages. */
    public final GameEvents gameEvents;
    /** The orders, the web pay page and the real-name check. */
    public final Orders orders;
    /** The Toutiao reporting endpoints and the report host's. */
    public final Reports reports;
    /** The game's CDN (host game-cdn.example). */
    public final GameCdn gameCdn;
    private volatile int initResult = 200, initFlag = 0;
    private volatile String initMsg = "ok";

    /** Starts the server once per JVM (class loader); later calls return it. */
    public static synchronized SdkServer start() {
        if (running == null) {
            try {
                running = new SdkServer(DEFAULT_PORT);
            } catch (Exception e) {
                throw new IllegalStateException("stub SDK server could not start (key store " + KEYSTORE + ")", e);
            }
        }
        return running;
    }

    private SdkServer(int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            ks.load(in, STOREPASS);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STOREPASS);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024); // the app's RSAUtils.keySize; decrypt() relies on 128-byte blocks
        rsa = gen.generateKeyPair();

        handle("/v2/Init", this::init);
        accounts = new Accounts(this);
        gameCalls = new GameCalls(this);
        gameEvents = new GameEvents(this);
        new UserCentre(this);
        orders = new Orders(this);
        reports = new Reports(this);
        gameCdn = new GameCdn(this);

        server = listen(tls, port);
        // Port 443 too, for the fixed hosts whose https URLs carry no port (report host, game CDN).
        listen(tls, 443);
    }

    private HttpsServer listen(SSLContext tls, int port) throws IOException {
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.setExecutor(pool);
        s.createContext("/", this::dispatch);
        s.start();
        return s;
    }

    // ---- endpoints ----

    /** E1: {time, publicKey, extInfo, flag}, or setInitResult's code and msg with no data. */
    private void init(HttpExchange ex) throws IOException {
        if (initResult != 200) {
            reply(ex, initResult, initMsg, null);
            return;
        }
        JSONObject data = new JSONObject();
        put(data, "time", System.currentTimeMillis());
        put(data, "publicKey", publicKey());
        put(data, "extInfo", "");
        put(data, "flag", initFlag);
        reply(ex, 200, initMsg, data);
    }

    /** Makes /v2/Init answer code (200 restores the normal reply) with msg. */
    public void setInitResult(int code, String msg) {
        initResult = code;
        initMsg = msg;
    }

    /** data.flag of the normal /v2/Init reply (default 0). */
    public void setInitFlag(int flag) {
        initFlag = flag;
    }

    // ---- API for tests and endpoint writers ----

    /** "https://localhost:PORT", the value for ML_URL. */
    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** Adds or replaces the endpoint for an exact path, or for a prefix when path ends in "/". */
    public SdkServer handle(String path, Handler handler) {
        handlers.put(path, handler);
        return this;
    }

    /** Recorded requests for the exact path, oldest first, newest last. */
    public List<Request> requests(String path) {
        List<Request> out = new ArrayList<>();
        synchronized (requests) {
            for (Request r : requests) if (r.path.equals(path)) out.add(r);
        }
        return out;
    }

    /** All recorded requests, oldest first. */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** Forgets recorded requests and what tests set: init answer and flag, account flags, ping and order answers. */
    public void reset() {
        requests.clear();
        setInitResult(200, "ok");
        initFlag = 0;
        accounts.reset();
        gameEvents.reset();
        orders.reset();
        reports.pingExtData = true;
    }

    /** Base64 X.509 (SubjectPublicKeyInfo) of the server's RSA key, as /v2/Init sends it. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(rsa.getPublic().getEncoded());
    }

    /**
     * Decrypts what the app encrypted with publicKey() (RSA/ECB/PKCS1Padding, Base64, UTF-8);
     * a ciphertext of several 128-byte blocks (RSAUtils.rsaPublicKeyEncrypt) is decrypted block by block.
     */
    public String decrypt(String base64) {
        try {
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, rsa.getPrivate());
            byte[] in = Base64.getMimeDecoder().decode(base64);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < in.length; i += 128) out.write(c.doFinal(in, i, Math.min(128, in.length - i)));
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("not decryptable with the stub key: " + base64, e);
        }
    }

    /** The request's urlencoded body fields (the query's if the body is empty), values URL-decoded. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> form(HttpExchange ex) {
        return (Map<String, String>) ex.getAttribute(FORM);
    }

    /** Writes {"result":result,"msg":msg,"data":data} (data null = JSON null) as UTF-8 JSON, HTTP 200. */
    public static void reply(HttpExchange ex, int result, String msg, JSONObject data) throws IOException {
        JSONObject o = new JSONObject();
        put(o, "result", result);
        put(o, "msg", msg == null ? JSONObject.NULL : msg);
        put(o, "data", data == null ? JSONObject.NULL : data);
        send(ex, 200, "application/json; charset=utf-8", o.toString());
    }

    /** Writes any text body with the given status and content type. */
    public static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }

    /** JSONObject.put without the checked JSONException. */
    public static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (Exception e) {
            throw new IllegalArgumentException(key, e);
        }
    }

    // ---- internals ----

    private void dispatch(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            String query = ex.getRequestURI().getRawQuery();
            Map<String, String> form = Collections.unmodifiableMap(parseForm(body, query));
            ex.setAttribute(FORM, form);
            Map<String, List<String>> headers = new LinkedHashMap<>();
            ex.getRequestHeaders().forEach((k, v) -> headers.put(k, Collections.unmodifiableList(new ArrayList<>(v))));
            requests.add(new Request(ex.getRequestMethod(), path, query, ex.getRequestHeaders().getFirst("Host"),
                    body, form, Collections.unmodifiableMap(headers)));

            Handler h = handlers.get(path);
            if (h == null) {
                String best = null;
                for (String k : handlers.keySet())
                    if (k.endsWith("/") && path.startsWith(k) && (best == null || k.length() > best.length())) best = k;
                if (best != null) h = handlers.get(best);
            }
            if (h == null) {
                send(ex, 404, "text/plain; charset=utf-8", "stub SDK server: no handler for " + path);
                return;
            }
            h.handle(ex);
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                send(ex, 500, "text/plain; charset=utf-8", "stub SDK server: " + t);
            } catch (IOException ignored) {
                // response already started
            }
        } finally {
            ex.close();
        }
    }

    private static Map<String, String> parseForm(String body, String rawQuery) {
        String s = body != null && !body.isEmpty() ? body : rawQuery;
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

}
