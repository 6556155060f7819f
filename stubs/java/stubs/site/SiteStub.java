/*
 * Stand-in for the launcher's site: the folder the publisher writes (manifest.json, objects/,
 * servers.json, app/) served under {@code /launcher/}, and the Yggdrasil sign-in service under
 * {@code /yggdrasil} (metadata, authserver/authenticate, refresh, validate, invalidate, signout) for
 * the accounts in a text file, one {@code <name> <password>} a line ({@code #} starts a comment).
 * Tokens are random and checked; a wrong password answers 403, the sixth wrong try in a row for a
 * name answers 429 with Retry-After.
 *
 * <p>{@code java -cp "target/test-classes:target/core/*" stubs.site.SiteStub <port> <folder> <accounts>}
 */
package stubs.site;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class SiteStub {

    static final int MAX_FAILURES = 5;
    static final int RETRY_AFTER = 60;

    private record Account(String name, String password, String uuid) {}

    private record Token(String clientToken, Account account) {}

    private final Path folder;
    private final Map<String, Account> accounts;
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    private SiteStub(int port, Path folder, Path accountsFile) throws IOException {
        this.folder = folder.toRealPath();
        this.accounts = readAccounts(accountsFile);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/launcher/", this::serveFile);
        server.createContext("/yggdrasil", this::yggdrasil);
        server.start();
    }

    /** Starts the stand-in on 127.0.0.1 ({@code port} 0 picks a free port). */
    public static SiteStub start(int port, Path folder, Path accountsFile) throws IOException {
        return new SiteStub(port, folder, accountsFile);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: SiteStub <port> <folder> <accounts-file>");
            System.exit(2);
        }
        SiteStub s = start(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]));
        System.out.println("site stand-in: http://127.0.0.1:" + s.port() + " (folder " + s.folder + ", "
                + s.accounts.size() + " accounts)");
    }

    private static Map<String, Account> readAccounts(Path file) throws IOException {
        Map<String, Account> map = new HashMap<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String l = line.strip();
            if (l.isEmpty() || l.startsWith("#")) {
                continue;
            }
            String[] p = l.split("\\s+", 2);
            if (p.length != 2) {
                throw new IOException("accounts line must be '<name> <password>': " + l);
            }
            String uuid = UUID.nameUUIDFromBytes(("account:" + p[0]).getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "");
            map.put(p[0].toLowerCase(), new Account(p[0], p[1], uuid));
        }
        return map;
    }

    // ---- /launcher/ ----

    private void serveFile(HttpExchange ex) throws IOException {
        try (ex) {
            if (!ex.getRequestMethod().equals("GET")) {
                send(ex, 405, new byte[0], "text/plain");
                return;
            }
            String rel = ex.getRequestURI().getPath().substring("/launcher/".length());
            Path file = folder.resolve(rel).normalize();
            if (rel.isEmpty() || !file.startsWith(folder) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
                return;
            }
            send(ex, 200, Files.readAllBytes(file), rel.endsWith(".json") ? "application/json" : "application/octet-stream");
        }
    }

    // ---- /yggdrasil ----

    private void yggdrasil(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
            if (path.equals("/yggdrasil") && ex.getRequestMethod().equals("GET")) {
                // The metadata carries no signaturePublickey, which a real Yggdrasil server
                // following the authlib-injector specification also publishes for checking texture
                // signatures.
                JsonObject meta = new JsonObject();
                meta.addProperty("serverName", "site stand-in");
                meta.addProperty("implementationName", "stubs.site");
                JsonObject root = new JsonObject();
                root.add("meta", meta);
                root.add("skinDomains", new JsonArray());
                json(ex, 200, root);
                return;
            }
            if (!ex.getRequestMethod().equals("POST")) {
                error(ex, 405, "MethodNotAllowed", "POST only");
                return;
            }
            JsonObject body;
            try {
                body = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject();
            } catch (RuntimeException e) {
                error(ex, 400, "IllegalArgumentException", "bad JSON");
                return;
            }
            switch (path) {
                case "/yggdrasil/authserver/authenticate" -> authenticate(ex, body);
                case "/yggdrasil/authserver/refresh" -> refresh(ex, body);
                case "/yggdrasil/authserver/validate" -> {
                    if (valid(body) != null) {
                        send(ex, 204, null, null);
                    } else {
                        invalidToken(ex);
                    }
                }
                case "/yggdrasil/authserver/invalidate" -> {
                    if (valid(body) != null) {
                        tokens.remove(str(body, "accessToken"));
                    }
                    send(ex, 204, null, null);
                }
                case "/yggdrasil/authserver/signout" -> {
                    Account a = checkPassword(ex, body);
                    if (a != null) {
                        tokens.values().removeIf(t -> t.account() == a);
                        send(ex, 204, null, null);
                    }
                }
                // Only the root metadata and the authserver paths answer; the sessionserver and
                // profile paths that a real Yggdrasil server serves fall to this 404.
                default -> error(ex, 404, "NotFound", "no such endpoint");
            }
        }
    }

    /**
     * The agent and requestUser fields are ignored, so the answer never carries the user object a
     * real server adds when requestUser is true, and availableProfiles always holds just the one
     * profile.
     */
    private void authenticate(HttpExchange ex, JsonObject body) throws IOException {
        Account a = checkPassword(ex, body);
        if (a == null) {
            return;
        }
        String clientToken = str(body, "clientToken");
        if (clientToken.isEmpty()) {
            clientToken = newToken();
        }
        json(ex, 200, sessionAnswer(a, clientToken));
    }

    /**
     * A selectedProfile in the body is ignored here, while a real server binds the new token to
     * that profile; as there, the old access token stops working.
     */
    private void refresh(HttpExchange ex, JsonObject body) throws IOException {
        Token t = valid(body);
        if (t == null) {
            invalidToken(ex);
            return;
        }
        tokens.remove(str(body, "accessToken"));
        json(ex, 200, sessionAnswer(t.account(), t.clientToken()));
    }

    /** The account when the password is right; otherwise the 403 or 429 answer is already sent. */
    private Account checkPassword(HttpExchange ex, JsonObject body) throws IOException {
        String name = str(body, "username").toLowerCase();
        int failed = failures.getOrDefault(name, 0);
        if (failed >= MAX_FAILURES) {
            ex.getResponseHeaders().set("Retry-After", String.valueOf(RETRY_AFTER));
            error(ex, 429, "TooManyRequestsException", "Too many login attempts");
            return null;
        }
        Account a = accounts.get(name);
        if (a == null || !a.password().equals(str(body, "password"))) {
            failures.put(name, failed + 1);
            error(ex, 403, "ForbiddenOperationException", "Invalid credentials. Invalid username or password.");
            return null;
        }
        failures.remove(name);
        return a;
    }

    private Token valid(JsonObject body) {
        Token t = tokens.get(str(body, "accessToken"));
        String client = str(body, "clientToken");
        return t != null && (client.isEmpty() || client.equals(t.clientToken())) ? t : null;
    }

    private JsonObject sessionAnswer(Account a, String clientToken) {
        String access = newToken();
        // Tokens live only in this map and never expire or turn temporarily invalid as real
        // sessions do; they end only through refresh, invalidate, signout or a restart.
        tokens.put(access, new Token(clientToken, a));
        JsonObject profile = new JsonObject();
        profile.addProperty("id", a.uuid());
        profile.addProperty("name", a.name());
        JsonArray available = new JsonArray();
        available.add(profile);
        JsonObject o = new JsonObject();
        o.addProperty("accessToken", access);
        o.addProperty("clientToken", clientToken);
        o.add("availableProfiles", available);
        o.add("selectedProfile", profile);
        return o;
    }

    private String newToken() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private void invalidToken(HttpExchange ex) throws IOException {
        error(ex, 403, "ForbiddenOperationException", "Invalid token.");
    }

    private static String str(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static void error(HttpExchange ex, int status, String error, String message) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("errorMessage", message);
        json(ex, status, o);
    }

    private static void json(HttpExchange ex, int status, JsonObject o) throws IOException {
        send(ex, status, o.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().put("Content-Type", List.of(type));
        }
        ex.sendResponseHeaders(status, body == null || body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
