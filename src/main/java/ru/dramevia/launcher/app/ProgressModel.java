package ru.dramevia.launcher.app;

import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.UnaryOperator;

import ru.dramevia.launcher.sync.SyncListener;

/**
 * UI-независимая модель прогресса запуска. Реализует {@link SyncListener} напрямую: воркер
 * синка сообщает побайтный прогресс и ожидание повтора.
 *
 * <p>Каждое изменение состояния формирует новый снимок и передаёт его приёмнику. Снимок
 * меняется под блокировкой модели, приёмник вызывается уже вне её.
 */
public final class ProgressModel implements SyncListener {

    /** Замороженное состояние для отрисовки; {@link #fraction()} — доля выполнения. */
    public record Snapshot(
            PlayStage stage,
            boolean installingGame,
            int filesDone, int filesTotal,
            long bytesDone, long bytesTotal,
            double speedBps,
            String currentFile, String note,
            int waitSeconds, int waitAttempt, String waitReason) {

        public static Snapshot initial() {
            return new Snapshot(PlayStage.LOGIN, false, 0, 0, 0, 0, 0, "", "", 0, 0, "");
        }

        /** Доля 0..1 для ProgressBar или {@code -1} (бегунок). */
        public double fraction() {
            // While installing, the bar is always indeterminate, even if byte or file counts are
            // already set.
            if (installingGame) return -1;
            // Байты надёжнее счётчика файлов; пока байтов нет, доля считается по числу файлов.
            if (bytesTotal > 0) return Math.min(1.0, (double) bytesDone / (double) bytesTotal);
            // Example: 3 of 12 files gives 0.25. The min caps the value at 1 if a counter ever
            // goes past its total.
            if (filesTotal > 0) return Math.min(1.0, (double) filesDone / (double) filesTotal);
            return -1; // идём, но ещё нечем измерить — бегунок, а не залипший ноль
        }

        /** {@code true}, пока идёт отсчёт до повтора. */
        public boolean waiting() { return waitSeconds > 0; }

        /**
         * fileStarted and progress clear the note, so the note shows only while no file name is
         * set.
         */
        public String nowText() { return !currentFile.isEmpty() ? currentFile : note; }

        public String waitTitle() {
            String r = waitReason == null ? "" : waitReason;
            // Titles are picked by substrings of the reason text. Reason wording that matches none
            // of them gets the generic title.
            if (r.contains("сбой сети")) return "Нет связи с сайтом";
            if (r.contains("просит подождать")) return "Сайт просит подождать: слишком много запросов";
            if (r.contains("временно недоступен")) {
                int open = r.indexOf('(');
                // Keeps everything from the first '(' to the end of the reason.
                return "Сайт временно недоступен" + (open >= 0 ? " " + r.substring(open) : "");
            }
            return "Повтор запроса";
        }

        /** Снимок с активной паузой до повтора (секунды, номер попытки, причина). */
        Snapshot withWait(int sec, int attempt, String reason) {
            // Speed is zeroed for the pause, so no stale download rate is shown while waiting.
            return new Snapshot(stage, installingGame, filesDone, filesTotal,
                    bytesDone, bytesTotal, 0, currentFile, note, sec, attempt, reason);
        }

        /** Снимок без активной паузы. */
        Snapshot withoutWait() {
            // Returns the same instance when no pause is active. The attempt number is kept, and
            // only the countdown and reason are cleared.
            return waitSeconds == 0 ? this
                    : new Snapshot(stage, installingGame, filesDone, filesTotal,
                            bytesDone, bytesTotal, speedBps, currentFile, note, 0, waitAttempt, "");
        }
    }

    private final LongSupplier nanoClock;
    private final Consumer<Snapshot> sink;
    private Snapshot current = Snapshot.initial();

    // Скорость: время и число байтов последнего замера, сглаженное значение.
    private long lastSampleNanos, lastSampleBytes;
    private double speed;
    /** Идёт ли сейчас ожидание повтора (между {@link #waiting} и следующим активным сигналом). */
    private boolean inWait;
    /** Последний отсчёт секунд — чтобы отличить новый цикл повтора от паузы того же цикла. */
    private int lastLeft;
    /** Номер текущего цикла повтора для UI: сбрасывается на обычном прогрессе, не таймерном тике. */
    private int waits;

    public ProgressModel(Consumer<Snapshot> sink) { this(System::nanoTime, sink); }

    public ProgressModel(LongSupplier nanoClock, Consumer<Snapshot> sink) {
        this.nanoClock = nanoClock;
        this.sink = sink;
    }

    /** Текущий снимок (для периодического таймера в UI). */
    public synchronized Snapshot snapshot() { return current; }

    /** Атомарно обновить снимок и уведомить приёмник. */
    private void update(UnaryOperator<Snapshot> m) {
        Snapshot s;
        // The operator also changes the model's own fields, so it runs under the same lock as the
        // snapshot swap. The sink runs outside the lock, so a slow or re-entrant sink cannot block
        // other updates.
        synchronized (this) { current = m.apply(current); s = current; }
        sink.accept(s);
    }

    /** Переход на новое высокоуровневое состояние из машины запуска. */
    public void stage(PlayStage s) {
        update(c -> {
            // A stage change ends any retry cycle, so the next wait counts as attempt 2 again.
            inWait = false;
            waits = 0;
            Snapshot n = c.withoutWait();
            return new Snapshot(s, n.installingGame(), n.filesDone(), n.filesTotal(),
                    n.bytesDone(), n.bytesTotal(), n.speedBps(),
                    n.currentFile(), n.note(), 0, n.waitAttempt(), "");
        });
    }

    @Override public void info(String message) {
        update(c -> {
            inWait = false;
            // «Установка игры» — это работа скачивания: показываем её на этапе загрузки.
            boolean install = c.installingGame()
                    || (message != null && message.startsWith("Установка игры"));
            Snapshot n = c.withoutWait();
            return new Snapshot(install ? PlayStage.DOWNLOAD : n.stage(), install,
                    n.filesDone(), n.filesTotal(), n.bytesDone(), n.bytesTotal(), n.speedBps(),
                    n.currentFile(), install ? "Устанавливаем игру и Java" : n.note(), 0,
                    n.waitAttempt(), "");
        });
    }

    /**
     * Warnings never change the snapshot.
     */
    @Override public void warn(String message) {}

    @Override public void waiting(String what, int secondsLeft, String reason) {
        update(c -> {
            // A new retry cycle starts on the first wait after active work, or when the countdown
            // does not drop. Ticks 5,4,3 are one cycle; a following 5 starts the next.
            if (!inWait || secondsLeft >= lastLeft) waits++;
            inWait = true;
            lastLeft = secondsLeft;
            // A floor of 1 keeps waiting() true on the last tick, because 0 seconds means no
            // pause. The shown attempt is waits+1, so the first retry shows as attempt 2.
            return c.withWait(Math.max(1, secondsLeft), waits + 1, reason == null ? "" : reason);
        });
    }

    @Override public void fileStarted(String relative, long size) {
        update(c -> {
            inWait = false;
            waits = 0;
            // The first timing sample starts at the first file, so the first progress call already
            // has an interval to measure.
            if (lastSampleNanos == 0) lastSampleNanos = nanoClock.getAsLong();
            // Активная работа снимает паузу; скорость остаётся прежней до следующего progress.
            return new Snapshot(PlayStage.DOWNLOAD, false, c.filesDone(), c.filesTotal(),
                    c.bytesDone(), c.bytesTotal(), c.speedBps(), relative, "", 0, c.waitAttempt(), "");
        });
    }

    @Override public void progress(int filesDone, int filesTotal, long bytesDone, long bytesTotal) {
        update(c -> {
            inWait = false;
            waits = 0; // реальный прогресс = идём дальше, не паузу
            long now = nanoClock.getAsLong();
            // No rate is computed without an earlier sample or when the clock has not advanced,
            // which would divide by zero. It is also skipped when the byte counter went backwards.
            if (lastSampleNanos != 0 && now > lastSampleNanos && bytesDone >= lastSampleBytes) {
                // Example: 2,000,000 bytes in 0.5 s gives 4,000,000 B/s. Averaged with a previous
                // 2,000,000 B/s, the smoothed speed is 3,000,000 B/s.
                double inst = (bytesDone - lastSampleBytes) / ((now - lastSampleNanos) / 1_000_000_000.0);
                speed = speed == 0 ? inst : speed * 0.5 + inst * 0.5; // экспоненциальное сглаживание
            }
            lastSampleNanos = now;
            lastSampleBytes = bytesDone;
            return new Snapshot(PlayStage.DOWNLOAD, false, filesDone, filesTotal, bytesDone,
                    bytesTotal, speed, c.currentFile(), "", 0, c.waitAttempt(), "");
        });
    }
}
