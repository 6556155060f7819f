package ru.dramevia.launcher;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Минимальный разбор аргументов без внешних зависимостей. Форма: первый токен — команда,
 * дальше <code>--ключ значение</code> и флаги <code>--флаг</code>.
 */
public final class CliArgs {

  /** Неверный ввод: ловится в {@code main}, печатается вместе со справкой. */
  public static final class UsageException extends RuntimeException {
    public UsageException(String message) {
      super(message);
    }
  }

  /**
   * Only these keys are parsed as value-less flags. Any other --key always takes the next token as
   * its value.
   */
  private static final Set<String> FLAGS = Set.of("no-wait", "dry-run");

  private final String command;
  private final Map<String, String> options;
  private final Set<String> flags;

  private CliArgs(String command, Map<String, String> options, Set<String> flags) {
    this.command = command;
    this.options = options;
    this.flags = flags;
  }

  public static CliArgs parse(String[] argv) {
    return parse(argv, FLAGS);
  }

  /**
   * Разбор со своим набором boolean-флагов: форма «команда --ключ значение --флаг» та же,
   * меняется только список ключей без значения.
   */
  public static CliArgs parse(String[] argv, Set<String> knownFlags) {
    if (argv.length == 0) {
      throw new UsageException("Не указана команда (install, launch или verify)");
    }
    Map<String, String> opts = new HashMap<>();
    Set<String> flags = new HashSet<>();
    // argv[0] is taken as the command as is and is never checked against "--". Options start at
    // index 1.
    for (int i = 1; i < argv.length; i++) {
      String a = argv[i];
      if (!a.startsWith("--")) {
        throw new UsageException("Лишний аргумент: " + a);
      }
      // A bare "--" gives an empty key, which is then treated as an option that needs a value.
      String key = a.substring(2);
      if (knownFlags.contains(key)) {
        flags.add(key);
        continue;
      }
      if (i + 1 >= argv.length) {
        throw new UsageException("У параметра --" + key + " нет значения");
      }
      // The next token is taken even if it starts with "--", so "--dir --dry-run" sets dir to
      // "--dry-run". A repeated key keeps its last value.
      opts.put(key, argv[++i]);
    }
    return new CliArgs(argv[0], opts, flags);
  }

  public String command() {
    return command;
  }

  public boolean has(String key) {
    return options.containsKey(key);
  }

  public boolean flag(String key) {
    return flags.contains(key);
  }

  public String require(String key) {
    String v = options.get(key);
    if (v == null) {
      throw new UsageException("Не задан обязательный параметр --" + key);
    }
    return v;
  }

  public String get(String key, String def) {
    return options.getOrDefault(key, def);
  }
}
