/*
 * Keeps the record of a launcher version folder. serialize turns release files into files.txt
 * lines of hash, size and name, and verify reads those lines back and checks each named file on
 * disk by type, size and SHA-256. Once every listed file passes, verify opens launcher.jar through
 * implementationVersion to confirm the build version. Problems are collected as readable strings
 * rather than thrown, so the caller sees every mismatch at once. Only a missing, unreadable or
 * malformed files.txt ends the check early with a single message.
 */
package ru.dramevia.launcher.selfupdate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import ru.dramevia.launcher.manifest.ObjectStore;

/**
 * Учёт файлов папки версии лаунчера: {@code files.txt} (строка на файл:
 * {@code <sha256> <размер> <имя>}) и сверка папки с ним.
 */
public final class VersionFiles {

    /** Главный jar лаунчера в папке версии. */
    public static final String MAIN_JAR = "launcher.jar";

    private VersionFiles() {
    }

    /**
     * {@code Implementation-Version} из манифеста jar или {@code null}, если jar не читается
     * или версии в нём нет.
     */
    public static String implementationVersion(Path jar) {
        // try-with-resources closes the jar even when reading the manifest fails. A
        // SecurityException from the jar is folded into the same null result as an I/O error.
        try (JarFile file = new JarFile(jar.toFile())) {
            Manifest manifest = file.getManifest();
            return manifest == null ? null
                    : manifest.getMainAttributes().getValue("Implementation-Version");
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    /** Текст {@code files.txt} для файлов выпуска, в их порядке. */
    public static String serialize(List<ReleaseFile> files) {
        StringBuilder sb = new StringBuilder();
        for (ReleaseFile file : files) {
            // The path goes last so that verify's split(" ", 3) keeps any spaces inside it. For
            // example, a 1024-byte file "lib/a b.jar" becomes "<hash> 1024 lib/a b.jar".
            sb.append(file.sha256()).append(' ').append(file.size()).append(' ')
                    .append(file.path()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Сверяет папку версии с её {@code files.txt}: каждый файл на месте (обычный файл, не ссылка),
     * размер и SHA-256 совпадают, {@code launcher.jar} собран как {@code version}. Пустой список —
     * папка цела.
     */
    public static List<String> verify(Path dir, String version) {
        List<String> problems = new ArrayList<>();
        Path list = dir.resolve("files.txt");
        List<String> lines;
        try {
            // NOFOLLOW_LINKS means a symbolic link named files.txt is reported as missing rather
            // than followed.
            if (!Files.isRegularFile(list, LinkOption.NOFOLLOW_LINKS)) {
                return List.of("нет files.txt");
            }
            lines = Files.readAllLines(list, StandardCharsets.UTF_8);
        } catch (IOException e) {
            return List.of("files.txt не читается");
        }
        boolean mainListed = false;
        for (String line : lines) {
            // The limit of 3 leaves the rest of the line, spaces included, as the name. A line
            // with fewer than three parts fails at parts[2], and a non-numeric size fails in
            // parseLong. An empty line fails the same way. All of these end the check as a damaged
            // files.txt.
            String[] parts = line.split(" ", 3);
            String name;
            long size;
            try {
                // Имя проверяется до resolve, поэтому строка файла не уводит за папку версии.
                name = parts[2];
                ReleasePaths.validateFileName(name);
                size = Long.parseLong(parts[1]);
            } catch (RuntimeException e) {
                return List.of("files.txt повреждён");
            }
            Path file = dir.resolve(name);
            try {
                // Checks run from cheapest to costliest: existence, then size, then SHA-256. The
                // hash is only computed once the size already matches.
                if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)) {
                    problems.add(name + ": файла нет");
                } else if (Files.size(file) != size) {
                    problems.add(name + ": размер " + Files.size(file) + " вместо " + size);
                } else if (!parts[0].equals(ObjectStore.sha256Of(file))) {
                    problems.add(name + ": SHA-256 не совпадает");
                }
            } catch (IOException e) {
                problems.add(name + ": не читается");
            }
            // Set even when the jar failed a check. A broken launcher.jar therefore reports its
            // own problem, not "no launcher.jar in files.txt".
            mainListed |= name.equals(MAIN_JAR);
        }
        if (!mainListed) {
            problems.add("в files.txt нет " + MAIN_JAR);
        } else if (problems.isEmpty()) {
            String built = implementationVersion(dir.resolve(MAIN_JAR));
            if (!version.equals(built)) {
                problems.add(MAIN_JAR + " собран как версия " + built + ", а ожидается " + version);
            }
        }
        return problems;
    }
}
