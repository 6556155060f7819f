/*
 * Checks the disk token store and SessionManager. A session saved to a directory survives into a
 * new store on that directory, and the file is owner-only where POSIX permissions exist. A garbled
 * file makes load throw while SessionManager.stored() reports empty, and clear() empties the
 * store. The second test logs in against a local TestSite, expects the password array to be
 * zeroed, and expects the stored session to be rejected once its token is invalidated on the
 * server.
 */
package ru.dramevia.launcher.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.dramevia.launcher.net.HttpFetcher;
import ru.dramevia.launcher.sync.TestSite;

class SessionStoreTest {

    @TempDir
    Path tmp;

    /**
     * Shared fixture that the tests compare by equality, so a withAccessToken copy must match a
     * loaded session field by field.
     */
    static final Session SESSION = new Session("tok", "0123456789abcdef0123456789abcdef",
            "0123456789abcdef0123456789abcdef", "Steve");

    @Test
    void diskStoreKeepsTheSessionForTheOwnerOnlyAndReportsCorruption() throws Exception {
        TokenStore store = TokenStores.forDataDir(tmp);
        assertTrue(store.load().isEmpty());
        store.save(SESSION);
        // The second save replaces the first, so a new store on the same directory must load the
        // tok2 copy.
        store.save(SESSION.withAccessToken("tok2"));
        assertEquals(SESSION.withAccessToken("tok2"), TokenStores.forDataDir(tmp).load().orElseThrow());
        Path file = tmp.resolve(TokenStores.FILE_NAME);
        // The permission check runs only on file systems with a POSIX view; elsewhere it is
        // skipped, not failed.
        if (Files.getFileStore(file).supportsFileAttributeView("posix")) {
            assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        }
        assertFalse(store.encryptedAtRest());
        // toString must not show the token, so a logged session never exposes it.
        assertFalse(SESSION.toString().contains("tok"), "токен не попадает в журналы");

        // This is valid JSON, but an access token containing a space is refused, so load throws
        // rather than returning empty. A SessionManager built with a null client still answers
        // stored() as empty for the same file.
        Files.writeString(file, "{\"accessToken\": \"a b\"}");
        assertThrows(IOException.class, store::load);
        assertTrue(new SessionManager(null, store, "-").stored().isEmpty());
        store.clear();
        assertTrue(store.load().isEmpty());
    }

    @Test
    void sessionManagerWipesThePasswordAndChecksTheStoredSessionOnTheServer() throws Exception {
        try (TestSite site = new TestSite(tmp, "Steve secret\n")) {
            HttpFetcher http = new HttpFetcher(true);
            YggdrasilClient ygg = new YggdrasilClient(http, URI.create(site.url() + "/yggdrasil"));
            TokenStore store = TokenStores.forDataDir(tmp.resolve("data"));
            SessionManager sessions = new SessionManager(ygg, store, "0123456789abcdef0123456789abcdef");

            AuthException none = assertThrows(AuthException.class, sessions::ensureValid);
            assertEquals(AuthException.Kind.NOT_LOGGED_IN, none.kind());

            char[] password = "secret".toCharArray();
            Session session = sessions.login("steve", password).session();
            // login must zero the caller's array: the six chars of secret become six zero chars.
            assertArrayEquals(new char[6], password);
            assertEquals(session, sessions.ensureValid().session());

            // Invalidating through the same client revokes the token on the server, so the next
            // ensureValid round trip yields INVALID_TOKEN instead of the stored session.
            ygg.invalidate(session);
            AuthException revoked = assertThrows(AuthException.class, sessions::ensureValid);
            assertEquals(AuthException.Kind.INVALID_TOKEN, revoked.kind());
            http.closeNow();
        }
    }
}
