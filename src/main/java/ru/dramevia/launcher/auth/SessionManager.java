/*
 * Joins the Yggdrasil client to the token store: login authenticates and saves, ensureValid loads
 * the saved session, validates it and refreshes it when rejected, and logout revokes and always
 * erases it. A failed save never fails a login; it comes back as the warning in LoginResult.
 */
package ru.dramevia.launcher.auth;

import java.io.IOException;
import java.util.Arrays;
import java.util.Optional;

/**
 * Вход, проверка и выход поверх {@link YggdrasilClient} и {@link TokenStore}. Окно и консоль
 * пользуются одним и тем же кодом.
 */
public final class SessionManager {

    /** Полученная сессия и предупреждение ({@code null}, если всё удалось). */
    public record LoginResult(Session session, String warning) {
    }

    /**
     * Null is checked only in logout; login and ensureValid call it directly.
     */
    private final YggdrasilClient yggdrasil;
    private final TokenStore store;
    private final String clientToken;

    /**
     * @param yggdrasil клиент сервера входа; {@code null} допустим, если нужен только {@link #stored()}
     * @param clientToken токен клиента из состояния лаунчера
     */
    public SessionManager(YggdrasilClient yggdrasil, TokenStore store, String clientToken) {
        this.yggdrasil = yggdrasil;
        this.store = store;
        this.clientToken = clientToken;
    }

    /** Сохранённая сессия без обращения к серверу; нечитаемое хранилище — как нет сессии. */
    public Optional<Session> stored() {
        try {
            return store.load();
        } catch (IOException e) {
            return Optional.empty();
        }
    }

    /**
     * Вход по логину и паролю; сессия сохраняется в хранилище. Массив пароля затирается.
     * Не удалось сохранить — вход всё равно выполнен, с предупреждением.
     */
    public LoginResult login(String login, char[] password) throws AuthException {
        Session session;
        try {
            session = yggdrasil.authenticate(login, password, clientToken);
        } finally {
            // Wiping in finally clears the password even when authentication throws.
            Arrays.fill(password, '\0');
        }
        return new LoginResult(session, save(session));
    }

    /**
     * Сохранённая сессия, проверенная на сервере; если сервер её не принимает, она обновляется
     * (refresh) и сохраняется заново.
     *
     * @throws AuthException {@code NOT_LOGGED_IN} без сессии; ошибки сервера — их видом
     */
    public LoginResult ensureValid() throws AuthException {
        Session current;
        try {
            // An unreadable store is reported as NOT_LOGGED_IN, so the caller asks for a fresh
            // login instead of treating it as a disk error.
            current = store.load().orElse(null);
        } catch (IOException e) {
            throw new AuthException(AuthException.Kind.NOT_LOGGED_IN,
                    "Сохранённый вход не читается (" + e.getMessage() + "). Войдите заново.", null, e);
        }
        if (current == null) {
            throw new AuthException(AuthException.Kind.NOT_LOGGED_IN, "Вход не выполнен.");
        }
        // A session the server accepts is returned as stored, without saving it again.
        if (yggdrasil.validate(current)) {
            return new LoginResult(current, null);
        }
        // Refresh failures propagate as AuthException of the server's kind; only a successful
        // refresh is saved.
        Session refreshed = yggdrasil.refresh(current);
        return new LoginResult(refreshed, save(refreshed));
    }

    /**
     * Выход: сессия отзывается на сервере и стирается из хранилища. Отказ сервера — только
     * предупреждение (возвращается), локально сессия стирается в любом случае.
     *
     * @throws IOException хранилище не прочитано или не стёрто
     */
    public String logout() throws IOException {
        Optional<Session> current = store.load();
        String warning = null;
        // With no client or no stored session the server step is skipped and only the local erase
        // happens.
        if (current.isPresent() && yggdrasil != null) {
            try {
                yggdrasil.invalidate(current.get());
            } catch (AuthException e) {
                warning = "Сессию не удалось отозвать на сервере (" + e.getMessage()
                        + "): на этом компьютере она стёрта, на сервере истечёт сама.";
            }
        }
        // Reached whether or not revocation succeeded; a failure to clear propagates as
        // IOException.
        store.clear();
        return warning;
    }

    /**
     * Returns null on success or the warning text on failure; never throws.
     */
    private String save(Session session) {
        try {
            store.save(session);
            return null;
        } catch (IOException e) {
            return "Вход не удалось сохранить (" + e.getMessage()
                    + "): при следующем запуске придётся войти снова.";
        }
    }
}
