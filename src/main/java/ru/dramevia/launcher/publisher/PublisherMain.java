/*
 * Turns a command-line argument list into one publishing or checking action and maps the outcome
 * to an exit code. run parses the arguments into PublisherArgs, picks a handler by command name,
 * and each handler pulls its options, calls a builder, signer or verifier, and prints a summary to
 * out. Warnings and failed checks go to err. Building and signing commands report failure only by
 * throwing PublisherException. Verify commands return 1 themselves when a check fails. The
 * injected Clock is the single source of "now" for both signing and expiry checks, so a caller
 * with a fixed clock gets repeatable results.
 */
package ru.dramevia.launcher.publisher;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PublicKey;
import java.time.Clock;
import java.time.Instant;
import java.util.List;

import ru.dramevia.launcher.manifest.ClientManifest;
import ru.dramevia.launcher.manifest.GameInfo;
import ru.dramevia.launcher.manifest.ManifestCodec;
import ru.dramevia.launcher.manifest.ManifestFormatException;
import ru.dramevia.launcher.manifest.ManifestPolicy;
import ru.dramevia.launcher.manifest.ManifestVerifier;
import ru.dramevia.launcher.manifest.ObjectStore;
import ru.dramevia.launcher.selfupdate.LauncherVersion;
import ru.dramevia.launcher.serverlist.ServerListCodec;
import ru.dramevia.launcher.serverlist.ServerListVerifier;
import ru.dramevia.launcher.serverlist.SignedServerList;

/**
 * Диспетчер команд инструмента Publisher.
 *
 * <h2>Команды</h2>
 * <pre>
 *   publish keygen        --out &lt;папка вне репозитория&gt; [--name alteria-release] [--force]
 *   publish sign-servers  --key &lt;файл.key&gt; --in &lt;servers-src.json&gt; --out &lt;servers.json&gt; [--seq N] [--ttl-days 30]
 *   publish build-bundle  --mods &lt;папка&gt; --config &lt;папка&gt; [--resourcepacks &lt;папка&gt;] [--agents &lt;папка&gt;]
 *                         --game-version 26.2 --fabric-loader 0.19.5 --fabric-api 0.161.0+26.2 [--java 25]
 *                         --out &lt;папка для /launcher/&gt; --key &lt;файл.key&gt; [--seq N] [--ttl-days 30]
 *   publish verify        --pub &lt;файл.pub | Base64&gt; --manifest &lt;manifest.json&gt; [--objects &lt;папка&gt;] [--min-seq N]
 *   publish verify-servers --pub &lt;файл.pub | Base64&gt; --in &lt;servers.json&gt; [--min-seq N]
 *   publish build-launcher-release --files &lt;папка&gt; --version &lt;v&gt; [--min-version &lt;v&gt;] [--min-starter N]
 *                         --out &lt;папка для /launcher/&gt; --key &lt;файл.key&gt; [--seq N] [--ttl-days 30]
 *   publish verify-release --pub &lt;файл.pub | Base64&gt; --release &lt;release.json&gt; [--files &lt;папка app&gt;] [--min-seq N]
 * </pre>
 *
 * Код возврата: {@code 0} — успех; {@code 1} — ошибка/проверка не прошла; {@code 2} — ошибка
 * использования. {@link #run} никогда не вызывает {@code System.exit} и не печатает стек.
 */
public final class PublisherMain {
    /** Срок подписи по умолчанию — 30 дней. */
    static final int DEFAULT_TTL_DAYS = 30;

    /**
     * Printed only after a usage error, below the error message and a blank line, never for
     * ordinary failures.
     */
    static final String USAGE = """
            Использование (публикатор Alteria, запускать только на компьютере владельца):
              publish keygen        --out <папка вне репозитория> [--name alteria-release] [--force]
              publish sign-servers  --key <файл.key> --in <servers-src.json> --out <servers.json> [--seq N] [--ttl-days 30]
              publish build-bundle  --mods <папка с jar> --config <папка с конфигами> [--resourcepacks <папка>] [--agents <папка с authlib-injector>]
                                    --game-version 26.2 --fabric-loader 0.19.5 --fabric-api 0.161.0+26.2 [--java 25]
                                    --out <папка для /launcher/> --key <файл.key> [--seq N] [--ttl-days 30]
              publish verify        --pub <файл.pub или Base64> --manifest <manifest.json> [--objects <папка objects>] [--min-seq N]
              publish verify-servers --pub <файл.pub или Base64> --in <servers.json> [--min-seq N]
              publish build-launcher-release --files <папка с jar лаунчера> --version X.Y.Z [--min-version X.Y.Z] [--min-starter 1]
                                    --out <папка для /launcher/> --key <файл.key> [--seq N] [--ttl-days 30]
              publish verify-release --pub <файл.pub или Base64> --release <release.json> [--files <папка app>] [--min-seq N]
            """;

    private PublisherMain() {
    }

    /** Запускает команду; результат сообщений пишет в консоль, код возврата описан в классе. */
    public static int run(List<String> argv) {
        // Binds the real UTC clock and console streams; the package-private overload below takes
        // them as parameters so a caller can fix the time and capture the output.
        return run(argv, Clock.systemUTC(), System.out, System.err);
    }

    /**
     * Exit codes come from two places: handlers return 0 or 1 directly, while PublisherException
     * subtypes are turned into codes by the catch blocks below. Exceptions of any other type are
     * not caught here and leave run unchanged.
     */
    static int run(List<String> argv, Clock clock, PrintStream out, PrintStream err) {
        try {
            // Argument parsing happens inside the try, so a malformed command line already ends in
            // the usage branch, which returns 2.
            PublisherArgs args = new PublisherArgs(argv);
            switch (args.command()) {
                // Commands that only produce files have no check result of their own: reaching the
                // return means the helper finished without throwing.
                case "keygen" -> {
                    keygen(args, out, err);
                    return 0;
                }
                case "sign-servers" -> {
                    signServers(args, clock, out);
                    return 0;
                }
                case "build-bundle" -> {
                    buildBundle(args, clock, out);
                    return 0;
                }
                case "verify" -> {
                    // Verify commands return their own code, because a failed check is an expected
                    // outcome reported as 1 rather than an exception.
                    return verify(args, clock, out, err);
                }
                case "verify-servers" -> {
                    return verifyServers(args, clock, out, err);
                }
                case "build-launcher-release" -> {
                    buildLauncherRelease(args, clock, out);
                    return 0;
                }
                case "verify-release" -> {
                    return verifyRelease(args, clock, out, err);
                }
                // An unrecognised command name is a usage error, so the user gets the usage text
                // and code 2 instead of code 1.
                default -> throw new PublisherException.Usage("Неизвестная команда: " + args.command());
            }
        } catch (PublisherException.Usage e) {
            // Usage errors get their own branch, which adds the full usage text and returns 2. All
            // other PublisherException failures print only the message and return 1.
            err.println("Ошибка: " + e.getMessage());
            err.println();
            err.println(USAGE);
            return 2;
        } catch (PublisherException e) {
            err.println("Ошибка: " + e.getMessage());
            return 1;
        }
    }

    private static void keygen(PublisherArgs args, PrintStream out, PrintStream err)
            throws PublisherException {
        // The key name defaults to "alteria-release", and the force flag is passed straight to
        // KeyFiles.generate.
        KeyFiles.Created created = KeyFiles.generate(
                args.path("out"), args.get("name", "alteria-release"), args.flag("force"));
        out.println("Закрытый ключ записан: " + created.keyFile());
        out.println("Открытый ключ записан: " + created.pubFile());
        out.println("Открытый ключ (Base64), его вшивают в лаунчер и в config/dramevia_servers_client.json:");
        out.println(created.publicBase64());
        // If the private key's permissions could not be restricted, only a warning is printed: the
        // command still returns 0.
        if (!created.ownerOnly()) {
            err.println("Внимание: права на файл закрытого ключа не удалось ограничить. "
                    + "Проверьте их вручную (доступ только вам).");
        }
        err.println("Сделайте зашифрованные копии файла .key в двух разных местах. "
                + "Файл .key никому не отправляйте и не выкладывайте.");
    }

    private static void signServers(PublisherArgs args, Clock clock, PrintStream out)
            throws PublisherException {
        // When --seq is absent, null is passed so the publisher decides the sequence number.
        // --ttl-days is limited to 1..365 with a default of 30, so the cast to int cannot
        // overflow.
        ServerListPublisher.Result r = ServerListPublisher.sign(
                args.path("key"),
                args.path("in"),
                args.path("out"),
                args.has("seq") ? args.number("seq", 0, 1, Long.MAX_VALUE) : null,
                (int) args.number("ttl-days", DEFAULT_TTL_DAYS, 1, 365),
                clock);
        out.println("Список серверов подписан: " + r.out());
        out.println("seq=" + r.seq()
                + ", серверов: " + r.servers()
                + ", действует до " + Instant.ofEpochSecond(r.expiresAt()));
        // The self-check runs only when a .pub file lies beside the key, so "not performed" is a
        // normal result, not an error.
        out.println(r.selfChecked()
                ? "Самопроверка подписи по .pub рядом с ключом: успешно."
                : "Самопроверка не выполнялась (нет файла .pub рядом с ключом).");
    }

    private static void buildBundle(PublisherArgs args, Clock clock, PrintStream out)
            throws PublisherException {
        GameInfo game;
        try {
            // GameInfo validates the version strings itself. --java defaults to 25 and must be
            // between 8 and 99.
            game = new GameInfo(
                    args.require("game-version"),
                    args.require("fabric-loader"),
                    args.require("fabric-api"),
                    (int) args.number("java", 25, 8, 99));
        } catch (IllegalArgumentException e) {
            // Битая версия — ошибка пользователя, а не внутренний сбой.
            throw new PublisherException("Версии игры: " + e.getMessage(), e);
        }
        // Resource packs and agents are optional paths; every other path is mandatory and fails
        // through args.path if it is missing.
        BundleBuilder.Options options = new BundleBuilder.Options(
                args.path("mods"),
                args.path("config"),
                args.optionalPath("resourcepacks"),
                args.optionalPath("agents"),
                args.path("out"),
                args.path("key"),
                game,
                (int) args.number("ttl-days", DEFAULT_TTL_DAYS, 1, 365),
                args.has("seq") ? args.number("seq", 0, 1, Long.MAX_VALUE) : null,
                clock);
        BundleBuilder.Result r = BundleBuilder.build(options);
        // Builder warnings are printed indented, before the summary; they do not stop the build or
        // change the exit code.
        for (String warning : r.warnings()) {
            out.println("  " + warning);
        }
        out.println("Манифест собран и подписан: " + r.manifestFile());
        out.println("seq=" + r.seq()
                + ", файлов: " + r.files() + ", " + r.totalSize() + " байт"
                + ", действует до " + Instant.ofEpochSecond(r.expiresAt()));
        // Objects already present in the output folder are counted as reused rather than written
        // again, so rebuilding into the same folder reports mostly reused objects.
        out.println("Объекты: новых " + r.newObjects() + ", уже были " + r.reusedObjects() + ".");
        out.println(r.selfChecked()
                ? "Самопроверка подписи по .pub рядом с ключом: успешно."
                : "Самопроверка не выполнялась (нет файла .pub рядом с ключом).");
        out.println("Выложите содержимое папки целиком в /launcher/ на сервере "
                + "(manifest.json и objects/).");
    }

    private static void buildLauncherRelease(PublisherArgs args, Clock clock, PrintStream out)
            throws PublisherException {
        // Both versions pass through version(), so a malformed value gives exit code 1 with a
        // format hint. If --min-version is omitted it is "0.0.0", which sets no minimum in
        // practice.
        LauncherVersion version = version(args.require("version"), "--version");
        LauncherVersion minVersion = version(args.get("min-version", "0.0.0"), "--min-version");
        LauncherReleasePublisher.Options options = new LauncherReleasePublisher.Options(
                args.path("files"),
                version,
                minVersion,
                (int) args.number("min-starter", 1, 1, 1000),
                args.path("out"),
                args.path("key"),
                (int) args.number("ttl-days", DEFAULT_TTL_DAYS, 1, 365),
                args.has("seq") ? args.number("seq", 0, 1, Long.MAX_VALUE) : null,
                clock);
        LauncherReleasePublisher.Result r = LauncherReleasePublisher.build(options);
        for (String warning : r.warnings()) {
            out.println("  " + warning);
        }
        out.println("Выпуск лаунчера " + r.version() + " подписан: " + r.releaseFile());
        out.println("seq=" + r.seq() + ", файлов: " + r.files() + ", "
                + r.totalSize() + " байт, действует до " + Instant.ofEpochSecond(r.expiresAt()));
        out.println(r.selfChecked()
                ? "Самопроверка подписи по .pub рядом с ключом: успешно."
                : "Самопроверка не выполнялась (нет файла .pub рядом с ключом).");
        // The printed upload order puts release.json after the app/<version>/ folder it lists, so
        // the release document never goes live before its files do.
        out.println("Выкладывайте на сервер так: сначала app/" + r.version()
                + "/ целиком, release.json последним (в /launcher/app/).");
    }

    /** Разбирает версию X.Y.Z из аргумента, превращая шум синтаксиса в понятную ошибку. */
    private static LauncherVersion version(String text, String name) throws PublisherException {
        try {
            // Surrounding whitespace is removed before parsing, so " 1.2.3 " is accepted as 1.2.3.
            return LauncherVersion.parse(text.strip());
        } catch (IllegalArgumentException e) {
            throw new PublisherException("Параметр " + name + " должен быть вида X.Y.Z: " + e.getMessage());
        }
    }

    /** Код 0 — подпись и (если есть {@code --files}) все файлы в порядке. */
    private static int verifyRelease(PublisherArgs args, Clock clock, PrintStream out, PrintStream err)
            throws PublisherException {
        // Per the usage text, --pub may name a .pub file or hold the Base64 key itself;
        // KeyFiles.readPublic handles both forms.
        PublicKey pub = KeyFiles.readPublic(args.require("pub"));
        Path releaseFile = SafeFiles.requireFile(args.path("release"), "--release");
        // With no --files, appDir stays null and only the signature, sequence and expiry of the
        // release are checked.
        Path appDir = args.has("files") ? SafeFiles.requireDirectory(args.path("files"), "--files") : null;
        LauncherReleasePublisher.Verified v = LauncherReleasePublisher.verify(
                pub, releaseFile, appDir, args.number("min-seq", 0, 0, Long.MAX_VALUE), clock);
        // Every problem is printed before returning 1, so a single run lists all mismatches
        // instead of stopping at the first one.
        if (!v.problems().isEmpty()) {
            for (String problem : v.problems()) {
                err.println("ПРОВАЛ: " + problem);
            }
            return 1;
        }
        out.println("Подпись верна, версия " + v.release().version() + ", seq=" + v.release().seq()
                + ", минимальная версия " + v.release().minVersion()
                + ", файлов: " + v.release().files().size() + ", срок годности в порядке.");
        // The file-match line appears only when files were actually compared.
        if (appDir != null) {
            out.println("Все файлы на месте, размеры и SHA-256 совпадают.");
        }
        return 0;
    }

    /** Код 0 — подпись и (если задано) все объекты в порядке. */
    private static int verify(PublisherArgs args, Clock clock, PrintStream out, PrintStream err)
            throws PublisherException {
        PublicKey pub = KeyFiles.readPublic(args.require("pub"));
        Path manifestFile = SafeFiles.requireFile(args.path("manifest"), "--manifest");
        long minSeq = args.number("min-seq", 0, 0, Long.MAX_VALUE);

        ClientManifest manifest;
        try {
            // A parse error counts as a failed check (FAIL message, code 1); an I/O error becomes
            // a PublisherException, which also ends in code 1 but through run's generic handler.
            manifest = ManifestCodec.parse(Files.readString(manifestFile, StandardCharsets.UTF_8));
        } catch (ManifestFormatException e) {
            err.println("ПРОВАЛ: манифест не разобран: " + e.getMessage());
            return 1;
        } catch (IOException e) {
            throw new PublisherException(
                    "Не удалось прочитать " + manifestFile + ": " + e.getMessage(), e);
        }

        // ManifestPolicy decides signature, rollback and expiry together, using the clock's
        // current epoch second. Any verdict other than ACCEPTED is reported through describe and
        // returns 1.
        ManifestPolicy.Verdict verdict = ManifestPolicy.evaluate(
                manifest, new ManifestVerifier(pub), minSeq, clock.instant().getEpochSecond());
        if (verdict != ManifestPolicy.Verdict.ACCEPTED) {
            err.println("ПРОВАЛ: " + describe(verdict));
            return 1;
        }
        out.println("Подпись верна, seq=" + manifest.seq()
                + ", файлов: " + manifest.files().size()
                + ", срок годности в порядке.");

        // Objects are compared only after the manifest is accepted, so sizes and hashes are
        // checked against a signed list, not an unverified one.
        if (args.has("objects")) {
            Path objects = SafeFiles.requireDirectory(args.path("objects"), "--objects");
            // Each problem is printed with its path before returning 1; the success line appears
            // only when the list is empty.
            List<ObjectStore.Problem> problems = ObjectStore.verifyObjects(manifest, objects);
            if (!problems.isEmpty()) {
                for (ObjectStore.Problem problem : problems) {
                    err.println("ПРОВАЛ: " + problem.path() + ": " + problem.message());
                }
                return 1;
            }
            out.println("Все объекты на месте, размеры и SHA-256 совпадают.");
        }
        return 0;
    }

    /** Код 0 — подпись подлинная, seq не ниже минимального и срок не истёк. */
    private static int verifyServers(PublisherArgs args, Clock clock, PrintStream out, PrintStream err)
            throws PublisherException {
        PublicKey pub = KeyFiles.readPublic(args.require("pub"));
        Path file = SafeFiles.requireFile(args.path("in"), "--in");
        long minSeq = args.number("min-seq", 0, 0, Long.MAX_VALUE);

        SignedServerList list;
        try {
            // Same error split as in verify: a format error is a failed check, while a read error
            // is a PublisherException.
            list = ServerListCodec.parse(Files.readString(file, StandardCharsets.UTF_8));
        } catch (ManifestFormatException e) {
            err.println("ПРОВАЛ: список не разобран: " + e.getMessage());
            return 1;
        } catch (IOException e) {
            throw new PublisherException("Не удалось прочитать " + file + ": " + e.getMessage(), e);
        }

        // Подпись сначала: всё остальное (seq, срок) имеет смысл только у подлинного документа.
        if (!new ServerListVerifier(pub).verify(list)) {
            // Verdict texts are reused from the manifest policy, so server-list failures read the
            // same as manifest failures.
            err.println("ПРОВАЛ: " + describe(ManifestPolicy.Verdict.BAD_SIGNATURE));
            return 1;
        }
        // Only a strictly smaller seq is a rollback: with --min-seq 5, seq 5 passes and seq 4
        // fails.
        if (list.seq() < minSeq) {
            err.println("ПРОВАЛ: " + describe(ManifestPolicy.Verdict.ROLLBACK));
            return 1;
        }
        // Here expiresAt 0 skips the expiry check instead of being rejected. Otherwise the list
        // counts as expired from the expiry second on: with expiresAt 1000, a current time of 1000
        // already fails.
        if (list.expiresAt() != 0 && clock.instant().getEpochSecond() >= list.expiresAt()) {
            err.println("ПРОВАЛ: " + describe(ManifestPolicy.Verdict.EXPIRED));
            return 1;
        }
        out.println("Подпись верна, seq=" + list.seq()
                + ", серверов: " + list.entries().size()
                + ", срок годности в порядке.");
        return 0;
    }

    /**
     * A switch expression over the enum with no default branch, so adding a Verdict constant will
     * not compile until it gets a message here.
     */
    private static String describe(ManifestPolicy.Verdict verdict) {
        return switch (verdict) {
            case ACCEPTED -> "принят";
            case BAD_SIGNATURE -> "подпись неверна (или документ изменён, или ключ другой)";
            case ROLLBACK -> "seq меньше известного (откат)";
            case NO_EXPIRY -> "срок годности не задан (expiresAt = 0 не принимается)";
            case EXPIRED -> "срок годности истёк";
        };
    }
}
