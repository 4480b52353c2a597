/*
 * Serves application environments over REST at /deploy/environment and changes them: it lists and
 * reads them as JSON, compares two of them, maps resources to them, saves their property values,
 * creates them, deletes them and imports the JSON that getExportJSON writes. Creation takes one of
 * several routes: a plain environment, a copy, one built from an environment template, one built
 * from a blueprint with cloud provisioning, or one set up through a pattern application process.
 * Blueprint creation turns the template's logical nodes into placeholder resources with agents. It
 * then either posts a model to a cloud connection's REST API or submits a background job that runs
 * Ruby deploy code in a JRuby container. That container, the cloud log settings and the request
 * timeout are instance fields filled on first use. Several paths switch the thread's user to the
 * admin user and put the caller's user back in a finally block.
 */
package com.torrotix.ds.web.rest.config;

import com.ibm.ccl.iwd.internal.IIWDService;
import com.ibm.ccl.iwd.internal.IWDServiceProvider;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.CompliancyEntry;
import com.torrotix.air.inventory.CompliancyReport;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.crypto.FIPSHelper;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.domain.integration.pattern.model.ULandscaperFactory;
import com.torrotix.ds.pattern.config.PatternApplicationProcess;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentVersionKey;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionCondition;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentVersionCondition;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironment;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironmentFactory;
import com.torrotix.ds.subsys.deploy.inventory.EnvironmentCompliancyReport;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceSyncService;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.resource.domain.VirtualResourceFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.jobs.Job;
import com.torrotix.ds.web.jobs.JobManager;
import com.torrotix.ds.web.jobs.JobStatus;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.ds.web.rest.agent.AgentResource;
import com.torrotix.ds.web.rest.approval.ApprovalProcessResource;
import com.torrotix.ds.web.rest.integration.pattern.ExternalEnvironmentResource;
import com.torrotix.ds.web.rest.integration.vsys.VsysHelper;
import com.torrotix.ds.web.rest.inventory.CompliancyEntryResource;
import com.torrotix.ds.web.rest.inventory.DesiredInventoryResource;
import com.torrotix.ds.web.rest.inventory.InventoryResource;
import com.torrotix.ds.web.rest.resource.CloudConnectionResource;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.jruby.CompatVersion;
import org.jruby.embed.LocalContextScope;
import org.jruby.embed.LocalVariableBehavior;
import org.jruby.embed.PathType;
import org.jruby.embed.ScriptingContainer;

@Path("/deploy/environment")
public class EnvironmentResource extends SecuredResource<Environment> {
    
    /**
     * Regex for any character that is not an ASCII letter, digit or underscore. replaceAll turns
     * each such character into "_", so "Shop App-Prod" becomes "Shop_App_Prod". Agent names built
     * here go through it.
     */
    private static final String INVALID_AGENT_NAME_CHARS = "[^a-zA-Z0-9_]";
    
    /**
     * Names of the cloud script properties. internalConfigureProperties and
     * reconfigureNextProperties match the agent name, host name and port ones by suffix and
     * replace any submitted value with one computed on the server.
     */
    public static final String CLOUD_SCRIPT_PACKAGE_NAME = "install_ucd_agent";
    public static final String CLOUD_SCRIPT_AGENT_NAME = "ucd_agent_name";
    public static final String CLOUD_SCRIPT_UCD_HOSTNAME = "ucd_hostname";
    public static final String CLOUD_SCRIPT_UCD_PORT = "ucd_port";
    
    /**
     * Suffixes of logical-node property names. The last three are built from the CLOUD_SCRIPT_
     * constants, so renaming a constant changes the suffix along with it.
     */
    public static final String[] SPECIAL_LOGICAL_NODE_PROP_SUFFIXES = {
        "/name",
        "/description",
        "/" + CLOUD_SCRIPT_AGENT_NAME,
        "/" + CLOUD_SCRIPT_UCD_HOSTNAME,
        "/" + CLOUD_SCRIPT_UCD_PORT
    };
    
    public static final String[] SPECIAL_LOGICAL_NODE_PROP_NAMES = {
        "name",
        "description",
    };
    
    private static final Logger log = Logger.getLogger(EnvironmentResource.class);
    
    /**
     * Request timeout in seconds (7200 s is 2 hours). setupDeployLogging falls back to it when the
     * cloud.requestTimeout server property is absent or is not an integer.
     */
    private static final int DEFAULT_CLOUD_REQUEST_TIMEOUT = 7200; // 2 hours
    
    /**
     * Injected by JAX-RS for each request; getEnvironments passes it to the table filter so the
     * filter can read the query parameters.
     */
    @Context
    UriInfo uriInfo;
    
    /**
     * JRuby container used for classic pattern provisioning. It stays null until
     * getScriptingContainer first builds it, and is then reused by every later job on this
     * instance.
     */
    private ScriptingContainer container;
    /**
     * Directory for cloud deploy logs, read once from the cloud.logDir server property and kept
     * for later calls.
     */
    private File deployLogDir;
    /**
     * Log level for the Ruby deploy code, read once from cloud.logLevel and then passed to each
     * deploy call; it is FATAL when the property is unset.
     */
    private String cloudLogLevel;

    /**
     * Returns a new object on every call rather than a shared one, so the lazily filled fields
     * (container, timeout, log settings) belong only to the instance that filled them.
     */
    public static EnvironmentResource getInstance() {
        return new EnvironmentResource();
    }
    
    /**
     * -1 means the timeout has not been resolved yet; setupDeployLogging resolves it whenever the
     * value is below zero, and the provisioning job passes it to the Ruby deploy call.
     */
    private int cloudRequestTimeout = -1;
    
    /**
     * Builds the flat fields of one environment plus its version conditions. Any change to these
     * keys affects the clients that read the basic view.
     */
    protected JSONObject getBasicJSON(Environment environment) 
    throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", environment.getId());
        result.put("securityResourceId", environment.getSecurityResourceId());
        result.put("name", environment.getName());
        result.put("description", environment.getDescription());
        result.put("color", environment.getColor());
        result.put("requireApprovals", environment.isRequireApprovals());
        result.put("lockSnapshots", environment.isLockSnapshots());
        result.put("snapshotLockType", environment.getSnapshotLockType());
        result.put("calendarId", environment.getCalendar().getId());
        result.put("active", environment.isActive());
        result.put("instanceId", environment.getInstanceId());
        result.put("deleted", environment.isDeleted());
        result.put("templateVersion", environment.getEnvironmentTemplateVersion());
        result.put("templateId", environment.getEnvironmentTemplateId());
        result.put("cleanupDaysToKeep", environment.getCleanupDaysToKeep());
        result.put("cleanupCountToKeep", environment.getCleanupCountToKeep());
        
        // include the environment version conditions
        JSONArray conditionArray = new JSONArray();
        for (VersionCondition condition : environment.getEnvironmentVersionConditionList()) {
            JSONArray conditionStatusArray = new JSONArray();
            for (String statusName : condition.getStatusNames()) {
                // A condition stores only status names, so each name is resolved to its version
                // Status object before it is rendered.
                Status status = StatusFactory.getInstance().getVersionStatus(statusName);
                conditionStatusArray.put(
                    StatusResource.getInstance().toJSON(status));
            }
            
            conditionArray.put(conditionStatusArray);
        }
        result.put("conditions", conditionArray);
        
        return result;
    }
    
    /**
     * Adds the related objects of an environment, each in BASIC form: property sheets,
     * application, template, blueprint and, when present, the latest snapshot and the external
     * environments.
     */
    protected JSONObject getLinkedJSON(Environment environment) 
    throws Exception {
        JSONObject result = new JSONObject();
        
        PropSheet propSheet = environment.getPropSheet();
        result.put("propSheet", 
            PropSheetResource.getInstance().toJSON(propSheet, 
                JSONOutputType.BASIC));
        PropSheet envTempPropSheet = environment.getTemplatePropSheet();
        result.put("templatePropSheet", 
            PropSheetResource.getInstance().toJSON(envTempPropSheet, JSONOutputType.BASIC));
        
        Application application = environment.getApplication();
        result.put("application", 
            ApplicationResource.getInstance().toJSON(application, 
                JSONOutputType.BASIC));
        result.put("template", new EnvironmentTemplateResource().toJSON(environment.getEnvironmentTemplate()));
        // Both snapshot keys are written only when a latest snapshot exists; snapshotCompliant
        // tells whether the desired inventory matches that snapshot.
        Snapshot snapshot = environment.getLatestSnapshot();
        if (snapshot != null) {
            result.put("latestSnapshot", SnapshotResource.getInstance().toJSON(snapshot));
            result.put("snapshotCompliant", environment.isDesiredInventoryCompliantWithSnapshot(snapshot));
        }
        
        result.put("blueprint", new ResourceTemplateResource().toJSON(environment.getResourceTemplate()));
        
        List<ExternalEnvironment> externalEnvironments = environment.getExternalEnvironmentList();
        // extEnvironment is left out entirely when the list is null or empty, rather than written
        // as an empty array.
        if (externalEnvironments != null && externalEnvironments.size() > 0) {
            result.put("extEnvironment", new ExternalEnvironmentResource().toJSON(externalEnvironments, JSONOutputType.BASIC));
        }
        return result;
    }
    
    /**
     * Adds the fields a detail view needs: the result of a compliance report run for the
     * environment, system cleanup defaults, exempt processes, extended security and the template
     * properties.
     */
    protected JSONObject getExtendedJSON(Environment environment) 
    throws Exception {
        JSONObject result = new JSONObject();

        // compliancy report
        CompliancyReport report = new EnvironmentCompliancyReport(environment);
        
        // set the user to admin for the report run
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getAdminUser());
        try {
            report.run();
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        
        result.put("compliancy", DesiredInventoryResource.toJSON(report));
        result.put("systemCleanupDaysToKeep", SystemConfiguration.getInstance().getCleanupDaysToKeep());
        result.put("systemCleanupCountToKeep", SystemConfiguration.getInstance().getCleanupCountToKeep());
        // Joins exempt process ids with commas and no leading or trailing comma: processes a and b
        // give "a,b". saveEnvironment reads exemptProcesses back by splitting on commas.
        String exemptProcessIds = "";
        for (ApplicationProcess process: environment.getExemptProcesses()) {
            if (!StringUtils.isEmpty(exemptProcessIds)) {
                exemptProcessIds += ",";
            }
            exemptProcessIds += process.getId();
        }
        result.put("exemptProcesses", exemptProcessIds);
        result.put("extendedSecurity", getExtendedSecurityJSON(environment));
        
        PropSheet templatePropSheet = environment.getTemplatePropSheet();
        result.put("templatePropSheet", 
            PropSheetResource.getInstance().toJSON(templatePropSheet, JSONOutputType.BASIC));
        JSONArray propArray = new JSONArray();
        // Each direct template value is rendered with its name prefixed by "template/". That is
        // the key setEnvironmentTemplatePropertiesFromJson looks for, so the client can send the
        // values back unchanged.
        for (PropValue propValue : templatePropSheet.getDirectPropValueList()) {
            JSONObject propValueObject = 
                PropValueResource.getInstance().toJSON(propValue, JSONOutputType.BASIC);
            propValueObject.put("name", "template/" + propValue.getName());
            propArray.put(propValueObject);
        }
        result.put("properties", propArray);
        
        return result;
    }
    
    /**
     * Builds the portable export form that importEnvironmentFromJson reads. It refers to
     * processes, statuses and components by name rather than id, so the JSON can be loaded into
     * another application or server.
     */
    protected JSONObject getExportJSON(Environment environment)
            throws Exception {
        JSONObject result = new JSONObject();
        
        result.put("name", environment.getName());
        result.put("description", environment.getDescription());
        result.put("color", environment.getColor());
        result.put("requireApprovals", environment.isRequireApprovals());
        
        JSONArray exemptProcessNames = new JSONArray();
        // Exempt processes are exported by name; the import matches them against the target
        // application's processes by name.
        for (ApplicationProcess applicationProcess : environment.getExemptProcesses()) {
            exemptProcessNames.put(applicationProcess.getName());
        }
        
        result.put("exemptProcesses", exemptProcessNames);
        result.put("lockSnapshots", environment.isLockSnapshots());
        result.put("cleanupDaysToKeep", environment.getCleanupDaysToKeep());
        result.put("cleanupCountToKeep", environment.getCleanupCountToKeep());
        result.put("order", environment.getOrder());
        result.put("active", environment.isActive());
        
        PropSheet propSheet = environment.getPropSheet();
        result.put("propSheet",
                PropSheetResource.getInstance().toJSON(propSheet, 
                		JSONOutputType.EXPORT));
        
        PropSheet templatePropSheet = environment.getTemplatePropSheet();
        result.put("templatePropSheet",
                PropSheetResource.getInstance().toJSON(templatePropSheet, 
                		JSONOutputType.EXPORT));
        
        // The approval process is exported only when approvals are required, and the import reads
        // it back only under the same condition.
        if (environment.isRequireApprovals()) {
            JSONObject appProcJson = ApprovalProcessResource.getInstance().toJSON(
                    environment.getApprovalProcess(), JSONOutputType.EXPORT);
            result.put("approvalProcess", appProcJson);
        }
        
        JSONArray baseResourcesJson = new JSONArray();
        // Each base resource carries both path and id, so the import can try the id first and fall
        // back to the path when the id is unknown on the target server.
        for (Resource baseResource : environment.getBaseResources()) {
            JSONObject baseResourceJson = new JSONObject();
            baseResourceJson.put("path", baseResource.getPath());
            baseResourceJson.put("id", baseResource.getId());
            baseResourcesJson.put(baseResourceJson);
        }
        result.put("baseResources", baseResourcesJson);
        
        JSONArray compPropertiesJsonArray = new JSONArray();
        // One exported sheet per component of the application, tagged with componentName so the
        // import can find the component again by name.
        for (Component comp : environment.getApplication().getComponentList()) {
            PropSheet compPropSheet = environment.getPropertiesForComponent(comp);
            JSONObject compPropsJson = PropSheetResource.getInstance()
                    .toJSON(compPropSheet, JSONOutputType.EXPORT);
            compPropsJson.put("componentName", comp.getName());
            compPropertiesJsonArray.put(compPropsJson);
        }
        result.put("componentPropSheets", compPropertiesJsonArray);
        
        // Conditions are exported as arrays of status names; the import looks each name up again
        // and creates the status when it does not exist.
        JSONArray conditionArray = new JSONArray();
        for (VersionCondition condition : environment.getEnvironmentVersionConditionList()) {
            JSONArray statusArray = new JSONArray();
            List<String> statuses = condition.getStatusNames();
            for (String status: statuses) {
                statusArray.put(status);
            }
            conditionArray.put(statusArray);
        }
        result.put("versionConditions", conditionArray);
        
        result.put("teamMappings", this.getTeamMappings(environment));
        // Written as the enum constant name only when a lock type is set; the import turns it back
        // with valueOf.
        if (environment.getSnapshotLockType() != null) {
            result.put("snapshotLockType", environment.getSnapshotLockType().name());
        }
        return result;
    }
    
    /**
     * Accepts only UUID ids. Any other type raises IllegalArgumentException naming the class that
     * was passed.
     */
    @Override
    public Environment restore(Object id) {
        if (id instanceof UUID) {
            return EnvironmentFactory.getInstance().getEnvironmentForId((UUID) id);
        }
        else {
            throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
        }
    }
    
    /**
     * Lists environments through DeployTableFilter, which builds the result from the request's
     * query and returns the output types the request asks for.
     */
    @GET
    @Produces("application/json")
    public Response getEnvironments(@Context HttpServletRequest request) 
    throws Exception {
        DeployTableFilter<Environment> filter = new DeployTableFilter<Environment>(uriInfo, request, Environment.class);
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }
    
    /**
     * Returns only the compliance report of one environment, wrapped under the key "compliancy".
     */
    @GET
    @Path("/{environmentId}/compliancy")
    @Produces("application/json")
    public JSONObject getEnvironmentCompliancy(@PathParam("environmentId") EnvironmentParam environmentParam) 
    throws Exception {
        JSONObject result = new JSONObject();
        
        // set up the report
        Environment environment = environmentParam.getValue();
        CompliancyReport report = new EnvironmentCompliancyReport(environment);
        
        // set the user to admin for the report run
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getAdminUser());
        try {
            report.run();
        }
        finally {
            UserLookup.setUser(currentUser);
        }

        result.put("compliancy", DesiredInventoryResource.toJSON(report));
        return result;
    }
    
    /**
     * Expects a body such as {"environmentIds":["id1","id2"]} and returns one report per id, keyed
     * by the id string exactly as sent. A repeated id just writes the same key again.
     */
    @POST
    @Path("/compliancies")
    @Produces("application/json")
    public JSONObject loadEnvironmentCompliancies(String input) throws Exception {
        JSONObject results = new JSONObject();
        
        JSONObject submittedJson = new JSONObject(input);
        JSONArray environmentIds = 
            JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "environmentIds");
        
        for (int i = 0; i < environmentIds.length(); i++) {
            String uuid = environmentIds.getString(i);
            
            // A string that is not a UUID makes UUID.fromString throw, which ends the whole
            // request; reports already built for earlier ids are then not returned.
            UUID id = UUID.fromString(uuid);
            Environment environment = EnvironmentFactory.getInstance().getEnvironmentForId(id);
            
            CompliancyReport report = new EnvironmentCompliancyReport(environment);
                
            // set the user to admin for the report run
            SecurityUser oldUser = UserLookup.getUser();
            UserLookup.setUser(UserLookup.getAdminUser());
            try {
                report.run();
            }
            finally {
                UserLookup.setUser(oldUser);
            }
            
            results.put(uuid, DesiredInventoryResource.toJSON(report));
        }
        
        return results;
    }
    
    /**
     * Returns one environment with every output type (ALL).
     */
    @GET
    @Path("/{environmentId}")
    @Produces("application/json")
    public JSONObject getEnvironment(@PathParam("environmentId") EnvironmentParam environmentParam) 
    throws Exception {
        Environment environment = environmentParam.getValue();
        return this.toJSON(environment, JSONOutputType.ALL);
    }
    
    /**
     * The two flags are optional query parameters, so either can be null; null counts as false.
     * Agents are deleted only when both flags are true.
     */
    @DELETE
    @Path("/{environmentId}")
    public void deleteEnvironment(@PathParam("environmentId") EnvironmentParam environmentParam, 
            @QueryParam("deleteCloudInstances") Boolean deleteCloudInstances,
            @QueryParam("deleteAttachedResources") Boolean deleteAttachedResources) 
    throws Exception {
        Environment env = environmentParam.getValue();
        boolean deleteAgents = Boolean.TRUE.equals(deleteCloudInstances)
                        && Boolean.TRUE.equals(deleteAttachedResources);
        // Agents are collected first, while the base resources and their children still exist,
        // because the resource deletion below removes the tree they are found in.
        List<Agent> agents = gatherAgents(env);
        
        // An environment with an instanceId was provisioned through the IWD service path; one
        // without it is treated as a pattern environment and handled through its external
        // environments.
        if (deleteCloudInstances == Boolean.TRUE) {
            String instanceId = env.getInstanceId();
            
            if (instanceId != null) {
                this.deleteIWDCloudInstances(env);
            }
            else {
                this.deletePatternCloudInstances(env);
            }
        }
        
        if (deleteAttachedResources == Boolean.TRUE) {
            // The base resource list is copied before the loop, so deleting a resource cannot
            // change the list being iterated.
            List<Resource> envResources = new ArrayList<Resource>(env.getBaseResources());
            for (Resource resource : envResources) {
                ResourceFactory.getInstance().deleteResource(resource);
            }
            if (deleteAgents) {
                // Each agent is tried on its own: a failure is logged and the loop goes on, so one
                // bad agent does not stop the other agents or the environment deletion.
                for (Agent agent : agents) {
                    try {
                        AgentFactory.getInstance().deleteAgentWhenOffline(agent);
                    } 
                    catch (Exception e) {
                        log.error("Could not delete agent " + agent.getName() 
                                        + " along with its resources.", e);
                    }
                }
            }
        }
        
        // The environment itself is deleted last, after any cloud instances, resources and agents
        // have been handled.
        DeployConfigFactory.getInstance().deleteEnvironment(env);
    }

    /**
     * Only the first external environment is used. Nothing happens when there is none or when it
     * has no integration provider; a failure in the provider's delete is rethrown as a plain
     * Exception carrying its message.
     */
    private void deletePatternCloudInstances(Environment env) 
            throws IOException, Exception {
        List<ExternalEnvironment> externalEnvironments = env.getExternalEnvironmentList();
        if (externalEnvironments != null && externalEnvironments.size() > 0) {
            ExternalEnvironment extEnvironment = externalEnvironments.get(0);
            PatternIntegrationProvider integrationProvider 
                = extEnvironment.getLandscaperIntegrationProvider();
            
            if (integrationProvider != null) {
                ULandscaperFactory helper = new ULandscaperFactory(integrationProvider);
                try {
                    helper.delete(extEnvironment);
                }
                catch (Exception ex) {
                    throw new Exception("Error while deleting cloud instances: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Reads cloudId and patternType from the blueprint's property sheet and does nothing unless
     * both cloudId and the instance id are set. NEXT patterns are deleted by a synchronous REST
     * call; every other pattern type is deleted by a background job.
     */
    private void deleteIWDCloudInstances(Environment env) 
            throws URISyntaxException, IOException, JSONException, 
            GeneralSecurityException, Exception {
        final String instanceId = env.getInstanceId();
        ResourceTemplate resourceTemplate = env.getResourceTemplate();
        PropSheet templateProperties = resourceTemplate.getPropSheet();
        String cloudId = templateProperties.getPropValue("cloudId");
        String patternType = templateProperties.getPropValue("patternType");
        
        if (cloudId != null && instanceId != null) {
            UUID connectionId = UUID.fromString(cloudId);
            if (connectionId != null) {
                final UUID environmentId = env.getId();
                final CloudConnection connection 
                    = VirtualResourceFactory.getInstance().getCloudConnectionForId(connectionId);
                if (VirtualResourceFactory.PatternType.NEXT.name().equals(patternType)) {
                    VsysHelper helper = new VsysHelper(connection);
                    // A DELETE on the instance path; a status that VsysHelper does not accept as
                    // OK ends the request with an exception holding the status code and the
                    // response body.
                    HttpResponse response = helper.delete(
                        "/resources/virtualSystemInstances/" + instanceId);
                    int statusCode = response.getStatusLine().getStatusCode();
                    if (!helper.isOk(statusCode)) {
                        throw new Exception("Error while deleting virtual system instance: " +
                            statusCode + " " + helper.getBody(response));
                    }
                }
                else {
                    // The job is named "DELETE-<connection id>-<environment id>". It runs after
                    // this request returns, so its failures come back only as an ERROR job status
                    // and the environment is deleted anyway.
                    JobManager.getInstance().submit(
                            new Job("DELETE-" + connectionId + "-" + environmentId) {
                        @Override
                        public JobStatus call() {
                            IIWDService service = null;
                            try {
                                // Connects with the stored password decrypted; the instance id
                                // must be numeric here, because a non-numeric id fails in
                                // Long.valueOf and is reported through the catch below.
                                service = IWDServiceProvider.getInstance().createService();
                                service.connect(connection.getUrl(), connection.getUsername(), 
                                        CryptStringUtil.decrypt(connection.getPassword()));
                                service.deleteVirtualSystem(Long.valueOf(instanceId));
                            } 
                            catch (Exception e) {
                                String msg = "Could not delete cloud environment due to " + e.getMessage();
                                log.error(msg, e);
                                return new JobStatus(JobStatus.Severity.ERROR, msg, e);
                            }
                            return JobStatus.OK_STATUS;
                        }
                    });

                }
            }
        }
    }

    /**
     * Walks the resource tree depth first, adding each child's agents before the resource's own
     * agent. A base B with agent a1 and child C with agent a2 gives [a2, a1]; an agent met at
     * several resources is listed each time.
     */
    private List<Agent> gatherAgentsFromBaseResources(
            List<Resource> envResources) {
        List<Agent> result = new ArrayList<Agent>();
        
        for (Resource resource : envResources) {
            List<Resource> children = resource.getChildren();
            result.addAll(gatherAgentsFromBaseResources(children));
            Agent agent = resource.getAgent();
            if (agent != null) {
                result.add(agent);
            }
        }
        
        return result;
    }

    /**
     * Starts the agent walk from the environment's base resources.
     */
    protected List<Agent> gatherAgents(Environment env) {
        List<Resource> envResources = env.getBaseResources();
        return gatherAgentsFromBaseResources(envResources);
    }
    
    /**
     * Reports the basic environment JSON plus each agent with an online flag. ready is true only
     * when there is at least one agent and every agent is online: no agents gives false, and two
     * agents with one offline give false.
     */
    @GET
    @Path("/{environmentId}/agentStatus")
    public JSONObject getEnvironmentAgentStatus(@PathParam("environmentId") EnvironmentParam environmentParam) 
    throws Exception {
        Environment environment = environmentParam.getValue();
        List<Agent> agents = gatherAgents(environment);
        
        boolean isReady = agents.size() > 0;
        JSONObject result = this.getInstance().toJSON(environment, JSONOutputType.BASIC);
        JSONArray agentStatuses = new JSONArray();
        for (Agent agent: agents) {
            JSONObject agentStatus = AgentResource.getInstance().toJSON(agent, JSONOutputType.BASIC);
            agentStatus.put("online", agent.isOnline());
            agentStatuses.put(agentStatus);
            if (!agent.isOnline()) {
                isReady = false;
            }
        }
        result.put("ready", isReady);
        result.put("agents", agentStatuses);
        return result;
    }
    
    /**
     * Returns the environment-level property definition of one component together with the values
     * this environment holds for it.
     */
    @GET
    @Path("{environmentId}/componentPropertySheets/{componentId}")
    @Produces("application/json")
    public JSONObject getEnvironmentComponentPropertySheets(@PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("componentId") ComponentParam componentParam) throws Exception {
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();
        
        PropSheetDef compPropSheetDef = component.getEnvironmentPropSheetDef();
        JSONObject propSheetDefJson = PropSheetDefResource.getInstance().toJSON(
                compPropSheetDef, JSONOutputType.BASIC);
        PropSheet compPropSheet = environment.getPropertiesForComponent(component);
        JSONObject propSheetJson = PropSheetResource.getInstance().toJSON(
                compPropSheet, JSONOutputType.BASIC);
        
        JSONObject result = new JSONObject();
        result.put("propSheetDef", propSheetDefJson);
        result.put("propSheet", propSheetJson);
        return result;
    }
    
    /**
     * Builds a property-by-property view across all components. It first collects each environment
     * property name defined directly by any component, keeps each name once and sorts them; it
     * then lists, for each name, the components that define it along with their value.
     */
    @GET
    @Path("{environmentId}/componentProperties")
    @Produces("application/json")
    public JSONArray getEnvironmentComponentProperties(@PathParam("environmentId") EnvironmentParam environmentParam)
    throws Exception {
        Environment environment = environmentParam.getValue();
        Application application = environment.getApplication();
        List<Component> componentList = application.getComponentList();
        JSONArray result = new JSONArray();
        List<String> propertyNames = new ArrayList<String>();
        
        for (Component component : componentList) {
            PropSheetDef environmentPropSheetDef = component.getEnvironmentPropSheetDef();
            
            List<PropDef> propDefList = environmentPropSheetDef.getPropDefList();
            for (PropDef propDef : propDefList) {
                String propName = propDef.getName();
                if (!propertyNames.contains(propName)) {
                    propertyNames.add(propName);
                }
            }
        }

        Collections.sort(propertyNames);
        
        for (String propertyName : propertyNames) {
            JSONObject propertyJson = new JSONObject();
            propertyJson.put("name", propertyName);
            JSONArray propertyComponents = new JSONArray();
            // For component A defining host and port and component B defining only port, the rows
            // are host:[A] and port:[A, B], because the names were sorted.
            for (Component component : componentList) {
                PropSheetDef envPropSheetDef = component.getEnvironmentPropSheetDef();
                PropDef propDef = envPropSheetDef.getPropDef(propertyName);
                // When the component's own definition lacks the name, the definition's template is
                // checked as well, so a property inherited from a template still lists that
                // component.
                if (propDef == null) {
                    PropSheetDef templatePropSheetDef = envPropSheetDef.getTemplate();
                    if (templatePropSheetDef != null) {
                        propDef = templatePropSheetDef.getPropDef(propertyName);
                    }
                }
                
                if (propDef != null) {
                    PropSheet propertiesForComponent = environment.getPropertiesForComponent(component);
                    PropValue propValue = propertiesForComponent.getPropValueObject(propertyName);
                    
                    JSONObject componentData = ComponentResource.getInstance().toJSON(component);
                    componentData.put("propDef", PropDefResource.getInstance().toJSON(propDef));
                    componentData.put("propValue", PropValueResource.getInstance().toJSON(propValue));
                    
                    propertyComponents.put(componentData);
                }
            }
            
            propertyJson.put("components", propertyComponents);
            
            result.put(propertyJson);
        }
        
        return result;
    }
    
    
    /**
     * Saves environment property values for every component in one request and needs the Manage
     * Properties permission. A key is the bare property name or "componentName/propertyName"; when
     * both are sent, the bare name wins and applies to every component that defines that property.
     */
    @PUT
    @Path("{environmentId}/componentProperties")
    public void saveEnvironmentComponentProperties(@PathParam("environmentId") EnvironmentParam environmentParam,
            String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        Environment environment = environmentParam.getValue();
        environment.assertAction("Manage Properties");
        Application application = environment.getApplication();
        List<Component> componentList = application.getComponentList();
        
        for (Component component : componentList) {
            PropSheetDef environmentPropSheetDef = component.getEnvironmentPropSheetDef();
            PropSheet propSheet = environment.getPropertiesForComponent(component);
            
            for (PropDef propDef : environmentPropSheetDef.getPropDefList()) {
                String propertyName = propDef.getName();
                String value = JSONUtilities.getStringFromJsonObject(submittedJson, propertyName);
                String label = null;
                
                if (value == null) {
                    value = JSONUtilities.getStringFromJsonObject(
                            submittedJson, component.getName() + "/" + propertyName);
                }
                
                // A property present under neither key is left untouched, not cleared.
                if (value != null) {
                    if (propDef.getType().isHttpBased()) {
                        List<PropDefAllowedValue> allowedValues = propDef.getHttpPropInfo().getAllowedValues();

                        // A single select stores the label of the first allowed value equal to the
                        // submitted value; when no allowed value matches, the label stays null.
                        if (propDef.getType() == PropDef.PropDefType.HTTP_SELECT) {
                            // Normal, just find the value's label and use that
                            for (PropDefAllowedValue allowedValue : allowedValues) {
                                if (allowedValue.getValue().equals(value)) {
                                    label = allowedValue.getLabel();
                                    break;
                                }
                            }
                        }
                        else {
                            // Build a map of values to labels
                            Map<String, String> value2label = new HashMap<String, String>();
                            for (PropDefAllowedValue allowedValue : allowedValues) {
                                value2label.put(allowedValue.getValue(), allowedValue.getLabel());
                            }
                            // Multiselect - split the value string, getting each label in turn
                            // There could be many values selected, so use a list
                            List<String> labels = new ArrayList<String>();
                            // Each comma-separated value is mapped to its label, or kept as is
                            // when it has no label. With allowed values 1 to "One" and 2 to "Two",
                            // the value "1,3" gives the label "One,3".
                            for (String splitVal : value.split(",")) {
                                String mappedLabel = value2label.get(splitVal);
                                if (StringUtil.isEmpty(mappedLabel)) {
                                    mappedLabel = splitVal;
                                }
                                labels.add(mappedLabel);
                            }
                            // Comma separate the labels
                            label = StringUtils.join(labels, ',');
                        }
                    }
                    
                    PropValue propValue;
                    // Secure definitions are written through setSecurePropValue. The label is set
                    // on the returned value in both cases, so a property that is not HTTP based
                    // gets a null label, replacing any earlier one.
                    if (propDef.isSecure()) {
                        propValue = propSheet.setSecurePropValue(propDef.getName(), value);
                    }
                    else {
                        propValue = propSheet.setPropValue(propDef.getName(), value);
                    }
                    
                    propValue.setLabel(label);
                }
            }
        }
    }
    
    /**
     * Compares desired inventory per component of the first environment's application. For each
     * component it merges both environments' entries, treating an entry as a duplicate when both
     * its version id and its status match.
     */
    @GET
    @Path("/{environmentId}/compareVersions/{otherId}")
    @Produces("application/json")
    public JSONArray getEnvironmentVersionComparison(
            @PathParam("environmentId") EnvironmentParam environmentParam, 
            @PathParam("otherId") EnvironmentParam otherEnvironmentParam) 
    throws Exception {
        Environment environment = environmentParam.getValue();
        Environment other = otherEnvironmentParam.getValue();
        Application application = environment.getApplication();
        
        JSONArray result = new JSONArray();
        
        Map<Component, List<DesiredInventoryEntry>> environmentDesired = environment.getDesiredInventoryMap();
        Map<Component, List<DesiredInventoryEntry>> otherDesired = other.getDesiredInventoryMap();
        
        // find versions for the environment
        for (Component component : application.getComponentList()) {
            List<DesiredInventoryEntry> environmentVersions 
                = environmentDesired.get(component);
            List<DesiredInventoryEntry> otherVersions 
                = otherDesired.get(component);
            
            // if there are no entries, make an empty list
            if (environmentVersions == null) {
                environmentVersions = new ArrayList<DesiredInventoryEntry>();
            }
            if (otherVersions == null) {
                otherVersions = new ArrayList<DesiredInventoryEntry>();
            }
            
            List<DesiredInventoryEntry> allVersions = new ArrayList<DesiredInventoryEntry>();
            allVersions.addAll(environmentVersions);
            // Entries from the second environment are added only when the first does not already
            // hold the same version and status, so each pair shows up once.
            for (DesiredInventoryEntry otherVersionEntry : otherVersions) {
                boolean isDuplicate = false;
                for (DesiredInventoryEntry duplicateCheck : allVersions) {
                    if (duplicateCheck.getVersionUuid().equals(otherVersionEntry.getVersionUuid())
                            && duplicateCheck.getStatus().equals(otherVersionEntry.getStatus())) {
                        isDuplicate = true;
                        break;
                    }
                }
                
                if (!isDuplicate) {
                    allVersions.add(otherVersionEntry);
                }
            }
            
            for (DesiredInventoryEntry entry : allVersions) {
                JSONObject entryJson = new JSONObject();
                
                Version version = 
                    DeployConfigFactory.getInstance().getVersionForId(entry.getVersionUuid());
                String statusName = entry.getStatus();
                Status status = StatusFactory.getInstance().getInventoryStatus(statusName);
                
                entryJson.put("version", VersionResource.getInstance().toJSON(version));
                entryJson.put("status", StatusResource.getInstance().toJSON(status));
                entryJson.put("component", ComponentResource.getInstance().toJSON(component));
                
                // check other lists
                for (DesiredInventoryEntry envCheck : environmentVersions) {
                    if (envCheck.getVersionUuid().equals(entry.getVersionUuid())
                            && envCheck.getStatus().equals(entry.getStatus())) {
                        entryJson.put("environment1", true);
                    }
                }
                for (DesiredInventoryEntry envCheck : otherVersions) {
                    if (envCheck.getVersionUuid().equals(entry.getVersionUuid())
                            && envCheck.getStatus().equals(entry.getStatus())) {
                        entryJson.put("environment2", true);
                    }
                }
                result.put(entryJson);
            }
        }
        
        return result;
    }
    
    /**
     * Compares the desired versions of one component between two environments. It returns only a
     * tooMany flag when either side has more than one version, both versions when each side has
     * exactly one, and an empty object when either side has none.
     */
    @GET
    @Path("/{environmentId}/compareFiles/{otherId}/{componentId}")
    @Produces("application/json")
    public JSONObject getEnvironmentFileComparisonForPath(
            @PathParam("environmentId") EnvironmentParam environmentParam, 
            @PathParam("otherId") EnvironmentParam otherEnvironmentParam, 
            @PathParam("componentId") ComponentParam componentParam) 
    throws Exception {
        Environment environment = environmentParam.getValue();
        Environment other = otherEnvironmentParam.getValue();
        Component component = componentParam.getValue();

        Map<Component, List<DesiredInventoryEntry>> environmentDesired = environment.getDesiredInventoryMap();
        Map<Component, List<DesiredInventoryEntry>> otherDesired = other.getDesiredInventoryMap();
        
        List<DesiredInventoryEntry> environmentVersions 
            = environmentDesired.get(component);
        List<DesiredInventoryEntry> otherEnvironmentVersions 
            = otherDesired.get(component);
        
        // if there are no entries, make an empty list
        if (environmentVersions == null) {
            environmentVersions = new ArrayList<DesiredInventoryEntry>();
        }
        
        if (otherEnvironmentVersions == null) {
            otherEnvironmentVersions = new ArrayList<DesiredInventoryEntry>();
        }
        
        List<Version> versions = new ArrayList<Version>();
        List<Version> otherVersions = new ArrayList<Version>();
        
        DeployConfigFactory configFactory = DeployConfigFactory.getInstance();
        for (DesiredInventoryEntry inventoryEntry : environmentVersions) {
            versions.add(configFactory.getVersionForId(inventoryEntry.getVersionUuid()));
        }
        
        for (DesiredInventoryEntry inventoryEntry : otherEnvironmentVersions) {
            otherVersions.add(configFactory.getVersionForId(inventoryEntry.getVersionUuid()));
        }
        
        JSONObject versionJsonObject = new JSONObject();
        // The tooMany check comes first, so two versions on one side and none on the other still
        // give tooMany rather than an empty result.
        if (versions.size() > 1 || otherVersions.size() > 1) {
            // too many versions to compare
            versionJsonObject.put("tooMany", true);
        }
        else if (versions.size() > 0 && otherVersions.size() > 0) {
            versionJsonObject.put("environment1Version", 
                VersionResource.getInstance().toJSON(versions.get(0)));
            versionJsonObject.put("environment2Version", 
                VersionResource.getInstance().toJSON(otherVersions.get(0)));
        }
        
        return versionJsonObject;
    }
    
    /**
     * Lists the union of active property names for one component in both environments, sorted,
     * with each side's value. A name present on only one side has no value for the other, and a
     * null sheet counts as having no names.
     */
    @GET
    @Path("/{environmentId}/compareProperties/{otherId}/{componentId}")
    @Produces("application/json")
    public JSONArray getEnvironmentPropertyComparison(
            @PathParam("environmentId") EnvironmentParam environmentParam, 
            @PathParam("otherId") EnvironmentParam otherEnvironmentParam, 
            @PathParam("componentId") ComponentParam componentParam) 
    throws Exception {
        Environment environment = environmentParam.getValue();
        Environment other = otherEnvironmentParam.getValue();
        Component component = componentParam.getValue();
        
        PropSheet environmentProps = environment.getActivePropsForComponent(component);
        PropSheet otherProps = other.getActivePropsForComponent(component);
        List<String> propNames = new ArrayList<String>();
        Map<String, String> envPropMap = new HashMap<String, String>();
        Map<String, String> otherPropMap = new HashMap<String, String>();
        if (environmentProps != null) {
            for (String name : environmentProps.getPropValueNames()) {
                if (!propNames.contains(name)) {
                    propNames.add(name);
                }
                // Values are read through getSafePropValue rather than the raw getter.
                envPropMap.put(name, environmentProps.getSafePropValue(name));
            }
        }
        if (otherProps != null) {
            for (String name : otherProps.getPropValueNames()) {
                if (!propNames.contains(name)) {
                    propNames.add(name);
                }
                otherPropMap.put(name, otherProps.getSafePropValue(name));
            }
        }
        
        Collections.sort(propNames);
        JSONArray result = new JSONArray();
        for (String propName : propNames) {
            JSONObject propJson = new JSONObject();
            propJson.put("name", propName);
            propJson.put("environment1Value", envPropMap.get(propName));
            propJson.put("environment2Value", otherPropMap.get(propName));
            result.put(propJson);
        }
        return result;
    }
    
    @GET
    @Path("/{environmentId}/resources")
    @Produces("application/json")
    public JSONArray getEnvironmentResourceTree(@PathParam("environmentId") EnvironmentParam environmentParam) 
    throws Exception {
        // Builds the resource tree from the environment's full resource list.
        Environment environment = environmentParam.getValue();
        List<Resource> resourceList = environment.getFullResourceList();
        return ResourceResource.getInstance().formResourceTree(resourceList, false);
    }
    
    @POST
    @Path("/{environmentId}/resources/{resourceId}")
    public void addEnvironmentResource(@PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("resourceId") ResourceParam resourceParam) {
        Environment environment = environmentParam.getValue();
        Resource resource = resourceParam.getValue();
        environment.addBaseResource(resource);
    }
    
    /**
     * Expects a JSON array of resource id strings. Each one is resolved through ResourceParam and
     * added in order; an id that fails to resolve stops the loop after the earlier ones have
     * already been added.
     */
    @POST
    @Path("/{environmentId}/resources")
    public void addEnvironmentResources(@PathParam("environmentId") EnvironmentParam environmentParam, 
            String requestBody) throws Exception {
        Environment environment = environmentParam.getValue();
        JSONArray submittedJson = new JSONArray(requestBody);
        
        for (int i = 0; i < submittedJson.length(); i++) {
            String resourceIdString = submittedJson.getString(i);
            Resource resource = new ResourceParam(resourceIdString).getValue();
            environment.addBaseResource(resource);
        }
    }
    
    @DELETE
    @Path("/{environmentId}/resources/{resourceId}")
    public void removeEnvironmentResource(@PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("resourceId") ResourceParam resourceParam) {
        Environment environment = environmentParam.getValue();
        Resource resource = resourceParam.getValue();
        environment.removeBaseResource(resource);
    }
    
    @GET
    @Path("/{environmentId}/resourcesForComponent/{componentId}")
    @Produces("application/json")
    public JSONArray getEnvironmentResourcesForComponent(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("componentId") ComponentParam componentParam) throws Exception {
        // Lists every resource of the environment that the component maps to, in BASIC form.
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();
        
        JSONArray resourceJsonArray = new JSONArray();
        for (Resource resource : environment.getResourcesForComponent(component)) {
            resourceJsonArray.put(
                    ResourceResource.getInstance().toJSON(resource,JSONOutputType.BASIC));
        }
        
        return resourceJsonArray;
    }
    
    /**
     * Returns one entry per resource holding the component's current inventory on it; entries
     * follow the key order of the map from EnvironmentFactory.
     */
    @GET
    @Path("/{environmentId}/{componentId}/currentInventory")
    @Produces("application/json")
    public JSONArray getCurrentInventoryForEnvironment(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("componentId") ComponentParam componentParam) throws Exception {
        
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();
        
        JSONArray result = new JSONArray();
        Map<Resource, List<ResourceInventoryEntry>> resourceMap = 
            EnvironmentFactory.getInstance().getCurrentResourceInventoryMapForComponent(
                environment, component);
        
        for (Resource resource : resourceMap.keySet()) {
            JSONObject resourceObj = ResourceResource.getInstance().toJSON(
                    resource,JSONOutputType.BASIC);
            JSONArray inventory = new JSONArray();
            for (ResourceInventoryEntry inventoryEntry : resourceMap.get(resource)) {
                JSONObject inventoryEntryObj = InventoryResource.toJSON(inventoryEntry);
                inventory.put(inventoryEntryObj);
            }
            
            resourceObj.put("inventory", inventory);
            result.put(resourceObj);
        }
        
        return result;
    }
    
    /**
     * Like resourcesForComponent, but keeps only active resources whose resolved agent is online,
     * so the client can offer just the targets a process can run on now.
     */
    @GET
    @Path("/{environmentId}/executableResourcesForComponent/{componentId}")
    @Produces("application/json")
    public JSONArray getEnvironmentExecutableResourcesForComponent(
            @PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("componentId") ComponentParam componentParam) throws Exception {
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();
        
        JSONArray resourceJsonArray = new JSONArray();
        for (Resource resource : environment.getResourcesForComponent(component)) {
            Agent agent = resource.resolveAgent();
            if (resource.isActive() 
                    && agent.isOnline()) {
                resourceJsonArray.put(
                        ResourceResource.getInstance().toJSON(resource,JSONOutputType.BASIC));
            }
        }
        
        return resourceJsonArray;
    }
    
    /**
     * Runs the compliance report as the caller, with no switch to admin. A noncompliant resource
     * is returned only when it has at least one missing version entry, and those entries appear as
     * its children.
     */
    @GET
    @Path("/{environmentId}/noncompliantResources")
    @Produces("application/json")
    public JSONArray getEnvironmentNoncompliantResources(@PathParam("environmentId") EnvironmentParam environmentParam) 
    throws Exception {
        Environment environment = environmentParam.getValue();
        EnvironmentCompliancyReport report = new EnvironmentCompliancyReport(environment);
        report.run();
        
        JSONArray result = new JSONArray();
        
        Set<String> resourceIds = report.getNoncompliantResources();
        for (String resourceId : resourceIds) {
            Resource resource = report.getNonCompliantResourceMap().get(resourceId);
            JSONObject resourceJsonObject = ResourceResource.getInstance().toJSON(resource, 
                    JSONOutputType.BASIC, JSONOutputType.SECURITY);
            List<CompliancyEntry> entries = report.getMissingVersionsForResource(resourceId);
            if (entries.size() > 0) {
                resourceJsonObject.put("children", 
                    CompliancyEntryResource.getInstance().toJSON(entries));
                result.put(resourceJsonObject);
            }
        }
        
        return result;
    }
    
    /**
     * Delegates with groupVersions set to false.
     */
    @GET
    @Path("/{environmentId}/latestDesiredInventory/")
    @Produces("application/json")
    public JSONArray getLatestDesiredInventory(@PathParam("environmentId") EnvironmentParam environmentParam) 
            throws Exception {
        return getAllLatestDesiredInventory(environmentParam, false);
    }
    
    @GET
    @Path("/{environmentId}/latestDesiredInventory/{groupVersions}")
    @Produces("application/json")
    public JSONArray getAllLatestDesiredInventory(@PathParam("environmentId") EnvironmentParam environmentParam,
    		@PathParam("groupVersions") Boolean groupVersions) 
    throws Exception {
        Environment environment = environmentParam.getValue();
        return DesiredInventoryResource.toJSONArray(environment);
    }
    
    /**
     * Returns only the values that already exist for the component's environment property
     * definitions; definitions with no stored value are left out.
     */
    @GET
    @Path("/{environmentId}/mappingProperties/{componentId}")
    @Produces("application/json")
    public JSONObject getPropertiesForMapping(@PathParam("environmentId") EnvironmentParam environmentParam, 
            @PathParam("componentId") ComponentParam componentParam) 
    throws Exception {
        Environment environment = environmentParam.getValue();
        Component component = componentParam.getValue();
        PropSheet propSheet = environment.getPropertiesForComponent(component);
        
        JSONObject result = new JSONObject();
        JSONArray properties = new JSONArray();
        for (PropDef property : component.getEnvironmentPropSheetDef().getPropDefList()) {
            PropValue existingValue = propSheet.getPropValueObject(property.getName());
            if (existingValue != null) {
                properties.put(PropValueResource.getInstance().toJSON(existingValue));
            }
        }
        result.put("properties", properties);
        return result;
    }
    
    /**
     * Writes every property defined for the component and needs Manage Properties. Unlike
     * saveEnvironmentComponentProperties there is no null check, so a property absent from the
     * body is still written with whatever the JSON lookup returns.
     */
    @PUT
    @Path("/{environmentId}/mappingProperties/{componentId}")
    @Produces("application/json")
    public JSONObject savePropertiesForMapping(@PathParam("environmentId") EnvironmentParam environmentParam,
            @PathParam("componentId") ComponentParam componentParam, String input) 
    throws JSONException, IOException {
        Environment environment = environmentParam.getValue();
        environment.assertAction("Manage Properties");
        Component component = componentParam.getValue();
        PropSheet propSheet = environment.getPropertiesForComponent(component);
        PropSheetDef propSheetDef = component.getEnvironmentPropSheetDef();
        
        JSONObject submittedJson = new JSONObject(input);
        
        for (PropDef property : propSheetDef.getPropDefList()) {
            String submittedValue = JSONUtilities.getStringFromJsonObject(submittedJson, property.getName());
            if (property.isSecure()) {
                propSheet.setSecurePropValue(property.getName(), submittedValue);
            }
            else {
                propSheet.setPropValue(property.getName(), submittedValue);
            }
        }
        return new JSONObject();
    }
    
    /**
     * Reports, per component and per resource, the properties that still lack a value, so a client
     * can show what must be filled in before deploying.
     */
    @GET
    @Path("/{environmentId}/validateProperties")
    @Produces("application/json")
    public JSONObject getEnvironmentPropertyValidation(@PathParam("environmentId") EnvironmentParam environmentParam) throws Exception {
        Environment environment = environmentParam.getValue();
        Application application = environment.getApplication();
        JSONObject result = new JSONObject();
        
        // Build lookup maps for components and their properties
        Map<String, Component> name2Component = application.getComponentMap();
        // One lookup key per component name with -1, the same key used below to read each
        // component's environment sheet back from the map.
        Set<ComponentVersionKey> keys = new HashSet<ComponentVersionKey>();
        for (String componentName : name2Component.keySet()) {
            keys.add(new ComponentVersionKey(componentName, -1));
        }
        Map<ComponentVersionKey, PropSheet> componentVersion2PropSheet = environment.getPropertiesForByComponentsVersionKey(
                environment, name2Component, keys);
        Map<String, PropSheetDef> componentName2PropSheetDef = 
            EnvironmentFactory.getInstance().getEnvironmentPropSheetDefsForComponents(
                new ArrayList<Component>(name2Component.values()));
        
        // Get a list of each missing property per component
        JSONArray componentsJson = new JSONArray();
        for (String componentName : name2Component.keySet()) {
            JSONArray missingEnvironmentProperties = new JSONArray(); 
            
            Component component = name2Component.get(componentName);
            PropSheet envPropSheet = componentVersion2PropSheet.get(new ComponentVersionKey(componentName, -1));
            PropSheetDef envPropSheetDef = componentName2PropSheetDef.get(componentName);
            
            for (PropDef propDef : envPropSheetDef.getPropDefList()) {
                String value = null;
                if (envPropSheet != null) {
                    value = envPropSheet.getPropValue(propDef.getName());
                }
                // A component property is reported only when it is required and its value is null
                // or empty; an optional empty property is not reported.
                if (StringUtils.isEmpty(value) && propDef.isRequired()) {
                    missingEnvironmentProperties.put(propDef.getName());
                }
            }
            
            JSONObject componentEntry = ComponentResource.getInstance().toJSON(component);
            componentEntry.put("missingEnvironmentProperties", missingEnvironmentProperties);
            componentsJson.put(componentEntry);
        }
        
        result.put("environmentData", componentsJson);
    
        // Build lookup maps for resources and their roles' properties
        Set<Resource> allResources = new HashSet<Resource>(
                environment.getResourcesForComponents(new ArrayList<Component>(name2Component.values())));
        List<Resource> sortedResources = new ArrayList<Resource>(allResources);
        Collections.sort(sortedResources);
        
        // Get a list of each missing property per resource role
        JSONArray resources = new JSONArray();
        List<String> propSheetGroupPaths = new ArrayList<String>();
        for (Resource res : sortedResources) {
            propSheetGroupPaths.add(res.getPropSheetGroupPath());
        }
        
        Map<String, PropSheet> roleName2propSheet = new HashMap<String, PropSheet>();
        List<PropSheetGroup> propSheetGroups = PropSheetGroupFactoryRegistry.getFactory().getPropSheetGroupsForPaths(
                propSheetGroupPaths, true);
        
        // Role property sheets are indexed by sheet name; a later sheet with the same name
        // replaces an earlier one in the map.
        for (PropSheetGroup psg : propSheetGroups) {
            for (PropSheet propSheet : psg.getPropSheetSet()) {
                String propSheetName = propSheet.getName();
                if (propSheetName != null) {
                    roleName2propSheet.put(propSheetName, propSheet);
                }
            }
        }   
        
        for (Resource resource : sortedResources) {
            JSONArray missingResourceProperties = new JSONArray();
            ResourceRole role = resource.getRole();
            
            if (role != null) {
                PropSheetDef propSheetDef = role.getPropSheetDef();
                for (PropDef propDef : propSheetDef.getPropDefList()) {
                    PropSheet propSheet = roleName2propSheet.get(role.getName());
                    String value = null;
                    if (propSheet != null) {
                        value = propSheet.getPropValue(propDef.getName());
                    }
                    // A resource role property is reported when it has no value at all, required
                    // or not, or when it is empty and required. An optional property set to "" is
                    // not reported, but one never set is.
                    if (value == null || (StringUtils.isEmpty(value) && propDef.isRequired())) {
                        missingResourceProperties.put(role.getName() + "/" + propDef.getName());
                    }
                }
            }

            JSONObject resourceEntry = ResourceResource.getInstance().toJSON(resource);
            resourceEntry.put("missingResourceProperties", missingResourceProperties);
            resources.put(resourceEntry);
        }
        
        result.put("resourceData", resources);
        return result;
    }
    
    /**
     * Creates an environment or renames an existing one from the request JSON, and returns it in
     * BASIC and LINKED form. The route is chosen in this order: existingId, copyId, blueprintId,
     * cloudBlueprint, an environment template, then a plain environment.
     */
    @PUT
    @Produces("application/json")
    public JSONObject saveEnvironment(String input) 
    throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        
        UUID applicationId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "applicationId");
        Application application = 
            DeployConfigFactory.getInstance().getApplicationForId(applicationId);
        
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        String color = JSONUtilities.getStringFromJsonObject(submittedJson, "color");
        if (color == null) {
            color = "#ffffff";
        }
        // Absent or null booleans become false, and absent cleanup values become 0 below, so later
        // setters never get null from this method.
        Boolean requireApprovals = JSONUtilities.getBooleanFromJsonObject(submittedJson, "requireApprovals");
        requireApprovals = Boolean.TRUE.equals(requireApprovals);
        String exemptProcessIds = JSONUtilities.getStringFromJsonObject(submittedJson, "exemptProcesses");
        Boolean lockSnapshots = JSONUtilities.getBooleanFromJsonObject(submittedJson, "lockSnapshots");
        lockSnapshots = Boolean.TRUE.equals(lockSnapshots);
        String snapshotLockTypeString = JSONUtilities.getStringFromJsonObject(submittedJson, "snapshotLockType");
        
        Integer cleanupDaysToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupDaysToKeep");
        if (cleanupDaysToKeep == null) {
            cleanupDaysToKeep = 0;
        }
        Integer cleanupCountToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupCountToKeep");
        if (cleanupCountToKeep == null) {
            cleanupCountToKeep = 0;
        }
        
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        UUID blueprintId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "blueprintId");
        UUID copyId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "copyId");
        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "teamMappings");
        UUID templateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "templateId");
        String templateName = JSONUtilities.getStringFromJsonObject(submittedJson, "templateName");
        
        boolean useTemplate = false;
        Integer templateVersion = null;
        EnvironmentTemplate envTemplate = null;
        // An environment template is looked up only when the application comes from an application
        // template. The stored template version is -1 when the application's template version is
        // -1, and otherwise the environment template's relative version.
        if (application.getApplicationTemplateId() != null) {
            ApplicationTemplate appTemplate = application.getApplicationTemplate();
            envTemplate = getEnvironmentTemplate(appTemplate, templateId, templateName);
            if (envTemplate != null) {
                useTemplate = true;
                if (application.getApplicationTemplateVersion().intValue() == -1) {
                    templateVersion = -1;
                } else {
                    templateVersion = envTemplate.getPersistenceData().getRelativeVersion();
                }
            }
        }
        
        Environment environment = null;
        // For an existing environment only the name, the team mappings and, when it has a
        // template, the template version change here; templateVersion stays null when no template
        // was resolved above. envTemplate is replaced by the environment's own template, which
        // decides the settings branch further down.
        if (existingId != null) {
            environment = EnvironmentFactory.getInstance().getEnvironmentForId(existingId);
            environment.setName(name);
            envTemplate = environment.getEnvironmentTemplate();
            if (envTemplate != null) {
                environment.setEnvironmentTemplateVersion(templateVersion);
            }
            saveTeamMappings(environment, teamMappings);
        }
        else {
            // Create the security resource for 
            // this new environment
            SecurityResource secResource = FactoryLookup.getEnvironmentFactory().createResourceForSecured(
                Environment.class, name, useTemplate);
            
            createTeamMappings(secResource, teamMappings);
            
            // Copies the environment named by copyId under the new name and security resource.
            if (copyId != null) {
                Environment original = 
                    EnvironmentFactory.getInstance().getEnvironmentForId(copyId);
                environment = 
                    EnvironmentFactory.getInstance().createEnvironment(name, original, secResource);
            }
            else if (blueprintId != null) {
                // Blueprint route: creates the environment from the resource template on the
                // chosen base resource, then sets up agents and cloud instances for the template's
                // logical nodes.
                UUID baseResourceId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "baseResourceId");
                ResourceTemplate template = 
                    ResourceFactory.getInstance().getResourceTemplateForId(blueprintId);
                Resource baseResource = 
                    ResourceFactory.getInstance().getResourceForId(baseResourceId);
                environment = EnvironmentFactory.getInstance().createEnvironment(
                    name, application, template, baseResource, secResource);
                
                PropSheet templateProperties = template.getPropSheet();
                
                // Get the connection information
                String cloudId = JSONUtilities.getStringFromJsonObject(submittedJson, "connection");
                if (cloudId == null) {
                    cloudId = templateProperties.getPropValue("cloudId");
                }
                UUID connectionId = null;
                if (cloudId != null) {
                    connectionId = UUID.fromString(cloudId);
                }
                
                String patternType = templateProperties.getPropValue("patternType");
                String patternId = templateProperties.getPropValue("patternId");
                JSONObject nodeProperties = 
                    JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "nodeProperties");
                if (nodeProperties == null) {
                    nodeProperties = new JSONObject();
                }
                
                // Puts cloud_group or environment_profile into nodeProperties before provisioning
                // reads them.
                this.copyCloudProperties(submittedJson, nodeProperties, connectionId, patternType);
                
                List<Resource> logicalNodes = findLogicalNodes(template);
                
                ResourceRole logicalNodeRole;
                // Agent Placeholder nodes are handled only when they list agent name patterns;
                // every other logical node gets one new agent placeholder resource of its own.
                for (Resource node : logicalNodes) {
                    logicalNodeRole = node.getRole();
                    if (logicalNodeRole.getName().equals("Agent Placeholder")) {
                        if (!StringUtil.isEmpty(node.getPropertiesForRole().getPropValue("agentNamePatterns"))) {
                            this.handlePlaceholderLogicalNode(node, environment, logicalNodeRole);
                        }
                    }
                    else { 
                        this.handleCloudLogicalNode(node, environment, logicalNodeRole);
                    }
                }

                // A template without a patternType is treated as a classic pattern.
                if (VirtualResourceFactory.PatternType.CLASSIC.name().equals(patternType)
                        || patternType == null) {
                    if (submittedJson.has("nodeProperties")) {
                        JSONObject nodeProps = submittedJson.getJSONObject("nodeProperties");
                        
                        for (String key : keys(nodeProps)) {
                            Object rawNode = nodeProps.get(key);
                            if (rawNode instanceof JSONObject) {
                                JSONObject node = (JSONObject) rawNode;
                                JSONArray extraIpGroups = new JSONArray();
                                // Collapses indexed keys into one: a node holding
                                // extra_ip_groups[0]=5 and extra_ip_groups[1]=7 loses both keys
                                // and gets extra_ip_groups=5. Only the first group is kept, and
                                // the loop stops at the first index that is missing.
                                for (int i = 0; node.has("extra_ip_groups[" + i + "]"); i++) {
                                    extraIpGroups.put(node.getInt("extra_ip_groups[" + i + "]"));                                    
                                    node.remove("extra_ip_groups[" + i + "]");
                                }
                                if (extraIpGroups.length() > 0) {
                                    node.put("extra_ip_groups", extraIpGroups.get(0));
                                }
                            }  
                        }
                    }
                    // Without a connection id the classic environment is still created but nothing
                    // is provisioned; only a warning is logged.
                    if (connectionId != null) {
                        // Classic pattern
                        provisionEnvironmentFromClassicPattern(
                            template, patternId, connectionId, environment, nodeProperties);
                    }
                    else {
                        log.warn("Could not provision environment due to missing connection ID.");
                    }
                }
                else if (VirtualResourceFactory.PatternType.NEXT.name().equals(patternType)) {
                    // NEXT patterns take their model JSON from the template's model property and
                    // are provisioned synchronously.
                    JSONObject modelJson = new JSONObject(templateProperties.getPropValue("model"));
                    provisionEnvironmentFromNextPattern(application, template, 
                        patternId, connectionId, environment, nodeProperties, modelJson);
                }
                // Base resources are synchronized after the placeholder resources and agents above
                // have been added.
                ResourceSyncService.getInstance().syncResources(environment.getBaseResources());
            }
            else {
                String cloudBlueprint = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudBlueprint");
                if (cloudBlueprint != null) {
                    // A cloud blueprint hands creation to createCloudEnvironment, which starts a
                    // pattern application process for the new environment.
                    environment = createCloudEnvironment(submittedJson, application, teamMappings, secResource);
                } 
                else if (envTemplate != null) {
                    String appName = application.getName();
                    UUID baseResourceId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "baseResourceId");
                    Resource appResource;
                    // The template route places the environment on the resource given by
                    // baseResourceId, or else on a resource named after the application, which is
                    // created when no such resource exists.
                    if (baseResourceId != null) {
                        appResource = ResourceFactory.getInstance().getResourceForId(baseResourceId);
                    } else {
                        appResource = ResourceFactory.getInstance().getResourceForName(appName, null, null);
                    }
                    if (appResource == null) {
                        SecurityResource resourceSecResource = FactoryLookup.getResourceFactory().createResourceForSecured(
                            Resource.class, appName);
                        appResource = ResourceFactory.getInstance().createResource(appName, null, resourceSecResource);
                    }
                    environment = EnvironmentFactory.getInstance().createEnvironment(name, application,
                        envTemplate.getResourceTemplate(), appResource, secResource, envTemplate);
                    environment.setEnvironmentTemplateVersion(templateVersion);
                } 
                else {
                    environment = EnvironmentFactory.getInstance().createEnvironment(
                            name, application, secResource);
                }
            }
        }
        
        // With a template, the template's settings replace the submitted color, approvals,
        // snapshot locking, cleanup values and exempt processes, and the description from the
        // request is not applied.
        if (envTemplate != null) {
            setEnvironmentTemplatePropertiesFromJson(environment, envTemplate, submittedJson);
            
            fillEnvironmentSettingsFromEnvironmentTemplate(envTemplate, environment);
        } else {
            environment.setDescription(description);
            environment.setColor(color);
            environment.setRequireApprovals(requireApprovals);
            environment.setLockSnapshots(lockSnapshots);
            // An empty lock type clears the setting; any other string must be an exact constant
            // name, or valueOf throws IllegalArgumentException.
            if (StringUtils.isEmpty(snapshotLockTypeString)) {
                environment.setSnapshotLockType(null);
            } else {
                environment.setSnapshotLockType(Snapshot.SnapshotLockType.valueOf(snapshotLockTypeString));
            }
            
            // A null exemptProcesses leaves the current list alone, while an empty string clears
            // it. The comma-separated ids ("a,b") are matched against the application's processes
            // as strings, and unknown ids are ignored.
            if (exemptProcessIds != null) {
                environment.clearExemptProcesses();
                for (ApplicationProcess process: application.getApplicationProcessList()) {
                    for (String processId : exemptProcessIds.split(",")) {
                        if (process.getId().toString().equals(processId)) {
                            environment.addExemptProcess(process);
                        }
                    }
                }
            }
            environment.setCleanupDaysToKeep(cleanupDaysToKeep);
            environment.setCleanupCountToKeep(cleanupCountToKeep);
        }
        
        // External environment data is saved last, after the environment exists on every route.
        saveExternalEnvironmentData(submittedJson, environment);

        // return JSON
        return this.toJSON(environment, JSONOutputType.BASIC, JSONOutputType.LINKED);
    }
    
    /**
     * Writes every template property from the "template/<name>" keys that getExtendedJSON emits.
     * An unsent property is set to its definition's default, so a save that leaves a key out
     * resets that property.
     */
    public void setEnvironmentTemplatePropertiesFromJson(
            Environment environment, EnvironmentTemplate envTemplate, JSONObject json) {
        PropSheet templatePropSheet = environment.getTemplatePropSheet();
        PropSheetDef templatePropSheetDef = envTemplate.getPropSheetDef();

        for (PropDef propDef : templatePropSheetDef.getPropDefList()) {
            String propName = propDef.getName();
            
            String value = JSONUtilities.getStringFromJsonObject(json, "template/" + propName);
            if (value == null) {
                // Use the default if no value was submitted
                value = propDef.getDefaultValue();
            }
            
            templatePropSheet.setPropValue(propName, value);
        }
    }
    
    /**
     * Copies settings from the template. Exempt processes are added without clearing the current
     * ones first.
     */
    private void fillEnvironmentSettingsFromEnvironmentTemplate(EnvironmentTemplate envTemplate, Environment environment) {
        environment.setCleanupCountToKeep(envTemplate.getCleanupCountToKeep());
        environment.setCleanupDaysToKeep(envTemplate.getCleanupDaysToKeep());
        environment.setColor(envTemplate.getColor());
        environment.setLockSnapshots(envTemplate.isLockSnapshots());
        environment.setRequireApprovals(envTemplate.isRequireApprovals());
        environment.setSnapshotLockType(envTemplate.getSnapshotLockType());
        
        for (ApplicationProcess process: envTemplate.getExemptProcesses()) {
            environment.addExemptProcess(process);
        }
    }
    
    /**
     * Records an external environment only when the request has an externalEnvironment object and
     * some integration provider's URL, compared case-insensitively, is a prefix of its
     * blueprintURL. The first matching provider in list order is used; when none matches, nothing
     * is saved and no error is raised.
     */
    private void saveExternalEnvironmentData(JSONObject submittedJson, Environment environment) {
        JSONObject externalEnvironmentJson 
        = JSONUtilities.getJsonObjectFromJsonObject(submittedJson, "externalEnvironment");
        if (externalEnvironmentJson != null) {
            String externalId 
                = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "id");
            String externalName 
                = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "name");
            String extBlueprintId 
                = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "blueprintId");
            String extBlueprintVersion 
                = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "blueprintVersion");
            String extBlueprintName 
                = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "blueprintName");
            String extBlueprintURL 
                = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "blueprintURL");
            String extConfigId 
                = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "configId");
            String extConfigVersion 
                = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "configVersion");
            String extConfigName 
                = JSONUtilities.getStringFromJsonObject(externalEnvironmentJson, "configName");
            JSONObject parameters 
                = JSONUtilities.getJsonObjectFromJsonObject(externalEnvironmentJson, "parameters");
            
            // find the integration provider whose URL prefixes the blueprint URL
            PatternIntegrationProvider integrationProvider = null;
            
            List<PatternIntegrationProvider> allProviders 
            = PatternIntegrationProviderFactory.getInstance().getAllIntegrationProviders();
            for (PatternIntegrationProvider provider : allProviders) {
                if (extBlueprintURL.toLowerCase().startsWith(provider.getUrl().toLowerCase())) {
                    integrationProvider = provider;
                    break;
                }
            }
            
            if (integrationProvider != null) {
                ExternalEnvironmentFactory.getInstance().createExternalEnvironment(
                    externalId, externalName,
                    integrationProvider, environment, 
                    extBlueprintId, extBlueprintVersion, 
                    extBlueprintName, extBlueprintURL, 
                    extConfigId, extConfigVersion,
                    extConfigName, parameters);
            }
        }
    }
    
    /**
     * Starts the pattern application process that matches the blueprint location on an environment
     * that already exists, passing the whole request body as the process properties, and returns
     * the environment in BASIC form.
     */
    @PUT
    @Path("/{environmentId}/apply")
    @Produces("application/json")
    public JSONObject applyToEnvironment(String input,
            @PathParam("environmentId") EnvironmentParam environmentParam)
            throws Exception {
        Environment environment = environmentParam.getValue();
        Application application = environment.getApplication();
        JSONObject submittedJson = new JSONObject(input);
        
        String blueprintLocation = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudBlueprintLocation");
        String blueprintName = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudBlueprint");
        
        PatternApplicationProcess patternApplicationProcess 
            = FactoryLookup.getPatternApplicationProcessFactory().getPatternApplicationProcess(application, blueprintLocation);
        if (patternApplicationProcess == null) {
            throw new TranslatableException(
                "Application process not found for blueprint '%s'", blueprintName);
        }
        
        ApplicationParam applicationParam = new ApplicationParam(application);
        JSONObject applicationProcessRequestJson = new JSONObject();
        applicationProcessRequestJson.put("environmentId", environment.getId().toString());
        applicationProcessRequestJson.put("properties", submittedJson);
        applicationProcessRequestJson
            .put("applicationProcessId", patternApplicationProcess.getId().toString());
        
        // The caller's user is captured before the process request and restored afterwards, so the
        // thread ends with the caller's user whatever the submission sets.
        SecurityUser currentUser = UserLookup.getUser();
        try {
        	JSONObject result = 
        			ApplicationResource.getInstance().submitProcessRequest(applicationParam, applicationProcessRequestJson.toString());
        	if (log.isDebugEnabled()) {
        		log.debug("Running application process request: " + 
        				JSONUtilities.getStringFromJsonObject(result, "requestId"));
        	}
        }
        finally {
        	UserLookup.setUser(currentUser);
        }
    	
        return this.toJSON(environment, JSONOutputType.BASIC);
    }

    /**
     * Creates a plain environment and starts the blueprint's pattern application process on it. An
     * integrationProviderId that resolves to no provider fails before anything is created.
     */
    private Environment createCloudEnvironment(JSONObject submittedJson, Application application, JSONArray teamMappings, SecurityResource secResource)
            throws Exception {
        // get the cloud blueprint
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String blueprintLocation = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudBlueprintLocation");
        String blueprintName = JSONUtilities.getStringFromJsonObject(submittedJson, "cloudBlueprint");
        UUID integrationProviderId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "integrationProviderId");
        PatternIntegrationProvider integrationProvider = PatternIntegrationProviderFactory.getInstance().getIntegrationProviderForId(integrationProviderId);
        Environment environment = null;
        if (integrationProvider != null) {
            TxManager txman = UDTxManagerLookup.get();
            environment = EnvironmentFactory.getInstance().createEnvironment(name, application, secResource);
            // commitAndBegin persists the new environment before the process request that carries
            // its id is submitted.
            txman.commitAndBegin();
            try {
                PatternApplicationProcess patternApplicationProcess 
                    = FactoryLookup.getPatternApplicationProcessFactory().getPatternApplicationProcess(application, blueprintLocation);
                if (patternApplicationProcess == null) {
                    throw new TranslatableException("Application process not found for blueprint '%s'", blueprintName);
                }
                ApplicationParam applicationParam = new ApplicationParam(application);
                JSONObject applicationProcessRequestJson = new JSONObject();
                applicationProcessRequestJson.put("environmentId", environment.getId().toString());
                applicationProcessRequestJson.put("properties", submittedJson);
                applicationProcessRequestJson.put("applicationProcessId", patternApplicationProcess.getId().toString());
                SecurityUser currentUser = UserLookup.getUser();
                try {
                    JSONObject result = ApplicationResource.getInstance().submitProcessRequest(applicationParam, applicationProcessRequestJson.toString());
                    if (log.isDebugEnabled()) {
                        log.debug("Running application process request: " 
                            + JSONUtilities.getStringFromJsonObject(result, "requestId"));
                    }
                }
                finally {
                    UserLookup.setUser(currentUser);
                }
            }
            catch (Exception ex) {
                DeployConfigFactory.getInstance().deleteEnvironment(environment);
                txman.commitAndBegin();
                throw ex;
            }
        }
        else {
            throw new TranslatableException("Failed to get cloud connection.");
        }
        return environment;
    }
    
    /**
     * Needs at least one base resource; callers check this first. For a node path "/BP/web/node1"
     * the split gives ["", "BP", "web", "node1"], so the logical base is "/BP", and the first base
     * resource's path is the real base.
     */
    protected Resource getParentResource(Resource node, Environment environment) {
        List<Resource> baseResources = environment.getBaseResources();
        String baseRealPath = baseResources.get(0).getPath();
        String[] pathSegments = node.getPath().split("/");
        String baseLogicalPath = "/" + pathSegments[1];
        
        return findMatchingParentResource
                (node, baseResources, baseRealPath, baseLogicalPath);
    }

    /**
     * Creates one placeholder resource named after the node under the matching real parent. It is
     * given the node's role and role properties, default children and a brand-new agent, then
     * synchronized; nothing happens when the environment has no base resources.
     */
    protected void handleCloudLogicalNode(Resource node, Environment environment, ResourceRole logicalNodeRole) {
        if (!environment.getBaseResources().isEmpty()) {
            Resource parent =  getParentResource(node, environment);
            SecurityResource resourceSecResource = FactoryLookup.getResourceFactory().createResourceForSecured(Resource.class, node.getName());
            Resource agentPlaceHolderResource = ResourceFactory.getInstance().createResource(node.getName(), parent, resourceSecResource);
            agentPlaceHolderResource.setInheritTeam(true);
            agentPlaceHolderResource.createDefaultChildren();
            // make the agent using the format ${app}-${env}-${logical node name}
            String agentName = this.computeCloudAgentName(environment, node);
            PropSheet propertiesForRole = node.getPropertiesForRole();
            agentPlaceHolderResource.setResourceRole(logicalNodeRole,propertiesForRole.getPropMap());
            // requireNew is true, so a new agent is always created here, even when one with the
            // same name already exists.
            getOrCreateProvisionedAgent(agentName, agentPlaceHolderResource, true, environment);
            ResourceSyncService.getInstance().syncResource(agentPlaceHolderResource);
        }
    }
    
    /**
     * Each non-blank line of agentNamePatterns, split on "\n", becomes one placeholder resource
     * named by the expanded pattern. An existing agent with that name is reused rather than a new
     * one created.
     */
    protected void handlePlaceholderLogicalNode(Resource node, Environment environment, ResourceRole logicalNodeRole) {
        if (!environment.getBaseResources().isEmpty()) {
            Resource parent = getParentResource(node, environment);

            String[] agentNames = node.getPropertiesForRole().getPropValue(
                "agentNamePatterns").split("\n");
            
            // We can't create default resources until the entire agent placeholder tree is
            // complete, so we will use this set to store our processed resources and call
            // create afterwards.
            Set<Resource> createdResources = new HashSet<Resource>();
            for (String rawAgentName : agentNames) {
                if (!StringUtil.isEmpty(rawAgentName)) {
                    String agentName = computePlaceholderAgentName(environment, rawAgentName);
                    String agentPlaceholderResourceName = agentName;
                    
                    // Created without teams; the resource inherits them through setInheritTeam and
                    // applyInheritance.
                    SecurityResource resourceSecResource = FactoryLookup.getResourceFactory().createResourceForSecuredWithoutTeams(
                        Resource.class, agentPlaceholderResourceName);
                    
                    Resource agentPlaceHolderResource = ResourceFactory.getInstance()
                        .createResource(agentPlaceholderResourceName, parent, resourceSecResource);
                    agentPlaceHolderResource.setInheritTeam(true);
                    agentPlaceHolderResource.applyInheritance();
                    
                    createdResources.add(agentPlaceHolderResource);
                    
                    //create the Agent
                    getOrCreateProvisionedAgent(agentName, agentPlaceHolderResource, false, environment);
                    
                    //sync the resource once
                    ResourceSyncService.getInstance().syncResource(agentPlaceHolderResource);
                }
            }
            
            for (Resource res : createdResources) {
                res.createDefaultChildren();
            }
        }
    }
    
    /**
     * Matches by path relative to each base: a logical parent "/BP/web" with logical base "/BP"
     * gives "/web", and a real resource "/App/Env/web" with real base "/App/Env" gives "/web" too,
     * so they match. The search is depth first and returns null when nothing matches.
     */
    protected Resource findMatchingParentResource
        (Resource logicalResource, List<Resource> realResources, String baseRealPath, String baseLogicalPath) {
        Resource result = null;
        String logicalPath = logicalResource.getParent().getPath().substring(baseLogicalPath.length());
        for (Resource realResource : realResources) {
            String realPath = realResource.getPath().substring(baseRealPath.length());
            if (logicalPath.equals(realPath)) {
                result = realResource;
                break;
            }
            else {
                result = findMatchingParentResource(logicalResource, 
                        realResource.getChildren(), baseRealPath, baseLogicalPath);
                if (result != null) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Finds or creates the agent and attaches it to the placeholder resource. The name lookup runs
     * as admin, and an agent found that way must still pass assertRead as the caller.
     */
    protected void getOrCreateProvisionedAgent(String agentName, Resource agentPlaceHolderResource, boolean requireNew, Environment env) {
        Agent agent = null;
        boolean isNew = false;
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getAdminUser());
        try {
            if (!requireNew) {
                agent = AgentFactory.getInstance().getAgentForName(agentName);
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        if (agent == null) {
            agent = AgentFactory.getInstance().createAgent(agentName, null);
            isNew = true;
        }
        else {
           agent.assertRead();
        }
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getAdminUser());
        try {
            // Only a newly created agent is added to the environment's teams, and only to those it
            // is not already in: environment teams [A, B] and agent teams [B] add the agent to A.
            if (isNew) {
                List<TeamSpace> teams = env.getSecurityResource().getTeamSpaces();
                List<TeamSpace> curTeams = agent.getSecurityResource().getTeamSpaces();
                
                teams.removeAll(curTeams);
                
                for (TeamSpace team : teams) {
                    team.addResource(null, agent.getSecurityResource());
                }
            }
        }
        finally {
            UserLookup.setUser(user);
        }
        agentPlaceHolderResource.setAgent(agent);
    }

    /**
     * Puts the cloud location into nodeProperties. An environment profile name is turned into an
     * id only for NEXT patterns, when a connection is known and no id was sent. When both
     * cloud_group and a profile are present, only cloud_group is written.
     */
    protected void copyCloudProperties(JSONObject submittedJson, JSONObject nodeProperties, UUID connectionId, String patternType)
            throws JSONException, GeneralSecurityException {
        String cloudGroup = JSONUtilities.getStringFromJsonObject(submittedJson, "cloud_group");
        String environmentProfile = JSONUtilities.getStringFromJsonObject(submittedJson, "environment_profile");
        
        // look up the environment profile id from the environment profile name.
        String environmentProfileName = 
            JSONUtilities.getStringFromJsonObject(submittedJson, "envProfileName");
        if (StringUtil.isEmpty(environmentProfile) && !StringUtil.isEmpty(environmentProfileName)
                && connectionId != null
                && VirtualResourceFactory.PatternType.NEXT.name().equals(patternType)) {
            CloudConnection cloudConnection = 
                VirtualResourceFactory.getInstance().getCloudConnectionForId(connectionId);
            VsysHelper helper = new VsysHelper(cloudConnection);
            
            // get ID for name
            CloudConnectionResource resource = new CloudConnectionResource();
            JSONObject envProfile = 
                resource.getCloudEnvironmentProfileForVsysNextByName(helper, environmentProfileName);
            if (envProfile != null) {
                environmentProfile = 
                    JSONUtilities.getStringFromJsonObject(envProfile, "id");
            }
        }
        
        if (cloudGroup != null) {
            nodeProperties.put("cloud_group", cloudGroup);
        } else if (environmentProfile != null) {
            nodeProperties.put("environment_profile", environmentProfile);
        }
    }
    
    /**
     * Collects the template's logical nodes for the three role names, in the order the roles are
     * looked up here. Callers process nodes in this order.
     */
    public List<Resource> findLogicalNodes(ResourceTemplate template) {
        List<Resource> result = new ArrayList<Resource>();
        
        ResourceFactory resFactory = ResourceFactory.getInstance();
        ResourceRole smartCloudRole = resFactory.getResourceRoleForName("SmartCloud Logical Node");
        result.addAll(resFactory.getLowerLevelResourcesWithRoleInTemplate(template, smartCloudRole));
        ResourceRole ipasRole = resFactory.getResourceRoleForName("IPAS Logical Node");
        result.addAll(resFactory.getLowerLevelResourcesWithRoleInTemplate(template, ipasRole));
        ResourceRole placeHolderRole = ResourceFactory.getInstance().getResourceRoleForName(
            "Agent Placeholder");
        List<Resource> placeHolderResources = 
            resFactory.getLowerLevelResourcesWithRoleInTemplate(template, placeHolderRole);
        
        result.addAll(placeHolderResources);
        return result;
    }
    
    /**
     * Modify the model JSON to include the new properties.
     */ 
    private void updateModel(JSONArray nodes, String nodePath, Map<String, Object> props) 
            throws JSONException {
        String[] nodeSplit = nodePath.split("/");
        String nodeId = nodeSplit[nodeSplit.length - 1];
        for (int i=0; i < nodes.length(); i++) {
            JSONObject node = nodes.getJSONObject(i);
            if (nodeId.equals(JSONUtilities.getStringFromJsonObject(node, "id"))) {
                JSONObject attributes = JSONUtilities.getJsonObjectFromJsonObject(node, "attributes");
                for (String key : props.keySet()) {
                    attributes.put(key, props.get(key));
                }
            }
        }
    }

    /**
     * Converts a value according to the "<nodePath>/<attr>_type" property of the template: with
     * "Integer", "8080" becomes 8080. With "Boolean", only "true" in any case gives true; with any
     * other type the string is kept. A non-numeric Integer value throws NumberFormatException.
     */
    private Object inferType(String propValue, String nodePath, String attrName, PropSheet resourceTemplatePropSheet) {
        Object result = propValue;
        String propName = nodePath + "/" + attrName + "_type";
        String type = resourceTemplatePropSheet.getPropValue(propName);
        if ("Integer".equals(type)) {
            result = Integer.parseInt(propValue);
        }
        else if ("Boolean".equals(type)) {
            result = Boolean.parseBoolean(propValue);
        }
        return result;
    }

    /**
     * Writes each node's attributes into the model's nodes array, typed by inferType. Keys whose
     * value gives no JSON object are skipped.
     */
    private void parseNodeProperties(JSONObject nodeProperties, 
        JSONArray nodes, ResourceTemplate resourceTemplate) throws JSONException {
        for (String nodeName : keys(nodeProperties)) {
            JSONObject propsForNode = JSONUtilities.getJsonObjectFromJsonObject(nodeProperties, nodeName);
            if (propsForNode != null) {
                Map<String, Object> nodePropMap = new HashMap<String, Object>();
                for (String attrName : keys(propsForNode)) {
                    String value = propsForNode.getString(attrName);
                    Object toPut = inferType(value, nodeName, attrName, resourceTemplate.getPropSheet());
                    nodePropMap.put(attrName, toPut);
                }
                updateModel(nodes, nodeName, nodePropMap);
            }
        }
    }
    
    /**
     * Turns path-keyed node properties into the node-keyed form the model update needs:
     * {environment_profile, cloud_group, ip_group, nodeName:{propName:value}}. Only keys under the
     * root template path are read, and only entries named "node/prop" with exactly one slash
     * become node properties.
     */
    private JSONObject reconfigureNextProperties(ResourceTemplate template, 
        JSONObject nodeProperties, String agentPrefix) 
        throws JSONException {
        JSONObject result = new JSONObject()
            .put("environment_profile", JSONUtilities.getStringFromJsonObject(nodeProperties, "environment_profile"));
        String rootTemplateName = template.getRootResourceTemplate().getName();
        // every node gets its agent name and the server's host name, whether they were sent or not
        for (Resource node : findLogicalNodes(template)) {
            // Adds entries to the caller's nodeProperties object, so the object passed in is
            // changed as well.
            if (!nodeProperties.has(node.getPath())) {
                nodeProperties.put(node.getPath(), new JSONObject());
            }
            PropSheetDef propSheetDef = node.getPropSheetDef();
            for (PropDef propDef : propSheetDef == null ? new ArrayList<PropDef>() : propSheetDef.getPropDefList()) {
                if (propDef.getName().endsWith("/" + CLOUD_SCRIPT_AGENT_NAME)
                        || propDef.getName().endsWith("/" + CLOUD_SCRIPT_UCD_HOSTNAME)) {
                    // Empty placeholders make sure the agent name and host name entries exist; the
                    // loop below then replaces them with computed values.
                    nodeProperties.getJSONObject(node.getPath()).put(propDef.getName(), "");
                }
            }
        }
        for (String nodePath : keys(nodeProperties)) {
            if (nodePath.startsWith("/" + rootTemplateName)) {
                // pull out the node name and get the other property values for it
                String nodePathSplit[] = nodePath.split("/");
                String sourceNodeName = nodePathSplit[nodePathSplit.length - 1];
                JSONObject oldProps = nodeProperties.getJSONObject(nodePath);
                for (String nodeNamePropString : keys(oldProps)) {
                    // if the nodeNamePropString is a location, just copy that over
                    if ("cloud_group".equals(nodeNamePropString)) {
                        result.put("cloud_group", 
                            JSONUtilities.getStringFromJsonObject(
                                oldProps, "cloud_group"));
                    }
                    if ("ip_group".equals(nodeNamePropString)) {
                        result.put("ip_group",
                            JSONUtilities.getStringFromJsonObject(
                                oldProps, "ip_group"));
                    }
                    
                    String[] splitNodeNamePropString = nodeNamePropString.split("/");
                    if (splitNodeNamePropString.length == 2) {
                        String nodeName = splitNodeNamePropString[0];
                        String propName = splitNodeNamePropString[1];
                        
                        // set full agent name
                        String propValue;
                        if (EnvironmentResource.CLOUD_SCRIPT_AGENT_NAME.equalsIgnoreCase(propName)) {
                            // the name that the node's placeholder agent waits for (computeCloudAgentName)
                            propValue = (agentPrefix + "_" + sourceNodeName).replaceAll(INVALID_AGENT_NAME_CHARS, "_");
                        }
                        // set url as external url
                        else if (EnvironmentResource.CLOUD_SCRIPT_UCD_HOSTNAME.equalsIgnoreCase(propName)) {
                            propValue = this.getUCDHostName();
                        }
                        else {
                            propValue = oldProps.getString(nodeNamePropString);
                        }
                        
                        // do not overwrite the location - it could have been altered
                        JSONObject propsForNode = 
                            JSONUtilities.getJsonObjectFromJsonObject(result, nodeName);
                        if (propsForNode == null) {
                            propsForNode = new JSONObject();
                        }
                        propsForNode.put(propName, propValue);
                        result.put(nodeName, propsForNode);
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Provisions a NEXT pattern synchronously. The submitted properties are folded into the
     * model's nodes, the model is posted to the pattern's instance collection, and the
     * deployment_id of a successful reply is stored as the instance id. Any other reply ends with
     * an exception holding the response body.
     */
    protected HttpResponse provisionEnvironmentFromNextPattern(Application application,
            ResourceTemplate template, String patternId, UUID connectionId, 
            Environment environment, JSONObject nodeProperties, JSONObject model)
            throws Exception {
        // Refused outright in FIPS mode, before any remote call is made.
        if (FIPSHelper.isFipsRequested()) {
            throw new UnsupportedOperationException("The cloud integration is not currently "
                + "supported while running the server in FIPS-compliant mode.");
        }
        
        CloudConnection connection = VirtualResourceFactory.getInstance()
                .getCloudConnectionForId(connectionId);
        
        JSONObject propsJson = reconfigureNextProperties(
                    template, nodeProperties, application.getName() + "_" + environment.getName());
        
        // parseNodeProperties changes the model object in place, and that same object is sent as
        // "model" below.
        parseNodeProperties(propsJson, 
            JSONUtilities.getJsonArrayFromJsonObject(model, "nodes"), 
            template);
        
        // configure properties for the resource template
        VsysHelper helper = new VsysHelper(connection);
        JSONObject jsonToSend = new JSONObject();
        jsonToSend.put("model", model);
        // The deployment is named "application-environment", for example "Shop-Prod".
        jsonToSend.put("deployment_name", application.getName() + "-" + environment.getName());
        jsonToSend.put("environment_profile_id",
            JSONUtilities.getStringFromJsonObject(nodeProperties, "environment_profile"));
        String cloudGroup = JSONUtilities.getStringFromJsonObject(nodeProperties, "cloud_group");
        if (!StringUtils.isEmpty(cloudGroup)) {
            jsonToSend.put("cloud_group", cloudGroup);
        }
        String ipGroup = JSONUtilities.getStringFromJsonObject(nodeProperties, "ip_group");
        if (!StringUtils.isEmpty(ipGroup)) {
            jsonToSend.put("ip_group", ipGroup);
        }
        HttpResponse response = helper.post(
            "/resources/virtualSystemPatterns/" + patternId + "/virtualSystemInstances", jsonToSend.toString());
        
        if (helper.isOk(response)) {
            JSONObject responseJSON = new JSONObject(helper.getBody(response));
            environment.setInstanceId(JSONUtilities.getStringFromJsonObject(responseJSON, "deployment_id"));
        }
        else {
            throw new Exception("The environment could not be provisioned. Response: "
                + helper.getBody(response));
        }
        return response;
    }
    
    /**
     * Builds the classic pattern properties synchronously, then submits a job named
     * "PROVISION-<connection>-<template>" that runs the Ruby deploy. The request returns before
     * provisioning ends, and the instance id is written later by the job.
     */
    protected void provisionEnvironmentFromClassicPattern(ResourceTemplate template, 
        final String patternId, final UUID connectionId, final Environment environment, 
        JSONObject nodeProperties) throws JSONException, GeneralSecurityException {
        if (FIPSHelper.isFipsRequested()) {
            throw new UnsupportedOperationException("The cloud integration is not currently "
                + "supported while running the server in FIPS-compliant mode.");
        }
        
        final CloudConnection connection = 
            VirtualResourceFactory.getInstance().getCloudConnectionForId(connectionId);
        
        // configure properties for the resource template
        final JSONObject propsJson = configureProperties(environment, template, nodeProperties);
        
        // Submit the provisioning request and environment creation to the job manager
        JobManager.getInstance().submit(new Job("PROVISION-" + connectionId + "-" + template.getId()) {
            @Override
            public JobStatus call() {
                File tempFile = null;
                try {
                    // get the Ruby scripting container
                    ScriptingContainer sessionContainer = getScriptingContainer();
                    // setup the deploy logging
                    setupDeployLogging(getLabel() + "-" + getId() + ".log");
                    // Temp file that the Ruby deploy call gets as an output path; the finally
                    // block deletes it on both success and failure.
                    tempFile = File.createTempFile("deployed_topology_", ".topology");
                    // call the Ruby
                    Object receiver = 
                        sessionContainer.runScriptlet(
                            PathType.CLASSPATH, "weaver_api.rb");
                    // The Ruby deploy call's arguments are, in order: URL, user, decrypted
                    // password, pattern id, computed environment id and name, properties JSON,
                    // false, timeout, temp file path and log level.
                    Object newEnv =
                        sessionContainer.newObjectAdapter().callMethod(
                            receiver, "weaver_api_deploy_resources", new Object[] {
                                connection.getUrl(), 
                                connection.getUsername(), 
                                CryptStringUtil.decrypt(connection.getPassword()), 
                                patternId, 
                                computeEnvironmentId(environment), 
                                computeEnvironmentName(environment), 
                                propsJson.toString(), 
                                false, 
                                cloudRequestTimeout,
                                tempFile.getCanonicalPath(),
                                cloudLogLevel});
                    
                    Object result =
                        sessionContainer.newObjectAdapter().callMethod(
                            receiver, "weaver_api_to_json", new Object[] {
                                newEnv, cloudLogLevel});
                    
                    // A reply with no readable instance_id is logged, not treated as a failure, so
                    // the job still ends with OK status.
                    String instanceId = null;
                    try {
                        JSONObject newEnvJSONObject = new JSONObject(result.toString());
                        instanceId = JSONUtilities.getStringFromJsonObject(
                            newEnvJSONObject, "instance_id");
                    }
                    catch (NumberFormatException e) {
                        // must not be the newer Weaver that supports instance ID
                        log.warn("Could not read instance id for deployment request.", e);
                    }
                    catch (JSONException e) {
                        // must not be the newer Weaver that supports instance ID
                        log.warn("Could not read instance id for deployment request.", e);
                    }
                    
                    if (instanceId != null) {
                        writeInstanceId(environment, instanceId);
                    }
                    else {
                        // No instance ID found. The cloud instance might have been created and might be running,
                        // but TorroTix Deploy will not know where it is and the only way to find it is to search
                        // the cloud.
                        log.warn("Instance ID could not be found. The instance might have been created, "
                            + "but TorroTix Deploy cannot find it.");
                    }
                }
                catch (IOException e) {
                    String msg = "Could not provision cloud environment due to " + e.getMessage();
                    log.error(msg, e);
                    return new JobStatus(JobStatus.Severity.ERROR, msg, e);
                }
                catch (GeneralSecurityException e) {
                    String msg = "Could not provision cloud environment due to " + e.getMessage();
                    log.error(msg, e);
                    return new JobStatus(JobStatus.Severity.ERROR, msg, e);
                }
                finally {
                    if (tempFile != null) {
                        tempFile.delete();
                    }
                }
                return JobStatus.OK_STATUS;
            }

            // Runs on the job's thread, so it opens its own transaction and loads the environment
            // again by id inside it before writing the instance id. The finally block ends the
            // transaction and clears the thread's user.
            protected void writeInstanceId(Environment environment, String instanceId) {
                // Need to start a new transaction
                // bypass the security - no current user, so just use the admin user
                // no one will care since this user is writing the instance id
                UDTxManagerLookup.get().forceBegin();
                UserLookup.setUser(UserLookup.getAdminUser());
                try {
                    Environment currentEnv =
                            EnvironmentFactory.getInstance().getEnvironmentForId(
                                    environment.getId());
                    currentEnv.setInstanceId(instanceId);
                    UDTxManagerLookup.get().commit();
                }
                finally {
                    UDTxManagerLookup.get().forceEnd();
                    UserLookup.setUser(null);
                }
            }
        });
    }

    /**
     * Builds the classic pattern property JSON. A null node property object counts as empty. The
     * cloud location goes in with no connection id, so no profile name lookup happens, followed by
     * one entry per logical node.
     */
    protected JSONObject configureProperties(Environment environment, ResourceTemplate template,
            JSONObject submittedNodeProperties) throws JSONException, GeneralSecurityException {
        JSONObject propsJson = new JSONObject();
        
        if (submittedNodeProperties == null) {
            // Create empty properties
            submittedNodeProperties = new JSONObject();
        }
        
        copyCloudProperties(submittedNodeProperties, propsJson, null, 
                VirtualResourceFactory.PatternType.CLASSIC.name());

        internalConfigureProperties(environment, template, propsJson, submittedNodeProperties);
        
        log.debug("Configured properties for " + environment.getName() + ":\n\t" + propsJson);
        return propsJson;
    }
    
    /**
     * Writes one object per logical node with a non-blank partId, keyed by that partId, for
     * example {"p1":{"web/ucd_agent_name":"Shop-Prod-web"}}. Nodes sharing a partId overwrite one
     * another, and submitted values are read under the node's path.
     */
    protected void internalConfigureProperties(Environment environment, ResourceTemplate template, 
            JSONObject propsJson, JSONObject submittedNodeProperties) throws JSONException {
        List<Resource> logicalNodeResources = findLogicalNodes(template);
        
        String udeployHostname = this.getUCDHostName();
        
        String udeployPort = UDeployServer.getInstance().getProps()
                .getProperty("server.jms.port");
        
        // process the resources
        for (Resource logicalNode : logicalNodeResources) {
            PropSheet propertiesForRole = logicalNode.getPropertiesForRole();
            String partId = propertiesForRole.getPropValue("partId");
            if (partId != null && partId.trim().length() > 0) {
                JSONObject resourcePropsJson = JSONUtilities.getJsonObjectFromJsonObject(
                        submittedNodeProperties, logicalNode.getPath());
                if (resourcePropsJson == null) {
                    resourcePropsJson = new JSONObject();
                }
                PropSheetDef propSheetDef = logicalNode.getPropSheetDef();
                if (propSheetDef != null) {
                    for (PropDef propDef : propSheetDef.getPropDefList()) {
                        // see if the submitted node properties had a value for this property
                        String propName = propDef.getName();
                        String propValue = JSONUtilities.getStringFromJsonObject(
                                resourcePropsJson, propName);
                        // An absent value, or the "****" placeholder of a secure property, falls
                        // back to the definition's default value.
                        if (propValue == null || (propDef.isSecure() && "****".equals(propValue))) {
                            propValue = propDef.getDefaultValue();
                        }
                        
                        // These suffix checks run after the fallback and override any submitted
                        // value. They match the bare constant with no leading slash, so any name
                        // ending in it is replaced.
                        if (propName.endsWith
                                (EnvironmentResource.CLOUD_SCRIPT_AGENT_NAME)) {
                            propValue = this.computeCloudAgentName(environment, logicalNode);
                        }
                        // set url as external url
                        else if (propName.endsWith
                                (EnvironmentResource.CLOUD_SCRIPT_UCD_HOSTNAME)) {
                            propValue = udeployHostname;
                        }
                        else if (propName.endsWith
                                (EnvironmentResource.CLOUD_SCRIPT_UCD_PORT)) {
                            propValue = udeployPort;
                        }
                        
                        resourcePropsJson.put(propName, propValue);
                    }
                }
                propsJson.put(partId, resourcePropsJson);
            }
        }
    }

    /**
     * Returns every version of the component that the environment's canAcceptVersion allows, in
     * the component's list order.
     */
    @GET
    @Path("{environmentId}/versions/{componentId}")
    public JSONArray getComponentVersionsForEnvironment(
            @PathParam("environmentId") EnvironmentParam environmentParam, 
            @PathParam("componentId") ComponentParam compParam)
    throws Exception {

        Environment env = environmentParam.getValue();
        Component comp = compParam.getValue();
        
        List<Version> compVersions = comp.getVersionList();
        List<Version> result = new ArrayList<Version>();
        
        for (Version version : compVersions) {
            if (env.canAcceptVersion(version)) {
                result.add(version);
            }
        }
        
        return VersionResource.getInstance().toJSON(result, JSONOutputType.BASIC);
    }
    
    /**
     * Replaces all version conditions. The body is an array of arrays of status names, and each
     * inner array becomes one condition.
     */
    @PUT
    @Path("{environmentId}/conditions")
    public void saveEnvironmentConditions(@PathParam("environmentId") EnvironmentParam environmentParam, 
            String input) throws Exception {
        Environment environment = environmentParam.getValue();
        
        JSONArray submittedJson = new JSONArray(IO.readText(IO.reader(input)));
        
        environment.clearEnvironmentVersionConditions();
        
        for (int j = 0; j < submittedJson.length(); j++) {
            List<Status> statusList = new ArrayList<Status>();
            JSONArray statuses = submittedJson.getJSONArray(j);
            // Checks that names plus separating commas stay within 255 characters. Three names of
            // 100 characters give 200 + 2 = 202 after the second and 302 after the third, which
            // throws; conditions already added and the earlier clearing stay applied.
            int commas = statuses.length() - 1;
            int characters = 0;
            for (int k = 0; k < statuses.length(); k++) {
                String statusName = statuses.getString(k);
                characters += statusName.length();
                // the comma-joined status names may not exceed 255 characters
                if (characters + commas > 255) {
                    throw new TranslatableException(
                        "Too many characters. Please provide a list of statuses with less then 255 characters.");
                }
                statusList.add(StatusFactory.getInstance().getVersionStatus(statusName));
            }
            
            EnvironmentVersionCondition newCondition = new EnvironmentVersionCondition(environment, statusList);
            environment.addEnvironmentVersionCondition(newCondition);
        }
    }

    /**
     * Resolves the secured object by id through the environment factory, the same lookup restore
     * uses.
     */
    @Override
    protected UDSecured getSecuredById(UUID id) {
        return EnvironmentFactory.getInstance().getEnvironmentForId(id);
    }
    
    /**
     * Loads the JSON written by getExportJSON into the application. It reuses the environment with
     * the same name or creates one, then sets its settings, property sheets, approval process,
     * base resources and version conditions. isUpgrade is passed on to the property sheet and
     * approval process imports.
     */
    public Environment importEnvironmentFromJson(JSONObject envJson, Application app, boolean isUpgrade) 
    throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(envJson, "name");
        Environment env = app.getEnvironment(name);
        if (env == null) {
            SecurityResource resource = FactoryLookup.getEnvironmentFactory().createResourceForSecured(Environment.class, name);
            env = EnvironmentFactory.getInstance().createEnvironment(name, app, resource);
        }
        
        String color = JSONUtilities.getStringFromJsonObject(envJson, "color");
        String description = JSONUtilities.getStringFromJsonObject(envJson, "description");
        boolean requireApprovals = 
            Boolean.TRUE.equals(JSONUtilities.getBooleanFromJsonObject(envJson, "requireApprovals"));
        Integer daysToKeep = JSONUtilities.getIntegerFromJsonObject(envJson, "cleanupDaysToKeep");
        Integer countToKeep 
            = JSONUtilities.getIntegerFromJsonObject(envJson, "cleanupCountToKeep");
        Integer order = JSONUtilities.getIntegerFromJsonObject(envJson, "order");
        Boolean active = JSONUtilities.getBooleanFromJsonObject(envJson, "active");
        
        JSONArray exemptProcessNames = 
            JSONUtilities.getJsonArrayFromJsonObject(envJson, "exemptProcesses");
        
        boolean lockSnapshots = 
            Boolean.TRUE.equals(JSONUtilities.getBooleanFromJsonObject(envJson, "lockSnapshots"));
        
        env.setDescription(description);
        env.setColor(color);
        env.setRequireApprovals(requireApprovals);
        // Cleanup values are set as read, so a file without them stores null rather than 0.
        env.setCleanupDaysToKeep(daysToKeep);
        env.setCleanupCountToKeep(countToKeep);
        env.setOrder(order);
        env.setLockSnapshots(lockSnapshots);
        
        String lockTypeStr = JSONUtilities.getStringFromJsonObject(envJson, "snapshotLockType");
        // Lock type and team mappings change only when the file has them; otherwise the current
        // values stay.
        if (lockTypeStr != null) {
            Snapshot.SnapshotLockType lockType = Snapshot.SnapshotLockType.valueOf(lockTypeStr);
            env.setSnapshotLockType(lockType);
        }
        
        JSONArray teams = JSONUtilities.getJsonArrayFromJsonObject(envJson, "teamMappings");
        if (teams != null) {
            this.saveTeamMappings(env, teams);
        }
        
        
        // Exempt processes are always cleared, then re-added by name; every application process
        // with a matching name is added.
        env.clearExemptProcesses();
        if (exemptProcessNames != null) {
            for (int i = 0; i < exemptProcessNames.length(); i++) {
                String processName = exemptProcessNames.getString(i);
                // find the process
                for (ApplicationProcess process: app.getApplicationProcessList()) {
                    if (process.getName().equals(processName)) {
                        env.addExemptProcess(process);
                    }
                }
            }
        }
        
        if (active != null) {
            env.setActive(active);
        }
        
        PropSheet envPropSheet = env.getPropSheet();
        JSONObject envPropSheetJson = 
            JSONUtilities.getJsonObjectFromJsonObject(envJson, "propSheet");
        
        PropSheetResource.getInstance().importPropSheet(envPropSheet, envPropSheetJson, isUpgrade);
        
        JSONObject templatePropSheetJson =
                JSONUtilities.getJsonObjectFromJsonObject(envJson, "templatePropSheet");
        // The template sheet goes through the application's template property sheet as a staging
        // area: it is imported there, copied into the environment's own sheet and then cleared.
        if (templatePropSheetJson != null) {
            PropSheet templatePropSheet = app.getTemplatePropSheet();
            PropSheetResource.getInstance().importPropSheet(templatePropSheet, templatePropSheetJson);
            envPropSheet.addOrOverwritePropValues(templatePropSheet);
            templatePropSheet.clear();
        }

        JSONArray compPropertySheetsJson =
            JSONUtilities.getJsonArrayFromJsonObject(envJson, "componentPropSheets");
        
        for (int i = 0; i < compPropertySheetsJson.length(); i++) {
            JSONObject compPropSheetJsonObject = compPropertySheetsJson.getJSONObject(i);
            String compName = JSONUtilities.getStringFromJsonObject(compPropSheetJsonObject, "componentName");
            
            // Components are found by name through the factory, not through this application's
            // component list.
            Component comp = DeployConfigFactory.getInstance().getComponentForName(compName);
            
            PropSheet compPropSheet = env.getPropertiesForComponent(comp);
            
            PropSheetResource.getInstance().importPropSheet(compPropSheet, compPropSheetJsonObject);
        }
        
        if (requireApprovals) {
            JSONObject approvalProcJson = 
                JSONUtilities.getJsonObjectFromJsonObject(envJson, "approvalProcess");
            ApprovalProcessResource.getInstance().importApprovalProcessFromJson(
                approvalProcJson, env, isUpgrade);
        }
        
        JSONArray baseResourcesJson = 
            JSONUtilities.getJsonArrayFromJsonObject(envJson, "baseResources");
        // Reconciles base resources with the file: listed resources already mapped are kept, new
        // ones are added, and mapped ones not listed are removed. Adding and removing need the Map
        // to Environments permission. Mapped A and B with a file listing B and C add C and remove
        // A.
        if (baseResourcesJson != null) {
            List<Resource> excessBaseResources = new ArrayList<Resource>(env.getBaseResources());
            
            for (int i = 0; i < baseResourcesJson.length(); i++) {
                JSONObject baseResourceJson = baseResourcesJson.getJSONObject(i);
                UUID baseResourceId = 
                    JSONUtilities.getUUIDFromJsonObject(baseResourceJson, "id");
                String baseResourcePath = 
                    JSONUtilities.getStringFromJsonObject(baseResourceJson, "path");
                
                Resource baseResource = null;
                try {
                    // The id is tried first and the path is the fallback; an id the factory
                    // rejects with IllegalArgumentException also falls through to the path lookup.
                    // A SecurityException only logs a warning, and the resource is then skipped.
                    try {
                        
                        baseResource = ResourceFactory.getInstance().getResourceForId(baseResourceId);
                    }
                    catch (IllegalArgumentException e) { /* fall back to the path lookup */ }
                    
                    if (baseResource == null) {
                        baseResource = 
                            ResourceFactory.getInstance().getResourceForPath(baseResourcePath);
                    }
                }
                catch (SecurityException e) {
                    log.warn("Could not find base resource with path " + baseResourcePath 
                            + " on this server, or the user does not have permission to add it");
                }
                
                if (baseResource != null) {
                    if (excessBaseResources.contains(baseResource)){
                        excessBaseResources.remove(baseResource);
                    }
                    else if (baseResource.hasAction("Map to Environments")) {
                        env.addBaseResource(baseResource);
                    }
                }
            }
            
            for (Resource excessResource : excessBaseResources) {
                if (excessResource.hasAction("Map to Environments")) {
                    env.removeBaseResource(excessResource);
                }
            }
        }
        
        JSONArray conditionArray = JSONUtilities.getJsonArrayFromJsonObject(envJson, "versionConditions");
        // Imported conditions are added to the existing ones without clearing them first; unknown
        // status names are created as version statuses.
        if (conditionArray != null) {
            for (int i = 0; i < conditionArray.length(); i++) {
                JSONArray statusArray = conditionArray.getJSONArray(i);
                List<Status> statuses = new ArrayList<Status>();
                for (int j = 0; j < statusArray.length(); j++) {
                    String statusName = statusArray.getString(j);
                    Status status = StatusFactory.getInstance().getVersionStatus(statusName);
                    if (status == null) {
                        status = StatusFactory.getInstance().createStatus(Status.StatusType.VERSION, statusName);
                    }
                    statuses.add(status);
                }
                EnvironmentVersionCondition condition = new EnvironmentVersionCondition(env, statuses);
                env.addEnvironmentVersionCondition(condition);
            }
        }
        
        return env;
    }
    
    /********************* Cloud Scripting Methods ********************/
    
    protected synchronized ScriptingContainer getScriptingContainer() 
    throws IOException {
        // Synchronized so jobs running at the same time on this instance share one container and
        // never build two. The container is assigned before setupDeployLogging runs, because that
        // method runs scriptlets on this.container.
        if (this.container == null) {
            this.container = new ScriptingContainer(LocalContextScope.THREADSAFE,
                    LocalVariableBehavior.TRANSIENT, true);
            this.container.setCompatVersion(CompatVersion.RUBY1_9);
            // initialize the container for running
            this.container.runScriptlet("require 'rubygems'");
            this.container.runScriptlet("require 'weaver'");
            
            // turn on the session log
            this.setupDeployLogging("cloud-deploy-init.log");
        }
        
        return this.container;
    }

    /**
     * Resolves the timeout and log settings the first time they are needed, then points the Ruby
     * logger at a new file named sessionLog in the log directory, for example "<job label>-<job
     * id>.log".
     */
    protected void setupDeployLogging(String sessionLog) throws IOException {
        // A cloud.requestTimeout that is not an integer falls back to the default as well; only a
        // value below zero makes a later call resolve it again.
        if (this.cloudRequestTimeout < 0) {
            String cloudRequestTimeoutParam = 
                UDeployServer.getInstance().getProps().getProperty("cloud.requestTimeout");
            if (cloudRequestTimeoutParam != null) {
                try {
                    this.cloudRequestTimeout = Integer.parseInt(cloudRequestTimeoutParam);
                }
                catch (NumberFormatException nfe) {
                    this.cloudRequestTimeout = DEFAULT_CLOUD_REQUEST_TIMEOUT;
                }
            } 
            else {
                this.cloudRequestTimeout = DEFAULT_CLOUD_REQUEST_TIMEOUT;
            }
            
            log.info("Using Cloud Request Timeout=\"" + this.cloudRequestTimeout + "\". Set this property " +
            		"using cloud.requestTimeout=\"<integer>\" in installed.properties, specified in seconds.");
        }
        StringBuilder code = new StringBuilder("require 'logger'\n");
        code.append("require 'weaver/core/logging'\n");
        
        // The set_level line is added only on the call that first resolves the level. Later calls
        // only switch the log file, and the level set the first time stays in force.
        if (this.cloudLogLevel == null) {
            this.cloudLogLevel = 
                UDeployServer.getInstance().getProps().getProperty("cloud.logLevel");
            if (this.cloudLogLevel == null) {
                this.cloudLogLevel = "FATAL";
            }
            
            log.info("Using Cloud Log Level=\"" + this.cloudLogLevel + "\". Set this property " +
                    "using cloud.logLevel=\"[DEBUG|INFO|WARN|FATAL]\" in installed.properties.");

            code.append("Weaver::Core::Logging.set_level" +
                "(Logger::" + this.cloudLogLevel.toUpperCase() + ")\n");
        }
        
        if (this.deployLogDir == null) {
            // Set up deploy logging from the system properties
            String cloudLogDir = 
                UDeployServer.getInstance().getProps().getProperty("cloud.logDir");
            if (cloudLogDir == null) {
                // log to the current directory
                this.deployLogDir = new File(".");
            }
            else {
                // log to the specified directory
                this.deployLogDir = new File(cloudLogDir);
            }
        }
        // turn on the session log
        code.append("Weaver::Core::Logging.set_logger" +
                "(Logger.new('" + deployLogDir.getCanonicalPath() + File.separator + 
                sessionLog + "'))\n");
        this.container.runScriptlet(code.toString());
    }
    
    /************************************ Helper Methods ************************************/
    
    ////
    // Some naming conventions
    ////
    
    /**
     * Compute a name for the logical node.
     */
    protected String computeCloudAgentName(Environment environment, Resource logicalNode) {
        // "Shop", "Prod" and node "web node" give "Shop-Prod-web node", which becomes
        // "Shop_Prod_web_node" because both "-" and the space are invalid characters.
        String baseName = environment.getApplication().getName() 
                + "-" + environment.getName() + "-" + logicalNode.getName();
        return baseName.replaceAll(INVALID_AGENT_NAME_CHARS, "_");
    }
    
    /**
     * Compute a name based on the passed in pattern.  This will expand the variables for
     *  environment name and application name.
     *  
     * @param environment - the environment to get variable values from
     * @param pattern - the pattern to fill in the values
     * @return the new resource name
     */
    protected String computePlaceholderAgentName(Environment environment, String pattern) {
        // A plain text substitution with no regex and no character cleanup:
        // "${p:application.name}-db-${p:environment.name}" with Shop and Prod gives
        // "Shop-db-Prod".
        String result = pattern;
        
        result = result.replace("${p:environment.name}", environment.getName());
        result = result.replace("${p:application.name}", environment.getApplication().getName());
        
        return result;
    }
    
    /**
     * Compute an ID for the environment.
     */
    protected String computeEnvironmentId(Environment environmentToProvision) {
        // Replaces hyphens with underscores in both the application name and the UUID, so "my-app"
        // gives "my_app_" followed by the id with its hyphens turned into underscores.
        return environmentToProvision.getApplication().getName().replace('-', '_')
            + '_' + environmentToProvision.getId().toString().replace('-', '_');
    }
    
    /**
     * Compute a name for the environment.
     */
    protected String computeEnvironmentName(Environment environmentToProvision) {
        // Joins the application and environment names with a hyphen, for example "Shop-Prod".
        return environmentToProvision.getApplication().getName() 
            + '-' + environmentToProvision.getName();
    }
    
    /**
     * Copies the key iterator into a list, so callers loop over a fixed snapshot of the keys even
     * if the object changes during the loop.
     */
    private List<String> keys(JSONObject json) {
        List<String> result = new ArrayList<String>();
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            result.add(it.next());
        }
        return result;
    }
    
    protected UDeployServer getUDeployServer() {
        return UDeployServer.getInstance();
    }

    /**
     * Returns only the host of the configured external URL, dropping scheme, port and path; a
     * malformed URL raises TranslatableException.
     */
    public String getUCDHostName() {
        String externalURLString = SystemConfiguration.getInstance().getExternalURL().trim();
        URL externalURL;
        try {
            externalURL = new URL(externalURLString);
        }
        catch (MalformedURLException e) {
            throw new TranslatableException("Invalid external URL: " + externalURLString, e);
        }
        return externalURL.getHost();
    }
    
    /**
     * Looks the environment template up by id when an id is given, otherwise by name. Version -1
     * is used when the application template's relative version is -1; otherwise the lookup uses
     * the application template's commit. It returns null when both id and name are null.
     */
    private EnvironmentTemplate getEnvironmentTemplate(ApplicationTemplate appTemplate, UUID id, String name) {
        EnvironmentTemplate result = null;
        if (appTemplate.getPersistenceData().getRelativeVersion() == -1) {
            if (id != null) {
                result = EnvironmentTemplateFactory.getInstance().getEnvironmentTemplateByIdAndVersion(id, -1);
            } else if (name != null) {
                result = EnvironmentTemplateFactory.getInstance().getEnvironmentTemplateByNameAndVersion(appTemplate, name, -1);
            }
        } else {
            long commit = appTemplate.getPersistenceData().getCommit();
            if (id != null) {
                result = EnvironmentTemplateFactory.getInstance().getEnvironmentTemplateByIdAndCommit(id, commit);
            } else if (name != null) {
                result = EnvironmentTemplateFactory.getInstance().getEnvironmentTemplateByNameAndCommit(appTemplate, name, commit);
            }
        }
        
        return result;
    }
}
