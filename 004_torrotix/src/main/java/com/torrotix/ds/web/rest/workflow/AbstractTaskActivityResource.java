/*
 * Serves manual-task activities. It adds a translated label, the linked task and a role to trace
 * JSON, and it reads and writes property definitions and role restrictions. The export form names
 * roles by name. The import path accepts either ids or names, resolving names to ids. Before the
 * property sheet is rebuilt, secure "****" placeholders in submitted definitions are refilled from
 * the saved activity's stored propDefs. decryptHttpPassword restores masked HTTP passwords from
 * their encrypted copy.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefResource;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.subsys.task.domain.activity.AbstractTaskActivity;
import com.torrotix.ds.subsys.task.domain.activity.ActivityRoleRestriction;
import com.torrotix.ds.subsys.task.domain.activity.ActivityRoleRestriction.RoleRestrictionContextType;
import com.torrotix.ds.web.rest.approval.TaskResource;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.rest.role.RoleResource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public abstract class AbstractTaskActivityResource<T extends AbstractTaskActivity> 
        extends AbstractActivityResource<T> {
    public static final Logger log = Logger.getLogger(AbstractTaskActivityResource.class);

    @Override
    protected JSONObject traceToJSON(ActivityTrace activityTrace)
            throws Exception {
        // The base JSON is built first so that its displayName can be overwritten with the
        // translated manual-task label.
        JSONObject json = super.traceToJSON(activityTrace);
        
        json.put("displayName", TranslateUtil.getInstance().getValue(
                "Manual Task: %s", activityTrace.getName()));
        
        // pass along the associated task if any
        String taskIdString = activityTrace.getPropertyValue("taskId");
        if (taskIdString != null) {
            // The taskId property must be a valid UUID string; otherwise UUID.fromString throws
            // IllegalArgumentException.
            UUID taskId = UUID.fromString(taskIdString);
            Task task = getTaskFactory().getTaskForId(taskId);
            json.put("task", new TaskResource().toJSON(task));
        }
        
        // pass along associated roles if any
        String roleId = activityTrace.getPropertyValue("roleId");
        if (roleId == null && !StringUtil.isEmpty(activityTrace.getPropertyValue("roleRestrictions"))) {
            // When no single roleId is stored, the text before the first "|" in roleRestrictions
            // is used. For example, "r1|r2" gives "r1".
            roleId = activityTrace.getPropertyValue("roleRestrictions").split("\\|")[0];
        }
        
        if (roleId != null) {
            Role role = SecurityConfiguration.getRoleFactory().getRoleById(roleId);
            JSONObject roleJson = new RoleResource().toJSON(role);
            json.put("role", roleJson);
        }
        
        return json;
    }
    
    /**
     * Restrictions are written by id, pairing each role id with its optional resource role id.
     */
    public JSONObject getRoleRestrictionsJson(T target) throws JSONException {
        JSONObject result = new JSONObject();
        
        result.put("contextType", target.getRoleRestrictionContextType());
        
        JSONArray restrictionsJson = new JSONArray();
        for (ActivityRoleRestriction restriction : target.getRoleRestrictions()) {
            JSONObject restrictionJson = new JSONObject();
            restrictionJson.put("roleId", restriction.getRoleId());
            restrictionJson.put("resourceRoleId", restriction.getResourceRoleId());
            
            restrictionsJson.put(restrictionJson);
        }
        result.put("roleRestrictions", restrictionsJson);
        
        return result;
    }
    
    public JSONArray getPropDefs(T target) throws Exception {
        // Properties are written in the default output form; getExportPropDefs uses the EXPORT
        // form instead.
        PropSheetDef propSheetDef = target.getPropSheetDef();
        return PropSheetDefResource.getInstance().getPropDefs(propSheetDef);
    }
    
    public JSONArray getExportPropDefs(T target) throws Exception {
        PropSheetDef propSheetDef = target.getPropSheetDef();
        return PropSheetDefResource.getInstance().getPropDefs(propSheetDef, JSONOutputType.EXPORT);
    }
        
    public void setPropDefsFromJson(T target, JSONArray propDefsJson) throws JSONException {
        // With no existing graph or old id, no secure placeholders are refilled.
        setPropDefsFromJson(target, propDefsJson, null, null);
    }
    
    /**
     * oldActivityId identifies the saved activity whose stored definitions supply values for the
     * masked secure fields.
     */
    public void setPropDefsFromJson(T target, JSONArray propDefsJson, ActivityGraph existingActivityGraph, UUID oldActivityId) 
            throws JSONException {
        
        // Pluck old values for secure value placeholders
        if (propDefsJson != null && existingActivityGraph != null && oldActivityId != null) {
            for (int i = 0; i < propDefsJson.length(); i++) {
                JSONObject newPropDefJson = propDefsJson.getJSONObject(i);
                
                String type = JSONUtilities.getStringFromJsonObject(newPropDefJson, "type");
                String value = JSONUtilities.getStringFromJsonObject(newPropDefJson, "value");
                String name = JSONUtilities.getStringFromJsonObject(newPropDefJson, "name");
                
                // Only SECURE definitions whose value is exactly "****" are looked up.
                if (PropDef.PropDefType.SECURE.name().equals(type)) {
                    if ("****".equals(value)) {
                        // Find the existing task activity with the old id
                        all_tasks: for (Activity existingActivity : existingActivityGraph.getRootActivity().getDescendantsWithClass(AbstractTaskActivity.class)) {
                            if (existingActivity.getId().equals(oldActivityId)) {
                                // The saved activity keeps its definitions as JSON array text
                                // under "propDefs".
                                JSONArray oldPropDefs = new JSONArray(existingActivity.getProperty("propDefs"));
                                for (int j = 0; j < oldPropDefs.length(); j++) {
                                    JSONObject oldPropDefJson = oldPropDefs.getJSONObject(j);
                                    String oldPropDefName = JSONUtilities.getStringFromJsonObject(oldPropDefJson, "name");
                                    String oldValue = JSONUtilities.getStringFromJsonObject(oldPropDefJson, "value");
                                    
                                    if (name.equals(oldPropDefName)) {
                                        newPropDefJson.put("value", oldValue);
                                        // The labeled break stops searching all activities after
                                        // the first name match. If nothing matches, the value
                                        // stays "****".
                                        break all_tasks;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // A new sheet always replaces the old one; a null array leaves the activity with an empty
        // sheet.
        PropSheetDef propSheetDef = new PropSheetDef();
        if (propDefsJson != null) {
            PropDefResource.getInstance().importPropertyDefs(propSheetDef, propDefsJson, false);
        }
        target.setPropSheetDef(propSheetDef);
    }

    /**
     * Export refers to roles by name. A restriction whose role or resource role no longer exists
     * aborts the export with an error that names the step.
     */
    public JSONObject getRoleRestrictionsExportJson(T target) throws JSONException {
        JSONObject result = new JSONObject();
        
        result.put("contextType", target.getRoleRestrictionContextType());
        
        JSONArray restrictionsJson = new JSONArray();
        for (ActivityRoleRestriction restriction : target.getRoleRestrictions()) {
            Role role = SecurityConfiguration.getRoleFactory().getRoleById(restriction.getRoleId());
            if (role == null) {
                throw new TranslatableException("Step '%s' references deleted role. Fix step and retry export.", target.getName());
            }
            else {
                JSONObject restrictionJson = new JSONObject();
                restrictionJson.put("roleName", role.getName());
                if (restriction.getResourceRoleId() != null) {
                    SecurityResourceRole resRole = SecurityConfiguration.getResourceRoleFactory().getResourceRoleById(restriction.getResourceRoleId());
                    if (resRole == null) {
                        throw new TranslatableException("Step '%s' references deleted role. Fix step and retry export.", target.getName());
                    }
                    restrictionJson.put("resourceRoleName", resRole.getName());
                }
                restrictionsJson.put(restrictionJson);
                // The array is only attached inside the loop, so with no restrictions the result
                // holds only "contextType".
                result.put("roleRestrictions", restrictionsJson);
            }
        }
        return result;
    }
    
    public void setUserRestrictions(T target, JSONObject roleRestrictionsJson, Boolean isDeployingUserOnlyApproval) throws JSONException {
        // check to see if the combination of restricted users and deploying user restriction is ok
        boolean hasRoleRestriction = roleRestrictionsJson != null && roleRestrictionsJson.has("contextType");
        boolean deployingUserOnlyApprovalTrue = isDeployingUserOnlyApproval != null && isDeployingUserOnlyApproval;
        if (hasRoleRestriction && deployingUserOnlyApprovalTrue) {
            throw new TranslatableException("A manual task cannot be configured to be restricted to only allow the deploying user and some other set of users to respond simultaneously.");
        }
                
        // The flag is stored as passed, which may be null, before the role restrictions are
        // applied.
        target.setOnlyDeployingUserApproval(isDeployingUserOnlyApproval);
                
        setRoleRestrictionsFromJson(target, roleRestrictionsJson);
    }
            
    public void setRoleRestrictionsFromJson(T target, JSONObject roleRestrictionsJson) throws JSONException {
        // Without a context type, all role restrictions are cleared through the else branch.
        String contextTypeString = JSONUtilities.getStringFromJsonObject(roleRestrictionsJson, "contextType");
        if (contextTypeString != null) {
            // valueOf throws IllegalArgumentException for a name that is not a
            // RoleRestrictionContextType constant.
            RoleRestrictionContextType contextType = RoleRestrictionContextType.valueOf(contextTypeString);
            List<ActivityRoleRestriction> restrictions = new ArrayList<ActivityRoleRestriction>();
            JSONArray restrictionsJson = JSONUtilities.getJsonArrayFromJsonObject(roleRestrictionsJson, "roleRestrictions");
            if (restrictionsJson != null) {
                for (int i = 0; i < restrictionsJson.length(); i++) {
                    JSONObject restrictionJson = restrictionsJson.getJSONObject(i);
                    
                    String roleId = JSONUtilities.getStringFromJsonObject(restrictionJson, "roleId");
                    // Export-form JSON carries roleName instead of roleId, so the name is resolved
                    // to an id, and an unknown name aborts.
                    if (roleId == null) {
                        String roleName = JSONUtilities.getStringFromJsonObject(restrictionJson, "roleName");
                        Role role = SecurityConfiguration.getRoleFactory().getRoleByName(roleName);
                        if (role == null) {
                            throw new TranslatableException("Could not find a role named '%s'", roleName);
                        }
                        roleId = role.getId();
                    }
                    
                    String resourceRoleName = JSONUtilities.getStringFromJsonObject(restrictionJson, "resourceRoleName");
                    String resourceRoleId = JSONUtilities.getStringFromJsonObject(restrictionJson, "resourceRoleId");
                    
                    // A resource role name is resolved within the resource type matching the
                    // context type. Other context types leave the type null. If the name is not
                    // found, resourceRoleId stays null without an error.
                    if (resourceRoleId == null && resourceRoleName != null) {
                        SecurityResourceType resourceType = null;
                        if (contextType == RoleRestrictionContextType.APPLICATION) {
                            resourceType = SecuritySchemaHelper.getInstance()
                                    .getResourceTypeForSecuredClass(Application.class);
                        }
                        else if (contextType == RoleRestrictionContextType.COMPONENT) {
                            resourceType = SecuritySchemaHelper.getInstance()
                                    .getResourceTypeForSecuredClass(Component.class);
                        }
                        else if (contextType == RoleRestrictionContextType.ENVIRONMENT) {
                            resourceType = SecuritySchemaHelper.getInstance()
                                    .getResourceTypeForSecuredClass(Environment.class);
                        }

                        SecurityResourceRole resourceRole = SecurityConfiguration.getResourceRoleFactory()
                                .getResourceRoleByName(resourceType, resourceRoleName);
                        if (resourceRole != null) {
                            resourceRoleId = resourceRole.getId();
                        }
                    }
                    
                    restrictions.add(new ActivityRoleRestriction(roleId, resourceRoleId));
                }
            }
            target.setRoleRestrictions(contextType, restrictions);
        }
        else {
            target.setRoleRestrictions(null, null);
        }
    }
    
    /**
     * Decrypts and resets the user supplied password if password has not been changed at all (****)
     */
    protected void decryptHttpPassword(JSONArray propDefsJson) {
        // For HTTP_SELECT and HTTP_MULTI_SELECT definitions whose httpPassword is "****", the
        // password is replaced by decrypting httpEncryptedPassword. Any failure, including a
        // definition without a "type" key (getString throws), is rethrown as a RuntimeException.
        for (int i = 0; i < propDefsJson.length(); i++) {
            try {
                String type = propDefsJson.getJSONObject(i).getString("type");
                if (type.equals(PropDef.PropDefType.HTTP_SELECT.name()) ||
                        type.equals(PropDef.PropDefType.HTTP_MULTI_SELECT.name())) {
                    String httpPassword = propDefsJson.getJSONObject(i).getString("httpPassword");
                    if (httpPassword.equals("****")) {
                        String oldHttpPassword = CryptStringUtil.decrypt(
                                propDefsJson.getJSONObject(i).getString("httpEncryptedPassword"));
                        propDefsJson.getJSONObject(i).put("httpPassword", oldHttpPassword);
                    }
                }
            }
            catch(Exception e) {
                throw new RuntimeException("While trying to correct the http password the following error occured: ", e);
            }
        }
    }
    
    private TaskFactory getTaskFactory() {
        // The task factory is looked up on each call rather than kept in a field.
        return FactoryLookup.getTaskFactory();
    }
}
