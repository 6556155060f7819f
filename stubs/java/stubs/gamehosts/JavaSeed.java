/*
 * Seeds a Java runtime cache (install --java-cache C) for runs on this machine, standing in for a
 * runtime the installer would have downloaded: on Linux the installer unpacks only the Windows zip
 * runtimes, so the seed is a folder with the .alteria-runtime.json marker the installer reads
 * (installer/java/JavaRuntimes) and bin/java a symlink to the JDK that runs this program.
 *
 * Run: java -cp "target/test-classes:target/core/*" stubs.gamehosts.JavaSeed C
 */
package stubs.gamehosts;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

public final class JavaSeed {

    private JavaSeed() {
    }

    /** Writes {@code cache/seed-jdk-<major>} and returns it. */
    public static Path seed(Path cache) throws IOException {
        int major = Runtime.version().feature();
        Path home = cache.toAbsolutePath().normalize().resolve("seed-jdk-" + major);
        Path java = Path.of(System.getProperty("java.home"), "bin", "java").toRealPath();
        Files.createDirectories(home.resolve("bin"));
        Path link = home.resolve("bin").resolve("java");
        Files.deleteIfExists(link);
        Files.createSymbolicLink(link, java);
        JsonObject marker = new JsonObject();
        marker.addProperty("major", major);
        marker.addProperty("releaseName", "seed-" + Runtime.version());
        marker.addProperty("archiveSha256", "none: bin/java links to " + java);
        Files.writeString(home.resolve(".alteria-runtime.json"), marker.toString());
        return home;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Usage: java -cp ... stubs.gamehosts.JavaSeed <java cache folder>");
            System.exit(2);
        }
        Path home = seed(Path.of(args[0]));
        System.out.println("Java " + Runtime.version().feature() + " seeded: " + home);
        if (Runtime.version().feature() != HostContent.JAVA_MAJOR) {
            System.out.println("Note: the stand-in's version asks for Java " + HostContent.JAVA_MAJOR
                    + "; run this with that JDK.");
        }
    }
}
