package com.torrotix.commons.util.ssl;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Reports which TLS protocols and cipher suites this JVM offers, for servers that configure their
 * own TLS engine.
 */
public class SSLContextProtocolDetector {

    private SSLContextProtocolDetector() {
    }

    /**
     * The TLS protocol versions the JVM supports, such as "TLSv1.2" and "TLSv1.3". SSLv3 and the
     * SSLv2Hello pseudo-protocol are left out.
     */
    public static String[] getPossibleSslContextProtocols() throws NoSuchAlgorithmException {
        List<String> result = new ArrayList<String>();
        for (String protocol : getSupported().getProtocols()) {
            if (protocol.startsWith("TLS")) {
                result.add(protocol);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * The cipher suites the JVM enables by default. The JVM supports more (anonymous and NULL
     * suites among them), but those it leaves disabled are not offered.
     */
    public static String[] getSupportedCipherSuites() throws NoSuchAlgorithmException {
        return SSLContext.getDefault().getDefaultSSLParameters().getCipherSuites();
    }

    private static SSLParameters getSupported() throws NoSuchAlgorithmException {
        return SSLContext.getDefault().getSupportedSSLParameters();
    }
}
