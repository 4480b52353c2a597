/*
 * Serves the REST endpoints for deployment applications. It lists and filters them and renders
 * them as JSON at several detail levels. It edits their components, environments and processes,
 * submits process runs, and exports or imports them as plain JSON or as a zip with plugins and
 * version artifacts. A run request goes from the runProcess handler through
 * createProcessBuilderFromJSON into submitApplicationProcessRequest, which checks roles and
 * approvals before handing the builder to DeployService. Imports pass through
 * importOrUpgradeApplications or importOrUpgradeWithArtifacts into importApplicationFromJSON, and
 * handleImportError turns any failure into a TextareaWrappedException carrying a JSON status. The
 * wizard endpoint reuses saveApplication and then builds components, environments and agent
 * resources.
 */
package com.torrotix.ds.web.rest.config;

import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.webext.exception.UIException;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.domain.integration.pattern.model.ULBlueprint;
import com.torrotix.ds.domain.integration.pattern.model.ULandscaperFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.Plugin;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.Blackout;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntryOnBlackoutException;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotStatus;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionCondition;
import com.torrotix.ds.subsys.deploy.config.VersionMapping;
import com.torrotix.ds.subsys.deploy.config.VersionMappingImpl;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.inventory.DeployInventoryFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseException;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequestBuilder;
import com.torrotix.ds.subsys.deploy.runtime.DeployService;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceSyncService;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ApplicationProcessRequestParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.rest.ImportExportHelper;
import com.torrotix.ds.web.rest.calendar.CalendarResource;
import com.torrotix.ds.web.rest.plugin.AutomationPluginResource;
import com.torrotix.ds.web.rest.plugin.SourceConfigPluginResource;
import com.torrotix.ds.web.rest.process.ProcessResource;
import com.torrotix.ds.web.rest.resource.ResourceTemplateResource;
import com.torrotix.ds.web.rest.runtime.ApplicationProcessRequestResource;
import com.torrotix.ds.web.rest.security.SecuredResource;
import com.torrotix.ds.web.rest.status.StatusResource;
import com.torrotix.ds.web.rest.tag.TagResource;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.ds.web.util.TextareaWrappedException;
import com.torrotix.security.Action;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.RoleFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

/**
 * Handles every path under /deploy/application. The toJSON and toResponse helpers called
 * throughout are not defined here and are inherited from SecuredResource or its ancestors; the
 * protected get*JSON methods below supply the application fields for the output layers.
 */
@Path("/deploy/application")
public class ApplicationResource extends SecuredResource<Application> {
    private static final Logger log = Logger.getLogger(ApplicationResource.class);

    /**
     * Zip entry names use a forward slash whatever the host platform, so archive paths are built
     * with this constant rather than File.separator. addVersionArtifactFiles strips it again, and
     * importOrUpgradeWithArtifacts searches entry names for the same character.
     */
    private static final String ZIP_ENTRY_FILE_SEPARATOR = "/";

    /**
     * Returns a new, unshared instance on each call; getApplicationProccessesForComponent uses one
     * to serialise each application it lists.
     */
    public static ApplicationResource getInstance() {
        return new ApplicationResource();
    }

    @Context UriInfo uriInfo;

    /**
     * Per-component strategy used by importComponentForApplication when the imported JSON names a
     * component that may already be stored. FAIL_IF_EXISTS and FAIL_IF_DOESNT_EXIST abort with a
     * TranslatableException. UPGRADE_IF_EXISTS upgrades a match and creates the component
     * otherwise. USE_EXISTING_IF_EXISTS keeps a match unchanged. CREATE_NEW_IF_EXISTS imports a
     * renamed copy.
     */
    public static enum ComponentUpgradeType {
        FAIL_IF_EXISTS,
        FAIL_IF_DOESNT_EXIST,
        UPGRADE_IF_EXISTS,
        USE_EXISTING_IF_EXISTS,
        CREATE_NEW_IF_EXISTS
    }

    /**
     * Looked up through FactoryLookup on every call rather than held in a field, so the factory
     * current at call time is the one used.
     */
    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }

    /**
     * Builds the flat summary fields. Tags are rendered at BASIC level. The user's display name is
     * added only when the application has a user, so clients must treat the user key as optional.
     */
    protected JSONObject getBasicJSON(Application application) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", application.getId());
        result.put("securityResourceId", application.getSecurityResourceId());
        result.put("name", application.getName());
        result.put("description", application.getDescription());
        result.put("created", application.getCreatedTime());
        result.put("enforceCompleteSnapshots", application.isEnforceCompleteSnapshots());
        result.put("active", application.isActive());
        result.put("tags", new TagResource().toJSON(application.getTags(), new JSONOutputType[] {JSONOutputType.BASIC}));
        result.put("deleted", application.isDeleted());

        result.put("templateVersion", application.getApplicationTemplateVersion());
        result.put("templateId", application.getApplicationTemplateId());

        SecurityUser user = application.getUser();
        if (user != null) {
            result.put("user", user.getDisplayName());
        }

        return result;
    }

    /**
     * Adds related objects: both property sheets at BASIC level, the notification scheme id only
     * when a scheme is set, and the template as rendered by ApplicationTemplateResource.
     */
    protected JSONObject getLinkedJSON(Application application) throws Exception {
        JSONObject result = new JSONObject();

        PropSheet propSheet = application.getPropSheet();
        result.put("propSheet", 
            PropSheetResource.getInstance().toJSON(propSheet, JSONOutputType.BASIC));

        PropSheet appTempPropSheet = application.getTemplatePropSheet();
        result.put("templatePropSheet", 
            PropSheetResource.getInstance().toJSON(appTempPropSheet, JSONOutputType.BASIC));

        NotificationScheme notificationScheme = application.getNotificationScheme();
        if (notificationScheme != null) {
            result.put("notificationSchemeId", notificationScheme.getId());
        }

        result.put("template", new ApplicationTemplateResource()
            .toJSON(application.getApplicationTemplate()));

        return result;
    }

    /**
     * Adds the component count, security detail and both property sheets. It also adds a flat
     * properties array of the template sheet's direct values, whose names get a template/ prefix.
     * saveApplication reads the same prefixed keys back, so a value shown here as template/port is
     * saved to the template property port.
     */
    protected JSONObject getExtendedJSON(Application application) throws Exception {
        JSONObject result = new JSONObject();

        result.put("componentCount", application.getComponentList().size());

        result.put("extendedSecurity", getExtendedSecurityJSON(application));

        PropSheet propSheet = application.getPropSheet();
        result.put("propSheet", 
            PropSheetResource.getInstance().toJSON(propSheet, JSONOutputType.BASIC));

        PropSheet templatePropSheet = application.getTemplatePropSheet();
        result.put("templatePropSheet", 
            PropSheetResource.getInstance().toJSON(templatePropSheet, JSONOutputType.BASIC));

        JSONArray propArray = new JSONArray();
        for (PropValue propValue : templatePropSheet.getDirectPropValueList()) {
            JSONObject propValueObject = PropValueResource.getInstance()
                .toJSON(propValue, JSONOutputType.BASIC);
            propValueObject.put("name", "template/" + propValue.getName());

            propArray.put(propValueObject);
        }
        result.put("properties", propArray);

        return result;
    }

    /**
     * Builds the portable form that importApplicationFromJSON reads. Related objects are given by
     * name rather than id, as in notificationSchemeName and the status names, because the import
     * resolves them by name. Components, environments, processes, linked generic processes,
     * statuses, team mappings and tags are all nested in this one object.
     */
    protected JSONObject getExportJSON(Application application) 
            throws Exception {
        JSONObject result = new JSONObject();

        result.put("name", application.getName());
        result.put("description", application.getDescription());
        result.put("enforceCompleteSnapshots", application.isEnforceCompleteSnapshots());
        
        PropSheet propSheet = application.getPropSheet();
        result.put("propSheet", 
            PropSheetResource.getInstance().toJSON(propSheet, JSONOutputType.EXPORT));

        PropSheet templatePropSheet = application.getTemplatePropSheet();
        result.put("templatePropSheet", 
            PropSheetResource.getInstance().toJSON(templatePropSheet, JSONOutputType.EXPORT));

        NotificationScheme notificationScheme = application.getNotificationScheme();
        if (notificationScheme != null) {
            result.put("notificationSchemeName", notificationScheme.getName());
        }

        JSONArray componentsJson = ComponentResource.getInstance()
                .toJSON(application.getComponentList(), JSONOutputType.EXPORT);
        result.put("components", componentsJson);

        JSONArray environmentsJson = EnvironmentResource.getInstance()
                .toJSON(application.getEnvironmentList(), JSONOutputType.EXPORT);
        result.put("environments", environmentsJson);

        // Collects every version status named by any environment's version conditions. The HashSet
        // keeps one copy, so if two environments both require a status named Approved it is
        // exported once. On import, each listed status is created only when missing or deleted.
        JSONArray statusesJson = new JSONArray();
        Set<Status> statuses = new HashSet<Status>();
        for (Environment environment : application.getEnvironmentList()) {
            List<VersionCondition> versionConditionList = environment.getEnvironmentVersionConditionList();
            for (VersionCondition vc : versionConditionList) {
                List<String> statusNames = vc.getStatusNames();
                for (String s : statusNames) {
                    statuses.add(StatusFactory.getInstance().getVersionStatus(s));
                }
            }
        }
        for (Status s : statuses) {
            statusesJson.put(StatusResource.getInstance().toJSON(s, JSONOutputType.EXPORT));
        }
        result.put("statuses", statusesJson);

        // Only active application processes are exported. The generic processes they reach through
        // run-process steps are exported next to them, so the import has those processes
        // available.
        JSONArray processesJson = ApplicationProcessResource.getInstance()
                .toJSON(application.getActiveApplicationProcessList(), JSONOutputType.EXPORT);
        result.put("processes", processesJson);

        JSONArray genericProcessesJson = ProcessResource.getInstance()
                .toJSON(getLinkedGenericProcesses(application), JSONOutputType.EXPORT);
        result.put("genericProcesses", genericProcessesJson);

        result.put("teamMappings", getTeamMappings(application));

        result.put("tags", new TagResource().toJSON(application.getTags(), new JSONOutputType[] {JSONOutputType.BASIC}));

        return result;
    }

    /**
     * Get all the generic processes that are linked to processes iterator steps under application
     * processes.
     * 
     * @param application the application with processes that we care about
     * @return the list of SecuredPersistentProcesses
     */
    private List<SecuredPersistentProcess> getLinkedGenericProcesses(Application application) {
        // Inspects only the immediate children of each active process's root activity for
        // RunProcessActivity steps and reads their processId property. The list keeps first-seen
        // order and the contains test drops repeats, so two application processes that both run
        // process P yield P once.
        List<UUID> processIds = new ArrayList<UUID>();
        for (ApplicationProcess appProc : application.getActiveApplicationProcessList()) {
            // The cast expects every application process graph to be a VersionedActivityGraph; any
            // other graph type raises ClassCastException here.
            VersionedActivityGraph graph = ((VersionedActivityGraph) appProc.getActivityGraph());
            Activity activity = graph.getRootActivity();
            if (activity != null) {
                for (Activity child : activity.getChildren()) {
                    if (child instanceof RunProcessActivity) {
                        UUID procId = UUID.fromString(child.getProperty("processId"));
                        if (!processIds.contains(procId)) {
                            processIds.add(procId);
                        }
                    }
                }
            }
        }
        // Each collected id is resolved through ProcessFactory, in the same order as collected.
        List<SecuredPersistentProcess> result = new ArrayList<SecuredPersistentProcess>();
        for (UUID id : processIds) {
            result.add(ProcessFactory.getInstance().getProcess(id));
        }
        return result;
    }


    /**
     * Get all the automation plugins used in an application and all children.
     *     - component processes' commands
     *     - linked generic processes' commands
     * @param app the deploy application
     * @return the set of plugins used in all the commands
     */
    private Set<AutomationPlugin> getAutomationPluginsUsedForApplication(Application app) {
        // Unites the plugins behind command steps in every component process of every component
        // with those found in the linked generic processes. The command steps of the application
        // processes themselves are not scanned here.
        Set<AutomationPlugin> result = new HashSet<AutomationPlugin>();

        for (Component comp : app.getComponentList()) {
            for (ComponentProcess compProc : comp.getComponentProcessList()) {
                result.addAll(getAutomationPluginsUsedForProcess(compProc));
            }
        }
        List<SecuredPersistentProcess> linkedGenericProcesses = getLinkedGenericProcesses(app);
        for (SecuredPersistentProcess genericProcess : linkedGenericProcesses) {
            for (AutomationPlugin plugin : getAutomationPluginsUsedForProcess(genericProcess)) {
                if (!result.contains(plugin)) {
                    result.add(plugin);
                }
            }
        }

        return result;
    }

    /**
     * Get the set of plugins used inside a process activity graph for the plugin commands.
     * @param process The process to get plugins for.
     * @return The set (non-null) of plugins for the command for activities in the process.
     */
    private Set<AutomationPlugin> getAutomationPluginsUsedForProcess(PersistentProcess process) {
        // Asks the root activity, through getDescendantsWithClass, for the activities of class
        // PluginCommandActivity and records each command's plugin. The set holds each plugin once,
        // and a graph without a root activity yields an empty set rather than null.
        Set<AutomationPlugin> result = new HashSet<AutomationPlugin>();

        ActivityGraph activityGraph = process.getActivityGraph();
        Activity activity = activityGraph.getRootActivity();
        if (activity != null) {
            List<Activity> rawPluginChildren = activity.getDescendantsWithClass(
                    new Class[] { PluginCommandActivity.class});
            for (Activity rawPluginChild : rawPluginChildren) {
                PluginCommandActivity pluginChild = (PluginCommandActivity) rawPluginChild;
                Command command = pluginChild.getPluginCommand();
                if (!result.contains(command.getPlugin())) {
                    result.add(command.getPlugin());
                }
            }
        }

        return result;
    }

    /**
     * Get all the source config plugins used in an application and all children.
     * @param app the deploy application
     * @return the set of plugins used in all the component source configs
     */
    private Set<SourceConfigPlugin> getSourceConfigPluginsUsedForApplication(Application app) {
        // Components without a source config plugin are skipped, and the set keeps each plugin
        // once even when many components share it.
        Set<SourceConfigPlugin> result = new HashSet<SourceConfigPlugin>();

        for (Component comp : app.getComponentList()) {
            SourceConfigPlugin sourceConfigPlugin = comp.getSourceConfigPlugin();
            if (sourceConfigPlugin != null) {
                if (!result.contains(sourceConfigPlugin)) {
                    result.add(sourceConfigPlugin);
                }
            }
        }

        return result;
    }

    /**
     * Only UUID ids are accepted; any other id type is rejected with an IllegalArgumentException
     * naming its class.
     */
    @Override
    public Application restore(Object id) {
        if (id instanceof UUID) {
            return DeployConfigFactory.getInstance().getApplicationForId(
                    (UUID)id);
        }

        throw new IllegalArgumentException("Invalid ID type: " + id.getClass());
    }

    /**
     * DeployTableFilter turns the request's query parameters into a paged, sorted query. The user
     * column holds an association, so a sort on user is redirected to its name property. The
     * active filter is forced to true, so inactive applications never appear here whatever the
     * request asks.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getActiveApplications(
                @Context HttpServletRequest request,
                @Context UriInfo uriInfo) throws Exception {
        DeployTableFilter<Application> filter =
                new DeployTableFilter<Application>(uriInfo, request, Application.class);
        if ("user".equalsIgnoreCase(filter.getOrderField())) {
            filter.setOrderField("user.name");
        }
        filter.addFilter("active", QueryFilter.FilterType.EQUALS, true);

        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    /**
     * Same as the default listing but without the forced active filter, so inactive applications
     * are included unless the request's own filters exclude them.
     */
    @GET
    @Path("/all")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAllApplications(
                @Context HttpServletRequest request,
                @Context UriInfo uriInfo) throws Exception {
        DeployTableFilter<Application> filter =
                new DeployTableFilter<Application>(uriInfo, request, Application.class);
        if ("user".equalsIgnoreCase(filter.getOrderField())) {
            filter.setOrderField("user.name");
        }
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    /**
     * Returns root tree nodes for grouping applications. With sort=team it returns one node per
     * team in which the current user holds the read action for applications. With sort=tag it
     * returns one node per tag defined for applications. Any other value raises a
     * TranslatableException.
     */
    @GET
    @Path("/all/sort")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getAllApplicationsSort(@QueryParam("sort") String sort) throws Exception {
        JSONArray result = new JSONArray();
        if (sort.equals("team")) {
            JSONObject teamJson = new JSONObject();
            Action action =
                    SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(Application.class);
            SecurityUser user = UserLookup.getUser();
            List<TeamSpace> teams = SecurityConfiguration.getTeamFactory()
                    .getAllTeamsWhereUserHasAction(user, action);

            for (TeamSpace team : teams) {
                teamJson.put("name", team.getName())
                        .put("id", team.getId())
                        .put("description", team.getDescription())
                        .put("isRoot", true)
                        .put("type", "team");
                
                result.put(teamJson);
                // A fresh object is needed for each team because the array stores the object
                // itself; reusing one object would make every element show the last team.
                teamJson = new JSONObject();
            }

            return result;
        } else if (sort.equals("tag")) {
            JSONObject tagJson = new JSONObject();

            List<Tag> tags = TagFactory.getInstance().getTagsForType(Application.class);
            for (Tag tag : tags) {
                tagJson.put("name", tag.getName())
                    .put("id", tag.getId())
                    .put("description", tag.getDescription())
                    .put("isRoot", true)
                    .put("color", tag.getColor().toUpperCase())
                    .put("type", "tag");
                result.put(tagJson);
                tagJson = new JSONObject();
            }

            return result;
        } else {
            throw new TranslatableException("Improper sort query");
        }
    }
    
    @GET
    @Path("all/team/{teamId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationsByTeam(
            @PathParam("teamId") String teamId) throws Exception {

        JSONArray applicationJson = new JSONArray();
        // The team is looked up by its id string. Each application is rendered with the BASIC,
        // LINKED and SECURITY layers, the same set the tag listing below uses.
        List<Application> applications = DeployConfigFactory.getInstance().getApplicationsForTeam(
                SecurityConfiguration.getTeamFactory().getTeamById(teamId));
        for (Application application : applications) {
            applicationJson.put(toJSON(application,
                    new JSONOutputType[]{JSONOutputType.BASIC, JSONOutputType.LINKED, 
                            JSONOutputType.SECURITY}));
        }


        return applicationJson;
    }

    @GET
    @Path("all/tag/{tagId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationsByTag(
            @PathParam("tagId") String tagId) throws Exception {

        JSONArray applicationJson = new JSONArray();
        // tagId must be a UUID string; any other value makes UUID.fromString throw
        // IllegalArgumentException.
        Tag tag = TagFactory.getInstance().getTagForId(UUID.fromString(tagId));
        List<Application> applications = DeployConfigFactory.getInstance().getApplicationsForTag(tag);
        for (Application application : applications) {
            applicationJson.put(toJSON(application,
                    new JSONOutputType[]{JSONOutputType.BASIC, JSONOutputType.LINKED, 
                            JSONOutputType.SECURITY}));
        }

        return applicationJson;
    }

    @GET
    @Path("/{applicationId}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getApplication(
                @PathParam("applicationId") ApplicationParam applicationParam) throws Exception {
        Application application = applicationParam.getValue();
        // ALL requests every output layer the inherited toJSON supports.
        return toJSON(application, new JSONOutputType[] {JSONOutputType.ALL});
    }

    @GET
    @Path("/{applicationId}/components")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getApplicationComponents(
                @Context HttpServletRequest request,
                @Context UriInfo uriInfo,
                @PathParam("applicationId") ApplicationParam applicationParam) throws Exception{
        DeployTableFilter<Component> filter =
                new DeployTableFilter<Component>(uriInfo, request, Component.class);

        Application application = applicationParam.getValue();

        // Filter only the components that are in the application
        Criteria criteria = filter.createCriteria();
        // The subquery selects the ids of components whose applications association contains this
        // application's id. Restricting the filter's own criteria to those ids keeps the request's
        // paging, sorting and filters while limiting rows to the application's components.
        DetachedCriteria subquery = DetachedCriteria.forClass(Component.class);
        subquery.createCriteria("applications")
            .add(Restrictions.idEq(application.getId()));
        subquery.setProjection(Projections.property("id"));

        criteria.add(Subqueries.propertyIn("id", subquery));

        return new ComponentResource().toResponse(filter.getResult(criteria));
    }

    @GET
    @Path("/{applicationId}/unusedComponents")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getApplicationUnusedComponents(
                @Context HttpServletRequest request,
                @Context UriInfo uriInfo,
                @PathParam("applicationId") ApplicationParam applicationParam) throws Exception{
        DeployTableFilter<Component> filter =
                new DeployTableFilter<Component>(uriInfo, request, Component.class);

        Application application = applicationParam.getValue();

        // Filter only the components that are not in the application
        Criteria criteria = filter.createCriteria();
        // Same subquery as getApplicationComponents but negated with propertyNotIn, so the result
        // is every component not yet in this application.
        DetachedCriteria subquery = DetachedCriteria.forClass(Component.class);
        subquery.createCriteria("applications")
            .add(Restrictions.idEq(application.getId()));
        subquery.setProjection(Projections.property("id"));

        criteria.add(Subqueries.propertyNotIn("id", subquery));

        return new ComponentResource().toResponse(filter.getResult(criteria));
    }

    @GET
    @Path("/{applicationId}/environments/{inactive}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getEnvironments(
            @Context HttpServletRequest request,
            @Context UriInfo uriInfo,
            @PathParam("applicationId") ApplicationParam applicationParam,
            @PathParam("inactive") Boolean inactive) throws Exception {

        DeployTableFilter<Environment> filter =
                new DeployTableFilter<Environment>(uriInfo, request, Environment.class);
        // Environments are sorted on their order field, the value orderEnvironments assigns.
        filter.setOrderField("order");

        Application application = applicationParam.getValue();
        filter.addFilter("application", QueryFilter.FilterType.EQUALS, application);
        // When the inactive path flag is false, any active filter taken from the request is
        // dropped. When it is true, only environments whose ghostedDate is 0 are kept.
        if (!inactive) {
            filter.removeFilter("active");
        } else {
            filter.addFilter("ghostedDate", QueryFilter.FilterType.EQUALS,
                    new Long(0));
        }

        return EnvironmentResource.getInstance().toResponse(filter.getResult(),
                JSONOutputType.BASIC, JSONOutputType.SECURITY);
    }

    @GET
    @Path("/environments/forComponent/{componentParam}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getEnvironmentsForComponent(
                @PathParam("componentParam") ComponentParam componentParam)
            throws Exception {

        // The literal text undefined is accepted in place of a component and returns an empty
        // array instead of resolving a component.
        if (componentParam.getOriginalParam().equals("undefined")) {
            return new JSONArray();
        }
        Component component = componentParam.getValue();

        DeployConfigFactory dsFactory = DeployConfigFactory.getInstance();
        // Gathers the active environments of every application that contains the component, in the
        // order the applications are returned.
        List<Application> appsWithComponent = dsFactory.getApplicationsWithComponent(component);
        List<Environment> environments = new ArrayList<Environment>();
        for (Application application : appsWithComponent) {
            environments.addAll(application.getActiveEnvironmentList());
        }

        return EnvironmentResource.getInstance().toJSON(environments,
                JSONOutputType.BASIC, JSONOutputType.SECURITY, JSONOutputType.LINKED);
    }

    /**
     * @param input the JSON string of environments and conditions
     */
    @PUT
    @Path("/{applicationId}/environmentConditions")
    public void saveEnvironmentConditions(
                @PathParam("applicationId") ApplicationParam applicationParam,
                String input)
            throws Exception {

        // Input is an array of objects, each with an environmentId and a conditions array. Each
        // entry is passed to EnvironmentResource.saveEnvironmentConditions as that environment's
        // own request, one environment at a time.
        JSONArray submittedJson = new JSONArray(input);

        for (int i = 0; i < submittedJson.length(); ++i) {
            JSONObject environmentData = submittedJson.getJSONObject(i);

            UUID environmentId = JSONUtilities.getUUIDFromJsonObject(
                    environmentData, "environmentId");

            JSONArray conditions = JSONUtilities.getJsonArrayFromJsonObject(
                    environmentData, "conditions");

            EnvironmentResource.getInstance().saveEnvironmentConditions(
                    new EnvironmentParam(environmentId.toString()), conditions.toString());
        }

    }

    /**
     * @param applicationParam the applicationParam
     * @return the JSON array of the application's environments with their components and versions
     */
    @GET
    @Path("/{applicationId}/fullEnvironments")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getFullEnvironments(
                @PathParam("applicationId") ApplicationParam applicationParam)
            throws Exception {

        Application application = applicationParam.getValue();

        JSONArray environmentJsonArray = new JSONArray();
        // For each active environment, every component of the application is listed, including one
        // with no desired inventory there, which gets an empty versions array.
        List<Environment> environmentList = application.getActiveEnvironmentList();
        for (Environment environment : environmentList) {
            Map<Component, List<DesiredInventoryEntry>> entryMap = environment.getDesiredInventoryMap();
            JSONObject environmentJsonObject = EnvironmentResource.getInstance().toJSON(environment,
                    JSONOutputType.BASIC);

            JSONArray componentJsonArray = new JSONArray();
            for (Component component : application.getComponentList()) {
                JSONObject componentJsonObject = ComponentResource.getInstance().toJSON(component,
                        JSONOutputType.BASIC);

                JSONArray versionJsonArray = new JSONArray();
                // The map has no key for a component with nothing desired in this environment,
                // which is why entries may be null.
                List<DesiredInventoryEntry> entries = entryMap.get(component);
                List<Version> versions = new ArrayList<Version>();

                if (entries != null) {
                    for (DesiredInventoryEntry entry : entries) {
                        Version version = DeployConfigFactory.getInstance().getVersionForId(
                                entry.getVersionUuid());
                        // Several desired entries can point at the same version, so repeats are
                        // dropped: entries for v1, v1 and v2 give versions v1 and v2.
                        if (!versions.contains(version)) {
                            versions.add(version);
                        }
                    }
                }

                // format the versions
                versionJsonArray =
                        VersionResource.getInstance().toJSON(versions);
                componentJsonObject.put("versions", versionJsonArray);

                componentJsonArray.put(componentJsonObject);
            }

            environmentJsonObject.put("components", componentJsonArray);
            environmentJsonArray.put(environmentJsonObject);
        }

        return environmentJsonArray;
    }



    /**
     * @param input the JSON string of environment ids
     */
    @PUT
    @Path("/{applicationId}/orderEnvironments")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject orderEnvironments(String input) throws Exception {
        // The array position becomes each environment's order, so e3 then e1 sets e3 to 0 and e1
        // to 1, and getEnvironments sorts on that field. An empty object is returned so the client
        // still receives JSON.
        JSONArray environmentIds = new JSONArray(IO.readText(IO.reader(input)));

        for (int i = 0; i < environmentIds.length(); ++i) {
            String environmentIdString = environmentIds.getString(i);
            UUID environmentId = UUID.fromString(environmentIdString);
            Environment environment = EnvironmentFactory.getInstance().getEnvironmentForId(
                    environmentId);

            environment.setOrder(i);
        }

        
        return new JSONObject();
    }

    @GET
    @Path("/processes/forComponent/{componentParam}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationProccessesForComponent(
                @PathParam("componentParam") ComponentParam componentParam)
            throws Exception {

        // The same undefined placeholder as in getEnvironmentsForComponent yields an empty array.
        if (componentParam.getOriginalParam().equals("undefined")) {
            return new JSONArray();
        }
        Component component = componentParam.getValue();

        DeployConfigFactory dsFactory = DeployConfigFactory.getInstance();
        List<Application> appsWithComponent = dsFactory.getApplicationsWithComponent(component);

        JSONArray result = new JSONArray();
        ApplicationProcessResource appProcResource = ApplicationProcessResource.getInstance();
        ApplicationResource appResource = ApplicationResource.getInstance();
        for (Application application : appsWithComponent) {
            // The application is rendered once with no explicit output types, and that same object
            // is attached under application to every process entry of that application.
            JSONObject appJson = appResource.toJSON(application);

            for (ApplicationProcess process : application.getActiveApplicationProcessList()) {
                JSONObject processJson = appProcResource.toJSON(process, JSONOutputType.BASIC,
                        JSONOutputType.SECURITY);
                processJson.put("application", appJson);
                result.put(processJson);
            }
        }

        return result;
    }

    @GET
    @Path("/{applicationId}/processes/{inactive}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getApplicationProcesses(
                @PathParam("applicationId") ApplicationParam applicationParam,
                @PathParam("inactive") Boolean inactive)
            throws Exception {

        Application application = applicationParam.getValue();
        List<ApplicationProcess> processes;
        // inactive true lists every process, inactive ones included; false lists only active
        // processes.
        if (inactive) {
            processes = application.getApplicationProcessList();
        } else {
            processes = application.getActiveApplicationProcessList();
        }

        return ApplicationProcessResource.getInstance().toJSON(processes,
                JSONOutputType.BASIC, JSONOutputType.LINKED);
    }

    @GET
    @Path("/{applicationId}/{environmentId}/executableProcesses")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getExecutableApplicationProcesses(
                @PathParam("applicationId") ApplicationParam applicationParam,
                @PathParam("environmentId") EnvironmentParam environmentParam)
            throws Exception {

        Application application = applicationParam.getValue();
        Environment environment = environmentParam.getValue();
        JSONArray applicationProcessJsonArray = new JSONArray();
        // Keeps only active processes that the current user may execute in the chosen environment,
        // so the list matches what the caller can start there.
        for (ApplicationProcess applicationProcess
                : getApplicationProcessFactory().getApplicationProcesses(application)) {
            if (applicationProcess.isActive()) {
                if (applicationProcess.userCanExecute(environment)) {
                    ApplicationProcessResource resource = ApplicationProcessResource.getInstance();
                    JSONObject json = resource.toJSON(applicationProcess);
                    applicationProcessJsonArray.put(json);
                }
            }
        }

        return JSONUtilities.jsonArrayToResponse(applicationProcessJsonArray);
    }

    /**
     * Gets the full details of all the processes in an application.
     * @param applicationParam the application to get processes for
     * @return the response with a JSON Array with the processes
     * @throws Exception - if errors occur
     */
    @GET
    @Path("/{applicationId}/fullProcesses")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFullApplicationProcesses(
            @PathParam("applicationId") ApplicationParam applicationParam)
        throws Exception {

        Application application = applicationParam.getValue();
        JSONArray applicationProcessJsonArray = new JSONArray();
        // Unlike the executable listing, this includes inactive processes and applies no per-user
        // check; each process is rendered with ALL.
        for (ApplicationProcess applicationProcess
                : getApplicationProcessFactory().getApplicationProcesses(application)) {
            ApplicationProcessResource resource = ApplicationProcessResource.getInstance();
            JSONObject json = resource.toJSON(applicationProcess, JSONOutputType.ALL);
            applicationProcessJsonArray.put(json);
        }

        return JSONUtilities.jsonArrayToResponse(applicationProcessJsonArray);
    }

    /**
     * Paste (save) a copied application process into the application
     * @param applicationParam the application the process is for
     * @param processId the id of the process to copy
     * @return an OK response
     * @throws Exception if anything goes wrong
     */
    @GET
    @Path("/{applicationId}/pasteProcess/{copyApplicationProcessId}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response pasteApplicationProcess(
            @PathParam("applicationId") ApplicationParam applicationParam,
            @PathParam("copyApplicationProcessId") UUID processId)
        throws Exception {

        Application application = applicationParam.getValue();
        // The source process is looked up by id alone, and createDuplicateProcess copies it into
        // the target application.
        ApplicationProcess process = getApplicationProcessFactory().getApplicationProcessForId(processId);
        getApplicationProcessFactory().createDuplicateProcess(application, process);

        return Response.ok().build();
    }

    /**
     * @param input the JSON string of an application
     * @return the JSON string of the saved application
     */
    @PUT
    public JSONObject saveApplication(String input) throws Exception {
        JSONObject submittedJson = new JSONObject(input);

        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");

        UUID notificationSchemeId = JSONUtilities.getUUIDFromJsonObject(
                submittedJson, "notificationSchemeId");
        NotificationScheme notificationScheme = null;
        if (notificationSchemeId != null) {
            NotificationFactory factory = NotificationFactory.getInstance();
            notificationScheme = factory.getNotificationSchemeForId(notificationSchemeId);
        }

        // Boolean.TRUE.equals turns a missing or null value into false.
        Boolean enforceCompleteSnapshots = Boolean.TRUE.equals(JSONUtilities.getBooleanFromJsonObject(
                submittedJson, "enforceCompleteSnapshots"));

        JSONArray teamMappings = JSONUtilities.getJsonArrayFromJsonObject(
            submittedJson, "teamMappings");

        UUID templateId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "templateId");
        String templateName = JSONUtilities.getStringFromJsonObject(submittedJson, "templateName");
        Integer templateVersion = JSONUtilities.getIntegerFromJsonObject(submittedJson, "templateVersion");
        // A missing templateVersion becomes -1. That value is passed unchanged to the template
        // lookups and stored as the application's template version.
        if (templateVersion == null) {
            templateVersion = -1;
        }

        Application application = null;

        ApplicationTemplate template = null;
        // A template id takes precedence over a template name. With neither, template stays null
        // and the application is saved without one.
        if (templateId != null) {
            template = ApplicationTemplateFactory.getInstance()
                .getApplicationTemplateByIdAndVersion(templateId, templateVersion);
        } else if (templateName != null) {
            template = ApplicationTemplateFactory.getInstance()
                .getApplicationTemplateByNameAndVersion(templateName, templateVersion);
        }

        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        // No existingId means creation. A security resource is made first, with the extra true
        // flag when a template is used. Team mappings are attached to that resource, and only then
        // is the application created on it, either from the template or plain.
        if (existingId == null) {
            SecurityResource resource;
            if (template != null) {
                resource = FactoryLookup.getApplicationFactory().createResourceForSecured(
                    Application.class, name, true);
            } else {
                resource = FactoryLookup.getApplicationFactory().createResourceForSecured(Application.class, name);
            }

            createTeamMappings(resource, teamMappings);
            if (template != null) {
                application = DeployConfigFactory.getInstance()
                    .createApplicationFromTemplate(name, template, resource);
                application.setApplicationTemplateVersion(templateVersion);
            } else {
                application = DeployConfigFactory.getInstance().createApplication(name, resource);
            }
        } else {
            // On update the application is renamed. If it already has a template, only the version
            // changes and the local template variable is replaced by the application's own
            // template, so a different submitted template is ignored. Otherwise a submitted
            // template is attached.
            application = DeployConfigFactory.getInstance().getApplicationForId(existingId);
            application.setName(name);

            if (application.getApplicationTemplate() != null) {
                application.setApplicationTemplateVersion(templateVersion);
                template = application.getApplicationTemplate();
            } else if (template != null) {
                application.setApplicationTemplate(template);
                application.setApplicationTemplateVersion(templateVersion);
            }
        }

        // These are set on both paths. A missing notificationSchemeId clears any existing scheme,
        // because notificationScheme stays null.
        application.setDescription(description);
        application.setNotificationScheme(notificationScheme);
        application.setEnforceCompleteSnapshots(enforceCompleteSnapshots);

        saveTeamMappings(application, teamMappings);
        // Each property defined by the template is written into the application's template sheet
        // from the key template/<name>, falling back to the definition's default. With a
        // definition port defaulting to 8080 and no template/port key, port is set to 8080. Values
        // are rewritten on every save, not only on creation.
        if (template != null) {
            PropSheet templatePropSheet = application.getTemplatePropSheet();
            PropSheetDef templatePropSheetDef = template.getPropSheetDef();

            for (PropDef propDef : templatePropSheetDef.getPropDefList()) {
                String propName = propDef.getName();
                String value = JSONUtilities.getStringFromJsonObject(
                    submittedJson, "template/" + propName);
                if (value == null) {
                    value = propDef.getDefaultValue();
                }
                templatePropSheet.setPropValue(propName, value);
            }
        }

        // Returns the BASIC and EXTENDED layers, so the caller sees the template properties in
        // their template/ prefixed form.
        return toJSON(application, JSONOutputType.BASIC, JSONOutputType.EXTENDED);        
    }

    @DELETE
    @Path("/delete")
    @Consumes(MediaType.APPLICATION_JSON)
    public void deleteApplications(String input) throws JSONException {
        // Expects a body such as {applicationIds: [...]}. Every id is wrapped in an
        // ApplicationParam before the first deletion, and the applications are then deleted in
        // list order.
        JSONObject submittedJson = new JSONObject(input);
        JSONArray applicationArray = submittedJson.getJSONArray("applicationIds");
        if (applicationArray == null){
            throw new TranslatableException("No applications specified to delete");
        }
        
        List<ApplicationParam> applicationParams = new ArrayList<ApplicationParam>();
        for(int i = 0; i < applicationArray.length(); i++){
            String id = applicationArray.getString(i);
            applicationParams.add(new ApplicationParam(id));
        }
           
        for (ApplicationParam param : applicationParams) {
            Application application = param.getValue();
            DeployConfigFactory.getInstance().deleteApplication(application);
        }       
    }

    /**
     * @param applicationParam the application to delete
     */
    @DELETE
    @Path("/{applicationId}")
    @Produces(MediaType.APPLICATION_JSON)
    public void deleteApplication(
            @PathParam("applicationId") ApplicationParam applicationParam) throws Exception {
        // Deletion is delegated entirely to DeployConfigFactory.deleteApplication.
        Application application = applicationParam.getValue();
        DeployConfigFactory.getInstance().deleteApplication(application);
    }

    @PUT
    @Path("/{applicationId}/addComponents")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject addComponentsToApplication(
                @PathParam("applicationId") ApplicationParam applicationParam,
                String input)
            throws JSONException, IOException {
        Application application = applicationParam.getValue();
        JSONObject json = new JSONObject(input);
        // Body is {components: [ids]}, and a missing array is a no-op. Components already in the
        // application are skipped, so an id sent twice or already present adds nothing. An id that
        // is not a UUID string makes UUID.fromString throw.
        JSONArray array = JSONUtilities.getJsonArrayFromJsonObject(json, "components");
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                String componentIdString = array.getString(i);
                UUID componentId = UUID.fromString(componentIdString);
                DeployConfigFactory factory = DeployConfigFactory.getInstance();
                Component component = factory.getComponentForId(componentId);
                if (!application.getComponentList().contains(component)) {
                    application.addComponent(component);
                }
            }
        }
        return new JSONObject();
    }

    @PUT
    @Path("/{applicationId}/removeComponents")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject removeComponentFromApplication(
                @PathParam("applicationId") ApplicationParam applicationParam,
                String input)
            throws JSONException, IOException {
        Application application = applicationParam.getValue();
        JSONObject json = new JSONObject(input);
        // Mirror of addComponentsToApplication: only components currently in the application are
        // removed, and ids of components not in it are ignored.
        JSONArray array = JSONUtilities.getJsonArrayFromJsonObject(json, "components");
        if (array != null) {
            for (int i = 0; i < array.length(); ++i) {
                String componentIdString = array.getString(i);
                UUID componentId = UUID.fromString(componentIdString);
                DeployConfigFactory factory = DeployConfigFactory.getInstance();
                Component component = factory.getComponentForId(componentId);
                if (application.getComponentList().contains(component)) {
                    application.removeComponent(component);
                }
            }
        }
        return new JSONObject();
    }

    @GET
    @Path("/{applicationId}/snapshots/{inactive}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSnapshots(
                @Context HttpServletRequest request,
                @Context UriInfo uriInfo,
                @PathParam("applicationId") ApplicationParam applicationParam,
                @PathParam("inactive") Boolean inactive)
            throws Exception {
        DeployTableFilter<Snapshot> filter =
                new DeployTableFilter<Snapshot>(uriInfo, request, Snapshot.class);

        // Without a requested sort, snapshots are listed newest first by dateCreated.
        if (filter.getOrderField() == null) {
            filter.setOrderField("dateCreated");
            filter.setDescending(true);
        }

        Application application = applicationParam.getValue();
        filter.addFilter("application", QueryFilter.FilterType.EQUALS, application);
        // inactive true drops the request's active filter so inactive snapshots appear; false
        // limits the list to active ones.
        if (inactive) {
            filter.removeFilter("active");
        } else {
            filter.addFilter("active", QueryFilter.FilterType.EQUALS, true);
        }

        // As in the application listings, sorting on user becomes sorting on the user's name.
        if ("user".equalsIgnoreCase(filter.getOrderField())) {
            filter.setOrderField("user.name");
        }

        return SnapshotResource.getInstance().toResponse(
                filter.getResult(), filter.getRequestedOutputTypes());
    }

    /**
     * Get the most recent snapshot of an application that has all of the given statuses.
     * 
     * @param applicationParam the application
     * @param desiredStatusNames the names of the statuses the snapshot must have
     * @return the JSON of the matching snapshot, or an empty object if none matches
     */
    @GET
    @Path("/{application}/snapshots/snapshotbystatus")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getRecentSnapshotVersionByStatuses
                (@PathParam("application") ApplicationParam applicationParam,
                @QueryParam("statuses") List<String> desiredStatusNames) throws Exception {
        
        JSONObject result = new JSONObject();
        Application app = applicationParam.getValue();
        // Sorting a copy leaves the list obtained from the application in its original order.
        List<Snapshot> snapshotList = new ArrayList<Snapshot>();
        snapshotList.addAll(app.getSnapshotList());
        // Sort the snapshots based on created time in descending order
        Collections.sort(snapshotList, new Comparator<Snapshot>() {
            // Compares with < and > instead of subtracting the long times, which could overflow
            // when narrowed to int, and orders newest first.
            public int compare(Snapshot o1, Snapshot o2) {
                if (o1.getCreatedTime() < o2.getCreatedTime()) {
                    return 1;
                }
                if (o1.getCreatedTime() > o2.getCreatedTime()) {
                    return -1;
                }
                return 0;
            }
        });
        // The newest snapshot whose status names include every requested name wins. With QA and
        // Prod requested, a snapshot holding only QA is skipped. An empty request list matches the
        // newest snapshot, and when nothing matches an empty object is returned.
        for (Snapshot snap : snapshotList) {
            List<String> statusesForSnapshot = new ArrayList<String>();
            for (SnapshotStatus status : snap.getStatusList()) {
                statusesForSnapshot.add(status.getStatus().getName());
            }
            if (statusesForSnapshot.containsAll(desiredStatusNames)) {
                result = SnapshotResource.getInstance().toJSON(
                    snap, JSONOutputType.BASIC, JSONOutputType.LINKED);
                
                return result;
            }
        }
        
        return result;
    }
    
    /**
     * Get all the blueprints for an application
     * 
     * @param applicationParam the application
     * @return JSON array of blueprints
     */
    @GET
    @Path("/{applicationId}/blueprints")
    @Produces(MediaType.APPLICATION_JSON)    
    public JSONArray getApplicationBlueprints(@PathParam("applicationId") ApplicationParam applicationParam)throws Exception {
        Application application = applicationParam.getValue();
        
        // Returns only the application's own blueprints; getLandscaperBlueprints can add provider
        // blueprints to these.
        return new ResourceTemplateResource().toJSON(application.getBlueprintList());
    }
    
    /**
     * Get the blueprints of the given type for an application
     * 
     * @param applicationParam the application
     * @param type "external", "all" or any other value for only the application's own blueprints
     * @return Response JSON array of blueprints
     */
    @GET
    @Path("/{applicationId}/blueprints/{type}")
    @Produces(MediaType.APPLICATION_JSON)    
    public Response getLandscaperBlueprints(
        @PathParam("applicationId") ApplicationParam applicationParam,
        @PathParam("type") String type)
        throws Exception
    {
        Application application = applicationParam.getValue();

        JSONArray result = new JSONArray();
        // type chooses the sources, case-insensitively. external skips the application's own
        // blueprints. all combines them with provider blueprints. Any other value returns only the
        // application's own blueprints.
        if (!"external".equalsIgnoreCase(type)) {
            result = new ResourceTemplateResource().toJSON(application.getBlueprintList());
        }

        if ("all".equalsIgnoreCase(type) || "external".equalsIgnoreCase(type)) {
            List<PatternIntegrationProvider> providers =
                PatternIntegrationProviderFactory.getInstance().getAllIntegrationProviders();
        
            // Each pattern integration provider is queried through its own ULandscaperFactory, and
            // the active blueprints it reports for the application are appended as their raw JSON.
            for (PatternIntegrationProvider provider : providers) {
                ULandscaperFactory factory = new ULandscaperFactory(provider);
                List<ULBlueprint> blueprints = factory.getActiveBlueprints(application);
            
                for (ULBlueprint blueprint : blueprints) {
                    result.put(blueprint.getJSON());
                }
            }
        }
        
        return JSONUtilities.jsonArrayToResponse(result);
    }

    /**
     * @param input the JSON string request
     * @return the JSON object with requestId or blackouts
     */
    @PUT
    @Path("/{applicationId}/runProcess")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject submitProcessRequest(
                @PathParam("applicationId") ApplicationParam applicationParam,
                String input)
            throws Exception {
        JSONObject json = new JSONObject(input);

        EnvironmentFactory environmentFactory = EnvironmentFactory.getInstance();

        // The environment id is required, and both the application and the environment must be
        // active before any builder is created. These checks exist only on this HTTP entry point,
        // not in the public overloads below.
        UUID environmentId = JSONUtilities.getUUIDFromJsonObject(json, "environmentId");
        Check.nonNull(environmentId, "environmentId");
        Environment environment = environmentFactory.getEnvironmentForId(environmentId);

        Application application = applicationParam.getValue();
        if (!application.isActive()) {
            throw new TranslatableException("Can not run process for an inactive application");
        }
        if (!environment.isActive()) {
            throw new TranslatableException("Can not run process on an inactive environment");
        }

        // License failures are rethrown as TranslatableException so their message reaches the
        // client.
        try {
            JSONObject result = submitProcessRequest(applicationParam, json);
            return result;
        } catch (LicenseException e) {
            throw new TranslatableException(e.getMessage(), e);
        }
    }

    /**
     * Same as {@link #submitProcessRequest(ApplicationParam, JSONObject, Date)} with the current
     * time as the submitted date.
     */
    public JSONObject submitProcessRequest(ApplicationParam applicationParam, JSONObject json)
            throws Exception {
        // Records the current time as the submitted date.
        return submitProcessRequest(applicationParam, json, new Date());
    }

    /**
     * Submit a request to run an application process. On failure, TranslatableExceptions are
     * thrown.
     * @param applicationParam the application param used to run a process
     * @param json the json to be used in the request
     * @param submittedDate the time the request is recorded as submitted
     * @return the json object of the resulting response
     * @throws Exception when errors occur
     */
    public JSONObject submitProcessRequest(ApplicationParam applicationParam, JSONObject json,
            Date submittedDate) throws Exception {
        // Only the submission sits inside the try. A blackout raised there turns the result into a
        // blackouts array instead of a requestId, so callers must check which key is present. A
        // CalendarEntryOnBlackoutException thrown while building the request is not caught and
        // propagates.
        ApplicationProcessRequestBuilder builder = createProcessBuilderFromJSON(applicationParam, json);
        builder.setSubmittedDate(submittedDate);

        JSONObject result;
        try {
            result = submitApplicationProcessRequest(builder);
        } catch (CalendarEntryOnBlackoutException e) {
            result = new JSONObject();
            List<Blackout> blackoutList = e.getBlackoutList();
            JSONArray blackoutJsonArray = new JSONArray();
            for (Blackout blackout : blackoutList) {
                blackoutJsonArray.put(CalendarResource.blackoutToJSON(blackout));
            }
            result.put("blackouts", blackoutJsonArray);
        }

        return result;
    }

    @PUT
    @Path("/{applicationId}/previewProcessPropertyChanges")
    public JSONArray previewProcessRequestPropertyChanges(
                @PathParam("applicationId") ApplicationParam applicationParam,
                String input)
            throws Exception {
        JSONObject submittedJson = new JSONObject(input);

        ApplicationProcessRequestBuilder builder = createProcessBuilderFromJSON(applicationParam, submittedJson);
        // A request object is built from the builder with a null second argument only to compute
        // configuration changes; nothing is handed to DeployService here.
        ApplicationProcessRequest request = new ApplicationProcessRequest(builder, null);

        return new ApplicationProcessRequestResource()
                .getProcessConfigurationChanges(
                        new ApplicationProcessRequestParam(request));
    }

    /**
     * Turns request JSON into a builder. Both submission and preview use it, so every validation
     * here applies to both.
     */
    protected ApplicationProcessRequestBuilder createProcessBuilderFromJSON(
                ApplicationParam applicationParam, JSONObject json)
            throws JSONException, CalendarEntryOnBlackoutException {
        DeployConfigFactory deployConfigFactory = DeployConfigFactory.getInstance();
        EnvironmentFactory environmentFactory = EnvironmentFactory.getInstance();

        Application application = applicationParam.getValue();

        String description = JSONUtilities.getStringFromJsonObject(json, "description");

        // onlyChanged defaults to true when the key is absent. When the key is present, only a
        // true value keeps it true, so {onlyChanged: false} gives false and {} gives true.
        Boolean onlyChanged = JSONUtilities.getBooleanFromJsonObject(json, "onlyChanged");
        onlyChanged = Boolean.TRUE.equals(onlyChanged);
        if (!json.has("onlyChanged")) {
            onlyChanged = true;
        }

        // Both ids are mandatory; Check.nonNull fails with the field name when either one is
        // missing.
        UUID environmentId = JSONUtilities.getUUIDFromJsonObject(json, "environmentId");
        Check.nonNull(environmentId, "environmentId");
        Environment environment = environmentFactory.getEnvironmentForId(environmentId);

        UUID applicationProcessId = JSONUtilities.getUUIDFromJsonObject(json, "applicationProcessId");
        Check.nonNull(applicationProcessId, "applicationProcessId");
        ApplicationProcess applicationProcess = getApplicationProcessFactory()
                .getApplicationProcessForId(applicationProcessId);

        // A process without a root activity has nothing to run and is rejected before any versions
        // are resolved.
        Activity rootActivity = applicationProcess.getActivityGraph().getRootActivity();
        if (rootActivity == null) {
            throw new TranslatableException(
                    "Application process %s has no activity, and cannot be run.",
                    applicationProcess.getName());
        }

        // The snapshot is optional. When given, it is passed both to each VersionSelector and to
        // the builder.
        UUID snapshotId = JSONUtilities.getUUIDFromJsonObject(json, "snapshotId");
        Snapshot snapshot = null;
        if (snapshotId != null) {
            snapshot = deployConfigFactory.getSnapshotForId(snapshotId);
        }

        JSONObject properties = JSONUtilities.getJsonObjectFromJsonObject(json, "properties");

        // Versions are submitted in one of two formats (depending upon who submitted them):
        // 1. A JSONObject : { "cid1": ["vid1", "vid2",...], "cid2": ["vid3", "vid4",...],...}
        // 2. A JSONArray : [{"componentId": cid, "versionSelector": selector}, {...}]
        List<VersionMapping> versionMappingList = new ArrayList<VersionMapping>();
        List<VersionSelector> versionSelectorList = new ArrayList<VersionSelector>();

        JSONObject submittedVersionsObject = JSONUtilities.getJsonObjectFromJsonObject(
                json, "versions");
        JSONArray submittedVersionsArray = JSONUtilities.getJsonArrayFromJsonObject(
                json, "versions");

        // Only one of the two formats is processed; if both lookups return a value, the request is
        // refused.
        if (submittedVersionsObject != null && submittedVersionsArray != null) {
            throw new RuntimeException("Attempting to build an application process request " +
                    "failed because the submitted versions JSON claims to be both a JSONArray " +
                    "and a JSONObject.");
        } else if (submittedVersionsObject != null) {
            // In the object format the component key itself is not used for any lookup. Each
            // listed string is resolved by VersionParam, which takes an id or a name, and the
            // version's property sheet is locked for deployment before a mapping is recorded.
            Iterator<String> keys = submittedVersionsObject.keys();
            while (keys.hasNext()) {
                String componentIdOrName = keys.next();
                JSONArray versions = submittedVersionsObject.getJSONArray(componentIdOrName);
                for (int j = 0; j < versions.length(); ++j) {
                    String versionIdOrName = versions.getString(j);
                    VersionParam vp = new VersionParam(versionIdOrName);
                    Version version = vp.getValue();
                    version.lockVersionPropSheetForDeployment();
                    VersionMapping versionMapping = new VersionMappingImpl(version);
                    versionMappingList.add(versionMapping);
                }
            }
        } else if (submittedVersionsArray != null) {
            for (int i = 0; i < submittedVersionsArray.length(); i++) {
                JSONObject versionEntry = submittedVersionsArray.getJSONObject(i);
                String versionSelector = JSONUtilities.getStringFromJsonObject(versionEntry, "versionSelector");
                UUID componentId = JSONUtilities.getUUIDFromJsonObject(versionEntry, "componentId");
				Component component = DeployConfigFactory.getInstance().getComponentForId(componentId);
                // In the array format, each entry's selector text is bound to the environment,
                // snapshot and component and resolved at once. Every version it yields is also
                // mapped, after its property sheets have their definitions reapplied with the true
                // flag.
                VersionSelector selector = new VersionSelector(environment, snapshot, component, versionSelector, null);
                versionSelectorList.add(selector);
                List<Version> selectorVersions = selector.getVersionList();
                for (Version version : selectorVersions) {
                    // need to loop through property sheet group to make sure all version property
                    // values will show up in the interface when they are constructed.
                    // Version.getPropSheet doesn't include the component template property sheets.
                    Set<PropSheet> propSheets = version.getPropSheetGroup().getPropSheetSet();
                    for (PropSheet verPS : propSheets) {
                        PropSheetDef verPSD = verPS.getPropSheetDef();
                        if (verPSD != null) {
                            verPS.setPropSheetDef(verPSD, true);
                        }
                    }
                    VersionMapping versionMapping = new VersionMappingImpl(version);
                    versionMappingList.add(versionMapping);
                }
            }
        }

        Long dateMilliseconds = JSONUtilities.getLongFromJsonObject(json, "date");
        Date date = null;
        String recurrencePattern = null;
        // A date means a scheduled run. For a recurring one, a copy of the request JSON is stored
        // as a recurring entry on both the application's and the environment's calendars. The copy
        // is marked non-recurring and gets applicationId, userId and event_type_name Deployment
        // added.
        if (dateMilliseconds != null) {
            date = new Date(dateMilliseconds);

            Boolean recurring = JSONUtilities.getBooleanFromJsonObject(json, "recurring");
            recurring = Boolean.TRUE.equals(recurring);
            if (recurring) {
                recurrencePattern = JSONUtilities.getStringFromJsonObject(json, "recurrencePattern");
                JSONObject recurringEventJson = new JSONObject(json.toString());
                recurringEventJson.put("applicationId", application.getId());
                recurringEventJson.put("userId", UserLookup.getUser().getId());
                recurringEventJson.put("recurring", false);
                recurringEventJson.put("event_type_name", "Deployment");
                List<Calendar> affectedCalendars = new ArrayList<Calendar>();
                affectedCalendars.add(application.getCalendar());
                affectedCalendars.add(environment.getCalendar());
                Calendar[] calendarArray = affectedCalendars.toArray(new Calendar[affectedCalendars.size()]);
                CalendarFactory.getInstance().createRecurringEntry(
                        description, date, recurringEventJson.toString(), recurrencePattern, calendarArray);
            }
            // For a scheduled run with selectors, the versions resolved above are dropped and only
            // the selectors go to the builder. For an immediate run the selectors are dropped and
            // only the resolved mappings go, so the versions an immediate run deploys are those
            // resolved at submission time.
            if (!versionSelectorList.isEmpty()) {
                versionMappingList.clear();
            }
        } else {
            versionSelectorList.clear();
        }

        return applicationProcess.createApplicationProcessRequestBuilder(properties, snapshot,
                        environment, versionMappingList, versionSelectorList, onlyChanged, date,
                        recurrencePattern, description);
    }

    /**
     * Runs the permission and approval checks in order and only then submits. Each check throws a
     * TranslatableException, so nothing is submitted when any of them fails.
     */
    public JSONObject submitApplicationProcessRequest(ApplicationProcessRequestBuilder builder)
        throws Exception {
        Environment environment = builder.getEnvironment();

        ApplicationProcess applicationProcess = builder.getApplicationProcess();

        RoleFactory roleFactory = SecurityConfiguration.getRoleFactory();
        // The first check covers the application process in the target environment. A role lookup
        // that returns null means the role was deleted, which gets its own message; otherwise the
        // message names the role the user lacks.
        if (!applicationProcess.userCanExecute(environment)) {
            Role requiredRole = roleFactory.getRoleById(applicationProcess.getRequiredRoleId());
            if (requiredRole == null) {
                throw new TranslatableException("The required role for the application process %s has been deleted. " +
                        "The process configuration must be updated before the process can be run.",
                        applicationProcess.getName());
            } else {
                throw new TranslatableException(
                                "Running the Application Process: %s requires the Role: %s",
                                applicationProcess.getName(),
                                roleFactory.getRoleById(
                                    applicationProcess.getRequiredRoleId()).getName());
            }
        }
        Activity root = applicationProcess.getActivityGraph().getRootActivity();
        if (root != null) {
            // Every RunComponentProcessActivity under the root is checked against its own
            // component process and component. A user allowed to run the application process can
            // therefore still be stopped by one step's role. Steps without a component process are
            // skipped.
            List<Activity> iteratorActivities = root.getDescendantsWithClass(
                    new Class[] {RunComponentProcessActivity.class});
            for (Activity rawActivity : iteratorActivities) {
                RunComponentProcessActivity compProcActivity = (RunComponentProcessActivity) rawActivity;
                ComponentProcess componentProcess = compProcActivity.getComponentProcess();
                if (componentProcess != null
                        && !componentProcess.userCanExecute(compProcActivity.getComponent())) {
                    Role requiredRole = roleFactory.getRoleById(componentProcess.getRequiredRoleId());
                    if (requiredRole == null) {
                        throw new TranslatableException("The required role for the component process %s has been deleted. " +
                                "The process configuration must be updated before the process can be run.",
                                componentProcess.getName());                        
                    } else {
                        throw new TranslatableException(
                            "Running the Component Process: %s requires the Role: %s",
                            componentProcess.getName(),
                            requiredRole.getName());
                    }
                }
            }
        }
        // When the environment requires approvals and this process is not exempt, the
        // environment's approval process must contain at least one activity; an empty approval
        // graph is rejected.
        if (environment.isRequireApprovals()
                && !environment.getExemptProcesses().contains(applicationProcess)) {
            ApprovalProcess approvalProcess = environment.getApprovalProcess();
            VersionedActivityGraph activityGraph =
                    (VersionedActivityGraph) approvalProcess.getActivityGraph();

            Activity rootActivity = activityGraph.getRootActivity();

            if (rootActivity == null) {
                throw new TranslatableException(
                        "There are no approvals added to the approval process for this environment.");
            }
        }

        DeploymentRequest request;
        // SecurityException is a RuntimeException, so Java requires its clause to come before the
        // generic RuntimeException clause. It maps to HTTP 403, while license and other runtime
        // failures become UIException with the original message.
        try {
            request = DeployService.getInstance().submitDeploymentRequest(builder);
        } catch (LicenseException e) {
            throw new UIException(e.getMessage(), e);
        } catch (SecurityException e) {
            if (log.isDebugEnabled()) {
                log.debug("User had insufficient permissions to execute process", e);
            }
            throw new TranslatableException("User has insufficient permissions to execute process.", e)
                .setStatus(403);
        } catch (RuntimeException e) {
            throw new UIException(e.getMessage(), e);
        }

        JSONObject result = new JSONObject();
        // The id returned is that of the root request.
        result.put("requestId", request.getRootRequest().getId());

        return result;
    }

    @Override
    protected UDSecured getSecuredById(UUID id) {
        return DeployConfigFactory.getInstance().getApplicationForId(id);
    }

    /**
     * Export the given application
     * @param appParam the id of the application
     * @return a JSON representation of the application
     * @throws Exception
     */
    @GET
    @Path("/{applicationId}/export")
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportApplication(
                @PathParam("applicationId") ApplicationParam appParam)
            throws Exception {
        // Serves the EXPORT JSON, indented by four spaces, as a download named after the
        // application once getValidFileName has cleaned the name. Content-disposition carries both
        // a URL-encoded plain filename and a UTF-8 filename* form.
        Application app = appParam.getValue();
        JSONObject result = toJSON(app, new JSONOutputType[] {JSONOutputType.EXPORT});
        String stringResult = result.toString(4);

        String fileName = ImportExportHelper.getValidFileName(result.getString("name"));
        Response.ResponseBuilder builder = Response.ok(stringResult)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition", "attachment; filename=\"" +
                        URLEncoder.encode(fileName, "UTF-8") +".json\"; " +
                        "filename*=UTF-8''" +
                        URLEncoder.encode(fileName + ".json", "UTF-8"));
        return builder.build();

    }

    /**
     * Export the given application and use the given snapshot artifacts
     * 
     * @param appParam the id of the application
     * @return a Zip file of application JSON and artifacts. 
     */
    @GET
    @Path("/{applicationId}/exportWithArtifacts")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response exportApplicationWithArtifacts(@PathParam("applicationId") ApplicationParam appParam,
            @QueryParam("snapshotIds") String snapshotIdsString)
        throws Exception {
        
        // Builds a zip holding the EXPORT JSON, the plugins it needs and the artifacts of every
        // version in the chosen snapshots. snapshotIds is an optional comma-separated list of
        // UUIDs. When exactly one is given, the archive is named after that snapshot instead of
        // the application.
        Application app = appParam.getValue();
        ZipArchiveOutputStream zip = null;
        File applicationArchive = null;
        String fileName = app.getName();

        try {
            // Get the given snapshots
            final List<Snapshot> snapshotsToExport = new ArrayList<Snapshot>();
            if (!StringUtils.isEmpty(snapshotIdsString)) {
                String[] snapshotIds = snapshotIdsString.split(",");
                for (String snapshotId : snapshotIds) {
                    Snapshot s = DeployConfigFactory.getInstance()
                                    .getSnapshotForId(UUID.fromString(snapshotId));
                    
                    snapshotsToExport.add(s);
                }
            }
            if (snapshotsToExport.size() == 1) {
                fileName = snapshotsToExport.get(0).getName();
            }
            
            log.debug("Creating the zip archive...");
            
            // The cleaned name is used both for the temporary file and for the download and JSON
            // entry names.
            fileName = ImportExportHelper.getValidFileName(fileName);
            // The archive is written to a temporary file, streamed as the response entity and
            // then deleted.
            applicationArchive = File.createTempFile(fileName + "_artifacts", ".zip");
            // The layout matches what importOrUpgradeWithArtifacts reads back. It holds one .json
            // file at the root, directory entries automationPlugins/ and sourceConfigPlugins/
            // holding plugin files, and one top-level directory per version named <version
            // name>-<version id>/.
            zip = new ZipArchiveOutputStream(applicationArchive);
            zip.setMethod(ZipArchiveOutputStream.DEFLATED);
            zip.setLevel(Deflater.BEST_COMPRESSION);

            Set<AutomationPlugin> automationPlugins = getAutomationPluginsUsedForApplication(app);
            Set<SourceConfigPlugin> scPlugins = getSourceConfigPluginsUsedForApplication(app);

            // The plugin lists and the chosen snapshots are added to the ordinary export JSON, so
            // the single JSON entry describes everything in the archive.
            JSONObject applicationJson = toJSON(app, new JSONOutputType[] {JSONOutputType.EXPORT});
            JSONArray snapshots = SnapshotResource.getInstance().toJSON(snapshotsToExport,
                    new JSONOutputType[] {JSONOutputType.EXPORT});
            JSONArray automationPluginsJson =  new AutomationPluginResource()
                    .toJSON(automationPlugins, new JSONOutputType[] {JSONOutputType.ALL});
            JSONArray sourceConfigPluginsJson = new SourceConfigPluginResource()
                    .toJSON(scPlugins, new JSONOutputType[] {JSONOutputType.ALL});
            applicationJson.put("snapshots", snapshots);
            applicationJson.put("automationPlugins", automationPluginsJson);
            applicationJson.put("sourceConfigPlugins", sourceConfigPluginsJson);
            
            String stringResult = applicationJson.toString(4);
            zip.putArchiveEntry(new ZipArchiveEntry(fileName + ".json"));
            zip.write(stringResult.getBytes(), 0, stringResult.getBytes().length);
            zip.closeArchiveEntry();
            log.debug("Wrote the JSON file to the archive");

            
            // Add all the plugins for the commands used in the application
            final String pluginFolderPrefix = "automationPlugins" + ZIP_ENTRY_FILE_SEPARATOR;
            // An explicit directory entry is written even when no plugin follows. The importer
            // recognises plugin folders only from their own directory entries.
            ZipArchiveEntry ae = new ZipArchiveEntry(pluginFolderPrefix);
            zip.putArchiveEntry(ae);
            zip.closeArchiveEntry();
            File basePluginDir = Plugin.getPluginDir();
            for (AutomationPlugin automationPlugin : automationPlugins) {
                String pluginFileName = Plugin.getPluginFileName(automationPlugin.getPluginId(), 
                        automationPlugin.getPluginVersion());
                ae = new ZipArchiveEntry(pluginFolderPrefix + pluginFileName);
                zip.putArchiveEntry(ae);
                // Each plugin file is read from the plugin directory under the name
                // Plugin.getPluginFileName builds from its id and version. A missing file raises
                // FileNotFoundException, which aborts the export through the catch below.
                File pluginFile = new File(basePluginDir, pluginFileName);
                FileInputStream pluginFileStream = new FileInputStream(pluginFile);
                try {
                    IOUtils.copy(pluginFileStream, zip);
                } finally {
                    pluginFileStream.close();
                }
                
                zip.closeArchiveEntry();
            }
            
            // Add the plugins for the source configs used by the components
            final String scPluginFolderPrefix = "sourceConfigPlugins" + ZIP_ENTRY_FILE_SEPARATOR;
            ae = new ZipArchiveEntry(scPluginFolderPrefix);
            zip.putArchiveEntry(ae);
            zip.closeArchiveEntry();
            for (SourceConfigPlugin sourceConfigPlugin : scPlugins) {
                String pluginFileName = Plugin.getPluginFileName(sourceConfigPlugin.getPluginId(),
                        sourceConfigPlugin.getPluginVersion());
                ae = new ZipArchiveEntry(scPluginFolderPrefix + pluginFileName);
                zip.putArchiveEntry(ae);
                File pluginFile = new File(basePluginDir, pluginFileName);
                FileInputStream pluginFileStream = new FileInputStream(pluginFile);
                try {
                    IOUtils.copy(pluginFileStream, zip);
                } finally {
                    pluginFileStream.close();
                }

                zip.closeArchiveEntry();
            }
            
            log.debug("Adding version artifact files...");
            // A version shared by several snapshots is written once.
            Set<Version> versionsToExport = new HashSet<Version>();
            for (Snapshot snapshot : snapshotsToExport) {
                for (Version version : snapshot.getVersionList()) {
                    if (!versionsToExport.contains(version)) {
                        versionsToExport.add(version);
                    }
                }
            }
                                    

            for (Version version : versionsToExport) {
                log.debug("Adding artifacts for version " + version.getName() + "...");
                // Putting the version id in the folder name keeps two versions with the same name
                // apart; addVersionArtifactFiles then fills the folder.
                String versionFolderPath = version.getName() + "-" + version.getId() + ZIP_ENTRY_FILE_SEPARATOR;
                ae = new ZipArchiveEntry(versionFolderPath);
                zip.putArchiveEntry(ae);
                zip.closeArchiveEntry();
                addVersionArtifactFiles(zip, versionFolderPath, version);
                log.debug("Completed " + version.getName());
            }
        } catch (Exception e) {
            // On failure the stream is closed and set to null so the finally block does not close
            // it again. The partial archive is deleted before the exception is rethrown.
            if (zip != null) {
                zip.close();
                zip = null;
            }
            if (applicationArchive != null) {
                applicationArchive.delete();
            }
            throw e;
        } finally {
            log.debug("Closing the output stream.");
            // On success the stream is closed here, which completes the archive before it is
            // streamed.
            if (zip != null) {
                zip.close();
            }
        }
        log.debug("Finished archive, building response");

        final File archive = applicationArchive;
        // The temporary archive is read only when the response body is written. It is deleted once
        // copying ends, whether or not the copy succeeded.
        StreamingOutput archiveStream = new StreamingOutput() {
            public void write(OutputStream output) throws IOException {
                FileInputStream in = new FileInputStream(archive);
                try {
                    IOUtils.copy(in, output);
                } finally {
                    in.close();
                    archive.delete();
                }
            }
        };
        Response.ResponseBuilder builder = Response.ok(archiveStream, MediaType.APPLICATION_OCTET_STREAM_TYPE)
                .header("Pragma", "public")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition", "attachment; filename=\"" + 
                    URLEncoder.encode(fileName, "UTF-8") + "_artifacts" + ".zip\"; " + 
                    "filename*=UTF-8''" + 
                    URLEncoder.encode(fileName + "_artifacts" + ".zip", "UTF-8")
                    );

        return builder.build();
    }
    
    /**
     * Add the artifact files related to a version to the zip archive.
     * 
     * @param zos the zip stream
     * @param pathPrefix the path to the zip archive directory
     * @param version the version that has artifacts to add
     * @throws IOException
     */
    private void addVersionArtifactFiles(ZipArchiveOutputStream zos, String pathPrefix, Version version)
        throws IOException {
        // Strip trailing separators from the prefix
        while (pathPrefix.endsWith(ZIP_ENTRY_FILE_SEPARATOR)) {
            // Version folders arrive as name-id/, and addToZip receives the prefix without the
            // trailing slash, for example v1-abc rather than v1-abc/.
            pathPrefix = pathPrefix.substring(0, pathPrefix.length() -1);
        }
        
        // The service is obtained on each call, and addToZip writes the artifact set stored under
        // the version's id into the open archive under that prefix.
        CodestationService cs = CodestationServiceLookup.get();
        try {
            cs.addToZip(version.getId(), zos, pathPrefix);
        } catch (FileNotFoundException e) {
            // No artifacts exist for this version
            if (log.isDebugEnabled()) {
                log.debug("Missing artifacts: artifactSetId=" + version.getId());
            }
            // Returning here leaves the version's folder in the archive empty instead of failing
            // the export.
            return;
        }
    }

    /**
     * Export the given applications
     * @param idsString comma separated ids of the applications to export
     * @return a JSON application set representation
     * @throws Exception
     */
    @GET
    @Path("/export")
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportApplication(
            @QueryParam("ids") String idsString)
        throws Exception {

        // ids is a comma-separated list of application UUIDs. They are parsed, the applications
        // are loaded in one call, and the EXPORT array is offered under a random eight-character
        // file name, since a set of applications has no single name.
        List<Application> applications = new ArrayList<Application>();
        String[] idStrings = idsString.split(",");
        List<UUID> ids = new ArrayList<UUID>();
        for (String idString : idStrings) {
            UUID id = UUID.fromString(idString);
            ids.add(id);
        }
        applications.addAll(DeployConfigFactory.getInstance().getManyApplications(ids));
        JSONArray result = toJSON(applications, new JSONOutputType[] {JSONOutputType.EXPORT});
        String fileName = "applications-" + RandomStringUtils.randomAlphanumeric(8) + ".json";

        Response.ResponseBuilder builder = Response.ok(result.toString(4))
                .header("Pragma", "public")
                .header("Content-type", "application/json")
                .header("Cache-Control", "max-age=0")
                .header("Content-disposition", "attachment; filename=\"" + fileName + "\"; " +
                        "filename*=UTF-8''" + URLEncoder.encode(fileName, "UTF-8"));
        return builder.build();
    }

    /**
     * Both file parameters bind the same multipart part, once as its text and once as its header
     * details. The result JSON is wrapped in a textarea element, and errors reach the client as
     * TextareaWrappedException.
     */
    @POST
    @Path("/import")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String importApplication(
        @FormDataParam("file") String input,
        @FormDataParam("file") FormDataContentDisposition fileDetail,
        @QueryParam("upgradeType") ComponentUpgradeType type,
        @QueryParam("compTempUpgradeType")ComponentResource.ComponentTemplateUpgradeType compTempUpgradeType,
        @QueryParam("processUpgradeType") ProcessResource.ProcessUpgradeType processUpgradeType)
    throws Exception {

        return "<textarea>" + importOrUpgradeApplications(input, fileDetail, type, compTempUpgradeType, processUpgradeType, false) + "</textarea>";
    }

    @POST
    @Path("/importWithArtifacts")
    @Produces(MediaType.TEXT_HTML)
    public String importApplicationWithArtifacts(
            @Context HttpServletRequest request,
            @QueryParam("upgradeType") ComponentUpgradeType type,
            @QueryParam("compTempUpgradeType") ComponentResource.ComponentTemplateUpgradeType compTempUpgradeType,
            @QueryParam("processUpgradeType") ProcessResource.ProcessUpgradeType processUpgradeType)
                throws Exception {
        
        log.debug("Importing with artifacts...");

        // Reads the request with the streaming fileupload API and imports each non-form part as an
        // archive; if several are sent, only the last result is returned. Every failure goes
        // through handleImportError, which always throws, so the return below is reached only on
        // success.
        String result = "";
        try {
            if (!ServletFileUpload.isMultipartContent(request)) {
                // Invalid content
                throw new TranslatableException("Unsupported media type");
            }

            ServletFileUpload fileUpload = new ServletFileUpload();
            FileItemIterator items = fileUpload.getItemIterator(request);
            while (items.hasNext()) {
                FileItemStream item = items.next();
                
                if (!item.isFormField()) {
                    String fileName = item.getName();
                    InputStream inputStream = item.openStream();
                    result = importOrUpgradeWithArtifacts(inputStream, fileName, type, compTempUpgradeType, processUpgradeType, false);
                }
            }
        } catch (Exception e) {
            handleImportError(new JSONObject(), e);
        }

        return "<textarea>" + result + "</textarea>";
    }

    @POST
    @Path("/upgradeWithArtifacts")
    @Produces(MediaType.TEXT_HTML)
    public String upgradeApplicationWithArtifacts(
            @Context HttpServletRequest request,
            @QueryParam("upgradeType") ComponentUpgradeType type,
            @QueryParam("compTempUpgradeType") ComponentResource.ComponentTemplateUpgradeType compTempUpgradeType,
            @QueryParam("processUpgradeType") ProcessResource.ProcessUpgradeType processUpgradeType)
                throws Exception {
        // Same flow as importApplicationWithArtifacts with the upgrade flag set, so the
        // application in the archive must already exist.
        String result = "";
        try {
            if (!ServletFileUpload.isMultipartContent(request)) {
                // Invalid content
                throw new TranslatableException("Unsupported media type");
            }

            ServletFileUpload fileUpload = new ServletFileUpload();
            FileItemIterator items = fileUpload.getItemIterator(request);
            while (items.hasNext()) {
                FileItemStream item = items.next();
                
                if (!item.isFormField()) {
                    String fileName = item.getName();
                    InputStream inputStream = item.openStream();
                    result = importOrUpgradeWithArtifacts(inputStream, fileName, type, compTempUpgradeType, processUpgradeType, true);
                }
            }
        } catch (Exception e) {
            handleImportError(new JSONObject(), e);
        }
       

        return "<textarea>" + result + "</textarea>";
    }

    private String importOrUpgradeWithArtifacts(
            InputStream inputStream,
            String name,
            ComponentUpgradeType upgradeType,
            ComponentResource.ComponentTemplateUpgradeType compTempUpgradeType,
            ProcessResource.ProcessUpgradeType processUpgradeType,
            boolean isUpgrade) throws Exception {
        // Unpacks the uploaded zip into java.io.tmpdir, reads its single root-level JSON file,
        // imports with the extracted plugin and version folders, and then deletes the extracted
        // paths in the finally block.
        JSONObject result = new JSONObject();
        
        log.debug("Importing application with artifacts...");
        // Only the .zip suffix of the file name is checked here; the contents are checked while
        // entries are read.
        if (!name.endsWith(".zip")) {
            throw new TranslatableException("Expecting a zip file containing the application information and artifacts.");
        }

        List<File> versionDirs = new ArrayList<File>();
        File automationPluginDir = null;
        File sourcePluginDir = null;
        ZipEntry entry = null;
        ZipEntry jsonEntry = null;
        String appJson = "";
        List<File> tempFiles = new ArrayList<File>();

        ZipInputStream zis = new ZipInputStream(inputStream);
        try {
            log.debug("Iterating through the archive...");
            while ((entry = zis.getNextEntry()) != null) {
                OutputStream fos = null;
                try {
                    String fileName = entry.getName();
                    // A .json entry whose name has no slash is the application configuration. A
                    // second such entry is refused, because the configuration would be ambiguous.
                    if (!fileName.contains(ZIP_ENTRY_FILE_SEPARATOR) && fileName.endsWith(".json")) {
                        // Looking for the JSON file for the app entry
                        log.debug("Found the JSON configuration file");
                        if (jsonEntry != null) {
                            throw new TranslatableException("Failed to import application since more than one JSON file was found for the application.");
                        }
                        jsonEntry = entry;
                        
                        StringWriter jsonWriter = new StringWriter();
                        IOUtils.copy(zis, jsonWriter);
                        appJson = jsonWriter.toString();
                    } else {
                        // Write the file
                        log.debug("Found a file or directory...");
                        String tempDirPath = System.getProperty("java.io.tmpdir");
                        // Every other entry is recreated at the same relative path under the
                        // temporary directory, and a file entry has its parent directories created
                        // first.
                        File temp = new File(tempDirPath, entry.getName());
                        // Reject entries that would resolve outside the temporary directory
                        String tempDirCanonicalPath = new File(tempDirPath).getCanonicalPath() + File.separator;
                        if (!temp.getCanonicalPath().startsWith(tempDirCanonicalPath)) {
                            throw new TranslatableException("Invalid archive entry: %s", entry.getName());
                        }
                        if (entry.isDirectory()) {
                            log.debug("Creating directory " + entry.getName());
                            temp.mkdirs();
                        } else {
                            log.debug("Writing file " + entry.getName());
                            if (temp.getParentFile() != null) {
                                temp.getParentFile().mkdirs();
                            }
                            fos = new FileOutputStream(temp);
                            IOUtils.copy(zis, fos);
                        }
                        // Each extracted path is recorded so the finally block can remove it.
                        tempFiles.add(temp);
                        
                        // If this is a parent artifact directory, keep track of it.
                        int firstSeparator = entry.getName().indexOf("/");
                        // Only directory entries are classified. Folders named automationPlugins
                        // or sourceConfigPlugins become the plugin directories. Any other entry
                        // with exactly one slash, which must then be the trailing one as in
                        // v1-abc/, becomes a version directory, while a nested one such as
                        // v1-abc/sub/ is not recorded.
                        if (temp.isDirectory()) {
                            if (temp.getName().equals("automationPlugins")) {
                                log.debug("Found automation plugins directory");
                                automationPluginDir = temp;
                            } else if (temp.getName().equals("sourceConfigPlugins")) {
                                log.debug("Found source config plugins directory");
                                sourcePluginDir = temp;
                            } else if (firstSeparator != -1 && firstSeparator == entry.getName().lastIndexOf("/")) {
                                log.debug("Found a parent artifact directory: " + temp.getName());
                                versionDirs.add(temp);
                            }
                        }
                    }
                } finally {
                    log.debug("Closing the zip entry");
                    // closeEntry runs in the finally block so the loop can move to the next entry,
                    // and any open file stream is then flushed and closed.
                    zis.closeEntry();
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                }
            }
            // Runs after every entry has been extracted, so all plugin and version folders exist
            // during the import. If the archive had no root JSON file, appJson is still empty, and
            // parsing it raises JSONException, which is reported as Bad JSON Format.
            result = importApplicationFromJSON(new JSONObject(appJson), isUpgrade, upgradeType,
                    compTempUpgradeType, processUpgradeType, true, versionDirs, sourcePluginDir,
                    automationPluginDir);
            result.put("status", "ok");
        } catch (JSONException e) {
            handleImportError(result, new TranslatableException("Bad JSON Format", e));
        } catch (Exception e) {
            handleImportError(result, e);
        } finally {
            log.debug("Closing the zip stream and removing temporary files.");
            // The upload stream is closed and every recorded path is deleted even when the import
            // failed, since handleImportError has already thrown by then.
            zis.close();
            // Remove the temporary files
            for (File temp : tempFiles) {
                if (temp != null && temp.exists()) {
                    temp.delete();
                }
            }
        }

        return result.toString(4);
    }

    private String importOrUpgradeApplications(
            String inputJson,
            FormDataContentDisposition fileDetail,
            ComponentUpgradeType type,
            ComponentResource.ComponentTemplateUpgradeType componentTemplateUpgradeType,
            ProcessResource.ProcessUpgradeType processUpgradeType,
            boolean doUpgrade) throws Exception {
        // Accepts either a JSON array of applications or a single application object. The array
        // parse is tried first; if it fails, appsJson stays null, the JSONException is swallowed,
        // and the text is parsed again below as one object.
        JSONObject result = new JSONObject();
        JSONArray resultArray = new JSONArray();
        JSONArray appsJson = null;
        JSONObject appJson = null;

        try {
            appsJson = new JSONArray(inputJson);
            // Every encrypted value in the array is checked before the first application is
            // imported.
            ImportExportHelper.assertAllValuesCanBeDecrypted(appsJson);
            for (int i = 0; i < appsJson.length(); i++) {
                JSONObject imported = importApplicationFromJSON(appsJson.getJSONObject(i), doUpgrade,
                        type, componentTemplateUpgradeType, processUpgradeType);
                // Array results are collected under applications. The single-object path instead
                // returns that application's import result with status added.
                resultArray.put(imported);
            }
            
            result.put("applications", resultArray);
            result.put("status", "ok");
        } catch (JSONException e) {
            // Try import for single application when the array did not parse
            if (appsJson != null) {
                handleImportError(result, new TranslatableException("Bad JSON format", e));
            }
        } catch (Exception e) {
            handleImportError(result, e);
        }

        if (appsJson == null) {
            try {
                appJson = new JSONObject(inputJson);
                ImportExportHelper.assertAllValuesCanBeDecrypted(appJson);
                result = importApplicationFromJSON(appJson, doUpgrade, type, 
                    componentTemplateUpgradeType, processUpgradeType);
                result.put("status", "ok");
            } catch (JSONException e) {
                handleImportError(result, new TranslatableException("Bad JSON format", e));
            } catch (Exception e) {
                handleImportError(result, e);
            }
        }

        return result.toString(4);
    }

    private void handleImportError(JSONObject result, Exception e) throws Exception {
        // An already wrapped error is rethrown unchanged, so nested handlers, such as
        // importApplicationWithArtifacts around importOrUpgradeWithArtifacts, wrap it only once.
        // Otherwise result is marked failed and given the message, or a translated fallback built
        // from toString when the message is null. The error is logged and a
        // TextareaWrappedException carrying the JSON is always thrown.
        if (e instanceof TextareaWrappedException) {
            throw e;
        }
        result.put("status", "failed");
        if (e.getMessage() == null) {
            result.put("error", TranslateUtil.getInstance().getValue("An Exception occurred: %s",
                    e.toString()));
        } else {
            result.put("error", e.getMessage());
        }
        log.error(e.getMessage(), e);
        throw new TextareaWrappedException(result.toString(), e);
    }

    @POST
    @Path("/upgrade")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.TEXT_HTML)
    public String upgradeApplication(
        @FormDataParam("file") String input,
        @FormDataParam("file") FormDataContentDisposition fileDetail,
        @QueryParam("upgradeType") ComponentUpgradeType type,
        @QueryParam("compTempUpgradeType") ComponentResource.ComponentTemplateUpgradeType compTempUpgradeType,
        @QueryParam("processUpgradeType") ProcessResource.ProcessUpgradeType processUpgradeType) throws Exception {

        // Same as importApplication with doUpgrade set, so each application named in the file must
        // already exist.
        return "<textarea>" + importOrUpgradeApplications(input, fileDetail, type, compTempUpgradeType, processUpgradeType, true) + "</textarea>";
    }

    @GET
    @Path("/{applicationId}/versionHistory/{componentId}")
    public JSONArray getVersionHistoryForEnvironment(
                @PathParam("applicationId") ApplicationParam applicationParam,
                @PathParam("componentId") ComponentParam componentParam)
            throws Exception {
        // Window in milliseconds, ten seconds, within which a desired entry extends an existing
        // history interval.
        Integer entryDelay = 10000;
        Application application = applicationParam.getValue();
        Component component = componentParam.getValue();

        JSONArray result = new JSONArray();

        // Output is grouped per active environment, then per active version of the component, each
        // version carrying a history of merged intervals.
        List<Version> versions = component.getActiveVersionList();
        for (Environment environment : application.getActiveEnvironmentList()) {
            JSONObject environmentJson = new EnvironmentResource()
                    .toJSON(environment);
            JSONArray versionHistoryJson = new JSONArray();

            for (Version version : versions) {
                List<DesiredInventoryEntry> entries
                        = DeployInventoryFactory
                        .getInstance()
                        .getDesiredEntriesForVersionAndEnvironment(
                        environment.getId().toString(),
                        version.getId().toString());

                JSONArray history = new JSONArray();
                JSONObject versionJson = new JSONObject();

                // Each entry is merged into every interval it matches, not just the first. It
                // matches when its creation time minus the interval's end is under 10000, which
                // also holds for any entry created before that end. It also matches when
                // Date.getDate, the day of the month in the default time zone, is the same for
                // both. Merging replaces end with the entry's ghosted date: an interval ending at
                // 1000 and an entry created at 5000 differ by 4000, so they merge.
                for (DesiredInventoryEntry entry : entries) {
                    Date startDate = new Date(entry.getDateCreated());
                    boolean placed = false;
                    for (int i = 0; i < history.length(); ++i) {
                        JSONObject oldEntry = history.getJSONObject(i);
                        if ((entry.getDateCreated() - oldEntry.getLong("end") < entryDelay)
                                || (startDate.getDate()
                                == new Date(oldEntry.getLong("end")).getDate())) {
                            oldEntry.put("end", entry.getGhostedDate());
                            placed = true;
                        }
                    }

                    // An entry that matches no interval starts a new one from its creation time to
                    // its ghosted date.
                    if (!placed) {
                        JSONObject newEntry = new JSONObject();
                        newEntry.put("start", entry.getDateCreated());
                        newEntry.put("end", entry.getGhostedDate());
                        history.put(newEntry);
                    }
                }
                versionJson.put("name", version.getName());
                versionJson.put("history", history);
                versionHistoryJson.put(versionJson);
            }
            environmentJson.put("history", versionHistoryJson);
            result.put(environmentJson);
        }

        return result;
    }

    /**
     * Plain JSON import, with no artifacts, version folders or plugin folders.
     */
    public JSONObject importApplicationFromJSON(JSONObject submittedJson, boolean isUpgrade,
            ComponentUpgradeType upgradeType, ComponentResource.ComponentTemplateUpgradeType compTempUpgradeType, ProcessResource.ProcessUpgradeType processUpgradeType)
            throws Exception {
        // By default, don't upload the artifacts
        return importApplicationFromJSON(submittedJson, isUpgrade, upgradeType, 
            compTempUpgradeType, processUpgradeType,
            false, null, null, null);
    }
    
    /**
     * Import an application from json (create a new one or upgrade)
     * 
     * @param submittedJson the json for the application
     * @param isUpgrade whether importing or upgrading
     * @param upgradeType the strategy for component import vs upgrade
     * @param compTempUpgradeType the strategy for how component templates are handled during import/upgrade
     * @param processUpgradeType the strategy for process import vs upgrade
     * @param importArtifacts true if artifacts should be used to load versions (when using .zip)
     * @param versionEntries the directory entries that represent the snapshot related versions
     * @param sourcePluginDir the source plugin dir
     * @param automationPluginDir the automation plugin dir
     * @return JSON result for the import
     * @throws Exception
     */
    public JSONObject importApplicationFromJSON(JSONObject submittedJson, boolean isUpgrade,
            ComponentUpgradeType upgradeType,
            ComponentResource.ComponentTemplateUpgradeType compTempUpgradeType,
            ProcessResource.ProcessUpgradeType processUpgradeType,
            boolean importArtifacts,
            List<File> versionEntries,
            File sourcePluginDir,
            File automationPluginDir)
            throws Exception {
        String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");

        // Handle the application upgrade or import
        Application app = DeployConfigFactory.getInstance().getApplicationForName(name);
        if (app == null && isUpgrade) {
            throw new TranslatableException("Application with name %s does not exist.", name);
        } else if (app != null && !isUpgrade) {
            throw new TranslatableException("Application with name %s already exists.", name);
        }

        // The named notification scheme must already exist
        NotificationScheme notificationScheme = null;
        String notificationSchemeName = JSONUtilities.getStringFromJsonObject(submittedJson, "notificationSchemeName");
        if (notificationSchemeName != null) {
            notificationScheme = NotificationFactory.getInstance().getNotificationSchemeForName(notificationSchemeName);
            if (notificationScheme == null) {
                throw new TranslatableException("Notification scheme with name %s not found.", notificationSchemeName);
            }
        }

        // The value is passed through without the Boolean.TRUE.equals normalisation that
        // saveApplication applies.
        Boolean enforceCompleteSnapshots = JSONUtilities.getBooleanFromJsonObject(
                submittedJson, "enforceCompleteSnapshots");


        // A new application gets a plain security resource and no template, and template values
        // arrive only through the templatePropSheet merge below.
        if (!isUpgrade) {
            SecurityResource resource = FactoryLookup.getApplicationFactory().createResourceForSecured(
                    Application.class, name);
            app = DeployConfigFactory.getInstance().createApplication(name, resource);
        }

        app.setDescription(description);
        app.setNotificationScheme(notificationScheme);
        app.setEnforceCompleteSnapshots(enforceCompleteSnapshots);

        JSONObject propSheetJson = JSONUtilities.getJsonObjectFromJsonObject(
            submittedJson, "propSheet");
        PropSheet propSheet = app.getPropSheet();
        PropSheetResource.getInstance().importPropSheet(propSheet, propSheetJson);

        JSONObject templatePropSheetJson = JSONUtilities.getJsonObjectFromJsonObject(
            submittedJson, "templatePropSheet");
        // Template property values from the file are imported into the template sheet, copied into
        // the ordinary property sheet, and the template sheet is then cleared. A templatePropSheet
        // holding port 8080 ends up as an ordinary property port with an empty template sheet.
        if (templatePropSheetJson != null) {
            PropSheet templatePropSheet = app.getTemplatePropSheet();
            PropSheetResource.getInstance().importPropSheet(templatePropSheet, templatePropSheetJson);
            propSheet.addOrOverwritePropValues(templatePropSheet);
            templatePropSheet.clear();
        }
        
        // Load the plugins used in the application (if uploading artifacts)
        if (importArtifacts) {
            SourceConfigPluginResource sourcePluginRes = new SourceConfigPluginResource();
            if (sourcePluginDir != null) {
                for (File sourcePluginFile : sourcePluginDir.listFiles()) {
                    try {
                        sourcePluginRes.loadPlugin(sourcePluginFile);
                    } catch (Exception e) {
                        log.debug("Encountered an exception trying to load a "
                                + " source config plugin on import: " + e.getMessage());
                    }
                }
            }
            AutomationPluginResource automationPluginRes = new AutomationPluginResource();
            if (automationPluginDir != null) {
                for (File automationPluginFile : automationPluginDir.listFiles()) {
                    try {
                        automationPluginRes.loadPlugin(automationPluginFile);
                    } catch (Exception e) {
                        log.debug("Encountered an exception trying to load an "
                                + " automation plugin on import: " + e.getMessage());
                    }
                }
            }
        }

        // Handle generic processes first, for the iterator processes in application processes.
        JSONArray genericProcArray = JSONUtilities.getJsonArrayFromJsonObject(
                submittedJson, "genericProcesses");
        if (genericProcArray != null) {
            for (int i = 0; i < genericProcArray.length(); ++i) {
                JSONObject genericProcObject = genericProcArray.getJSONObject(i);
                ProcessResource.getInstance()
                    .importProcessForUpgradeType(processUpgradeType, genericProcObject, submittedJson);
            }
        }

        // Remove any existing components from the application
        if (isUpgrade) {
            for (Component comp : app.getComponentList()) {
                app.removeComponent(comp);
            }
            
            SecurityUser currentUser = UserLookup.getUser();
            try {
            	UserLookup.setUser(UserLookup.getAdminUser());
		        UDTxManagerLookup.get().getSession().flush();
            } finally {
                UserLookup.setUser(currentUser);
            }
        }

        // Track component template renames so later components and the JSON references
        // point at the template created or reused for the first component using it.
        Map<String, String> compTemplateNameChanges = new HashMap<String, String>();
        JSONArray componentsJson = JSONUtilities.getJsonArrayFromJsonObject(
                submittedJson, "components");
        // The first component that uses a template imports it with the requested strategy and
        // records the name the template ended up with. Later components naming the same original
        // template are forced to USE_EXISTING_IF_EXISTS and, if it was renamed, get the new name
        // in their JSON, so they share the first component's template.
        for (int i = 0; i < componentsJson.length(); ++i) {
            JSONObject compJson = componentsJson.getJSONObject(i);

            String origComponentTemplateName = getComponentTemplateNameFromComponentJson(compJson);

            ComponentResource.ComponentTemplateUpgradeType tempUpgradeType = compTempUpgradeType;
            if (origComponentTemplateName != null
                    && compTemplateNameChanges.containsKey(origComponentTemplateName)) {
                tempUpgradeType = ComponentResource.ComponentTemplateUpgradeType.USE_EXISTING_IF_EXISTS;
                String newName = compTemplateNameChanges.get(origComponentTemplateName);
                if (!origComponentTemplateName.equals(newName)) {
                    setComponentTemplateNameIntoComponentJson(compJson, newName);
                }
            }

            // importComponentForApplication may rewrite component names inside submittedJson, and
            // the process and environment imports below read that same object.
            Component comp = importComponentForApplication(upgradeType, tempUpgradeType, compJson, submittedJson, processUpgradeType);
            if (comp.getComponentTemplate() != null && 
                    !compTemplateNameChanges.containsKey(origComponentTemplateName)) {
                String newName = comp.getComponentTemplate().getName();
                compTemplateNameChanges.put(origComponentTemplateName, newName);
                if (!newName.equals(origComponentTemplateName)) {
                    // A rename is also written into the componentTemplateName values of the
                    // application JSON, so later imports reading it see the new name. For example,
                    // a template T that comes back as T-2 turns those T values into T-2.
                    updateComponentTemplateNames(origComponentTemplateName, newName, submittedJson);
                }
            }

            app.addComponent(comp);
        }

        JSONArray procArray = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "processes");
        for (int i = 0; i < procArray.length(); ++i) {
            JSONObject procObject = procArray.getJSONObject(i);
            ApplicationProcessResource.getInstance().importProcess(procObject, app, isUpgrade);
        }

        JSONArray statusesJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "statuses");
        if (statusesJson != null) {
            for (int i = 0; i < statusesJson.length(); ++i) {
                JSONObject statusJson = statusesJson.getJSONObject(i);
                Status existingStatus = StatusFactory.getInstance()
                        .getVersionStatus(statusJson.getString("name"));

                // A status is created only when none of that name exists or the existing one is
                // deleted, so a live status keeps its current settings.
                if (existingStatus == null || existingStatus.isDeleted()) {
                    StatusResource.getInstance().saveStatus(statusJson.toString());
                }
            }
        }

        JSONArray environmentsJson = JSONUtilities.getJsonArrayFromJsonObject(
                submittedJson, "environments");
        for (int i = 0; i < environmentsJson.length(); ++i) {
            JSONObject envJson = environmentsJson.getJSONObject(i);
            importEnvironment(envJson, app, isUpgrade);
        }
        
        // Snapshots are imported only together with artifacts, using the extracted version
        // folders; a plain JSON import ignores any snapshots key.
        if (importArtifacts) {
            // Import the snapshots with versions (upload the artifacts if included)
            log.debug("Saving the snapshots and version artifacts...");
            JSONArray snapshotsJson = JSONUtilities.getJsonArrayFromJsonObject(
                    submittedJson, "snapshots");
            SnapshotResource.getInstance().importSnapshotsWithVersions(snapshotsJson, app, versionEntries);
        }

        // teamMappings is optional here. optJSONArray returns null when it is absent, and mappings
        // are saved only when present.
        JSONArray teams = submittedJson.optJSONArray("teamMappings");
        if (teams != null) {
            saveTeamMappings(app, teams);
        }

        JSONArray tagsJson = JSONUtilities.getJsonArrayFromJsonObject(submittedJson, "tags");
        // Each tag is imported through TagResource and added to the application.
        if (tagsJson != null && tagsJson.length() > 0) {
            for (int i = 0; i < tagsJson.length(); i++) {
                JSONObject tagJson = tagsJson.getJSONObject(i);
                app.addTag(new TagResource().importTag(tagJson));
            }
        }
        // Returns only the BASIC layer of the imported application.
        return toJSON(app, JSONOutputType.BASIC);
    }

    /**
     * @param input the JSON string that represents the application wizard to execute
     * @return the created application
     */
    @PUT
    @Path("/createFromWizard")
    public JSONObject createApplicationFromWizard(String input)
            throws Exception {
        // Steps run in sequence. The application is saved first, then its top-level resource.
        // Components are then created or fetched and checked against the template's tag
        // requirements before any is attached. Environments with their resources come last. A
        // failed tag check therefore leaves the application and its resource already created.
        JSONObject json = new JSONObject(input);

        // A set, so a component listed twice is added once.
        Set<Component> componentsToAdd = new HashSet<Component>();
        JSONObject appJson = JSONUtilities.getJsonObjectFromJsonObject(json, "application");
        JSONObject compsJson = JSONUtilities.getJsonObjectFromJsonObject(json, "components");
        JSONArray envsJson = JSONUtilities.getJsonArrayFromJsonObject(json, "environments");

        Application application = saveAndGetApplicationForWizard(appJson);
        Resource topLevelAppResource = createTopLevelAppResourceForWizard(application.getName());

        JSONArray newCompJsonArray = JSONUtilities.getJsonArrayFromJsonObject(compsJson,
                "newComponents");
        JSONArray existingCompJsonArray = JSONUtilities.getJsonArrayFromJsonObject(compsJson,
                "existingComponents");

        componentsToAdd.addAll(createComponentsForWizard(newCompJsonArray));
        componentsToAdd.addAll(getExistingComponentsForWizard(existingCompJsonArray));

        ApplicationTemplate appTemplate = application.getApplicationTemplate();
        ApplicationTemplateFactory.getInstance().validateTagRequirements(
            appTemplate, componentsToAdd);

        for (Component component : componentsToAdd) {
            application.addComponent(component);
        }

        createEnvironmentsAndResourcesForWizard(envsJson, topLevelAppResource, application);

        return toJSON(application, JSONOutputType.BASIC);
    }

    /**
     * Part of the {@link #createApplicationFromWizard(String)} logic that creates the desired
     * environments and resources.
     *
     * @throws Exception
     */
    private void createEnvironmentsAndResourcesForWizard(JSONArray envsJson, Resource appResource,
            Application application) throws Exception {
        List<Resource> baseResources = new ArrayList<Resource>();

        for (int i = 0; i < envsJson.length(); ++i) {
            JSONObject envJson = envsJson.getJSONObject(i);
            // Each environment JSON is pointed at the new application and at the top-level
            // resource as its base before being saved through EnvironmentResource.saveEnvironment.
            envJson.put("applicationId", application.getId());
            envJson.put("baseResourceId", appResource.getId());

            UUID templateId = JSONUtilities.getUUIDFromJsonObject(envJson, "templateId");
            int templateVersion = JSONUtilities.getIntegerFromJsonObject(envJson,
                    "templateVersion");

            JSONArray resourceMappingJson = JSONUtilities.getJsonArrayFromJsonObject(
                envJson, "resources");

            EnvironmentTemplate envTemplate = EnvironmentTemplateFactory.getInstance()
                .getEnvironmentTemplateByIdAndVersion(templateId, templateVersion);
            ResourceTemplate resTemplate = envTemplate.getResourceTemplate();
            JSONObject newEnvJson;
            try {
                newEnvJson = EnvironmentResource.getInstance().saveEnvironment(envJson.toString());
            } catch (SecurityException e) {
                throw new SecurityException(String.format(
                        "User %s does not have the correct permissions to create an "
                                + "environment for environment template %s",
                        UserLookup.getUser().getName(),
                        envTemplate.getName()), e);
            }

            UUID envId = JSONUtilities.getUUIDFromJsonObject(newEnvJson, "id");
            Environment environment = null;
            SecurityUser user = UserLookup.getUser();
            // The new environment is reloaded as the admin user, and the caller's user is restored
            // in finally whatever happens.
            try {
            	UserLookup.setUser(UserLookup.getAdminUser());
            	environment = EnvironmentFactory.getInstance().getEnvironmentForId(envId);
            } finally {
                UserLookup.setUser(user);
            }
            // Only the first base resource of the environment receives the agent mappings and
            // joins the sync list.
            Resource baseResource = environment.getBaseResources().get(0);
            baseResources.add(baseResource);

            mapAgentResourcesForWizard(resourceMappingJson, baseResource, resTemplate);
        }

        // only do one sync for all the base resources
        ResourceSyncService.getInstance().syncResources(baseResources);
    }

    /**
     * Part of the {@link #createEnvironmentsAndResourcesForWizard(JSONArray, Resource, Application)}
     * logic that reviews the template mapping JSON and each of the requested agentMappings to
     * transfer for the environment.
     *
     * @param agentMappingJson the agent mapping JSON
     * @param baseResource the base resource of the environment
     * @param resTemplate the environment's resource template
     */
    private void mapAgentResourcesForWizard(JSONArray agentMappingJson, Resource baseResource,
            ResourceTemplate resTemplate) throws Exception {
        // Caches parent resources by path, so several agents under the same path share one lookup.
        Map<String, Resource> parentResources = new HashMap<String, Resource>();

        for (int j = 0; j < agentMappingJson.length(); ++j) {
            // each entry contains name, agentId, and path
            JSONObject resJson = agentMappingJson.getJSONObject(j);
            String name = resJson.getString("name");
            String agentIdString = resJson.getString("agentId");
            String resTempPath = resJson.getString("path");

            // Removes the template's own name segment and then each ancestor's from the mapping
            // path, and appends what remains to the environment's base resource path. With
            // template Web under Root, /Root/Web/tier1 becomes /Root/tier1, then /tier1, and a
            // base of /App/Env gives /App/Env/tier1. An empty remainder uses the base path itself.
            resTempPath = resTempPath.replaceFirst("/" + resTemplate.getName(), "");

            ResourceTemplate parent = resTemplate.getParentResourceTemplate();
            while (parent != null) {
                resTempPath = resTempPath.replaceFirst("/" + parent.getName(), "");
                parent = parent.getParentResourceTemplate();
            }
            String path = baseResource.getPath();
            if (!StringUtils.isEmpty(resTempPath)) {
                path = path + resTempPath;
            }

            Resource pathParent = parentResources.get(path);
            // When no resource exists at the path, a second lookup that also receives the resource
            // template is used; its result is cached for the path.
            if (pathParent == null) {
                pathParent = ResourceFactory.getInstance().getResourceForPath(path);
                if (pathParent == null) {
                    pathParent =
                        ResourceFactory.getInstance().getResourceForPath(path, resTemplate);
                }
                parentResources.put(path, pathParent);
            }

            // Each mapping creates a new resource with the given name under that parent and binds
            // to it the agent whose id is given; agentId must be a UUID string.
            Resource agentResource = createNewResourceForWizard(name, pathParent);

            UUID agentId = UUID.fromString(agentIdString);
            Agent agent = AgentFactory.getInstance().getAgentForId(agentId);
            agentResource.setAgent(agent);
        }
    }

    /**
     * Part of the {@link #createApplicationFromWizard(String)} logic that returns all the
     * existing components requested (by JSON array of component ids) to be added to the application
     * created during {@link #createApplicationFromWizard(String)}.
     *
     * @return a set of existing components
     * @throws JSONException
     */
    private Set<Component> getExistingComponentsForWizard(JSONArray compsJson)
            throws JSONException {
        // Existing components are looked up by UUID, and the set drops repeated ids.
        Set<Component> result = new HashSet<Component>();

        for (int i = 0; i < compsJson.length(); ++i) {
            String compIdString = compsJson.getString(i);
            UUID compId = UUID.fromString(compIdString);
            Component component = DeployConfigFactory.getInstance().getComponentForId(compId);

            result.add(component);
        }

        return result;
    }

    /**
     * Part of the {@link #createApplicationFromWizard(String)} logic that creates new components
     * requested by given JSON array of component JSON objects to be added to the application being
     * created in {@link #createApplicationFromWizard(String)}.
     *
     * @return a set of newly created components
     */
    private Set<Component> createComponentsForWizard(JSONArray compsJson) throws Exception {
        // Each component is saved through ComponentResource.saveComponent and then reloaded by the
        // id it returns, so the set holds loaded entities rather than JSON.
        Set<Component> result = new HashSet<Component>();

        for (int i = 0; i < compsJson.length(); ++i) {
            JSONObject compJson = compsJson.getJSONObject(i);
            JSONObject newCompJson =
                ComponentResource.getInstance().saveComponent(compJson.toString());
            String compIdString = JSONUtilities.getStringFromJsonObject(newCompJson, "id");
            UUID compId = UUID.fromString(compIdString);
            Component component = DeployConfigFactory.getInstance().getComponentForId(compId);

            result.add(component);
        }

        return result;
    }

    /**
     * Part of the {@link #createApplicationFromWizard(String)} logic that creates the top level
     * application resource that is used as the ancestor resource for environment hosts.
     *
     * @param appName the name of the application
     * @return the created resource
     */
    protected Resource createTopLevelAppResourceForWizard(String appName) {
        // Tries the application name, then name-1, name-2 and so on until no resource has that
        // name. If Shop and Shop-1 exist, the resource is named Shop-2.
        Resource result = null;
        String resName = appName;

        int nameCount = 0;
        while (result == null) {
            Resource dupResCheck = ResourceFactory.getInstance()
                    .getResourceForName(resName, null, null);

            if (dupResCheck == null) {
                result = createNewResourceForWizard(resName, null);
            } else {
                // if duplicate, find a new name to suffice both
                nameCount++;
                resName = String.format("%s-%s", appName, nameCount);
            }
        }

        return result;
    }

    /**
     * Part of the {@link #createApplicationFromWizard(String)} that creates an application with
     * the application JSON object presented and returns the loaded (from database) created
     * application.
     *
     * @param appJson the application JSON
     * @return the created and loaded application
     */
    protected Application saveAndGetApplicationForWizard(JSONObject appJson)
            throws Exception {
        // Goes through saveApplication, so wizard applications get the same template, team mapping
        // and template property handling, and then reloads the saved application by its returned
        // id.
        JSONObject newAppJson = saveApplication(appJson.toString());

        String appIdString = newAppJson.getString("id");
        UUID appId = UUID.fromString(appIdString);

        return DeployConfigFactory.getInstance().getApplicationForId(appId);
    }

    /**
     * Create a new resource with given name and parent.
     *
     * @param name name of the new resource
     * @param parent the parent resource to place the result under
     * @return the created resource
     */
    protected Resource createNewResourceForWizard(String name, Resource parent) {
        // The security resource is created first and the resource is then bound to it;
        // createTopLevelAppResourceForWizard passes a null parent.
        SecurityResource secResource = FactoryLookup.getResourceFactory().createResourceForSecured(
                Resource.class, name);
        return ResourceFactory.getInstance().createResource(name, parent, null, secResource, true);
    }

    private void updateComponentTemplateNames(
            String origName, String newName, JSONObject json) throws JSONException {
        // Delegates to JSONUtilities.changeValue to replace componentTemplateName values equal to
        // origName with newName in json.
        JSONUtilities.changeValue("componentTemplateName", origName, newName, json);
    }

    private String getComponentTemplateNameFromComponentJson(JSONObject compJson) 
            throws JSONException {
        // Reads componentTemplate.name from a component's JSON, and returns null when there is no
        // componentTemplate object.
        String result = null;
        JSONObject templateJson = JSONUtilities.getJsonObjectFromJsonObject(
            compJson, "componentTemplate");
        if (templateJson != null) {
            result = JSONUtilities.getStringFromJsonObject(templateJson, "name");
        }
        
        return result;
    }
    
    private String setComponentTemplateNameIntoComponentJson(JSONObject compJson, String newName)
            throws JSONException {
        // Writes the new name into componentTemplate.name in place and returns the previous name.
        // Without a template object it returns null and changes nothing.
        String result = null;
        JSONObject templateJson = JSONUtilities.getJsonObjectFromJsonObject(
            compJson, "componentTemplate");
        if (templateJson != null) {
            result = JSONUtilities.getStringFromJsonObject(templateJson, "name");
            templateJson.put("name", newName);
        }
        
        return result;
    }

    private void importEnvironment(JSONObject envJson, Application app, boolean isUpgrade) throws Exception {
        // Delegates the environment import to EnvironmentResource with the same upgrade flag.
        EnvironmentResource.getInstance().importEnvironmentFromJson(envJson, app, isUpgrade);
    }


    private Component importComponentForApplication(ComponentUpgradeType upgradeType,
            ComponentResource.ComponentTemplateUpgradeType compTempUpgradeType,
            JSONObject compJson, JSONObject appJson, ProcessResource.ProcessUpgradeType processUpgradeType)
            throws Exception, JSONException {

        String compName = JSONUtilities.getStringFromJsonObject(compJson, "name");
        ComponentResource compRes = ComponentResource.getInstance();
        // The existing component, if any, is found by the name in the imported JSON.
        Component comp = DeployConfigFactory.getInstance().getComponentForName(compName);

        String newCompName = compName;

        // Applies the chosen ComponentUpgradeType. The boolean given to importComponentFromJSON is
        // true only when an existing component is being upgraded.
        switch (upgradeType) {
        case FAIL_IF_EXISTS:
            if (comp != null) {
                throw new TranslatableException("Component %s exists!", compName);
            } else {
                compRes.importComponentFromJSON(compJson, false, compTempUpgradeType, processUpgradeType);
            }
            break;
        case FAIL_IF_DOESNT_EXIST:
            if (comp == null) {
                throw new TranslatableException("Component %s doesn't exist!", compName);
            } else {
                compRes.importComponentFromJSON(compJson, true, compTempUpgradeType, processUpgradeType);
            }
            break;
        case CREATE_NEW_IF_EXISTS:
            // A name clash is avoided by appending a random UUID string to the name, for example
            // web followed by 36 characters. Every componentName value in the application JSON is
            // rewritten to match, so later imports reading it use the new name.
            if (comp != null) {
                newCompName = compName + UUID.randomUUID().toString();
                compJson.put("name", newCompName);
                JSONUtilities.changeValue("componentName", compName, newCompName, appJson);
            }
            compRes.importComponentFromJSON(compJson, false, compTempUpgradeType, processUpgradeType);
            break;
        case UPGRADE_IF_EXISTS:
            if (comp != null) {
                compRes.importComponentFromJSON(compJson, true, compTempUpgradeType, processUpgradeType);
            } else {
            	compRes.importComponentFromJSON(compJson, false, compTempUpgradeType, processUpgradeType);
            }
            break;
        case USE_EXISTING_IF_EXISTS:
            // An existing component is left untouched, and the lookup below returns it.
            if (comp == null) {
                compRes.importComponentFromJSON(compJson, false, compTempUpgradeType, processUpgradeType);
            }
            // else comp should be the existing component
            break;
        default:
            throw new TranslatableException("Got a unknown upgrade type: %s", upgradeType.toString());
        }

        // Looks the component up again by its final name, so the caller gets either the freshly
        // imported component or the existing one.
        return DeployConfigFactory.getInstance().getComponentForName(newCompName);
    }
}
