package com.torrotix.ds.plugin;

import com.torrotix.commons.fileutils.digest.DigestUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Implementation of {@link DigestFactory} that is backed by 
 * {@link DigestUtil} from the integrations commons library. 
 */
public class DigestUtilFactory implements DigestFactory {
    /**
     * @see com.torrotix.ds.plugin.DigestFactory#getHexDigest(java.io.File, java.lang.String)
     */
    @Override
    public String getHexDigest(File file, String algorithm) throws NoSuchAlgorithmException, IOException {
        // This is a direct delegation with no checks added here. Null, missing-file and error
        // behaviour are those of DigestUtil.
        return DigestUtil.getHexDigest(file, algorithm);
    }

    /**
     * @see com.torrotix.ds.plugin.DigestFactory#getBase64Digest(java.io.InputStream, java.lang.String)
     */
    @Override
    public String getBase64Digest(InputStream inputStream, String algorithm) throws NoSuchAlgorithmException, IOException {
        // This method does not close the stream itself. Any reading or closing is done inside
        // DigestUtil.
        return DigestUtil.getBase64Digest(inputStream, algorithm);
    }
}
