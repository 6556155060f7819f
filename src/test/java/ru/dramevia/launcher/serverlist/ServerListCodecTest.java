/*
 * Tests the server-list codec and verifier. They cover the exact canonical text that gets signed,
 * the JSON round trip, which edits invalidate an Ed25519 signature, and which malformed inputs the
 * strict parser rejects. LIST is one fixed two-entry list shared by all tests. sign makes a Base64
 * Ed25519 signature over given bytes the way a publisher would, so the verifier is checked against
 * independently produced signatures.
 */
package ru.dramevia.launcher.serverlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;

import ru.dramevia.launcher.manifest.ManifestFormatException;

class ServerListCodecTest {

    /**
     * The second entry holds an IPv6 literal and a description containing '=', ':' and a space.
     * The length prefixes in the payload must keep such values unambiguous.
     */
    static final SignedServerList LIST = new SignedServerList(7, 100, 200, List.of(
            new ServerEntry("main", "Мир", "", "play.example.org", 25565),
            new ServerEntry("b", "B", "x=1:2 seq=9", "::1", 1)), null);

    /**
     * Signs raw bytes with the private key and returns standard Base64, ready for the signature
     * field.
     */
    static String sign(KeyPair keys, byte[] payload) throws Exception {
        Signature s = Signature.getInstance("Ed25519");
        s.initSign(keys.getPrivate());
        s.update(payload);
        return Base64.getEncoder().encodeToString(s.sign());
    }

    @Test
    void canonicalPayloadIsFixedAndLeavesTheSignatureOut() throws Exception {
        // Every value is written as length:value. For example, address=16:play.example.org counts
        // 16 characters, while name=6:Мир counts 6 UTF-8 bytes for three Cyrillic letters, so the
        // prefix is a byte count, not a char count.
        String expected = """
                ALTERIA-SERVERS-V1
                seq=7
                issuedAt=100
                expiresAt=200
                count=2
                server
                id=4:main
                name=6:Мир
                description=0:
                address=16:play.example.org
                port=5:25565
                server
                id=1:b
                name=1:B
                description=11:x=1:2 seq=9
                address=3:::1
                port=1:1
                """;
        assertEquals(expected, new String(ServerListCodec.canonicalPayload(LIST), StandardCharsets.UTF_8));
        // Setting a signature leaves the payload byte-for-byte the same, so a signature never
        // covers itself.
        assertEquals(expected, new String(ServerListCodec.canonicalPayload(LIST.withSignature("AAAA")),
                StandardCharsets.UTF_8));
        SignedServerList signed = LIST.withSignature("c2ln");
        // toJson followed by parse gives back an equal record, signature included.
        assertEquals(signed, ServerListCodec.parse(ServerListCodec.toJson(signed)));
    }

    @Test
    void signatureCoversEveryFieldAndOnlyThisDocumentType() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        ServerListVerifier verifier = new ServerListVerifier(keys.getPublic());
        SignedServerList signed = LIST.withSignature(sign(keys, ServerListCodec.canonicalPayload(LIST)));
        // The signature is made over the payload of the unsigned LIST and still verifies on the
        // signed copy.
        assertTrue(verifier.verify(signed));
        // A null signature gives false rather than an exception.
        assertFalse(verifier.verify(LIST));
        // A signature that is not Base64 also gives false, not an exception.
        assertFalse(verifier.verify(LIST.withSignature("not base64!")));
        // Only the last entry's port changes, from 1 to 2, while the old signature is kept.
        SignedServerList moved = new SignedServerList(7, 100, 200, List.of(LIST.entries().get(0),
                new ServerEntry("b", "B", "x=1:2 seq=9", "::1", 2)), signed.signature());
        assertFalse(verifier.verify(moved));
        // Only seq changes, from 7 to 8.
        assertFalse(verifier.verify(new SignedServerList(8, 100, 200, LIST.entries(), signed.signature())));
        // те же байты под заголовком другого документа за подпись списка не сходят
        String other = new String(ServerListCodec.canonicalPayload(LIST), StandardCharsets.UTF_8)
                .replace(ServerListCodec.CANONICAL_HEADER, "ALTERIA-MANIFEST-V1");
        assertFalse(verifier.verify(LIST.withSignature(sign(keys, other.getBytes(StandardCharsets.UTF_8)))));
    }

    @Test
    void parsingIsStrict() {
        // Template with an empty servers slot. expiresAt 0 still parses, because parse checks
        // format, not freshness.
        String ok = "{\"v\":1,\"seq\":1,\"issuedAt\":1,\"expiresAt\":0,\"servers\":[%s]}";
        String server = "{\"id\":\"a\",\"name\":\"A\",\"address\":\"h\",\"port\":%s}";
        // Extra text after the closing brace is rejected.
        assertThrows(ManifestFormatException.class, () -> ServerListCodec.parse(ok.formatted("") + "{}"));
        // A fractional seq is rejected.
        assertThrows(ManifestFormatException.class, () -> ServerListCodec.parse(ok.replace("\"seq\":1", "\"seq\":1.5").formatted("")));
        // An unknown format version is rejected.
        assertThrows(ManifestFormatException.class, () -> ServerListCodec.parse(ok.replace("\"v\":1", "\"v\":2").formatted("")));
        // A port past the 32-bit range must be rejected, not wrapped.
        assertThrows(ManifestFormatException.class, () -> ServerListCodec.parse(ok.formatted(server.formatted("4294967376"))));
        // Port 0 is rejected, while port 1 below is accepted.
        assertThrows(ManifestFormatException.class, () -> ServerListCodec.parse(ok.formatted(server.formatted("0"))));
        // A newline inside a name is rejected.
        assertThrows(ManifestFormatException.class, () -> ServerListCodec.parse(
                ok.formatted(server.formatted("1").replace("\"A\"", "\"A\\nB\""))));
        // An address that starts with '-' and contains a space is rejected.
        assertThrows(ManifestFormatException.class, () -> ServerListCodec.parse(
                ok.formatted(server.formatted("1").replace("\"h\"", "\"-h x\""))));
        // In the source format, servers must be an array, not an object.
        assertThrows(ManifestFormatException.class, () -> ServerListCodec.parseSource("{\"servers\":{}}"));
        // A missing description parses as the empty string.
        assertEquals(List.of(new ServerEntry("a", "A", "", "h", 1)),
                assertDoesNotThrowParse(ok.formatted(server.formatted("1"))).entries());
    }

    /**
     * Turns the checked exception into an AssertionError so parsing can be used inside an
     * expression.
     */
    static SignedServerList assertDoesNotThrowParse(String json) {
        try {
            return ServerListCodec.parse(json);
        } catch (ManifestFormatException e) {
            throw new AssertionError(e);
        }
    }
}
