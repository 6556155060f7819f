package ru.dramevia.launcher.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import ru.dramevia.launcher.manifest.Ed25519Keys;
import ru.dramevia.launcher.net.UrlPolicy;

/**
 * Разбор {@code launcher-settings.json}: адрес сайта, ключ проверки манифеста,
 * каталог данных, память JVM и язык.
 *
 * <p>Конфиг проверяется строго: неизвестное поле, кривой URL, неразборный ключ
 * и любое другое отклонение от схемы валят запуск понятным сообщением, а не
 * откатываются молча к значениям по умолчанию.
 *
 * <p>Схема файла:
 * <pre>{@code
 * {
 *   "siteUrl": "https://...",                    // адрес сайта
 *   "manifestPublicKey": "...",                  // только с "dev": true
 *   "dataDir": "/путь/абсолютный",               // каталог данных
 *   "memoryMb": 0,                               // 0 автоподбор
 *   "language": "ru",                            // ru | en
 *   "dev": false                                 // режим разработки
 * }
 * }</pre>
 */
public final class SettingsLoader {

    /** Имя файла рядом с лаунчером. */
    public static final String FILE_NAME = "launcher-settings.json";

    /** Свойство, которым можно указать путь к файлу явно. */
    public static final String PROPERTY = "alteria.launcher.settings";

    /**
     * Any new field must be added here, or parse rejects files that use it.
     */
    private static final Set<String> KNOWN = Set.of(
            "siteUrl", "manifestPublicKey", "dataDir", "memoryMb", "language", "dev");

    private static final Set<String> LANGUAGES = Set.of("ru", "en");

    private SettingsLoader() {}

    /** Значения «по умолчанию», если файла нет. */
    public static LauncherSettings defaults(Map<String, String> env,
                                            Map<String, String> props) {
        // A null key means no override. Memory 0 means automatic choice.
        return new LauncherSettings(
                URI.create(LauncherSettings.DEFAULT_SITE),
                null,
                defaultDataDir(env, props),
                0,
                "ru",
                false);
    }

    /**
     * Читает файл, если он есть; нет файла значит работаем на умолчаниях.
     * Существующий, но битый файл это {@link ConfigException}.
     */
    public static LauncherSettings load(Path file,
                                        Map<String, String> env,
                                        Map<String, String> props) {
        return load(file, env, props, false);
    }

    /**
     * То же, но явность пути меняет строгость проверки: в файле, найденном
     * автоматически ({@code explicit == false}), поля dev и manifestPublicKey
     * запрещены; они принимаются только из файла, заданного явно.
     */
    public static LauncherSettings load(Path file,
                                        Map<String, String> env,
                                        Map<String, String> props,
                                        boolean explicit) {
        // Built first so that every absent field takes its value from here.
        LauncherSettings base = defaults(env, props);
        // A missing path, or one that is a directory, falls back to defaults without an error.
        if (file == null || !Files.isRegularFile(file)) {
            return base;
        }
        String text;
        try {
            // The size is checked before reading, so a huge file is never loaded into memory. The
            // limit is 65536 bytes, and exactly 65536 still passes.
            if (Files.size(file) > 64 * 1024) {
                throw new ConfigException("Файл настроек слишком большой: " + file);
            }
            text = Files.readString(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ConfigException("Не удалось прочитать файл настроек "
                    + file + ": " + e.getMessage(), e);
        }
        return parse(text, base, file.toString(), explicit);
    }

    /**
     * Файл, выбранный пользователем ({@code --settings}), как явный; без него — файл по умолчанию
     * ({@link #defaultFile}) как найденный автоматически.
     */
    public static LauncherSettings loadChosen(Path explicitOrNull,
                                              Map<String, String> env,
                                              Map<String, String> props) {
        return explicitOrNull != null
                ? load(explicitOrNull, env, props, true)
                : load(defaultFile(props), env, props, false);
    }

    static LauncherSettings parse(String text, LauncherSettings base, String source,
                                  boolean explicit) {
        JsonObject o;
        try {
            JsonElement el = JsonParser.parseString(text);
            if (!el.isJsonObject()) {
                throw new ConfigException("Настройки (" + source
                        + ") должны быть JSON-объектом");
            }
            o = el.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new ConfigException("Настройки (" + source + ") - не JSON: "
                    + e.getMessage(), e);
        }

        // Every key is checked before any value is used, so a misspelt or differently cased key
        // such as "SiteUrl" fails the whole file.
        for (String key : o.keySet()) {
            if (!KNOWN.contains(key)) {
                throw new ConfigException("В настройках (" + source + ") неизвестное "
                        + "поле «" + key + "». Допустимые: " + new TreeSet<>(KNOWN));
            }
        }

        // Read dev first: the explicit-file check and parseSite both depend on it. A non-boolean
        // or null "dev" throws instead of counting as false.
        boolean dev = bool(o, "dev", false);

        // Автоматически найденный файл не должен нести отладочных полей: вместо
        // того чтобы молча их игнорировать, отказываем с понятным сообщением.
        if (!explicit && (dev || o.has("manifestPublicKey"))) {
            throw new ConfigException("В настройках (" + source + ") заданы "
                    + "dev/manifestPublicKey, а они действуют только при явном параметре "
                    + "--settings <файл>. В файле рядом с лаунчером режим разработки и свой "
                    + "ключ манифеста не принимаются: удалите эти поля.");
        }

        URI site = base.siteUrl();
        if (o.has("siteUrl")) {
            site = parseSite(string(o, "siteUrl"), dev);
        }

        // Ключ подменить можно только с dev, иначе один файл переключил бы
        // доверенный ключ манифеста в обычной работе.
        String keyOverride = null;
        if (o.has("manifestPublicKey")) {
            keyOverride = string(o, "manifestPublicKey").strip();
            // Only an explicit file can reach this check, because an automatically found file with
            // this key was already rejected above.
            if (!dev) {
                throw new ConfigException("manifestPublicKey можно менять "
                        + "только вместе с \"dev\": true (в обычной работе ключ вшит в лаунчер)");
            }
            try {
                Ed25519Keys.parsePublicKey(keyOverride);
            } catch (IllegalArgumentException e) {
                throw new ConfigException("manifestPublicKey не разобран: " + e.getMessage(), e);
            }
        }

        Path dataDir = base.dataDir();
        if (o.has("dataDir")) {
            dataDir = parseDir(string(o, "dataDir"));
        }

        int memory = base.memoryMb();
        if (o.has("memoryMb")) {
            memory = integer(o, "memoryMb");
            // Bounds are inclusive, so 1024 and 32768 pass, while 512 or 40000 fail. Zero is kept
            // as the automatic choice.
            if (memory != 0
                    && (memory < LauncherSettings.MIN_MEMORY_MB || memory > LauncherSettings.MAX_MEMORY_MB)) {
                throw new ConfigException("memoryMb должен быть 0 (авто) или от 1024"
                        + " до 32768, а не " + memory);
            }
        }

        String language = base.language();
        if (o.has("language")) {
            // Locale.ROOT keeps case folding independent of the user's locale. "RU" is accepted
            // and stored as "ru".
            language = string(o, "language").toLowerCase(Locale.ROOT);
            if (!LANGUAGES.contains(language)) {
                throw new ConfigException("language должен быть один из "
                        + new TreeSet<>(LANGUAGES) + ", а не «" + language + "»");
            }
        }

        return new LauncherSettings(site, keyOverride, dataDir, memory, language, dev);
    }

    /**
     * siteUrl обязан быть чистым адресом сайта: без пути (кроме «/»), без
     * параметров и без якоря. Результат приводится к виду scheme://authority.
     */
    static URI parseSite(String raw, boolean dev) {
        URI uri;
        try {
            uri = new URI(raw.strip());
        } catch (URISyntaxException e) {
            throw new ConfigException("siteUrl не разобран: " + e.getMessage(), e);
        }
        try {
            // The policy gets the dev flag and runs before the shape checks, so its error takes
            // priority.
            UrlPolicy.require(uri, dev);
        } catch (IllegalArgumentException e) {
            throw new ConfigException("siteUrl: " + e.getMessage(), e);
        }
        String path = uri.getRawPath() == null ? "" : uri.getRawPath();
        if ((!path.isEmpty() && !path.equals("/"))
                || uri.getRawQuery() != null
                || uri.getRawFragment() != null) {
            throw new ConfigException("siteUrl должен быть адресом сайта без пути, "
                    + "параметров и якоря: " + raw);
        }
        // Храним канон scheme://authority без хвостового слэша.
        return URI.create(uri.getScheme().toLowerCase(Locale.ROOT)
                + "://" + uri.getRawAuthority());
    }

    private static Path parseDir(String raw) {
        try {
            Path p = Path.of(raw.strip());
            // Checked before normalize. normalize then collapses "/a/b/../c" to "/a/c".
            if (!p.isAbsolute()) {
                throw new ConfigException("dataDir должен быть абсолютным путём: " + raw);
            }
            return p.normalize();
        } catch (InvalidPathException e) {
            throw new ConfigException("dataDir - неверный путь: " + e.getMessage(), e);
        }
    }

    /** Каталог данных, если dataDir не задан. */
    public static Path defaultDataDir(Map<String, String> env, Map<String, String> props) {
        // OS and home come from the given maps, not from System, so a missing "os.name" gives ""
        // and takes the XDG branch.
        String os = props.getOrDefault("os.name", "").toLowerCase(Locale.ROOT);
        // With no "user.home", "." is used and then made absolute against the current directory.
        String home = props.getOrDefault("user.home", ".");
        if (os.contains("win")) {
            String appData = env.get("APPDATA");
            Path base = appData == null || appData.isBlank()
                    ? Path.of(home, "AppData", "Roaming") : Path.of(appData);
            // A relative APPDATA is also resolved against the current directory.
            return base.resolve("Alteria").resolve("launcher").toAbsolutePath().normalize();
        }
        if (os.contains("mac") || os.contains("darwin")) {
            return Path.of(home, "Library", "Application Support", "Alteria", "launcher")
                    .toAbsolutePath().normalize();
        }
        String xdg = env.get("XDG_DATA_HOME");
        Path base = xdg == null || xdg.isBlank()
                ? Path.of(home, ".local", "share") : Path.of(xdg);
        return base.resolve("alteria").resolve("launcher").toAbsolutePath().normalize();
    }

    /**
     * Где лаунчер ищет файл по умолчанию: путь из свойства {@link #PROPERTY}
     * либо рядом с jar, либо в текущем каталоге. Это только кандидат: файла
     * по этому пути может и не быть.
     */
    public static Path defaultFile(Map<String, String> props) {
        // The property wins even if no file exists there, and its path is returned as given,
        // relative or not. A blank value counts as unset.
        String explicit = props.get(PROPERTY);
        if (explicit != null && !explicit.isBlank()) {
            return Path.of(explicit);
        }
        try {
            CodeSource src =
                    SettingsLoader.class.getProtectionDomain().getCodeSource();
            if (src != null) {
                // A location that is not a file URI makes Path.of throw. The catch below turns
                // that into the current-directory fallback.
                Path loc = Path.of(src.getLocation().toURI());
                // Только рядом с jar: при запуске из IDE location указывает на каталог
                // classes, и «соседа» там нет.
                if (Files.isRegularFile(loc)) {
                    // A regular file always has a parent once made absolute, so getParent is not
                    // null here.
                    return loc.toAbsolutePath().getParent().resolve(FILE_NAME);
                }
            }
        } catch (URISyntaxException | RuntimeException ignored) {
            // нет доступа к location: берём файл в текущем каталоге
        }
        return Path.of(FILE_NAME).toAbsolutePath();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        // JSON null is not a primitive, so "siteUrl": null fails rather than falling back to the
        // default.
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isString()) {
            throw new ConfigException("Поле «" + key + "» должно быть строкой");
        }
        return e.getAsString();
    }

    private static boolean bool(JsonObject o, String key, boolean def) {
        JsonElement e = o.get(key);
        if (e == null) {
            return def;
        }
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) {
            throw new ConfigException("Поле «" + key + "» должно быть true или false");
        }
        return e.getAsBoolean();
    }

    private static int integer(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) {
            throw new ConfigException("Поле «" + key + "» должно быть числом");
        }
        try {
            // intValueExact отсекает и дробную часть, и переполнение: «12.9» или
            // «2147483648» не превратятся тихо в другое число.
            return new BigDecimal(e.getAsString()).intValueExact();
        } catch (ArithmeticException | NumberFormatException ex) {
            throw new ConfigException("Поле «" + key + "» должно быть целым числом");
        }
    }
}
