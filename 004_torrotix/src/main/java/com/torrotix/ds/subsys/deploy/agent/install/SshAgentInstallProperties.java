/*
 * Concrete SSH variant of the agent install properties: it adds no fields of its own and only
 * exposes the two base constructors to this package and to subclasses, one keeping the freshly
 * generated id and one replacing it with a given id.
 */
package com.torrotix.ds.subsys.deploy.agent.install;

import java.util.UUID;

public class SshAgentInstallProperties extends AgentInstallProperties {

    private static final long serialVersionUID = 1L;

    /**
     * Constructor 
     */
    protected SshAgentInstallProperties(String name, String description, String agentDir, String javaHomePath, String tempDirPath, String serverHost, Integer serverPort, Integer proxyPort) {
        super(name, description, agentDir, javaHomePath, tempDirPath, serverHost, serverPort, proxyPort);
    }

    /**
     * Constructor 
     */
    protected SshAgentInstallProperties(UUID id, String name, String description, String agentDir, String javaHomePath, String tempDirPath, String serverHost, Integer serverPort, Integer proxyPort) {
        super(id, name, description, agentDir, javaHomePath, tempDirPath, serverHost, serverPort, proxyPort);
    }

}
