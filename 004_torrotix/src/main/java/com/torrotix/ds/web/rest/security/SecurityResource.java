/*
 * Serves JAX-RS JSON endpoints under /security. They list a user's teams, show which resources a
 * team is mapped to and under which resource roles, list resources a team is not yet mapped to,
 * and report processes that require a given role. Requests for the types Resource, Environment and
 * Environment Template are answered here: the matching domain objects are loaded through their
 * factories and shaped into trees or lists grouped by application. Any other type name is handed
 * to TeamResource. The mapping and unmapped listings both start from the team's active
 * ResourceForTeam records, and the private helpers turn security resource ids into domain objects
 * and role lists into JSON.
 */
package com.torrotix.ds.web.rest.security;

import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.ProcessRequiredRoleMetadataGenerator;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.web.rest.resource.ResourceResource;
import com.torrotix.security.Action;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.resourcerole.ResourceRoleResource;
import com.torrotix.security.rest.role.RoleParam;
import com.torrotix.security.rest.team.TeamParam;
import com.torrotix.security.rest.team.TeamResource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Holds no fields, so every endpoint reads the security configuration and the user again on each
 * call and keeps nothing between requests.
 */
@Path("/security")
public class SecurityResource {

    /**
     * Returns one JSON object per team and resource role in which the caller may create objects of
     * the named security type. Each object has teamId and teamLabel, plus resourceRoleId and
     * resourceRoleLabel when a role applies. The type's team action picks the source of the team
     * map, and all three sources are then flattened the same way.
     */
    @GET
    @Path("/teamsWithCreateAction/{SecurityType}")
    @Produces("application/json")
    public JSONArray getTeamsByCreatePermissions(
            @PathParam("SecurityType") String type,
            @QueryParam("applyManagePermission") boolean applyManagePermission) throws Exception {

        JSONArray result = new JSONArray();

        // The type is resolved by the name given in the path, and the action and all team lookups
        // below depend on it.
        SecurityResourceType resourceType = SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName(type);

        // A null action means the type has no team-level action, which selects the first branch
        // below.
        Action action = SecuritySchemaHelper.getInstance().getTeamActionForResourceType(resourceType);
        SecurityUser user = UserLookup.getUser();

        // first we'll get a map that has the TeamSpaces
        // we want as keys, along with the list of SecurityResourceRoles
        // to give back in JSON
        Map<TeamSpace, List<SecurityResourceRole>> creatableTeamMappings = new HashMap<TeamSpace, List<SecurityResourceRole>>();

        // first if there isn't an action to associate with this type return all of the user's teams
        if (action == null) {
            // Each team gets a list holding only null, so the output loop still emits exactly one
            // entry for it, without role fields.
            for (TeamSpace team : SecurityConfiguration.getTeamFactory().getAllTeamsForUser(user)) {
                List<SecurityResourceRole> standardRoleList = new ArrayList<SecurityResourceRole>();
                // put null here as a placeholder to make sure we add this to the
                // json below
                standardRoleList.add(null);
                creatableTeamMappings.put(team, standardRoleList);
            }
        }
        // if they wanted a list that is only the teams on which they can modify
        // resources of this type
        else if (applyManagePermission) {
            // Only teams the helper reports for this type are kept, and roles are not broken out,
            // so each team yields a single bare entry.
            for (TeamSpace team : SecuritySchemaHelper.getInstance().getTeamsUserCanEditTeamsIn(resourceType)) {
                List<SecurityResourceRole> roleList = new ArrayList<SecurityResourceRole>();
                // put null to indicate this whole team in the json
                roleList.add(null);
                creatableTeamMappings.put(team, roleList);
            }
        }
        // otherwise give them a list of teams/roles this user can actually
        // do the create the provided action in
        else {
            // Here the helper supplies the map directly, so a team may carry several roles and
            // yields one entry per role; e.g. a team mapped to roles R1 and R2 produces two
            // entries with the same teamId.
            creatableTeamMappings = SecuritySchemaHelper.getInstance().getDefaultTeamsForUserAndType(resourceType);
        }

        List<TeamSpace> teams = new ArrayList<TeamSpace>(creatableTeamMappings.keySet());

        // Sorting the keys gives an order based on TeamSpace's natural ordering, whereas iterating
        // the HashMap directly would give an unspecified order.
        Collections.sort(teams);

        // Entries for the team with the fixed id are never emitted, whichever branch produced it.
        for (TeamSpace team : teams) {
            // skip the built-in team with this fixed id
            if (!team.getId().equals("20000000000000000000000100000000")) {
                // One entry is made per list element: a list of just null gives one bare team
                // entry, and a list of two roles gives two entries.
                for (SecurityResourceRole role : creatableTeamMappings.get(team)) {
                    JSONObject entry = new JSONObject();
                    entry.put("teamId", team.getId());
                    entry.put("teamLabel", team.getName());
                    // null implies the entire team
                    if (role != null) {
                        entry.put("resourceRoleId", role.getId());
                        entry.put("resourceRoleLabel", role.getName());
                    }
                    result.put(entry);
                }
            }
        }

        return result;
    }
    
    /**
     * Chooses a builder by an exact, case-sensitive match on the type name. Only Resource uses the
     * parent query parameter, and any other type falls through to TeamResource's generic mapping
     * listing.
     */
    @GET
    @Path("/team/{team}/resourceMappings/{type}")
    public JSONArray getTeamSpaceResourceMappingsForType(
            @PathParam("team") TeamParam teamParam,
            @PathParam("type") String type,
            @QueryParam("parent") UUID parentId) throws Exception {
        
        // This empty array is always replaced by the result of one of the branches.
        JSONArray result = new JSONArray();
        
        if (type.equals("Resource")) {
            result = getResourceMappingsForResources(teamParam, type, parentId);
        }
        else if (type.equals("Environment")) {
            result = getResourceMappingsForEnvironments(teamParam, type);
        }
        else if (type.equals("Environment Template")) {
            result = getResourceMappingsForEnvironmentTemplates(teamParam, type);
        }
        else {
            result = new TeamResource().getTeamSpaceResourceMappingsForType(teamParam, type);
        }
        

        return result; 
    }
    
    /**
     * Lists the id and name of each team of the current user, keeping the first occurrence of each
     * id in the order the team factory returns them.
     */
    @GET
    @Path("/getTeamsForCurrentUser")
    @Produces("application/json")
    public JSONArray getTeamsForCurrentUser() throws Exception {
        JSONArray result = new JSONArray();
        SecurityUser user = SecurityConfiguration.getInstance().getUserLookup().getCurrentUser();
        List<TeamSpace> teams = SecurityConfiguration.getTeamFactory().getAllTeamsForUser(user);

        JSONObject index = new JSONObject(); // used to eliminate duplicates.
        for (TeamSpace team : teams) {
            // The JSONObject serves as a seen-set keyed by team id, so a team returned twice by
            // the factory is emitted once.
            if (!index.has(team.getId())) { 
                index.put(team.getId(), true);
                JSONObject entry = new JSONObject();
                entry.put("id", team.getId());
                entry.put("name", team.getName());
                result.put(entry);
            }
        }

        return result;   
    }
    
    /**
     * Builds one level of the resource tree for a team. With no parent it looks at top-level
     * resources, otherwise at the direct children of the parent, and keeps only those the team is
     * actively mapped to. Roles for each security resource id go in through roleMappingJson, and
     * ResourceResource.formResourceTree shapes the result.
     */
    private JSONArray getResourceMappingsForResources(TeamParam teamParam, String type,
            UUID parentId) throws Exception{
        JSONArray result = new JSONArray();
        
        TeamSpace team = teamParam.getValue();
        SecurityResourceType resourceType = SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName(type);
        ResourceFactory resFactory = ResourceFactory.getInstance();
        List<Resource> limitToResources = new ArrayList<Resource>();
        List<String> limitToSecResourceIds = new ArrayList<String>();
        
        // A null parent means the first level of the tree; a parent id looks up that resource and
        // takes its children, so a caller expands the tree one level per request.
        if (parentId == null) {
            limitToResources = resFactory.getTopLevelResources();
        }
        else {
            limitToResources = resFactory.getChildren(resFactory.getResourceForId(parentId));
        }
        
        // The domain resources are reduced to their security resource ids, the key the security
        // factory filters on.
        for (Resource resource : limitToResources) {
            limitToSecResourceIds.add(resource.getSecurityResourceId());
        }
        
        List<ResourceForTeam> teamResources = SecurityConfiguration.getResourceFactory().
                getAllActiveResourcesForTeamByResourceTypeForResources(team, resourceType, limitToSecResourceIds);

        // get the SecurityResource Ids for all available top-level children of the provided Resource
        List<String> securityIds = new TeamResource().getResourceIdListForTeamSpaceMappings(teamResources);
        // This map is keyed by security resource id, the same key the tree builder uses to find
        // each node's roles.
        Map<String, List<SecurityResourceRole>> roleMapping = 
            new TeamResource().getResourceRoleMapForTeamSpaceMappings(team, resourceType, teamResources);
        
        Map<String, JSONArray> roleMappingJson = new HashMap<String, JSONArray>();
        
        // Convert roleMapping to Json
        for (String id : roleMapping.keySet()) {
            // Each role list becomes a JSON array of role objects, so the tree builder receives
            // ready-made JSON for each id.
            JSONArray entry = new JSONArray();
            for (SecurityResourceRole role : roleMapping.get(id)) {
                entry.put(new ResourceRoleResource().toJSON(role, new JSONOutputType[0]));
            }
            roleMappingJson.put(id, entry);
        }
        
        List<Resource> resourcesToRemove = new ArrayList<Resource>();
        
        // get all resource objects for the provided security resources
        // remove Resources that have a resource template
        List<Resource> resources = resFactory.getResourcesForSecurityResources(securityIds); 
        // Resources created from a resource template are dropped from the tree; the unmapped
        // listing below applies the same rule.
        for(Resource res: resources) {
            if(res.getResourceTemplate()!= null) {
                resourcesToRemove.add(res);
            }
        }
        
        // Removal happens after the loop because removing from resources while iterating over it
        // would throw ConcurrentModificationException.
        resources.removeAll(resourcesToRemove);
        result = new ResourceResource().formResourceTree(resources, false, roleMappingJson);
        
        return result;
    }
    
    /**
     * Groups the team's active environment mappings by the name of each environment's application.
     * Each group becomes an entry with a name and children, and each child is a leaf built by
     * getChildSecurityObjectJson. Example: environments QA and PROD of application App1 become one
     * entry named App1 with two children.
     */
    private JSONArray getResourceMappingsForEnvironments(TeamParam teamParam, String type) throws Exception{
        JSONArray result = new JSONArray();
        
        TeamSpace team = teamParam.getValue();
        SecurityResourceType resourceType = SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName(type);
        // Unlike the Resource case, all active mappings of the type are read here, with no parent
        // scoping.
        List<ResourceForTeam> teamResources = SecurityConfiguration.getResourceFactory().
                getAllActiveResourcesForTeamByResourceType(team, resourceType);

        // get the SecurityResource Ids for the team's mappings
        TeamResource teamResource = new TeamResource();
        List<String> securityIds = 
            teamResource.getResourceIdListForTeamSpaceMappings(teamResources);
        Map<String, List<SecurityResourceRole>> roleMapping = 
            new TeamResource().getResourceRoleMapForTeamSpaceMappings(team, resourceType, teamResources);

        
        // get all environment objects for the provided security resources
        List<Environment> environments = EnvironmentFactory.getInstance().getEnvironmentsBySecurityResources(securityIds);
        Map<String, JSONArray> applicationMappings = new HashMap<String, JSONArray>();
        for (Environment env : environments) {
            // Roles are looked up by the environment's security resource id, the key used in
            // roleMapping.
            JSONObject mappingJson = getChildSecurityObjectJson(env.getSecurityResource(), roleMapping.get(env.getSecurityResourceId()));
            // add this mappingJson to the list of resource role mappings for the given application
            if (applicationMappings.containsKey(env.getApplication().getName())) {
                // An existing group gets this child appended; otherwise a new array is started
                // under the application name.
                applicationMappings.get(env.getApplication().getName()).put(mappingJson);
            }
            else {
                JSONArray envJsonArray = new JSONArray();
                envJsonArray.put(mappingJson);
                applicationMappings.put(env.getApplication().getName(), envJsonArray);
            }
        }
        
        // Groups come out in HashMap key order, so the order of applications in the response is
        // unspecified.
        for (String appName : applicationMappings.keySet()) {
            JSONObject entry = new JSONObject();
            entry.put("name", appName);
            entry.put("children", applicationMappings.get(appName));
            result.put(entry);
        }
        
        return result;
    }
    
    /**
     * Works like the environment builder but groups environment templates by the name of their
     * application template. The templates arrive as a Set and the groups come from a HashMap, so
     * neither the children nor the groups follow any sort.
     */
    private JSONArray getResourceMappingsForEnvironmentTemplates(TeamParam teamParam, String type) throws Exception{
        JSONArray result = new JSONArray();
        
        TeamSpace team = teamParam.getValue();
        SecurityResourceType resourceType = SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName(type);
        List<ResourceForTeam> teamResources = SecurityConfiguration.getResourceFactory().
                getAllActiveResourcesForTeamByResourceType(team, resourceType);

        // get the SecurityResource Ids for the team's mappings
        TeamResource teamResource = new TeamResource();
        List<String> securityIds = 
            teamResource.getResourceIdListForTeamSpaceMappings(teamResources);
        
        // get all environment template objects for the provided security resources
        Set<EnvironmentTemplate> envTemplates = EnvironmentTemplateFactory.getInstance()
                .getEnvironmentTemplatesBySecurityResources(securityIds);
        Map<String, List<SecurityResourceRole>> roleMapping = teamResource.getResourceRoleMapForTeamSpaceMappings(team, resourceType, teamResources);
        Map<String, JSONArray> appTemplateMappings = new HashMap<String, JSONArray>();
        for (EnvironmentTemplate envTemplate : envTemplates) {
            JSONObject mappingJson = getChildSecurityObjectJson(envTemplate.getSecurityResource(), roleMapping.get(envTemplate.getSecurityResourceId()));
            
            // add this mappingJson to the list of resource role mappings for the given application template name
            if (appTemplateMappings.containsKey(envTemplate.getApplicationTemplate().getName())) {
                appTemplateMappings.get(envTemplate.getApplicationTemplate().getName()).put(mappingJson);
            }
            else {
                JSONArray envJsonArray = new JSONArray();
                envJsonArray.put(mappingJson);
                appTemplateMappings.put(envTemplate.getApplicationTemplate().getName(), envJsonArray);
            }
        }
        // Each group becomes an object named after the application template, with its leaf entries
        // under children.
        for (String appTempName : appTemplateMappings.keySet()) {
            JSONObject entry = new JSONObject();
            entry.put("name", appTempName);
            entry.put("children", appTemplateMappings.get(appTempName));
            result.put(entry);
        }
        
        return result;
    }
    
    // builds the JSON object for a single type-specific resource and its roles
    private JSONObject getChildSecurityObjectJson(com.torrotix.security.SecurityResource secResource, 
            Collection<SecurityResourceRole> secResourceRoles)
        throws Exception {
        // The object holds the security resource's own JSON under resource and its role objects
        // under resourceRoles; an empty role collection yields an empty array.
        JSONObject result = new JSONObject();
        JSONArray resourceRoles = new JSONArray(); 
        
        // Each role is serialized with an empty JSONOutputType array, the same options used for
        // every toJSON call in this class.
        for (SecurityResourceRole resourceRole : secResourceRoles) {
            resourceRoles.put(new ResourceRoleResource().toJSON(resourceRole, new JSONOutputType[0]));
        }
        
        result.put("resource", new com.torrotix.security.rest.resource.SecurityResourceResource()
            .toJSON(secResource, new JSONOutputType[0]));
           
        result.put("resourceRoles", resourceRoles);
        
        // marks the entry as a leaf without children
        result.put("hasChildren", false);
        
        return result;
        
    }
    
    /**
     * Delegates to the role-specific overload with a null role, so the listing covers resources
     * that have no active team mapping under any role.
     */
    @GET
    @Path("/team/{team}/unmappedResources/{type}")
    public JSONArray getTeamUnmappedResources(
            @PathParam("team") TeamParam teamParam,
            @PathParam("type") String type,
            @QueryParam("name") String filterString) throws Exception {
        return getTeamUnmappedResources(teamParam, type, null, filterString);
    }
    
    /**
     * Lists resources of the type that the team is not actively mapped to, optionally narrowed to
     * a given role and to a name pattern. For the three handled types the names are rewritten to
     * give context; other types go to TeamResource.
     */
    @GET
    @Path("/team/{team}/unmappedResources/{type}/{role}")
    public JSONArray getTeamUnmappedResources(
            @PathParam("team") TeamParam teamParam,
            @PathParam("type") String type,
            @PathParam("role") ResourceRoleParam resourceRoleParam,
            @QueryParam("name") String filterString) throws Exception {
        
        JSONArray result = new JSONArray();
        
        if (type.equals("Resource")) {
            List<String> securityIds = getUnmappedResourceList(teamParam, type, resourceRoleParam, filterString);
            List<Resource> resources = ResourceFactory.getInstance().getResourcesForSecurityResources(securityIds);
            for (Resource resource : resources) {
                // Template-based resources are left out, just as they are in the mapping tree.
                if (resource.getResourceTemplate() == null) {
                    JSONObject entry = new com.torrotix.security.rest.resource.SecurityResourceResource().toJSON(resource.getSecurityResource(), new JSONOutputType[0]);
                    // substring(1) drops the first character of the path, so a path /web/tier1 is
                    // listed as web/tier1.
                    entry.put("name", resource.getPath().substring(1));
                    result.put(entry);
                }
            }

        }
        else if (type.equals("Environment")) {
            List<String> securityIds = getUnmappedResourceList(teamParam, type, resourceRoleParam, filterString);
            List<Environment> environments = EnvironmentFactory.getInstance().getEnvironmentsBySecurityResources(securityIds);
            
            for (Environment environment : environments) {
                JSONObject entry = new com.torrotix.security.rest.resource.SecurityResourceResource().toJSON(environment.getSecurityResource(), new JSONOutputType[0]);
                // The name gets the application name as a prefix, e.g. environment QA of App1 is
                // listed as App1/QA.
                String name = environment.getApplication().getName() + "/" + entry.getString("name");
                entry.put("name", name);
                result.put(entry);
            }
        }
        else if (type.equals("Environment Template")) {
            List<String> securityIds = getUnmappedResourceList(teamParam, type, resourceRoleParam, filterString);
            Set<EnvironmentTemplate> environmentTemplates = EnvironmentTemplateFactory.getInstance()
                .getEnvironmentTemplatesBySecurityResources(securityIds);
            for (EnvironmentTemplate envTemplate : environmentTemplates) {
                JSONObject entry = new com.torrotix.security.rest.resource.SecurityResourceResource().toJSON(envTemplate.getSecurityResource(), new JSONOutputType[0]);
                // The name gets the application template name as a prefix in the same way, e.g.
                // Template1/Dev.
                String name = envTemplate.getApplicationTemplate().getName() + "/" + entry.getString("name");
                entry.put("name", name);
                result.put(entry);
            }
        }
        else {
            result = new TeamResource().getTeamUnmappedResources(teamParam, type, resourceRoleParam, filterString);
        }
        
        return result;
        
        
    }
    
    /**
     * Returns the ids of active security resources of the type that are not among the team's
     * active mappings. With a role, only mappings under that role count, so a resource mapped to
     * the team under another role is still returned.
     */
    private List<String> getUnmappedResourceList(TeamParam teamParam, String type,
            ResourceRoleParam resourceRoleParam, String filterString) {
        List<String> result = new ArrayList<String>(); 
        TeamSpace team = teamParam.getValue();
        SecurityResourceRole role = null;
        
        // The role path segment is optional, and the shorter overload passes null here.
        if (resourceRoleParam != null) {
            role = resourceRoleParam.getValue();
        }
            
        SecurityResourceType resourceType = SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName(type);
        List<com.torrotix.security.SecurityResource> resources;
        List<com.torrotix.security.SecurityResource> teamResources = new ArrayList<com.torrotix.security.SecurityResource>();
        List<ResourceForTeam> teamResourceMappings;
        
        if (role != null) {
            teamResourceMappings = team.getActiveResourcesForResourceTypeAndRole(resourceType, role);
        }  
        else {
            teamResourceMappings = team.getActiveResourcesForResourceType(resourceType);
        }
            
        // Mappings are reduced to their security resources so that the final loop can test
        // membership with contains, which relies on SecurityResource equality.
        for (ResourceForTeam teamResource : teamResourceMappings) {
            teamResources.add(teamResource.getResource());
        }
        
        // Without a filter, every active resource of the type is a candidate.
        if (filterString == null) {
            resources = SecurityConfiguration.getResourceFactory().getAllActiveResourcesForResourceType(resourceType);
        }
        else {
            // turn * wildcards into LIKE wildcards and make sure the
            // pattern ends with a trailing %
            filterString = filterString.replace("\\*", "*");
            // The previous replace turns a backslash-star pair into a plain star, so it also
            // becomes %. Example: web*tier becomes web%tier%, and plain web becomes web%, so
            // matching is by prefix unless the caller adds a leading star.
            filterString = filterString.replace('*', '%');
            if (!filterString.endsWith("%")) {
                filterString += "%";
            }
            // The prepared pattern goes to the factory as a LIKE name pattern for the type.
            resources = SecurityConfiguration.getResourceFactory().getActiveResourcesOfTypeWithLikeName(
                    resourceType, filterString);
        }
            
        // contains scans teamResources one by one, so the cost grows with the number of candidates
        // times the number of team mappings.
        for (com.torrotix.security.SecurityResource resource : resources) {
            if (!teamResources.contains(resource)) {
                result.add(resource.getId());
            }
        }
             
        return result;
    }

    /**
     * Note: if no processes use the role, then affectedApplicationProcesses and
     * affectedComponentProcesses will be empty.
     *
     * @param roleParam the role to query for in existing processes
     * @return JSON containing the affected ComponentProcesses and
     *         ApplicationProcesses under 'componentProcesses' and
     *         'applicationProcesses'. The processes are returned by
     *         process.getName().
     * @throws JSONException
     */
    @GET
    @Path("/role/{roleId}/processes")
    public JSONObject getProcessesUsingRole(
            @PathParam("roleId") RoleParam roleParam) throws JSONException {

        // Matches processes whose required-role metadata equals the role's id, reading the latest
        // persisted records from the version control session.
        JSONObject result = new JSONObject();
        
        final Role role = roleParam.getValue();

        // Query the version control system for all existing processes with
        // required role metadata matching the provided role
        final RecordMetadataCondition condition =
                new RecordMetadataCondition(ProcessRequiredRoleMetadataGenerator.class,
                        "requiredRoleId",
                        role.getId(),
                        RecordMetadataCondition.MetadataComparison.EQ);

        final List<Persistent> processes =
                VCUtil.getInstance().getSession().getLatestPersistentsWithAllMetadata(
                        new RecordMetadataCondition[]{condition});
        final List<String> affectedComponentProcesses = new ArrayList<String>();
        final List<String> affectedApplicationProcesses = new ArrayList<String>();

        for (final Persistent p : processes) {
            // Results that are neither a ComponentProcess nor an ApplicationProcess are added to
            // neither list.
            final PersistentProcess process = (PersistentProcess) p;

            if (process instanceof ComponentProcess) {
                affectedComponentProcesses.add(process.getName());
            }
            else if (process instanceof ApplicationProcess) {
                affectedApplicationProcesses.add(process.getName());
            }
        }

        // Both keys are always present, each holding process names in the order the query returned
        // them.
        result.put("componentProcesses", affectedComponentProcesses);
        result.put("applicationProcesses", affectedApplicationProcesses);

        return result;
    }
}
