package ru.dramevia.launcher.boot;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

/** Журнал стартера ({@code <хранилище>/starter.log}): какая версия, откуда и чем кончился запуск. */
final class BootLog {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Path file;

    BootLog(Path file) {
        this.file = file;
    }

    /** Дописывает строку с отметкой времени; если файл не пишется, строка уходит в stderr. */
    synchronized void info(String text) {
        String line = "[" + LocalDateTime.now().format(TIME) + "] " + text + System.lineSeparator();
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.writeString(file, line, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.err.print(line);
        }
    }
}
