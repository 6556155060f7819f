/*
 * Exercises the server status ping codec. SlpCodec.requestBytes builds the handshake followed by
 * the status request, SlpCodec.readResponse parses the reply into player counts, and VarInt writes
 * and reads the 7-bit length prefixes that both use. One test talks to a GameServer stub over a
 * loopback socket. The other tests work on byte arrays, including malformed replies that must
 * raise ProtocolException.
 */
package ru.dramevia.launcher.app;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import stubs.gameserver.GameServer;

class SlpCodecTest {

    @Test
    void statusPingReadsPlayersFromTheStandInServer() throws IOException {
        try (GameServer server = new GameServer(0, "1.21.1", 767, 7, 50, "Тест");
             Socket socket = new Socket(InetAddress.getLoopbackAddress(), server.port())) {
            // A 5 s read timeout makes a silent server fail the test instead of hanging it.
            socket.setSoTimeout(5_000);
            OutputStream out = socket.getOutputStream();
            out.write(SlpCodec.requestBytes("localhost", server.port()));
            out.flush();
            SlpCodec.Players players = SlpCodec.readResponse(socket.getInputStream(),
                    ServerStatusLimits.MAX_RESPONSE_BYTES);
            // Must match the 7 online and 50 max that the stub was started with.
            assertEquals(new SlpCodec.Players(7, 50), players);
        }
    }

    @Test
    void varIntWritesMinusOneAsFiveBytesAndReadsEveryWidthBack() throws IOException {
        // The int's 32 bits go out unsigned in 7-bit groups, lowest first, with the high bit
        // meaning another byte follows; -1 therefore needs all five bytes, and the last one
        // carries the top 4 bits as 0x0F.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x0F},
                bytes(-1));
        // 25565: its low 7 bits are 0x5D, plus the continue bit gives 0xDD; 25565>>7 = 199, and
        // 199&0x7F = 0x47, plus the continue bit gives 0xC7; 199>>7 = 1 gives 0x01.
        assertArrayEquals(new byte[] {(byte) 0xDD, (byte) 0xC7, 0x01}, bytes(25565));
        // 127 still fits in one byte and 128 needs two; any negative value, and MAX_VALUE, need
        // five.
        int[] widths = {1, 1, 2, 3, 5, 5};
        int[] values = {0, 127, 128, 25565, Integer.MAX_VALUE, Integer.MIN_VALUE};
        for (int i = 0; i < values.length; i++) {
            byte[] b = bytes(values[i]);
            assertEquals(widths[i], b.length, "width of " + values[i]);
            assertEquals(values[i], VarInt.read(new ByteArrayInputStream(b)));
        }
    }

    @Test
    void varIntRejectsASixthByteAndAnEndMidNumber() {
        // Five continuation bytes already exceed 32 bits, so a sixth byte is malformed; a stream
        // that ends right after a continuation byte is EOF instead.
        byte[] six = {(byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0x01};
        assertThrows(ProtocolException.class, () -> VarInt.read(new ByteArrayInputStream(six)));
        assertThrows(EOFException.class,
                () -> VarInt.read(new ByteArrayInputStream(new byte[] {(byte) 0x80})));
    }

    @Test
    void handshakeFramesTheHostByItsUtf8BytesAndAsksForStatus() throws IOException {
        // A Cyrillic host of 6 characters takes 12 UTF-8 bytes, so the host length prefix must
        // count bytes, not characters.
        byte[] req = SlpCodec.requestBytes("сервер", 25565);
        var in = new ByteArrayInputStream(req);
        int length = VarInt.read(in);
        assertEquals(0, VarInt.read(in));
        // The protocol version is sent as -1.
        assertEquals(-1, VarInt.read(in));
        assertEquals(12, VarInt.read(in));
        assertEquals("сервер", new String(in.readNBytes(12), StandardCharsets.UTF_8));
        // The port comes as two bytes, high byte first.
        assertEquals(25565, (in.read() << 8) | in.read());
        // Next state 1 asks for status.
        assertEquals(1, VarInt.read(in));
        // 1 (id) + 5 (protocol -1) + 1 + 12 (host) + 2 (port) + 1 (next state)
        assertEquals(22, length);
        // The remaining bytes are the status request packet: length 1, id 0.
        assertArrayEquals(new byte[] {1, 0}, in.readAllBytes());
    }

    @Test
    void responsesOutsideTheLimitsAreProtocolErrors() {
        // declared length over the cap
        assertThrows(ProtocolException.class, () -> SlpCodec.readResponse(
                new ByteArrayInputStream(bytes(1000)), 100));
        // string length that doesn't fill the packet
        assertThrows(ProtocolException.class, () -> SlpCodec.readResponse(
                response("{\"players\":{\"online\":1,\"max\":2}}", 1), 1000));
        // cut short
        assertThrows(ProtocolException.class, () -> SlpCodec.readResponse(
                new ByteArrayInputStream(new byte[] {10, 0, 2}), 1000));
        // players missing, negative, or a fraction
        for (String json : new String[] {"{\"version\":{}}",
                "{\"players\":{\"online\":-1,\"max\":2}}",
                "{\"players\":{\"online\":1.5,\"max\":2}}"}) {
            // Each reply is well framed but carries bad player data, so the failure must come from
            // the JSON check.
            assertThrows(ProtocolException.class,
                    () -> SlpCodec.readResponse(response(json, 0), 1000), json);
        }
    }

    /**
     * The VarInt encoding of value, as the codec writes it.
     */
    private static byte[] bytes(int value) {
        var out = new ByteArrayOutputStream();
        VarInt.write(out, value);
        return out.toByteArray();
    }

    /** A status response packet whose string length is off by {@code skew}. */
    private static ByteArrayInputStream response(String json, int skew) {
        byte[] s = json.getBytes(StandardCharsets.UTF_8);
        var body = new ByteArrayOutputStream();
        VarInt.write(body, 0);
        // Only this inner string length is skewed; the outer packet length below counts the real
        // body, so framing alone cannot catch the mismatch.
        VarInt.write(body, s.length + skew);
        body.writeBytes(s);
        var out = new ByteArrayOutputStream();
        VarInt.write(out, body.size());
        out.writeBytes(body.toByteArray());
        return new ByteArrayInputStream(out.toByteArray());
    }
}
