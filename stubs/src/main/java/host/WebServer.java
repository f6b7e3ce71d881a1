// Stand-in for the web servers the mod names (menu-news.example, packs.example, shop.example): static files over HTTPS.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Serves {@code <folder>/<host name>/<path>} on port 443 of a loopback address of this process
 * (127.x.y.z from the process id, so runs side by side do not collide). The run names the hosts
 * file ({@code -Djdk.net.hosts.file}) and the trust store ({@code -Djavax.net.ssl.trustStore});
 * the server writes the names into the first and its self-signed certificate, made by keytool,
 * into the second, before the client's first request.
 */
public final class WebServer {
    private static final String NAMES = "menu-news.example packs.example shop.example";
    private static final String PASSWORD = "changeit";

    private static HttpsServer server;
    private static volatile Path folder;

    private WebServer() {
    }

    /** The folder {@code -Dhost.web} names (stubs/web), or null when the run names none. */
    public static Path standInFolder() {
        String web = System.getProperty("host.web");
        return web == null ? null : Path.of(web).toAbsolutePath().normalize();
    }

    /** Starts the server with stubs/web unless it runs already. */
    public static synchronized void start() throws IOException, GeneralSecurityException, InterruptedException {
        if (server == null) {
            serve(null);
        }
    }

    /** Serves the given folder from now on (null: stubs/web); starts the server on the first call. */
    public static synchronized void serve(Path root) throws IOException, GeneralSecurityException, InterruptedException {
        folder = root == null ? standInFolder() : root.toAbsolutePath().normalize();
        if (server != null || folder == null) {
            return;
        }
        Path trustStore = Path.of(System.getProperty("javax.net.ssl.trustStore"));
        Path keyStore = trustStore.resolveSibling("server.p12");
        if (!Files.isRegularFile(trustStore)) {
            Files.createDirectories(trustStore.getParent());
            Path certificate = trustStore.resolveSibling("server.crt");
            Files.deleteIfExists(keyStore);
            keytool("-genkeypair", "-alias", "web", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=web stand-in", "-ext", "SAN=dns:" + NAMES.replace(" ", ",dns:"),
                    "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            keytool("-exportcert", "-alias", "web", "-keystore", keyStore.toString(), "-storepass", PASSWORD,
                    "-file", certificate.toString());
            keytool("-importcert", "-noprompt", "-alias", "web", "-file", certificate.toString(),
                    "-keystore", trustStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        }
        long pid = ProcessHandle.current().pid();
        InetAddress address = InetAddress.getByAddress(new byte[]{127, (byte) (pid >> 16), (byte) (pid >> 8), (byte) pid});
        Path hosts = Path.of(System.getProperty("jdk.net.hosts.file"));
        Files.createDirectories(hosts.getParent());
        Files.writeString(hosts, address.getHostAddress() + " " + NAMES + "\n");

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", WebServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "web-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Path root = folder;
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.replaceFirst(":\\d+$", "");
        Path file = root.resolve(host).resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        boolean found = exchange.getRequestMethod().equals("GET") && file.startsWith(root.resolve(host))
                && Files.isRegularFile(file);
        byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes();
        exchange.sendResponseHeaders(found ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
