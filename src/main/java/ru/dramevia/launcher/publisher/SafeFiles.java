/*
 * Checks paths before publishing. It confirms files and folders exist and returns their real
 * paths, refuses a key inside the output folder, and delegates whole-file writes to AtomicFiles.
 */
package ru.dramevia.launcher.publisher;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import ru.dramevia.launcher.state.AtomicFiles;

/** Проверки путей публикатора: что есть, где лежит ключ, как пишется итог. */
final class SafeFiles {

    private SafeFiles() {
    }

    /** Существующий обычный файл; возвращается его настоящий путь. */
    static Path requireFile(Path file, String option) throws PublisherException {
        // isRegularFile follows symlinks, so a link to a file is accepted and real resolves it.
        if (!Files.isRegularFile(file)) {
            throw new PublisherException(option + ": файл не найден: " + file);
        }
        // Returning the real path means later steps, such as requireKeyOutside and the sibling
        // .pub lookup, work on the resolved location rather than a link.
        return real(file);
    }

    /** Существующая папка; возвращается её настоящий путь. */
    static Path requireDirectory(Path dir, String option) throws PublisherException {
        if (!Files.isDirectory(dir)) {
            throw new PublisherException(option + ": папка не найдена: " + dir);
        }
        return real(dir);
    }

    /** Настоящий путь (без ссылок и {@code ..}) существующего файла или папки. */
    static Path real(Path path) throws PublisherException {
        try {
            return path.toRealPath();
        } catch (IOException e) {
            throw new PublisherException("Не удалось открыть " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * Закрытый ключ не должен лежать в папке, которую выкладывают на сайт: иначе его загрузят
     * вместе с файлами. Оба пути — настоящие.
     */
    static void requireKeyOutside(Path key, Path out) throws PublisherException {
        // Path.startsWith compares whole name elements: /site/out/keys/k.key is inside /site/out,
        // while /site/out-keys/k.key is not. real(out) needs the folder to exist, which is why
        // ServerListPublisher creates it first.
        if (real(key).startsWith(real(out))) {
            throw new PublisherException("Ключ " + key + " лежит внутри выходной папки " + out
                    + ": её выкладывают на сайт. Храните ключ вне неё.");
        }
    }

    /** Запись целиком: читатель видит старый файл или новый, но не половину. */
    static void writeAtomic(Path file, String text) throws IOException {
        AtomicFiles.writeString(file, text);
    }
}
