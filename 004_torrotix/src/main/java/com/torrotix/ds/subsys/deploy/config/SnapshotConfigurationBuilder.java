/*
 * Builds the JSON listing for one node of a snapshot's configuration tree: the child folder
 * entries first, then the version-controlled persistents stored at that path.
 * getSnapshotConfigurationForPath picks a folder generator by the path's prefix.
 * getPersistentsForPath then restores the persistents through the VCUtil session and serialises
 * each one with commit data and the snapshot's lock state. Each folder entry carries a display
 * name and a treePath that can be passed back in to descend one level. The snapshot and its
 * application are fixed at construction, and VCPathHelper converts between domain objects and tree
 * paths.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Persistent;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.web.rest.vc.CommitResource;
import com.torrotix.ds.web.rest.vc.PersistentResource;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class SnapshotConfigurationBuilder {
    private static final Logger log = Logger.getLogger(SnapshotConfigurationBuilder.class);
    /**
     * This is the JSON key that holds the path a folder entry opens. It is visible within the
     * package.
     */
    static final String TREE_PATH = "treePath";
    private static String SYS_PATH = "system";
    private static String APP_PATH = "applications";
    private static String COMP_PATH = "components";
    private static String COMP_TEMPLATE_PATH = "componentTemplates";
    private static String RES_PATH = "resources";
    private static String ENV_PATH = "environments";
    /**
     * APP_PROC_PATH and COMP_PROC_PATH are both "processes". They differ only in the application
     * or component path they are appended to.
     */
    private static String APP_PROC_PATH = "processes";
    private static String COMP_PROC_PATH = "processes";
    private static String COMP_PROP_PATH = "properties";
    private static String VER_PATH = "versions";
    static final String CONF_FILE_TEMPLATES_PATH = "configTemplates";
    /**
     * The application is read from the snapshot once, in the constructor. Every folder listing
     * describes that single application.
     */
    private Snapshot snapshot = null;
    private Application application = null;
    private VCPathHelper pathHelper;

    public SnapshotConfigurationBuilder(Snapshot snapshot) {
        // This constructor uses the shared VCPathHelper instance.
        this(snapshot, VCPathHelper.getInstance());
    }

    /**
     * This constructor lets the caller supply the path helper used for every path-to-object
     * lookup.
     */
    public SnapshotConfigurationBuilder(Snapshot snapshot, VCPathHelper pathHelper) {
        this.snapshot = snapshot;
        this.application = snapshot.getApplication();
        this.pathHelper = pathHelper;
    }

    public JSONArray getSnapshotConfigurationForPath(String path) throws Exception {
        JSONArray result = new JSONArray();

        if (path == null) {
            throw new IllegalArgumentException("path must be provided to build snapshot configuration");
        }
        // The prefix tests run in order. "componentTemplates" does not start with "components",
        // because its tenth character is T rather than s, so template paths skip the components
        // branch and reach the no-folder branch.
        if (path.startsWith(SnapshotConfigurationBuilder.APP_PATH)) {
            result = getApplicationPathFolders(path);
        } else if (path.startsWith(SnapshotConfigurationBuilder.COMP_PATH)) {
            result = getComponentPathFolders(path);
        } else if (path.startsWith(SnapshotConfigurationBuilder.RES_PATH)) {
            result = getResourcePathFolders(path);
        } else if (path.equals(SnapshotConfigurationBuilder.SYS_PATH)
                || path.startsWith(SnapshotConfigurationBuilder.COMP_TEMPLATE_PATH)) {
            // Add nothing to result
        } else {
            // Any path that no branch above recognises, including an empty string, gets the four
            // top-level folders.
            result = generateTopLevelFolders();
        }

        // Persistents are appended after the folders, so folders always come first in the returned
        // array.
        List<JSONObject> persistents = getPersistentsForPath(path);
        for (JSONObject persistentJson : persistents) {
            result.put(persistentJson);
        }

        return result;
    }

    /**
     * The folders are emitted in the order Applications, Resources, Components, System.
     */
    private JSONArray generateTopLevelFolders() throws JSONException {
        JSONArray result = new JSONArray();

        // Add the applications folder
        JSONObject applications = new JSONObject();
        applications.put(SnapshotConfigurationBuilder.TREE_PATH, SnapshotConfigurationBuilder.APP_PATH);
        applications.put("name", "Applications");
        result.put(applications);

        // Add the resources folder
        JSONObject resources = new JSONObject();
        resources.put(SnapshotConfigurationBuilder.TREE_PATH, SnapshotConfigurationBuilder.RES_PATH);
        resources.put("name", "Resources");
        result.put(resources);

        // Add the components folder
        JSONObject components = new JSONObject();
        components.put(SnapshotConfigurationBuilder.TREE_PATH, SnapshotConfigurationBuilder.COMP_PATH);
        components.put("name", "Components");
        result.put(components);

        // Add the system folder
        JSONObject system = new JSONObject();
        system.put(SnapshotConfigurationBuilder.TREE_PATH, SnapshotConfigurationBuilder.SYS_PATH);
        system.put("name", "System");
        result.put(system);

        return result;
    }

    private List<JSONObject> getPersistentsForPath(String path) throws Exception {
        List<JSONObject> result = new ArrayList<JSONObject>();
        List<Persistent> persistents = VCUtil.getInstance().getSession().restoreAllInPath(Persistent.class, path);
        for (Persistent persistent : persistents) {
            // The try wraps the whole group loop. If a SecurityException is thrown partway through
            // a group, the sheets already added stay in the result, and the rest of that group and
            // the group itself are skipped with only a debug log.
            try {
                // If this is a prop sheet group, use all prop sheets in that
                // group instead of the group itself.
                if (persistent instanceof PropSheetGroup) {
                    PropSheetGroup propSheetGroup = (PropSheetGroup) persistent;
                    // A group is never listed itself. Each of its sheets is listed instead, named
                    // from the requested path.
                    for (PropSheet propSheet : propSheetGroup.getPropSheetSet()) {
                        JSONObject json = getPersistentDataForSnapshotTree(propSheet);
                        json.put("name", getPropSheetName(propSheet, path));
                        result.add(json);
                    }
                } else if (persistent instanceof PropSheetDef) {
                    // Do nothing
                } else {
                    // Approval processes get a fixed display name in place of whatever toJSON
                    // wrote under "name".
                    JSONObject json = getPersistentDataForSnapshotTree(persistent);
                    if (persistent instanceof ApprovalProcess) {
                        json.put("name", "Approval Process");
                    }
                    if (persistent instanceof PropSheet) {
                        json.put("name", getPropSheetName(persistent, path));
                    }
                    result.add(json);
                }
            } catch (SecurityException e) {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("User does not have access to persistent '%s'",
                            persistent.getPersistenceData().getPath()), e);
                }
            }
        }
        return result;
    }

    private String getPropSheetName(Persistent persistent, String path) {
        PropSheet propSheet = (PropSheet) persistent;
        String result = null;
        String[] pathParts = path.split("/");
        // For example, "components/C/versions/V" splits into [components, C, versions, V].
        // pathParts[2] is versions, so the sheet is named "Properties for Component".
        if ((pathParts.length > 2) && pathParts[2].equals(SnapshotConfigurationBuilder.VER_PATH)) {
            result = "Properties for Component";
        } else if ((pathParts.length > 4) && pathParts[2].equals(SnapshotConfigurationBuilder.ENV_PATH)
                && pathParts[4].equals(SnapshotConfigurationBuilder.COMP_PROP_PATH)) {
            // For a requested path like "applications/A/environments/E/properties", pathParts[2]
            // is environments and pathParts[4] is properties. The name then comes from the
            // component resolved from the sheet's own stored path, not from the requested path.
            Component component = pathHelper.getComponentForPath(persistent.getPersistenceData().getPath());
            result = component.getName();
        } else if (StringUtils.equals(propSheet.getName(), "custom")
                || StringUtils.isEmpty(propSheet.getName())) {
            // A null or empty sheet name is treated the same as "custom".
            result = "Ad-Hoc Properties";
        } else if (StringUtils.equals(propSheet.getName(), "system")) {
            result = "System Properties";
        } else {
            result = propSheet.getName();
        }
        return result;
    }

    /**
     * The caller has already checked that the path starts with "applications".
     */
    private JSONArray getApplicationPathFolders(String path) throws Exception {
        JSONArray result = new JSONArray();
        // The top-level applications folder lists only the snapshot's own application.
        if (path.equals(SnapshotConfigurationBuilder.APP_PATH)) {
            // Add the application folder
            JSONObject applicationJson = new JSONObject();
            applicationJson.put("name", application.getName());
            applicationJson.put(SnapshotConfigurationBuilder.TREE_PATH, pathHelper
                    .getPathForApplication(application));
            result.put(applicationJson);
        } else {
            String applicationPath = pathHelper.getPathForApplication(application);
            if (path.equals(applicationPath)) {
                JSONObject environments = new JSONObject();
                environments.put(SnapshotConfigurationBuilder.TREE_PATH, applicationPath + "/"
                        + SnapshotConfigurationBuilder.ENV_PATH);
                environments.put("name", "Environments");
                result.put(environments);

                JSONObject processes = new JSONObject();
                processes.put(SnapshotConfigurationBuilder.TREE_PATH, applicationPath + "/"
                        + SnapshotConfigurationBuilder.APP_PROC_PATH);
                processes.put("name", "Processes");
                result.put(processes);
            } else if (path.equals(applicationPath + "/" + SnapshotConfigurationBuilder.ENV_PATH)) {
                // Add an environment whose name is the name of the environment
                for (Environment env : application.getActiveEnvironmentList()) {
                    JSONObject json = new JSONObject();
                    json.put("name", env.getName());
                    json.put(SnapshotConfigurationBuilder.TREE_PATH, pathHelper.getPathForEnvironment(env));
                    result.put(json);
                }
            } else if (!path.contains(SnapshotConfigurationBuilder.COMP_PROP_PATH)) {
                // Any other application path whose text does not contain "properties" anywhere is
                // tried as an environment path. If it resolves, a single Component Properties
                // folder is added. Otherwise the result stays empty, and the listing holds
                // persistents only.
                Environment environment = pathHelper.getEnvironmentForPath(path);
                if (environment != null) {
                    JSONObject compProps = new JSONObject();
                    compProps.put("name", "Component Properties");
                    compProps.put(SnapshotConfigurationBuilder.TREE_PATH,
                            pathHelper.getPathForEnvironment(environment) + "/"
                                    + SnapshotConfigurationBuilder.COMP_PROP_PATH);
                    result.put(compProps);
                }
            }
        }
        return result;
    }

    /**
     * Only the exact "resources" path produces folders. Deeper resource paths list persistents
     * only.
     */
    private JSONArray getResourcePathFolders(String path) throws JSONException {
        JSONArray result = new JSONArray();
        if (path.equals(SnapshotConfigurationBuilder.RES_PATH)) {
            List<Component> components = application.getComponentList();
            // This loop walks every environment from getEnvironmentList, not the active list used
            // for environment folders, together with the resources each environment returns for
            // the application's components.
            for (Environment environment : application.getEnvironmentList()) {
                for (Resource resource : environment.getResourcesForComponents(components)) {
                    JSONObject json = new JSONObject();
                    json.put("name", resource.getName());
                    json.put(SnapshotConfigurationBuilder.TREE_PATH, pathHelper.getPathForResource(resource));
                    result.put(json);
                }
            }
        }
        return result;
    }

    private JSONArray getComponentPathFolders(String path) throws Exception {
        JSONArray result = new JSONArray();
        // The exact "components" path lists every component of the application.
        if (path.equals(SnapshotConfigurationBuilder.COMP_PATH)) {
            // Add components
            for (Component comp : application.getComponentList()) {
                JSONObject json = new JSONObject();
                json.put("name", comp.getName());
                json.put(SnapshotConfigurationBuilder.TREE_PATH, pathHelper.getPathForComponent(comp));
                result.put(json);
            }
        } else {
            // Any deeper components path is expected to resolve to a component, because its
            // template and path are read straight away.
            Component component = pathHelper.getComponentForPath(path);
            String componentPath = pathHelper.getPathForComponent(component);
            ComponentTemplate template = component.getComponentTemplate();

            // At a component's own path, four folders are added, or three when it has no template.
            if (path.equals(componentPath)) {
                JSONObject componentProcessJson = new JSONObject();
                componentProcessJson.put("name", "Component Processes");
                componentProcessJson.put(SnapshotConfigurationBuilder.TREE_PATH, componentPath + "/"
                        + SnapshotConfigurationBuilder.COMP_PROC_PATH);
                result.put(componentProcessJson);
                
                // This folder opens under the template's own path, not under the component's path.
                if (template != null) {
                    JSONObject componentTemplateJSON = new JSONObject();
                    String componentTemplatePath = pathHelper.getPathForComponentTemplate(template);
                    componentTemplateJSON.put("name", "Component Template Processes");
                    componentTemplateJSON.put(SnapshotConfigurationBuilder.TREE_PATH, componentTemplatePath + "/"
                            + SnapshotConfigurationBuilder.COMP_PROC_PATH);
                    result.put(componentTemplateJSON);
                }

                JSONObject versionJson = new JSONObject();
                versionJson.put("name", "Versions");
                versionJson.put(SnapshotConfigurationBuilder.TREE_PATH, componentPath + "/"
                        + SnapshotConfigurationBuilder.VER_PATH);
                result.put(versionJson);

                JSONObject configTemplates = new JSONObject();
                configTemplates.put("name", "Configuration File Templates");
                configTemplates.put(SnapshotConfigurationBuilder.TREE_PATH, componentPath + "/"
                        + SnapshotConfigurationBuilder.CONF_FILE_TEMPLATES_PATH);
                result.put(configTemplates);
            }

            // At the versions folder, each version becomes an entry whose path ends with the
            // version's id.
            if (path.equals(componentPath + "/" + SnapshotConfigurationBuilder.VER_PATH)) {

                for (Version version : component.getVersionList()) {
                    JSONObject json = new JSONObject();
                    json.put("name", version.getName());
                    json.put(SnapshotConfigurationBuilder.TREE_PATH, componentPath + "/"
                            + SnapshotConfigurationBuilder.VER_PATH + "/" + version.getId().toString());
                    result.put(json);
                }
            }
        }
        return result;

    }

    /**
     * This method adds the snapshot's lock state to the tree JSON.
     */
    private JSONObject getPersistentDataForSnapshotTree(Persistent persistent) throws Exception {
        JSONObject result;
        result = getPersistentDataForTree(persistent);

        // put information about whether the snapshot locks the persistent
        // and, if so, at which version
        Integer vers = snapshot.getConfigurationVersionForPath(persistent.getPersistenceData()
                .getPath());
        // A value of -1 means the snapshot pins no version for this persistent's path.
        if (-1 == vers) {
            result.put("locked", false);
        }
        else {
            // A locked entry reports the pinned version. Its commit object, set by
            // getPersistentDataForTree, is overwritten with an empty string.
            result.put("locked", true);
            result.put("version", vers);
            // The commit is left empty here
            result.put("commit", "");
        }
        return result;
    }

    private JSONObject getPersistentDataForTree(Persistent persistent) throws Exception {
        JSONObject persistentJson;

        // prop sheets need value information
        if (persistent instanceof PropSheet) {
            persistentJson = PersistentResource.getInstance().toJSON(persistent, JSONOutputType.ALL);
        }
        else {
            persistentJson = PersistentResource.getInstance().toJSON(persistent);
        }
        // get information about the commit
        long commitNumber = persistent.getPersistenceData().getCommit();

        // The commit is looked up by the number stored on the persistent's data. This costs one
        // session lookup per listed persistent.
        Commit commit = VCUtil.getInstance().getSession().getCommit(commitNumber);

        JSONObject commitJson = CommitResource.getInstance().toJSON(commit);
        persistentJson.put("commit", commitJson);
        return persistentJson;
    }
}
