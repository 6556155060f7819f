/*
 * Writes whole files by putting the bytes into a uniquely named temporary file in the target's own
 * directory, then renaming it over the target with move.
 */
package ru.dramevia.launcher.state;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * Запись файлов целиком: во временный файл рядом, затем переименование. Читатель видит либо
 * старое содержимое, либо новое, но не половину.
 */
public final class AtomicFiles {

    private AtomicFiles() {
    }

    public static void writeString(Path file, String text) throws IOException {
        writeBytes(file, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void writeBytes(Path file, byte[] data) throws IOException {
        // toAbsolutePath gives even a bare file name a parent directory to create and to hold the
        // temporary file.
        Path dir = file.toAbsolutePath().getParent();
        Files.createDirectories(dir);
        // An 8-character random suffix keeps concurrent writers of the same file from sharing a
        // temporary file. Creating it beside the target keeps the rename within one directory.
        Path tmp = dir.resolve(file.getFileName() + ".tmp-" + UUID.randomUUID().toString().substring(0, 8));
        try {
            Files.write(tmp, data);
            move(tmp, file);
        } finally {
            // After a successful move the temporary file no longer exists and this does nothing;
            // after a failure it removes the leftover.
            Files.deleteIfExists(tmp);
        }
    }

    /** Переименование с заменой; атомарное, где ФС это умеет. */
    public static void move(Path from, Path to) throws IOException {
        try {
            Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
