package com.torrotix.air.agent.install.ssh;

/**
 * Where and as whom an agent is installed over SSH, and which Java and temporary folder the
 * installer uses on that host.
 */
public class SshAgentInstallConfig {

    private final SshHost host;
    private final SshCredentials credentials;
    private final String javaHomePath;
    private final String tempDirPath;

    public SshAgentInstallConfig(SshHost host, SshCredentials credentials, String javaHomePath, String tempDirPath) {
        this.host = host;
        this.credentials = credentials;
        this.javaHomePath = javaHomePath;
        this.tempDirPath = tempDirPath;
    }

    public SshHost getHost() {
        return host;
    }

    public SshCredentials getCredentials() {
        return credentials;
    }

    public String getJavaHomePath() {
        return javaHomePath;
    }

    public String getTempDirPath() {
        return tempDirPath;
    }
}
