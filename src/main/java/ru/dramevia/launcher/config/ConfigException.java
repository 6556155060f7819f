/*
 * Thrown for wrong or missing settings; because it is an IllegalArgumentException, code that
 * catches that type also catches it.
 */
package ru.dramevia.launcher.config;

/**
 * Неверные или недостающие настройки. Это {@link IllegalArgumentException}: окно показывает
 * любую такую ошибку панелью «проблема с настройками».
 */
public final class ConfigException extends IllegalArgumentException {

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
