package ru.dramevia.launcher.app;

/**
 * Пользовательские настройки лаунчера. Запись неизменяемая, изменения возвращают новую копию через wither'ы.
 *
 * @param memoryMb значение ОЗУ в МБ, либо {@code null} — ещё не выбирали
 * @param rememberMe запомнить ли вход (по умолчанию да)
 * @param quickPlay сразу подключаться к выбранному серверу (по умолчанию да)
 * @param lastServerId id последнего выбранного сервера; {@code null} — ничего не выбрано
 */
public record UserSettings(Integer memoryMb, boolean rememberMe, boolean quickPlay, String lastServerId) {

    /** Дефолты «первый запуск»: запоминать вход, сразу подключаться, ОЗУ и сервер ещё не выбраны. */
    public static UserSettings defaults() {
        // Null memory and null server mean "not chosen yet", not zero or an empty id.
        return new UserSettings(null, true, true, null);
    }

    /**
     * Each wither copies every other component. A new record component must be added to all four.
     */
    public UserSettings withMemoryMb(Integer value) {
        return new UserSettings(value, rememberMe, quickPlay, lastServerId);
    }

    public UserSettings withRememberMe(boolean value) {
        return new UserSettings(memoryMb, value, quickPlay, lastServerId);
    }

    public UserSettings withQuickPlay(boolean value) {
        return new UserSettings(memoryMb, rememberMe, value, lastServerId);
    }

    public UserSettings withLastServerId(String value) {
        return new UserSettings(memoryMb, rememberMe, quickPlay, value);
    }
}
