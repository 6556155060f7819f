package ru.dramevia.launcher.selfupdate;

/** Ход установки обновления лаунчера ({@link LauncherUpdater#install}). */
public interface UpdateListener {

    /**
     * Скачано {@code doneBytes} из {@code totalBytes} байт всего выпуска; сейчас идёт {@code file}.
     */
    void progress(String file, long doneBytes, long totalBytes);

    /** Шаг установки словами ("Скачиваем…", "Проверяем файлы", "Устанавливаем"). */
    void info(String text);
}
