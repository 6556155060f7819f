/*
 * Creates a new file readable and writable only by its owner, using POSIX permissions where the
 * file system supports them and an owner-only ACL otherwise.
 */
package ru.dramevia.launcher.auth;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.List;

/** Файлы с секретами (токен, argfile): читать и писать их может только владелец. */
public final class FileSecurity {

    private FileSecurity() {
    }

    /** Создаёт пустой файл с правами только для владельца; существующий файл — ошибка. */
    public static void createOwnerOnly(Path file) throws IOException {
        // With POSIX, rw------- is applied as the file is created, so it never exists with wider
        // permissions.
        if (file.getFileSystem().supportedFileAttributeViews().contains("posix")) {
            Files.createFile(file, PosixFilePermissions.asFileAttribute(
                    PosixFilePermissions.fromString("rw-------")));
            return;
        }
        // createFile fails with FileAlreadyExistsException if the path exists, in both branches.
        Files.createFile(file);
        AclFileAttributeView acl = Files.getFileAttributeView(file, AclFileAttributeView.class);
        if (acl != null) {
            // setAcl replaces the whole list, so the single ALLOW entry for the owner, with every
            // permission, becomes the only entry.
            acl.setAcl(List.of(AclEntry.newBuilder()
                    .setType(AclEntryType.ALLOW)
                    .setPrincipal(Files.getOwner(file))
                    .setPermissions(EnumSet.allOf(AclEntryPermission.class))
                    .build()));
        }
    }
}
