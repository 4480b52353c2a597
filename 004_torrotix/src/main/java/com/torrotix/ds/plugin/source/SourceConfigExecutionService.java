package com.torrotix.ds.plugin.source;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.PluginExecutionService;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Service for running source plugin steps on agents.
 */
public class SourceConfigExecutionService extends PluginExecutionService<SourceConfigExecutionRecord> {
    private static Logger log = 
        Logger.getLogger(SourceConfigExecutionService.class);
    
    private static SourceConfigExecutionService instance =
        new SourceConfigExecutionService();

    public static SourceConfigExecutionService getInstance() {
        return instance;
    }

    /**
     * Checks the queue for one agent in its own transaction. Only the agent id is kept, so the
     * agent is loaded again inside that transaction.
     */
    private class NextSourceConfigRunner implements Runnable {
        private UUID agentId;

        private NextSourceConfigRunner(Agent agent) {
            this.agentId = agent.getId();
        }

        public void run() {
            SourceConfigExecutionRecordFactory factory = 
                    SourceConfigExecutionRecordFactory.getInstance();

            Agent agent = null;

            SourceConfigExecutionRecord nextRecord = null;
            TxManager txman = UDTxManagerLookup.get();
            txman.begin();
            try {
                SecurityUser user = UserLookup.getUser();
                // The admin user is set for the lookup and the send. The previous user is restored
                // in the inner finally before commit, even when the send throws.
                UserLookup.setUser(UserLookup.getAdminUser());
                try {
                    agent = AgentFactory.getInstance().getAgentForId(agentId);

                    nextRecord = factory.getNextExecutionRecordForAgent(agent);
                    if (log.isDebugEnabled()) {
                        log.debug("Got next source record: " + nextRecord);
                    }
                    // A waiting record is sent only while the agent has no source config running,
                    // so imports on one agent are started one after another.
                    if (nextRecord != null && !factory.isSourceConfigRunningOnAgent(agent)) {
                        // EXECUTING is set before sending. sendSourceConfigTask changes it to
                        // FAILURE if it catches an error.
                        nextRecord.setStatus(SourceConfigExecutionRecord.SourceConfigExecutionStatus.EXECUTING);
                        getInstance().sendSourceConfigTask(nextRecord);
                        if (log.isDebugEnabled()) {
                            log.debug("Sent next source record.");
                        }
                    }
                    // Writes the status change while the admin user is still set.
                    txman.getSession().flush();
                }
                finally {
                    UserLookup.setUser(user);
                }
                txman.commit();
            }
            catch (Exception e) {
                // Any failure, commit included, is only logged. Nothing leaves run(), and the
                // transaction is still ended in the finally block.
                log.error("Failed to run the next source config task for agent " + agent, e);
            }
            finally {
                txman.end();
            }
        }
    }

    /**
     * Each reason starts on its own tab-indented line. For example, an offline agent during
     * maintenance mode gives a two-line list in one message.
     */
    private static final String LIST_SEPARATOR =
            System.getProperty("line.separator") + "\t";

   /**
    * Imports the version(s) for a component on an agent.
    * @param record    A SourceConfigExecutionRecord representing info for the import.
    * @throws Exception
    */
    public void sendSourceConfigTask(SourceConfigExecutionRecord record) throws Exception {
        // Run as the admin user.
        SecurityUser currentUser = UserLookup.getUser();
        // The caller's user is kept in currentUser because the auth token below is issued to that
        // user, not to the admin.
        UserLookup.setUser(UserLookup.getAdminUser());

        try {
            // Declared outside the inner try so the catch block can delete a token that was
            // already created.
            AuthToken at = null;
            Agent agent = record.getAgent();
            TranslateUtil translateUtil = TranslateUtil.getInstance();
            try {
                StringBuilder reasons = new StringBuilder();

                // Check if the agent is offline.
                if(!agent.isOnline()) {

                    reasons.append(LIST_SEPARATOR);
                    reasons.append(translateUtil.getValue(
                                "The configured agent %s was offline.", agent.getName()));
                }

                // Check if the system is in Maintenance Mode.
                if(SystemConfiguration.getInstance().isEnableMaintenanceMode()) {
                    reasons.append(LIST_SEPARATOR);
                    reasons.append(translateUtil.getValue(
                                "The system is in maintenance mode."));
                }
                
                // If any reasons were found, throw the exception.
                if(reasons.length() > 0) {
                    // Both checks run before this throw, so one message reports every reason.
                    // Failing here happens before any token exists.
                    throw new TranslatableException(reasons.toString());
                }
                
                Component component = record.getComponent();
                
                // Setup properties for the import version.
                // some of the settings are added below as well.
                Map<String, String> properties = new HashMap<String, String>();
                
                // The stored data is a JSON array of name/value objects. For example,
                // [{"name":"p","value":"v"}] gives p=v, and {"name":"p"} (not submitted) p=null.
                // A later duplicate name overwrites an earlier one.
                JSONArray propertyJson = new JSONArray(record.getPropertyData());
                
                for(int i = 0; i < propertyJson.length(); i++) {
                    JSONObject entry = propertyJson.getJSONObject(i);
                    properties.put(entry.getString("name"), entry.optString("value", null));
                }
                
                // Get the source config.
                SourceConfigPlugin sourceConfigPlugin = component.getSourceConfigPlugin();
                if (sourceConfigPlugin == null) {
                    throw new TranslatableException("A version import was attempted on component %s, " +
                    		"but it had no source configuration.", component.getName());
                }
                
                // Add external web url
                String webUrl = SystemConfiguration.getInstance().getExternalURL();
                
                // Setup environment variables for running the import version.
                Map<String, String> envProps = new HashMap<String, String>();
                // The token belongs to the original caller. If any later step fails, the catch
                // block deletes it.
                at = SecurityConfiguration.getAuthTokenFactory().createAuthToken(
                        currentUser, Long.MAX_VALUE, "Import " + component.getName() + " token", null, null);
                String token = at.getToken();
                envProps.put("AUTH_TOKEN", token);
                record.setAuthToken(token);
                
                // Add external web url
                envProps.put("AH_WEB_URL", webUrl);
                // The agent gets the real token as AUTH_TOKEN, while AH_AUTH_TOKEN holds only the
                // mask.
                envProps.put("AH_AUTH_TOKEN", "****");
                
                //Determine the Working Directory based on the component's agent's working directory and add
                //    a SourceConfig directory to the end of it.
                String workDirName = agent.getWorkingDirectory().concat("/SourceConfig");
                
                // get component properties to merge into import object
                PropSheetDef sourcePropDefs = sourceConfigPlugin.getComponentPropSheetDef();
                PropSheet componentProps = null;
                
                // Selects the component sheet whose name matches the plugin's component sheet
                // definition. If several match, the last one in iteration order is used.
                for (PropSheet propSheet: component.getPropSheetGroup().getPropSheetSet()) {
                    if (propSheet.getName().equals(sourcePropDefs.getName())) {
                        componentProps = propSheet;
                    }
                }
                
                // prime the properties map
                properties.putAll(componentProps.getPropMap());
                properties.put("componentName", component.getName());
                properties.put("isUseVFS", String.valueOf(component.isUseVfs()));
                properties.put("isAutoIntegration", String.valueOf(
                            record.getTaskInfo().equals("Automatic Version Import")));
                properties.put("authToken", token);
                
                //create a property context for this agent and add it to system defaults
                PropertyContext propContext = PropertyContext.create();
                PropSheet contextProperties = propContext.getPropSheet();
                propContext.addMapping("agent", agent.getPropSheet());
                contextProperties.setPropValue("agent.id", agent.getId().toString());
                contextProperties.setPropValue("agent.name", agent.getName());
                
                //add component properties to the context
                propContext.addMapping("component", component.getCustomPropSheet());
                propContext.addMapping("component", component.getTemplatePropSheet());
                Set<PropSheet> componentPropSheets = component.getPropSheetGroup().getPropSheetSet();
                for (PropSheet propSheet : componentPropSheets) {
                    propContext.addMapping("component/" + propSheet.getName(), propSheet);
                }
                
                ComponentTemplate template = component.getComponentTemplate();
                if (template != null) {
                    propContext.addMapping("component", template.getPropSheet());
                    
                    PropSheet templateSourcePropSheet = template.getSourceConfigPropSheet();
                    if (templateSourcePropSheet != null) {
                        propContext.addMapping("component/" + templateSourcePropSheet.getName(), 
                                               templateSourcePropSheet);
                        for (PropValue propValue : templateSourcePropSheet.getPropValueList()) {
                            // Template source values only fill gaps. They never replace a value
                            // that is already set.
                            if (!properties.containsKey(propValue.getName())) {
                                properties.put(propValue.getName(), propValue.getValue());
                            }
                        }
                    }
                }
                contextProperties.setPropValue("component.id", component.getId().toString());
                contextProperties.setPropValue("component.name", component.getName());
                propContext.addMapping("system", 
                        SystemPropertyFactory.getInstance().getSystemPropSheet());
             
                // resolve the properties
                Map<String, String> resolvedProperties =
                        propContext.getResolvedProperties(properties);
                
                // create the output properties
                Set<String> securedValues = new HashSet<String>();
                // Every value in this set, the token included, is masked in the stored property
                // data, and the set is also passed to executePluginStep.
                securedValues.addAll(propContext.getSecureValues().getUnmodifiableUnencryptedSet());
                securedValues.add(token);
                
                JSONArray inputPropsJson = new JSONArray();
                
                for(String key : resolvedProperties.keySet()) {
                    JSONObject entry = new JSONObject();
                    entry.put("name", key);
                    //Get the property object from the property sheet
                    //Check if it is secure, if it is then add the secure value
                    @SuppressWarnings("deprecation")
                    PropValue propValue = componentProps.getPropValueObject(key);
                    // A secure component property stores its safe value. Masking below is by
                    // value, so any property whose value equals a secure value or the token is
                    // stored as "****".
                    if ((propValue != null) && propValue.isSecure()) {
                        entry.put("value", componentProps.getPropValueObject(key).getSafeValue());
                    }
                    else if (securedValues.contains(resolvedProperties.get(key))) {
                        entry.put("value", "****");
                    } 
                    else {
                        entry.put("value", resolvedProperties.get(key));
                    }
                    inputPropsJson.put(entry);
                }
                // set the deploy properties in the record for later retrieval
                record.setPropertyData(inputPropsJson.toString());
                
                // The agent receives the unmasked resolved values. Only the copy stored on the
                // record is masked.
                executePluginStep(
                        record, 
                        sourceConfigPlugin, 
                        new SourceConfigExecutionListener(), 
                        "Import Version", 
                        workDirName, 
                        resolvedProperties, 
                        envProps,
                        securedValues,
                        null,
                        null,
                        null,
                        webUrl,
                        currentUser,
                        token);
            }
            catch (Exception e) {
                // Delete the auth token
                if (at != null) {
                    // Removes a token that was created before the failure, so it does not outlive
                    // the failed import.
                    SecurityConfiguration.getAuthTokenFactory().deleteAuthToken(at);
                }

                // Every exception marks the record FAILURE, whether or not it was expected.
                record.setStatus(SourceConfigExecutionRecord.SourceConfigExecutionStatus.FAILURE);
                
                // TranslatableException covers the expected cases, such as an offline agent or
                // maintenance mode. These are logged at info level, with the stack trace only at
                // trace level.
                if (e instanceof TranslatableException) {
                    // Expected failure, log it as info
                    log.info("A version import could not complete on component " 
                            + record.getComponent().toString());
                    
                    if (log.isTraceEnabled()) {
                        log.trace("Exception occurred while importing versions.", e);
                    }
                }
                // Unexpected exception -- log it.
                else {
                    log.error("Exception occurred while importing versions.", e);
                }
                
                // create a file with the error message and upload it as a log file
                File f = File.createTempFile("temp", ".txt");
                // The error text is uploaded as "log.txt" under the record's dialogue id. An
                // exception thrown here leaves the method, but the outer finally still restores
                // the user.
                try {
                    // write the error message to a file
                    String errMessage = translateUtil.getValue(
                            "The version import failed for the following reasons: %s", 
                            e.getMessage());
                    FileWriter fw = new FileWriter(f);
                    BufferedWriter bw = new BufferedWriter(fw);
                    bw.write(errMessage);
                    bw.close();

                    // upload this file as a log file with the associated dialog id
                    AgentLogFileService agentLogFileService =
                           ServiceRegistry.getInstance().getInstance(AgentLogFileService.class);
                    agentLogFileService.uploadLogFile(
                            record.getDialogueId().toString(), f, "log.txt");
                }
                // clean up temp file
                finally {
                    // Removes the file whether or not the upload succeeded.
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        }
        // Restore the user.
        finally {
            // Restores the caller's user on every path, including exceptions thrown from the catch
            // block.
            UserLookup.setUser(currentUser);
        }
    }
    
    @Override
    public boolean cancelPluginExecution(SourceConfigExecutionRecord record) throws Exception {
        boolean result = false;
        try {
            // A WAITING record has not been sent yet, so only records past that state are
            // cancelled through the superclass.
            if (!record.getStatus().equals(SourceConfigExecutionRecord.SourceConfigExecutionStatus.WAITING)) {
                result = super.cancelPluginExecution(record);
            }
            else {
                log.warn("Cancelled a plugin execution which had no dialog.");
            }
        }
        catch (Exception e) {
            // Errors while cancelling are logged and swallowed, and the record is still marked
            // CANCELLED.
            log.error("Error while cancelling source import", e);
        }

        // The dialog is now cancelled.
        record.setStatus(SourceConfigExecutionRecord.SourceConfigExecutionStatus.CANCELLED);

        // Check if there is another source waiting
        if (!result) {
            // Lets the next waiting record for this agent start, now that this one is cancelled.
            checkForNextSourceConfig(record.getAgent());
        }

        return result;
    }
    
    /**
     * Checks if there is another waiting source record to run. If so, 
     * it runs it.If not, it returns.
     */
    public void checkForNextSourceConfig(Agent agent) {
        // With an agent, the check runs synchronously on the calling thread. With null, each idle
        // agent that has a waiting record is checked.
        if (agent != null) {
            // check only for this agent
            new NextSourceConfigRunner(agent).run();
        } else {
            // check for all idle agents
            List<SourceConfigExecutionRecord> recordsForIdleAgents =
                    SourceConfigExecutionRecordFactory.getInstance().
                    getNextExecutionRecordsForIdleAgents();

            for (SourceConfigExecutionRecord rec : recordsForIdleAgents) {
                Agent recordAgent = rec.getAgent();
                // Records without an agent are skipped. The recursive call always gets a non-null
                // agent, so it goes only one level deep.
                if (recordAgent != null) {
                    // this will get another waiting artifact for the record on
                    // this agent and run it
                    checkForNextSourceConfig(recordAgent);
                }
            }
        }
    }
    
    /**
     * Tries to retrieve an agent to use for an import version. First tries the integration agent
     * of the component. If it is not set, gets an agent from the available agents for the
     * component's integration tag if set. If that fails, tries the default agent from the system
     * settings, and then an available agent for the integration tag in the system settings.
     * @param component    The component to check for an agent.
     * @return Agent, the agent to use
     * @throws TranslatableException if no available agent can be found
     */
    public Agent getIntegrationAgent(Component component) {
        // Run as the admin user.
        SecurityUser currentUser = UserLookup.getUser();
        
        Agent agent = null;
        
        try {
            UserLookup.setUser(UserLookup.getAdminUser());
            
            // check the component settings for an agent 
            agent = component.getIntegrationAgent();
            
            Tag tag = null;
            List<Agent> agents = new ArrayList<Agent>();
    
            // agent is null, get the agent tag from the component settings
            if (agent == null) {
                log.debug(String.format(
                        "No source configuration agent set on component: %s.", 
                        component.getName()));
                tag = component.getIntegrationTag();
                
                // no agent on component to use and no tag so nothing can be done
                if (tag == null) {
                    log.debug(String.format(
                            "No source configuration tag set on component: %s.", 
                            component.getName()));
                    // nothing to do 
                } else { // try getting an agent from the component settings
                    // Only agents in a fully functional status are candidates. A free one is then
                    // picked from them, or null if none is free.
                    for (Agent.AgentStatus status : Agent.FULLY_FUNCTIONAL_STATUSES) {
                        agents.addAll(AgentFactory.getInstance().getAgentsForTagAndStatus(tag, status));
                    }
    
                    if (agents.size() > 0) {
                        agent = getNextAvailableAgent(agents);
                        if (agent == null) {
                            log.debug(String.format(
                                  "No source configuration agent found available " +
                                  "for component: %s", component.getName()));
                        }
                    }
                }
            }
            
            //try getting an agent from the systemConfig settings
            if (agent == null) {
                log.debug("Checking default settings for the agent to use for version imports.");
                // The system default agent is used as is, with no status or availability check,
                // just like the component's own agent.
                agent = SystemConfiguration.getInstance().getArtifactAgent();
                // try to get the remaining information from the default source config settings
                if (agent == null) {
                    log.debug("No default source configuration agent set.");
                    tag = SystemConfiguration.getInstance().getIntegrationTag();
                       
                    // try to get an agent with an assigned tag
                    // nothing available so bail
                    if (tag == null) {
                        // Thrown only when neither the component nor the system settings give an
                        // agent or a tag. A component tag that found no free agent falls through
                        // to here.
                        throw new TranslatableException("You need to set an agent or agent tag " +
                                "to use for version imports before running a source configuration integration.");
                    }
                    // The list may already hold the component tag's agents, so the system tag's
                    // agents are added to them rather than replacing them.
                    for (Agent.AgentStatus status : Agent.FULLY_FUNCTIONAL_STATUSES) {
                        agents.addAll(AgentFactory.getInstance().
                                                getAgentsForTagAndStatus(tag, status));
                    }
                      
                    if (agents.size() > 0) {
                      agent = getNextAvailableAgent(agents);
                      if (agent == null) {
                          log.debug(String.format(
                              "No source configuration agent found " +
                              "available for component: %s", component.getName()));
                      }
                    }
                  
                    // no available agents for importing versions
                    if (agent == null) {
                        throw new TranslatableException("No agents for importing " +
                        		"versions are configured or all agents for importing " +
                        		"versions are offline.");
                    }
                }
            }
        } finally {
            // Restore the user.
            UserLookup.setUser(currentUser);   
        }
        return agent;
    }
    
    /**
     * Gets the next available agent in the list of agents.
     * @param agents
     * @return Agent, the next agent free or null if non found
     */
    private Agent getNextAvailableAgent(List<Agent> agents) {
        Agent agent = null;
        // Run as the admin user.
        SecurityUser currentUser = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getAdminUser());
            // Null when no agent in the list is free.
            agent = SourceConfigExecutionRecordFactory.getInstance().getFreeAgent(agents);
        }
        finally {
            // Restore the user.
            UserLookup.setUser(currentUser);
        }
        return agent;
    }
    
    /**
     * Determines whether the specified tag can be assigned to an integration 
     * agent. If the tag has no agents or one of its agents lacks the
     * "Manage Version Imports" action this method will return false.
     * @param tag
     * @return whether we can set the specified tag.
     */
    public boolean canAssignTag(Tag tag) {
        boolean result = true;
        // A tag with no agents is rejected. So is a tag where any agent lacks "Manage Version
        // Imports"; for example, three agents with one lacking it gives false.
        List<Agent> agents = AgentFactory.getInstance().getAgentsForTag(tag);
        // if the tag has no agents do not allow it set
        if (agents.size() == 0) {
            result = false;
        }
        // if one of the agents cannot be assigned do not allow the tag to be set.
        for (Agent agent : agents) {
            if (!agent.hasAction("Manage Version Imports")) {
                result = false;
                break;
            }
        }
        return result;
    }
}
