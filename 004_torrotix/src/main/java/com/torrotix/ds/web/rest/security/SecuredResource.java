/*
 * Base for REST resources over secured entities, adding security JSON and team-mapping maintenance
 * to AbstractResource. Security flags come two ways: the static getBasicSecurityJSON asks each
 * object on its own, while computeBatchSecurity (run by toResponse when the SECURITY output type
 * is requested) and updateBatchBasicSettingsSecurity fill batchSecurityData. That field caches,
 * for each action, the security resource ids on which the current user holds it, and
 * getSecurityJSON reads it instead. saveTeamMappings and createTeamMappings reconcile a JSON array
 * of role and team entries with the stored mappings, and never touch a mapping to the team with
 * the fixed id literal.
 */
package com.torrotix.ds.web.rest.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.query.QueryResult;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.security.SecuredExecutableAbstractEntity;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.security.Action;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.persistence.ResourceRoleFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.rest.resource.ResourceParam;
import com.torrotix.security.rest.resource.SecurityResourceResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public abstract class SecuredResource<T extends UDSecured> extends AbstractResource<T> {

    /**
     * Action name refreshed by updateBatchBasicSettingsSecurity; it must match an action of the
     * resource type by name, or the lookup yields null and nothing is updated.
     */
    private static String EDIT_BASIC_SETTINGS_ACTION = "Edit Basic Settings";

    /*
     * =========================================================================
     * Static Helpers
     * =========================================================================
     */

    public static JSONObject getBasicSecurityJSON(UDSecured secured) throws JSONException {
        // Builds flags for one object without the batch cache: read is always set, execute only
        // for the two executable types, and each remaining action gets an entry under its own
        // name.
        JSONObject result = new JSONObject();
        
        // Add read security information  
        result.put("read", secured.hasRead());
        
        // Add execute security information  
        if (secured instanceof SecuredExecutableAbstractEntity<?>) {
            // Only these two types supply execute; any other object gets no execute key at all.
            SecuredExecutableAbstractEntity<?> hibernateSecured =
                (SecuredExecutableAbstractEntity<?>) secured;
            result.put("execute", hibernateSecured.hasExecute());
        } 
        else if (secured instanceof SecuredPersistentProcess) {
            SecuredPersistentProcess process = (SecuredPersistentProcess) secured;
            result.put("execute", process.hasExecute());
        }
        
        // Read, Write, Security and Execute are skipped here; of those, only read and execute
        // receive keys above.
        List<Action> allActions = secured.getResourceType().getActions();
        for (Action action : allActions) {
            if (!isDefaultAction(action)) {
                result.put(action.getName(), userHasAction(secured, action));
            }
        }
        
        return result;
    }

    /**
     * Admins get every action and the nobody user gets none, without asking the object; everyone
     * else is answered by the object's own hasAction.
     */
    private static boolean userHasAction(UDSecured secured, Action action) {
        boolean hasAction;
        if (UserLookup.isAdmin(UserLookup.getUser())) {
            hasAction = true;
        } else if (UserLookup.isNobody(UserLookup.getUser())) {
            hasAction = false;
        } else {
            hasAction = secured.hasAction(action);
        }
        return hasAction;
    }


    /**
     * Returns true if the specified action is handled by one of the default actions.
     * The default actions are: Read, Write, Security, and Execute. Thus we do not want to return
     * actions for those, since we already return booleans for those (i.e. "read": true)
     * 
     * @param action The action to check
     * @return true if the specified action is handled by one of the default actions.
     */
    private static boolean isDefaultAction(Action action) {
        // Matches exact, case-sensitive names only, so an action named 'read' would not count as a
        // default.
        return action.getName().equals("Read")
                      || action.getName().equals("Write") 
                      || action.getName().equals("Security")
                      || action.getName().equals("Execute");
    }

    /*
     * =========================================================================
     * Members
     * =========================================================================
     */

    private Map<Action,Set<String>> batchSecurityData = null;

    
    /**
     * Subclasses supply the lookup of their secured object by UUID.
     */
    protected abstract UDSecured getSecuredById(UUID id);

    /*
     * =============================================================================================
     * Constructor
     * =============================================================================================
     */

    public SecuredResource() {
        super();
    }

    /*
     * =============================================================================================
     * Basics
     * =============================================================================================
     */

    @Override
    public Response toResponse(QueryResult<T> result, JSONOutputType... types) throws Exception {
        // Only the first SECURITY type matters. The batch is computed once with a null class, so
        // the resource type comes from the first result, and the cache is filled before the
        // parent's rendering runs.
        for (JSONOutputType type : types) {
            // If they're attempting to get security information
            // Compute the security on all of the results in a batch fashion
            if (type == JSONOutputType.SECURITY) {
                computeBatchSecurity(null, result.getResults());
                break;
            }
        }
        
        return super.toResponse(result, types);
    }
    
    /**
     * One id per object, in list order, with duplicates kept; the helper's id-set lookups take
     * this list.
     */
    private List<String> getSecurityResourceIds(List<? extends UDSecured> securityObjects) {
        List<String> result = new ArrayList<>();
        for (UDSecured obj : securityObjects) {
            result.add(obj.getSecurityResourceId());
        }
        return result;
    }

    
    /**
     * A class, when given, decides the type through SecuritySchemaHelper; otherwise the first
     * object's type stands for all of them. A null class with an empty list returns null, which
     * callers treat as nothing to compute.
     */
    private SecurityResourceType getSecurityResourceType(Class<T> clazz, 
                                                         List<? extends UDSecured> securityObjects) {
        SecurityResourceType result = null;
        
        if(clazz != null) {
            result = SecuritySchemaHelper.getInstance().getResourceTypeForSecuredClass(clazz);
        } else {
            if (!securityObjects.isEmpty()) {
                result = securityObjects.get(0).getResourceType();
            }        
        }
        return result;
    }
    
    /**
     * Updates additional security data that is already in the cache for the specific actions of the
     * objects included in the list. Having this method be called prior to {@link #getSecurityJSON}
     * allows that method to more easily get optimized security updates.
     * 
     * @param clazz The calling class. Note : If you pass null, the security objects are assumed
     *              to all have the same resource type.
     * @param securityObjects The objects being returned by the calling subclass
     * @param actionNamesToUpdate A List of action names for which additional update should be
     *                            performed.
     */
    private void updateSecurityForActions(Class<T> clazz,
                                         List<? extends SecuredAbstractEntity<UUID>> securityObjects,
                                         List<String> actionNamesToUpdate) {
        // Partial refresh. When no cache exists yet, an empty set is seeded for every action of
        // the type so getSecurityJSON finds an entry for each; then only the named actions receive
        // real id sets. With an existing cache, the other actions keep their earlier sets. Names
        // the action factory cannot resolve for the type are skipped.
        List<String> securityResourceIds = getSecurityResourceIds(securityObjects);
        SecurityResourceType resourceType = getSecurityResourceType(clazz, securityObjects);
        
        if (resourceType != null) {
            if (batchSecurityData == null) {
                batchSecurityData = new HashMap<Action, Set<String>>();
                
                for (Action action: resourceType.getActions()) {
                    batchSecurityData.put(action, new HashSet<String>());
                }
            }
            
            // Now that we have blank Sets in place, fill them with results for the particular
            // actions being requested.
            for(String actionName : actionNamesToUpdate) {
                Action action = SecurityConfiguration.getActionFactory().getActionByNameAndResourceType(actionName, resourceType);
                
                if(action != null) {
                    Set<String> resourceIdsWithAction = SecuritySchemaHelper.getInstance().getResourceIdSetUserHasActionTo(action, securityResourceIds);
                    
                    batchSecurityData.put(action, resourceIdsWithAction);
                }
            }
        }
    }
    
    /**
     * Updates batchSecurity with "Edit Basic Settings" security information 
     * for the provided objects.
     * 
     * @param clazz - The calling class. Note : If you pass null, the security objects are assumed
     *              to all have the same resource type.
     * @param securityObjects - The list containing the objects of interest
     */
    protected void updateBatchBasicSettingsSecurity(Class<T> clazz, 
                                                    List<? extends SecuredAbstractEntity<UUID>> securityObjects) {
        // Wraps the single action name so that the shared partial-refresh path does the work.
        List<String> actions = new ArrayList<>();
        actions.add(EDIT_BASIC_SETTINGS_ACTION);
        
        updateSecurityForActions(clazz, securityObjects, actions);
    }

    /**
     * Full refresh. The cache is replaced on every call, so sets from an earlier batch never carry
     * over, and each action of the type gets the ids on which the user holds it. Example: for
     * objects r1 and r2, where the user may read only r1, the read action maps to {r1}.
     */
    public void computeBatchSecurity(Class<T> clazz, List<? extends UDSecured> securityObjects) {
        List<String> securityResourceIds = getSecurityResourceIds(securityObjects);
        SecurityResourceType resourceType = getSecurityResourceType(clazz, securityObjects);

        batchSecurityData = new HashMap<Action,Set<String>>();
        
        if (resourceType != null) {
            
            for (Action action: resourceType.getActions()) {
                Set<String> resourceIdsWithAction = SecuritySchemaHelper.getInstance().getResourceIdSetUserHasActionTo(action, securityResourceIds);
                
                batchSecurityData.put(action, resourceIdsWithAction);
            }
        }
    }

    /**
     * With a cache, each action of the target's type is looked up by the target's security
     * resource id, so the cache needs an entry for every one of those actions, which holds when it
     * was built for that resource type. Read, write and execute actions get lowercase keys as well
     * as their own names: a read action named 'Read' with r1 in its set yields read=true and
     * Read=true. Without a cache the method falls back to the per-object flags.
     */
    @Override
    public JSONObject getSecurityJSON(T target) throws Exception {
        JSONObject result = new JSONObject();

        if(batchSecurityData != null) {
            JSONObject securityJson = new JSONObject();
    
            SecuritySchemaHelper securitySchemaHelper = SecuritySchemaHelper.getInstance();
            for (Action action : target.getResourceType().getActions()) {
                boolean hasAction = batchSecurityData.get(action).contains(target.getSecurityResourceId());
                
                if (securitySchemaHelper.isReadAction(action)) {
                    securityJson.put("read", hasAction);
                }
                else if (securitySchemaHelper.isWriteAction(action)) {
                    securityJson.put("write", hasAction);
                }
                else if (securitySchemaHelper.isExecuteAction(action)) {
                    securityJson.put("execute", hasAction);
                }
                securityJson.put(action.getName(), hasAction);
            }
            result.put("security", securityJson);
        } else {
            result.put("security", getBasicSecurityJSON(target));
        }

        return result;
    }

    /**
     * Per-object flags plus a 'teams' array; this method never uses the batch cache.
     */
    public JSONObject getExtendedSecurityJSON(T target) throws Exception {
        JSONObject result = getBasicSecurityJSON(target);

        // Add team information
        result.put("teams", getTeamMappings(target));

        return result;
    }

    /**
     * A null array changes nothing, but an empty one keeps no mappings, so every stored mapping
     * except the fixed-id team's is removed. The steps run in order: build the candidate list,
     * add, check permission, remove as the system user, then apply the final guard.
     */
    public void saveTeamMappings(T target, JSONArray teamMappings) throws Exception {
        if (teamMappings != null) {
            List<ResourceForTeam> resourceForTeamMapping = SecurityConfiguration.getResourceFactory()
                .getResourceTeamMappings(target.getSecurityResource());
            List<ResourceForTeam> newMappings = new ArrayList<ResourceForTeam>();

            for (int i = 0; i < teamMappings.length(); i++) {
                SecurityResourceRole resRole = null;
                JSONObject entry = teamMappings.getJSONObject(i);
                String resRoleId = JSONUtilities.getStringFromJsonObject(entry, "resourceRoleId");
                String resRoleName = JSONUtilities.getStringFromJsonObject(entry, "resourceRoleLabel");
                ResourceRoleFactory resRoleFactory = SecurityConfiguration.getResourceRoleFactory();
                // The role is resolved by id first, then by label within the target's resource
                // type.
                if (StringUtils.isNotEmpty(resRoleId)) {
                	resRole = resRoleFactory.getResourceRoleById(resRoleId);
                }
                
                if(resRole == null) {
                	 SecurityResourceType resType = SecuritySchemaHelper.getInstance().getResourceTypeForSecuredObject(target);
					 if (StringUtils.isNotEmpty(resRoleName)) {
						 resRole = resRoleFactory.getResourceRoleByName(resType, resRoleName);
				     }
                }

                // An entry is kept when its role resolved, or when it names no role at all, which
                // gives a mapping with a null role. A role id or label that resolves to nothing
                // drops the entry: an unknown resourceRoleId 'x' with no label is ignored, not
                // mapped role-less.
                if (resRole != null || ( StringUtils.isEmpty(resRoleId) && StringUtils.isEmpty(resRoleName) ) ) {
					String teamId = JSONUtilities.getStringFromJsonObject(entry,
							"teamId");
					TeamSpace team = null;
					TeamFactory teamFactory = SecurityConfiguration
							.getTeamFactory();
					// The team is resolved the same way, by id and then by teamLabel; an entry
					// whose team resolves by neither is dropped.
					if (teamId != null) {
						team = teamFactory.getTeamById(teamId);
					}
					if (team == null) {
						String teamName = JSONUtilities.getStringFromJsonObject(
								entry, "teamLabel");
						if (teamName != null) {
							team = teamFactory.getTeamByName(teamName);
						}
					}

					// The resource is re-read by the target's security resource id for each entry;
					// if it is missing, the entry is dropped.
					com.torrotix.security.SecurityResource resource = SecurityConfiguration
							.getResourceFactory().getResourceById(
									target.getSecurityResourceId().toString());

					if (team != null && resource != null) {
						newMappings.add(new ResourceForTeam(resRole, resource,
								team));
					}
				}
            }
            boolean changedTeams = false;
            boolean checkedPermission = false;
            // Additions are compared with the stored list through ResourceForTeam equality. The
            // Manage Teams check runs once, on the first mapping not already stored, and marks the
            // teams as changed.
            for (ResourceForTeam newMapping : newMappings) {
                if (!newMapping.getTeamSpace().getId().equals("20000000000000000000000100000000")) {
                    if (!resourceForTeamMapping.contains(newMapping)) {
                        if (!checkedPermission) {
                            target.assertAction("Manage Teams");
                            checkedPermission = true;
                            changedTeams = true;
                        }
                        SecurityConfiguration.getTeamFactory().addResourceRoleForResourceToTeam(
                                newMapping.getResourceRole(), newMapping.getResource(),
                                newMapping.getTeamSpace());
                    }
                }
            }
            // When nothing was added, removals alone still count as a change: the first stored
            // mapping missing from the new list triggers the same one-time check and ends the
            // scan.
            if (!checkedPermission) {
                if (changedTeams) {
                    target.assertAction("Manage Teams");
                }
                for (ResourceForTeam resourceForTeam : resourceForTeamMapping) {
                    if (!resourceForTeam.getTeamSpace().getId().equals("20000000000000000000000100000000")) {
                        if (!newMappings.contains(resourceForTeam)) {
                            if (!checkedPermission) {
                                target.assertAction("Manage Teams");
                                checkedPermission = true;
                                changedTeams = true;
                                break;
                            }
                        }
                    }
                }
            }
    
            // Removals run as the system user, after the permission checks above; finally restores
            // the caller even if a removal fails, so later checks see the real user.
            SecurityUser user = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getSystemUser());
                for (ResourceForTeam resourceForTeam : resourceForTeamMapping) {
                    if (!resourceForTeam.getTeamSpace().getId().equals("20000000000000000000000100000000")) {
                        if (!newMappings.contains(resourceForTeam)) {
                            SecurityConfiguration.getTeamFactory().removeResourceFromTeam(resourceForTeam
                                    .getTeamSpace(), resourceForTeam.getResourceRole(), resourceForTeam.getResource());
                        }
                    }
                }
            }
            finally {
                UserLookup.setUser(user);
            }
    
            Action read = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(target.getClass());
            Action write = SecuritySchemaHelper.getInstance().getWriteActionForSecuredClass(target.getClass());
            
            boolean hasManageTeams = target.hasAction("Manage Teams");
            
            // Applies only when teams changed. Because && binds tighter than ||, it fails if the
            // user lacks read, or lacks write while also lacking Manage Teams. Example: read held,
            // write lacking, Manage Teams held passes.
            if (changedTeams && 
                (!target.hasAction(read) || !target.hasAction(write) && !hasManageTeams)) {
                throw new TranslatableException("After saving this configuration, you would lack permission to edit this object. Please ensure that at least one team is specified where you can edit this type of object.",
                        new Object[0]);
            }
        }
    }
    
    /**
     * Unlike saveTeamMappings, a null or empty array leaves everything as it is, no permission is
     * checked, and role and team are resolved by id only. An entry with no role id gives a
     * role-less mapping.
     */
    public void createTeamMappings(com.torrotix.security.SecurityResource resource, JSONArray teamMappings) throws Exception {
        if (teamMappings != null) {
            if (teamMappings.length() > 0) {
                List<ResourceForTeam> resourceForTeamMapping = 
                    SecurityConfiguration.getResourceFactory().getResourceTeamMappings(resource);
                List<ResourceForTeam> newMappings = new ArrayList<ResourceForTeam>();
    
                for (int i = 0; i < teamMappings.length(); i++) {
                    SecurityResourceRole resRole = null;
                    JSONObject entry = teamMappings.getJSONObject(i);
                    String resRoleId = JSONUtilities.getStringFromJsonObject(entry, "resourceRoleId");
                    if (resRoleId != null) {
                        resRole = SecurityConfiguration.getResourceRoleFactory()
                            .getResourceRoleById(resRoleId);
                    }
                    String teamId = JSONUtilities.getStringFromJsonObject(entry, "teamId");
                    TeamSpace team = teamId == null ? null : SecurityConfiguration.getTeamFactory()
                        .getTeamById(teamId);
                    
                    // Entries whose team id is missing or resolves to no team are dropped.
                    if (team != null) {
                        newMappings.add(new ResourceForTeam(resRole, resource, team));
                    }
                }
                
                // Stored mappings are compared through ResourceForTeam equality, so mappings
                // already present are not added again.
                for (ResourceForTeam newMapping : newMappings) {
                    if (!newMapping.getTeamSpace().getId().equals("20000000000000000000000100000000")) {
                        if (!resourceForTeamMapping.contains(newMapping)) {
                            SecurityConfiguration.getTeamFactory().addResourceRoleForResourceToTeam(
                                    newMapping.getResourceRole(), newMapping.getResource(),
                                    newMapping.getTeamSpace());
                        }
                    }
                }
                
                // Every stored mapping absent from the new list is removed, except those of the
                // fixed-id team.
                for (ResourceForTeam existingMapping : resourceForTeamMapping) {
                    if (newMappings.contains(existingMapping)) {
                        continue;
                    }
                    if ("20000000000000000000000100000000".equals(existingMapping.getTeamSpace().getId())) {
                        continue;
                    }
                    
                    SecurityResourceRole resourceRole = existingMapping
                        .getResourceRole();
    
                    SecurityConfiguration.getTeamFactory()
                        .removeResourceFromTeam(existingMapping.getTeamSpace(), resourceRole, resource);
                }
            }
        }
    }


    /**
     * Delegates to SecurityResourceResource, wrapping the target's security resource in a
     * ResourceParam, so the JSON takes that resource's shape.
     */
    public JSONArray getTeamMappings(T target) throws JSONException {
        return getSecurityResourceResource().getResourceTeamMappings(
                new ResourceParam(target.getSecurityResource()));
    }
    
    
    /**
     * Returns a fresh instance on each call; subclasses can override it to supply another.
     */
    protected SecurityResourceResource getSecurityResourceResource() {
        return new SecurityResourceResource();
    }

}
