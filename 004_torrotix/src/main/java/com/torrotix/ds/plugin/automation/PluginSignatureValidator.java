/*
 * The signature text is read once in the constructor. validateSignature parses it with the bundled
 * DSA key and checks that every signed name exists, that the entry count equals the signed names
 * plus plugin.sig, and that each other entry has exactly one listed digest. That digest must equal
 * the entry's SHA-256 in either Base64 or lowercase hex. Any mismatch is thrown as an unchecked
 * exception, so success means returning normally.
 */
package com.torrotix.ds.plugin.automation;

import com.torrotix.commons.util.IO;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.DigestFactory;
import com.torrotix.license.License;
import com.torrotix.license.LicenseReaderImplFlatFile;
import com.torrotix.license.LicenseValidationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

/**
 * Checks a plugin zip against its plugin.sig. That file is read as a signed license using the
 * torrotix.key public key. Its property names are zip entry names and its values are their
 * SHA-256 digests.
 */
public class PluginSignatureValidator {

    public static final String PLUGIN_SIG_FILE = "plugin.sig";
    
    public static final String DIGEST_ALG = "SHA-256";
    
    private final ZipFile pluginFile;
    
    /**
     * Full text of plugin.sig, or null when the zip has no such entry; isSigned depends on that
     * null.
     */
    private final String signature;

    /**
     * The zip must stay open after construction, because validateSignature streams its entries
     * again.
     */
    public PluginSignatureValidator(ZipFile pluginFile) throws IOException {
        this.pluginFile = pluginFile;
        InputStream sigStream = getInputStream(PLUGIN_SIG_FILE);
        if (sigStream == null) {
            signature = null;
        }
        else {
            signature = IO.readText(IO.reader(sigStream));
        }
    }
    
    public ZipFile getPluginFile() {
        return pluginFile;
    }
    
    public boolean isSigned() {
        return signature != null;
    }
    
    public final void validateSignature() 
            throws LicenseValidationException, GeneralSecurityException, IOException {
        ZipFile zipFile = getPluginFile();
        // An unsigned plugin fails with IllegalStateException rather than a validation exception.
        if (!isSigned()) {
            throw new IllegalStateException("Plugin is not signed");
        }

        // The digest list comes from the parsed license, whose reader is given the bundled public
        // key and SHA1withDSA.
        License license = parse(signature);
        
        List<String> signedFiles = Arrays.asList(license.getPropertyNameArray());
        // The entries are copied into a list because an enumeration can be walked only once, and
        // it is used twice below.
        List<? extends ZipEntry> zipEntryList = Collections.list(zipFile.entries());
        
        // first check if plugin.sig references anything that is not actually in plugin
        for (String file : license.getPropertyNameArray()) {
            if (zipFile.getEntry(file) == null) {
                throw new RuntimeException("File " + file + " is referenced by "
                + PLUGIN_SIG_FILE + " but not present in plugin");
            }
        }
        
        // then check if plugin has files not referenced in plugin.sig
        // note that plugin.sig itself shouldn't be literally in the signature
        // zip entries should list plugin.sig, and the sig itself should list all zip entries but plugin.sig
        if (zipEntryList.size() != (signedFiles.size()+1)) {
            // something is in the plugin that isn't in the list of signed files
            Set<String> zippedFiles = new HashSet<>();
            // Example: a zip holding plugin.sig, a.xml and b.jar, whose signature lists only
            // a.xml, has 3 entries against 1+1, so b.jar is reported.
            for (ZipEntry entry : zipEntryList) {
                zippedFiles.add(entry.getName());
            }
            // Removing plugin.sig and the signed names leaves just the unsigned entries for the
            // message.
            zippedFiles.remove(PLUGIN_SIG_FILE);
            zippedFiles.removeAll(signedFiles);
            throw new RuntimeException("File(s) " + Arrays.toString(zippedFiles.toArray())
                    + " in plugin file is not signed by " + PLUGIN_SIG_FILE);
        }

        // Every entry is read and hashed, so this loop reads the whole plugin.
        for (ZipEntry entry : zipEntryList) {

            String entryName = entry.getName();
            if (PLUGIN_SIG_FILE.equals(entryName)) {
                continue;
            }
            
            String [] values = license.getPropertyValueArray(entryName);
            // Zero values means the name is missing from the license, and more than one means it
            // is listed repeatedly.
            if (values.length == 0) {
                throw new RuntimeException("File " + entryName + " in plugin is not signed by " +
                PLUGIN_SIG_FILE);
            }
            else if (values.length > 1) {
                throw new RuntimeException("plugin.sig has repeated entries for " + entryName);
            }
            
            String expectedDigest = values[0];
            String actualDigest64 = getDigestFactory().getBase64Digest(getInputStream(entryName), DIGEST_ALG);
            String actualDigestHex = convert64ToHex(actualDigest64);
            
            // Either encoding is accepted, and both computed forms are shown in the error message.
            if (!expectedDigest.equals(actualDigest64) 
                && !expectedDigest.equals(actualDigestHex)) {
                
                throw new RuntimeException("Signature of file " + entryName + 
                        " was Hex (" + actualDigestHex + ")" + 
                        " and Base64 (" + actualDigest64 + ")" +
                        " but " + PLUGIN_SIG_FILE + " lists it as " + expectedDigest);
            }
        }
    }
    
    /**
     * Decodes the Base64 text as ASCII bytes and re-encodes the raw digest as lowercase hex; a
     * 32-byte SHA-256 digest becomes 64 hex characters.
     */
    String convert64ToHex(String base64) {
        byte [] actualBytes = Base64.decodeBase64(base64.getBytes(IO.ascii()));
        String actualDigestHex = new String(Hex.encodeHex(actualBytes));
        return actualDigestHex;
    }
    
    /**
     * Returns null rather than throwing for a missing entry; the constructor relies on this to
     * detect an unsigned plugin.
     */
    InputStream getInputStream(String entryName) throws IOException {
        ZipEntry entry = getPluginFile().getEntry(entryName);
        if (entry == null) {
            return null;
        }
        return getPluginFile().getInputStream(entry);
    }

    /**
     * Loads torrotix.key from the class path as an X.509-encoded DSA public key and closes the
     * stream even if decoding fails. The key is then given to a flat-file license reader that uses
     * SHA1withDSA.
     */
    private License parse(String licenseStr) throws LicenseValidationException,
            GeneralSecurityException, IOException {
        
        InputStream fin = getResource().openStream();
        byte [] keyBytes;
        PublicKey key;
        
        try {
            keyBytes = IO.read(fin);
            X509EncodedKeySpec publicSpec = new X509EncodedKeySpec(keyBytes);
            key = KeyFactory.getInstance("DSA").generatePublic(publicSpec);
        }
        finally {
            IO.close(fin);
        }
        
        LicenseReaderImplFlatFile licenseReader = new LicenseReaderImplFlatFile(key, "SHA1withDSA");
        // The signature text is fed to the reader line by line through a LineNumberReader.
        return licenseReader.readLicense(
                new LineNumberReader(new StringReader(licenseStr)));
    }
    
    private URL getResource() {
        return this.getClass().getClassLoader().getResource("torrotix.key");
    }
    
    private DigestFactory getDigestFactory() {
        return FactoryLookup.getDigestFactory();
    }
}
