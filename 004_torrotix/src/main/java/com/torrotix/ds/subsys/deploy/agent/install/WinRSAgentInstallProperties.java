/*
 * Windows remote shell variant of the agent install properties: it adds an auto-start flag and a
 * service name, user and password to the shared fields. The constructors pass the shared fields to
 * the base class, which checks the name for control characters, then store the four extra values
 * as given. As in the base class, each setter marks the shared persistence data dirty so the
 * change is written on the next save, but the auto-start and password setters skip that when
 * nothing should change.
 */
package com.torrotix.ds.subsys.deploy.agent.install;

import java.util.UUID;

public class WinRSAgentInstallProperties extends AgentInstallProperties {

    private static final long serialVersionUID = 1L;
    
    private boolean autoStart;
    private String servName;
    private String servUser;
    /**
     * Held as plain text in memory; the VC helper encrypts it only when writing XML and decrypts
     * it when reading.
     */
    private String servPass;

    /**
     * Constructor
     * @param name
     * @param description
     * @param agentDir
     * @param javaHomePath
     * @param tempDirPath
     * @param serverHost
     * @param serverPort
     * @param proxyPort
     * @param autoStart
     * @param servName
     * @param servUser
     * @param servPass
     */
    protected WinRSAgentInstallProperties(String name,
                                          String description,
                                          String agentDir,
                                          String javaHomePath,
                                          String tempDirPath,
                                          String serverHost,
                                          Integer serverPort,
                                          Integer proxyPort,
                                          boolean autoStart,
                                          String servName,
                                          String servUser,
                                          String servPass) {
        
        super(name, description, agentDir, javaHomePath, tempDirPath, serverHost, serverPort, proxyPort);
        this.autoStart = autoStart;
        this.servName = servName;
        this.servUser = servUser;
        this.servPass = servPass;
    }
    
    /**
     * Constructor
     * @param id
     * @param name
     * @param description
     * @param agentDir
     * @param javaHomePath
     * @param tempDirPath
     * @param serverHost
     * @param serverPort
     * @param proxyPort
     * @param autoStart
     * @param servName
     * @param servUser
     * @param servPass
     */
    protected WinRSAgentInstallProperties(UUID id,
                                          String name,
                                          String description,
                                          String agentDir,
                                          String javaHomePath,
                                          String tempDirPath,
                                          String serverHost,
                                          Integer serverPort,
                                          Integer proxyPort,
                                          boolean autoStart,
                                          String servName,
                                          String servUser,
                                          String servPass) {
        
        super(id, name, description, agentDir, javaHomePath, tempDirPath, serverHost, serverPort, proxyPort);
        this.autoStart = autoStart;
        this.servName = servName;
        this.servUser = servUser;
        this.servPass = servPass;
    }
    
    public boolean isAutoStart() {
        return autoStart;
    }

    /**
     * Setter under an is-prefixed name; it writes the field and marks it dirty only when the new
     * value differs from the stored one.
     */
    public void isAutoStart(boolean autoStart) {
        // The condition is an exclusive or of old and new values: old true, new false gives true
        // && true, so the field changes; old true, new true gives false && true, so nothing
        // changes and the object stays clean.
        if ((!this.autoStart || !autoStart) && (this.autoStart || autoStart)) {
            this.autoStart = autoStart;
            this.persistenceData.setDirty(true);
        }
    }

    public String getServiceName() {
        return servName;
    }

    /**
     * Unlike auto-start, the name and user setters mark the object dirty even when the new value
     * equals the old one.
     */
    public void setServiceName(String serviceName) {
        this.servName = serviceName;
        this.persistenceData.setDirty(true);
    }

    public String getServiceUser() {
        return servUser;
    }

    public void setServiceUser(String serviceUser) {
        this.servUser = serviceUser;
        this.persistenceData.setDirty(true);
    }

    public String getServicePassword() {
        return servPass;
    }

    public void setServicePassword(String servicePassword) {
        // The literal "****" is ignored, leaving both the stored password and the dirty flag
        // untouched, while any other value replaces it; a null argument throws
        // NullPointerException from the equals call.
        if (!servicePassword.equals("****")) {
            this.servPass = servicePassword;
            this.persistenceData.setDirty(true);
        }
    }
}
