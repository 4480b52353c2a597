package com.torrotix.commons.fileutils.digest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Message digests of files and streams, in hex or Base64 text.
 */
public class DigestUtil {

    private DigestUtil() {
    }

    /**
     * The digest of the file's content as lower-case hex, e.g. 64 characters for "SHA-256".
     *
     * @param algorithm a MessageDigest algorithm name such as "SHA-256"
     */
    public static String getHexDigest(File file, String algorithm)
            throws NoSuchAlgorithmException, IOException {
        InputStream in = new FileInputStream(file);
        try {
            return Hex.encodeHexString(digest(in, algorithm));
        }
        finally {
            in.close();
        }
    }

    /**
     * The digest of the rest of the stream as Base64 text (standard alphabet, padded, no line
     * breaks). The stream is read to its end but not closed.
     */
    public static String getBase64Digest(InputStream in, String algorithm)
            throws NoSuchAlgorithmException, IOException {
        return Base64.encodeBase64String(digest(in, algorithm));
    }

    private static byte[] digest(InputStream in, String algorithm)
            throws NoSuchAlgorithmException, IOException {
        return DigestUtils.digest(MessageDigest.getInstance(algorithm), in);
    }
}
