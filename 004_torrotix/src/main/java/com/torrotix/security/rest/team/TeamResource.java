/*
 * Serves teams over REST as JSON: the AbstractResource hooks build basic and extended output, a
 * table endpoint lists teams, and a delete endpoint passes the team to the team factory. Two
 * endpoints report, for one resource type, the resources a team holds with their resource roles
 * and the active resources it does not hold. Each request builds fresh serializer resources for
 * roles, resources and resource roles, and the two public helpers group mappings by resource id.
 */
package com.torrotix.security.rest.team;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.WebextTableFilter;
import com.torrotix.security.GroupRoleForTeam;
import com.torrotix.security.NamedComparator;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.UserRoleForTeam;
import com.torrotix.security.rest.resource.SecurityResourceResource;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.resourcerole.ResourceRoleResource;
import com.torrotix.security.rest.role.RoleResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * REST endpoint under "team". Basic JSON is the team's id, name, description and enabled flag;
 * the extended JSON adds the users and groups that hold roles on the team.
 */
@Path("team")
public class TeamResource
extends AbstractResource<TeamSpace> {

    @Override
    protected JSONObject getBasicJSON(TeamSpace target) throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        result.put("description", target.getDescription());
        result.put("enabled", target.isEnabled());
        return result;
    }

    @Override
    protected JSONObject getExtendedJSON(TeamSpace target) throws Exception {
        // Entries for users come first, then entries for groups. Each entry has either a "user" or
        // a "group" key, plus the role rendered by RoleResource. A user holding two roles on the
        // team yields two entries.
        JSONArray roleMappings = new JSONArray();
        RoleResource roleResource = new RoleResource();
        for (UserRoleForTeam userRole : target.getUserRoles()) {
            JSONObject user = new JSONObject();
            user.put("id", userRole.getUser().getId());
            user.put("name", userRole.getUser().getName());
            JSONObject entry = new JSONObject();
            entry.put("user", user);
            entry.put("role", roleResource.toJSON(userRole.getRole()));
            roleMappings.put(entry);
        }
        for (GroupRoleForTeam groupRole : target.getGroupRoles()) {
            JSONObject group = new JSONObject();
            group.put("id", groupRole.getGroup().getId());
            group.put("name", groupRole.getGroup().getName());
            JSONObject entry = new JSONObject();
            entry.put("group", group);
            entry.put("role", roleResource.toJSON(groupRole.getRole()));
            roleMappings.put(entry);
        }

        JSONObject result = new JSONObject();
        result.put("roleMappings", roleMappings);
        return result;
    }

    /**
     * All teams as a table, ordered by name unless another order is requested.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getTeams(@Context HttpServletRequest request, @Context UriInfo uriInfo)
    throws Exception {
        WebextTableFilter<TeamSpace> filter =
                new WebextTableFilter<TeamSpace>(uriInfo, request, TeamSpace.class);
        // The table is ordered by name only when the request names no order field of its own.
        if (filter.getOrderField() == null) {
            filter.setOrderField("name");
        }
        // The filter runs the query and supplies the output types the request asked for.
        return toResponse(filter.getResult(), filter.getRequestedOutputTypes());
    }

    /**
     * Deletes the team and its user, group and resource mappings; the team factory checks that
     * the current user may manage security.
     */
    @DELETE
    @Path("/{team}")
    public void deleteTeam(@PathParam("team") TeamParam teamParam) throws Exception {
        // The team factory checks that the caller may delete the team, deletes the mappings and
        // the team, and writes the audit entries.
        SecurityConfiguration.getTeamFactory().deleteTeam(teamParam.getValue());
    }

    /**
     * The team's active resources of the named type, each with the resource roles it holds in
     * the team (an empty list for a plain mapping), ordered by resource name.
     */
    @GET
    @Path("/{team}/resourceMappings/{type}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTeamSpaceResourceMappingsForType(@PathParam("team") TeamParam teamParam,
            @PathParam("type") String type) throws Exception {
        TeamSpace team = teamParam.getValue();
        // The type arrives as a name in the path and is resolved to the resource type before any
        // mapping is read.
        SecurityResourceType resourceType =
                SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName(type);
        List<ResourceForTeam> mappings = SecurityConfiguration.getResourceFactory()
                .getAllActiveResourcesForTeamByResourceType(team, resourceType);

        // The role map is keyed by resource id and built from the same mappings used below.
        Map<String, List<SecurityResourceRole>> roleMap =
                getResourceRoleMapForTeamSpaceMappings(team, resourceType, mappings);
        // Keying by id collapses a resource mapped several times into one entry. For example,
        // resource R held plainly and in roles A and B gives three mappings but one entry.
        Map<String, SecurityResource> resources = new LinkedHashMap<String, SecurityResource>();
        for (ResourceForTeam mapping : mappings) {
            resources.put(mapping.getResource().getId(), mapping.getResource());
        }
        List<SecurityResource> resourceList = new ArrayList<SecurityResource>(resources.values());
        // Resources are sorted by name after deduplication, so the output order does not follow
        // the order of the mappings.
        Collections.sort(resourceList, new NamedComparator());

        JSONArray result = new JSONArray();
        SecurityResourceResource resourceResource = new SecurityResourceResource();
        ResourceRoleResource resourceRoleResource = new ResourceRoleResource();
        for (SecurityResource resource : resourceList) {
            JSONArray resourceRoles = new JSONArray();
            // Each resource here came from a mapping, and the role map has an entry for each
            // mapping that matches this team and type, keyed by the same id.
            for (SecurityResourceRole role : roleMap.get(resource.getId())) {
                resourceRoles.put(resourceRoleResource.toJSON(role));
            }
            JSONObject entry = new JSONObject();
            entry.put("resource", resourceResource.toJSON(resource));
            entry.put("resourceRoles", resourceRoles);
            // Every entry is reported as a leaf with no children.
            entry.put("hasChildren", false);
            result.put(entry);
        }
        return result;
    }

    /**
     * The active resources of the named type, filtered by a name pattern (* as wildcard), that the
     * team does not hold; with a resource role, that the team does not hold in that role.
     */
    @GET
    @Path("/{team}/unmappedResources/{type}/{role}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getTeamUnmappedResources(@PathParam("team") TeamParam teamParam,
            @PathParam("type") String type,
            @PathParam("role") ResourceRoleParam resourceRoleParam,
            @QueryParam("name") String filterString) throws Exception {
        TeamSpace team = teamParam.getValue();
        SecurityResourceType resourceType =
                SecurityConfiguration.getResourceTypeFactory().getResourceTypeByName(type);
        // The role segment is optional; with no resource role, any active mapping of the type
        // counts as mapped.
        SecurityResourceRole role = (resourceRoleParam != null) ? resourceRoleParam.getValue() : null;

        List<ResourceForTeam> mappings;
        if (role != null) {
            // With a role, only mappings in that role count. A resource the team holds in some
            // other role still appears as unmapped.
            mappings = team.getActiveResourcesForResourceTypeAndRole(resourceType, role);
        }
        else {
            mappings = team.getActiveResourcesForResourceType(resourceType);
        }
        // Mapped resources are compared by resource equality against the candidate list.
        Set<SecurityResource> mapped = new HashSet<SecurityResource>();
        for (ResourceForTeam mapping : mappings) {
            mapped.add(mapping.getResource());
        }

        List<SecurityResource> candidates;
        if (filterString == null) {
            candidates = SecurityConfiguration.getResourceFactory()
                    .getAllActiveResourcesForResourceType(resourceType);
        }
        else {
            // Asterisks become SQL LIKE wildcards, and a trailing wildcard is added if missing.
            // For example, "web" becomes "web%" and "a*b" becomes "a%b%", so the name is matched
            // as a prefix.
            String pattern = filterString.replace('*', '%');
            if (!pattern.endsWith("%")) {
                pattern += "%";
            }
            candidates = SecurityConfiguration.getResourceFactory()
                    .getActiveResourcesOfTypeWithLikeName(resourceType, pattern);
        }

        JSONArray result = new JSONArray();
        SecurityResourceResource resourceResource = new SecurityResourceResource();
        for (SecurityResource candidate : candidates) {
            // A candidate is included only when the team does not already hold it under the chosen
            // mappings.
            if (!mapped.contains(candidate)) {
                result.put(resourceResource.toJSON(candidate));
            }
        }
        return result;
    }

    /**
     * @return the ids of the mapped resources, each once, in the order of the mappings
     */
    public List<String> getResourceIdListForTeamSpaceMappings(List<ResourceForTeam> mappings) {
        // The linked set keeps the first occurrence of each id in order. For example, mappings for
        // r1, r2 and r1 give [r1, r2].
        Set<String> ids = new LinkedHashSet<String>();
        for (ResourceForTeam mapping : mappings) {
            ids.add(mapping.getResource().getId());
        }
        return new ArrayList<String>(ids);
    }

    /**
     * Maps the id of each resource of the type that the team holds to the resource roles it holds
     * it in. A resource held without a role maps to an empty list (or to its other roles).
     */
    public Map<String, List<SecurityResourceRole>> getResourceRoleMapForTeamSpaceMappings(
            TeamSpace team, SecurityResourceType resourceType, List<ResourceForTeam> mappings) {
        Map<String, List<SecurityResourceRole>> result =
                new LinkedHashMap<String, List<SecurityResourceRole>>();
        for (ResourceForTeam mapping : mappings) {
            // Mappings for another team or for a resource of another type are skipped, so the map
            // covers only this team and this type.
            if (mapping.getTeamSpace().equals(team)
                    && mapping.getResource().getResourceType().equals(resourceType)) {
                String resourceId = mapping.getResource().getId();
                List<SecurityResourceRole> roles = result.get(resourceId);
                if (roles == null) {
                    roles = new ArrayList<SecurityResourceRole>();
                    result.put(resourceId, roles);
                }
                // A null role adds nothing, so a resource held only without a role maps to an
                // empty list. Repeated roles are added once: mappings (R, none), (R, A) and (R, A)
                // give R → [A].
                SecurityResourceRole role = mapping.getResourceRole();
                if (role != null && !roles.contains(role)) {
                    roles.add(role);
                }
            }
        }
        return result;
    }
}
