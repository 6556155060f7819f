package ru.dramevia.launcher.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Вшитый в релиз лаунчера открытый ключ проверки манифеста. Источник в
 * репозитории — файл {@code src/main/resources/ru/dramevia/launcher/config/
 * manifest-public-key.txt}; здесь читается из classpath. Ключ — первая непустая
 * строка, не начинающаяся с {@code #}; если такой нет, ключ не вшит.
 */
public final class BuiltInKey {

    /** Путь к файлу-источнику: владелец кладёт .pub-содержимое сюда. */
    public static final String RESOURCE =
            "src/main/resources/ru/dramevia/launcher/config/manifest-public-key.txt";

    private static final String CLASSPATH =
            "/ru/dramevia/launcher/config/manifest-public-key.txt";

    private BuiltInKey() {}

    /** Вшитый ключ или {@code null}, если не задан. */
    public static String read() {
        // The absolute path does not depend on this class's package. A missing resource returns
        // null rather than throwing.
        try (InputStream in = BuiltInKey.class.getResourceAsStream(CLASSPATH)) {
            if (in == null) {
                return null;
            }
            // \R splits on any line break, including CRLF, and strip removes leftover whitespace.
            for (String line : new String(in.readAllBytes(),
                    StandardCharsets.UTF_8).split("\\R")) {
                String s = line.strip();
                if (!s.isEmpty() && !s.startsWith("#")) {
                    return s;
                }
            }
            return null;
        } catch (IOException e) {
            // A read failure is treated like an absent key, so the caller reports it as not built
            // in.
            return null;
        }
    }
}
