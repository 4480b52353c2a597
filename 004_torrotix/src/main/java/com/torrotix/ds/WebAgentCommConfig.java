package com.torrotix.ds;

import java.io.File;
import java.net.URI;
import java.util.Properties;

/**
 * This config reads from the given properties, except for the certificate password, which
 * is read as a crypt value from the secured properties.
 */
public class WebAgentCommConfig {

    private final Properties props;
    private final Properties securedProps;

    public WebAgentCommConfig(final Properties props, final Properties securedProps) {
        // fail fast on null arguments
        props.getClass();
        securedProps.getClass();
        this.props = props;
        this.securedProps = securedProps;
    }

    public boolean isEnabled() {
        return Features.isWebAgentCommEnabled();
    }

    /**
     * @return A URI of an AgentComm server
     * @throws RuntimeException If agentcomm.uri missing in properties
     */
    public URI getURI() {
        // A missing URI only fails on first call, not at construction. Surrounding whitespace is
        // trimmed before parsing.
        final String uri = props.getProperty("agentcomm.uri");
        if (uri == null) {
            throw new RuntimeException("agentcomm.uri is undefined");
        }
        return URI.create(uri.trim());
    }

    public boolean isPublicKeyPinCheckEnabled() {
        // Absent means true. parseBoolean gives false for any value other than "true", ignoring
        // case, so a typo turns the check off.
        return Boolean.parseBoolean(props.getProperty("agentcomm.publicKeyPinCheck.enabled", "true").trim());
    }

    public boolean isSupressLoadBalancerProbes() {
        return Boolean.parseBoolean(props.getProperty("agentcomm.suppressLoadBalancerProbes", "true").trim());
    }

    public File getCertFile() {
        // The default is a relative path, so it resolves against the process working directory.
        return new File(props.getProperty("agentcomm.keystore",
            "../conf/server/s2s-client-identity.keystore").trim());
    }

    /**
     * The keystore password is stored as a crypt value, and this method provides that value.
     */
    public String getCertFilePasswordCrypt() {
        return securedProps.getProperty("agentcomm.keystore.password", "changeit").trim();
    }
}
