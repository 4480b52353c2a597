package com.torrotix.ds.subsys.deploy.agent.discovery;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.ds.plugin.PluginExecutionService;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Singleton that starts discovery, configure, apply and compare commands on agents. Each run
 * creates its own record, admin token and listener.
 */
public class DiscoveryExecutionService extends PluginExecutionService<DiscoveryExecutionRecord> {
    
    private static DiscoveryExecutionService instance = new DiscoveryExecutionService();
    private static final Logger log = Logger.getLogger(DiscoveryExecutionService.class);
    /**
     * Relative work directory passed to every plugin step.
     */
    private static String TEMP_WORK_DIR = "../var/temp";
    private static String FULL_RESOURCE_CONFIG_PROPERTY = "fullResourceConfiguration";

    /**
     * @return the instance
     */
    public static DiscoveryExecutionService getInstance() {
        return instance;
    }
    
    /**
     * Singleton
     */
    private DiscoveryExecutionService() {
    }
    
    public void runAutoDiscoverySteps(final Resource res) {
        // Each command gets its own run, record and admin token.
        List<Command> commands = AutomationPluginFactory.getInstance().getLatestPluginCommandsWithAutoDiscovery();
        for (Command cmd: commands) {
            runAutoDiscoveryCommand(res, cmd);
        }
    }
    
    private PropertyContext getPropertyContextFromAgentAndResourceForCommand(final Resource res, final Command command, final Agent agent){
        PropertyContext propContext = PropertyContext.create();
        PropertyContextHelper.getInstance().addSystemProperties(propContext, propContext.getPropSheet());
        PropertyContextHelper.getInstance().addResourceAndAgentProperties(propContext, propContext.getPropSheet(), res, agent);
        return propContext;
    }

    /*
     * Execute the given command against the given resource
     */
    public DiscoveryExecutionRecord runAutoConfigureCommand(Resource res, Command command) {
        // Uses the root agent and throws if it is offline, before any record is created.
        Agent agent = getAgent(res);
        return runAutoConfigureCommand(res, command, agent, null, null);
    }

    /*
     * Execute the given command against the given resource
     */
    public DiscoveryExecutionRecord runAutoConfigureCommand(final Resource res, 
            final Command command, 
            final Agent agent, 
            final Continuation successCont, 
            final Continuation failureCont) {
        final PropertyContext propContext = getPropertyContextFromAgentAndResourceForCommand(res, command, agent);
        DiscoveryExecutionRecord.DiscoveryExecutionAction action = DiscoveryExecutionRecord.DiscoveryExecutionAction.CONFIGURE;
        // APPLY_CONFIGURATION commands are recorded as APPLY; every other command type is recorded
        // as CONFIGURE.
        if (PluginCommandType.APPLY_CONFIGURATION.equals(command.getType())) {
            action = DiscoveryExecutionRecord.DiscoveryExecutionAction.APPLY;
        }
        final DiscoveryExecutionRecord discoveryExecutionRecord = createExecutionRecord(command, res, agent, action);
        ApplyConfigExecutionListener listener = new ApplyConfigExecutionListener(discoveryExecutionRecord, successCont, failureCont);
        runDiscoveryCommand(command, res, agent, listener, discoveryExecutionRecord, propContext);
        return discoveryExecutionRecord;
    }
    
    /**
     * Compare the resource against the command given, on its root agent
     */
    public DiscoveryExecutionRecord runCompareConfigCommand(Resource resource, Command command) {
        Agent agent = getAgent(resource); 
        return runCompareConfigCommand(resource, command, agent, null, null);
    }
    /**
     * Compare the resource against the command given, on the given agent
     */
    public DiscoveryExecutionRecord runCompareConfigCommand(Resource res, Command command, Agent agent, Continuation successCont, Continuation failureCont) {
        PropertyContext propContext = getPropertyContextFromAgentAndResourceForCommand(res, command, agent);
        DiscoveryExecutionRecord discoveryExecutionRecord = createExecutionRecord(command, res, agent, DiscoveryExecutionRecord.DiscoveryExecutionAction.COMPARE);
        CompareConfigExecutionListener listener = new CompareConfigExecutionListener(discoveryExecutionRecord, successCont, failureCont); 
        runDiscoveryCommand(command, res, agent, listener, discoveryExecutionRecord, propContext);
        return discoveryExecutionRecord;
    }

    /**
     * private auto discover runner.
     * @param res the resource to run against
     * @param command the single command to be executed
     */
    private void runAutoDiscoveryCommand(Resource res, Command command) {
        log.debug("Running autoDiscovery command : " + command.getName());
        // Uses the resource's own agent with no online check. It calls the lower overload
        // directly, so fullResourceConfiguration is not added on this path.
        Agent agent = res.getAgent();
        PropertyContext propContext = getPropertyContextFromAgentAndResourceForCommand(res, command, agent);
        Map<String, String> propsMap = new HashMap<String, String>();
        List<PropDef> propDefs = command.getPropSheetDef().getPropDefList();
        for (PropDef propDef: propDefs) {
            // Each property starts at its default value; if two definitions share a name, the
            // later one wins.
            propsMap.put(propDef.getName(), propDef.getDefaultValue());
        }
        Map<String, String> resolvedProps = propContext.getResolvedProperties(propsMap);
        DiscoveryExecutionRecord discoveryExecutionRecord = DiscoveryExecutionRecordFactory.getInstance().createDiscoveryExecutionRecord(command, res, agent, DiscoveryExecutionRecord.DiscoveryExecutionAction.CONFIGURE);
        AutoDiscoverExecutionListener listener = new AutoDiscoverExecutionListener(discoveryExecutionRecord);
        runDiscoveryCommand(res, res.getAgent(), command, listener, resolvedProps,
                propContext.getSecureValues().getUnmodifiableUnencryptedSet(), discoveryExecutionRecord);
    }

    /**
     * @return the authToken
     */
    public String generateAdminAuthToken() {
        // The token is created while the admin user is current. The previous user is restored in
        // finally, even when creation fails.
        SecurityUser adminUser = UserLookup.getAdminUser();
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(adminUser);
        String result;
        try {
            // The token never expires on its own (Long.MAX_VALUE). The record queues it for
            // deletion once setStatus receives a terminal status.
            AuthToken at = SecurityConfiguration.
                    getAuthTokenFactory().createAuthToken(
                            adminUser, Long.MAX_VALUE,
                            "Admin Command Token", null, null);
            result = at.getToken();
        }
        catch (com.torrotix.security.AirSecurityException e) {
            throw new RuntimeException("Unexpected security error", e); //$NON-NLS-1$
        }
        finally {
            UserLookup.setUser(user);
        }
        return result;
    }
    
    private void runDiscoveryCommand(Command command, Resource res, Agent agent, DiscoveryExecutionListener listener, DiscoveryExecutionRecord record, PropertyContext propContext) {
        Map<String, String> propsMap = new HashMap<String, String>();
        List<PropDef> propDefs = command.getPropSheetDef().getPropDefList();
        for (PropDef propDef: propDefs) {
            propsMap.put(propDef.getName(), propDef.getDefaultValue());
        }
        Map<String, String> resolvedProps = propContext.getResolvedProperties(propsMap);
        
        // If building the configuration below fails, the command still runs with these secure
        // values and without fullResourceConfiguration.
        Set<String> finalSecureValues = propContext.getSecureValues().getUnmodifiableUnencryptedSet();
        try {
            Set<String> resourceSecValues = new HashSet<String>();
            
            String resourceConfigurationString = res.getFullResourceConfiguration(resourceSecValues).toString();
            
            /* '${' and '}' tokens within the resource configuration
               need to be escaped before they can go through
               property resolution to avoid either being
               seen as property subsitution strings.
               Since we can't control the properties present in
               the resource configuration, we need to use random
               strings in place of '${' and '}' and then reverse
               the process on the resolved property.
            */
            String startToken = UUID.randomUUID().toString();
            // A random UUID string holds only hex digits and hyphens, so it contains no "${" or
            // "}" for resolution to act on.
            String endToken = UUID.randomUUID().toString();
            
            // Matches ${...} with no colon inside. For example, "${host}" is protected and comes
            // back unchanged, while "${p:port}" contains a colon and is resolved by the property
            // context.
            Pattern pattern = Pattern.compile("\\$\\{([^:]+)\\}");
            Matcher matcher = pattern.matcher(resourceConfigurationString);
            
            // move template values out of the way to protect them
            resourceConfigurationString = matcher.replaceAll(startToken+"$1"+endToken);
            
            // resolve only the properties of the form ${x}
            resourceConfigurationString = propContext.getResolvedProperty(resourceConfigurationString);
            
            // restore the template values to leave them for the command to resolve
            resourceConfigurationString = resourceConfigurationString.replace(startToken, "${");
            resourceConfigurationString = resourceConfigurationString.replace(endToken, "}");
            
            resolvedProps.put(FULL_RESOURCE_CONFIG_PROPERTY, resourceConfigurationString);
            
            // Copied so the property context's own set is not modified.
            finalSecureValues = new HashSet<String>(propContext.getSecureValues().getUnmodifiableUnencryptedSet());
            finalSecureValues.addAll(resourceSecValues);
        } catch (Exception e) {
            log.error("error getting fullresourceconfiguration", e);
        }

        runDiscoveryCommand(res, agent, command, listener, resolvedProps, finalSecureValues, record);
    }
   
    /**
     * Execute the given command against the given resource
     * @param resource the resource to run against
     * @param agent the agent to run on
     * @param command the command to run
     * @param listener receives the execution results
     * @param propsMap the resolved step properties
     * @param securePropValues values to hide in output
     * @param record the execution record
     */
    private void runDiscoveryCommand(
            Resource resource,
            Agent agent,
            Command command,
            DiscoveryExecutionListener listener,
            Map<String, String> propsMap,
            Set<String> securePropValues,
            DiscoveryExecutionRecord record) {
        
        // The same external URL is passed as AH_WEB_URL and as the agent web URL of the step.
        String agentWebUrl = SystemConfiguration.getInstance().getExternalURL();
        
        // The record keeps the admin token and queues it for deletion when it reaches a terminal
        // status.
        String authToken = generateAdminAuthToken();
        record.setAuthToken(authToken);
        
        Map<String,String> environment = new HashMap<String,String>();
        environment.put("AH_WEB_URL", agentWebUrl);
        environment.put("AUTH_TOKEN", authToken);
        
        // Copied so the caller's set is left intact. The auth token is added so it is masked in
        // output like the other secure values.
        securePropValues = new HashSet<String>(securePropValues);
        securePropValues.add(authToken);
        
        Set<String> propNamesToKeepEnvVarsIn = new HashSet<String>();
        propNamesToKeepEnvVarsIn.add(FULL_RESOURCE_CONFIG_PROPERTY);
        
        ImpersonationToken impToken = resource.getImpersonationToken(agent, true);
        
        this.executePluginStep(
                record,
                command.getPlugin(),
                listener,
                command.getName(),
                TEMP_WORK_DIR,
                propsMap,
                environment,
                securePropValues,
                propNamesToKeepEnvVarsIn,// Keep env var instead of property value
                impToken,
                null,
                agentWebUrl,
                UserLookup.getAdminUser(),
                authToken);
    }

    /**
     * Create and save an execution record for the command
     * @param command the command to run
     * @param res the resource to run against
     * @param agent the agent to run on
     * @param actionType the execution action
     * @return the new record
     */
    private DiscoveryExecutionRecord createExecutionRecord(Command command,
            Resource res, 
            Agent agent,
            DiscoveryExecutionRecord.DiscoveryExecutionAction actionType) {
        log.debug("Running Discovery command : " + command.getName() 
                + " on resource " + res.getName());
        return DiscoveryExecutionRecordFactory.getInstance().createDiscoveryExecutionRecord(command, res, agent, actionType);
    }

    
    
    /**
     * Returns the agent for the resource or throws an exception indicating 
     * that the agent is not online.
     * @param resource the resource whose root agent is wanted
     * @return the online root agent
     */
    private Agent getAgent(Resource resource) {
        Agent agent;
        agent = resource.getRootAgent();
        // Throws with a translated message naming the agent.
        if (!agent.isOnline()) {
            throw new RuntimeException(TranslateUtil.getInstance().getValue("Agent %s is not online", new Object[]{agent.getName()}));
        }
        return agent;
    }
    
}
