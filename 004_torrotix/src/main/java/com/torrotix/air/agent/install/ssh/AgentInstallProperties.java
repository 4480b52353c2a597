package com.torrotix.air.agent.install.ssh;

import java.util.Properties;

/**
 * The settings handed to the agent installer on the target host, as a properties file: agentName,
 * installDirectory, javaHome, serverHost, serverPort, mutualAuth, proxyHost, proxyPort, and any
 * further property set by name. Unset settings are left out.
 */
public class AgentInstallProperties {

    private final Properties properties = new Properties();

    public void setAgentName(String agentName) {
        put("agentName", agentName);
    }

    public void setInstallDir(String installDir) {
        put("installDirectory", installDir);
    }

    public void setJavaHome(String javaHome) {
        put("javaHome", javaHome);
    }

    /**
     * @param jmsHost the server host the agent connects to
     */
    public void setJmsHost(String jmsHost) {
        put("serverHost", jmsHost);
    }

    public void setJmsPort(Integer jmsPort) {
        put("serverPort", jmsPort == null ? null : jmsPort.toString());
    }

    public void setProxyHost(String proxyHost) {
        put("proxyHost", proxyHost);
    }

    public void setProxyPort(Integer proxyPort) {
        put("proxyPort", proxyPort == null ? null : proxyPort.toString());
    }

    public void setUsingMutualAuth(boolean mutualAuth) {
        put("mutualAuth", String.valueOf(mutualAuth));
    }

    public void setProperty(String name, String value) {
        put(name, value);
    }

    /**
     * @return a copy of the settings
     */
    public Properties toProperties() {
        Properties result = new Properties();
        result.putAll(properties);
        return result;
    }

    private void put(String name, String value) {
        if (value == null) {
            properties.remove(name);
        }
        else {
            properties.setProperty(name, value);
        }
    }
}
