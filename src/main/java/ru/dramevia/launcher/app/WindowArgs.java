/*
 * Turns the window's command line into LauncherSettings: parse keeps the last --settings and
 * --data-dir values, skips the update mark wherever it appears, loads settings through
 * SettingsLoader and then replaces the data directory if one was given. afterUpdate scans the same
 * arguments for the mark alone. Every bad argument or path ends as IllegalArgumentException.
 */
package ru.dramevia.launcher.app;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Map;

import ru.dramevia.launcher.config.LauncherSettings;
import ru.dramevia.launcher.config.SettingsLoader;

/**
 * Аргументы окна: {@code --settings <файл>} (явный файл настроек), {@code --data-dir <папка>}
 * (папка данных, её же передаёт стартер) и {@code --after-update} (окно запущено перезапуском
 * после обновления лаунчера).
 */
public final class WindowArgs {

    /** Метка перезапуска после обновления; её добавляет рестартер к прежним аргументам. */
    public static final String AFTER_UPDATE = "--after-update";

    private static final String SETTINGS = "--settings";
    private static final String DATA_DIR = "--data-dir";

    private WindowArgs() {
    }

    /**
     * Настройки окна через {@link SettingsLoader}: явный файл из {@code --settings}, иначе файл по
     * умолчанию ({@link SettingsLoader#defaultFile}); {@code --data-dir} заменяет папку данных.
     *
     * @throws IllegalArgumentException неизвестный аргумент, параметр без значения или неверные
     *     настройки ({@link ru.dramevia.launcher.config.ConfigException})
     */
    public static LauncherSettings parse(String[] argv, Map<String, String> env,
                                         Map<String, String> props) {
        String settingsFile = null;
        String dataDir = null;
        for (int i = 0; i < argv.length; i++) {
            String a = argv[i];
            // The mark has no value and may stand anywhere, so it is simply skipped.
            if (a.equals(AFTER_UPDATE)) {
                continue;
            }
            if (!a.equals(SETTINGS) && !a.equals(DATA_DIR)) {
                throw new IllegalArgumentException("Неизвестный аргумент: " + a
                        + " (допустимы " + SETTINGS + " <файл>, " + DATA_DIR + " <папка>)");
            }
            // A repeated option keeps its last value, as in CliArgs.
            if (i + 1 >= argv.length || argv[i + 1].isBlank()) {
                // A missing or blank next argument is rejected before it is read as the value.
                throw new IllegalArgumentException("У параметра " + a + " нет значения");
            }
            if (a.equals(SETTINGS)) {
                // ++i consumes the value, so the loop does not read it as an option.
                settingsFile = argv[++i];
            } else {
                dataDir = argv[++i];
            }
        }
        LauncherSettings settings;
        try {
            // Only --settings makes the file explicit; the property and the file beside the jar do
            // not allow dev or a key override.
            settings = SettingsLoader.loadChosen(settingsFile != null ? Path.of(settingsFile) : null,
                    env, props);
        } catch (InvalidPathException e) {
            // Path.of rejects a name the platform cannot represent; that is reported as a bad
            // argument.
            throw new IllegalArgumentException("Неверный путь " + SETTINGS + ": " + e.getMessage(), e);
        }
        // Without --data-dir the loaded settings are returned unchanged.
        if (dataDir == null) {
            return settings;
        }
        try {
            // Made absolute and normalized the way boot.Starter resolves the same argument.
            return settings.withDataDir(Path.of(dataDir).toAbsolutePath().normalize());
        } catch (InvalidPathException e) {
            throw new IllegalArgumentException("Неверный путь " + DATA_DIR + ": " + e.getMessage(), e);
        }
    }

    /** Окно запущено перезапуском после обновления лаунчера. */
    public static boolean afterUpdate(String[] argv) {
        for (int i = 0; i < argv.length; i++) {
            if (argv[i].equals(AFTER_UPDATE)) {
                return true;
            }
            // The value of an option is never the mark itself.
            if (argv[i].equals(SETTINGS) || argv[i].equals(DATA_DIR)) {
                // Skipping the value means that for the arguments --settings --after-update the
                // result is false, because there the mark is the settings file name.
                i++;
            }
        }
        return false;
    }
}
