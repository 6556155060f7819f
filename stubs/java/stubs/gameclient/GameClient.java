/*
 * Stand-in for the game client, the host program that `launch` starts. It prints the arguments it
 * got, writes a line into logs/latest.log of its working folder with the access token it was given
 * (the value after --accessToken, as a real client's log can), and exits with 0, or with the code
 * set by -Dgameclient.exit=N. The game hosts' stand-in serves it as the client jar.
 */
package stubs.gameclient;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;

public final class GameClient {

    private GameClient() {
    }

    public static void main(String[] args) throws IOException {
        System.out.println("stand-in game client: " + args.length + " arguments");
        for (String a : args) {
            System.out.println("  " + a);
        }
        Path logs = Path.of("logs");
        Files.createDirectories(logs);
        Files.writeString(logs.resolve("latest.log"),
                "[" + LocalTime.now().truncatedTo(ChronoUnit.SECONDS) + "] [Render thread/INFO]: Setting user: "
                        + valueAfter(args, "--username") + ", access token " + valueAfter(args, "--accessToken")
                        + System.lineSeparator(), StandardCharsets.UTF_8);
        System.exit(Integer.getInteger("gameclient.exit", 0));
    }

    private static String valueAfter(String[] args, String flag) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals(flag)) {
                return args[i + 1];
            }
        }
        return null;
    }
}
