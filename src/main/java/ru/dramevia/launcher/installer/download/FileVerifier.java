package ru.dramevia.launcher.installer.download;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Проверка уже скачанного файла. Используется повторно: и чтобы пропустить готовое в кеше, и
 * чтобы после загрузки убедиться, что по дороге ничего не побилось.
 *
 * <p>Работает без внешнего состояния: одни и те же данные на входе → один и тот же
 * вердикт. Хеши считаются только теми алгоритмами, для которых в {@link Checksums} есть эталон,
 * так что если эталона нет — файл проверяется лишь по размеру.
 */
public final class FileVerifier {

    private FileVerifier() {
    }

    /** Итог проверки и причина отрицательного результата. */
    public enum Status { OK, MISSING, SIZE_MISMATCH, HASH_MISMATCH }

    public record Check(Status status, String detail) {

        public boolean ok() {
            return status == Status.OK;
        }
    }

    /**
     * Проверяет файл на существование, размер (если известен) и все контрольные суммы.
     * Дешёвые проверки идут первыми: размер отсекает битые файлы до того,
     * как мы читаем их целиком ради хеша.
     *
     * @param expectedSize ожидаемый размер в байтах; отрицательный, если размер не известен.
     */
    public static Check check(Path file, long expectedSize, Checksums sums) throws IOException {
        // A directory or missing path counts as MISSING.
        if (!Files.isRegularFile(file)) {
            return new Check(Status.MISSING, "файла нет");
        }
        long size = Files.size(file);
        // A negative expectedSize skips the size comparison.
        if (expectedSize >= 0 && size != expectedSize) {
            return new Check(Status.SIZE_MISMATCH, "размер " + size + " вместо " + expectedSize);
        }
        // With no checksums and an unknown size, any existing regular file passes.
        if (sums.isEmpty()) {
            return new Check(Status.OK, "контрольных сумм нет, проверен только размер");
        }
        Map<String, MessageDigest> digests = newDigests(sums);
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                for (MessageDigest d : digests.values()) {
                    d.update(buf, 0, n);
                }
            }
        }
        return compare(digests, sums);
    }

    /** Готовит по экземпляру {@link MessageDigest} на каждый эталон из {@code sums}. */
    public static Map<String, MessageDigest> newDigests(Checksums sums) {
        // LinkedHashMap keeps SHA-1, SHA-256, SHA-512 order, so the reported mismatch is always
        // the first in that order.
        Map<String, MessageDigest> m = new LinkedHashMap<>();
        try {
            if (sums.sha1() != null) {
                m.put("SHA-1", MessageDigest.getInstance("SHA-1"));
            }
            if (sums.sha256() != null) {
                m.put("SHA-256", MessageDigest.getInstance("SHA-256"));
            }
            if (sums.sha512() != null) {
                m.put("SHA-512", MessageDigest.getInstance("SHA-512"));
            }
        } catch (NoSuchAlgorithmException e) {
            // SHA-* есть в любой стандартной JVM — иначе окружение нездорово.
            throw new IllegalStateException(e);
        }
        return m;
    }

    /** Сравнивает посчитанное с эталоном в нижнем регистре, возвращает результат. */
    public static Check compare(Map<String, MessageDigest> digests, Checksums sums) {
        HexFormat hex = HexFormat.of();
        for (Map.Entry<String, MessageDigest> e : digests.entrySet()) {
            // digest() resets the instance, so one map can be compared only once.
            String actual = hex.formatHex(e.getValue().digest());
            // Keys come only from newDigests, so default is reached only for "SHA-512".
            String expected = switch (e.getKey()) {
                case "SHA-1" -> sums.sha1();
                case "SHA-256" -> sums.sha256();
                default -> sums.sha512();
            };
            // HexFormat.of() prints lowercase and Checksums stores lowercase, so uppercase
            // reference hashes still match.
            if (!actual.equals(expected)) {
                return new Check(Status.HASH_MISMATCH,
                        e.getKey() + ": ожидалось " + abbreviate(expected) + ", получено " + abbreviate(actual));
            }
        }
        return new Check(Status.OK, "ок");
    }

    /** Хеш печатаем коротко — целиком он в сообщении только мешает. */
    private static String abbreviate(String hex) {
        // A 64-character SHA-256 prints as its first 12 characters plus an ellipsis; strings up to
        // 16 characters print whole.
        return hex.length() <= 16 ? hex : hex.substring(0, 12) + "…";
    }

    /** Удобная обёртка: SHA-256 файла целиком в виде hex-строки. */
    public static String sha256Hex(Path file) throws IOException {
        try {
            try (InputStream in = Files.newInputStream(file)) {
                MessageDigest d = MessageDigest.getInstance("SHA-256");
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    d.update(buf, 0, n);
                }
                // The result is lowercase hex, the same form Checksums stores.
                return HexFormat.of().formatHex(d.digest());
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
