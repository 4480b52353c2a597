package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.param.deploy.ApplicationParam;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentParam;
import com.torrotix.ds.web.param.deploy.EnvironmentTemplateParam;
import com.torrotix.ds.web.param.deploy.VersionParam;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class VCPathHelper {
    /**
     * The instance is created eagerly when the class loads, and the private constructor keeps it
     * the only one.
     */
    private static VCPathHelper instance = new VCPathHelper();
    private static final Logger log = Logger.getLogger(VCPathHelper.class);
    
    /**
     * Each use of ID_GROUP adds one capture group, so group numbers in the derived patterns count
     * IDs from the left. ENVIRONMENT_BASE_PATTERN has application ID as group 1, environment ID as
     * group 2 and the remainder as group 3. Only lowercase hex digits and hyphens match, and the
     * length is not checked.
     */
    private static final String ID_GROUP = "([a-f0-9-]+)";
    
    public static final String APPLICATION_BASE = "applications/" + ID_GROUP;
    public static final String APPLICATION_TEMPLATE_BASE = "applicationTemplates/" + ID_GROUP;
    public static final String COMPONENT_BASE = "components/" + ID_GROUP;
    public static final String COMPONENT_TEMPLATE_BASE = "componentTemplates/" + ID_GROUP;
    public static final String ENVIRONMENT_BASE = APPLICATION_BASE + "/environments/" + ID_GROUP;
    public static final String ENVIRONMENT_TEMPLATE_BASE = APPLICATION_TEMPLATE_BASE 
            + "/environmentTemplates/" + ID_GROUP;
    public static final String RESOURCE_BASE = "resources/" + ID_GROUP;
    
    /**
     * The pattern to match the base application path
     */
    public static final Pattern APPLICATION_BASE_PATTERN = Pattern.compile(APPLICATION_BASE + "(.*)");
    
    /**
     * The pattern to match the base component path
     */
    public static final Pattern COMPONENT_BASE_PATTERN = Pattern.compile(COMPONENT_BASE + "(.*)");
    
    /**
     * The pattern to match the environment prop sheet def
     */
    public static final Pattern COMPONENT_ENV_PROP_SHEET_DEF_PATTERN = 
        Pattern.compile(COMPONENT_BASE + "/environmentPropSheetDef");
    
    /**
     * The pattern to match the environment prop sheet def
     */
    public static final Pattern COMPONENT_TEMPLATE_ENV_PROP_SHEET_DEF_PATTERN = 
        Pattern.compile(COMPONENT_TEMPLATE_BASE + "/envPropSheetDef");
    
    /**
     * The pattern to match the resource prop sheet def
     */
    public static final Pattern COMPONENT_TEMPLATE_RES_PROP_SHEET_DEF_PATTERN = 
        Pattern.compile(COMPONENT_TEMPLATE_BASE + "/resPropSheetDef");
    
    /**
     * The pattern to match the component prop sheet def
     */
    public static final Pattern COMPONENT_TEMPLATE_PROP_SHEET_DEF_PATTERN = 
        Pattern.compile(COMPONENT_TEMPLATE_BASE + "/propSheetDef");
    
    /**
     * The pattern to match the component template prop sheet
     */
    public static final Pattern COMPONENT_TEMPLATE_PROP_SHEET_PATTERN = 
        Pattern.compile(COMPONENT_TEMPLATE_BASE + "/propSheet");
    
    /**
     * The pattern to match the base component template path
     */
    public static final Pattern COMPONENT_TEMPLATE_BASE_PATTERN = Pattern.compile(COMPONENT_TEMPLATE_BASE + "(.*)");
    
    /**
     * The pattern to match the base environment path
     */
    public static final Pattern ENVIRONMENT_BASE_PATTERN = Pattern.compile(ENVIRONMENT_BASE + "(.*)");
    
    /**
     * The pattern to match the base environment component property sheet path
     */
    public static final Pattern ENV_COMP_PROP_SHEET_PATTERN = Pattern.compile(ENVIRONMENT_BASE + "/properties"
            + "/" + ID_GROUP);
    
    /**
     * The pattern to match the base resource path
     */
    public static final Pattern RESOURCE_BASE_PATTERN = Pattern.compile(RESOURCE_BASE + "(.*)");

    /**
     * The pattern to match the system prop sheet path
     */
    public static final Pattern SYSTEM_PROP_SHEET_PATTERN = Pattern.compile("system/properties");

    /**
     * The pattern to match the version prop sheet def path
     */
    public static final Pattern COMPONENT_VERSION_PROP_SHEET_DEF_PATTERN =
        Pattern.compile("components/([a-f0-9-]+)/versionPropSheetDef");

    /**
     * The pattern to match the agent prop sheet path
     */
    public static final Pattern AGENT_PROP_SHEET =
            Pattern.compile("agents/([a-f0-9-]+)/propSheet");

    /**
     * The pattern to match the application prop sheet path
     */
    public static final Pattern APPLICATION_PROP_SHEET =
            Pattern.compile("applications/([a-f0-9-]+)/propSheet");

    /**
     * The pattern to match component prop sheet group paths
     */
    public static final Pattern COMPONENT_PROP_GROUP =
            Pattern.compile("components/([a-f0-9-]+)/.*/[pP]ropSheetGroup.*");
    
    /**
     * The pattern to match component prop def paths
     */
    public static final Pattern COMPONENT_PROP_DEF =
            Pattern.compile("components/([a-f0-9-]+)/.*/[pP]ropSheetDef.*");
    
    /**
     * The pattern to match the environment prop sheet path
     */
    public static final Pattern ENVIRONMENT_PROP_SHEET =
            Pattern.compile("applications/([a-f0-9-]+)/environments/([a-f0-9-]+)/propSheet");
    
    /**
     * The pattern to match resource prop sheet group paths
     */
    public static final Pattern RESOURCE_PROP_GROUP =
            Pattern.compile("resources/([a-f0-9-]+)/.*[pP]ropSheetGroup.*");
    
    /**
     * The pattern to match the component version property sheet path
     */
    public static final Pattern COMPONENT_VERSION_PROPERTY_SHEET =
            Pattern.compile("components/([a-f0-9-]+)/versions/([a-f0-9-]+)/"
                    + "[pP]ropSheetGroup/[pP]ropSheets/([a-f0-9-]+)");
    
    /**
     * The pattern to match an application template path
     */
    public static final Pattern APPLICATION_TEMPLATE = 
            Pattern.compile(APPLICATION_TEMPLATE_BASE);
    
    /**
     * The pattern to match an environment template path
     */
    public static final Pattern ENVIRONMENT_TEMPLATE = 
            Pattern.compile(ENVIRONMENT_TEMPLATE_BASE);

    /**
     * The patterns to match the property definitions of an application template and of an
     * environment template
     */
    public static final Pattern APPLICATION_TEMPLATE_PROP_SHEET_DEF_PATTERN =
            Pattern.compile(APPLICATION_TEMPLATE_BASE + "/propSheetDef");
    public static final Pattern ENVIRONMENT_TEMPLATE_PROP_SHEET_DEF_PATTERN =
            Pattern.compile(ENVIRONMENT_TEMPLATE_BASE + "/propSheetDef");

    /**
     * The patterns to match the paths of the objects whose saving needs a permission of their own
     * (see SecurityDirtyInterceptor)
     */
    public static final Pattern COMPONENT_PROP_SHEET =
            Pattern.compile(COMPONENT_BASE + "/propSheetGroup/propSheets/" + ID_GROUP);
    public static final Pattern APPLICATION_PROCESS =
            Pattern.compile(APPLICATION_BASE + "/processes/" + ID_GROUP);
    public static final Pattern APPLICATION_TEMPLATE_PROCESS =
            Pattern.compile(APPLICATION_TEMPLATE_BASE + "/processes/" + ID_GROUP);
    public static final Pattern COMPONENT_PROCESS =
            Pattern.compile(COMPONENT_BASE + "/processes/" + ID_GROUP);
    public static final Pattern COMPONENT_TEMPLATE_PROCESS =
            Pattern.compile(COMPONENT_TEMPLATE_BASE + "/processes/" + ID_GROUP);
    public static final Pattern CONFIG_TEMPLATE =
            Pattern.compile(COMPONENT_BASE + "/configTemplates/(.+)");
    public static final Pattern ENVIRONMENT_APPROVAL_PROCESS =
            Pattern.compile(ENVIRONMENT_BASE + "/approvalProcess");
    public static final Pattern ENVIRONMENT_TEMPLATE_APPROVAL_PROCESS =
            Pattern.compile(ENVIRONMENT_TEMPLATE_BASE + "/approvalProcess");

    private static final Pattern APPLICATION_TEMPLATE_BASE_PATTERN =
            Pattern.compile(APPLICATION_TEMPLATE_BASE + "(.*)");
    private static final Pattern ENVIRONMENT_TEMPLATE_BASE_PATTERN =
            Pattern.compile(ENVIRONMENT_TEMPLATE_BASE + "(.*)");
    private static final Pattern AGENT_BASE_PATTERN = Pattern.compile("agents/" + ID_GROUP + "(.*)");

    /**
     * The component and environment ids of an environment's component property sheet path
     */
    public static class ComponentEnvironmentIDPair {
        private final UUID componentId;
        private final UUID environmentId;

        public ComponentEnvironmentIDPair(UUID componentId, UUID environmentId) {
            this.componentId = componentId;
            this.environmentId = environmentId;
        }

        public UUID getComponentId() {
            return componentId;
        }

        public UUID getEnvironmentId() {
            return environmentId;
        }
    }
    
    
    /**
     * @return The singleton instance of this helper
     */
    public static VCPathHelper getInstance() {
        return instance;
    }
    
    private VCPathHelper() {
        // use the instance
    }
    
    /**
     * Generates a base path for an application
     * @param application The application to generate a path for
     * @return The path for the application
     */
    public String getPathForApplication(Application application) {
        return "applications/" + application.getId();
    }
    
    /**
     * Gets a path for an application process
     * @param application The application the process belongs to
     * @param applicationProcessId The process ID
     * @return The path for the application process
     */
    public String getPathForApplicationProcess(Application application, UUID applicationProcessId) {
        return getPathForApplication(application) + "/processes/" + applicationProcessId;
    }
    
    /**
     * Gets a path for an application template process
     * @param appTemplate The application template the process belongs to
     * @param applicationProcessId The process ID
     * @return The path for the application template process
     */
    public String getPathForApplicationProcess(
            ApplicationTemplate appTemplate, UUID applicationProcessId) {
        // Unlike the application overload, the base path comes from the template itself rather
        // than being built here.
        return appTemplate.getPath() + "/processes/" + applicationProcessId;
    }
    
    /**
     * Gets a path for an environment
     * @param environment The environment to get the path for
     * @return The path for the environment
     */
    public String getPathForEnvironment(Environment environment) {
        Application application = environment.getApplication();
        // This layout must stay in step with ENVIRONMENT_BASE, because getEnvironmentForPath
        // parses the application and environment IDs back out of it.
        return getPathForApplication(application) + "/environments/" + environment.getId();
    }
    
    /**
     * Generates a path for environment component properties prop sheet
     * @param environment the environment
     * @param component the component
     * @return the path
     */
    public String getPathForEnvironmentComponentProperties(Environment environment, Component component) {
        // The result has the form ENV_COMP_PROP_SHEET_PATTERN expects, which getComponentForPath
        // reads the component ID from.
        return getPathForEnvironment(environment) + "/properties/" + component.getId();
    }
    
    /**
     * Generates a path for a component
     * @param component the component
     * @return the path
     */
    public String getPathForComponent(Component component) {
        return "components/" + component.getId();
    }
    
    /**
     * Generates a path for a component process
     * @param component the component
     * @param componentProcessId the component process id
     * @return the path
     */
    public String getPathForComponentProcess(Component component, UUID componentProcessId) {
        return getPathForComponent(component) + "/processes/" + componentProcessId;
    }
    
    /**
     * Generates a path for a component template process
     * @param componentTemplate the component template
     * @param componentProcessId the component process id
     * @return the path
     */
    public String getPathForComponentProcess(ComponentTemplate componentTemplate, UUID componentProcessId) {
        return getPathForComponentTemplate(componentTemplate) + "/processes/" + componentProcessId;
    }
    
    /**
     * Generates a path for a component template
     * @param componentTemplate the component template
     * @return the path
     */
    public String getPathForComponentTemplate(ComponentTemplate componentTemplate) {
        return "componentTemplates/" + componentTemplate.getId();
    }
    
    /**
     * Gets the path for a resource
     * @param resource The resource to get the path for
     * @return The path for the resource
     */
    public String getPathForResource(Resource resource) {
        return "resources/" + resource.getId();
    }
    
    /**
     * @param path The path to get the environment for
     * @return The environment mapped to the path, or null if no environment can be found for it
     */
    public Environment getEnvironmentForPath(String path) {
        // matches() must cover the whole path. "(.*)" lets any sub-path follow the environment ID,
        // including an empty one.
        Matcher matcher = ENVIRONMENT_BASE_PATTERN.matcher(path);
        Environment result = null;
        
        if (matcher.matches()) {
            // Group 1 holds the application ID, so the environment ID is group 2. UUID.fromString
            // throws IllegalArgumentException when the matched hex text is not a well-formed UUID.
            String environmentIdString = matcher.group(2);
            UUID environmentId = UUID.fromString(environmentIdString);
            result = EnvironmentFactory.getInstance().getEnvironmentForId(environmentId);
        }
        
        return result;
    }
    
    /**
     * @param path The path to get the component for
     * @return The component mapped to the path, or null if no component can be found for it
     */
    public Component getComponentForPath(String path) {
        // COMPONENT_BASE_PATTERN is tried first. It matches "components/<id>" followed by
        // anything, with the component ID in group 1.
        Matcher matcher = COMPONENT_BASE_PATTERN.matcher(path);
        // An environment component property path starts with "applications/", so
        // COMPONENT_BASE_PATTERN never matches it. This second matcher is the only way such a path
        // resolves to a component.
        Matcher envCompPropSheetMatcher = ENV_COMP_PROP_SHEET_PATTERN.matcher(path);
        Component result = null;
        
        if (matcher.matches()) {
            String componentIdString = matcher.group(1);
            UUID componentId = UUID.fromString(componentIdString);
            result = DeployConfigFactory.getInstance().getComponentForId(componentId);
        }
        else if (envCompPropSheetMatcher.matches()) {
            // Group 3 is the component ID, because groups 1 and 2 hold the application and
            // environment IDs. For "applications/a1/environments/e2/properties/c3", this reads
            // "c3".
            String componentIdString = envCompPropSheetMatcher.group(3);
            UUID componentId = UUID.fromString(componentIdString);
            result = DeployConfigFactory.getInstance().getComponentForId(componentId);
        }
        
        return result;
    }
    
    /**
     * @param path The path to get the component template for
     * @return The component template mapped to the path, or null if none can be found for it
     */
    public ComponentTemplate getComponentTemplateForPath(String path) {
        Matcher matcher = COMPONENT_TEMPLATE_BASE_PATTERN.matcher(path);
        ComponentTemplate result = null;
        
        if (matcher.matches()) {
            String componentTemplateIdString = matcher.group(1);
            UUID componentTemplateId = UUID.fromString(componentTemplateIdString);
            result = ComponentTemplateFactory.getInstance().getComponentTemplateForId(componentTemplateId);
        }
        
        return result;
    }
    
    /**
     * @param path The path to get the resource for
     * @return The resource mapped to the path, or null if no resource can be found for it
     */
    public Resource getResourceForPath(String path) {
        Matcher matcher = RESOURCE_BASE_PATTERN.matcher(path);
        Resource result = null;
        
        if (matcher.matches()) {
            String resourceIdString = matcher.group(1);
            UUID resourceId = UUID.fromString(resourceIdString);
            result = ResourceFactory.getInstance().getResourceForId(resourceId);
        }
        
        return result;
    }
    
    /**
     * @param path The path to get the application template for
     * @return The application template mapped to the path, or null if none can be found for it
     */
    public ApplicationTemplate getApplicationTemplateForPath(String path) {
        Matcher matcher = APPLICATION_TEMPLATE_BASE_PATTERN.matcher(path);
        ApplicationTemplate result = null;

        if (matcher.matches()) {
            UUID applicationTemplateId = UUID.fromString(matcher.group(1));
            result = ApplicationTemplateFactory.getInstance().getApplicationTemplateById(applicationTemplateId);
        }

        return result;
    }

    /**
     * @param path The path to get the environment template for
     * @return The environment template mapped to the path, or null if none can be found for it
     */
    public EnvironmentTemplate getEnvironmentTemplateForPath(String path) {
        // Group 1 holds the application template ID, so the environment template ID is group 2.
        Matcher matcher = ENVIRONMENT_TEMPLATE_BASE_PATTERN.matcher(path);
        EnvironmentTemplate result = null;

        if (matcher.matches()) {
            UUID environmentTemplateId = UUID.fromString(matcher.group(2));
            result = EnvironmentTemplateFactory.getInstance().getEnvironmentTemplateById(environmentTemplateId);
        }

        return result;
    }

    /**
     * @param path A component path or an environment's component property sheet path
     * @return The ID of the component the path belongs to, or null for any other path
     */
    public UUID getComponentIdForPath(String path) {
        Matcher matcher = COMPONENT_BASE_PATTERN.matcher(path);
        Matcher envCompPropSheetMatcher = ENV_COMP_PROP_SHEET_PATTERN.matcher(path);
        UUID result = null;

        if (matcher.matches()) {
            result = UUID.fromString(matcher.group(1));
        }
        else if (envCompPropSheetMatcher.matches()) {
            result = UUID.fromString(envCompPropSheetMatcher.group(3));
        }

        return result;
    }

    /**
     * @return true if the path is that of an environment's component property sheet
     */
    public boolean isComponentEnvironmentPropertiesPath(String path) {
        return ENV_COMP_PROP_SHEET_PATTERN.matcher(path).matches();
    }

    /**
     * @param path An environment's component property sheet path
     * @return Its component and environment IDs, or null if the path is not such a path
     */
    public ComponentEnvironmentIDPair getComponentEnvironmentIdPair(String path) {
        Matcher matcher = ENV_COMP_PROP_SHEET_PATTERN.matcher(path);
        ComponentEnvironmentIDPair result = null;

        if (matcher.matches()) {
            result = new ComponentEnvironmentIDPair(
                    UUID.fromString(matcher.group(3)), UUID.fromString(matcher.group(2)));
        }

        return result;
    }

    /**
     * @return The path of the environment property definitions of a component
     */
    public String getPathForComponentEnvironmentPropSheetDef(UUID componentId) {
        return "components/" + componentId + "/environmentPropSheetDef";
    }

    /**
     * @return The path of the environment property definitions of a component template
     */
    public String getPathForComponentTemplateEnvironmentPropSheetDef(UUID componentTemplateId) {
        return "componentTemplates/" + componentTemplateId + "/envPropSheetDef";
    }

    /**
     * @param persistent A versioned object
     * @return The secured object that owns the object's path, or null
     */
    public UDSecured getSecuredFromPersistentPath(Persistent persistent) {
        return getSecuredFromPersistentPath(persistent.getPersistenceData().getPath());
    }

    /**
     * @param path A versioned object's path
     * @return The secured object that owns the path: its environment, application, environment
     *         template, application template, component, component template, resource or agent;
     *         null for a path owned by none of them
     */
    public UDSecured getSecuredFromPersistentPath(String path) {
        UDSecured result = null;
        if (path == null) {
            return result;
        }

        Matcher applicationMatcher = APPLICATION_BASE_PATTERN.matcher(path);
        Matcher agentMatcher = AGENT_BASE_PATTERN.matcher(path);
        if (ENVIRONMENT_BASE_PATTERN.matcher(path).matches()) {
            result = getEnvironmentForPath(path);
        }
        else if (applicationMatcher.matches()) {
            result = FactoryLookup.getApplicationFactory().getApplicationForId(
                    UUID.fromString(applicationMatcher.group(1)));
        }
        else if (ENVIRONMENT_TEMPLATE_BASE_PATTERN.matcher(path).matches()) {
            result = getEnvironmentTemplateForPath(path);
        }
        else if (APPLICATION_TEMPLATE_BASE_PATTERN.matcher(path).matches()) {
            result = getApplicationTemplateForPath(path);
        }
        else if (COMPONENT_BASE_PATTERN.matcher(path).matches()) {
            result = getComponentForPath(path);
        }
        else if (COMPONENT_TEMPLATE_BASE_PATTERN.matcher(path).matches()) {
            result = getComponentTemplateForPath(path);
        }
        else if (RESOURCE_BASE_PATTERN.matcher(path).matches()) {
            result = getResourceForPath(path);
        }
        else if (agentMatcher.matches()) {
            result = AgentFactory.getInstance().getAgentForId(UUID.fromString(agentMatcher.group(1)));
        }

        return result;
    }

    /**
     * @param path The path to get a friendly name for
     * @return The "friendly" path representation (or null if no friendly path)
     */
    public List<String> getFriendlyPath(String path) {
        // hasFriendlyPath false forces a null return. reachedEnd records that a branch consumed
        // its final segment.
        List<String> result = new ArrayList<String>();
        boolean hasFriendlyPath = true;
        boolean reachedEnd = false;

        // The caller's user is swapped for the admin user while the path is restored and resolved,
        // and it is put back in the finally block. This also happens on the early null return, on
        // the reports exception and on any lookup failure.
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getAdminUser());
        
        try {
            Persistent persistent = VCUtil.getInstance().getSession()
                    .restore(new Handle(path, -1));
            // A path that restores to nothing is logged and gives null, which is the same result
            // as a path with no friendly form.
            if (persistent == null) {
                log.warn("Path " + path + " could not be resolved to a persistent.");
                return null;
            }
            
            // String.split drops trailing empty strings. The components, resources and agents
            // branches read pathParts[2] without a length check, so those paths need at least
            // three segments here.
            String[] pathParts = path.split("/");
            
            if (pathParts[0].equals("applications")) {
                Application application =
                        new ApplicationParam(pathParts[1]).getValue();
                result.add("Applications");
                result.add(application.getName());
    
                if (pathParts.length <= 2) {
                    hasFriendlyPath = false;
                }
                else if (pathParts[2].equals("environments")) {
                    Environment environment =
                            new EnvironmentParam(pathParts[3]).getValue();
                    result.add("Environments");
                    result.add(environment.getName());
                    
                    if (pathParts.length <= 4) {
                        hasFriendlyPath = false;
                    }
                    else if (pathParts[4].equals("approvalProcess")) {
                        result.add("Approval Process");
                        reachedEnd = true;
                    }
                    else if (pathParts[4].equals("properties")) {
                        Component component =
                                new ComponentParam(pathParts[5]).getValue();
                        result.add("Component Properties");
                        result.add(component.getName());
                        reachedEnd = true;
                    }
                    else if (pathParts[4].equals("propSheet")) {
                        result.add("Ad-Hoc Properties");
                        reachedEnd = true;
                    }
                    else if (pathParts[4].equals("templatePropSheet")) {
                        result.add("Template Properties");
                        reachedEnd = true;
                    }
                }
                else if (pathParts[2].equals("processes")) {
                    result.add("Processes");
                    
                    // The cast relies on a path under "processes" restoring to an
                    // ApplicationProcess. Any other type fails with ClassCastException.
                    ApplicationProcess applicationProcess = (ApplicationProcess) persistent;
                    result.add(applicationProcess.getName());
                    reachedEnd = true;
                }
                else if (pathParts[2].equals("propSheet")) {
                    result.add("Ad-Hoc Properties");
                    reachedEnd = true;
                }
                else if (pathParts[2].equals("templatePropSheet")) {
                    result.add("Template Properties");
                    reachedEnd = true;
                }
            }
            else if (pathParts[0].equals("components")) {
                Component component = new ComponentParam(pathParts[1]).getValue();
                result.add("Components");
                result.add(component.getName());
    
                if (pathParts[2].equals("configTemplates")) {
                    result.add("Configuration Templates");
                    
                    // A path under "configTemplates" must restore to a ConfigTemplate.
                    ConfigTemplate configTemplate = (ConfigTemplate) persistent;
                    result.add(configTemplate.getName());
                    reachedEnd = true;
                }
                else if (pathParts[2].equals("environmentPropSheetDef")) {
                    result.add("Environment Property Definitions");
                    reachedEnd = true;
                }
                else if (pathParts[2].equals("processes")) {
                    result.add("Processes");
                    
                    // The restored object must be a ComponentProcess for this cast to succeed.
                    ComponentProcess componentProcess = (ComponentProcess) persistent;
                    result.add(componentProcess.getName());
                    reachedEnd = true;
                }
                else if (pathParts[2].equals("propSheetGroup")) {
                    // "components/<id>/propSheetGroup" with nothing after it has no friendly form,
                    // so the method returns null rather than throwing.
                    if (pathParts.length > 3) {
                        result.add(this.getPropSheetName(persistent));
                        reachedEnd = true;
                    }
                    else {
                        hasFriendlyPath = false;
                    }
                }
                else if (pathParts[2].equals("versionPropSheetDef")) {
                    result.add("Version Property Definitions");
                    reachedEnd = true;
                }
                else if (pathParts[2].equals("versions")) {
                    // The version lookup may fail with any Throwable, or it may return null. In
                    // both cases the segment is shown as "Deleted Version" instead of aborting the
                    // whole path.
                    Version version = null;
                    
                    try {
                        version = new VersionParam(pathParts[3]).getValue();
                    }
                    catch (Throwable e) {
                        version = null;
                    }
                    
                    result.add("Versions");
                    
                    if (version != null) {
                        result.add(version.getName());
                    }
                    else {
                        result.add("Deleted Version");
                    }
                    
                    // pathParts[4] is read without a length check. A version path whose fifth
                    // segment is not "propSheetGroup" leaves reachedEnd false and ends in the
                    // exception below.
                    if (pathParts[4].equals("propSheetGroup")) {
                        if (pathParts.length > 5) {
                            String propSheetName = getPropSheetName(persistent);
                            // A property sheet with no name falls back to a fixed label, so the
                            // list never holds an empty segment.
                            if (StringUtils.isEmpty(propSheetName)) {
                                propSheetName = "Properties for Component";
                            }
                            result.add(propSheetName);
                            reachedEnd = true;
                        }
                        else {
                            hasFriendlyPath = false;
                        }
                    }
                }
            }
            else if (pathParts[0].equals("componentTemplates")) {
                // Templates are looked up by parsing the UUID directly. A malformed ID throws
                // IllegalArgumentException before any entry is added.
                UUID componentTemplateId = UUID.fromString(pathParts[1]);
                ComponentTemplate componentTemplate = ComponentTemplateFactory.getInstance()
                        .getComponentTemplateForId(componentTemplateId);
                result.add("Component Templates");
                result.add(componentTemplate.getName());
    
                // Unlike components, a bare template path is length-checked and yields null
                // instead of an index exception.
                if (pathParts.length > 2) {
                    if (pathParts[2].equals("envPropSheetDef")) {
                        result.add("Environment Property Definitions");
                        reachedEnd = true;
                    }
                    else if (pathParts[2].equals("processes")) {
                        result.add("Processes");
                        
                        ComponentProcess componentProcess = (ComponentProcess) persistent;
                        result.add(componentProcess.getName());
                        reachedEnd = true;
                    }
                    else if (pathParts[2].equals("propSheet")) {
                        result.add("Ad-Hoc Properties");
                        reachedEnd = true;
                    }
                    else if (pathParts[2].equals("propSheetDef")) {
                        result.add("Component Property Definitions");
                        reachedEnd = true;
                    }
                    else if (pathParts[2].equals("resPropSheetDef")) {
                        result.add("Resource Property Definitions");
                        reachedEnd = true;
                    }
                    else if (pathParts[2].equals("sourceConfig")) {
                        result.add("Source Configuration");
                        reachedEnd = true;
                    }
                }
                else {
                    hasFriendlyPath = false;
                }
            }
            else if (pathParts[0].equals("applicationTemplates")) {
                UUID appTemplateId = UUID.fromString(pathParts[1]);
                ApplicationTemplate appTemplate = ApplicationTemplateFactory.getInstance()
                        .getApplicationTemplateById(appTemplateId);
                result.add("Application Templates");
                result.add(appTemplate.getName());
    
                if (pathParts.length > 2) {
                    if (pathParts[2].equals("propSheetDef")) {
                        result.add("Application Property Definitions");
                        reachedEnd = true;
                    }
                    else if (pathParts[2].equals("environmentTemplates")) {
                        EnvironmentTemplate envTemplate =
                                new EnvironmentTemplateParam(pathParts[3]).getValue();
                        result.add("Environment Templates");
                        result.add(envTemplate.getName());
                        
                        // A bare environment template path yields null. A fifth segment other than
                        // approvalProcess or propSheetDef leaves reachedEnd false.
                        if (pathParts.length > 4) {
                            if (pathParts[4].equals("approvalProcess")) {
                                result.add("Approval Process");
                                reachedEnd = true;
                            }
                            else if (pathParts[4].equals("propSheetDef")) {
                                result.add("Environment Property Definitions");
                                reachedEnd = true;
                            }
                        }
                        else {
                            hasFriendlyPath = false;
                        }
                    }
                    else if (pathParts[2].equals("processes")) {
                        result.add("Processes");
                        
                        // The restored object must be an ApplicationProcess for this cast to
                        // succeed.
                        ApplicationProcess applicationProcess = (ApplicationProcess) persistent;
                        result.add(applicationProcess.getName());
                        reachedEnd = true;
                    }
                }
                else {
                    hasFriendlyPath = false;
                }
            }
            else if (pathParts[0].equals("reports")) {
                // Report paths are rejected outright. The finally block still restores the
                // caller's user.
                throw new UnsupportedOperationException("Cannot handle reports");
            }
            else if (pathParts[0].equals("resources")) {
                Resource resource = new ResourceParam(pathParts[1]).getValue();
                result.add("Resources");
                result.add(resource.getName());

                if (pathParts[2].equals("propSheetGroup")) {
                    if (pathParts.length > 3) {
                        if (pathParts[3].equals("propSheets")) {
                            result.add(this.getPropSheetName(persistent));
                        }
                        else if (pathParts[3].equals("propSheetDefs")) {
                            result.add(this.getPropSheetDefName(persistent));
                        }
                        // reachedEnd is set even when pathParts[3] is neither "propSheets" nor
                        // "propSheetDefs". Such a path returns only the resource entries.
                        reachedEnd = true;
                    }
                    else {
                        hasFriendlyPath = false;
                    }
                }
            }
            else if (pathParts[0].equals("agents")) {
                Agent agent = new AgentParam(pathParts[1]).getValue();
                result.add("Agents");
                result.add(agent.getName());
    
                if (pathParts[2].equals("propSheet")) {
                    result.add("PropSheet");
                    reachedEnd = true;
                }
                else {
                    // Any agent sub-path other than "propSheet" has no friendly form.
                    hasFriendlyPath = false; 
                }
            }
            else if (pathParts[0].equals("system")) {
                // A system path other than "system/properties" adds nothing, so the empty-list
                // check below throws.
                if (pathParts[1].equals("properties")) {
                    result.add("System Properties");
                    reachedEnd = true;
                }
            }
        } // try
        finally {
            UserLookup.setUser(user);
        }
        
        // A null result means the path has no friendly form. An empty list, or a branch that never
        // set reachedEnd, is treated as an error. For example,
        // "applications/A/environments/E/propSheet" gives [Applications, A's name, Environments,
        // E's name, Ad-Hoc Properties].
        if (!hasFriendlyPath) {
            result = null;
        }
        else {
            if (result.isEmpty()) {
                throw new RuntimeException("A path produced an empty segment list: " + path);
            }
            
            // For example, "applications/A/foo" adds two entries but matches no known sub-path, so
            // it throws here instead of returning a partial list.
            if (!reachedEnd) {
                throw new RuntimeException("A path did not reach a full friendly path: " 
                        + path + " (Had " + result + ")");
            }
        }
        
        return result;
    }
    
    /**
     * The caller must pass a PropSheet; any other type fails at the cast.
     */
    private String getPropSheetName(Persistent persistent) {
        PropSheet propSheet = (PropSheet) persistent;
        
        String result;
        // The sheet named "custom" is shown as ad-hoc properties. StringUtils.equals is null-safe,
        // so a null name passes through as null.
        if (StringUtils.equals(propSheet.getName(), "custom")) {
            result = "Ad-Hoc Properties";
        }
        else {
            result = propSheet.getName();
        }
        
        return result;
    }
    
    /**
     * The caller must pass a PropSheetDef; "custom" maps to the ad-hoc label in the same way as
     * getPropSheetName.
     */
    private String getPropSheetDefName(Persistent persistent) {
        PropSheetDef propSheetDef = (PropSheetDef) persistent;
        
        String result;
        if (StringUtils.equals(propSheetDef.getName(), "custom")) {
            result = "Ad-Hoc Property Definitions";
        }
        else {
            result = propSheetDef.getName();
        }
        
        return result;
    }
}
