/*
 * Creates two self-signed certificates in a key store under a temporary folder, derives a server
 * id from one certificate's subject, and pins that certificate's public key through
 * PublicKeyPinHelper on a Server record's server pin. The test expects three things: an empty pin
 * matches no certificate, a replaced pin matches only its own key, and checkOrSet leaves an
 * existing pin as it was when offered another key.
 */
package com.torrotix.air.devilfish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelper;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateKeyPair;
import com.torrotix.air.devilfish.jms.secure.registration.CertificateStore;
import com.torrotix.ds.subsys.deploy.agent.comm.netty.CertIdentityHelper;
import com.torrotix.ds.subsys.deploy.server.Server;

import java.io.File;
import java.net.URI;
import java.security.cert.X509Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pinning a server's public key on its server record.
 */
public class PublicKeyPinTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pinnedKeyPassesAndOtherKeyFails() throws Exception {
        CertificateStore store = new CertificateStore(new File(tmp.getRoot(), "client.jks"), "changeit", "ucd-server");
        // The argument keys the pair in the store: the test reads the same certificate back with
        // it, and it appears in the derived server id.
        CertificateKeyPair own = store.generateSelfSignedCertificate("a1b2");
        X509Certificate other = store.generateSelfSignedCertificate("c3d4").getCertificate();

        // the certificate names the server as its id
        ServerId id = new CertIdentityHelper().getServerId(own.getCertificate().getSubjectX500Principal());
        assertEquals(new ServerId("server-a1b2"), id);
        assertEquals(own.getCertificate(), store.getCertificateKeyPair("a1b2").getCertificate());

        Server server = new Server(id, new URI("wss://127.0.0.1:7919"));
        PublicKeyPinHelper helper = new PublicKeyPinHelper(server.getServerPublicKeyPin(), true);
        assertNull(helper.getCertificate());
        // An empty pin matches no certificate, so a key is accepted only after something has been
        // pinned.
        assertFalse("nothing pinned yet", helper.checkPinnedPublicKey(own.getCertificate()));

        helper.replacePinnedPublicKeyAndCertificate(own.getCertificate());
        assertTrue(helper.checkPinnedPublicKey(own.getCertificate()));
        assertFalse(helper.checkPinnedPublicKey(other));
        // With a key already pinned, a different certificate is refused here, and the next
        // assertion shows the stored certificate is still the first one.
        assertFalse(helper.checkOrSetPinnedPublicKeyAndCertificate(other));
        assertEquals(own.getCertificate(), helper.getCertificate());
        // the client pin of the same record is a separate pin
        assertNull(new PublicKeyPinHelper(server.getClientPublicKeyPin(), true).getCertificate());
    }
}
