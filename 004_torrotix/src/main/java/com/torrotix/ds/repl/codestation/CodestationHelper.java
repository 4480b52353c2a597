/*
 * Converts a virtual file system PathEntry into Codestation FileMetadata. The entry type is mapped
 * and the path sanitized. Optional fields are normalised: a missing timestamp becomes 0, the
 * content hash becomes lowercase hex, and an empty unix user or group becomes null. The metadata
 * object is then created through the FileFactory from FactoryLookup and filled with the remaining
 * fields.
 */
package com.torrotix.ds.repl.codestation;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.commons.fileutils.filelister.FileType;
import com.torrotix.commons.util.unix.UnixPermissions;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.common.Hash;

import java.nio.charset.Charset;
import java.util.Formatter;

/**
 * Codestation Helper.
 */
public class CodestationHelper {

    /**
     * Each byte becomes exactly two lowercase, zero-padded hex digits; for example, bytes 0x0A and
     * 0xFF give "0aff", since %x prints a negative byte as its unsigned value.
     */
    public static String getHashHex(Hash h) {
        Formatter fmt = new Formatter();
        for (byte b : h.getBytes()) {
            fmt.format("%02x", b);
        }
        return fmt.toString();
    }

    /**
     * Only directories, regular files and symlinks can be represented; any other FileType makes
     * getMeta throw RuntimeException.
     */
    private static FileMetadata.Type convertType(FileType t) {
        switch (t) {
        case DIRECTORY:
            return FileMetadata.Type.DIRECTORY;
        case REGULAR:
            return FileMetadata.Type.FILE;
        case SYMLINK:
            return FileMetadata.Type.SYMLINK;
        default:
            throw new RuntimeException("Unsupported file type: " + t);
        }
    }

    public static FileMetadata getMeta(PathEntry entry) {
        FileMetadata.Type type = convertType(entry.getType());
        String path = FileMetadata.sanitizePath(entry.getPath());
        long length = entry.getLength();
        // A null last-modified time is stored as 0 rather than left unset.
        long lastModified = 0;
        Long lm = entry.getLastModified();
        if (lm != null) {
            lastModified = lm;
        }
        Hash h = entry.getContentHash();
        // Stays null when the entry has no content hash, and is passed to setHash as null.
        String hash = null;
        if (h != null) {
            hash = getHashHex(h);
        }
        String unixUser = null;
        String unixGroup = null;
        Integer unixMode = null;
        // Unix user, group and mode all stay null when the entry exposes no UnixPermissions view.
        UnixPermissions perms =
                entry.getPermissionView(UnixPermissions.class);
        if (perms != null) {
            unixUser = perms.getUser();
            unixGroup = perms.getGroup();
            unixMode = perms.getMode();
            // Empty user or group names are treated as unset
            if (unixUser != null && unixUser.length() == 0) {
                unixUser = null;
            }
            if (unixGroup != null && unixGroup.length() == 0) {
                unixGroup = null;
            }
        }
        String charset = null;
        Charset ch = entry.getCharset();
        if (ch != null) {
            charset = ch.name();
        }

        // Type, path and length go to the factory; every other field is set afterwards, null
        // values included.
        FileMetadata meta = getFileFactory().createFileMetadata(type, path, length);
        meta.setHash(hash);
        meta.setLastModified(lastModified);
        meta.setUnixUser(unixUser);
        meta.setUnixGroup(unixGroup);
        meta.setUnixMode(unixMode);
        meta.setCharset(charset);

        return meta;
    }

    private static FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }
}
