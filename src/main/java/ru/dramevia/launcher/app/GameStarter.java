package ru.dramevia.launcher.app;

import java.io.IOException;
import java.util.Optional;

import ru.dramevia.launcher.game.GameRunner;

/**
 * Точка запуска игры: боевая реализация через {@link GameRunner#start}, тесты могут
 * подставить свою.
 */
@FunctionalInterface
public interface GameStarter {

  Handle start(GameRunner runner, GameRunner.Prepared prepared, boolean autoJoin) throws IOException;

  /** Живой игровой процесс: ожидание и, если есть, {@link ProcessHandle}. */
  interface Handle {
    int waitFor() throws InterruptedException;

    default Optional<ProcessHandle> process() {
      return Optional.empty();
    }
  }

  static GameStarter real() {
    return (runner, prepared, autoJoin) -> {
      // The real starter always passes false as the third argument.
      Process process = runner.start(prepared, autoJoin, false);
      return new Handle() {
        @Override
        public int waitFor() throws InterruptedException {
          return process.waitFor();
        }

        @Override
        public Optional<ProcessHandle> process() {
          // Only the real starter exposes a ProcessHandle. Stubs that keep the default return
          // empty.
          return Optional.of(process.toHandle());
        }
      };
    };
  }
}
