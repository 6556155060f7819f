/*
 * Defines the publisher's failure type, with a Usage subclass that sets usage mistakes apart from
 * other failures so they can be handled differently.
 */
package ru.dramevia.launcher.publisher;

/** Отказ или сбой команды публикатора: сообщение для владельца, код выхода 1. */
public class PublisherException extends Exception {

    public PublisherException(String message) {
        super(message);
    }

    public PublisherException(String message, Throwable cause) {
        super(message, cause);
    }

    /** Ошибка использования: печатается вместе со справкой, код выхода 2. */
    public static final class Usage extends PublisherException {

        public Usage(String message) {
            super(message);
        }
    }
}
