/*
 * Contract for a single saved session: load tells no session (empty) apart from an unreadable
 * store (IOException), and the implementation reports where it keeps the session and whether it is
 * encrypted.
 */
package ru.dramevia.launcher.auth;

import java.io.IOException;
import java.util.Optional;

/** Где хранится сессия между запусками (диск) или только в процессе (память). */
public interface TokenStore {

    /** Сохранённая сессия; пусто — входа нет. Нечитаемое хранилище — {@link IOException}. */
    Optional<Session> load() throws IOException;

    void save(Session session) throws IOException;

    /** Стирает сохранённую сессию; пустое хранилище — не ошибка. */
    void clear() throws IOException;

    /** Для пользователя: где и как хранится сессия. */
    String describe();

    /** Зашифрована ли сессия средствами ОС. */
    boolean encryptedAtRest();
}
