/*
 * Checks without writing anything that the game matches the stored copy of the accepted manifest.
 * The copy must exist, be within the size cap, parse, pass the signature check with the given key
 * and carry acceptedSeq. The first failing step returns one problem and stops. After that, each
 * manifest file is resolved under the instance folder with the SyncService helpers, so path rules
 * match the sync step. A mismatch inside config/ becomes a note, while any other mismatch or a
 * path outside the folder becomes a problem.
 */
package ru.dramevia.launcher.sync;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

import ru.dramevia.launcher.config.DataPaths;
import ru.dramevia.launcher.manifest.ClientManifest;
import ru.dramevia.launcher.manifest.ManifestCodec;
import ru.dramevia.launcher.manifest.ManifestFile;
import ru.dramevia.launcher.manifest.ManifestFormatException;
import ru.dramevia.launcher.manifest.ManifestVerifier;
import ru.dramevia.launcher.manifest.ObjectStore;

/**
 * Read-only проверка, что игра по ПРИНЯТОМУ (подписанному) манифесту реально стоит: файлы на месте и
 * совпадают с манифестом.
 *
 * <p>Правило: файл из config/, отличающийся от сборки = правка игрока (только заметка). Файл вне config/,
 * отличающийся или отсутствующий = проблема.
 *
 * <p>Возвращает ВСЕ причины отказа (не первую): пользователь видит полную картину одним сообщением.
 */
public final class InstalledVerifier {
    /** Верхняя граница размера сохранённой копии принятого манифеста. */
    private static final long MAX_COPY_BYTES = 1048576L;

    /** Исход проверки: пустой {@link #problems} — игра цела, можно стартовать. */
    public record Result(List<String> problems, List<String> notes) {
        /**
         * Notes never affect ok; only problems block a start.
         */
        public boolean ok() {
            return problems.isEmpty();
        }
    }

    private InstalledVerifier() {
    }

    public static Result verify(DataPaths paths, PublicKey key, long acceptedSeq) {
        List<String> problems = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        Path copy = paths.acceptedManifestFile();
        ClientManifest manifest;
        try {
            // The cap is 1,048,576 bytes (1 MiB); a larger copy is reported the same way as a
            // missing one.
            if (!Files.isRegularFile(copy) || Files.size(copy) > MAX_COPY_BYTES) {
                problems.add("нет сохранённой копии принятого манифеста (" + copy.getFileName()
                        + "): выполните sync");
                return new Result(problems, notes);
            }
            manifest = ManifestCodec.parse(Files.readString(copy, StandardCharsets.UTF_8));
        } catch (IOException | ManifestFormatException e) {
            problems.add("копия принятого манифеста не читается (" + e.getMessage()
                    + "): выполните sync");
            return new Result(problems, notes);
        }
        // Подмена или порча копии ломает подпись.
        if (!new ManifestVerifier(key).verify(manifest)) {
            problems.add("подпись сохранённой копии манифеста неверна (файл "
                    + copy.getFileName() + " изменён): выполните sync");
            return new Result(problems, notes);
        }
        // A validly signed but different build fails here, e.g. copy seq 41 against accepted seq
        // 42.
        if (manifest.seq() != acceptedSeq) {
            problems.add("сохранённая копия манифеста (seq " + manifest.seq()
                    + ") не соответствует принятой сборке (seq " + acceptedSeq + "): выполните sync");
            return new Result(problems, notes);
        }
        Path gameDir = paths.instanceDir();
        Path realBase;
        try {
            // toRealPath resolves symlinks and fails if the folder is missing, so the inside
            // checks compare against the real location.
            realBase = gameDir.toRealPath();
        } catch (IOException e) {
            problems.add("папка игры недоступна: " + e.getMessage());
            return new Result(problems, notes);
        }
        for (ManifestFile f : manifest.files()) {
            // Этот файл не проверяется.
            if (f.path().equalsIgnoreCase("config/dramevia_servers_client.json")) {
                continue;
            }
            boolean config = SyncService.isConfig(f.path());
            try {
                Path target = SyncService.resolveTarget(gameDir, f.path());
                // When the parent is outside the real game folder, this counts as a problem even
                // for a config/ file.
                boolean inside = SyncService.parentInside(target, realBase);
                if (inside && ObjectStore.matches(target, f)) {
                    continue;
                }
                if (config && inside) {
                    notes.add("конфиг " + f.path() + " отличается от сборки (изменён игроком)");
                } else {
                    problems.add(f.path() + (inside
                            ? ": файл отсутствует или изменён после синхронизации"
                            : ": папка назначения ведёт за пределы папки игры"));
                }
            } catch (IOException | IllegalArgumentException e) {
                // Errors are recorded per file and the loop goes on, so every failure reaches the
                // result.
                problems.add(f.path() + ": " + e.getMessage());
            }
        }
        return new Result(problems, notes);
    }
}
