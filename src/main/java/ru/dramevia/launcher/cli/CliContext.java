package ru.dramevia.launcher.cli;

import java.io.IOException;
import java.time.Clock;
import java.util.Map;
import java.util.Set;

import ru.dramevia.launcher.auth.TokenStore;
import ru.dramevia.launcher.config.MemoryAdvisor;
import ru.dramevia.launcher.game.GameRunner;
import ru.dramevia.launcher.game.InjectorSpec;
import ru.dramevia.launcher.installer.Environment;
import ru.dramevia.launcher.sync.GameInstaller;
import ru.dramevia.launcher.sync.Sleeper;

/**
 * Зависимости CLI. Команды получают контекст по ссылке.
 *
 * @param io консоль (вывод пользователю)
 * @param clock часы
 * @param sleeper ожидание
 * @param env переменные окружения
 * @param props локальные свойства: os.name, user.home и свойства alteria.launcher.*
 * @param injector активная политика (продакшен — PINNED)
 * @param gameEnv детект ос/архитектуры игры; null — детектить по факту
 * @param totalRamMb RAM хоста для рекомендации памяти; 0 — детектить по факту
 */
public record CliContext(ConsoleIo io, Clock clock, Sleeper sleeper, Map<String, String> env,
        Map<String, String> props, InjectorSpec injector, GameInstaller installer, TokenStore tokenStore,
        GameStarter starter, Environment gameEnv, long totalRamMb) {

    /** Стартер игры: запускает подготовленную игру и возвращает код возврата процесса. */
    @FunctionalInterface
    public interface GameStarter {
        /**
         * The result is the game process exit code. It throws IOException if the game cannot be
         * run.
         */
        int runAndWait(GameRunner runner, GameRunner.Prepared prepared, boolean attached) throws IOException;
    }

    /** Продакшен-контекст: реальные часы/sleeper/system props, детект ос/RAM по факту. */
    public static CliContext system() {
        // Every property is read with a default because Map.of rejects null values; an unset
        // launcher property therefore shows up as an empty string. Installer, token store and
        // starter stay null. A null gameEnv and a totalRamMb of 0 make the resolve methods detect
        // from the host.
        return new CliContext(
                ConsoleIo.system(),
                Clock.systemUTC(),
                Sleeper.REAL,
                System.getenv(),
                Map.of(
                        "os.name", System.getProperty("os.name", ""),
                        "user.home", System.getProperty("user.home", "."),
                        "alteria.launcher.settings",
                                System.getProperty("alteria.launcher.settings", ""),
                        "alteria.launcher.appstore",
                                System.getProperty("alteria.launcher.appstore", ""),
                        "alteria.launcher.source",
                                System.getProperty("alteria.launcher.source", "")),
                InjectorSpec.PINNED,
                null,
                null,
                null,
                null,
                0L);
    }

    /** Эффективный детект ос/архитектуры игры: внедрённый либо по факту. */
    Environment resolveGameEnv() {
        // Nothing is cached: each call without an injected value runs detection again.
        return gameEnv != null ? gameEnv : Environment.detect(Set.of());
    }

    /** Эффективная RAM для рекомендации: внедрённая либо по факту хоста. */
    long resolveRam() {
        // Any non-positive value, not only 0, falls back to host detection, so a negative injected
        // RAM never reaches the advisor.
        return totalRamMb > 0 ? totalRamMb : MemoryAdvisor.totalRamMb();
    }
}
