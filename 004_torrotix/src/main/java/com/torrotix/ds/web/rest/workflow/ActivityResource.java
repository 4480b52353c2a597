/*
 * Converts workflow activities to and from JSON by handing each activity to a resource object
 * built for its type. One shared instance registers every known activity class with its resource
 * when it is constructed. It indexes the resources in two ways: by activity class, used when
 * writing JSON, and by the resource's simple type string, used when reading the JSON "type" field.
 * toJSON merges the type-specific fields with common id and name fields, a recursively built
 * "children" array and an optional precondition script. The fromJSON and import paths read "type"
 * and pass the whole object to the matching resource.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.ParallelActivity;
import com.torrotix.air.workflow.SequenceActivity;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.pattern.activity.PatternDeploymentActivity;
import com.torrotix.ds.pattern.activity.PatternDeploymentActivityResource;
import com.torrotix.ds.pattern.activity.PatternStackExecutionActivity;
import com.torrotix.ds.pattern.activity.PatternStackExecutionActivityResource;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.workflow.activity.AcquireLockActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.AddDesiredInventoryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.AddDesiredSnapshotInventoryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.AddResourceInventoryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.AllVersionsIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ChangedResourceIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ComponentEnvironmentIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ConfigurationDiffActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.EachAgentIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.EachTagIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.InventoryVersionDiffActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.MultiComponentEnvironmentIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.OperationalProcessFilterActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ReleaseLockActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RemoveDesiredInventoryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RemoveDesiredSnapshotInventoryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RemoveResourceInventoryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.ResourceDiscoveryActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.TouchedResourceIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.UninstallAllVersionsIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.UninstallVersionDiffActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.FinishActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.JoinActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.NoteActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.SetStatusActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.SwitchActivity;
import com.torrotix.ds.subsys.deploy.workflow.precondition.WithPrecondition;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.ds.subsys.task.domain.activity.ApplicationApprovalTaskActivity;
import com.torrotix.ds.subsys.task.domain.activity.ApplicationManualTaskActivity;
import com.torrotix.ds.subsys.task.domain.activity.ComponentApprovalIteratorActivity;
import com.torrotix.ds.subsys.task.domain.activity.ComponentApprovalTaskActivity;
import com.torrotix.ds.subsys.task.domain.activity.ComponentManualTaskActivity;
import com.torrotix.ds.subsys.task.domain.activity.EnvironmentApprovalTaskActivity;
import com.torrotix.ds.subsys.task.domain.activity.ManualTaskActivity;
import com.torrotix.security.SecurityUser;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

@SuppressWarnings("javadoc")
public class ActivityResource {

    /**
     * Created on the first getInstance call and reused afterwards; the constructor fills both
     * registries, so every caller sees the same mappings.
     */
    private static ActivityResource instance;

    /**
     * The first call builds the instance and later calls return that same object, so registrations
     * added later through registerClassResource stay visible to all callers.
     */
    public static ActivityResource getInstance() {
        if (instance == null) {
            instance = new ActivityResource();
        }
        return instance;
    }

    /**
     * Keyed by exact activity class; toJSON looks up activity.getClass() here, so a subclass of a
     * registered class finds no entry.
     */
    private Map<Class<?>, AbstractActivityResource<? extends Activity>> resourceRegistry = 
            new HashMap<Class<?>, AbstractActivityResource<? extends Activity>>();
    /**
     * Keyed by the resource's getSimpleType string, which is the value written to and read from
     * the JSON "type" field, e.g. "addDesiredInventory".
     */
    private Map<String, AbstractActivityResource<? extends Activity>> typeNameRegistry = 
            new HashMap<String, AbstractActivityResource<? extends Activity>>();
    
    /**
     * C'tor
     */
    private ActivityResource() {
        // Registration runs inside the private constructor, so both registries are filled before
        // getInstance hands out the object.
        initializeClassMap();
    }
    
    /**
     * Pairs each activity class with the resource that serializes it. A type left out of this list
     * gets only the common fields from toJSON, and reading JSON of that type fails in
     * getResourceForActivityJson.
     */
    private void initializeClassMap() {
        registerClassResource(AcquireLockActivity.class, AcquireLockActivityResource.getInstance());
        registerClassResource(AddDesiredInventoryActivity.class, AddDesiredInventoryActivityResource.getInstance());
        registerClassResource(AddDesiredSnapshotInventoryActivity.class, AddDesiredSnapshotInventoryActivityResource.getInstance());
        registerClassResource(AddResourceInventoryActivity.class, AddResourceInventoryActivityResource.getInstance());
        registerClassResource(AllVersionsIteratorActivity.class, AllVersionsIteratorActivityResource.getInstance());
        registerClassResource(ApplicationApprovalTaskActivity.class, ApplicationApprovalTaskActivityResource.getInstance());
        registerClassResource(ApplicationManualTaskActivity.class, ApplicationManualTaskActivityResource.getInstance());
        registerClassResource(ChangedResourceIteratorActivity.class, ChangedResourceIteratorActivityResource.getInstance());
        registerClassResource(ComponentApprovalIteratorActivity.class, ComponentApprovalIteratorActivityResource.getInstance());
        registerClassResource(ComponentApprovalTaskActivity.class, ComponentApprovalTaskActivityResource.getInstance());
        registerClassResource(ComponentEnvironmentIteratorActivity.class, ComponentEnvironmentIteratorActivityResource.getInstance());
        registerClassResource(MultiComponentEnvironmentIteratorActivity.class, MultiComponentEnvironmentIteratorActivityResource.getInstance());
        registerClassResource(OperationalProcessFilterActivity.class, OperationalProcessFilterActivityResource.getInstance());
        registerClassResource(ComponentManualTaskActivity.class, ComponentManualTaskActivityResource.getInstance());
        registerClassResource(ConfigurationDiffActivity.class, ConfigurationDiffActivityResource.getInstance());
        registerClassResource(EachAgentIteratorActivity.class, EachAgentIteratorActivityResource.getInstance());
        registerClassResource(EachTagIteratorActivity.class, EachTagIteratorActivityResource.getInstance());
        registerClassResource(EnvironmentApprovalTaskActivity.class, EnvironmentApprovalTaskActivityResource.getInstance());
        registerClassResource(FinishActivity.class, FinishActivityResource.getInstance());
        registerClassResource(GraphActivity.class, GraphActivityResource.getInstance());
        registerClassResource(InventoryVersionDiffActivity.class, InventoryVersionDiffActivityResource.getInstance());
        registerClassResource(JoinActivity.class, JoinActivityResource.getInstance());
        registerClassResource(ManualTaskActivity.class, ManualTaskActivityResource.getInstance());
        registerClassResource(ParallelActivity.class, ParallelActivityResource.getInstance());
        registerClassResource(PluginCommandActivity.class, PluginCommandActivityResource.getInstance());
        registerClassResource(ReleaseLockActivity.class, ReleaseLockActivityResource.getInstance());
        registerClassResource(RemoveDesiredInventoryActivity.class, RemoveDesiredInventoryActivityResource.getInstance());
        registerClassResource(RemoveDesiredSnapshotInventoryActivity.class, RemoveDesiredSnapshotInventoryActivityResource.getInstance());
        registerClassResource(RemoveResourceInventoryActivity.class, RemoveResourceInventoryActivityResource.getInstance());
        registerClassResource(RunComponentProcessActivity.class, RunComponentProcessActivityResource.getInstance());
        registerClassResource(RunProcessActivity.class, RunProcessActivityResource.getInstance());
        registerClassResource(SequenceActivity.class, SequenceActivityResource.getInstance());
        registerClassResource(SetStatusActivity.class, SetStatusActivityResource.getInstance());
        registerClassResource(SwitchActivity.class, SwitchActivityResource.getInstance());
        registerClassResource(UninstallAllVersionsIteratorActivity.class, UninstallAllVersionsIteratorActivityResource.getInstance());
        registerClassResource(UninstallVersionDiffActivity.class, UninstallVersionDiffActivityResource.getInstance());
        registerClassResource(NoteActivity.class, NoteActivityResource.getInstance());
        registerClassResource(TouchedResourceIteratorActivity.class, TouchedResourceIteratorActivityResource.getInstance());
        registerClassResource(ResourceDiscoveryActivity.class, ResourceDiscoveryActivityResource.getInstance());
        registerClassResource(PatternStackExecutionActivity.class, PatternStackExecutionActivityResource.getInstance());
        registerClassResource(PatternDeploymentActivity.class, PatternDeploymentActivityResource.getInstance());
    }

    /**
     * Writes both registries. Because HashMap.put overwrites, a repeated class, or a second
     * resource with the same simple type, replaces the earlier entry.
     */
    public void registerClassResource(Class<? extends Activity> activityClass, 
                                      AbstractActivityResource<? extends Activity> resource) {
        this.resourceRegistry.put(activityClass, resource);
        this.typeNameRegistry.put(resource.getSimpleType(), resource);
    }


    /**
     * Scans every registered class and compares fully qualified names; StringUtils.equals is
     * null-safe, so a null or unknown name yields null rather than an exception.
     */
    public AbstractActivityResource<?> getResourceForClassName(String classname) {
        AbstractActivityResource<?> result = null;
        for (Class<?> clazz : this.resourceRegistry.keySet()) {
            if (StringUtils.equals(classname, clazz.getName())) {
                result = this.resourceRegistry.get(clazz);
            }
        }
        return result;
    }
    

    /**
     * Starts from the resource's own JSON, then adds the common fields. With export true the id is
     * left out and a null name becomes an empty string; the non-export form carries the id and the
     * raw name.
     */
    public JSONObject toJSON(Activity activity, boolean export) throws Exception {
        JSONObject result = new JSONObject();

        // Check for a custom resource and custom behavior
        AbstractActivityResource<?> resource = this.resourceRegistry.get(activity.getClass());
        
        // An unregistered class skips this block, so the result has no "type" key and cannot be
        // read back through fromJSON.
        if (resource != null) {
            
            // Use the custom behavior based on the resource
            if (export) {
                // The EXPORT output type selects the resource's export form; for example,
                // AddDesiredInventoryActivityResource then writes the component name instead of
                // its id.
                result = ((AbstractResource) resource).toJSON(activity, JSONOutputType.EXPORT);
            }
            else {
                result = ((AbstractResource) resource).toJSON(activity);
            }
            
            // Put after the resource's fields, so it replaces any "type" the resource may have
            // written itself.
            result.put("type", resource.getSimpleType());
        }

        // Default for all Activities
        if (export) {
            result.put("name", StringUtils.trimToEmpty(activity.getName()));
        }
        else {
            result.put("id", activity.getId());
            result.put("name", activity.getName());
        }

        // Recurses through getChildrenJSON, so nested activities are written with the same export
        // flag as their parent.
        result.put("children", getChildrenJSON(activity, export));
        
        // check for a precondition script
        if (activity instanceof WithPrecondition) {
            // Only activities implementing WithPrecondition get this key, and the script is stored
            // exactly as returned.
            String precondition = ((WithPrecondition) activity).getPreconditionScript();
            result.put("preconditionScript", precondition);
        }
        
        return result;
    }

    /**
     * Non-export form, which includes ids.
     */
    public JSONObject toJSON(Activity activity) throws Exception {
        return toJSON(activity, false);
    }

    /**
     * There is no null check here: a missing or unknown "type" throws from
     * getResourceForActivityJson before any resource is called.
     */
    public Activity fromJSON(JSONObject activityJsonObject, ActivityGraph existingActivityGraph) throws Exception {
        AbstractActivityResource<?> resource = getResourceForActivityJson(activityJsonObject);
        return resource.fromJSON(activityJsonObject, existingActivityGraph);
    }
    
    /**
     * Unlike the two-argument overload, a null object returns null instead of failing.
     */
    public Activity fromJSON(JSONObject activityJsonObject) throws Exception {
        Activity result = null;
        
        if (activityJsonObject != null) {
            AbstractActivityResource<?> resource = getResourceForActivityJson(activityJsonObject);
            result = resource.fromJSON(activityJsonObject);
        }
        
        return result;
    }

    /**
     * Uses the same type dispatch as fromJSON but delegates to the resource's importFromJSON.
     */
    public Activity importFromJSON(JSONObject activityJson) throws Exception {
        AbstractActivityResource<?> resource = getResourceForActivityJson(activityJson);
        return resource.importFromJSON(activityJson);
    }
    
    private JSONArray getChildrenJSON(Activity activity, boolean export) throws Exception {
        // Check for children
        JSONArray childActivityJsonArray = new JSONArray();
        
        // Load the child activities with server credentials.
        SecurityUser currentUser = UserLookup.getUser();
        // The previous user is saved first so that the finally block can restore it even when a
        // child's serialization throws. In nested calls the saved user is already the system user,
        // so only the outermost call restores the original caller.
        try {
            UserLookup.setUser(UserLookup.getSystemUser());

            for (Activity childActivity : activity.getChildren()) {
                // Null entries in the children list are skipped rather than written as JSON nulls.
                if (childActivity != null) {
                    childActivityJsonArray.put(this.toJSON(childActivity, export));
                }
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        
        return childActivityJsonArray;
    }
    
    /**
     * Resolves the "type" string against typeNameRegistry. A missing type raises
     * TranslatableException, and a type with no registered resource is passed to Check.nonNull
     * with a message naming that type.
     */
    private AbstractActivityResource<?> getResourceForActivityJson(JSONObject activityJson) {
        String activityType = JSONUtilities.getStringFromJsonObject(activityJson, "type");

        if (activityType == null) {
            throw new TranslatableException("A type must be specified for the Activity");
        }

        AbstractActivityResource<?> resource = typeNameRegistry.get(activityType);
        
        Check.nonNull(resource, "resource class for " + activityType);

        return resource;
    }
}
