/*
 * Generates, stores and reads Ed25519 key pairs as Base64 text files. generate checks the name and
 * refuses to overwrite unless forced. It then creates the key pair, writes the private key into a
 * file made owner-only first, reports whether the permissions really ended up owner-only, and
 * writes the public key atomically. readPublic, readPrivate and siblingPublic all use keyLine to
 * take the first line that is not blank and not a comment. siblingPublic finds the .pub file that
 * generate placed next to the .key file of the same name.
 */
package ru.dramevia.launcher.publisher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.EnumSet;
import java.util.regex.Pattern;

import ru.dramevia.launcher.auth.FileSecurity;
import ru.dramevia.launcher.manifest.Ed25519Keys;
import ru.dramevia.launcher.state.AtomicFiles;

/**
 * Файлы ключей Ed25519. {@code <имя>.key} — Base64 кодировки PKCS#8 (только владельцу),
 * {@code <имя>.pub} — Base64 кодировки X.509, как её читают {@code BuiltInKey} и
 * {@link Ed25519Keys#parsePublicKey}. В обоих файлах ключ — первая строка, не пустая и не
 * начинающаяся с {@code #}.
 */
final class KeyFiles {

    /**
     * Names are 1 to 64 characters and start with a Latin letter or digit, so "prod_key.v1" passes
     * while ".hidden" or "a/b" fail. Because no separator can appear, both resolved files stay
     * directly inside outDir.
     */
    private static final Pattern NAME = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,63}");

    /** Что записал {@link #generate}; {@code ownerOnly} — права на .key удалось ограничить. */
    record Created(Path keyFile, Path pubFile, String publicBase64, boolean ownerOnly) {}

    private KeyFiles() {
    }

    /** Создаёт пару ключей; существующие файлы перезаписываются только с {@code force}. */
    static Created generate(Path outDir, String name, boolean force) throws PublisherException {
        if (!NAME.matcher(name).matches()) {
            throw new PublisherException("Недопустимое имя ключа (латиница, цифры, . _ -): " + name);
        }
        // Both files come from the same checked name, so they always sit side by side;
        // siblingPublic relies on this.
        Path keyFile = outDir.resolve(name + ".key");
        Path pubFile = outDir.resolve(name + ".pub");
        // With NOFOLLOW_LINKS a symlink at either path counts as existing even if its target is
        // missing, so without force nothing is replaced.
        if (!force && (Files.exists(keyFile, LinkOption.NOFOLLOW_LINKS)
                || Files.exists(pubFile, LinkOption.NOFOLLOW_LINKS))) {
            throw new PublisherException("Ключ " + keyFile + " уже есть. Перезаписать - --force "
                    + "(прежний ключ будет потерян, подписанное им лаунчеры перестанут принимать).");
        }
        KeyPair pair;
        try {
            // The key pair is generated before any file is touched, so a runtime without Ed25519
            // fails with the directory unchanged.
            pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new PublisherException("Ed25519 недоступен в этой Java: " + e.getMessage(), e);
        }
        String publicBase64 = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
        boolean ownerOnly;
        try {
            Files.createDirectories(outDir);
            // This point is reached only with force or when no file exists. Removing the old key
            // first means the file written below is the one createOwnerOnly has just made.
            Files.deleteIfExists(keyFile);
            // Файл создаётся сразу с правами владельца, и только потом в него пишется ключ.
            FileSecurity.createOwnerOnly(keyFile);
            Files.writeString(keyFile, Base64.getEncoder().encodeToString(
                    pair.getPrivate().getEncoded()) + "\n", StandardCharsets.UTF_8);
            // The permissions are checked after writing and only reported; a false result does not
            // undo the write.
            ownerOnly = ownerOnly(keyFile);
            // The .pub file is written after the .key file. An IOException here leaves the new
            // private key next to an old or missing public key.
            AtomicFiles.writeString(pubFile, publicBase64 + "\n");
        } catch (IOException e) {
            throw new PublisherException("Не удалось записать ключ в " + outDir + ": " + e.getMessage(), e);
        }
        return new Created(keyFile, pubFile, publicBase64, ownerOnly);
    }

    /**
     * On POSIX file systems only exactly owner read and write counts, so adding owner execute or
     * group read gives false. Elsewhere an ACL with exactly one entry counts, without checking
     * whose entry it is. A file system with neither view gives false.
     */
    private static boolean ownerOnly(Path file) throws IOException {
        if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            return Files.getPosixFilePermissions(file).equals(
                    EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        }
        AclFileAttributeView acl = Files.getFileAttributeView(file, AclFileAttributeView.class);
        return acl != null && acl.getAcl().size() == 1;
    }

    /** Открытый ключ из файла .pub или из самого Base64-текста. */
    static PublicKey readPublic(String fileOrBase64) throws PublisherException {
        String text = fileOrBase64;
        Path file = null;
        try {
            // Strings the file system cannot represent as a path throw InvalidPathException and
            // are then taken as Base64 text. Most Base64 strings do form a path, but not an
            // existing file, so they also fall through to parsing.
            file = Path.of(fileOrBase64);
        } catch (InvalidPathException e) {
            // не путь — значит, сам ключ
        }
        if (file != null && Files.isRegularFile(file)) {
            text = keyLine(file);
        } else if (fileOrBase64.endsWith(".pub")) {
            throw new PublisherException("Файл открытого ключа не найден: " + fileOrBase64);
        }
        try {
            return Ed25519Keys.parsePublicKey(text);
        } catch (IllegalArgumentException e) {
            throw new PublisherException("--pub: не открытый ключ Ed25519 (ни файл .pub, ни Base64): "
                    + e.getMessage(), e);
        }
    }

    /** Закрытый ключ из файла .key. */
    static PrivateKey readPrivate(Path keyFile) throws PublisherException {
        try {
            // Only the first key line is decoded. Bad Base64 (IllegalArgumentException) and a
            // rejected key spec both produce the same message pointing to keygen.
            byte[] der = Base64.getDecoder().decode(keyLine(keyFile));
            return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new PublisherException("Файл " + keyFile + " - не закрытый ключ Ed25519 "
                    + "(ожидается файл .key от publish keygen)", e);
        }
    }

    /** Открытый ключ из {@code <имя>.pub} рядом с {@code <имя>.key} или {@code null}, если его нет. */
    static PublicKey siblingPublic(Path keyFile) throws PublisherException {
        String name = keyFile.getFileName().toString();
        // "prod.key" gives "prod.pub"; "prod" also gives "prod.pub"; "prod.txt" gives
        // "prod.txt.pub".
        String base = name.endsWith(".key") ? name.substring(0, name.length() - 4) : name;
        Path pub = keyFile.resolveSibling(base + ".pub");
        // A missing .pub is not an error: returning null lets callers skip the self-check, as
        // ServerListPublisher does.
        if (!Files.isRegularFile(pub)) {
            return null;
        }
        try {
            return Ed25519Keys.parsePublicKey(keyLine(pub));
        } catch (IllegalArgumentException e) {
            throw new PublisherException("Файл " + pub + " рядом с ключом не разобран: " + e.getMessage(), e);
        }
    }

    /** Первая строка файла, не пустая и не начинающаяся с {@code #}; иначе пустая строка. */
    private static String keyLine(Path file) throws PublisherException {
        try {
            // \R splits on \n, \r\n and the other line breaks, and strip removes the surrounding
            // whitespace, so files saved with Windows line endings read the same.
            for (String line : Files.readString(file, StandardCharsets.UTF_8).split("\\R")) {
                String s = line.strip();
                if (!s.isEmpty() && !s.startsWith("#")) {
                    return s;
                }
            }
            // The empty result is not rejected here; the caller's decoder decides what to do with
            // it.
            return "";
        } catch (IOException e) {
            throw new PublisherException("Не удалось прочитать " + file + ": " + e.getMessage(), e);
        }
    }
}
