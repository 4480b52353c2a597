/*
 * Builds PublicKeyPinHelper instances that all carry this factory's one enforcement flag, either
 * over a PublicKeyPin the caller supplies or over an agent record. For an agent, the nested
 * adapter turns the agent's stored certificate into PEM text when the helper reads the pin, and
 * parses PEM back into a certificate when the helper writes it, so the helper's pin rules apply
 * unchanged to agents. Its date reads and writes do nothing.
 */
package com.torrotix.air.devilfish.agentcomm;

import com.torrotix.air.securedata.BadBase64DataException;
import com.torrotix.ds.subsys.deploy.agent.Agent;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Creates pin helpers that all share one setting: whether pin checks are enforced.
 */
public class PublicKeyPinHelperFactory {

    /**
     * Passed unchanged to every helper this factory creates, so one factory gives one policy for
     * all its pins.
     */
    private final boolean checkEnabled;

    public PublicKeyPinHelperFactory(boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
    }

    public PublicKeyPinHelper create(PublicKeyPin pin) {
        return new PublicKeyPinHelper(pin, checkEnabled);
    }

    /**
     * A helper over the agent's stored certificate. The agent record keeps no change dates, so
     * the dates of this pin read as 0 and are not stored.
     */
    public PublicKeyPinHelper create(Agent agent) {
        return new PublicKeyPinHelper(new AgentPublicKeyPin(agent), checkEnabled);
    }

    private static class AgentPublicKeyPin implements PublicKeyPin {
        private final Agent agent;

        AgentPublicKeyPin(Agent agent) {
            // A null agent fails here with NullPointerException instead of on the first pin read.
            agent.getClass();
            this.agent = agent;
        }

        @Override
        public String getPinnedPublicKeyCertificate() {
            try {
                Certificate cert = agent.getJMSCert();
                // A missing agent certificate reads as null, which the helper treats as nothing
                // pinned, so the first certificate seen gets pinned.
                return (cert == null) ? null : PublicKeyPinHelper.encode((X509Certificate) cert);
            }
            catch (BadBase64DataException | CertificateException e) {
                // Turned unchecked because the PublicKeyPin getter declares no checked exception.
                throw new IllegalStateException("invalid certificate stored for agent " + agent, e);
            }
        }

        @Override
        public void setPinnedPublicKeyCertificate(String pem) {
            try {
                // A null PEM clears the agent's certificate; any other text is parsed back into a
                // certificate before it is stored.
                agent.setJMSCert((pem == null) ? null : PublicKeyPinHelper.decode(pem));
            }
            catch (CertificateException e) {
                throw new IllegalArgumentException(e);
            }
        }

        @Override
        public long getPinnedPublicKeyModifiedDate() {
            // Always 0, and the setters below drop their value, so the helper's date updates have
            // no effect on an agent pin.
            return 0L;
        }

        @Override
        public void setPinnedPublicKeyModifiedDate(long date) {
        }

        @Override
        public long getPinnedPublicKeyCertificateModifiedDate() {
            return 0L;
        }

        @Override
        public void setPinnedPublicKeyCertificateModifiedDate(long date) {
        }
    }
}
