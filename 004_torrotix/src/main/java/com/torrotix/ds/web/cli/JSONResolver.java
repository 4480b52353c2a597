/*
 * Turns references in a JSON request into domain entities: each getter reads one key, tries to
 * parse it as a UUID through attemptUUIDConversion, and looks the entity up by id when that works,
 * otherwise by name. Name lookups are often scoped to the application or component that the same
 * JSON names, so those getters call getApplication or getComponent again and resolve them afresh.
 * Every attempted lookup is passed to Validation.assertResolved. Nothing is cached between calls,
 * and a getter returns null when its key yields no string.
 */
package com.torrotix.ds.web.cli;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.VersionMapping;
import com.torrotix.ds.subsys.deploy.config.VersionMappingImpl;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.web.util.Validation;

import java.util.UUID;

import org.codehaus.jettison.json.JSONObject;

/**
 * This class looks through a JSONObject and resolves references to entities. The lookup is done on the best-guess
 * basis where it looks for UUID-like strings, then, lastly names.
 */
public class JSONResolver {
    /**
     * Holds every reference read by the getters; it is never modified.
     */
    private final JSONObject json;
    /**
     * These factories are fetched once in the constructor; the environment, component process,
     * status and version factories are fetched on each use through the private helpers.
     */
    private final ApplicationProcessFactory applicationProcessFactory;
    private final DeployConfigFactory deployConfigFactory;
    private final ResourceFactory resourceFactory;
    private final ComponentFactory componentFactory;
    private final SnapshotFactory snapshotFactory;
    private final ApplicationFactory applicationFactory;

    /**
     * @param json The JSONObject holding the entity references
     */
    public JSONResolver(JSONObject json) {
        this.json = json;
        this.applicationProcessFactory = FactoryLookup.getApplicationProcessFactory();
        this.deployConfigFactory = FactoryLookup.getDeployConfigFactory();
        this.resourceFactory = FactoryLookup.getResourceFactory();
        this.componentFactory = FactoryLookup.getComponentFactory();
        this.applicationFactory = FactoryLookup.getApplicationFactory();
        this.snapshotFactory = FactoryLookup.getSnapshotFactory();
    }

    /**
     * @return Application
     */
    public Application getApplication() {
        Application result = null;

        String applicationString = JSONUtilities.getStringFromJsonObject(this.json, "application");
        UUID applicationId = this.attemptUUIDConversion(applicationString);
        // A string that parses as a UUID is always looked up by id, so an application whose name
        // has UUID form cannot be reached by name.
        if (applicationId != null) {
            result = this.applicationFactory.getApplicationForId(applicationId);
            Validation.assertResolved(result, "application", applicationId);
        }
        else if (applicationString != null) {
            result = this.applicationFactory.getApplicationForName(applicationString);
            Validation.assertResolved(result, "application", applicationString);
        }
        return result;
    }


    public ResourceTemplate getResourceTemplate() {
        ResourceTemplate result = null;
        // The application is resolved and validated before the blueprint is read, even when the
        // blueprint is given as a UUID.
        Application application = this.getApplication();

        String blueprintString = JSONUtilities.getStringFromJsonObject(this.json, "blueprint");
        UUID blueprintId = this.attemptUUIDConversion(blueprintString);
        if (blueprintId != null) {
            result = FactoryLookup.getResourceTemplateFactory().getResourceTemplateForId(blueprintId);
            Validation.assertResolved(result, "blueprint", blueprintId);
        }
        else if (blueprintString != null && application != null) {
            result = application.getBlueprint(blueprintString);
            Validation.assertResolved(result, "blueprint", blueprintString);
        }
        return result;
    }

    public ApplicationProcess getApplicationProcess() {
        ApplicationProcess result = null;

        Application application = this.getApplication();
        // Without an application the process is not looked up at all, even when applicationProcess
        // holds a UUID.
        if (application != null) {
            String applicationProcessString = JSONUtilities.getStringFromJsonObject(this.json, "applicationProcess");
            UUID applicationProcessId = this.attemptUUIDConversion(applicationProcessString);
            if (applicationProcessId != null) {
                result = this.applicationProcessFactory.getApplicationProcessForId(applicationProcessId);
                Validation.assertResolved(result, "applicationProcess", applicationProcessId);
            }
            else if (applicationProcessString != null) {
                // Process names are unique only per application, so the lookup is scoped to it.
                result = this.applicationProcessFactory.getApplicationProcessForName(application, applicationProcessString);
                Validation.assertResolved(result, "applicationProcess", applicationProcessString);
            }
        }

        return result;
    }

    /**
     * @return Environment
     */
    public Environment getEnvironment() {
        Environment result = null;

        // The application is resolved first, but it is needed only for the name lookup below; a
        // UUID environment is found without it.
        Application application = this.getApplication();
        String environmentString = JSONUtilities.getStringFromJsonObject(this.json, "environment");
        UUID environmentId = this.attemptUUIDConversion(environmentString);
        if (environmentId != null) {
            result = this.getEnvironmentFactory().getEnvironmentForId(environmentId);
            Validation.assertResolved(result, "environment", environmentId);
        }
        else if (environmentString != null && application != null) {
            result = application.getEnvironment(environmentString);
            Validation.assertResolved(result, "environment", environmentString);
        }
        return result;
    }

    /**
     * @return Status
     */
    public Status getStatusForSnapshot() {
        Status result = null;

        String statusString = JSONUtilities.getStringFromJsonObject(this.json, "status");
        UUID statusID  = this.attemptUUIDConversion(statusString);
        if (statusID != null) {
            result = this.getStatusFactory().getStatus(statusID);
            Validation.assertResolved(result, "status", statusID);
        }
        else {
            result = this.getStatusFactory().getSnapshotStatus(statusString);
            Validation.assertResolved(result, "status", statusString);
        }
        return result;
    }

    /**
     * @return Snapshot
     */
    public Snapshot getSnapshot() {
        Snapshot result = null;

        Application application = this.getApplication();
        String snapshotString = JSONUtilities.getStringFromJsonObject(this.json, "snapshot");
        UUID snapshotId = this.attemptUUIDConversion(snapshotString);
        if (snapshotId != null) {
            result = this.snapshotFactory.getSnapshotForId(snapshotId);
            Validation.assertResolved(result, "snapshot", snapshotId);
        }
        else if (snapshotString != null && application != null) {
            result = application.getSnapshot(snapshotString);
            Validation.assertResolved(result, "snapshot", snapshotString);
        }
        return result;
    }

    /**
     * @return Component
     */
    public Component getComponent() {
        Component result = null;

        String componentString = JSONUtilities.getStringFromJsonObject(this.json, "component");
        UUID componentId = this.attemptUUIDConversion(componentString);
        if (componentId != null) {
            result = this.componentFactory.getComponentForId(componentId);
            Validation.assertResolved(result, "component", componentId);
        }
        else if (componentString != null) {
            result = this.componentFactory.getComponentForName(componentString);
            Validation.assertResolved(result, "component", componentString);
        }
        return result;
    }

    /**
     * @return Version
     */
    public Version getVersion() {
        Version result = null;

        String versionString = JSONUtilities.getStringFromJsonObject(this.json, "version");
        // The component string is read only to check that it is present; the component itself is
        // resolved again through getComponent.
        String componentString = JSONUtilities.getStringFromJsonObject(this.json, "component");
        UUID versionId = this.attemptUUIDConversion(versionString);
        if (versionId != null) {
            result = this.getVersionFactory().getVersionForId(versionId);
            Validation.assertResolved(result, "version", versionId);
        }
        else if (versionString != null && componentString != null) {
            Component component = this.getComponent();
            // This relies on getComponent returning non-null; the key is known to be present, so
            // an unresolved name has already gone to assertResolved.
            result = component.getVersion(versionString);
            Validation.assertResolved(result, "version", versionString);
        }
        return result;
    }

    /**
     * @return Version
     */
    public Version getLockedVersion() {
        Version result = null;

        String versionString = JSONUtilities.getStringFromJsonObject(this.json, "version");
        String componentString = JSONUtilities.getStringFromJsonObject(this.json, "component");
        UUID versionId = this.attemptUUIDConversion(versionString);
        if (versionId != null) {
            // Same resolution as getVersion, but both branches fetch the version through
            // lock-taking lookups.
            result = this.deployConfigFactory.getVersionForIdWithLock(versionId);
            Validation.assertResolved(result, "version", versionId);
        }
        else if (versionString != null && componentString != null) {
            Component component = this.getComponent();
            // Looks up through a fresh FactoryLookup call instead of the componentFactory field.
            result = FactoryLookup.getComponentFactory().getLockedVersionForComponentAndName(component, versionString);
            Validation.assertResolved(result, "version", versionString);
        }
        return result;
    }

    /**
     * @return ResourceRole
     */
    public ResourceRole getRole() {
        ResourceRole result = null;

        String roleString = JSONUtilities.getStringFromJsonObject(this.json, "role");
        UUID roleId = this.attemptUUIDConversion(roleString);
        if (roleId != null) {
            result = this.resourceFactory.getResourceRoleForId(roleId);

            // A role with a non-zero ghosted date is treated as absent and returns null before
            // validation, so a ghosted id never reaches assertResolved.
            if (result != null && result.getGhostedDate() != 0) {
                return null;
            }

            Validation.assertResolved(result, "role", roleId);
        }
        else if (roleString != null) {
            // The name lookup applies no ghosted-date check here.
            result = this.resourceFactory.getResourceRoleForName(roleString, false);
            Validation.assertResolved(result, "role", roleString);
        }
        return result;
    }

    /**
     * @return VersionMapping
     */
    public VersionMapping getVersionMapping() {
        Version version = this.getVersion();
        // Unlike the plain getters, a missing version is passed to Validation.require before the
        // mapping is built.
        Validation.require(version, "version");
        return new VersionMappingImpl(version);
    }

    /**
     * @return ComponentProcess
     */
    public ComponentProcess getComponentProcess() {
        ComponentProcess result = null;

        Component component = this.getComponent();
        // As with application processes, nothing is looked up without a component, even for a UUID
        // reference.
        if (component != null) {
            String componentProcessString = JSONUtilities.getStringFromJsonObject(this.json, "componentProcess");
            UUID componentProcessId = this.attemptUUIDConversion(componentProcessString);
            if (componentProcessId != null) {
                result = this.getComponentProcessFactory().getComponentProcessForId(componentProcessId);
                Validation.assertResolved(result, "componentProcess", componentProcessId);
            }
            else if (componentProcessString != null) {
                // Process names are scoped to the resolved component.
                result = this.getComponentProcessFactory().getComponentProcessForName(
                        component, componentProcessString);
                Validation.assertResolved(result, "componentProcess", componentProcessString);
            }
        }
        return result;
    }

    /**
     * Returns null for a null string or for any string UUID.fromString rejects; for example
     * "my-app" gives null and falls through to the name lookup, while a canonical 8-4-4-4-12 hex
     * string parses to an id.
     */
    private UUID attemptUUIDConversion(String string) {
        UUID result = null;
        if (string != null) {
            try {
                result = UUID.fromString(string);
            }
            catch (IllegalArgumentException e) {
                // Nothing to do here, just continuing with the other lookup method
            }
        }
        return result;
    }

    /**
     * This and the helpers below fetch their factory on every call rather than holding it in a
     * field.
     */
    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }

    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }
}
