/*
 * Lets workflow activities hand work to a human task. Settings such as comment rules,
 * deploying-user-only approval, role restrictions and property definitions are kept as string
 * properties on the activity, and subclasses get helpers to build and open a task. The subclasses
 * create the task inside a transaction, attach property definitions and role mappings, and
 * register a continuation at taskFinished. They store the task ID as the taskId runtime property.
 * When the workflow resumes at taskFinished, that ID is read back, the task's output values are
 * copied into the run's property context, and the activity closes or fails; cancel uses the same
 * ID to cancel the task.
 */
package com.torrotix.ds.subsys.task.domain.activity;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.runtime.PropertyContextHelper;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContextFactory;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.subsys.task.domain.TaskResourceRoleMapping;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public abstract class AbstractTaskActivity extends Activity {

    private static final long serialVersionUID = 0;

    /**
     * Keys under which the settings below are stored as string properties on the activity;
     * ROLE_RESTRICTIONS holds the comma and pipe text produced by
     * ActivityRoleRestriction.listToString.
     */
    private static final String COMMENT_REQUIRED = "commentRequired";

    private static final String COMMENT_PROMPT = "commentPrompt";
    
    private static final String ONLY_DEPLOYING_USER_APPROVAL = "deployingUserApproval";

    private static final String ROLE_RESTRICTIONS = "roleRestrictions";

    private static final String ROLE_RESTRICTION_CONTEXT_TYPE = "roleRestrictionContextType";
    
    /**
     * JSON field names for property definitions; VALUE is the field that setPropSheetDef
     * overwrites with a secure property's raw default.
     */
    protected static final String ALLOWED_VALUES = "allowedValues";
    
    protected static final String VALUE = "value";

    protected static final String LABEL = "label";

    /**
     * Property key holding the activity's property definitions as a JSON array string, written by
     * setPropSheetDef and read by getPropSheetDef.
     */
    public static final String PROP_DEFS = "propDefs";

    public AbstractTaskActivity(UUID id) {
        super(id);
    }

    public AbstractTaskActivity(String name) {
        super(name);
    }

    public void setCommentRequired(boolean commentRequired) {
        setProperty(COMMENT_REQUIRED, Boolean.toString(commentRequired));

    }

    /**
     * A missing property gives false; otherwise Boolean.valueOf is true only for "true" ignoring
     * case, so any other text also gives false.
     */
    public boolean isCommentRequired() {
        boolean result = false;
        String commentRequiredString = getProperty(COMMENT_REQUIRED);
        if (commentRequiredString != null) {
            result = Boolean.TRUE.equals(Boolean.valueOf(commentRequiredString));
        }
        return result;
    }

    public void setCommentPrompt(String commentPrompt) {
        setProperty(COMMENT_PROMPT, commentPrompt);
    }

    public String getCommentPrompt() {
        return getProperty(COMMENT_PROMPT);
    }
    
    /**
     * A null argument is stored as "false", so once set the property always holds a parseable
     * boolean.
     */
    public void setOnlyDeployingUserApproval(Boolean isDeployingUserOnly) {
        if (isDeployingUserOnly == null) {
            setProperty(ONLY_DEPLOYING_USER_APPROVAL, Boolean.FALSE.toString());
        }
        else {
            setProperty(ONLY_DEPLOYING_USER_APPROVAL, isDeployingUserOnly.toString());
        }
    }

    /**
     * Boolean.valueOf never returns null: a missing property or any text other than "true"
     * (ignoring case) gives false, so callers can unbox the result directly.
     */
    public Boolean isOnlyDeployingUserApproval() {
        return Boolean.valueOf(getProperty(ONLY_DEPLOYING_USER_APPROVAL));
    }

    /**
     * Context type and restriction list are written as a pair; a null context type clears both
     * properties, after which getRoleRestrictions returns an empty list and
     * getRoleRestrictionContextType returns null.
     */
    public void setRoleRestrictions(ActivityRoleRestriction.RoleRestrictionContextType contextType,
            List<ActivityRoleRestriction> restrictions) {
        if (contextType != null) {
            setProperty(ROLE_RESTRICTION_CONTEXT_TYPE, contextType.toString());
            setProperty(ROLE_RESTRICTIONS, ActivityRoleRestriction.listToString(restrictions));
        }
        else {
            setProperty(ROLE_RESTRICTION_CONTEXT_TYPE, null);
            setProperty(ROLE_RESTRICTIONS, null);
        }
    }

    /**
     * Returns null when unset or empty; a stored name that matches no enum constant makes valueOf
     * throw IllegalArgumentException.
     */
    public ActivityRoleRestriction.RoleRestrictionContextType getRoleRestrictionContextType() {
        ActivityRoleRestriction.RoleRestrictionContextType result = null;
        String contextTypeString = getProperty(ROLE_RESTRICTION_CONTEXT_TYPE);
        if (!StringUtils.isEmpty(contextTypeString)) {
            result = ActivityRoleRestriction.RoleRestrictionContextType.valueOf(contextTypeString);
        }
        return result;
    }

    /**
     * Returns a new, possibly empty list parsed from the stored string on each call, so changing
     * the returned list does not change the stored restrictions.
     */
    public List<ActivityRoleRestriction> getRoleRestrictions() {
        List<ActivityRoleRestriction> result = new ArrayList<ActivityRoleRestriction>();
        String restrictionsString = getProperty(ROLE_RESTRICTIONS);
        if (!StringUtils.isEmpty(restrictionsString)) {
            result.addAll(ActivityRoleRestriction.listFromString(restrictionsString));
        }
        return result;
    }

    /**
     * The inner finally restores the caller's user before the commit, and the outer finally ends
     * the transaction even if loading or copying fails. The status check runs only after the
     * commit, so a failed task's output values are still saved to the context before the exception
     * marks the activity as failed. The method is synchronized on the activity instance, so
     * concurrent calls on one activity run one at a time.
     */
    public synchronized ExecutionStatus taskFinished(ExecutionContext executionContext) throws Exception {

        // Set by the subclasses' execute after the task is opened; a missing value makes
        // UUID.fromString throw before any transaction is begun.
        String taskIdString = executionContext.getRuntimeProperty("taskId");
        UUID taskId = UUID.fromString(taskIdString);
       
        // execute with admin rights to allow reading the context and the task data
        SecurityUser storedUser = UserLookup.getUser();
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        Task task;
        try {
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                
                task = getTaskFactory().getTaskForId(taskId);
                // Without a property context ID, or when no context is found for it, nothing is
                // copied and only the task status decides the result.
                String contextIdString = executionContext.getRuntimeProperty("property.context.id");
                if (contextIdString != null) {
                    UUID contextId = UUID.fromString(contextIdString);
                    PropertyContext context = getPropertyContextFactory().getPropertyContext(contextId);
                    if (context != null) {
                        PropSheetDef propSheetDef = getPropSheetDef();
                        PropSheet contextPropSheet = context.getPropSheet();
                        for (String propName : task.getOutputPropertyNames()) {
                            PropDef propDef = propSheetDef.getPropDef(propName);
                            String propValue = task.getOutputPropertyValue(propName);
                            // Outputs are namespaced by activity name: activity "Approve" with
                            // output "ticket" is stored as "Approve/ticket", so equal output names
                            // from different activities land on different keys.
                            String finalPropName = getName() + "/" + propName;
                            
                            // Only outputs whose definition in this activity's sheet is marked
                            // secure go to the secure store; outputs with no matching definition
                            // are stored as plain values.
                            if ((propDef != null) && propDef.isSecure()) {
                                // A secure output that still holds the mask "****" is replaced by
                                // the definition's default before being stored.
                                if ("****".equals(propValue)) {
                                    propValue = propDef.getDefaultValue();
                                }
                                
                                contextPropSheet.setSecurePropValue(finalPropName, propValue);
                            }
                            else {
                                contextPropSheet.setPropValue(finalPropName, propValue);
                            }
                        }                    
                    }   
                }   
            }
            finally {
                UserLookup.setUser(storedUser);
            }
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
        if (Task.TaskStatus.FAILED.equals(task.getStatus())) {
            throw new Exception("Manual task was failed for activity " + getName());
        }
        return ExecutionStatus.CLOSED;
    }

    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }

    /**
     * Cancels the task recorded under taskId in its own transaction and reports the activity
     * closed; an exception from loading or cancelling skips the commit, and forceEnd still ends
     * the transaction.
     */
    @Override
    public ExecutionStatus cancel(ExecutionContext executionContext) throws Exception {

        String taskIdString = executionContext.getRuntimeProperty("taskId");
        UUID taskId = UUID.fromString(taskIdString);
        TxManager txman = UDTxManagerLookup.get();

        txman.forceBegin();
        try {
            Task task = getTaskFactory().getTaskForId(taskId);
            task.cancel();
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
        return ExecutionStatus.CLOSED;

    }

    /**
     * Runs in its own transaction; the subclasses pass a task built in an earlier, already ended
     * transaction, so refresh reloads its state into this session before open is called.
     */
    protected void openTask(Task task) {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            txman.getSession().refresh(task);

            task.open();

            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
    }

    /**
     * Adds one mapping per configured restriction, all on the given resource. A restriction whose
     * role no longer exists aborts with an exception, possibly after earlier restrictions were
     * already mapped. With no restrictions nothing is added and resource is not read.
     */
    protected void addRoleRestrictionsToTask(Task task, SecurityResource resource) {
        for (ActivityRoleRestriction restriction : getRoleRestrictions()) {
            if (SecurityConfiguration.getRoleFactory().getRoleById(restriction.getRoleId()) == null) {
                // a role has been deleted
                throw new RuntimeException("This task references a deleted role and cannot be executed.");
            }

            TaskResourceRoleMapping mapping = new TaskResourceRoleMapping(task,
                    resource.getId(), restriction.getRoleId(), restriction.getResourceRoleId());
            task.addResourceRoleMapping(mapping);
        }
    }

    /**
     * Builds a new definition on each call from the stored JSON; with no stored JSON it returns an
     * empty definition, and malformed JSON becomes a RuntimeException.
     */
    public PropSheetDef getPropSheetDef() {
        PropSheetDef result = new PropSheetDef();
        
        String propDefsString = getProperty(PROP_DEFS);
        if (propDefsString != null) {
            try {
                JSONArray propDefsJson = new JSONArray(propDefsString);
                // do not use unsafe methods in imports, the JSON has already been
                // treated to restore the unmasked secure values for persistence
                PropDefResource.getInstance().importPropertyDefs(result, propDefsJson, false);
            }
            catch (JSONException e) {
                throw new RuntimeException("Failed to deserialize PropDefs", e);
            } 
        }
        
        return result;
    }
    
    /**
     * Serializes with the unmasked export, then replaces each secure definition's value field with
     * its raw default so getPropSheetDef can restore it. A null argument stores null, and
     * getPropSheetDef then returns an empty definition.
     */
    public void setPropSheetDef(PropSheetDef propSheetDef) {
        String propDefsString = null;
        if (propSheetDef != null) {
            try {
                JSONArray propDefsJson = PropSheetDefResource.getInstance().getUnsafePropDefs(propSheetDef);
                
                // change the secure default to the actual secured value so the default isn't masked
                for (int i = 0; i < propDefsJson.length(); i++) {
                    JSONObject propDefJson = propDefsJson.getJSONObject(i);
                    // Entries are matched back to definitions by their name field; an entry whose
                    // name finds no definition keeps its exported value.
                    PropDef propDef = propSheetDef.getPropDef(
                            JSONUtilities.getStringFromJsonObject(propDefJson, "name"));
                    if ((propDef != null) && propDef.isSecure()) {
                        propDefJson.put(VALUE, propDef.getRawDefaultValue());
                    }
                }
                propDefsString = propDefsJson.toString();
            }
            catch (Exception e) {
                throw new RuntimeException("Failed to set PropDefs", e);
            } 
        }
        
        setProperty(PROP_DEFS, propDefsString);
    }
    
    /**
     * Both request overloads only take the request's property context and delegate to the context
     * overload below.
     */
    protected void addPropDefsToTask(Task task, ProcessRequestBase processRequest) {
        addPropDefsToTask(task, processRequest.getContext());
    }
    
    protected void addPropDefsToTask(Task task, ProcessRequest processRequest) {
        addPropDefsToTask(task, processRequest.getContext());
    }
    
    /**
     * Copies the activity's definitions into the task's own sheet definition, then resolves that
     * task definition against the process's property context; any failure is rethrown as a
     * RuntimeException.
     */
    protected void addPropDefsToTask(Task task, PropertyContext context) {
        PropSheetDef taskPropSheetDef = task.getPropSheetDef();
        PropSheetDef activityPropSheetDef = getPropSheetDef();
        try {
            PropSheetDefFactoryRegistry.getFactory().copyPropDefsFromAndToPropSheetDef(
                    activityPropSheetDef, taskPropSheetDef);
            getPropertyContextHelper().resolvePropSheetDef(taskPropSheetDef, context);
        }
        catch (Exception e) {
            throw new RuntimeException("Error handling task PropDefs", e);
        }
    }

    /**
     * Unlike addRoleRestrictionsToTask, this pairs each restriction with the resource roles from
     * the resource's team mappings instead of the restriction's own resource role, and throws when
     * no restrictions are set. The list of mapped resource role IDs is shared across all
     * restrictions, so each ID, including null for a team mapping without a resource role, is
     * mapped once. For example, restrictions R1 and R2 with team roles A and B yield only (R1,A)
     * and (R1,B).
     */
    protected void addRoleRestrictionsToTaskForApproval(Task task, SecurityResource resource) {
        List<String> mappedResourceRoles = new ArrayList<String>();
        List<ResourceForTeam> teamMappings = SecurityConfiguration.getResourceFactory()
            .getResourceTeamMappings(resource);
        if (getRoleRestrictions().size() == 0) {
            throw new RuntimeException("This approval task has no role restrictions.");
        }
        
        for (ActivityRoleRestriction restriction : getRoleRestrictions()) {
            if (SecurityConfiguration.getRoleFactory().getRoleById(restriction.getRoleId()) == null) {
                // a role has been deleted
                throw new RuntimeException("This task references a deleted role and cannot be executed.");
            }
            
            for (ResourceForTeam teamMapping : teamMappings) {
                String resourceRoleId = null;
                if (teamMapping.getResourceRole() != null) {
                    resourceRoleId = teamMapping.getResourceRole().getId();
                }
                
                // need to make sure we don't map the same resource twice
                if (!mappedResourceRoles.contains(resourceRoleId)) {
                    mappedResourceRoles.add(resourceRoleId);
                    
                    TaskResourceRoleMapping mapping =
                        new TaskResourceRoleMapping(task, resource.getId(),
                                restriction.getRoleId(), resourceRoleId);
                    
                    task.addResourceRoleMapping(mapping);
                }
            }
        }
    }
    
    protected PropDefResource getPropDefResource() {
        return PropDefResource.getInstance();
    }
    
    private PropertyContextFactory getPropertyContextFactory() {
        return FactoryLookup.getPropertyContextFactory();
    }
    
    /**
     * Returns a new helper on each call; being protected, a subclass can override it to supply a
     * different one.
     */
    protected PropertyContextHelper getPropertyContextHelper() {
        return new PropertyContextHelper();
    }
}
