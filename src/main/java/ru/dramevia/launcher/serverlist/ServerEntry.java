/*
 * Validates a server entry in the compact constructor, so a ServerEntry with a bad id, name,
 * description, address or port cannot exist. Every failure is an IllegalArgumentException whose
 * message shows the offending value through shown.
 */
package ru.dramevia.launcher.serverlist;

import java.util.regex.Pattern;

/**
 * Один сервер из подписанного списка.
 *
 * @param id          постоянный идентификатор (по нему окно помнит последний выбранный сервер)
 * @param name        название для игрока
 * @param description описание, может быть пустым (но не {@code null})
 * @param address     имя хоста или IP-адрес
 * @param port        TCP-порт, 1..65535
 */
public record ServerEntry(String id, String name, String description, String address, int port) {

    /** Латиница, цифры, '_' и '-'; от 1 до 32 знаков. */
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,32}");

    /** Хост или IP (в том числе IPv6 без скобок); не начинается с '.' или '-'. */
    private static final Pattern ADDRESS = Pattern.compile("[A-Za-z0-9:][A-Za-z0-9.:_-]{0,252}");

    /**
     * Limits are counted by String.length, that is in UTF-16 units, not in bytes.
     */
    static final int MAX_NAME = 64;
    static final int MAX_DESCRIPTION = 256;

    public ServerEntry {
        if (id == null || !ID.matcher(id).matches()) {
            throw new IllegalArgumentException("недопустимый id сервера: " + shown(id));
        }
        // The minimum is checked on the stripped value and the maximum on the raw one. "   " fails
        // as a name because it strips to length 0, while "" passes as a description because its
        // minimum is 0.
        text("name", name, 1, MAX_NAME);
        text("description", description, 0, MAX_DESCRIPTION);
        if (address == null || !ADDRESS.matcher(address).matches()) {
            throw new IllegalArgumentException("недопустимый адрес сервера " + id + ": " + shown(address));
        }
        if (port < 1 || port > 65535) {
            throw new IllegalArgumentException("недопустимый порт сервера " + id + ": " + port);
        }
    }

    /** Длина в знаках и запрет управляющих символов (перевод строки, табуляция и т.п.). */
    private static void text(String field, String value, int min, int max) {
        // Any ISO control character fails the check, even when the length is right, so a tab or
        // newline cannot enter a name or description.
        if (value == null || value.strip().length() < min || value.length() > max
                || value.chars().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("поле " + field + " должно быть строкой от " + min
                    + " до " + max + " знаков без управляющих символов: " + shown(value));
        }
    }

    private static String shown(String s) {
        if (s == null) {
            return "null";
        }
        // The value is cut to 80 characters and control characters become '?', so an error message
        // stays one bounded line.
        String cut = s.length() > 80 ? s.substring(0, 80) : s;
        return cut.replaceAll("\\p{Cntrl}", "?");
    }
}
