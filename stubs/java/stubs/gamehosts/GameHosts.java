/*
 * Stand-in for the outside HTTPS hosts the installer (install/verify/launch) reaches: the game's
 * version manifest, version JSON, libraries, client jar and assets; the loader's metadata and maven;
 * the mod site's API and CDN; and the Java runtime API. One HTTPS server on 127.0.0.1:443 answers
 * for all of them (content: HostContent). On start it writes into its work folder a self-signed
 * certificate for every host (made with the JDK's keytool), a truststore holding it, and a hosts
 * file naming those hosts and localhost as 127.0.0.1, so the launcher is pointed here with
 * -Djdk.net.hosts.file=<work>/hosts -Djavax.net.ssl.trustStore=<work>/truststore.p12
 * -Djavax.net.ssl.trustStorePassword=changeit and no change to its code.
 *
 * Run: java -cp "target/test-classes:target/core/*" stubs.gamehosts.GameHosts [work folder]
 * (default target/gamehosts; port 443 needs root or CAP_NET_BIND_SERVICE). Tests call start(work).
 */
package stubs.gamehosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class GameHosts implements AutoCloseable {

    public static final String PASSWORD = "changeit";
    public static final List<String> HOSTS = List.of(
            "piston-meta.mojang.com", "piston-data.mojang.com", "libraries.minecraft.net",
            "resources.download.minecraft.net", "meta.fabricmc.net", "maven.fabricmc.net",
            "api.modrinth.com", "cdn.modrinth.com", "api.adoptium.net");

    private final Path work;
    private final HttpsServer server;
    private final ExecutorService pool;

    private GameHosts(Path work, HttpsServer server, ExecutorService pool) {
        this.work = work;
        this.server = server;
        this.pool = pool;
    }

    /** Writes the certificate, truststore and hosts file into {@code work} and serves on 443. */
    public static GameHosts start(Path work) throws IOException {
        return start(work, null);
    }

    static GameHosts start(Path work, PrintStream requestLog) throws IOException {
        work = work.toAbsolutePath().normalize();
        Files.createDirectories(work);
        SSLContext ssl = tls(work);
        HostContent content = new HostContent();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> serve(ex, content, requestLog));
        ExecutorService pool = Executors.newFixedThreadPool(8);
        server.setExecutor(pool);
        server.start();
        return new GameHosts(work, server, pool);
    }

    private static void serve(HttpExchange ex, HostContent content, PrintStream requestLog) throws IOException {
        try (ex; InputStream ignored = ex.getRequestBody()) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            byte[] body = ex.getRequestMethod().equals("GET") ? content.answer(host, path, query) : null;
            int status = body == null ? 404 : 200;
            if (body == null) {
                body = "not found".getBytes(StandardCharsets.UTF_8);
            }
            if (requestLog != null) {
                requestLog.println(ex.getRequestMethod() + " https://" + host + path + (query == null ? "" : "?" + query)
                        + " -> " + status + " (" + body.length + " bytes)");
            }
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".jar") || status == 404
                    ? "application/octet-stream" : "application/json");
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Makes (or reuses, when the host list is unchanged) the key pair, truststore and hosts file. */
    private static SSLContext tls(Path work) throws IOException {
        Path keystore = work.resolve("server.p12");
        Path truststore = work.resolve("truststore.p12");
        Path hosts = work.resolve("hosts");
        StringBuilder hostsText = new StringBuilder("# written by stubs.gamehosts.GameHosts\n");
        for (String h : HOSTS) {
            hostsText.append("127.0.0.1 ").append(h).append('\n');
        }
        hostsText.append("127.0.0.1 localhost\n");
        boolean same = Files.isRegularFile(hosts) && Files.readString(hosts).contentEquals(hostsText)
                && Files.isRegularFile(keystore) && Files.isRegularFile(truststore);
        if (!same) {
            Files.deleteIfExists(keystore);
            Files.deleteIfExists(truststore);
            Path cert = work.resolve("server.pem");
            Files.deleteIfExists(cert);
            StringBuilder san = new StringBuilder("SAN=");
            HOSTS.forEach(h -> san.append("dns:").append(h).append(','));
            san.append("dns:localhost,ip:127.0.0.1");
            keytool("-genkeypair", "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                    "-keypass", PASSWORD, "-alias", "gamehosts", "-keyalg", "EC", "-groupname", "secp256r1",
                    "-validity", "3650", "-dname", "CN=game hosts stand-in", "-ext", san.toString());
            keytool("-exportcert", "-rfc", "-keystore", keystore.toString(), "-storepass", PASSWORD,
                    "-alias", "gamehosts", "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-keystore", truststore.toString(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-alias", "gamehosts", "-file", cert.toString());
            Files.writeString(hosts, hostsText);
        }
        try (InputStream in = Files.newInputStream(keystore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, PASSWORD.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            return ssl;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException("Cannot load " + keystore + ": " + e, e);
        }
    }

    private static void keytool(String... args) throws IOException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) {
                throw new IOException("keytool " + args[0] + " failed: " + out);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("keytool interrupted", e);
        }
    }

    public Path hostsFile() {
        return work.resolve("hosts");
    }

    public Path trustStore() {
        return work.resolve("truststore.p12");
    }

    /** The -D options that point a launcher JVM at this stand-in. */
    public String javaOptions() {
        return "-Djdk.net.hosts.file=" + hostsFile() + " -Djavax.net.ssl.trustStore=" + trustStore()
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD;
    }

    @Override
    public void close() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        GameHosts hosts = start(Path.of(args.length > 0 ? args[0] : "target/gamehosts"), System.out);
        System.out.println("Game hosts stand-in on https://127.0.0.1:443 for " + String.join(", ", HOSTS));
        System.out.println("Serves Minecraft " + HostContent.MC + ", Fabric Loader " + HostContent.LOADER
                + ", Fabric API " + HostContent.FABRIC_API + ", Java " + HostContent.JAVA_MAJOR + " (Windows zip).");
        System.out.println("Point the launcher at it with:");
        System.out.println("  " + hosts.javaOptions());
        System.out.println("Stop with Ctrl+C.");
    }
}
