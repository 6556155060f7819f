/*
 * Lays out the launcher's own version store under one directory: versions, downloads, tmp, a lock
 * file and state.txt. State is read through AppStoreState.parse, with load being lenient and
 * loadStrict strict. update does a read-change-write and writes only real changes, atomically and
 * with retries. moveDir and deleteTree are the folder operations used when versions are put in
 * place or cleaned up.
 */
package ru.dramevia.launcher.selfupdate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.function.UnaryOperator;

import ru.dramevia.launcher.state.AtomicFiles;
import ru.dramevia.launcher.state.Retrying;

/**
 * Собственное хранилище версий лаунчера ({@code <данные>/launcher-app}): {@code state.txt},
 * {@code versions/<версия>/}, {@code downloads/}, {@code tmp/} и файл замка установки. Отсюда
 * стартер запускает поставленную версию.
 */
public final class AppStore {

    private final Path dir;

    public AppStore(Path dir) {
        // Storing an absolute, normalized path makes every derived path absolute, whatever the
        // working directory is later.
        this.dir = dir.toAbsolutePath().normalize();
    }

    public Path versionsDir() {
        return dir.resolve("versions");
    }

    public Path versionDir(String version) {
        return versionsDir().resolve(version);
    }

    public Path downloadsDir() {
        return dir.resolve("downloads");
    }

    public Path tmpDir() {
        return dir.resolve("tmp");
    }

    /** Замок установки: одна установка на хранилище. */
    public Path lockFile() {
        return dir.resolve("update.lock");
    }

    private Path stateFile() {
        return dir.resolve("state.txt");
    }

    /** Создаёт папки хранилища. */
    public void prepare() throws IOException {
        // createDirectories also creates the store directory itself and does nothing for folders
        // that already exist, so prepare can be called repeatedly.
        Files.createDirectories(versionsDir());
        Files.createDirectories(downloadsDir());
        Files.createDirectories(tmpDir());
    }

    /** Состояние; нечитаемый или битый файл — как пустой. */
    public AppStoreState load() {
        // Every IOException, including a file that cannot be parsed, falls back to EMPTY. Callers
        // that must not overwrite a broken file use loadStrict instead.
        try {
            return loadStrict();
        } catch (IOException e) {
            return AppStoreState.EMPTY;
        }
    }

    /** Состояние; файла нет — пустое, нечитаемый или битый файл — исключение. */
    public AppStoreState loadStrict() throws IOException {
        try {
            // Only a missing file counts as EMPTY; read errors and parse errors propagate.
            return AppStoreState.parse(Files.readString(stateFile(), StandardCharsets.UTF_8));
        } catch (NoSuchFileException e) {
            return AppStoreState.EMPTY;
        }
    }

    /** Применяет изменение к сохранённому состоянию и записывает его, если оно изменилось. */
    public AppStoreState update(UnaryOperator<AppStoreState> change) throws IOException {
        // Reading strictly means a broken state.txt aborts the update instead of being replaced by
        // a state built from EMPTY.
        AppStoreState before = loadStrict();
        AppStoreState after = change.apply(before);
        // The check relies on record equality, and the lists compare by content. A change that
        // returns the same state, such as withVerified with an older seq, skips the write.
        if (!after.equals(before)) {
            String text = after.format();
            // The text is computed once outside the lambda, so every retry writes the same
            // content.
            Retrying.run(() -> AtomicFiles.writeString(stateFile(), text));
        }
        return after;
    }

    /** Переносит папку одним переименованием. */
    static void moveDir(Path from, Path to) throws IOException {
        // The whole move is retried. An atomic rename is tried first, and a plain move is used
        // when the file system does not support atomic moves.
        Retrying.run(() -> {
            try {
                Files.move(from, to, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(from, to);
            }
        });
    }

    /** Удаляет дерево по возможности: что не удалилось, остаётся. */
    static void deleteTree(Path root) {
        // With NOFOLLOW_LINKS a symlink counts as existing. walkFileTree does not follow links by
        // default, so a linked root is deleted as a link and its target is left alone.
        if (!Files.exists(root, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // A failed delete throws and ends the walk, and the catch below swallows it,
                    // so everything not yet visited stays in place.
                    Files.deleteIfExists(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult postVisitDirectory(Path d, IOException e) throws IOException {
                    // Directories are removed after their contents. A directory that is still not
                    // empty throws here, which also ends the walk.
                    Files.deleteIfExists(d);
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException ignored) {
            // остатки в tmp/ не мешают следующей установке
        }
    }
}
