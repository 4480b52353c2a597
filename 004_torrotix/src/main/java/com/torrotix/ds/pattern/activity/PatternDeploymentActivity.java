/*
 * Runs the deployment step of a pattern workflow. execute calls createCloudEnvironment while
 * holding the execution context's lock, and returns CLOSED on success; any exception is logged and
 * rethrown unchecked. The stack id is kept as a runtime property on the root execution context,
 * and once it is there later runs do nothing. With the id absent, the stack id is either taken
 * from the original request and only recorded, or obtained by provisioning or updating a stack
 * through the pattern integration provider. All database work sits in one forced transaction that
 * is committed at the end of the branch.
 */
package com.torrotix.ds.pattern.activity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.domain.integration.pattern.model.ULandscaperFactory;
import com.torrotix.ds.pattern.config.PatternApplicationProcess;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironment;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironmentFactory;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityFaultHandler;
import com.torrotix.ds.subsys.deploy.workflow.activity.ActivityPropertyHelper;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.TeamSpace;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * Provisions or updates the cloud environment stack for a pattern deployment
 * and records it as an external environment.
 */
public class PatternDeploymentActivity extends Activity {

    private static final long serialVersionUID = -8338461958649940186L;

    /**
     * Also handed to faultHandler, so fault handling logs under this class.
     */
    private static final Logger log = Logger.getLogger(PatternDeploymentActivity.class);
    
    /**
     * Key of the runtime property that holds the stack id. PatternStackExecutionActivity reads
     * this same key to find the stack it syncs.
     */
    public static final String ACTIVITY_STACK_ID = "activity.stack.id";
    
    private final ActivityFaultHandler faultHandler = new ActivityFaultHandler(log);
    
    public PatternDeploymentActivity(String name) {
        super(name);
    }

    public PatternDeploymentActivity(UUID id) {
        super(id);
    }

    /**
     * The initial EXECUTING value is never returned: success sets CLOSED, and any failure throws
     * instead.
     */
    public ExecutionStatus execute(ExecutionContext executionContext) {
        ExecutionStatus result = ExecutionStatus.EXECUTING;
        
        // Other code that locks the same context object cannot run alongside the stack creation.
        synchronized (executionContext) {
            try {
                createCloudEnvironment(executionContext);
                result = ExecutionStatus.CLOSED;
            }
            catch (Exception e) {
                log.error(e, e);
                // Wrapping is needed because createCloudEnvironment declares Exception while
                // execute declares none.
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    private void createCloudEnvironment(ExecutionContext executionContext) throws Exception {
        Environment environment = null;
        Application application = null;
        
        // A non-null value means the stack was already handled in this workflow, and the whole
        // method is skipped.
        String stackId = executionContext.getRuntimeProperty(ACTIVITY_STACK_ID);
        if (stackId == null) {
            TxManager txman = UDTxManagerLookup.get();
            // Everything below runs in this transaction, and the finally block always ends it.
            txman.forceBegin();
            try {
                String requestIdString = executionContext
                        .getRuntimeProperty("activity.app.request.id");
                // A missing property makes UUID.fromString throw NullPointerException. Malformed
                // text throws IllegalArgumentException.
                UUID requestId = UUID.fromString(requestIdString);
                ApplicationProcessRequest request = getDeployRuntimeFactory()
                        .getApplicationProcessRequestWithoutSecurity(requestId);
                    
                // Makes the request's user the current user for the calls below. Nothing in this
                // method clears it.
                UserLookup.setUser(request.getUser());

                environment = request.getEnvironment();
                application = request.getApplication();
                String name = environment.getName();
                PropertyContext context = PropertyContextHelper.getInstance().getPropertyContext(executionContext);
                ActivityPropertyHelper propertyHelper = new ActivityPropertyHelper(context, executionContext);
                // Resolved values keyed by property name. Absent names simply yield null from get.
                Map<String, String> properties = propertyHelper.getResolvedProperties(context.getPropertyResolutionMap().getUnmodifiableInsecureInnerMap());
                
                // A stack id carried over from the original request selects the record-only
                // branch. Nothing is provisioned there.
                stackId = properties.get("/originalRequest/activity.stack.id");
                if(stackId != null) {
                    // Stored on the root context, so the guard at the top of this method and later
                    // activities can see it.
                    executionContext.getRootExecutionContext().setRuntimeProperty(ACTIVITY_STACK_ID, stackId);
                    
                    ApplicationProcess applicationProcess = request.getApplicationProcess();
                    // Only a PatternApplicationProcess with a blueprint gets an external
                    // environment recorded. Otherwise only the stack id is stored.
                    if(applicationProcess instanceof PatternApplicationProcess) {
                        PatternApplicationProcess patternApplicationProcess = (PatternApplicationProcess)applicationProcess;
                        if (patternApplicationProcess.getBlueprint() != null) {
                            UUID integrationProviderId = patternApplicationProcess.getBlueprint().getIntegrationProviderId();
                            PatternIntegrationProvider integrationProvider = getPatternIntegrationProviderFactory().getIntegrationProviderForId(integrationProviderId);
                            JSONObject parameters = new JSONObject();
                            // No configuration is known in this branch, so configuration id,
                            // version and name are passed as null. The parameters are an empty
                            // object.
                            getExternalEnvironmentFactory().createExternalEnvironment(
                                    stackId,
                                    name,
                                    integrationProvider, 
                                    environment, 
                                    patternApplicationProcess.getBlueprint().getId(), 
                                    patternApplicationProcess.getBlueprint().getVersion(), 
                                    patternApplicationProcess.getBlueprint().getName(), 
                                    patternApplicationProcess.getBlueprint().getUrl(),
                                    null,
                                    null,
                                    null,
                                    parameters);
                            // Writes the blueprint details and provider id into the request's
                            // property sheet under the same names that the provisioning branch
                            // below reads.
                            PropertyContext parentContext = request.getContext();
                            parentContext.getPropSheet().addPropValue(new PropValue("cloudBlueprint", patternApplicationProcess.getBlueprint().getName()));
                            parentContext.getPropSheet().addPropValue(new PropValue("cloudBlueprintVersion", patternApplicationProcess.getBlueprint().getVersion()));
                            parentContext.getPropSheet().addPropValue(new PropValue("cloudBlueprintUrl", patternApplicationProcess.getBlueprint().getUrl()));
                            parentContext.getPropSheet().addPropValue(new PropValue("cloudBlueprintLocation", patternApplicationProcess.getBlueprint().getLocation()));
                            parentContext.getPropSheet().addPropValue(new PropValue("integrationProviderId", integrationProviderId.toString()));
                        }
                    }
                }
                else {
                    // Provisioning branch: blueprint, configuration, project and region values
                    // come from the resolved properties. Any of them is null when not set.
                    String cloudBlueprintName = properties.get("cloudBlueprint");
                    String cloudBlueprintVersion = properties.get("cloudBlueprintVersion");
                    String cloudBlueprintUrl = properties.get("cloudBlueprintUrl");
                    String cloudBlueprintId = properties.get("cloudBlueprintId");
                    String cloudBlueprintLocation = properties.get("cloudBlueprintLocation");
                    
                    String cloudConfigurationName = properties.get("cloudConfiguration");
                    String cloudConfigurationVersion = properties.get("cloudConfigurationVersion");
                    String cloudConfigurationId = properties.get("cloudConfigurationId");
                    String cloudConfigurationLocation = properties.get("cloudConfigurationLocation");
                    
                    String cloudProjectId = properties.get("cloudProjectId");
                    String regionId = properties.get("regionId");
                    
                    String stringParams = properties.get("parameters");
                    // An empty or absent "parameters" value gives an empty object. Otherwise the
                    // text must parse as a JSON object, or a JSONException aborts the transaction.
                    JSONObject parameters = (StringUtil.isEmpty(stringParams)) ? new JSONObject() : new JSONObject(stringParams);
                    
                    // Collects teamId/teamLabel pairs for every team of the environment except the
                    // one with the fixed id checked below.
                    JSONArray teamMappings = new JSONArray();
                    List<TeamSpace> teams = environment.getSecurityResource().getTeamSpaces();
                    for(TeamSpace team : teams){
                        if(team.getId().equals("20000000000000000000000100000000")){
                            continue;
                        }
                        JSONObject entry = new JSONObject();
                        entry.put("teamId", team.getId());
                        entry.put("teamLabel", team.getName());
                        teamMappings.put(entry);
                    }

                    // The value must be present and be a valid UUID, or UUID.fromString throws
                    // before the null-provider check is reached.
                    String strIntegrationProviderId = properties.get("integrationProviderId");
                    UUID integrationProviderId = UUID.fromString(strIntegrationProviderId);
                    PatternIntegrationProvider integrationProvider = getPatternIntegrationProviderFactory().getIntegrationProviderForId(integrationProviderId);
                    if (integrationProvider == null) {
                        throw new TranslatableException("Failed to get the pattern integraion provider.");
                    }
                    
                    boolean shouldValidate = true;
                    ULandscaperFactory factory = new ULandscaperFactory(integrationProvider);
                    // The first external environment's id decides the path. None means a new stack
                    // is provisioned, while an existing id means that stack is updated in place.
                    stackId = getStackIdFromExternalEnvironment(environment);
                    if(stackId == null) {
                        JSONObject provisionReturn = factory.provisionEnvironment(name, cloudBlueprintId, cloudBlueprintVersion, cloudBlueprintLocation, cloudConfigurationId, cloudConfigurationVersion, cloudConfigurationLocation, parameters, application, teamMappings, shouldValidate, cloudProjectId, regionId, request);
                        // The new stack's id is the "id" field of the provisioning response.
                        stackId = JSONUtilities.getStringFromJsonObject(provisionReturn, "id");
                    }
                    else {
                        factory.applyEnvironment(stackId, cloudBlueprintId, cloudBlueprintVersion, cloudBlueprintLocation, cloudConfigurationId, cloudConfigurationVersion, cloudConfigurationLocation, parameters, application, teamMappings, shouldValidate, cloudProjectId, regionId, request);
                        // Sleeps for ten seconds with the transaction still open before the stack
                        // is recorded.
                        Thread.sleep(10000); // wait 10 seconds
                    }
                    // Storing the id on the root context makes a rerun skip this method, and gives
                    // PatternStackExecutionActivity the stack to sync.
                    executionContext.getRootExecutionContext().setRuntimeProperty(ACTIVITY_STACK_ID, stackId);
                    // Records the external environment for the new or reused stack id, this time
                    // with the configuration details and parameters.
                    getExternalEnvironmentFactory().createExternalEnvironment(stackId, name, integrationProvider, environment, cloudBlueprintId, cloudBlueprintVersion, cloudBlueprintName, cloudBlueprintUrl, cloudConfigurationId, cloudConfigurationVersion, cloudConfigurationName, parameters);
                }
                // Reached only if no step threw. On an exception control goes straight to forceEnd
                // without a commit.
                txman.commit();
            }
            finally {
                
                txman.forceEnd();
            }
        }
    }
    
    /**
     * Returns the external id of the first list entry, or null when the list is null or empty. For
     * example, a list of two entries yields the first one's id.
     */
    private String getStackIdFromExternalEnvironment(Environment environment) {
        List<ExternalEnvironment> externalEnvList = environment.getExternalEnvironmentList();
        if(externalEnvList != null && externalEnvList.size() > 0) {
            ExternalEnvironment extEnvironment = externalEnvList.get(0);
            return extEnvironment.getExternalId();
        }
        return null;
    }

    /**
     * @see com.torrotix.air.workflow.Activity#handleFault(com.torrotix.air.workflow.ExecutionContext,
     *      java.lang.Exception)
     */
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        // All fault handling is delegated to the shared ActivityFaultHandler.
        return faultHandler.handleFault(executionContext, fault);
    }
    
    /**
     * Factories are looked up from FactoryLookup on every call rather than kept in fields.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private ExternalEnvironmentFactory getExternalEnvironmentFactory() {
        return FactoryLookup.getExternalEnvironmentFactory();
    }
    
    private PatternIntegrationProviderFactory getPatternIntegrationProviderFactory() {
        return FactoryLookup.getPatternIntegrationProviderFactory();
    }
}
