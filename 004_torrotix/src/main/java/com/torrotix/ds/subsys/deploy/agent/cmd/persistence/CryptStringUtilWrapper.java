/*
 * Wraps the encryption of command blobs so that each direction can be applied twice without harm,
 * and turns security errors into unchecked RuntimeExceptions.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd.persistence;

import com.torrotix.commons.util.crypto.CryptStringUtil;

import java.security.GeneralSecurityException;

public class CryptStringUtilWrapper {
    
    
    public String encrypt(String in) {
        try {
            // Input that is already encrypted is returned as it is, so encoding twice does not
            // encrypt twice.
            if (!CryptStringUtil.isEncrypted(in)) {
                in = CryptStringUtil.encrypt(in);
            }
            return in;
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException("error during encryption", e);
        }
    }
    
    
    public String decrypt(String in) {
        try {
            // Input that is not recognised as encrypted, such as plain JSON, is returned
            // unchanged.
            if (CryptStringUtil.isEncrypted(in)) {
                in = CryptStringUtil.decrypt(in);
            }
            return in;
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException("error during decryption", e);
        }
    }
}
