/*
 * Installs deploy agents on remote machines over SSH: for one existing agent, for a batch of hosts
 * listed in the request, or from settings passed directly as arguments. The JSON paths check the
 * Install Remote Agents permission, read SSH credentials and a stored install-settings record,
 * copy those settings into the installer's own AgentInstallProperties type, and pass them with an
 * SSHClient to SshAgentInstaller. The batch path first creates or reuses agent records under the
 * system user and commits them. It then installs host by host and stops at the first failure.
 * Errors reach REST callers as UIException and direct callers as RuntimeException.
 */
package com.torrotix.ds.web.rest.agent;

import com.torrotix.air.agent.install.ssh.SshAgentInstallConfig;
import com.torrotix.air.agent.install.ssh.SshAgentInstaller;
import com.torrotix.air.agent.install.ssh.SshCredentials;
import com.torrotix.air.agent.install.ssh.SshHost;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.webext.exception.UIException;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.UpgradeHelper;
import com.torrotix.ds.subsys.deploy.agent.install.AgentInstallProperties;
import com.torrotix.ds.subsys.deploy.agent.install.SshAgentInstallPropertiesFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.file.SshFactory;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.security.SecurityUser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import net.schmizz.sshj.SSHClient;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/agent/sshInstallAgent")
public class SshInstallAgentResource {
    private static final Logger log = Logger.getLogger(SshInstallAgentResource.class);
    @Context UriInfo uriInfo;

    public static SshInstallAgentResource getInstance() {
        return new SshInstallAgentResource();
    }

    @PUT
    @Path("/{agentId}")
    @Produces({"application/json"})
    public JSONObject sshInstallAgentFromInstallable(@PathParam("agentId") AgentParam param, String input) throws UIException {
        Agent curAgent = param.getValue();
        // Passing null makes the internal install build a default SshAgentInstaller; on success
        // the REST caller gets an empty object.
        sshInstallAgentFromInstallable(curAgent, input, null);
        return new JSONObject();
    }

    public void sshInstallAgentFromInstallable(Agent curAgent, String input, SshAgentInstaller installer) throws UIException {
        // Checked before the JSON is parsed, outside the try, so a denial is not rewrapped by the
        // catch below.
        hasPermissionToRemoteInstallAgents();
        JSONArray teamMappings = null;
        try {
            JSONObject json = new JSONObject(input);
            // The key is first read as a string and only re-read as an array when that is
            // non-null, so an absent teamMappings key leaves the agent's mappings untouched.
            if (JSONUtilities.getStringFromJsonObject(json, "teamMappings") != null) {
                teamMappings = JSONUtilities.getJsonArrayFromJsonObject(json, "teamMappings");
            }
            SshCredentials sshCreds = readSshCredentialsFromJson(json);
            AgentInstallProperties persistentProps = getSshAgentInstallPropertiesFactory().getSshAgentInstallProperties(
                    JSONUtilities.getUUIDFromJsonObject(json, "agentInstallProps"));

            com.torrotix.air.agent.install.ssh.AgentInstallProperties installProps = createAgentInstallProperties(persistentProps);
            installProps.setAgentName(curAgent.getName());

            // The address is the agent's ip property and the port is fixed at 22, unlike the batch
            // path, which takes the port from the request.
            SshHost host = new SshHost(curAgent.getProperty("ip"), 22);

            if (teamMappings != null) {
                AgentResource.getInstance().saveTeamMappings(curAgent, teamMappings);
            }

            // Commits the mapping changes and opens a new transaction before the SSH install
            // starts, so those changes are committed before any install error is thrown.
            UDTxManagerLookup.get().commitAndBegin();

            sshInstallAgentInternal(installProps, host, sshCreds, persistentProps.getJavaHomePath(), persistentProps.getTempDirPath(), installer);


        } catch (Exception e) {
            // Every exception raised inside the try, checked or not, leaves as a UIException
            // carrying its message.
            throw new UIException(e.getMessage(), e);
        }
    }

    @PUT
    @Produces({"application/json"})
    public JSONObject sshInstallAgent(String input) throws UIException {
        sshInstallAgent(input, null);
        return new JSONObject();
    }
    public void sshInstallAgent(String input, SshAgentInstaller installer) throws UIException {
        // Order matters here: all names are checked and agent records made for every host, then
        // committed, and only then does any install begin.
        hasPermissionToRemoteInstallAgents();
        JSONArray teamMappings = null;
        try {
            JSONObject json = new JSONObject(input);
            if (JSONUtilities.getStringFromJsonObject(json, "teamMappings") != null) {
                teamMappings = JSONUtilities.getJsonArrayFromJsonObject(json, "teamMappings");
            }
            SshCredentials sshCreds = readSshCredentialsFromJson(json);
            List<SshHost> sshHosts = readSshHostsFromJson(json);
            AgentInstallProperties persistentProps = getSshAgentInstallPropertiesFactory().getSshAgentInstallProperties(
                    JSONUtilities.getUUIDFromJsonObject(json, "agentInstallProps"));

            com.torrotix.air.agent.install.ssh.AgentInstallProperties installProps
                = createAgentInstallProperties(persistentProps);


            String agentNameBase = JSONUtilities.getStringFromJsonObject(json, "name");

            AgentResource agentResource = new AgentResource();
            // validate all the names before creating the agent objects, we don't want to install any agents
            // if one of the agents is already connected
            Map<SshHost, String> hostToName = new HashMap<>();
            // The caller's user is swapped for the system user while agents are looked up and
            // created, and the finally block restores it even when a name check throws.
            SecurityUser user = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                for (SshHost sshHost : sshHosts) {
                    StringBuilder agentName = new StringBuilder(agentNameBase);
                    // A 1-based position suffix is added only when there are several hosts: base
                    // web with three hosts gives web-1, web-2 and web-3, while a single host keeps
                    // plain web. indexOf gives each host its own position because
                    // readSshHostsFromJson keeps no repeated hostnames.
                    if (sshHosts.size() > 1) {
                        int hostIndex = sshHosts.indexOf(sshHost) + 1;
                        agentName.append("-" + hostIndex);
                    }
                    String thisName = agentName.toString();
                    hostToName.put(sshHost, thisName);
                    Agent agent = getAgentFactory().getAgentForName(thisName);
                    // A missing agent is created; an existing one is reused unless it is
                    // connected, and a connected one aborts the whole request before anything is
                    // installed.
                    if (agent == null) {
                        agent = getAgentFactory().createAgent(thisName, null);
                    }
                    else {
                        if (agent.isConnected()) {
                            throw new TranslatableException("An agent named %s is already connected to the server.", thisName);
                        }
                    }
                    // Mappings are applied to every named agent, new or reused.
                    if (teamMappings != null) {
                        agentResource.saveTeamMappings(agent, teamMappings);
                    }
                }
            }
            finally {
                UserLookup.setUser(user);
            }

            // save the created agent objects
            UDTxManagerLookup.get().commitAndBegin();

            // install the agents
            for (SshHost  sshHost : sshHosts) {
                // installProps is one shared object, so only the agent name changes from host to
                // host.
                String agentName = hostToName.get(sshHost);
                installProps.setAgentName(agentName);
                try {
                    sshInstallAgentInternal(installProps, sshHost, sshCreds,
                            persistentProps.getJavaHomePath(), persistentProps.getTempDirPath(), installer);
                }
                catch (Exception e) {
                    // The failed list is the failing host plus every later host, since the loop
                    // stops here; with hosts a, b and c failing on b, the list is b and c.
                    List<SshHost> failedHosts = sshHosts.subList(sshHosts.indexOf(sshHost), sshHosts.size());

                    StringBuilder failedMessage = new StringBuilder();
                    // Several failed hosts are listed, and the trailing comma and space are
                    // removed by deleting the last two characters; with only one (the last host
                    // failed) the underlying error message is used instead.
                    if (failedHosts.size() > 1) {
                        failedMessage.append(" (");
                        failedMessage.append(TranslateUtil.i18n("Agents were not installed on the following hosts: "));
                        for (SshHost failedSshHost : failedHosts) {
                            failedMessage.append(failedSshHost.getHostname());
                            failedMessage.append(", ");
                        }
                        failedMessage.delete(failedMessage.length() - 2, failedMessage.length());
                        failedMessage.append(")");
                    }
                    else {
                        failedMessage.append(e.getMessage());
                    }

                    // The hostname and the suffix built above fill the two placeholders; the outer
                    // catch turns this into a UIException.
                    throw new TranslatableException("Error installing agent to %s. %s", e, sshHost.getHostname(), failedMessage);
                }
            }
        }
        catch (Exception e) {
            // TranslatableExceptions, from the connected-name check or the install loop, pass on
            // their translated message; any other exception passes its raw message.
            if (e instanceof TranslatableException) {
                throw new UIException(((TranslatableException) e).getTranslatedMessage(), e);
            }
            throw new UIException(e.getMessage(), e);
        }
    }

    private com.torrotix.air.agent.install.ssh.AgentInstallProperties createAgentInstallProperties(
        AgentInstallProperties persistentProps) {

        com.torrotix.air.agent.install.ssh.AgentInstallProperties installProps
            = new com.torrotix.air.agent.install.ssh.AgentInstallProperties();
        installProps.setJavaHome(persistentProps.getJavaHomePath());
        installProps.setJmsHost(persistentProps.getServerHost());
        installProps.setJmsPort(persistentProps.getServerPort());
        installProps.setInstallDir(persistentProps.getAgentDir());
        // The proxy host is empty when no proxy port is stored; otherwise the server host doubles
        // as the proxy host.
        installProps.setProxyHost(persistentProps.getProxyPort() == null ? "" : persistentProps.getServerHost());
        installProps.setProxyPort(persistentProps.getProxyPort());
        // Boolean.getBoolean reads the JVM system property server.jms.mutualAuth and is true only
        // when it equals true ignoring case; an unset property means false.
        installProps.setUsingMutualAuth(Boolean.getBoolean("server.jms.mutualAuth"));
        // The agent is also given the server's configured external URL.
        installProps.setProperty("server.url", SystemConfiguration.getInstance().getExternalURL());
        return installProps;
    }

    private SshCredentials readSshCredentialsFromJson(JSONObject json) {
        String username = JSONUtilities.getStringFromJsonObject(json, "username");
        String password = JSONUtilities.getStringFromJsonObject(json, "password");

        SshCredentials result;
        // A null or empty password selects the username-only constructor, otherwise password
        // credentials; the install step treats a PUBLICKEY auth type specially on failure.
        if (password == null || password.length() == 0) {
            result = new SshCredentials(username);
        } else {
            result = new SshCredentials(username, password);
        }
        return result;
    }

    private List<SshHost> readSshHostsFromJson(JSONObject json) {
        List<SshHost> result = new ArrayList<>();
        List<String> uniqueHostnames = new ArrayList<>();
        // hosts is one string with one host per line, all sharing the single port; lines are
        // trimmed, blank lines skipped and repeats kept once in first-seen order, so a, then b
        // with spaces around it, a blank line and a again gives [a, b].
        String hosts = JSONUtilities.getStringFromJsonObject(json, "hosts").trim();
        int port = JSONUtilities.getIntegerFromJsonObject(json, "port");

        for (String host : hosts.split("\n")) {
            host = host.trim();
            if (host.length() > 0 && !uniqueHostnames.contains(host)) {
                result.add(new SshHost(host, port));
                uniqueHostnames.add(host);
            }
        }
        return result;
    }

    private void sshInstallAgentInternal(com.torrotix.air.agent.install.ssh.AgentInstallProperties installProps, SshHost sshHost,
            SshCredentials sshCredentials, String javaHomePath, String tempDirPath,
            SshAgentInstaller installer) throws UIException {
        // Checked again, so every JSON install path asserts the permission right before
        // connecting.
        hasPermissionToRemoteInstallAgents();
        SshAgentInstallConfig config = new SshAgentInstallConfig(sshHost, sshCredentials, javaHomePath, tempDirPath);
        // Each install gets a fresh SSHClient; the installer jar location comes from
        // UpgradeHelper, and a default installer is built from it only when none was passed in.
        SSHClient sshClient = new SSHClient();
        String agentInstallerPath = UpgradeHelper.getInstance().getJarLocation();
        File agentInstallerFile = new File(agentInstallerPath);
        if (installer == null) {
            installer = new SshAgentInstaller(agentInstallerFile);
        }
        try {
            installer.install(sshClient, config, installProps);
        }
        catch (IOException e) {
            String message = e.getMessage();

            SshCredentials.AuthenticationType authType = sshCredentials.getAuthType();
            // When the message contains this text and the credentials use PUBLICKEY, it is
            // replaced with translated guidance on where the server looks for the private key.
            if (message != null && message.contains("Exhausted available authentication methods")
                && authType.equals(SshCredentials.AuthenticationType.PUBLICKEY)) {
                message = TranslateUtil.i18n("Public key authentication failed. "
                    + "Contact system administrator to ensure private key is in <userhome>/.ssh/id_rsa or <userhome>/.ssh/id_dsa. "
                    + "TorroTix Deploy does not support passphrase protected private keys. "
                    + "<userhome> is the home of the user that the TorroTix Deploy server process runs as.");
            }
            throw new UIException(message);
        }
    }

    /**
     * Installs an agent over SSH using explicitly given settings.
     **/
    public void sshInstallAgentInternal(String name, String host, int port,
            String username, String password, String installDir, String javaHomePath, String tempDirPath,
            String serverHost, int serverPort, Integer proxyPort, boolean mutualAuth) throws RuntimeException {
        // This path builds everything from its arguments and gets the SSHClient, installer file
        // and installer from factories; because the permission check is inside the try, a denial
        // also comes out as RuntimeException.
        try {
            hasPermissionToRemoteInstallAgents();

            SshHost sshHost = new SshHost(host, port);
            SshCredentials sshCreds = null;
            if (password == null || password.length() == 0) {
                sshCreds = new SshCredentials(username);
            } else {
                sshCreds = new SshCredentials(username, password);
            }
            SshAgentInstallConfig config = new SshAgentInstallConfig(sshHost, sshCreds, javaHomePath, tempDirPath);
            com.torrotix.air.agent.install.ssh.AgentInstallProperties installProps
                = new com.torrotix.air.agent.install.ssh.AgentInstallProperties();
            installProps.setAgentName(name);
            installProps.setInstallDir(installDir);
            installProps.setJavaHome(javaHomePath);
            installProps.setJmsHost(serverHost);
            installProps.setJmsPort(serverPort);
            // Proxy host and port are set only when a proxy port is given; otherwise they keep the
            // installer type's defaults.
            if (proxyPort != null) {
                installProps.setProxyHost(serverHost);
                installProps.setProxyPort(proxyPort);
            }
            installProps.setUsingMutualAuth(mutualAuth);
            installProps.setProperty("server.url", SystemConfiguration.getInstance().getExternalURL());
            SSHClient sshClient = getSshFactory().createSshClient();
            String agentInstallerPath = UpgradeHelper.getInstance().getJarLocation();
            File agentInstallerFile = FactoryLookup.getFileFactory().createFile(agentInstallerPath);
            SshAgentInstaller installer = getSshFactory().createSshAgentInstaller(agentInstallerFile);
            installer.install(sshClient, config, installProps);
        }
        catch (Exception e) {
            // Any failure becomes a RuntimeException carrying only the message text.
            throw new RuntimeException(e.getMessage());
        }
    }

    private void hasPermissionToRemoteInstallAgents() {
        // Every install path calls this before doing any work.
        SecuritySchemaHelper.getInstance().assertAction("Install Remote Agents");
    }

    private SshFactory getSshFactory() {
        return FactoryLookup.getSshFactory();
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    private SshAgentInstallPropertiesFactory getSshAgentInstallPropertiesFactory() {
        return FactoryLookup.getSshAgentInstallPropertiesFactory();
    }

}
