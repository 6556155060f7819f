/*
 * Adapts InstallService to the GameInstaller interface that sync calls. Each ensureInstalled
 * builds an InstallRequest for the game root from the manifest's Minecraft, Fabric loader and
 * Fabric API versions. It runs that request through a fresh Downloader and InstallService, and
 * turns a result that is not ok into an IOException. The Environment and InstallLog are held for
 * the life of the object and shared by every install.
 */
package ru.dramevia.launcher.sync;

import java.io.IOException;
import java.util.Set;

import ru.dramevia.launcher.config.DataPaths;
import ru.dramevia.launcher.installer.Environment;
import ru.dramevia.launcher.installer.InstallLog;
import ru.dramevia.launcher.installer.InstallRequest;
import ru.dramevia.launcher.installer.InstallService;
import ru.dramevia.launcher.installer.download.Downloader;
import ru.dramevia.launcher.manifest.GameInfo;

/**
 * {@link GameInstaller} поверх {@link InstallService}: ставит игру версии из {@link GameInfo} в корень игры.
 */
public final class DefaultGameInstaller implements GameInstaller {

    private final DataPaths paths;
    private final InstallLog log;
    private final Environment env;

    public DefaultGameInstaller(DataPaths paths, InstallLog log) {
        // The environment is detected once, here, and reused for every install.
        this(paths, log, Environment.detect(Set.of()));
    }

    /**
     * All three references are stored as given, with no null checks.
     */
    public DefaultGameInstaller(DataPaths paths, InstallLog log, Environment env) {
        this.paths = paths;
        this.log = log;
        this.env = env;
    }

    /** Внедрённый установщик, а без него — этот, с журналом установки в папке данных. */
    public static GameInstaller orDefault(GameInstaller injected, DataPaths paths, Environment env) {
        // When a GameInstaller is injected it is returned unchanged. Otherwise the log goes to the
        // install-log path of the data layout, and the caller's env is used instead of detecting
        // one.
        return injected != null ? injected
                : new DefaultGameInstaller(paths, new InstallLog(paths.layout().installLog()), env);
    }

    @Override
    public void ensureInstalled(GameInfo game) throws IOException {
        // The Downloader below is sized from req.threads().
        InstallRequest req = new InstallRequest(paths.gameRoot(), game.minecraft(),
                game.fabricLoader(), game.fabricApi(), null, InstallRequest.DEFAULT_THREADS);
        // try-with-resources closes the downloader whether install succeeds, fails or throws.
        try (Downloader downloader = new Downloader(req.threads(), log)) {
            // A new InstallService is created for each call, while env and log are reused.
            InstallService.Result r = new InstallService(downloader, log, env).install(req);
            // A failed install becomes an IOException that gives the failure count and the install
            // log path. The message tells the user to sync again to fetch what is missing.
            if (!r.ok()) {
                // The count is r.failures() and the path is the same install-log file that
                // orDefault writes to.
                throw new IOException("Установка игры не завершена (файлов с ошибками: " + r.failures()
                        + "). Повторите синхронизацию: недостающее будет докачано. Подробности: "
                        + paths.layout().installLog());
            }
        }
    }
}
