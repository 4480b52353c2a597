package com.torrotix.license;

import java.io.IOException;
import java.io.LineNumberReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Reads a signed licence from flat text:
 *
 * <pre>
 * name=value
 * ...
 * -----SIGNATURE-----
 * Base64 of the signature, on one or more lines
 * </pre>
 *
 * The signature covers the lines before the marker, each followed by "\n", in UTF-8. A property
 * line is split at its first "=", so values may contain "=". Blank lines are signed but hold no
 * property.
 */
public class LicenseReaderImplFlatFile {

    static final String SIGNATURE_MARKER = "-----SIGNATURE-----";

    private final PublicKey key;
    private final String algorithm;

    /**
     * @param key the key that verifies the signature
     * @param algorithm a Signature algorithm name such as "SHA1withDSA"
     */
    public LicenseReaderImplFlatFile(PublicKey key, String algorithm) {
        this.key = key;
        this.algorithm = algorithm;
    }

    /**
     * Reads the licence and verifies its signature before returning it.
     *
     * @throws LicenseValidationException if the text is malformed or the signature does not
     *             verify
     */
    public License readLicense(LineNumberReader in)
            throws LicenseValidationException, GeneralSecurityException, IOException {
        StringBuilder signed = new StringBuilder();
        List<String> propertyLines = new ArrayList<String>();
        List<Integer> propertyLineNumbers = new ArrayList<Integer>();
        boolean marker = false;
        String line;

        while ((line = in.readLine()) != null) {
            if (line.equals(SIGNATURE_MARKER)) {
                marker = true;
                break;
            }
            signed.append(line).append('\n');
            if (line.trim().length() != 0) {
                propertyLines.add(line);
                propertyLineNumbers.add(in.getLineNumber());
            }
        }
        if (!marker) {
            throw new LicenseValidationException("licence is not signed: no " + SIGNATURE_MARKER
                + " line");
        }

        StringBuilder b64 = new StringBuilder();
        while ((line = in.readLine()) != null) {
            b64.append(line.trim());
        }
        byte[] signature;
        try {
            signature = Base64.getDecoder().decode(b64.toString());
        }
        catch (IllegalArgumentException e) {
            throw new LicenseValidationException("licence signature is not Base64");
        }
        if (signature.length == 0) {
            throw new LicenseValidationException("licence signature is empty");
        }

        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(key);
        verifier.update(signed.toString().getBytes(StandardCharsets.UTF_8));
        boolean valid;
        try {
            valid = verifier.verify(signature);
        }
        catch (SignatureException e) {
            valid = false;
        }
        if (!valid) {
            throw new LicenseValidationException("licence signature does not verify");
        }

        License license = new License();
        for (int i = 0; i < propertyLines.size(); i++) {
            String l = propertyLines.get(i);
            int eq = l.indexOf('=');
            if (eq <= 0) {
                throw new LicenseValidationException("line " + propertyLineNumbers.get(i)
                    + ": not a name=value property");
            }
            license.addProperty(l.substring(0, eq), l.substring(eq + 1));
        }
        return license;
    }
}
