/*
 * Stand-in for a game server, as far as the launcher's server list sees one: it answers the status
 * ping (handshake, status request, ping) on 127.0.0.1 with the version, player counts and
 * description given on the command line. Nothing else of the game is spoken.
 *
 * <pre>
 * java -cp "target/test-classes:target/core/*" stubs.gameserver.GameServer \
 *     [--port 25565] [--version 1.21.1] [--protocol 767] [--online 3] [--max 20] [--motd text]
 * </pre>
 * Port 0 takes a free port; the first line printed is {@code listening 127.0.0.1:<port>}.
 */
package stubs.gameserver;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import ru.dramevia.launcher.app.VarInt;

public final class GameServer implements AutoCloseable {

    private final ServerSocket socket;
    private final String status;

    public GameServer(int port, String version, int protocol, int online, int max, String motd)
            throws IOException {
        JsonObject v = new JsonObject();
        v.addProperty("name", version);
        v.addProperty("protocol", protocol);
        JsonObject players = new JsonObject();
        players.addProperty("max", max);
        players.addProperty("online", online);
        JsonObject description = new JsonObject();
        description.addProperty("text", motd);
        JsonObject root = new JsonObject();
        root.add("version", v);
        root.add("players", players);
        root.add("description", description);
        this.status = root.toString();
        this.socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "gameserver-accept");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!args[i].startsWith("--")) throw new IllegalArgumentException("bad argument " + args[i]);
            o.put(args[i].substring(2), args[i + 1]);
        }
        GameServer s = new GameServer(Integer.parseInt(o.getOrDefault("port", "25565")),
                o.getOrDefault("version", "1.21.1"), Integer.parseInt(o.getOrDefault("protocol", "767")),
                Integer.parseInt(o.getOrDefault("online", "3")), Integer.parseInt(o.getOrDefault("max", "20")),
                o.getOrDefault("motd", "Stand-in server"));
        System.out.println("listening 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket c = socket.accept();
                Thread t = new Thread(() -> serve(c), "gameserver-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket c) {
        try (c) {
            c.setSoTimeout(10_000);
            InputStream in = c.getInputStream();
            OutputStream out = c.getOutputStream();
            // Handshake: id 0, protocol, host, port, next state (1 = status).
            DataInputStream h = packet(in);
            // Only the status flow is spoken: a handshake that asks for login (next state 2) drops
            // the connection here, where a real server would go on into login. The protocol number
            // and host sent are read but never checked.
            if (VarInt.read(h) != 0) return;
            VarInt.read(h);
            h.skipNBytes(VarInt.read(h));
            h.readUnsignedShort();
            if (VarInt.read(h) != 1) return;
            while (true) {
                DataInputStream p = packet(in);
                int id = VarInt.read(p);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (id == 0) {
                    // Status request: answer with the status JSON as a length-prefixed string.
                    byte[] json = status.getBytes(StandardCharsets.UTF_8);
                    VarInt.write(body, 0);
                    VarInt.write(body, json.length);
                    body.writeBytes(json);
                } else if (id == 1) {
                    // Ping: the same 8 bytes back as the pong.
                    VarInt.write(body, 1);
                    body.writeBytes(p.readNBytes(8));
                } else {
                    return;
                }
                ByteArrayOutputStream frame = new ByteArrayOutputStream();
                VarInt.write(frame, body.size());
                body.writeTo(frame);
                out.write(frame.toByteArray());
                out.flush();
                if (id == 1) return;
            }
        } catch (IOException e) {
            // the client hung up or sent garbage: drop the connection
        }
    }

    private static DataInputStream packet(InputStream in) throws IOException {
        int length = VarInt.read(in);
        if (length < 1 || length > 32 * 1024) throw new IOException("bad packet length " + length);
        byte[] data = in.readNBytes(length);
        if (data.length != length) throw new EOFException();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
