package ru.dramevia.launcher.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.util.List;

import ru.dramevia.launcher.config.ConfigException;
import ru.dramevia.launcher.config.DataPaths;
import ru.dramevia.launcher.config.LauncherSettings;
import ru.dramevia.launcher.manifest.ManifestFormatException;
import ru.dramevia.launcher.net.HttpFailure;
import ru.dramevia.launcher.net.HttpFetcher;
import ru.dramevia.launcher.serverlist.ServerEntry;
import ru.dramevia.launcher.serverlist.ServerListCodec;
import ru.dramevia.launcher.serverlist.ServerListVerifier;
import ru.dramevia.launcher.serverlist.SignedServerList;
import ru.dramevia.launcher.state.AtomicFiles;

/**
 * Загрузка и проверка подлинности списка серверов лаунчера. Слои защиты: ПОДПИСЬ (тот же ключ,
 * что у манифеста) → СВЕЖЕСТЬ ({@code expires}) → ОТКАТ ({@code seq} не ниже принятого ранее).
 * Чистая логика, без JavaFX.
 */
public final class ServerListService {

    /** Потолок тела {@code servers.json}. */
    static final long MAX_BYTES = ServerListCodec.MAX_DOCUMENT_CHARS;

    public enum Problem {
        NETWORK("Не удалось получить список серверов: нет связи с сайтом."),
        FORMAT("Список серверов с сайта повреждён."),
        SIGNATURE("Подпись списка серверов неверна: список не принят."),
        EXPIRED("Срок списка серверов истёк: сайт прислал устаревший список."),
        ROLLBACK("Сайт прислал более старый список серверов, чем принятый ранее: список не принят."),
        CONFIG("Лаунчер не может проверить список серверов: не задан ключ проверки.");

        private final String text;

        Problem(String text) { this.text = text; }

        public String text() { return text; }
    }

    public static final class ServerListException extends Exception {
        private final Problem problem;

        public ServerListException(Problem problem, String detail) {
            // The detail is appended in parentheses only when it is non-blank.
            super(problem.text() + (detail == null || detail.isBlank() ? "" : " (" + detail + ")"));
            this.problem = problem;
        }

        public Problem problem() { return problem; }
    }

    private final HttpFetcher http;
    private final LauncherSettings settings;
    private final DataPaths paths;
    private final Clock clock;

    public ServerListService(HttpFetcher http, LauncherSettings settings, DataPaths paths, Clock clock) {
        this.http = http;
        this.settings = settings;
        this.paths = paths;
        this.clock = clock;
    }

    /**
     * Скачивает и ПРОВЕРЯЕТ список. При успехе двигает локальный монотонный счётчик отката.
     * Кидает {@link ServerListException} с фиксированной человеческой причиной (без трейса и
     * сырого тела ответа).
     */
    public List<ServerEntry> fetch() throws ServerListException {
        ServerListVerifier verifier;
        try {
            // A missing key fails as CONFIG before any network request is made.
            verifier = new ServerListVerifier(settings.manifestPublicKey());
        } catch (ConfigException e) {
            throw new ServerListException(Problem.CONFIG, null);
        }

        byte[] body;
        try {
            body = http.getBytes(settings.launcherUri("servers.json"), MAX_BYTES);
        } catch (HttpFailure e) {
            // Фиксированный текст, без тела/трейса: наружу — только HTTP-код.
            throw new ServerListException(Problem.NETWORK, e.status() > 0 ? "HTTP " + e.status() : null);
        }

        SignedServerList list;
        try {
            list = ServerListCodec.parse(new String(body, StandardCharsets.UTF_8));
        } catch (ManifestFormatException e) {
            throw new ServerListException(Problem.FORMAT, null);
        }

        // The signature is checked before expiry and seq, so unsigned content can never move the
        // stored rollback threshold.
        if (!verifier.verify(list)) {
            // Подпись проверяется раньше свежести.
            throw new ServerListException(Problem.SIGNATURE, null);
        }
        // Отвергаем bidi-символы в тексте: иначе подпись верна, а UI рисует текст в другом порядке.
        for (ServerEntry e : list.entries()) {
            if (hasDirectionControls(e.name()) || hasDirectionControls(e.description())) {
                throw new ServerListException(Problem.FORMAT,
                        "в названии или описании сервера недопустимые знаки");
            }
        }
        long now = clock.instant().getEpochSecond();
        // expiresAt of 0 means the list never expires. A list is already rejected at its exact
        // expiry second.
        if (list.expiresAt() != 0 && now >= list.expiresAt()) {
            throw new ServerListException(Problem.EXPIRED, null);
        }
        long seen = readSeenSeq();
        // An equal seq is accepted, so fetching the same list again still succeeds.
        if (list.seq() < seen) {
            throw new ServerListException(Problem.ROLLBACK, "seq " + list.seq() + " < " + seen);
        }
        // The threshold file is written only when seq grows. If the write fails, the old threshold
        // stays in force.
        if (list.seq() > seen) {
            try {
                AtomicFiles.writeString(paths.serverListSeqFile(), Long.toString(list.seq()));
            } catch (IOException e) {
                // Не смогли запомнить — список всё равно проверен подписью. Следующий успех перезапишет.
            }
        }
        return list.entries();
    }

    /**
     * Истина, если в строке есть символ управления направлением текста (LRM/RLM, LRE..RLO,
     * LRI..PDI). Обычный пробел/не-ASCII текст сюда не попадает.
     */
    static boolean hasDirectionControls(String s) {
        // Compares UTF-16 chars. All listed controls lie in the BMP, so no surrogate pairs are
        // involved.
        return s != null && s.chars().anyMatch(c ->
                c == 0x200E || c == 0x200F                            // LRM / RLM
                        || (c >= 0x202A && c <= 0x202E)               // LRE RLE PDF LRO RLO
                        || (c >= 0x2066 && c <= 0x2069));             // LRI RLI FSI PDI
    }

    /** Принятый ранее порог {@code seq}; нечитаемое/отсутствующее/подозрительно большое — 0. */
    private long readSeenSeq() {
        try {
            // A decimal long fits in 20 characters, so a file of 64 bytes or more is treated as
            // absent. Absent, unreadable or negative values all give 0, and then any seq passes.
            if (!Files.isRegularFile(paths.serverListSeqFile())
                    || Files.size(paths.serverListSeqFile()) >= 64) return 0;
            return Math.max(0, Long.parseLong(
                    Files.readString(paths.serverListSeqFile(), StandardCharsets.UTF_8).strip()));
        } catch (IOException | NumberFormatException ignored) {
            return 0; // следующий принятый список перезапишет
        }
    }
}
