package com.torrotix.ds.subsys.deploy.agent.discovery;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandType;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityResource;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Listener for AUTO_DISCOVER commands. When the agent reports a role name, a child resource with
 * that role is created under the discovered resource.
 */
public class AutoDiscoverExecutionListener extends DiscoveryExecutionListener {

    private static final long serialVersionUID = 1199564517323087649L;

    private static Logger log = Logger.getLogger(AutoDiscoverExecutionListener.class); 
    
    /* Constructor for the discovery listener
     */
    public AutoDiscoverExecutionListener(DiscoveryExecutionRecord record) {
        super(record);
    }
    
    /* Constructor for the discovery listener
     */
    public AutoDiscoverExecutionListener(UUID resourceId, String commandName) {
        super(resourceId, commandName);
    }

    /* 
     * Post response to resource post-creation auto discovery. This will
     * see if the commands outputProperties has a rolename. If it does, then
     * it will use it to create an identically named role as a child of the
     * specified parent resource.
     */
    public void commandSucceeded(AgentCommand cmd) {
        // The base class marks the execution record SUCCESS in a separate transaction before any
        // role is created.
        super.commandSucceeded(cmd);
        
        Properties properties = cmd.getOutputPropsAsProperties();
        String roleName = properties.getProperty("roleName");
        
        // Only an absent property stops here; an empty string goes on to the role lookup.
        if (roleName == null) {
            // There is no resource created, do nothing.
            log.debug("Got response without role name. Doing nothing!");
            return;
        }

        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                /* If the response has a proper role, create it as a child of the
                 * resource. Else, do nothing.
                 */
                Resource parentResource = getResourceFactory().getResourceForId(getResourceId());
    
                // Don't pass these properties to the created resource
                properties.remove("Status");
                properties.remove("LOI");
                properties.remove("exitCode");
                properties.remove("Exception");
                properties.remove("roleName");
                
                // A null role throws into the catch below, so nothing is committed and no resource
                // is created.
                ResourceRole role = getResourceFactory().getResourceRoleForName(roleName, true);
                if (role == null) {
                    throw new Exception("Could not find role for name " + roleName);
                }
                // Whatever entries remain after the removals above become the role properties of
                // the new resource.
                Map<String, String> propsMap = new HashMap<String, String>();
                // keySet holds Objects; copying into a String[] throws ArrayStoreException if any
                // key is not a String.
                for (String key : properties.keySet().toArray(new String[]{})) {
                    propsMap.put(key, properties.getProperty(key));
                }
    
                SecurityResource resourceSecResource = getResourceFactory()
                        .createResourceForSecured(Resource.class, roleName);
                // The new resource takes the role name as its own name and is created as a child
                // of the parent resource.
                Resource resource = getResourceFactory().createResource(
                        roleName, parentResource, resourceSecResource);
                log.debug("Adding role : " + roleName + " to resource " + resource.getName());
                resource.setResourceRole(role, propsMap);
                resource.setInheritTeam(true);
                resource.applyInheritance();
                resource.createDefaultChildren();
                // Commit comes only after every step, so any exception above leaves no partial
                // resource.
                txman.commit();
            }
            finally {
                UserLookup.setUser(null);
            }
        }
        catch (Exception e) {
            // Only Exception is caught; an Error still propagates after the finally blocks run.
            log.error(e, e);
        }
        finally {
            txman.end();
        }
    }
    
    public void addStateToAgentCommand(AgentCommand cmd) {
        super.addStateToAgentCommand(cmd);
        
        cmd.setType(AgentCommandType.AUTO_DISCOVER);
    }
    
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }
}
