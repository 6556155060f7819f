package ru.dramevia.launcher.app;

import ru.dramevia.launcher.auth.AuthException;

/**
 * Чистое маппирование причины отказа входа в текст для пользователя.
 * Никакого JavaFX — только данные с текстом.
 */
public final class LoginMessages {

    /** Уровень важности баннера. */
    public enum Level { ERROR, WARN, INFO }

    /**
     * Баннер на экране: уровень, короткий заголовок, пояснение, нужно ли очистить пароль
     * и на сколько секунд заблокировать повторный вход.
     */
    public record Banner(Level level, String title, String text, boolean clearPassword, int blockSeconds) {
    }

    private LoginMessages() {
    }

    /** Баннер для ошибки входа ({@link AuthException}). Без умолчания — покрытие проверяется компилятором. */
    public static Banner forAuth(AuthException e) {
        // The switch has no default, so a new kind fails compilation here until it gets a banner.
        return switch (e.kind()) {
            // This is the only case that clears the password field. Every other banner keeps what
            // was typed.
            case INVALID_CREDENTIALS -> new Banner(Level.ERROR,
                    "Неверный ник или пароль",
                    "Проверьте раскладку и Caps Lock.",
                    true, 0);
            case RATE_LIMITED -> {
                // A missing retry-after falls back to 30 s. Otherwise it is clamped to 1..3600, so
                // 0 gives 1 and 7200 gives 3600. The same number appears in the text and in the
                // block duration.
                int s = e.retryAfterSeconds() == null ? 30
                        : Math.max(1, Math.min(e.retryAfterSeconds(), 3600));
                yield new Banner(Level.ERROR,
                        "Слишком много попыток входа",
                        "Подождите " + s + " с и попробуйте снова.",
                        false, s);
            }
            case ACCOUNT_BLOCKED -> new Banner(Level.ERROR,
                    "Аккаунт заблокирован",
                    "Вход невозможен. Причину и способ обжалования смотрите на сайте.",
                    false, 0);
            case EMAIL_NOT_VERIFIED -> new Banner(Level.WARN,
                    "Почта не подтверждена",
                    "Перейдите по ссылке из письма, которое мы отправили при регистрации, и войдите снова.",
                    false, 0);
            // Token problems and not being logged in share one banner, so wording changes to
            // needLogin reach both paths.
            case INVALID_TOKEN, NOT_LOGGED_IN -> needLogin();
            // Network failures and an unavailable server are shown identically, and neither blocks
            // a retry.
            case NETWORK, SERVER_UNAVAILABLE -> new Banner(Level.ERROR,
                    "Не удаётся связаться с сайтом",
                    "Проверьте подключение к интернету. Сайт мог временно упасть, попробуйте через минуту.",
                    false, 0);
            case BAD_RESPONSE, BAD_REQUEST -> new Banner(Level.ERROR,
                    "Сайт ответил непонятно",
                    "Попробуйте позже. Если повторяется, сообщите администраторам.",
                    false, 0);
        };
    }

    /** Баннер для сохранённого входа, который больше не действует: нужно войти заново. */
    public static Banner needLogin() {
        return new Banner(Level.WARN,
                "Нужно войти заново",
                "Сохранённый вход больше не действует (истёк срок, пароль сменён или лаунчер открыт под другим пользователем Windows).",
                false, 0);
    }

    /** Баннер: вход не сохранён, при следующем запуске придётся войти снова. */
    public static Banner notSaved() {
        return new Banner(Level.WARN,
                "Вход не удалось сохранить",
                "Игра запустится, но при следующем запуске придётся войти снова.",
                false, 0);
    }

    /** Баннер: сохранённый вход хранится без шифрования. */
    public static Banner storedUnencrypted() {
        return new Banner(Level.WARN,
                "Вход сохраняется без шифрования",
                "На этом компьютере не получилось защитить сохранённый вход средствами Windows: он лежит открытым текстом и виден другим программам. Снимите флажок «Запомнить меня», если компьютер не ваш.",
                false, 0);
    }
}
