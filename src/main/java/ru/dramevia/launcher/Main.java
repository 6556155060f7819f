/*
 * Routes the command line to one of three handlers and turns the outcome into a process exit code.
 * "publish" goes to the publisher with the remaining tokens, and launcher-player commands go to
 * the player CLI with the full argv. Everything else is parsed by CliArgs and dispatched by run to
 * install, verify or launch. Argument errors exit with 2 and print the usage text; any other
 * exception exits with 1.
 */
package ru.dramevia.launcher;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import ru.dramevia.launcher.cli.CliContext;
import ru.dramevia.launcher.cli.LauncherCli;
import ru.dramevia.launcher.installer.Environment;
import ru.dramevia.launcher.installer.GameLauncher;
import ru.dramevia.launcher.installer.InstallLog;
import ru.dramevia.launcher.installer.InstallRequest;
import ru.dramevia.launcher.installer.InstallService;
import ru.dramevia.launcher.installer.Layout;
import ru.dramevia.launcher.installer.download.Downloader;
import ru.dramevia.launcher.installer.mojang.LaunchCommand;
import ru.dramevia.launcher.installer.mojang.LaunchOptions;
import ru.dramevia.launcher.publisher.PublisherMain;

/**
 * Точка входа CLI: {@link CliArgs} разбирает ввод, {@link InstallService} ведёт установку и
 * проверку, {@link GameLauncher} запускает игру или в --dry-run только печатает команду,
 * {@link InstallRequest} — параметры установки. Ошибка аргументов — exit 2.
 */
public final class Main {

  /** Справка печатается целиком при ошибке аргументов: пользователь сразу видит, как надо. */
  static final String USAGE =
      "Использование:\n"
          + "  java -jar launcher-installer.jar install --dir <папка> [--mc 26.2] [--fabric-loader 0.19.5]\n"
          + "                                   [--fabric-api 0.161.0+26.2] [--java-cache <папка>] [--threads 8]\n"
          + "  java -jar launcher-installer.jar launch  --dir <папка> [--quick-play host:port] [--username Test]\n"
          + "                                   [--uuid <uuid>] [--jvm-args \"-Xmx2G ...\"] [--no-wait] [--dry-run]\n"
          + "  java -jar launcher-installer.jar verify  --dir <папка>\n"
          + "  java -jar launcher-installer.jar login|logout|sync|play|status|update-check|update ..."
          + "   (лаунчер игрока, подробности: launcher/README.md)\n"
          +
          "  java -jar launcher-installer.jar publish <команда> ..."
          + "   (публикатор манифеста, только у владельца; без аргументов - справка)\n";

  private Main() {}

  public static void main(String[] argv) {
    // publish — свой контур со своим разбором аргументов; парсер установщика с его
    // обязательным --dir тут неуместен.
    if (argv.length > 0 && argv[0].equals("publish")) {
      // System.exit ends the JVM, so a "publish" call never reaches the checks below. subList(1,
      // …) drops the command token, so a bare "publish" passes an empty list.
      System.exit(
          PublisherMain.run(
              List.of(argv).subList(1, argv.length)));
    }
    // Команды лаунчера игрока: свой контур рядом с install/launch/verify.
    if (argv.length > 0 && LauncherCli.COMMANDS.contains(argv[0])) {
      // Unlike publish, the full argv is passed here, command token included.
      System.exit(LauncherCli.run(argv, CliContext.system()));
    }
    int code;
    try {
      code = run(argv);
    } catch (CliArgs.UsageException e) {
      System.err.println("Ошибка: " + e.getMessage());
      System.err.println();
      System.err.println(USAGE);
      code = 2;
    } catch (Exception e) {
      System.err.println("Ошибка: " + e.getMessage());
      code = 1;
    }
    System.exit(code);
  }

  /** Вернуть код выхода. Всё не пойманное падает наружу и обрабатывается в {@code main}. */
  static int run(String[] argv) throws Exception {
    // An empty argv makes parse throw UsageException, which exits with 2.
    CliArgs args = CliArgs.parse(argv);
    // --dir is required before the command is checked, so "foo" without --dir reports the missing
    // --dir rather than the unknown command.
    Path dir = Path.of(args.require("dir"));
    Layout layout = new Layout(dir);
    InstallLog log = new InstallLog(layout.installLog());
    Environment env = Environment.detect(Set.of());

    switch (args.command()) {
      case "install" -> {
        InstallRequest req =
            new InstallRequest(
                dir,
                args.get("mc", "26.2"),
                args.get("fabric-loader", "0.19.5"),
                args.get("fabric-api", "0.161.0+26.2"),
                args.has("java-cache") ? Path.of(args.require("java-cache")) : null,
                Integer.parseInt(args.get("threads", String.valueOf(InstallRequest.DEFAULT_THREADS))));
        // try-with-resources closes the downloader whether the install returns or throws.
        try (Downloader downloader = new Downloader(req.threads(), log)) {
          InstallService.Result r = new InstallService(downloader, log, env).install(req);
          return r.ok() ? 0 : 1;
        }
      }
      case "verify" -> {
        try (Downloader downloader = new Downloader(1, log)) {
          // A zero result from verify maps to exit 0, and any other value maps to 1.
          return new InstallService(downloader, log, env).verify(dir) == 0 ? 0 : 1;
        }
      }
      case "launch" -> {
        LaunchOptions opts =
            LaunchOptions.offline(
                args.get("username", "Test"),
                args.get("uuid", "00000000-0000-4000-8000-000000000001"),
                args.has("quick-play") ? args.require("quick-play") : null);
        if (args.has("jvm-args")) {
          // trim comes before the whitespace split so leading blanks give no empty first element.
          // For example, " -Xmx2G  -Dx=1" becomes ["-Xmx2G", "-Dx=1"].
          opts = opts.withJvmArgs(List.of(args.require("jvm-args").trim().split("\\s+")));
        }
        GameLauncher launcher = new GameLauncher(log, env);
        // dry-run is checked first: it prints the planned command and returns 0 without starting a
        // process, even if --no-wait is also set.
        if (args.flag("dry-run")) {
          System.out.println(LaunchCommand.describe(launcher.plan(dir, opts).command()));
          return 0;
        }
        Process p = launcher.launch(dir, opts, !args.flag("no-wait"));
        // с --no-wait не ждём, иначе возвращаем код выхода игры.
        return args.flag("no-wait") ? 0 : p.waitFor();
      }
      // An unknown command throws UsageException, so main prints the usage text and exits with 2.
      default -> throw new CliArgs.UsageException("Неизвестная команда: " + args.command());
    }
  }
}
