/*
 * Removes the login key from a game's logs, crash reports, launch arguments and HotSpot crash logs
 * by rewriting each file that contains it, with every occurrence replaced by the mask. scrub first
 * gathers candidates with collect from several folders, rejecting links and anything whose real
 * path is outside the base folder, and capping each folder at maxFiles. Each file then goes
 * through processWithRetries and processOnce: a search-only pass, a copy pass into a sibling temp
 * file, a check pass on that copy, and a move over the original. One time budget, checked through
 * Deadline, stops both the file loop and the byte reads. Problems with files in the shared temp
 * folder go to notes, and all other problems go to failures.
 */
package ru.dramevia.launcher.game;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import ru.dramevia.launcher.state.AtomicFiles;
import ru.dramevia.launcher.sync.Sleeper;

/**
 * Заменяет ключ входа в журналах и отчётах об ошибках игры на {@link #MASK}.
 */
public final class LogScrubber {
  /**
   * Each full occurrence of the key is replaced by these three ASCII characters, so the rewritten
   * file usually changes length.
   */
  public static final String MASK = "***";
  /**
   * scrub rejects a null key or a shorter one before reading any file.
   */
  public static final int MIN_TOKEN_LENGTH = 8;

  /**
   * Leftover temp copies are deleted only once they are older than five minutes, so younger ones
   * are left in place.
   */
  private static final long STALE_TMP_MILLIS = 5 * 60 * 1000L;
  /**
   * In the shared temp folder, only crash logs modified within the last 24 hours become
   * candidates.
   */
  private static final long TEMP_DIR_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000L;

  /**
   * The index in this list is the sort priority: latest.log gets 0, debug.log 1,
   * launcher-stdout.log 2, and every other name gets 3, so these files sort first and survive the
   * maxFiles cap.
   */
  private static final List<String> FIRST =
      List.of("latest.log", "debug.log", "launcher-stdout.log");

  /**
   * Bytes requested per read; the Replacer buffer is this size plus the key length minus one.
   */
  private static final int CHUNK = 64 * 1024;

  /** Лимиты одного запуска очистки. */
  public record Limits(
      long maxPlainBytes,
      long maxGzBytes,
      long maxExpandedBytes,
      int attempts,
      long pauseMillis,
      int maxFiles,
      long budgetMillis) {
    /**
     * Same limits with the time budget fixed at 60 000 ms.
     */
    public Limits(
        long maxPlainBytes,
        long maxGzBytes,
        long maxExpandedBytes,
        int attempts,
        long pauseMillis,
        int maxFiles) {
      this(
          maxPlainBytes,
          maxGzBytes,
          maxExpandedBytes,
          attempts,
          pauseMillis,
          maxFiles,
          60_000L);
    }

    /**
     * 2L << 30 is 2 GiB for plain files and for decompressed data, and 256L << 20 is 256 MiB for
     * .gz files. The other values are 5 attempts, a 300 ms pause, 1000 files per folder and a 60 s
     * budget.
     */
    public static Limits defaults() {
      return new Limits(
          2L << 30, 256L << 20, 2L << 30, 5, 300, 1000, 60_000L);
    }
  }

  /** failures — проблемы в своих файлах, notes — чужие или информационные. */
  public record Result(int scanned, int cleaned, List<String> failures, List<String> notes) {
    /**
     * Notes do not count here, so a run that only added notes is still clean.
     */
    public boolean clean() {
      return failures.isEmpty();
    }
  }

  /** Неудача одного файла: понятная человеку причина. */
  private static class Refused extends IOException {
    /**
     * Its message is appended after the file name in the report, instead of the text produced by
     * reason.
     */
    Refused(String message) {
      super(message);
    }
  }

  /** Файл или распакованные данные превысили лимит размера. */
  private static final class TooLarge extends Refused {
    TooLarge(String message) {
      super(message);
    }
  }

  /**
   * Subclass of Refused, so scrub has to catch it first: it ends the whole loop instead of being
   * reported for one file.
   */
  private static final class BudgetExceeded extends Refused {
    BudgetExceeded() {
      super("время очистки истекло");
    }
  }

  /** Перенос готовой копии на место исходника. */
  @FunctionalInterface
  interface Mover {
    /**
     * Defaults to AtomicFiles::move; the package-private constructors let a caller supply a
     * different one.
     */
    void move(Path source, Path target) throws IOException;
  }

  /** Истёк ли бюджет времени. */
  @FunctionalInterface
  private interface Deadline {
    /**
     * Built once per scrub call and shared by the file loop and by every Replacer.
     */
    boolean expired();
  }

  /**
   * Written in place of each match.
   */
  private static final byte[] MASK_BYTES = MASK.getBytes(StandardCharsets.US_ASCII);

  private final Limits limits;
  private final Sleeper sleeper;
  private final Mover mover;
  private final Path tempDir;
  /**
   * Only differences between its readings are used, so the origin of the clock does not matter.
   */
  private final java.util.function.LongSupplier nanos;

  /**
   * Uses the java.io.tmpdir property as the crash-log folder, or "." when that property is
   * missing.
   */
  public LogScrubber(Limits limits, Sleeper sleeper) {
    this(
        limits,
        sleeper,
        AtomicFiles::move,
        Path.of(System.getProperty("java.io.tmpdir", ".")),
        System::nanoTime);
  }

  /** Со своим переносчиком и без поиска во временной папке. */
  LogScrubber(Limits limits, Sleeper sleeper, Mover mover) {
    // A null tempDir makes scrub skip the shared temp folder entirely.
    this(limits, sleeper, mover, null, System::nanoTime);
  }

  /**
   * @param tempDir где искать журналы аварий HotSpot; {@code null} — не искать.
   * @param nanos таймер для бюджета времени.
   */
  LogScrubber(
      Limits limits,
      Sleeper sleeper,
      Mover mover,
      Path tempDir,
      java.util.function.LongSupplier nanos) {
    this.limits = limits;
    this.sleeper = sleeper;
    this.mover = mover;
    this.tempDir = tempDir;
    this.nanos = nanos;
  }

  /** Файл-кандидат. foreign — лежит в общей временной папке. */
  private record Candidate(Path path, boolean foreign) {}

  /**
   * @param token ключ входа; {@code null} или короче {@link #MIN_TOKEN_LENGTH} — журналы не
   *     просматриваются.
   */
  public Result scrub(Path gameRoot, Path instanceDir, String token) {
    List<String> failures = new ArrayList<>();
    List<String> notes = new ArrayList<>();
    // Returns at once with one failure and zero scanned and cleaned files.
    if (token == null || token.length() < MIN_TOKEN_LENGTH) {
      failures.add(
          "ключ входа слишком короткий для безопасной замены, журналы не просматривались");
      return new Result(0, 0, failures, notes);
    }
    // A missing game folder is not an error: the result is empty and has no failures.
    if (!Files.isDirectory(gameRoot)) {
      return new Result(0, 0, failures, notes);
    }

    // Matching is byte by byte against the UTF-8 encoding of the key.
    byte[] needle = token.getBytes(StandardCharsets.UTF_8);
    long startNanos = nanos.getAsLong();
    // A negative budget is clamped to 0, which makes the deadline expire at its first check.
    // Example: 60 000 ms becomes 60 000 000 000 ns.
    long budgetNanos = Math.max(0, limits.budgetMillis()) * 1_000_000L;
    Deadline deadline = () -> nanos.getAsLong() - startNanos >= budgetNanos;
    Path realBase;
    try {
      // Реальная папка: ею проверяем, что найденный файл не уводит за её пределы через ссылку.
      realBase = gameRoot.toRealPath();
    } catch (IOException e) {
      failures.add("папка игры недоступна");
      return new Result(0, 0, failures, notes);
    }

    // Insertion order keeps the per-folder sort order. A path gathered twice with the same foreign
    // flag, for example when instanceDir is gameRoot, is kept only once.
    Set<Candidate> files = new LinkedHashSet<>();
    collect(
        instanceDir.resolve("logs"),
        realBase,
        false,
        null,
        failures,
        notes,
        files,
        n -> n.endsWith(".log") || n.endsWith(".log.gz"));
    collect(
        instanceDir.resolve("crash-reports"),
        realBase,
        false,
        null,
        failures,
        notes,
        files,
        n -> n.endsWith(".txt"));
    // Files.list is not recursive, so only crash logs directly inside the instance folder are
    // taken.
    collect(instanceDir, realBase, false, null, failures, notes, files, LogScrubber::isHsErr);
    // hs_err и launch.args в корне папки игры.
    collect(
        gameRoot,
        realBase,
        false,
        null,
        failures,
        notes,
        files,
        n -> isHsErr(n) || n.equals("launch.args"));
    if (tempDir != null) {
      // Общая временная папка: только свежие hs_err, без вложенных папок.
      try {
        // The temp folder is its own base and is marked foreign, so its problems become notes.
        collect(
            tempDir,
            tempDir.toRealPath(),
            true,
            System.currentTimeMillis() - TEMP_DIR_MAX_AGE_MILLIS,
            failures,
            notes,
            files,
            LogScrubber::isHsErr);
      } catch (IOException ignored) {
        // Временная папка недоступна — пропускаем молча.
      }
    }
    // Dump files are only counted and reported, never read.
    noteDumps(instanceDir, notes);

    int scanned = 0;
    int cleaned = 0;
    List<Candidate> order = new ArrayList<>(files);
    for (int i = 0; i < order.size(); i++) {
      Candidate c = order.get(i);
      Path file = c.path();
      String name = file.getFileName().toString();
      // Checked before each file, so the message lists the current file and every file after it.
      if (deadline.expired()) {
        failures.add(budgetMessage(order.subList(i, order.size())));
        break;
      }
      try {
        // A file counts as scanned even if it then fails or turns out to be too large.
        scanned++;
        if (processWithRetries(file, needle, deadline, notes) == Outcome.CLEANED) {
          cleaned++;
        }
      } catch (BudgetExceeded e) {
        failures.add(budgetMessage(order.subList(i, order.size())));
        break;
      } catch (Refused e) {
        report(c, name + ": " + e.getMessage(), failures, notes);
      } catch (IOException e) {
        report(c, name + ": " + reason(e), failures, notes);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        failures.add(name + ": операция прервана");
        break;
      }
    }
    return new Result(scanned, cleaned, failures, notes);
  }

  /** Журнал аварии HotSpot JVM (hs_err_pid*.log). */
  private static boolean isHsErr(String lowerName) {
    // Expects a lower-cased name, which collect provides.
    return lowerName.startsWith("hs_err_pid") && lowerName.endsWith(".log");
  }

  /** Сообщение об истёкшем бюджете: первые пять непросмотренных файлов и число остальных. */
  private String budgetMessage(List<Candidate> rest) {
    // Example: with 8 files left, five names are listed, followed by "and 3 more". The seconds
    // come from integer division, so 1500 ms shows as 1.
    int shown = Math.min(5, rest.size());
    StringBuilder sb =
        new StringBuilder(
            "время очистки (" + (limits.budgetMillis() / 1000) + " с) истекло, не просмотрены: ");
    for (int i = 0; i < shown; i++) {
      sb.append(i == 0 ? "" : ", ").append(rest.get(i).path().getFileName());
    }
    if (rest.size() > shown) {
      sb.append(" и ещё ").append(rest.size() - shown);
    }
    return sb.toString();
  }

  /** Проблема чужого файла уходит в примечания, своего — в ошибки. */
  private static void report(Candidate c, String text, List<String> failures, List<String> notes) {
    // Foreign problems get a prefix saying that a file in the temp folder was not checked.
    addProblem(
        c.foreign(),
        c.foreign() ? "чужой файл во временной папке не просмотрен: " + text : text,
        failures,
        notes);
  }

  /**
   * Routes a problem to notes when foreign is true, and to failures otherwise.
   */
  private static void addProblem(
      boolean foreign, String text, List<String> failures, List<String> notes) {
    (foreign ? notes : failures).add(text);
  }

  /** Дампы памяти не очищаются, поэтому о них только предупреждаем. */
  private static void noteDumps(Path instanceDir, List<String> notes) {
    // A linked instance folder is not followed, so no warning is given for it.
    if (!Files.isDirectory(instanceDir, LinkOption.NOFOLLOW_LINKS)) {
      return;
    }
    try (Stream<Path> s = Files.list(instanceDir)) {
      long dumps =
          s.filter(
                  p -> {
                    String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
                    return n.endsWith(".mdmp") || n.endsWith(".dmp") || n.endsWith(".hprof");
                  })
              .count();
      if (dumps > 0) {
        notes.add(
            "в папке игры есть файлы дампа памяти ("
                + dumps
                + "): они не очищаются и могут содержать ключ входа, не отправляйте их");
      }
    } catch (IOException ignored) {
      // Папка не читается — без предупреждения.
    }
  }

  /** Кандидат с рангом для очереди. */
  private record Item(Path path, int priority, long modified) {}

  /**
   * Lists one folder without recursing and adds accepted, sorted and capped candidates to out, all
   * carrying the same foreign flag.
   */
  private void collect(
      Path dir,
      Path realBase,
      boolean foreign,
      Long minModified,
      List<String> failures,
      List<String> notes,
      Set<Candidate> out,
      Predicate<String> accept) {
    // Existence is tested without following links, so a broken link still reaches the link check
    // below and is reported there.
    if (!Files.exists(dir, LinkOption.NOFOLLOW_LINKS)) {
      return;
    }
    String shown = dir.getFileName() == null ? dir.toString() : dir.getFileName().toString();
    // Папка-ссылка и папка за пределами realBase не просматриваются.
    try {
      if (Files.isSymbolicLink(dir)) {
        addProblem(
            foreign, "папка " + shown + ": это ссылка, не просматривалась", failures, notes);
        return;
      }
      // toRealPath also resolves links in parent folders, which catches a folder that leaves the
      // base through a linked parent.
      if (!dir.toRealPath().startsWith(realBase)) {
        addProblem(
            foreign,
            "папка " + shown + ": ведёт за пределы папки игры (ссылка), не просматривалась",
            failures,
            notes);
        return;
      }
    } catch (IOException e) {
      addProblem(
          foreign, "папка " + shown + ": недоступна (" + reason(e) + ")", failures, notes);
      return;
    }
    List<Item> items = new ArrayList<>();
    // Taken once and used to judge the age of every leftover temp copy in this folder.
    long now = System.currentTimeMillis();
    try (Stream<Path> s = Files.list(dir)) {
      for (Path p : (Iterable<Path>) s::iterator) {
        String name = p.getFileName().toString();
        String lower = name.toLowerCase(Locale.ROOT);
        // Temp copies are swept, never scanned, whatever the accept filter says.
        if (lower.contains(".scrub-") && lower.endsWith(".tmp")) {
          sweepStaleTemp(p, now);
          continue;
        }
        if (!accept.test(lower)) {
          continue;
        }
        try {
          BasicFileAttributes attributes =
              Files.readAttributes(p, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
          long modified = attributes.lastModifiedTime().toMillis();
          // The age filter runs before the link check, so old links in the temp folder are skipped
          // without any report.
          if (minModified != null && modified < minModified) {
            continue;
          }
          if (attributes.isSymbolicLink() || attributes.isOther()) {
            addProblem(
                foreign, name + ": ссылка или особый файл, не просматривался", failures, notes);
            continue;
          }
          // Directories are skipped without a report.
          if (!attributes.isRegularFile()) {
            continue;
          }
          if (!p.toRealPath().startsWith(realBase)) {
            addProblem(
                foreign,
                name + ": ведёт за пределы папки игры, не просматривался",
                failures,
                notes);
            continue;
          }
          // Example: debug.log gets priority 1, and server.log gets 3, the size of the list.
          items.add(
              new Item(
                  p,
                  FIRST.contains(lower) ? FIRST.indexOf(lower) : FIRST.size(),
                  modified));
        } catch (IOException e) {
          addProblem(foreign, name + ": недоступен (" + reason(e) + ")", failures, notes);
        }
      }
    } catch (IOException e) {
      addProblem(foreign, "папка " + shown + ": не читается (" + reason(e) + ")", failures, notes);
      return;
    }
    // Lowest priority first, then newest first, then by name so that ties have a fixed order.
    items.sort(
        Comparator.comparingInt(Item::priority)
            .thenComparingLong(item -> -item.modified())
            .thenComparing(item -> item.path().getFileName().toString()));
    // Example: with maxFiles 1000 and 1003 items, the last three in sort order are dropped and
    // named in one problem.
    if (items.size() > limits.maxFiles()) {
      // Сверх лимита остаются первоочередные и самые свежие файлы.
      List<Item> skipped = items.subList(limits.maxFiles(), items.size());
      StringBuilder names = new StringBuilder();
      for (int i = 0; i < Math.min(5, skipped.size()); i++) {
        names.append(i == 0 ? "" : ", ").append(skipped.get(i).path().getFileName());
      }
      addProblem(
          foreign,
          "папка "
              + shown
              + ": слишком много файлов ("
              + items.size()
              + "), не просмотрены самые старые: "
              + names
              + (skipped.size() > 5 ? " и ещё " + (skipped.size() - 5) : ""),
          failures,
          notes);
      items = items.subList(0, limits.maxFiles());
    }
    for (Item i : items) {
      out.add(new Candidate(i.path(), foreign));
    }
  }

  /** Удаляет старые временные копии, оставшиеся от прерванной очистки. */
  private static void sweepStaleTemp(Path tmp, long now) {
    // Only regular files older than STALE_TMP_MILLIS are deleted; a link with a matching name is
    // left alone.
    try {
      if (Files.isRegularFile(tmp, LinkOption.NOFOLLOW_LINKS)
          && now - Files.getLastModifiedTime(tmp, LinkOption.NOFOLLOW_LINKS).toMillis()
              > STALE_TMP_MILLIS) {
        Files.deleteIfExists(tmp);
      }
    } catch (IOException ignored) {
      // Не удалился — попробуем при следующей очистке.
    }
  }

  private enum Outcome {
    UNTOUCHED,
    CLEANED
  }

  /**
   * Retries only on busy errors. There is always at least one try, even when attempts is 0 or
   * less, and there is no pause after the last try. Example: 5 attempts with a 300 ms pause sleep
   * at most four times, 1200 ms in all. Refused is not a FileSystemException, so TooLarge and
   * BudgetExceeded pass through at once.
   */
  private Outcome processWithRetries(Path file, byte[] needle, Deadline deadline, List<String> notes)
      throws IOException, InterruptedException {
    IOException last = null;
    int attempt = 1;
    while (attempt <= Math.max(1, limits.attempts())) {
      try {
        return processOnce(file, needle, deadline, notes);
      } catch (NoSuchFileException e) {
        // Файл исчез — очищать нечего.
        return Outcome.UNTOUCHED;
      } catch (IOException e) {
        if (!isBusy(e)) {
          throw e;
        }
        last = e;
        if (attempt < limits.attempts()) {
          sleeper.sleep(limits.pauseMillis());
        }
      }
      attempt++;
    }
    // This is reached only after every try failed with a busy error, so last is never null here.
    throw last;
  }

  /** Ошибка файловой системы, кроме отсутствия файла, считается временной занятостью. */
  private static boolean isBusy(IOException e) {
    // AccessDeniedException is a FileSystemException, so a locked file is retried as well.
    return e instanceof FileSystemException && !(e instanceof NoSuchFileException);
  }

  /**
   * Returns CLEANED only when the key was found. A damaged .gz can still be rewritten to its
   * readable part and then return UNTOUCHED.
   */
  private Outcome processOnce(Path file, byte[] needle, Deadline deadline, List<String> notes)
      throws IOException {
    String name = file.getFileName().toString();
    boolean gz = name.toLowerCase(Locale.ROOT).endsWith(".gz");
    long size = Files.size(file);
    // For .gz files this is the compressed size on disk. The reported MiB are rounded down by the
    // shift.
    if (gz ? size > limits.maxGzBytes() : size > limits.maxPlainBytes()) {
      throw new TooLarge("файл слишком велик (" + (size >> 20) + " МиБ), не просматривался");
    }
    // Read before any rewrite so that it can be restored on the archive.
    FileTime modified = Files.getLastModifiedTime(file, LinkOption.NOFOLLOW_LINKS);

    if (gz && !looksLikeGzip(file)) {
      // Имя .gz без gzip-заголовка: читаем как обычный файл.
      gz = false;
      notes.add(name + ": это не gzip, просмотрен как обычный файл");
    }
    // Plain files are allowed one extra chunk over maxPlainBytes. For gzip files the limit applies
    // to decompressed bytes.
    long maxIn = gz ? limits.maxExpandedBytes() : limits.maxPlainBytes() + CHUNK;

    // Сначала только ищем: без ключа копию писать не нужно.
    Replacer scan = new Replacer(needle, maxIn, deadline, true);
    boolean damaged = false;
    try (InputStream in = open(file, gz)) {
      scan.run(in, null);
    } catch (java.util.zip.ZipException | EOFException e) {
      // Повреждённый .gz: дальше очищается читаемая часть.
      if (!gz) {
        throw e;
      }
      // A damaged archive is rewritten even if no key was found, so that its readable part
      // replaces it.
      damaged = true;
    }
    if (scan.count == 0 && !damaged) {
      return Outcome.UNTOUCHED;
    }

    // The copy sits next to the original, so the move stays on the same file system. Its name
    // matches the pattern that collect sweeps, and CREATE_NEW fails instead of overwriting an
    // existing file.
    Path tmp =
        file.resolveSibling(name + ".scrub-" + UUID.randomUUID().toString().substring(0, 8) + ".tmp");
    boolean truncated = false;
    try {
      Replacer copy = new Replacer(needle, maxIn, deadline, false);
      try (InputStream in = open(file, gz);
          OutputStream raw =
              new BufferedOutputStream(
                  Files.newOutputStream(
                      tmp, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE));
          OutputStream out = gz ? new GZIPOutputStream(raw) : raw) {
        try {
          copy.run(in, out);
        } catch (java.util.zip.ZipException | EOFException e) {
          if (!gz) {
            throw e;
          }
          // Дописываем оставшийся в буфере хвост прочитанного.
          copy.flushTail(out);
          truncated = true;
        }
      }
      // Проверяем записанную копию: ключа в ней быть не должно.
      try (InputStream chk = open(tmp, gz)) {
        Replacer verify = new Replacer(needle, Long.MAX_VALUE, deadline, true);
        verify.run(chk, null);
        if (verify.count > 0) {
          throw new Refused("проверка очищенной копии не прошла, файл не заменён");
        }
      }
      if (gz) {
        // Архиву возвращаем исходное время изменения.
        Files.setLastModifiedTime(tmp, modified);
      }
      mover.move(tmp, file);
    } catch (java.util.zip.ZipException | EOFException e) {
      // Zip or EOF errors here come from opening or reading in the copy and check passes. If the
      // search pass found no key, the file is left as it is with a note; otherwise the error goes
      // to the caller and reason reports it as a damaged archive.
      if (gz && scan.count == 0) {
        // Архив не читается, а ключ в нём не найден.
        notes.add(name + ": архив не читается, пропущен");
        return Outcome.UNTOUCHED;
      }
      throw e;
    } finally {
      // Временная копия больше не нужна.
      try {
        // After a successful move the copy is normally gone already, so deleteIfExists tolerates
        // its absence.
        Files.deleteIfExists(tmp);
      } catch (IOException ignored) {
        // Уберётся при следующей очистке.
      }
    }
    if (truncated || damaged) {
      notes.add(name + ": архив был повреждён, оставлена только читаемая часть");
    }
    return scan.count > 0 ? Outcome.CLEANED : Outcome.UNTOUCHED;
  }

  /** Есть ли в начале файла заголовок gzip ({@code 1f 8b}). */
  private static boolean looksLikeGzip(Path file) throws IOException {
    try (InputStream in = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
      // An empty or one-byte file reads -1 and is treated as not gzip.
      return in.read() == 0x1f && in.read() == 0x8b;
    }
  }

  /** Открывает файл, распаковывая его если он заявлен как .gz. */
  private static InputStream open(Path file, boolean gz) throws IOException {
    // Opened without following links, so a file swapped for a link after collect is not read
    // through it.
    InputStream raw = new BufferedInputStream(Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS));
    if (!gz) {
      return raw;
    }
    try {
      return new GZIPInputStream(raw);
    } catch (IOException | RuntimeException e) {
      // Without this close, a bad gzip header would leave the file handle open.
      raw.close();
      throw e;
    }
  }

  /** Потоково ищет и заменяет ключ, оставляя между чтениями хвост короче ключа. */
  private static final class Replacer {
    /**
     * The key bytes; must be at least one byte long, since indexOf reads needle[0].
     */
    private final byte[] needle;
    private final long maxIn;
    private final Deadline deadline;
    private final boolean stopAtFirst;
    /**
     * Sized so that a full chunk fits after the kept tail, which is at most the key length minus
     * one.
     */
    private final byte[] buf;
    /**
     * Bytes held in buf that are neither written nor dropped yet; between reads they are the kept
     * tail.
     */
    private int have;
    /**
     * Number of matches found; with stopAtFirst it never goes above 1.
     */
    long count;

    Replacer(byte[] needle, long maxIn, Deadline deadline, boolean stopAtFirst) {
      this.needle = needle;
      this.maxIn = maxIn;
      this.deadline = deadline;
      this.stopAtFirst = stopAtFirst;
      this.buf = new byte[CHUNK + needle.length - 1];
    }

    /**
     * @param out куда писать очищенное; {@code null} — только поиск.
     */
    void run(InputStream in, OutputStream out) throws IOException {
      // A match can begin at most this many bytes before the end of the data read so far, so this
      // many bytes are held back for the next read.
      int keep = needle.length - 1;
      long total = 0;
      while (true) {
        // A null deadline, as used by the static copy, never expires.
        if (deadline != null && deadline.expired()) {
          throw new BudgetExceeded();
        }
        // have is never above keep here, so each read can ask for at least CHUNK bytes.
        int n = in.read(buf, have, buf.length - have);
        if (n < 0) {
          flushTail(out);
          return;
        }
        total += n;
        // For gzip input this counts decompressed bytes, which limits expansion.
        if (total > maxIn) {
          throw new TooLarge("слишком много данных, не просматривался до конца");
        }
        have += n;
        int written = 0;
        int pos = 0;
        while (true) {
          // Searching resumes right after the previous match, so matches never overlap.
          int idx = indexOf(buf, have, needle, pos);
          if (idx < 0) {
            // Всё до хвостового окна можно записать: начала ключа там уже нет.
            int safeEnd = Math.max(written, have - keep);
            if (out != null) {
              out.write(buf, written, safeEnd - written);
            }
            System.arraycopy(buf, safeEnd, buf, 0, have - safeEnd);
            have -= safeEnd;
            break;
          }
          count++;
          if (stopAtFirst) {
            // Returns with the buffer half used, so an instance is not run again after this.
            return;
          }
          if (out != null) {
            out.write(buf, written, idx - written);
            out.write(MASK_BYTES);
          }
          pos = idx + needle.length;
          written = pos;
        }
      }
    }

    /**
     * Writes whatever is still held, which happens at end of input or after a broken gzip read,
     * and leaves the buffer empty for null output too.
     */
    void flushTail(OutputStream out) throws IOException {
      if (out != null && have > 0) {
        out.write(buf, 0, have);
      }
      have = 0;
    }
  }

  /** Копирует поток с заменой ключа на {@link #MASK}; возвращает число найденных вхождений. */
  static long copy(InputStream in, OutputStream out, byte[] needle, long maxIn, boolean stopAtFirst)
      throws IOException {
    // Runs without a deadline, so only maxIn and the end of input stop it.
    Replacer r = new Replacer(needle, maxIn, null, stopAtFirst);
    r.run(in, out);
    return r.count;
  }

  private static int indexOf(byte[] hay, int len, byte[] needle, int from) {
    // When len is shorter than the key, last is negative, the loop never runs and -1 is returned.
    int last = len - needle.length;
    byte first = needle[0];
    for (int i = from; i <= last; i++) {
      if (hay[i] != first) {
        continue;
      }
      int j = 1;
      // j stays below the key length and i is at most last, so hay[i + j] stays inside the first
      // len bytes.
      while (j < needle.length && hay[i + j] == needle[j]) {
        j++;
      }
      if (j == needle.length) {
        return i;
      }
    }
    return -1;
  }

  private static String reason(IOException e) {
    // Checked before the general file-system case because AccessDeniedException is itself a
    // FileSystemException.
    if (e instanceof java.nio.file.AccessDeniedException) {
      return "доступ запрещён (файл занят другой программой?)";
    }
    if (e instanceof java.util.zip.ZipException || e instanceof EOFException) {
      return "повреждённый архив";
    }
    if (e instanceof FileSystemException) {
      return "файл занят или недоступен";
    }
    // Any other I/O error shows only its simple class name.
    return e.getClass().getSimpleName();
  }
}
