/*
 * Stand-in for the sign-in agent the game is started with (-javaagent, the jar at
 * agents/authlib-injector-1.2.8.jar in the game folder, InjectorSpec.PINNED). Its premain notes that
 * it was loaded, with the argument it got (the sign-in API root): a line on standard output and a
 * line appended to agent-stand-in.log in the game's working folder. It changes nothing in the game.
 * The jar is built at run time from this compiled class by AgentJar.
 */
package stubs.agent;

import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class Agent {

    /** File in the working folder the agent appends its note to. */
    public static final String NOTE_FILE = "agent-stand-in.log";

    private Agent() {
    }

    public static void premain(String args, Instrumentation instrumentation) throws IOException {
        String line = "stand-in agent loaded, argument: " + args;
        System.out.println(line);
        Files.writeString(Path.of(NOTE_FILE), line + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }
}
