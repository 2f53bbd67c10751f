// Stand-in for the gateway server (see README), run on this machine by the tests and the start. The
// app's gateway and upload names reach it through the JVM's hosts file (surefire's argLine):
// - GET /api/configs/recordingrules?version&hash: the recording rules of its data file (a GeoJSON
//   FeatureCollection) with their hash, or "{}" when the app holds that hash already;
// - GET /api/tracks/next?version&brand&model&serialno: a fresh upload id and the url to PUT it to;
// - PUT /uploads/<id>: stores the tar body once it is checked to be a whole tar.
// The API answers 401 without a Bearer token. TLS on 127.0.0.1:443 uses the build's gateway.p12.
package com.lansalor.client.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GatewayStandIn {
    private static GatewayStandIn running;

    /** Every request line it answered, e.g. "GET /api/tracks/next 200". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The tars received whole: upload id -> entry name -> content. */
    public final Map<String, Map<String, byte[]>> uploads = new LinkedHashMap<>();
    /** How many of the next /api/tracks/next requests fail with 503. */
    public volatile int failingNext;
    /** While set, /api/tracks/next hands out upload urls on which nothing listens. */
    public volatile boolean refusingUploads;
    /** How long /api/tracks/next takes to answer, as a slow network would. */
    public volatile long nextDelayMs;

    private final HttpsServer api;
    private final HttpServer storage;
    private final Path rulesFile;
    private final Map<String, Boolean> handedOut = new HashMap<>();

    private GatewayStandIn(Path rulesFile) throws Exception {
        this.rulesFile = rulesFile;
        String keyStorePath = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(keys.getKeyManagers(), null, null);

        api = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        api.setHttpsConfigurator(new HttpsConfigurator(tls));
        api.createContext("/api/configs/recordingrules", this::rules);
        api.createContext("/api/tracks/next", this::next);
        storage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        storage.createContext("/uploads/", this::upload);
        api.start();
        storage.start();
    }

    /** Starts the gateway (once per test sandbox) with the rules of the given data file. */
    public static synchronized GatewayStandIn start(Path rulesFile) throws Exception {
        if (running == null) running = new GatewayStandIn(rulesFile);
        return running;
    }

    public static synchronized void stop() {
        if (running == null) return;
        running.api.stop(0);
        running.storage.stop(0);
        running = null;
    }

    private static Map<String, String> query(URI uri) {
        Map<String, String> values = new HashMap<>();
        if (uri.getRawQuery() == null) return values;
        for (String pair : uri.getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            values.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
        }
        return values;
    }

    private boolean authorized(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ") && authorization.length() > "Bearer ".length()
                && !authorization.endsWith("null")) {
            return true;
        }
        answer(exchange, 401, "{\"error\":\"bearer token required\"}");
        return false;
    }

    private void rules(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        Map<String, String> query = query(exchange.getRequestURI());
        if (!query.containsKey("version")) {
            answer(exchange, 400, "{\"error\":\"version required\"}");
            return;
        }
        byte[] featureCollection = Files.readAllBytes(rulesFile);
        String hash = hex(featureCollection);
        if (hash.equals(query.get("hash"))) {
            answer(exchange, 200, "{}");
        } else {
            answer(exchange, 200, "{\"hash\":\"" + hash + "\",\"rules\":" + new String(featureCollection, StandardCharsets.UTF_8) + "}");
        }
    }

    private void next(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) return;
        Map<String, String> query = query(exchange.getRequestURI());
        for (String name : new String[] {"version", "brand", "model", "serialno"}) {
            if (query.getOrDefault(name, "").isEmpty()) {
                answer(exchange, 400, "{\"error\":\"" + name + " required\"}");
                return;
            }
        }
        try {
            Thread.sleep(nextDelayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failingNext > 0) {
            failingNext--;
            answer(exchange, 503, "{\"error\":\"unavailable\"}");
            return;
        }
        String id = UUID.randomUUID().toString();
        synchronized (handedOut) {
            handedOut.put(id, false);
        }
        int port = storage.getAddress().getPort();
        if (refusingUploads) {
            try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
                port = closed.getLocalPort();
            }
        }
        String url = "http://127.0.0.1:" + port + "/uploads/" + id;
        answer(exchange, 200, "{\"url\":\"" + url + "\",\"id\":\"" + id + "\",\"headers\":{\"x-upload-id\":\"" + id + "\"}}");
    }

    private void upload(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().substring("/uploads/".length());
        synchronized (handedOut) {
            if (!"PUT".equals(exchange.getRequestMethod()) || !Boolean.FALSE.equals(handedOut.get(id))) {
                answer(exchange, 404, "unknown upload");
                return;
            }
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, byte[]> entries = untar(body);
        if (entries == null || !id.equals(exchange.getRequestHeaders().getFirst("x-upload-id"))) {
            answer(exchange, 400, "not a whole tar");
            return;
        }
        synchronized (handedOut) {
            handedOut.put(id, true);
        }
        synchronized (uploads) {
            uploads.put(id, entries);
        }
        answer(exchange, 201, "");
    }

    /** The entries of a ustar archive, or null unless it is whole: every entry complete and two zero blocks at the end. */
    static Map<String, byte[]> untar(byte[] tar) {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        int at = 0;
        while (at + 512 <= tar.length) {
            if (isZero(tar, at, 512)) {
                return at + 1024 == tar.length && isZero(tar, at, 1024) ? entries : null;
            }
            String name = text(tar, at, 100);
            long size = Long.parseLong(text(tar, at + 124, 12).trim(), 8);
            int start = at + 512;
            if (start + size > tar.length) return null;
            entries.put(name, java.util.Arrays.copyOfRange(tar, start, (int) (start + size)));
            at = start + (int) ((size + 511) / 512 * 512);
        }
        return null;
    }

    private static boolean isZero(byte[] data, int from, int length) {
        for (int i = from; i < from + length; i++) if (data[i] != 0) return false;
        return true;
    }

    private static String text(byte[] data, int from, int length) {
        int end = from;
        while (end < from + length && data[end] != 0) end++;
        return new String(data, from, end - from, StandardCharsets.US_ASCII);
    }

    private static String hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void answer(HttpExchange exchange, int status, String body) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
