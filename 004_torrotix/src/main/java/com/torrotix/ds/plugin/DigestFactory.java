package com.torrotix.ds.plugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * The algorithm is given by name, and a name that is not known surfaces as
 * NoSuchAlgorithmException. DigestUtilFactory is one implementation.
 */
public interface DigestFactory {
    /**
     * Computes the hex digest of the contents of a file using the
     * specified algorithm.
     * @param file
     * @param algorithm
     * @return
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public abstract String getHexDigest(File file,
                                        String algorithm)
        throws NoSuchAlgorithmException, IOException;

    /**
     * Computes the Base64 digest of the bytes of an input stream using the
     * specified algorithm.
     * @param in
     * @param algorithm
     * @return
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public abstract String getBase64Digest(InputStream in,
                                           String algorithm)
        throws NoSuchAlgorithmException, IOException;
}
