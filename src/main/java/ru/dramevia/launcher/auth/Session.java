/*
 * Immutable login session whose compact constructor checks every field, so each instance,
 * including one from withAccessToken or from the session file, holds well-formed values; toString
 * leaves out both tokens.
 */
package ru.dramevia.launcher.auth;

import java.util.regex.Pattern;

/**
 * Сессия входа: токены Yggdrasil и игровой профиль. Неверные поля —
 * {@link IllegalArgumentException} без значений токенов в тексте.
 *
 * @param accessToken ключ входа, который получает игра
 * @param clientToken токен клиента, с которым сессия получена
 * @param uuid идентификатор профиля (32 hex, с дефисами или без)
 * @param name имя игрока
 */
public record Session(String accessToken, String clientToken, String uuid, String name) {

    /** Печатные ASCII без пробелов: токен уходит в командную строку игры и в JSON. */
    private static final Pattern TOKEN = Pattern.compile("[\\x21-\\x7E]{1,4096}");
    /**
     * Each dash is optional on its own, so the 32-hex form, the dashed form and mixed forms all
     * pass.
     */
    private static final Pattern UUID = Pattern.compile(
            "[0-9a-fA-F]{8}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{4}-?[0-9a-fA-F]{12}");
    /**
     * Unicode letters and digits are accepted, not only ASCII, with a length of 1 to 32.
     */
    private static final Pattern NAME = Pattern.compile("[\\p{L}\\p{N}_.-]{1,32}");

    public Session {
        if (accessToken == null || !TOKEN.matcher(accessToken).matches()) {
            throw new IllegalArgumentException("неверный accessToken");
        }
        if (clientToken == null || !TOKEN.matcher(clientToken).matches()) {
            throw new IllegalArgumentException("неверный clientToken");
        }
        if (uuid == null || !UUID.matcher(uuid).matches()) {
            throw new IllegalArgumentException("неверный id профиля");
        }
        if (name == null || !NAME.matcher(name).matches()) {
            throw new IllegalArgumentException("неверное имя профиля");
        }
    }

    /** Та же сессия с новым ключом входа (обновление без смены профиля). */
    public Session withAccessToken(String token) {
        // A bad new token fails the same constructor checks as any other.
        return new Session(token, clientToken, uuid, name);
    }

    /** Без токенов: запись может попасть в журнал. */
    @Override
    public String toString() {
        return "Session[name=" + name + ", uuid=" + uuid + "]";
    }
}
