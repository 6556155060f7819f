/*
 * Fixed stage order LOGIN, MANIFEST, DOWNLOAD, LAUNCH; each constant carries the caption the step
 * list shows once that stage is passed.
 */
package ru.dramevia.launcher.app;

/**
 * Этапы запуска игры из окна, в порядке прохождения. {@link #doneText()} — подпись пройденного
 * этапа в списке шагов.
 */
public enum PlayStage {
    /** Проверка сохранённого входа. */
    LOGIN("Вход проверен"),
    /** Список файлов сборки с сайта. */
    MANIFEST("Список файлов проверен"),
    /** Установка игры и загрузка файлов сборки. */
    DOWNLOAD("Файлы загружены"),
    /** Подготовка и запуск игры. */
    LAUNCH("Игра запущена");

    /**
     * Set once by the constructor and never changed.
     */
    private final String doneText;

    PlayStage(String doneText) {
        this.doneText = doneText;
    }

    public String doneText() {
        return doneText;
    }
}
