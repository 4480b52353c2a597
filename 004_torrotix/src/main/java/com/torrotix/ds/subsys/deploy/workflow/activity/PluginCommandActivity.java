/*
 * Runs one automation plugin command as a step of a deployment workflow, keeping every setting as
 * a string property of the activity. The constructor copies the command id, working directory,
 * failure policy, impersonation credentials, script references and each step property (under the
 * "p:" prefix) into those properties, and the getters parse them back on each call. execute,
 * inside its own transaction, resolves the step properties against the request's property context,
 * builds the impersonation token, environment and an auth token, and evaluates the precondition.
 * If the precondition passes, it queues a delayed plugin task and hands it continuations named
 * after activityCompleted and activityFailed. Those two methods, cancel and handleFault each queue
 * the auth token, found through the AUTH_TOKEN runtime property, for deletion.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.plugin.runtime.DefaultPluginPropertyProvider;
import com.torrotix.air.plugin.runtime.PluginPropertyProvider;
import com.torrotix.air.plugin.runtime.PluginPropertyResolver;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.AutomationPluginExecutionService;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.plugin.automation.DelayedPluginTask;
import com.torrotix.ds.plugin.automation.VFSPluginBackwardsCompatabilityHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.workflow.precondition.PreconditionRuntime;
import com.torrotix.ds.subsys.deploy.workflow.precondition.WithPrecondition;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.UnresolvedPropertyException;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.script.PostProcessingScript;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AuthToken;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.token.AuthTokenCleanupManager;
import com.torrotix.security.token.AuthTokenRestriction;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.log4j.Logger;

/**
 * Apart from the fault handler, which each constructor builds anew, all state lives in the
 * inherited string property map, so values are stored as text and converted again on every read;
 * WithPrecondition is satisfied through isNeeded.
 */
public class PluginCommandActivity extends Activity 
    implements WithPrecondition
{
    /**
     * Shared by all instances and also passed to each instance's fault handler.
     */
    private static final Logger log = Logger.getLogger(PluginCommandActivity.class);
    private static final long serialVersionUID = 0L;

    /**
     * Key holding the command's UUID as text; getPluginCommandId falls back to the "stepTypeId"
     * property when this key has no value.
     */
    public static final String COMMAND_ID = "pluginId";
    
    /**
     * The configured directory, which may be empty and may contain property references; execute
     * resolves it and sanitizes the result.
     */
    public static final String WORKING_DIR = "workingDir";
    
    /**
     * Written by execute with the resolved working directory after each secure value of the
     * property context has been replaced by "****"; the unmasked directory goes only to the
     * "working.dir" runtime property.
     */
    public static final String MASKED_WORKING_DIR = "maskedWorkingDir";

    /**
     * Separates step properties defined by the command from the activity's own settings: step
     * property "port" is stored as "p:port", and execute strips the prefix again before the values
     * reach the plugin.
     */
    public static final String PROP_PREFIX = "p:";

    /**
     * Stored as the text of a boolean; activityFailed throws unless this reads true.
     */
    public static final String ALLOW_FAILURE = "allowFailure";
    
    /**
     * Holds the UUID text of a stored post-processing script, not the script body; execute loads
     * the body by that id.
     */
    public static final String POST_PROCESSING_SCRIPT = "postProcessingScript";

    /**
     * A non-null username is what isUseImpersonation tests, and a null one makes
     * createImpersonationToken ask the resource for its default credentials.
     */
    public static final String USERNAME = "username";
    public static final String GROUP = "group";
    public static final String PASSWORD = "password";
    /**
     * Stored as "true" or "false", or null when no impersonation token was given, which isUseSudo
     * reads as false.
     */
    public static final String USE_SUDO = "useSudo";
    public static final String SHOW_HIDDEN = "showHidden";
    /**
     * These two names are only stored and read back here; execute does not consult them.
     */
    public static final String DELETED_COMMAND_NAME = "deletedCommandName";
    public static final String DELETED_PLUGIN_NAME = "deletedPluginName";
    /**
     * Holds the restriction's UUID as text; getAuthTokenRestriction looks the restriction up by it
     * on every call.
     */
    public static final String AUTH_TOKEN_RESTRICTION = "authTokenRestriction";
    
    /**
     * Steps of this plugin below VFS_PLUGIN_MIN_VERSION are run with the same-named command of the
     * latest version the factory returns, after their properties are adjusted.
     */
    public static final String VFS_PLUGIN_ID = "com.torrotix.plugin.VFS";
    public static final Integer VFS_PLUGIN_MIN_VERSION = 21;

    
    /*======= Instance Fields ======================================*/
    // the fault handler
    private final ActivityFaultHandler faultHandler;

    
    /**
     * Constructor.
     */
    public PluginCommandActivity(UUID id) {
        super(id);
        faultHandler = new ActivityFaultHandler(log);
    }
    
    /**
     * Constructor.
     */
    public PluginCommandActivity(String name, Command command, String workingDir, boolean allowFailure,
            PropSheet properties, ImpersonationToken impTok, String preconditionScript, String postProcessingScript,
            AuthTokenRestriction authTokenRestriction, String showHidden) {
        // Captures the whole step configuration as properties; later code reads it back only
        // through getProperty.
        super(name);
        faultHandler = new ActivityFaultHandler(log);
        // PASSWORD is registered as secure before any value is set, so it is secure whether or not
        // an impersonation token supplies a password.
        registerSecureProperty(PASSWORD);
        // Only definitions of the command's sheet are consulted, so values in properties with no
        // matching definition are dropped, and a definition without a value leaves no "p:" key,
        // which getUnfilledProperties then reports as unfilled.
        for (PropDef propDef : command.getPropSheetDef().getPropDefList()) {
            PropValue propValueObject = properties.getPropValueObject(propDef.getName());
            if (propValueObject != null) {
                // The key is built from the value's own name, so with definition "port" the value
                // lands under "p:port".
                String propName = PROP_PREFIX + propValueObject.getName();
                String propValue = propValueObject.getValue();
                setProperty(propName, propValue);
                // Secure step values are registered under their prefixed key, the same key execute
                // later reads them from.
                if (propValueObject.isSecure()) {
                    registerSecureProperty(propName);
                }
            }
        }
        setProperty(COMMAND_ID, command.getId().toString());
        setProperty(WORKING_DIR, workingDir);
        setProperty(ALLOW_FAILURE, Boolean.toString(allowFailure));
        setProperty(SHOW_HIDDEN, showHidden);
        // Without a token all four keys are set to null, which keeps isUseImpersonation false and
        // lets createImpersonationToken fall back to the resource's default credentials.
        if (impTok != null) {
            setProperty(USERNAME, impTok.getUser());
            setProperty(GROUP, impTok.getGroup());
            setProperty(PASSWORD, impTok.getPassword());
            setProperty(USE_SUDO, impTok.isUseSudo() ? "true" : "false");
        }
        else {
            setProperty(USERNAME, null);
            setProperty(GROUP, null);
            setProperty(PASSWORD, null);
            setProperty(USE_SUDO, null);
        }
        // Stored under a literal key; getPreconditionScript reads the same key and turns an empty
        // script into null.
        setProperty("preconditionScript", preconditionScript);
        setProperty(POST_PROCESSING_SCRIPT, postProcessingScript);
        // Only the restriction's id is kept, or null when there is none.
        setProperty(AUTH_TOKEN_RESTRICTION,
                authTokenRestriction == null ? null : authTokenRestriction.getId().toString());
    }
    

    /**
     * @return the id
     */
    public UUID getPluginCommandId() {
        String commandIdString = getProperty(COMMAND_ID);
        // When no command id is stored, the "stepTypeId" value is copied into COMMAND_ID, so a
        // read has the side effect of writing the property.
        if (commandIdString == null) {
            String stepTypeId = getProperty("stepTypeId");
            commandIdString = stepTypeId;
            setProperty(COMMAND_ID, stepTypeId);
        }
        // If neither property has a value, commandIdString is null here and UUID.fromString
        // throws; malformed text throws IllegalArgumentException.
        return UUID.fromString(commandIdString);
    }

    
    /**
     * @return the command
     */
    public Command getPluginCommand() {
        // The command is looked up by id on every call; execute turns a null result into an error,
        // while getUnfilledProperties and getFilledProperties return empty results for it.
        UUID commandId = getPluginCommandId();
        return AutomationPluginFactory.getInstance().getCommandForId(commandId);
    }

    
    /**
     * @return the allowFailure
     */
    public boolean isAllowFailure() {
        // Boolean.valueOf ignores case and maps null or any other text to false, so "TRUE" allows
        // failure while a missing value or "yes" does not.
        return Boolean.TRUE.equals(Boolean.valueOf(getProperty(ALLOW_FAILURE)));
    }
    
    
    /**
     * @return whether impersonation is to be used
     */
    public boolean isUseImpersonation() {
        // Only the username is tested; a stored group or password without a username does not
        // count as impersonation.
        return getProperty(USERNAME) != null;
    }


    /**
     * @return showHidden
     */
    public boolean isShowHidden() {
        // Same rule as isAllowFailure: only "true", in any case, gives true.
        return Boolean.parseBoolean(getProperty(SHOW_HIDDEN));
    }

    /**
     * @return username
     */
    public String getUsername() {
        return getProperty(USERNAME);
    }
    
    /**
     * @return group
     */
    public String getGroup() {
        return getProperty(GROUP);
    }
    
    /**
     * @return password
     */
    public String getPassword() {
        return getProperty(PASSWORD);
    }
    
    /**
     * @return the password in encrypted form (as stored once restored, else encrypted now), or
     *         null if none is set
     */
    public String getEncryptedPassword() throws GeneralSecurityException {
        String result = getPassword();
        // An already encrypted value is returned unchanged; a plain one is encrypted on each call,
        // and the stored property is left as it is.
        if (!CryptStringUtil.isEncrypted(result)) {
            result = CryptStringUtil.encrypt(result);
        }
        return result;
    }

    /**
     * @return the password in plain text, or null if none is set
     */
    public String getDecryptedPassword() {
        try {
            return CryptStringUtil.decrypt(getPassword());
        }
        catch (GeneralSecurityException e) {
            // The checked GeneralSecurityException is wrapped so callers need not declare it; the
            // message names this activity.
            throw new RuntimeException("Unable to decrypt the password of activity " + getName(), e);
        }
    }

    /**
     * @return the restriction set on this step, or null if none is set
     */
    public AuthTokenRestriction getAuthTokenRestriction() {
        String restrictionId = getProperty(AUTH_TOKEN_RESTRICTION);
        AuthTokenRestriction result = null;
        // A null id means no restriction; otherwise the factory is asked on every call.
        if (restrictionId != null) {
            result = FactoryLookup.getAuthTokenRestrictionFactory().getAuthTokenRestrictionForId(
                    UUID.fromString(restrictionId));
        }
        return result;
    }

    /**
     * @return whether to use sudo
     */
    public boolean isUseSudo() {
        // Parsed as in isAllowFailure, so the null stored when no impersonation token was given
        // yields false.
        return Boolean.TRUE.equals(Boolean.valueOf(getProperty(USE_SUDO)));
    }

    /**
     * @return the working directory
     */
    public String getWorkingDir() {
        return getProperty(WORKING_DIR);
    }
    
    
    /**
     * @param command the command to set
     */
    public void setPluginCommand(Command command) {
        // Passing null clears the command id, after which getPluginCommandId falls back to
        // "stepTypeId".
        if (command != null) { 
            setProperty(COMMAND_ID, command.getId().toString());
        }
        else {
            setProperty(COMMAND_ID, null);
        }
    }

    /**
     * @return the deletedCommandName
     */
    public String getDeletedCommandName() {
        return getProperty(DELETED_COMMAND_NAME);
    }
    
    /**
     * @param commandName sets the deletedCommandName
     */
    public void setDeletedCommandName(String commandName) {
        setProperty(DELETED_COMMAND_NAME, commandName);
    }
    
    /**
     * @return the deletedPluginName
     */
    public String getDeletedPluginName() {
        return getProperty(DELETED_PLUGIN_NAME);
    }
    
    /**
     * @param pluginName sets the deletedPluginName
     */
    public void setDeletedPluginName(String pluginName) {
        setProperty(DELETED_PLUGIN_NAME, pluginName);
    }

    /**
     * @return the precondition script, or null if none is set
     */
    public String getPreconditionScript() {
        String result = getProperty("preconditionScript");
        // An empty script is treated like a missing one, so PreconditionRuntime gets null in both
        // cases.
        if (result != null && result.length() == 0) {
            result = null;
        }
        return result;
    }

    /**
     * @return the postProcessingScriptId
     */
    public UUID getPostProcessingScriptId() {
        String result = getProperty(POST_PROCESSING_SCRIPT);
        
        UUID resultUUID = null;
        // An empty id counts as no script, so the result is null rather than a parse error.
        if (result != null && result.length() == 0) {
            result = null;
        }
        if (result != null) {
            // Any other text must be a valid UUID, or UUID.fromString throws
            // IllegalArgumentException.
            resultUUID = UUID.fromString(result);
        }
        
        return resultUUID;
    }

    /**
     * @return an unfilled tree of PropSheetDef with any prop names that will 
     *   currently resolve at runtime being ignored 
     */
    public PropSheetDefTree getUnfilledProperties() {
        // Builds a tree of the command's definitions named after this activity and marks each
        // definition that has a "p:" key as ignored, so only definitions without a stored key
        // remain unfilled.
        Command command = getPluginCommand();
        PropSheetDefTree result;
        if (command != null) {
            PropSheetDef propSheetDef = command.getPropSheetDef();
            result = new PropSheetDefTree(this.getName(), propSheetDef);
            for (String propValueName : getPropertyNames()) {
                // The test is on the key only, not on its value; stripping the prefix maps
                // "p:port" back to definition "port".
                if (propValueName.startsWith(PROP_PREFIX)) {
                    result.ignoreProperty(propValueName.substring(PROP_PREFIX.length()));
                }
            }
        }
        else {
            // With no command the tree is built with a null sheet definition.
            result = new PropSheetDefTree(this.getName(), null);
        }
        return result;
    }
    
    /**
     * @return the currently set properties map
     */
    public Map<String, String> getFilledProperties() {
        // Gathers the values the step would start from before runtime resolution: a stored step
        // value, else a non-empty default; property references are left as written.
        Map<String, String> result = new HashMap<String, String>();
            
        Command command = getPluginCommand();
        if (command != null) {
            PropSheetDef propSheetDef = command.getPropSheetDef();
            
                List<PropDef> properties = propSheetDef.getPropDefList();
                for (PropDef property : properties) {
                    String propertyName = property.getName();
                    String propertyDefault = property.getDefaultValue();
                    // if have set value
                    String configuredValue = getProperty(PROP_PREFIX + propertyName);
                    // A stored value wins even when empty: "p:port" set to "" puts "" for "port",
                    // whereas with nothing stored and a default of "" the name is left out of the
                    // map.
                    if (configuredValue != null) {
                        result.put(propertyName, configuredValue);
                    }
                    // otherwise, will use default if any
                    else if (propertyDefault != null && propertyDefault.length() > 0) {
                        result.put(propertyName, propertyDefault);
                    }
                }
             
        }
       
        
        return result;
    }

    /**
     * @param name the name of the property
     * @param value the value of the property
     */
    public void setPluginPropertyValue(String name, String value) {
        // The prefix keeps step values apart from activity settings, so a step property named
        // "username" cannot overwrite the impersonation user.
        setProperty(PROP_PREFIX + name, value);
    }

    /**
     * @param name the name of the property
     */
    public String getPluginPropertyValue(String name) {
        // Returns the raw stored text, which may still be encrypted or contain unresolved
        // references.
        return getProperty(PROP_PREFIX + name);
    }

    /**
     * @see com.torrotix.air.workflow.Activity#execute(com.torrotix.air.workflow.ExecutionContext)
     */
    public synchronized ExecutionStatus execute(final ExecutionContext executionContext) 
            throws Exception {
        // Does everything up to queuing the plugin task; the command itself is run by that task,
        // and its outcome arrives through the activityCompleted or activityFailed continuation.
        log.debug("Beginning execution of AutomationPlugin " + this.toString());

        ExecutionStatus status;
        
        // needs transaction to coordinate some db access in this code
        TxManager txman = UDTxManagerLookup.get();
        // The commit is reached only when no exception escapes the block below; forceEnd in the
        // finally block runs either way.
        txman.forceBegin();
        try {
            // runs as the system user, as the activities beside it do
            UserLookup.setUser(UserLookup.getSystemUser());
            // The system user is set before the request lookups below, which therefore run under
            // it.
            ComponentProcessRequest compRequest = null;
            ApplicationProcessRequest appRequest = null;
            ProcessRequest request = null;
            // Both request ids are optional runtime properties; when one is absent the matching
            // request stays null.
            String compRequestIdString = executionContext.getRuntimeProperty("activity.comp.request.id");
            if (compRequestIdString != null) {
                UUID requestId = UUID.fromString(compRequestIdString);
                compRequest = DeployRuntimeFactory.getInstance().getComponentProcessRequest(requestId);
            }
            String requestIdString = executionContext.getRuntimeProperty("process.request.id");
            if (requestIdString != null) {
                UUID requestId = UUID.fromString(requestIdString);
                request = ProcessRequestFactory.getInstance().getProcessRequest(requestId);
            }

            // The acting user is the component request's user, else the process request's user,
            // else the admin user; it becomes oldUser further down.
            if (compRequest != null) {
                UserLookup.setUser(compRequest.getUser());
            }
            else if (request != null) {
                UserLookup.setUser(request.getUser());
            }
            else {
                UserLookup.setUser(UserLookup.getAdminUser());
            }

            AuthToken at = null;
            try {
                String agentIdString = executionContext.getRuntimeProperty("agent.id");
                // The agent id must be present as a UUID in the runtime properties.
                UUID agentId = UUID.fromString(agentIdString);
                
                Command command = this.getPluginCommand();
                if (command == null) {
                    // This RuntimeException is not the UnresolvedPropertyException caught below,
                    // so it propagates through the finally block and the transaction ends without
                    // the commit.
                    throw new RuntimeException("Could not find a plugin step by ID " + getProperty(COMMAND_ID));
                }

                if (compRequest != null) {
                    appRequest = compRequest.getParentRequest();
                    if (appRequest != null) {
                        // The plugin name is recorded on the parent application request; any
                        // failure there is only logged, so it never stops the step.
                        String pluginName = command.getPlugin().getName();
                        try {
                            DeployRuntimeFactory.getInstance()
                                    .associatePluginWithApplicationProcessRequest(appRequest, pluginName);
                        }
                        catch (Exception e) {
                            log.warn("Error occurred while associating plugin with process request", e);
                        }
                    }
                }

                // start with the default values of the hidden props
                Map<String, String> properties = new HashMap<String, String>();

                PropSheetDef propSheetDef = command.getPropSheetDef();
                for (PropDef propDef : propSheetDef.getPropDefList()) {
                    // Hidden definitions start from their defaults; a stored step value for the
                    // same name overwrites it in the loop below.
                    if (propDef.isHidden()) {
                        properties.put(propDef.getName(), propDef.getDefaultValue());
                    }
                }
                
                // remember the requesting user and look up the agent as admin
                SecurityUser oldUser = UserLookup.getUser();
                // The requesting user is kept in oldUser and the rest of execute runs as admin.
                // oldUser issues the auth token and is the requesting user of the log upload.
                UserLookup.setUser(UserLookup.getAdminUser());
                // The agent lookup and every later step of this method run as the admin user.
                Agent agent = AgentFactory.getInstance().getAgentForId(agentId);
                
                PropertyContext context = PropertyContextHelper.getInstance()
                        .getPropertyContext(executionContext);
                
                // The context and helper are shared by all property resolution below, including
                // the impersonation token and the scripts.
                ActivityPropertyHelper propertyHelper = new ActivityPropertyHelper(context, executionContext);
                
                // Collects the plain text of every secret, both to mask runtime properties and to
                // hand to the plugin task.
                Set<String> secureValues = new HashSet<String>();

                // Each activity property is routed by prefix: "p:" values become step inputs, and
                // every other setting is copied as a runtime property of the execution context.
                String[] activityPropNames = this.getPropertyNames();
                for (String activityPropName : activityPropNames) {
                    String propValue = this.getProperty(activityPropName);
                    // handle step props
                    if (activityPropName.startsWith(PROP_PREFIX)) {
                        String propName = activityPropName.substring(PROP_PREFIX.length());
                        // decrypt the property value
                        if (CryptStringUtil.isEncrypted(propValue)) {
                            // Encrypted step values are decrypted here and their plain text marked
                            // secure, so the plugin gets the real value while the runtime copies
                            // are masked.
                            propValue = CryptStringUtil.decrypt(propValue);
                            // register the value as secure
                            secureValues.add(propValue);
                        }
                        // set the props from the activity that the command defines
                        if (propSheetDef.getPropDef(propName) != null) {
                            // A stored value whose name the sheet does not define is skipped,
                            // though its decrypted text stays in secureValues.
                            properties.put(propName, propValue);
                        }
                    }
                    // set the other non-step props to activity's property sheet
                    else {
                        // Keys without the prefix, such as "workingDir" or "preconditionScript",
                        // become runtime properties under their own names.
                        executionContext.setRuntimeProperty(activityPropName, propValue);
                    }
                }
                
                // handle old VFS plugin steps with the new VFS plugin's backwards compatibility classes.
                if ( ObjectUtils.equals(command.getPlugin().getPluginId(), VFS_PLUGIN_ID) &&
                     command.getPlugin().getPluginVersion() < VFS_PLUGIN_MIN_VERSION ) {
                    // get new version of plugin
                    AutomationPlugin newPlugin = AutomationPluginFactory.getInstance().getLatestPluginVersion(VFS_PLUGIN_ID);
                    // For a VFS step below version 21 the command is replaced by the same-named
                    // command of the latest plugin and the properties adjusted; when the factory
                    // returns no plugin the step fails with a translatable message.
                    if (newPlugin == null) {
                        throw new TranslatableException("Could not find a VFS plugin of at least version " + VFS_PLUGIN_MIN_VERSION + ".");
                    }
                    // get the new matching command
                    command = newPlugin.getCommandByName(command.getName());

                    // remove and set properties so can be used by new plugin step
                    VFSPluginBackwardsCompatabilityHelper.adjustPropertiesForOldVFSSteps(command, properties, 
                            propertyHelper);
                }
                
                // Resolve all properties up front instead of doing it on an individual basis.
                Map<String, String> resolvedProperties = propertyHelper.getResolvedProperties(properties, true);
                
                // register any secure values in the property context
                secureValues.addAll(context.getSecureValues().getUnmodifiableUnencryptedSet());
                // register any secure values from iterations
                secureValues.addAll(propertyHelper.getIterationSecureValues());
                
                // register the values of secure prop defs
                for (PropDef propDef : propSheetDef.getPropDefList()) {
                    // Secure definitions are registered by their resolved value, which can differ
                    // from the stored text once references are filled in; null, empty or
                    // whitespace-only values are not registered.
                    if (propDef.isSecure()) {
                        String securePropDefValue = resolvedProperties.get(propDef.getName());
                        if (securePropDefValue != null && !StringUtils.isEmpty(securePropDefValue.trim())) {
                            // register the value as secure
                            secureValues.add(securePropDefValue);
                        }
                    }
                }
                  
                // fill in a value for each prop def
                for (PropDef propDef : propSheetDef.getPropDefList()) {
                    String name = propDef.getName();
                    // Each definition's value comes from the first non-null of: the resolved step
                    // value, the context property, the definition's default.
                    String value = resolvedProperties.get(name);
                    
                    
                    // fall back to the value stored in the property context
                    if (value == null) {
                        // With activity "Deploy" and definition "port", the context is asked for
                        // "Deploy/port", and that value is then resolved as well.
                        String contextPropName = this.getName() + "/" + name;
                        value = context.getPropSheet().getPropValue(contextPropName);
                        value = propertyHelper.getResolvedProperty(value, true);
                    }
                    
                    
                    // fall back to the default value of the property definition
                    if (value == null) {
                        // The default is taken unresolved, as written in the definition.
                        value = propDef.getDefaultValue();
                    }
                    
                    // A definition with no value anywhere stays out of resolvedProperties and out
                    // of the runtime properties.
                    if (value != null) {
                        resolvedProperties.put(propDef.getName(), value);
                        
                        // set the masked value as a runtime property
                        for (String secureValue : secureValues) {
                            // Only the runtime copy is masked: with secret "s3cret", the value
                            // "pw=s3cret" is shown as "pw=****", while resolvedProperties keeps
                            // the real value for the plugin.
                            value = value.replace(secureValue, "****");
                        }
                        executionContext.setRuntimeProperty(PROP_PREFIX + name, value);
                    }
                }

                // resolve the working dir
                String workingDir = this.getWorkingDir();
                // A missing or empty step directory falls back to the "working.dir" runtime
                // property already in the context.
                if (workingDir == null || workingDir.length() == 0) {
                    workingDir = executionContext.getRuntimeProperty("working.dir");
                }
                workingDir = propertyHelper.getResolvedProperty(workingDir, true);
                // Resolution happens before sanitizing, so characters that come in through
                // property references are replaced as well.
                workingDir = this.workingDirSanitizer(workingDir);
                
                // Masked only with the property context's secure values, not with the step's
                // secure values collected above.
                this.setProperty(MASKED_WORKING_DIR, maskSecureValues(context, workingDir));
                executionContext.setRuntimeProperty("working.dir", workingDir);

                // resolve post processing script
                String postProcessBody = null;
                UUID postProcId = this.getPostProcessingScriptId();
                // Without a script id, or when the factory returns no script, postProcessBody
                // stays null.
                if (postProcId != null) {
                    PostProcessingScript script = FactoryLookup.getPostProcessingScriptFactory().getScript(postProcId);
                    if (script != null) {
                        postProcessBody = script.getBody();
                        // The body is resolved twice: first against the property context, then its
                        // references to step properties are filled from resolvedProperties by the
                        // plugin resolver.
                        postProcessBody = propertyHelper.getResolvedProperty(postProcessBody, true);
                        PluginPropertyProvider provider = new DefaultPluginPropertyProvider(resolvedProperties, null, null);
                        PluginPropertyResolver resolver = new PluginPropertyResolver(provider);
                        postProcessBody = resolver.resolve(postProcessBody);
                    }
                }

                ///////////////////////////////////////////////
                // run plugin command
                ///////////////////////////////////////////////
        
                ImpersonationToken impTok = createImpersonationToken(agent, executionContext, propertyHelper);
                
                String webUrl = SystemConfiguration.getInstance().getExternalURL();
                // Environment handed to the plugin task alongside the resolved properties.
                Map<String, String> environment = new HashMap<String, String>();
                environment.put("AH_WEB_URL", webUrl);
                // This variable carries only the mask text; the real token is put under AUTH_TOKEN
                // and DS_AUTH_TOKEN below.
                environment.put("AH_AUTH_TOKEN", "****");
                //ensure that environment variables for plugins and post processing scripts receive the contextual WE activity id
                environment.put("WE_ACTIVITY_ID", String.valueOf(executionContext.getId())); 


                // Merge all properties so that precondition can work off of all of them
                Map<String, String> preconditionProperties = propertyHelper.getResolvedProperties(
                        context.getPropertyResolutionMap().getUnmodifiableInsecureInnerMap(), true);
                // Only the insecure part of the context map forms the base, and step values
                // overwrite names they share, e.g. a context "port" of 80 and a step "port" of
                // 8080 give the precondition 8080.
                preconditionProperties.putAll(resolvedProperties);

                // Issued for the requesting user kept in oldUser, not for the admin now set, with
                // Long.MAX_VALUE as the second argument.
                at = SecurityConfiguration.getAuthTokenFactory()
                        .createAuthToken(oldUser, Long.MAX_VALUE, "Plugin command Token", null, null);
                String token = at.getToken();

                // Auth token could be one of multiple names, set them all
                environment.put("AUTH_TOKEN", token);
                environment.put("DS_AUTH_TOKEN", token);
                // Kept as a runtime property so deleteAuthToken, called on the completion,
                // failure, cancel and fault paths, can find it later.
                executionContext.setRuntimeProperty("AUTH_TOKEN", token);
                
                // Add new AuthToken to secure set
                secureValues.add(token);

                if (this.isNeeded(preconditionProperties)) {
                    // These names must match the methods activityCompleted and activityFailed of
                    // this class.
                    Continuation success = executionContext.continueAt("activityCompleted");
                    Continuation failure = executionContext.continueAt("activityFailed");
                    AutomationPluginExecutionService plugins = AutomationPluginExecutionService.getInstance();
                    // The task receives the unmasked resolved properties together with the set of
                    // secrets to hide, which by now includes the auth token.
                    DelayedPluginTask task = plugins.getDelayedPluginTask(
                            agent,
                            executionContext,
                            success,
                            failure,
                            command,
                            workingDir,
                            resolvedProperties,
                            environment,
                            secureValues,
                            impTok,
                            postProcessBody,
                            webUrl,
                            oldUser,
                            token);
                    
                    // set log id in order to reveal logs
                    executionContext.setRuntimeProperty("activity.log.id", task.getRequest().getDialogueId().toString());
                    // The task is queued as post-commit work on the execution context rather than
                    // run here; its request's dialogue id was stored just above so the step's log
                    // can be shown.
                    executionContext.queuePostCommitWork(task);
                    
                    // EXECUTING leaves the activity open until one of the continuations is
                    // invoked.
                    status = ExecutionStatus.EXECUTING;
                }
                else {
                    // When the precondition says no, the plugin is not run, the marker records
                    // why, and the activity closes at once.
                    executionContext.setRuntimeProperty("activity.not.needed", "precondition");
                    status = ExecutionStatus.CLOSED;
                }
            }
            catch (UnresolvedPropertyException e) {
                // The token, if already issued, is deleted directly; the message is stored as the
                // "error" runtime property and the exception rethrown, so the commit below is
                // skipped.
                if (at != null) {
                    SecurityConfiguration.getAuthTokenFactory().deleteAuthToken(at);
                }
                log.debug("Caught Unresolved Property.");
                String message = e.getMessage();
                executionContext.setRuntimeProperty("error", message);
                throw e;
            }
            txman.commit();
        }
        finally {
            // On every path the transaction is ended and the thread's user cleared.
            txman.forceEnd();
            UserLookup.setUser(null);
        }
        
        return status;
    }
 
    /**
     * Replaces each colon or semicolon with "_", keeping the colon of a leading drive prefix:
     * "C:/a;b:c" keeps "C:" and becomes "C:/a_b_c", while "a:b" becomes "a_b".
     */
    private String workingDirSanitizer(String workingDir) {
        // replaceAll treats this text as a regular expression in which "|" separates alternatives,
        // so it matches a single colon or semicolon.
        String specialChars = ":|;";
        // A colon at index 1 followed by a slash or backslash marks a drive prefix such as "C:\"
        // or "C:/".
        if (workingDir.indexOf( ":\\" ) == 1 || workingDir.indexOf( ":/" ) == 1) {
            final String prefix = workingDir.substring(0, 2);
            workingDir = workingDir.substring(2, workingDir.length());
            workingDir = prefix + workingDir.replaceAll(specialChars, "_");
        }
        else {
            workingDir = workingDir.replaceAll(specialChars, "_");
        }
        
        return workingDir;
    }
    
    
    /**
     * Picks credentials for running the command: the resource's own impersonation token first,
     * else the step's stored credentials, then resolves any references in them and publishes them
     * as runtime properties.
     */
    private ImpersonationToken createImpersonationToken(Agent agent, ExecutionContext executionContext, 
                ActivityPropertyHelper propertyHelper) {
        ImpersonationToken result = null;
        String resourceIdString = executionContext.getRuntimeProperty("resource.id");
        // if this doesn't exist fall back to the activity resource id
        if (resourceIdString == null) {
            // Either runtime property must hold a valid UUID, or UUID.fromString throws.
            resourceIdString = executionContext.getRuntimeProperty("activity.resource.id");
        }
        UUID resourceId = UUID.fromString(resourceIdString);
        Resource resource = ResourceFactory.getInstance()
                .getResourceForId(resourceId);

        String username = getUsername();
        // With no step username, the resource is asked for its default credentials; with one, only
        // credentials it holds in addition are returned.
        boolean useResourceDefault = (username == null);
        
        // if there's a resource credential, then use it
        result = resource.getImpersonationToken(agent, useResourceDefault);
        
        // else if impersonation is expected, then pull it from the activity properties
        if (result == null && !useResourceDefault) {
            // Falls back to the step's own settings; an encrypted password is decrypted first, so
            // the token gets plain text.
            result = new ImpersonationToken(
                    username, getGroup(),
                    CryptStringUtil.isEncrypted(getPassword()) ? getDecryptedPassword() : getPassword(),
                    isUseSudo());
        }
        
        if (result != null) {
            // resolve the properties in the impersonation token
            String resolvedUsername = propertyHelper.getResolvedProperty(result.getUser(), true);
            String resolvedGroup = propertyHelper.getResolvedProperty(result.getGroup(), true);
            String resolvedPassword = propertyHelper.getResolvedProperty(result.getPassword(), true);
            
            // The token is rebuilt only when resolution changed the user, group or password, for
            // instance a username written as a property reference.
            if (!resolvedUsername.equals(result.getUser()) || 
                    !resolvedGroup.equals(result.getGroup()) ||
                    !resolvedPassword.equals(result.getPassword())) {
                result = new ImpersonationToken(
                        resolvedUsername, 
                        resolvedGroup, 
                        resolvedPassword, 
                        result.isUseSudo());
            }
            
            // Empty passwords and groups are not written, while the username and sudo flag are
            // always written once a token exists.
            executionContext.setRuntimeProperty("username", resolvedUsername);
            if (!StringUtils.isEmpty(resolvedPassword)) {
                executionContext.setRuntimeProperty("password", resolvedPassword);
            }
            if (!StringUtils.isEmpty(resolvedGroup)) {
                executionContext.setRuntimeProperty("group", resolvedGroup);
            }
            executionContext.setRuntimeProperty("useSudo", 
                    String.valueOf(result.isUseSudo()));           
        }
        return result;
    }

    
    /**
     * @return whether the precondition script allows this activity to run
     */
    public boolean isNeeded(Map<String, String> properties) {
        // Evaluates the step's precondition script against the given properties;
        // getPreconditionScript passes null for an empty script.
        PreconditionRuntime preconditionRuntime = 
                new PreconditionRuntime(this.getPreconditionScript(), properties);
        return preconditionRuntime.evaluate();
    }

    
    /**
     * @see com.torrotix.air.workflow.Activity#cancel(com.torrotix.air.workflow.ExecutionContext)
     */
    @Override
    public synchronized ExecutionStatus cancel(ExecutionContext executionContext) throws Exception {
        // cancel task
        AutomationPluginExecutionService.getInstance().cancelPluginTask(executionContext.getTraceId());
        // The running task is cancelled by trace id before the token is queued for deletion and
        // the base class cancels the activity.
        deleteAuthToken(executionContext);
        return super.cancel(executionContext);
    }
    
    /**
     * @return ExecutionStatus if activity completes successfully
     */
    public synchronized ExecutionStatus activityCompleted(ExecutionContext executionContext) {
        // completed activity
        log.debug("Closing activity " + this + "...");
        // Success path: the token is queued for deletion and the activity closes.
        deleteAuthToken(executionContext);
        return ExecutionStatus.CLOSED;
    }
    
    /**
     * @return ExecutionStatus if plugin step must have successful completion
     * @throws Exception if allowFailure is false
     */
    public synchronized ExecutionStatus activityFailed(ExecutionContext executionContext) throws Exception {
        // The failure flag and token deletion come first, so they happen even when allowFailure is
        // false and the exception below fails the request.
        setFailureProperty(executionContext);
        deleteAuthToken(executionContext);
        // will fail the request if fail is not allowed
        if (!isAllowFailure()) {
            throw new Exception("Plugin step activity failed.");
        }
        else {
            log.debug("Activity " + this + " failed, but failure was allowed. Closing.");
            // Records that the failure was tolerated before the activity closes normally.
            executionContext.setRuntimeProperty("_SYS_FAILURE_CAUGHT", "true");
        }
        return ExecutionStatus.CLOSED;
    }
    
    /* (non-Javadoc)
     * @see com.torrotix.air.workflow.Activity#handleFault(com.torrotix.air.workflow.ExecutionContext, java.lang.Exception)
     */
    public ExecutionStatus handleFault(ExecutionContext executionContext, 
            Exception fault) {
        // The token is queued for deletion before the shared fault handler decides the outcome.
        deleteAuthToken(executionContext);
        return faultHandler.handleFault(executionContext, fault);
    }
    

    /**
     * Marks the request's property context with "hasFailures" set to "true", in its own
     * transaction and as the admin user.
     */
    private void setFailureProperty(ExecutionContext executionContext) {
        // sets the failure property in the property context
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // set the user to admin so the property context can be retrieved
            UserLookup.setUser(UserLookup.getAdminUser());
            try {
                // The context id must be present as a UUID in the runtime properties.
                String contextIdString = executionContext.getRuntimeProperty("property.context.id");
                UUID contextId = UUID.fromString(contextIdString);
                PropertyContext context = DeployRuntimeFactory.getInstance()
                        .getPropertyContextForId(contextId);
                context.getPropSheet().setPropValue("hasFailures", "true");
            }
            finally {
                // The user is cleared even when the lookup fails, and before the commit.
                UserLookup.setUser(null);
            }
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }

    }
    
    /**
     * Delete authToken
     * @param exeCon
     */
    private void deleteAuthToken(ExecutionContext exeCon) {
        // Queues the token for deletion through the cleanup manager rather than deleting it here,
        // in its own transaction and as the admin user.
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            // queue the token for deletion as the admin user
            try {
                UserLookup.setUser(UserLookup.getAdminUser());
                String token = exeCon.getRuntimeProperty("AUTH_TOKEN");
                // No token is stored when execute stopped before issuing one, in which case
                // nothing is queued.
                if (token != null) {
                    AuthTokenCleanupManager.getInstance().addAuthTokenToDelete(token);
                }
            }
            finally {
                UserLookup.setUser(null);
            }
            
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
    }
    
    private String maskSecureValues(PropertyContext context, String input) {
        Set<String> securedValues = context.getSecureValues().getUnmodifiableUnencryptedSet();
        for (String value : securedValues) {
            if (input.contains(value)) {
                input = input.replace(value, "****");
            }
        }
        return input;
    }
}
