/*
 * Offers two PUT endpoints that start remote agent installs over WinRS: one for an existing agent
 * named in the path, one for a newline-separated list of hosts in the JSON body. Both read install
 * properties, credentials and optional team mappings from the JSON, save the mappings, commit, and
 * then call winrsInstallAgentInternal once per agent. That method builds the property map the
 * install command expects, creates a log-upload auth token, and runs the command on the configured
 * WinRS agent, either as a persisted agent command or through the plugin execution service with a
 * log upload. Every exception reaches the caller as a UIException.
 */
package com.torrotix.ds.web.rest.agent;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandOutcome;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.air.devilfish.apps.plugin.PluginCommandLogUpload;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.webext.exception.UIException;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.Features;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.AutomationPluginExecutionService;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.AgentCommandService;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandType;
import com.torrotix.ds.subsys.deploy.agent.install.WinRSAgentInstallProperties;
import com.torrotix.ds.subsys.deploy.agent.install.WinRSAgentInstallPropertiesFactory;
import com.torrotix.ds.subsys.deploy.agent.install.WinRSExecutionListener;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityUser;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@Path("/agent/winrsInstallAgent")
public class WinRSInstallAgentResource {

    /**
     * The plugin and its install command share one name, and winrsInstallAgentInternal looks up
     * both by it.
     */
    public static final String WINRS_PLUGIN_NAME = "WinRS Agent Install"; //$NON-NLS$
    public static final String WINRS_INSTALL_COMMAND_NAME = "WinRS Agent Install"; //$NON-NLS$

    private static final Logger log = Logger.getLogger(WinRSInstallAgentResource.class);

    @Context
    UriInfo uriInfo;

    /**
     * Creates a new, plain instance on each call rather than one built by JAX-RS.
     */
    public static WinRSInstallAgentResource getInstance() {
        return new WinRSInstallAgentResource();
    }

    /**
     * Installs an already defined agent from an already defined installable
     * @throws UIException 
     */
    @PUT
    @Path("/{agentId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject winrInstallAgentFromInstallable(
            @PathParam("agentId") AgentParam param,
            String input) throws UIException {

        // Checked before the request body is read.
        SecuritySchemaHelper.getInstance().assertAction("Install Remote Agents"); //$NON-NLS$

        JSONArray teamMappings = null;
        try {
            Agent curAgent = param.getValue();
            
            JSONObject json = new JSONObject(input);
           
            // The string lookup only tests that the key is present; the value is then read again
            // as an array.
            if (JSONUtilities.getStringFromJsonObject(json, "teamMappings") != null) { //$NON-NLS$
                teamMappings = JSONUtilities.getJsonArrayFromJsonObject(json, "teamMappings"); //$NON-NLS$
            }
    
            // The id selects stored WinRS install properties, which supply the directories, server
            // address, service and proxy settings used in the property map.
            UUID agentInstallPropsId = JSONUtilities.getUUIDFromJsonObject(json, "agentInstallProps"); //$NON-NLS$
    
            WinRSAgentInstallProperties props = getWinRSAgentInstallPropertiesFactory().getWinRSAgentInstallProperties(agentInstallPropsId);
            
            String username = JSONUtilities.getStringFromJsonObject(json, "username"); //$NON-NLS$
            String password = JSONUtilities.getStringFromJsonObject(json, "password"); //$NON-NLS$
            
            if (teamMappings != null) {
                AgentResource.getInstance().saveTeamMappings(curAgent, teamMappings);
            }

            // Commits the saved team mappings and opens a new transaction before the install runs,
            // so the mappings stay stored even if the install throws.
            UDTxManagerLookup.get().commitAndBegin();
            winrsInstallAgentInternal(curAgent.getName(), username, password, props);
        }
        catch (Exception e) {
            // A translatable exception passes on its translated message; any other exception
            // passes on its raw message.
            if (e instanceof TranslatableException) {
                throw new UIException(((TranslatableException) e).getTranslatedMessage(), e);
            }
            throw new UIException(e.getMessage(), e);
        }
        // Success returns an empty JSON object.
        return new JSONObject();
    }

    /**
     * Attempts to remote install an agent through a WindowsShell
     * @throws UIException
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject winrsInstallAgent(String input) throws UIException {
        JSONArray teamMappings = null;
        try {
            JSONObject json = new JSONObject(input);
            if (JSONUtilities.getStringFromJsonObject(json, "teamMappings") != null) { //$NON-NLS$
                teamMappings = JSONUtilities.getJsonArrayFromJsonObject(json, "teamMappings"); //$NON-NLS$
            }
            
            // The Manage Teams action is demanded only when the body carries team mappings.
            hasPermissionToRemoteInstallAgents(teamMappings != null);

            UUID agentInstallPropsId = JSONUtilities.getUUIDFromJsonObject(json, "agentInstallProps"); //$NON-NLS$

            WinRSAgentInstallProperties props = getWinRSAgentInstallPropertiesFactory().getWinRSAgentInstallProperties(agentInstallPropsId);
            String hostsString = JSONUtilities.getStringFromJsonObject(json, "hosts"); //$NON-NLS$
            String username = JSONUtilities.getStringFromJsonObject(json, "username"); //$NON-NLS$
            String password = JSONUtilities.getStringFromJsonObject(json, "password"); //$NON-NLS$
            
            // Each line names one host and one agent. Whitespace around a host name is removed.
            String[] hosts = hostsString.trim().split("\\s*\n\\s*"); //$NON-NLS$

            // The caller is kept so it can be restored; the agent lookups and creations below run
            // as the system user.
            SecurityUser user = UserLookup.getUser();
            
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                
                // This first pass only checks and stages agents and mappings; a connected agent
                // throws before the commit, so no host in the list is installed.
                for (String hostname : hosts) {
                    Agent agent = getAgentFactory().getAgentForName(hostname);
                    // If the agent doesn't exist, create it; a connected agent of that name is an error.
                    if (agent == null) {
                        agent = getAgentFactory().createAgent(hostname, null);
                    }
                    else if (agent.isConnected()) {
                        throw new TranslatableException("An agent named %s is already connected to the server.", new Object[]{hostname}); //$NON-NLS$
                    }
                    
                    if (teamMappings != null) {
                        // try to store and NOT commit until we consider it valid
                        new AgentResource().saveTeamMappings(agent, teamMappings);
                    }
                }
            }
            finally {
                // Restores the caller even when a check throws, so the request does not go on as
                // the system user.
                UserLookup.setUser(user);
            }
            
            // We've checked for errors, now we can commit it.
            UDTxManagerLookup.get().commitAndBegin();
            
            // Second pass, in list order: an exception for one host ends the loop, and later hosts
            // are not installed.
            for (String hostname : hosts) {
                winrsInstallAgentInternal(hostname, username, password, props);
            }
            
        }
        catch (Exception e) {
            if (e instanceof TranslatableException) {
                throw new UIException(((TranslatableException) e).getTranslatedMessage(), e);
            }
            throw new UIException(e.getMessage(), e);
        }
        return new JSONObject();
    }

    /**
     * Builds the property map for the WinRS install command and runs that command on the server's
     * configured WinRS agent; agentName is both the new agent's name and the host it is installed
     * on. Throws TranslatableException when no WinRS agent is configured.
     */
    void winrsInstallAgentInternal(String agentName, String username, String password, WinRSAgentInstallProperties props) throws GeneralSecurityException {

        // get the WinRS agent
        Agent agent = SystemConfiguration.getInstance().getWinRSAgent();

        if (agent == null) {
            throw new TranslatableException(
                "Agent for running WinRS Agent Installs not configured. Please check System Settings page and configure appropriately.",
                new Object[0]);
        }

        // get the plugin
        AutomationPlugin plugin = getAutomationPluginFactory()
                .getLatestPluginForName(WINRS_PLUGIN_NAME);

        // get the command
        Command command = plugin
                .getCommandByName(WINRS_INSTALL_COMMAND_NAME);

        // gather the props
        Map<String, String> propsMap = new HashMap<String, String>();

        // A null name becomes an empty string here, while agentHost below receives the value as
        // given.
        propsMap.put("agentName", StringUtils.defaultString(agentName));
        propsMap.put("installDirectory", props.getAgentDir());
        propsMap.put("javaHome", props.getJavaHomePath());
        propsMap.put("tempDirectory", props.getTempDirPath());
        propsMap.put("serverHost", props.getServerHost());
        propsMap.put("serverPort", props.getServerPort().toString());
        // Boolean.getBoolean reads the JVM system property server.jms.mutualAuth, so this is
        // "true" only when that property equals true ignoring case; when it is unset the value is
        // "false".
        propsMap.put("mutualAuth",
                String.valueOf(Boolean.getBoolean("server.jms.mutualAuth"))); //$NON-NLS$
        // A service install is always requested; the service entries below are added only when a
        // service name is configured.
        propsMap.put("installService", "true");
        propsMap.put("agentHost", agentName);
        String serviceName = props.getServiceName();

        if (serviceName != null) {
            propsMap.put("serviceName", serviceName);
            propsMap.put("autoStartService", String.
                valueOf(props.isAutoStart()));
            String serUser = props.getServiceUser();

            // A missing service user is sent as an empty login.
            if (serUser == null) {
                serUser = "";
            }

            propsMap.put("serviceLogin", serUser);
            // A missing service password is sent as the literal "nopass".
            propsMap.put("servicePassword", props.getServicePassword() == null ? "nopass" : props.getServicePassword());
        }

        propsMap.put("serverUrl",
                SystemConfiguration.getInstance().getExternalURL());

        propsMap.put("username", username);
        propsMap.put("password", password);
        
        propsMap.put("proxyHost", props.getProxyPort() == null ? "" : props.getServerHost());
        // Without a proxy port both proxy entries are empty strings; with one, proxyPort is its
        // string form.
        if (props.getProxyPort() != null) {
            propsMap.put("proxyPort", props.getProxyPort().toString());
        }
        else {
            propsMap.put("proxyPort", "");
        }
        
        // Generate an auth token to allow the winrs-install plugin to talk to the server for log upload.
        String authToken = getAutomationPluginExecutionService().
                generateNoPermissionAuthToken("WinRS Install Token"); //$NON-NLS$
        
        // Holds the secret values themselves, not keys, and is passed to the command as its secure
        // values; null passwords are left out.
        HashSet<String> secureProps = new HashSet<String>();
        if (password != null) {
            secureProps.add(password);
        }
        if (props.getServicePassword() != null) {
            secureProps.add(props.getServicePassword());
        }

        // execute the plugin
        WinRSExecutionListener listener = new WinRSExecutionListener(agentName, authToken);

        PluginCommandLogUpload logUpload = null;

        // In web mode the command is persisted as an AgentCommand addressed to the WinRS agent's
        // endpoint; otherwise the plugin execution service runs it with a log upload that carries
        // the token.
        if (Features.isWebAgentCommEnabled() && agent.isCommWebMode()) {
            Map<String, String> environment = new HashMap<String, String>();
            environment.put("AH_WEB_URL", SystemConfiguration.getInstance().getExternalURL()); //$NON-NLS$
            // Here the token reaches the plugin through the environment, so it is added to the
            // secure values as well; in the other path it travels only in the upload's auth
            // header.
            environment.put("AUTH_TOKEN", authToken); //$NON-NLS$
            secureProps.add(authToken);

            AgentCommand cmd = new AgentCommand();

            // A new id, NEW state and INCOMPLETE outcome mark a command not yet run, and the
            // plugin id and version pin the exact plugin found above.
            cmd.setId(IDGenerator.createID());
            cmd.setOutcome(CommandOutcome.INCOMPLETE);
            cmd.setState(CommandState.NEW);
            cmd.setType(AgentCommandType.WINRS);
            cmd.setAgentId(new AgentId(agent.getEndpointId()));
            cmd.setStepName(command.getName());
            cmd.setPluginId(command.getPlugin().getPluginId());
            cmd.setPluginVer(command.getPlugin().getPluginVersion().toString());
            cmd.setWorkDirName("../var/temp"); //$NON-NLS$
            cmd.setProps(propsMap);
            cmd.setEnvProps(environment);
            cmd.setSecureValues(secureProps);
            listener.addStateToAgentCommand(cmd);

            getAgentCommandService().runCommand(cmd, null);
        }
        else {
            // One header source serves both as the upload's auth header and as the URL source's
            // input, which hashes that header into the upload token; its destroyTokens deletes the
            // auth token.
            WinRSAuthHeaderSourceImpl authHeaderSource = new WinRSAuthHeaderSourceImpl(authToken);
            WinRSUploadUrlSourceImpl urlSource = new WinRSUploadUrlSourceImpl(agentName, authHeaderSource);
            logUpload = new PluginCommandLogUpload(urlSource);
            logUpload.setAuthHeaderSource(authHeaderSource);

            getAutomationPluginExecutionService().runWinRSCommand(agent, command, listener, propsMap, secureProps, logUpload);
        }

    }

    /**
     * Each factory and service getter looks up its instance again on every call.
     */
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
    
    private void hasPermissionToRemoteInstallAgents(boolean withTeams) {
        SecuritySchemaHelper.getInstance().assertAction("Install Remote Agents"); //$NON-NLS$
        if (withTeams) {
            SecuritySchemaHelper.getInstance().assertAction("Manage Teams"); //$NON-NLS$
        }
    }
    
    private WinRSAgentInstallPropertiesFactory getWinRSAgentInstallPropertiesFactory() {
        return FactoryLookup.getWinRSAgentInstallPropertiesFactory();
    }

    /**
     * Protected, so a subclass can override which service instances are used.
     */
    protected AutomationPluginExecutionService getAutomationPluginExecutionService() {
        return AutomationPluginExecutionService.getInstance();
    }

    protected AgentCommandService getAgentCommandService() {
        return ServiceRegistry.getInstance().getInstance(
                AgentCommandService.class);
    }
}
