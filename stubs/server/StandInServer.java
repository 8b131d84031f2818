// Stand-in for the servers the SDK talks to: the config hosts (raw.githubusercontent.com for the Git
// backend, the PM config hosts), the analytics endpoint (cdn.analytics.example) and the security part's
// cdn.example (appconfig.json, wrap.js) and metrics.example (/werror). One HTTPS server on 127.0.0.1:443:
// a GET serves <folder>/<request path> (404 when missing; the query is ignored); each POST is appended to
// a log as one line "POST <path> <body>". The JVM reaches it through -Djdk.net.hosts.file=stubs/server/hosts
// and trusts it through -Djavax.net.ssl.trustStore=target/stubserver.p12 (made by the build with keytool;
// the same store is this server's key store).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer implements AutoCloseable {
    public static final Path DEFAULT_FOLDER = Paths.get("stubs/server/files");
    public static final Path DEFAULT_LOG = Paths.get("target/stubserver-posts.log");

    private final Path folder;
    private final Path log;
    private final HttpsServer server;
    private final ExecutorService executor;

    private StandInServer(Path folder, Path log) throws Exception {
        this.folder = folder.toAbsolutePath().normalize();
        this.log = log;
        String store = System.getProperty("javax.net.ssl.trustStore", "target/stubserver.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "stubserver").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        // The first provider's TLS: under Robolectric that is Conscrypt (the JDK's SunJSSE fails there).
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the server on 127.0.0.1:443, serving files from folder and logging POSTs to log. */
    public static StandInServer start(Path folder, Path log) throws Exception {
        return new StandInServer(folder, log);
    }

    public Path getLog() {
        return log;
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            if ("POST".equals(exchange.getRequestMethod())) {
                String body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                String line = "POST " + path + " " + body.replace("\r", "").replace("\n", "") + "\n";
                synchronized (this) {
                    Path parent = log.toAbsolutePath().getParent();
                    if (parent != null) Files.createDirectories(parent);
                    Files.write(log, line.getBytes(StandardCharsets.UTF_8),
                            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                }
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            Path file = folder.resolve(path.replaceFirst("^/+", "")).normalize();
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] data = Files.readAllBytes(file);
            String name = file.getFileName().toString();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                    : name.endsWith(".js") ? "application/javascript" : "application/octet-stream");
            exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    /** Runs the server alone: [folder [log]]; the key store as in the tests (-Djavax.net.ssl.trustStore=...). */
    public static void main(String[] args) throws Exception {
        Path folder = args.length > 0 ? Paths.get(args[0]) : DEFAULT_FOLDER;
        Path log = args.length > 1 ? Paths.get(args[1]) : DEFAULT_LOG;
        start(folder, log);
        System.out.println("Stand-in server on https://127.0.0.1:443 serving " + folder + ", POSTs to " + log);
        Thread.currentThread().join();
    }
}
