/*
 * Wraps CliArgs for the publisher commands and turns its UsageException into
 * PublisherException.Usage, so callers deal with a single exception type. It adds helpers that
 * turn values into checked paths and bounded integers.
 */
package ru.dramevia.launcher.publisher;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import ru.dramevia.launcher.CliArgs;

/**
 * Аргументы публикатора: команда, затем {@code --ключ значение} и флаг {@code --force}. Разбор —
 * {@link CliArgs}; любой неверный ввод — {@link PublisherException.Usage}.
 */
final class PublisherArgs {

    /**
     * Only --force takes no value; every other --name expects a value.
     */
    private static final Set<String> FLAGS = Set.of("force");

    private final CliArgs args;

    PublisherArgs(List<String> argv) throws PublisherException.Usage {
        // An empty argv is rejected before parsing so that the message names the missing command.
        if (argv.isEmpty()) {
            throw new PublisherException.Usage("Не указана команда публикатора");
        }
        try {
            args = CliArgs.parse(argv.toArray(String[]::new), FLAGS);
        } catch (CliArgs.UsageException e) {
            throw new PublisherException.Usage(e.getMessage());
        }
    }

    String command() {
        return args.command();
    }

    boolean has(String name) {
        return args.has(name);
    }

    boolean flag(String name) {
        return args.flag(name);
    }

    String get(String name, String def) {
        return args.get(name, def);
    }

    String require(String name) throws PublisherException.Usage {
        try {
            return args.require(name);
        } catch (CliArgs.UsageException e) {
            throw new PublisherException.Usage(e.getMessage());
        }
    }

    /** Обязательный путь. */
    Path path(String name) throws PublisherException.Usage {
        return toPath(name, require(name));
    }

    /** Необязательный путь или {@code null}. */
    Path optionalPath(String name) throws PublisherException.Usage {
        // An option that is present but blank still goes through path and fails as empty instead
        // of returning null.
        return has(name) ? path(name) : null;
    }

    /** Целое в пределах {@code [min, max]}; без параметра — {@code def}. */
    long number(String name, long def, long min, long max) throws PublisherException.Usage {
        if (!has(name)) {
            return def;
        }
        String text = args.get(name, null);
        long value;
        try {
            // Surrounding spaces are allowed. A value too large for long, such as
            // 99999999999999999999, throws NumberFormatException and is reported as not an
            // integer.
            value = Long.parseLong(text.strip());
        } catch (NumberFormatException e) {
            throw new PublisherException.Usage("Параметр --" + name + " должен быть целым числом: " + text);
        }
        // Both bounds are inclusive: with min 1 and max 365, "365" passes and "400" is refused.
        if (value < min || value > max) {
            throw new PublisherException.Usage("Параметр --" + name + " должен быть от " + min
                    + " до " + max + ": " + value);
        }
        return value;
    }

    private static Path toPath(String name, String text) throws PublisherException.Usage {
        try {
            // This Usage is thrown inside the try but is not an InvalidPathException, so it passes
            // through the catch unchanged.
            if (text.isBlank()) {
                throw new PublisherException.Usage("Параметр --" + name + " пуст");
            }
            return Path.of(text);
        } catch (InvalidPathException e) {
            throw new PublisherException.Usage("Параметр --" + name + " - не путь: " + e.getMessage());
        }
    }
}
