/*
 * Stand-in for the outside hosts that the app and its libraries call. It is not their real
 * servers: one small in-process server, reached only through settings (the JVM's proxy
 * properties, a trust store and a hosts file), that does the work of each endpoint the code calls
 * with state kept in memory.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

    /** One outside host's endpoints. */
    public interface Service {
        void handle(HttpExchange ex) throws IOException;
    }

    /** The host of the content and sign-in API root (the app's settings name it). */
    public static final String CONTENT_HOST = "api.tvpay.example";
    /** The names of the TLS certificate: every host the code calls over HTTPS. */
    private static final String[] TLS_HOSTS = {CONTENT_HOST, "auth.example", "api.shopping.example", "update.example", VideoSiteService.HOST};

    private static StubServer instance;
    private static final Map<HttpExchange, String> BODIES = new ConcurrentHashMap<>();

    private final Map<String, Service> services = new ConcurrentHashMap<>();
    private HttpServer http;
    private HttpsServer https;
    private ServerSocket proxy;
    private final File dir;

    private StubServer(File dir) {
        this.dir = dir;
    }

    /**
     * Starts the server once per JVM and points the JVM's settings at it: HTTP and HTTPS proxy,
     * trust store. Returns the running instance.
     */
    public static synchronized StubServer start() throws Exception {
        if (instance == null) {
            StubServer s = new StubServer(new File("target/stubs"));
            s.run();
            instance = s;
        }
        return instance;
    }

    public static StubServer get() {
        return instance;
    }

    /** Serves the hosts with a service (tests may add their own). */
    public void register(Service service, String... hosts) {
        for (String h : hosts) {
            services.put(h, service);
        }
    }

    /** The service that serves a host: tests reach a stand-in's state through it. */
    public Service service(String host) {
        return services.get(host);
    }

    private void registerAll() {
        // Each outside host and the service that stands in for it.
        register(new UpdateService(), UpdateService.HOST);
        register(new ShoppingService(), "api.shopping.example");
        register(new ShopMemberService(), "203.0.113.10", "tv.example");
        register(new VideoSiteService(), VideoSiteService.HOST);
        register(new ContentService(), CONTENT_HOST);
        register(new SpeedTestService(), SpeedTestService.HOST);
        NtpService.start();
    }

    /** The port of the plain HTTP server, for calls that name this machine directly. */
    public int httpPort() {
        return http.getAddress().getPort();
    }

    /** A URL on this server for a path, reached without the proxy. */
    public String localUrl(String path) {
        return "http://127.0.0.1:" + httpPort() + path;
    }

    private void run() throws Exception {
        dir.mkdirs();
        registerAll();
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, 0), 50);
        http.createContext("/", this::dispatch);
        http.setExecutor(Executors.newCachedThreadPool(daemon()));
        http.start();
        https = HttpsServer.create(new InetSocketAddress(lo, 0), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.createContext("/", this::dispatch);
        https.setExecutor(Executors.newCachedThreadPool(daemon()));
        https.start();
        proxy = new ServerSocket(0, 50, lo);
        Thread t = new Thread(this::acceptProxy, "stub-proxy");
        t.setDaemon(true);
        t.start();
        String port = String.valueOf(proxy.getLocalPort());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", port);
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "trust.p12").getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    private static java.util.concurrent.ThreadFactory daemon() {
        return r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        };
    }

    /** A key pair for every served host name, made with the JDK's keytool, and its trust store. */
    private SSLContext tls() throws Exception {
        File keys = new File(dir, "keys.p12");
        File cert = new File(dir, "stub.cer");
        File trust = new File(dir, "trust.p12");
        {
            keys.delete();
            trust.delete();
            StringBuilder san = new StringBuilder("SAN=dns:localhost,ip:127.0.0.1");
            for (String h : TLS_HOSTS) {
                san.append(",dns:").append(h);
            }
            keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
                    "-dname", "CN=stub", "-ext", san.toString(), "-validity", "3650",
                    "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
            keytool("-exportcert", "-alias", "stub", "-keystore", keys.getPath(),
                    "-storepass", "changeit", "-file", cert.getPath());
            keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(),
                    "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", "changeit");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            ks.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/keytool").getPath());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        byte[] out = p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) {
            throw new IOException("keytool: " + new String(out));
        }
    }

    /** The proxy: a CONNECT is tunnelled to the TLS server, any other request to the HTTP server. */
    private void acceptProxy() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                Thread t = new Thread(() -> tunnel(client), "stub-tunnel");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int c;
            while ((c = in.read()) != -1) {
                head.write(c);
                if (c == '\n') {
                    break;
                }
            }
            String first = head.toString(StandardCharsets.ISO_8859_1);
            Socket server;
            if (first.startsWith("CONNECT ")) {
                int state = 0;
                while (state < 2 && (c = in.read()) != -1) {
                    state = c == '\n' ? state + 1 : (c == '\r' ? state : 0);
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort());
            } else {
                server = new Socket(InetAddress.getLoopbackAddress(), http.getAddress().getPort());
                server.getOutputStream().write(head.toByteArray());
            }
            Thread up = new Thread(() -> pipe(in, server), "stub-pipe");
            up.setDaemon(true);
            up.start();
            pipe(server.getInputStream(), client);
        } catch (IOException e) {
            close(client);
        }
    }

    private static void pipe(InputStream in, Socket to) {
        byte[] buf = new byte[16384];
        try {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            close(to);
        }
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "";
        }
        host = host.replaceFirst(":\\d+$", "");
        Service s = services.get(host);
        if (s == null) {
            s = services.get("127.0.0.1");
        }
        try {
            if (s == null) {
                reply(ex, 404, "text/plain", "no such host: " + host);
            } else {
                s.handle(ex);
            }
        } catch (RuntimeException e) {
            reply(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            BODIES.remove(ex);
            ex.close();
        }
    }

    // Helpers for the services.

    /** The query and, for a form body, its fields; a repeated key keeps each value. */
    public static Map<String, List<String>> params(HttpExchange ex) throws IOException {
        Map<String, List<String>> p = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(body(ex), p);
        }
        return p;
    }

    public static String param(Map<String, List<String>> p, String key) {
        List<String> v = p.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static void parse(String s, Map<String, List<String>> p) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
            p.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    /** The request body as text; read once (kept per exchange: exchange attributes are shared by the context). */
    public static String body(HttpExchange ex) throws IOException {
        String cached = BODIES.get(ex);
        if (cached == null) {
            cached = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            BODIES.put(ex, cached);
        }
        return cached;
    }

    public static void json(HttpExchange ex, int status, String json) throws IOException {
        reply(ex, status, "application/json; charset=utf-8", json);
    }

    public static void reply(HttpExchange ex, int status, String type, String text) throws IOException {
        reply(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(data);
            }
        }
    }
}
