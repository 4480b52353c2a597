/*
 * Installs an agent on a remote host over SSH in response to a PUT request. It first checks that
 * the caller holds the remote-install action. It then makes sure an agent record exists under the
 * given name, switching to the system user for that step and switching back afterwards. A named
 * agent that is already connected stops the install. The SSH work itself is handed to
 * SshInstallAgentResource. A RuntimeException from registration or install becomes a 400 response
 * carrying its message, and success returns 200 with fixed text.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.web.rest.agent.SshInstallAgentResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.security.SecurityUser;

import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 *  Installs a new TorroTix Deploy agent on a remote host (using SSH).
 */
@Path("/sshInstallAgent")
@Summary("Resource for installing an agent over SSH.")
public class SshInstallAgentCLIResource {
    /**
     * Returns a fresh instance on each call; the class holds no fields, so instances share no
     * state.
     */
    public static SshInstallAgentCLIResource getInstance() {
        return new SshInstallAgentCLIResource();
    }

    /**
     * Install the agent.
     */
    @PUT @Path("/installNewAgent")
    @Produces("application/json")
    @Summary("Install an agent")
    @Description("This command installs an agent over SSH.")
    public Response installAgent(
            @QueryParam("name") @Required @Description("Name of the agent resource")
            String name,
            @QueryParam("host") @Required 
            @Description("Host name or IP address of the system to install the agent on")
            String host,
            @QueryParam("port") @Required
            @Description("SSH port of the agent system; the default port is 22")
            int port,
            @QueryParam("sshUsername") @Required
            @Description("SSH user name to use to connect to the agent system")
            String username,
            @QueryParam("sshPassword")
            @Description("SSH password for the agent system; leave blank to use public key "
                + " authentication instead")
            String password,
            @QueryParam("installDir") @Required
            @Description("Installation directory for the agent")
            String installDir,
            @QueryParam("javaHomePath") @Required
            @Description("Path to Java on the agent system")
            String javaHomePath,
            @QueryParam("tempDirPath") @Required
            @Description("Path to directory to install from on the agent system")
            String tempDirPath,
            @QueryParam("serverHost") @Required
            @Description("Host name or IP address of the TorroTix Deploy server or agent relay "
                + "that the agent connects to")
            String serverHost,
            @QueryParam("serverPort") @Required
            @Description("Agent communication port of the TorroTix Deploy server (7918) or agent relay (7916) "
                + "the agent connects to")
            int serverPort,
            @QueryParam("relayWebPort")
            @Description("HTTP proxy port of the agent relay, if the agent is connecting to "
                + " an agent relay; the default is 20080")
            Integer proxyPort,
            @QueryParam("mutualAuth")
            @Description("Specify true to enforce certificate validation for mutual authentication")
            boolean mutualAuth)
            throws Exception {
        
        // Called before the try, so anything it throws propagates unchanged instead of becoming
        // the 400 response built below.
        hasPermissionToRemoteInstallAgents();

        try {
            // start the install agent process
            SecurityUser user = UserLookup.getUser();
            // The original user is captured just above so the finally block can restore it even
            // when the lookup, the creation or the connected-agent check throws.
            try {
                // impersonate the system user to create the external agent
                UserLookup.setUser(UserLookup.getSystemUser());
                
                // A missing agent is created first. An existing agent that is not connected is
                // reused as it is, and the install then runs against that name.
                Agent agent = getAgentFactory().getAgentForName(name);
                if (agent == null){ 
                    getAgentFactory().createAgent(name, null);
                }
                else if (agent.isConnected()) {
                    // An agent with this name that is currently connected ends the request here,
                    // before any SSH work starts; the finally block still restores the caller.
                    throw new TranslatableException("An agent named %s is already connected to the server.",
                            name);
                }
            }
            finally {
                // The original user is restored before the SSH install, so sshInstallAgentInternal
                // runs as the caller rather than as the system user.
                UserLookup.setUser(user);
            }
            
            SshInstallAgentResource.getInstance().sshInstallAgentInternal(name, host, port, username, password, installDir, 
                    javaHomePath, 
                    tempDirPath, serverHost, serverPort, proxyPort, mutualAuth);  
        }
        catch(RuntimeException e) {
            // Only RuntimeExceptions are converted: the exception becomes the cause, and its
            // message is the response body with status BAD_REQUEST. Checked exceptions propagate
            // from the method as declared.
            throw new WebApplicationException(e, Response.status(Response.Status.BAD_REQUEST).
                    entity(e.getMessage()).build());
        }
        
        //return success response
        return Response.status(Response.Status.OK).entity("Operation successful.").build();
    }
    
    
    /**
     * Gates the whole install on the caller holding the "Install Remote Agents" action.
     */
    private void hasPermissionToRemoteInstallAgents() {
        SecuritySchemaHelper.getInstance().assertAction("Install Remote Agents");
    }
    
    /**
     * Looked up afresh through FactoryLookup on each call rather than cached in a field.
     */
    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
}
