package ru.dramevia.launcher.sync;

import java.io.IOException;

import ru.dramevia.launcher.manifest.GameInfo;

/**
 * Гарантирует, что игра указанной версии установлена.
 */
public interface GameInstaller {

    /** @throws IOException при ошибке установки/скачивания. */
    void ensureInstalled(GameInfo game) throws IOException;
}
