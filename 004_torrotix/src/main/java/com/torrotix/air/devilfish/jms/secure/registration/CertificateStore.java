package com.torrotix.air.devilfish.jms.secure.registration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Identities (certificate and private key) kept in a JKS key store file, one per id. The entry
 * of an id is named, and its certificate's subject common name is, the store's prefix, "-" and
 * the id, e.g. "ucd-server-a1b2". The key password is the store password.
 */
public class CertificateStore {

    private static final int KEY_SIZE = 2048;
    private static final long VALIDITY_DAYS = 365L * 20;

    private final File file;
    private final char[] password;
    private final String prefix;

    public CertificateStore(File file, String password, String prefix) {
        file.getClass();
        password.getClass();
        prefix.getClass();

        this.file = file;
        this.password = password.toCharArray();
        this.prefix = prefix;
    }

    /**
     * @return the identity of the id, or null when the store has none
     */
    public synchronized CertificateKeyPair getCertificateKeyPair(String id) throws GeneralSecurityException, IOException {
        KeyStore ks = load();
        String alias = aliasFor(id);
        if (!ks.isKeyEntry(alias)) {
            return null;
        }
        Certificate cert = ks.getCertificate(alias);
        if (!(cert instanceof X509Certificate)) {
            return null;
        }
        PrivateKey key = (PrivateKey) ks.getKey(alias, password);
        return new CertificateKeyPair((X509Certificate) cert, new KeyPair(cert.getPublicKey(), key));
    }

    /**
     * Makes a new RSA key pair and a certificate for it, signed with its own key, stores them as
     * the identity of the id (replacing any earlier one) and writes the store file.
     */
    public synchronized CertificateKeyPair generateSelfSignedCertificate(String id) throws GeneralSecurityException, IOException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(KEY_SIZE, new SecureRandom());
        KeyPair keyPair = gen.generateKeyPair();

        X500Principal subject = new X500Principal("CN=" + aliasFor(id));
        long now = System.currentTimeMillis();
        Date notBefore = new Date(now - TimeUnit.DAYS.toMillis(1));
        Date notAfter = new Date(now + TimeUnit.DAYS.toMillis(VALIDITY_DAYS));
        BigInteger serial = new BigInteger(64, new SecureRandom());
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                subject, serial, notBefore, notAfter, subject, keyPair.getPublic());
        X509Certificate cert;
        try {
            ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate());
            cert = new JcaX509CertificateConverter().getCertificate(builder.build(signer));
        }
        catch (OperatorCreationException e) {
            throw new GeneralSecurityException("cannot sign certificate", e);
        }

        KeyStore ks = load();
        ks.setKeyEntry(aliasFor(id), keyPair.getPrivate(), password, new Certificate[] { cert });
        save(ks);
        return new CertificateKeyPair(cert, keyPair);
    }

    private String aliasFor(String id) {
        return prefix + "-" + id;
    }

    private KeyStore load() throws GeneralSecurityException, IOException {
        KeyStore ks = KeyStore.getInstance("JKS");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, password);
            }
        }
        else {
            ks.load(null, null);
        }
        return ks;
    }

    private void save(KeyStore ks) throws GeneralSecurityException, IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create folder " + dir);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, password);
        }
    }
}
