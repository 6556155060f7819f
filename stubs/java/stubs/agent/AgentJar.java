/*
 * Builds the agent stand-in's jar (see Agent) from its compiled class, with Premain-Class in the
 * manifest and fixed entry times, so the same build gives the same bytes and the same SHA-256. The
 * jar is written as authlib-injector-1.2.8.jar into the given folder: that folder is what the
 * publisher takes as build-bundle --agents, and the file lands at agents/authlib-injector-1.2.8.jar
 * in the game folder. The printed SHA-256 is the stand-in's own sum for an InjectorSpec in runs and
 * tests (the pinned sum stays the real agent's).
 *
 * Run: java -cp "target/test-classes:target/core/*" stubs.agent.AgentJar <agents folder>
 */
package stubs.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import ru.dramevia.launcher.manifest.ObjectStore;

public final class AgentJar {

    /** The jar's name, the last part of the pinned agent path. */
    public static final String FILE_NAME = "authlib-injector-1.2.8.jar";

    /** A local date-time, so the bytes do not depend on the machine's time zone. */
    private static final LocalDateTime ENTRY_TIME = LocalDateTime.of(2023, 11, 14, 22, 13, 20);

    private AgentJar() {
    }

    /** Writes {@code folder/authlib-injector-1.2.8.jar} and returns it. */
    public static Path build(Path folder) throws IOException {
        Files.createDirectories(folder);
        Path jar = folder.resolve(FILE_NAME);
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Premain-Class", Agent.class.getName());
        String entry = Agent.class.getName().replace('.', '/') + ".class";
        try (OutputStream file = Files.newOutputStream(jar);
             JarOutputStream out = new JarOutputStream(file);
             InputStream in = Agent.class.getResourceAsStream("/" + entry)) {
            if (in == null) {
                throw new IOException("compiled class not found: " + entry);
            }
            JarEntry m = new JarEntry("META-INF/MANIFEST.MF");
            m.setTimeLocal(ENTRY_TIME);
            out.putNextEntry(m);
            manifest.write(out);
            out.closeEntry();
            JarEntry c = new JarEntry(entry);
            c.setTimeLocal(ENTRY_TIME);
            out.putNextEntry(c);
            in.transferTo(out);
            out.closeEntry();
        }
        return jar;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java -cp ... stubs.agent.AgentJar <agents folder>");
            System.exit(2);
        }
        Path jar = build(Path.of(args[0]));
        System.out.println("agent stand-in: " + jar.toAbsolutePath());
        System.out.println("sha256: " + ObjectStore.sha256Of(jar));
    }
}
