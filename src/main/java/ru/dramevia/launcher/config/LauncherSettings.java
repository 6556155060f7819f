package ru.dramevia.launcher.config;

import java.net.URI;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import ru.dramevia.launcher.manifest.Ed25519Keys;

/**
 * Настройки лаунчера. От {@code siteUrl} выводятся эндпоинты API; переключение на
 * нестандартный сайт или ключ помечается предупреждением ({@link #securityWarnings()}).
 *
 * @param siteUrl базовый адрес платформы (yggdrasil + launcher API под ним)
 * @param manifestKeyOverride переопределение открытого ключа подписи манифеста;
 *     {@code null} — взять ключ, вшитый в релиз лаунчера
 * @param dataDir корень каталогов данных
 * @param memoryMb память (МБ); 0 и меньше — рекомендованная
 * @param language язык интерфейса
 * @param dev режим разработки
 */
public record LauncherSettings(URI siteUrl, String manifestKeyOverride, Path dataDir, int memoryMb,
        String language, boolean dev) {

    /** Адрес платформы по умолчанию. */
    public static final String DEFAULT_SITE = "https://game-portal.example";

    /** Границы памяти, МБ. */
    public static final int MIN_MEMORY_MB = 1024;
    /**
     * Neither the constructor nor withMemoryMb applies these bounds, and a memory of 0 or less
     * still means the recommended value.
     */
    public static final int MAX_MEMORY_MB = 32768;

    /** Путь yggdrasil-API под базовым адресом. */
    public static final String YGGDRASIL_PATH = "/yggdrasil";

    /** Каталог launcher-API под базовым адресом. */
    public static final String LAUNCHER_PATH = "/launcher/";

    /** Корень yggdrasil-эндпоинтов. */
    public URI yggdrasilRoot() {
        return URI.create(siteUrl + YGGDRASIL_PATH);
    }

    /** Эндпоинт launcher-API. */
    public URI launcherUri(String relative) {
        return URI.create(siteUrl + LAUNCHER_PATH + relative);
    }

    /** Манифест для проверки целостности. */
    public URI manifestUri() {
        return launcherUri("manifest.json");
    }

    /**
     * Открытый ключ проверки подписи манифеста. Переопределение из настроек
     * приоритетнее вшитого ключа.
     *
     * @throws ConfigException если ключ не задан или не разобран
     */
    public PublicKey manifestPublicKey() {
        // Any non-null override wins, even a blank one. A blank override is rejected below instead
        // of falling back to the built-in key.
        String text = manifestKeyOverride != null ? manifestKeyOverride : BuiltInKey.read();
        if (text == null || text.isBlank()) {
            throw new ConfigException("В этой сборке лаунчера не вшит открытый ключ манифеста. "
                    + "Владелец кладёт содержимое файла .pub в "
                    + BuiltInKey.RESOURCE
                    + " перед сборкой выпуска (для проверки укажите "
                    + "manifestPublicKey и dev=true в настройках).");
        }
        try {
            return Ed25519Keys.parsePublicKey(text);
        } catch (IllegalArgumentException e) {
            // Parse failures are rethrown as ConfigException, so callers handle a single exception
            // type for every key problem.
            throw new ConfigException("Открытый ключ манифеста не разобран: " + e.getMessage(), e);
        }
    }

    /**
     * Текст действующего открытого ключа без краевых пробелов; сначала проверяет,
     * что ключ задан и разбирается.
     */
    public String manifestPublicKeyText() {
        // Called only for its checks. It throws ConfigException when the key is absent or
        // unparsable, before the text is read again below.
        manifestPublicKey();
        return (manifestKeyOverride != null ? manifestKeyOverride : BuiltInKey.read()).strip();
    }

    /** Официальные хосты платформы. */
    public static final Set<String> OFFICIAL_HOSTS = Set.of("game-portal.example");

    /** Указывает ли {@link #siteUrl} на официальный сайт (https, стандартный порт, хост из списка). */
    public boolean officialSite() {
        // A port of -1 means none was written, so an explicit :443 counts as unofficial. The host
        // is lowercased, so a mixed-case official host still matches.
        return "https".equalsIgnoreCase(siteUrl.getScheme())
                && siteUrl.getPort() == -1
                && siteUrl.getHost() != null
                && OFFICIAL_HOSTS.contains(siteUrl.getHost().toLowerCase(Locale.ROOT));
    }

    /** Предупреждения о режиме разработки, своём ключе и неофициальном сайте. */
    public List<String> securityWarnings() {
        // Each check is independent and several warnings can appear together. An empty list means
        // none apply.
        List<String> w = new ArrayList<>();
        if (dev) {
            w.add("Включён режим разработки (dev): допускаются http и свой ключ манифеста. "
                    + "Для обычной игры он не нужен.");
        }
        if (manifestKeyOverride != null) {
            w.add("Сборка игры проверяется НЕ встроенным ключом, а ключом из файла "
                    + "настроек: подлинность файлов гарантирует тот, кто выдал этот "
                    + "ключ.");
        }
        if (!officialSite()) {
            w.add("Сайт " + siteUrl + " не входит в список официальных ("
                    + String.join(", ", OFFICIAL_HOSTS) + "): ваш пароль и токен "
                    + "будут отправлены на этот адрес, оттуда же скачиваются файлы "
                    + "игры.");
        }
        return w;
    }

    /** Копия с иной памятью. */
    public LauncherSettings withMemoryMb(int memory) {
        // Every other field is copied unchanged, and the original record is left as it was.
        return new LauncherSettings(siteUrl, manifestKeyOverride, dataDir, memory,
                language, dev);
    }

    /** Копия с иным корнем данных. */
    public LauncherSettings withDataDir(Path dir) {
        return new LauncherSettings(siteUrl, manifestKeyOverride, dir, memoryMb,
                language, dev);
    }
}
