package ru.dramevia.launcher.app;

import java.util.Optional;

import ru.dramevia.launcher.auth.Session;
import ru.dramevia.launcher.auth.TokenStore;

/**
 * Хранилище сессии только в памяти процесса — для входа без «Запомнить меня»:
 * сессия живёт до конца процесса лаунчера и не переживает его перезапуск.
 */
public final class MemoryTokenStore implements TokenStore {

    /**
     * The field is volatile, so a session saved on one thread is visible to load on another.
     */
    private volatile Session session;

    @Override
    public Optional<Session> load() {
        return Optional.ofNullable(session);
    }

    @Override
    public void save(Session value) {
        session = value;
    }

    @Override
    public void clear() {
        session = null;
    }

    @Override
    public String describe() {
        return "только в памяти (без «Запомнить меня»)";
    }

    @Override
    public boolean encryptedAtRest() {
        return false;
    }
}
