package ru.dramevia.launcher.app;

import ru.dramevia.launcher.sync.Sleeper;

/**
 * Токен отмены этапов лаунчера. {@link #cancel()} прерывает привязанный поток этапа через
 * {@link Thread#interrupt()}, а обёрнутый {@link #sleeper(Sleeper)} при отмене бросает
 * {@link InterruptedException} вместо ожидания.
 *
 * <p>Сигнал поднимается однократно и не сбрасывается. После {@link #disarm()} отмена больше
 * не действует.
 */
public final class CancelToken {

  /** Исключение отмены без стека: пользователь сам нажал отмену. */
  public static final class CancelledException extends RuntimeException {
    public CancelledException() {
      // No cause, and both suppression and the stack trace are turned off.
      super("Отменено", null, false, false);
    }
  }

  private final Object lock = new Object();
  private boolean cancelled;
  /** Снимается {@link #disarm()}: после этого {@link #cancel()} ничего не делает. */
  private boolean armed = true;
  private Thread worker;
  /**
   * volatile because retryNow is called without the lock while the sleeper reads the flag on the
   * stage thread.
   */
  private volatile boolean skipWait;

  /** Поток этапа регистрирует себя, чтобы отмена могла его прервать. */
  public void bind(Thread thread) {
    synchronized (lock) {
      this.worker = thread;
    }
  }

  /** Этап завершён — поток больше не прерывается отменой. */
  public void unbind() {
    synchronized (lock) {
      this.worker = null;
    }
  }

  /** Нажата кнопка отмены: поднимаем флаг и прерываем привязанный поток. */
  public void cancel() {
    synchronized (lock) {
      // After disarm, cancel does not even set the flag, so cancelled() stays false.
      if (!armed) return;
      cancelled = true;
      // The check and the interrupt both run under the lock, so a concurrent bind or unbind cannot
      // swap the worker in between.
      if (worker != null) {
        worker.interrupt();
      }
    }
  }

  /** Отмена с этого момента больше не действует. */
  public void disarm() {
    synchronized (lock) {
      armed = false;
    }
  }

  public boolean disarmed() {
    synchronized (lock) {
      return !armed;
    }
  }

  public boolean cancelled() {
    synchronized (lock) {
      return cancelled;
    }
  }

  /** Проверка между шагами для кода, который сам не смотрит на прерывание. */
  public void throwIfCancelled() {
    if (cancelled()) throw new CancelledException();
  }

  /**
   * Пользователь нажал «повторить сейчас» в паузе между попытками: ожидания обёрнутого
   * {@link Sleeper} пропускаются без прерывания потока.
   */
  public void retryNow() {
    skipWait = true;
  }

  /**
   * skipWait stays set until this reset. Until then every wrapped wait returns at once.
   */
  void resetSkip() {
    skipWait = false;
  }

  /**
   * Обёртка {@link Sleeper}: отменено — бросаем сразу, после {@link #retryNow()} — пропускаем
   * паузу, иначе — настоящее ожидание.
   */
  public Sleeper sleeper(Sleeper real) {
    return millis -> {
      // Cancellation is checked before retry-now, so a cancel wins over skipping. A sleep already
      // in progress is broken only by the thread interrupt.
      if (cancelled()) throw new InterruptedException("cancelled");
      if (skipWait) return;
      real.sleep(millis);
    };
  }
}
