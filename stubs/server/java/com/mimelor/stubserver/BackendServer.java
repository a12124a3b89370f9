/* Backend replacement (stubs/server): a small local stand-in for the app's backend server, not the real one.
 * The maker's server cannot be had, so this plain JDK HTTP server answers the app on 127.0.0.1:
 *   POST <path> (/api)        the app's services (raw JSON body, auth MD5 checked, {result, sessid, error, data})
 *   GET  /images/<name>       an uploaded image, else a plain placeholder PNG
 *   GET  /pages/<name>        a plain HTML page
 *   GET  /directions?origin=lat,lng&destination=lat,lng&mode=...   Directions-API-shaped XML
 * Settings come from stubserver.properties, content from seed.json (both in stubs/server/resources).
 * Run alone with main(), or in-process with BackendServer.start() / stop(). */
package com.mimelor.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.GZIPInputStream;

public class BackendServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static BackendServer current;

    private final Settings settings;
    private final Services services;
    private HttpServer http;
    private ExecutorService executor;
    private Thread watcher;
    private volatile boolean stopping;

    private BackendServer(Settings settings) throws IOException {
        this.settings = settings;
        InputStream seed = Settings.open(settings.seed);
        this.services = new Services(settings, new Catalogue(seed, settings.dateFormat, System.currentTimeMillis()));
    }

    /** Starts a fresh server with the settings file (stopping one this JVM already runs) and returns it. */
    public static synchronized BackendServer start() throws IOException {
        return start(Settings.load());
    }

    public static synchronized BackendServer start(Settings settings) throws IOException {
        if (current != null) {
            current.stop();
        }
        stopOtherInstance(settings.port);
        BackendServer s = new BackendServer(settings);
        s.listen();
        current = s;
        return s;
    }

    /**
     * A server started by another class loader of this JVM (e.g. another test sandbox) keeps a
     * thread named "stubserver-<port>"; interrupting it stops that server, freeing the port.
     */
    private static void stopOtherInstance(int port) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("stubserver-" + port) && t.isAlive()) {
                t.interrupt();
                try {
                    t.join(5000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /** The server this JVM runs, or null. */
    public static synchronized BackendServer current() {
        return current;
    }

    private void listen() throws IOException {
        http = HttpServer.create(new InetSocketAddress(settings.host, settings.port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        http.createContext(settings.path, new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                handleApi(ex);
            }
        });
        http.createContext("/images/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                handleImage(ex);
            }
        });
        http.createContext("/pages/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                handlePage(ex);
            }
        });
        http.createContext("/directions", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                handleDirections(ex);
            }
        });
        http.start();
        watcher = new Thread("stubserver-" + settings.port) {
            public void run() {
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    if (!stopping) {
                        BackendServer.this.stop();
                    }
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
        log("listening on " + url());
    }

    public synchronized void stop() {
        if (http != null) {
            stopping = true;
            http.stop(0);
            executor.shutdownNow();
            http = null;
            if (watcher != Thread.currentThread()) {
                watcher.setName("stubserver-stopped");
                watcher.interrupt();
            }
            log("stopped");
        }
        synchronized (BackendServer.class) {
            if (current == this) {
                current = null;
            }
        }
    }

    static void log(String s) {
        System.out.println("[stubserver] " + s);
    }

    // ------------------------------------------------------------------ HTTP

    private void handleApi(HttpExchange ex) throws IOException {
        JsonObject reply;
        String service = null;
        try {
            byte[] raw = readAll(ex.getRequestBody());
            String enc = ex.getRequestHeaders().getFirst("Content-Encoding");
            if (enc != null && enc.toLowerCase().contains("gzip")) {
                raw = readAll(new GZIPInputStream(new java.io.ByteArrayInputStream(raw)));
            }
            String body = new String(raw, StandardCharsets.UTF_8);
            JsonElement parsed = body.trim().isEmpty() ? null : new JsonParser().parse(body);
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod()) || parsed == null || !parsed.isJsonObject()) {
                reply = Services.envelope("NOK", null, Services.ERR_BAD_REQUEST, "Send a POST with a JSON body", null);
            } else {
                JsonObject req = parsed.getAsJsonObject();
                service = Protocol.str(req, "request");
                reply = checkRequest(ex, req, body);
                if (reply == null) {
                    reply = services.handle(req, System.currentTimeMillis());
                }
            }
        } catch (RuntimeException e) {
            reply = Services.envelope("NOK", null, Services.ERR_BAD_REQUEST, "Malformed request: " + e.getMessage(), null);
        }
        if (settings.logRequests) {
            JsonObject err = Protocol.obj(reply, "error");
            log(service + " -> " + Protocol.str(reply, "result")
                    + (err == null ? "" : " " + Protocol.str(err, "code") + " " + Protocol.str(err, "message")));
        }
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    /** appid, public key and auth MD5; null when the request may go on. */
    private JsonObject checkRequest(HttpExchange ex, JsonObject req, String body) {
        if (!settings.appId.equals(Protocol.str(req, "appid"))) {
            return Services.envelope("NOK", null, Services.ERR_UNKNOWN_APP, "Unknown application", null);
        }
        if (!settings.authCheck) {
            return null;
        }
        String key = ex.getRequestHeaders().getFirst("X-Mimelor-Key");
        String time = ex.getRequestHeaders().getFirst("X-Mimelor-Time");
        String params = Protocol.rawParams(body);
        String expected = Protocol.md5(settings.publicKey + settings.privateKey + (params == null ? "" : params)
                + (time == null ? "" : time));
        if (!settings.publicKey.equals(key) || time == null || !expected.equals(Protocol.str(req, "auth"))) {
            return Services.envelope("NOK", null, Services.ERR_AUTH, "The request signature does not match", null);
        }
        return null;
    }

    private void handleImage(HttpExchange ex) throws IOException {
        String name = lastSegment(ex);
        Records.Upload up;
        synchronized (services) {
            up = services.uploads.get(name);
        }
        if (up != null) {
            send(ex, 200, up.contentType, up.data);
        } else {
            send(ex, 200, "image/png", Placeholders.png(name));
        }
    }

    private void handlePage(HttpExchange ex) throws IOException {
        String name = lastSegment(ex);
        String key = name.replaceAll("\\.html?$", "");
        JsonObject pages = Protocol.obj(services.catalogue().seed, "pages");
        JsonObject page = pages == null ? null : Protocol.obj(pages, key);
        String html = Placeholders.page(name, Protocol.str(page, "title"), Protocol.str(page, "body"));
        send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private void handleDirections(HttpExchange ex) throws IOException {
        // Only origin, destination and mode are read. A key parameter, which the Directions API
        // web service requires, is neither checked nor needed here.
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String xml = Directions.xml(q.get("origin"), q.get("destination"), q.get("mode"));
        send(ex, 200, "application/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String lastSegment(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (raw == null) {
            return m;
        }
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            try {
                if (eq > 0) {
                    m.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
                }
            } catch (IOException e) {
                // skip a part that does not decode
            }
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    // ------------------------------------------------------------------ what the server holds (for tests)

    public Settings settings() {
        return settings;
    }

    /** The URL the app posts to (its primary_host). */
    public String url() {
        return settings.baseUrl() + settings.path;
    }

    public Catalogue catalogue() {
        return services.catalogue();
    }

    public List<Records.User> users() {
        synchronized (services) {
            return new ArrayList<Records.User>(services.users.values());
        }
    }

    public Records.User user(String email) {
        synchronized (services) {
            return services.findUser(email);
        }
    }

    public Map<String, Records.Session> sessions() {
        synchronized (services) {
            return new LinkedHashMap<String, Records.Session>(services.sessions);
        }
    }

    /** Forgets every session, so the next user-scoped call answers 108. */
    public void forgetSessions() {
        services.forgetSessions();
    }

    public List<Records.Coupon> coupons() {
        synchronized (services) {
            return new ArrayList<Records.Coupon>(services.coupons.values());
        }
    }

    public List<Records.Coupon> couponsOf(int userId) {
        return services.couponsOf(userId);
    }

    public List<Records.Purchase> purchases() {
        synchronized (services) {
            return new ArrayList<Records.Purchase>(services.purchases.values());
        }
    }

    public List<Records.WalletTransaction> walletTransactions() {
        synchronized (services) {
            return new ArrayList<Records.WalletTransaction>(services.walletTransactions);
        }
    }

    public List<Records.Receipt> receipts() {
        synchronized (services) {
            return new ArrayList<Records.Receipt>(services.receipts);
        }
    }

    public Map<String, Records.Upload> uploads() {
        synchronized (services) {
            return new LinkedHashMap<String, Records.Upload>(services.uploads);
        }
    }

    /** The password reset links logged by ForgotPassword, oldest first. */
    public List<String> resetLinks() {
        synchronized (services) {
            return new ArrayList<String>(services.resetLinks);
        }
    }

    public List<JsonObject> contactMessages() {
        synchronized (services) {
            return new ArrayList<JsonObject>(services.contactMessages);
        }
    }

    public List<JsonObject> trackedActivities() {
        synchronized (services) {
            return new ArrayList<JsonObject>(services.trackedActivities);
        }
    }

    /** deviceId -> what AddUserDevice received (token, version, endUserId, time). */
    public Map<String, JsonObject> devices() {
        synchronized (services) {
            return new LinkedHashMap<String, JsonObject>(services.devices);
        }
    }

    /** Changes one field of a catalogue record (table as in Catalogue, e.g. "campaigns"); the next delta sync sends it. */
    public void changeRecord(String table, int id, String field, JsonElement value) {
        synchronized (services) {
            services.catalogue().change(table, id, field, value, System.currentTimeMillis());
        }
    }

    public void setConfiguration(String key, String value) {
        synchronized (services) {
            services.catalogue().setConfiguration(key, value, System.currentTimeMillis());
        }
    }

    /** The app's password encryption with this server's key (for tests that post by hand). */
    public String encryptPassword(String plain) {
        return Protocol.encryptPassword(plain, settings.privateKey);
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start();
        log("seed: " + s.settings.seed + "; auth check " + (s.settings.authCheck ? "on" : "off") + "; Ctrl-C stops");
        final BackendServer running = s;
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                running.stop();
            }
        });
        Thread.currentThread().join();
    }
}
