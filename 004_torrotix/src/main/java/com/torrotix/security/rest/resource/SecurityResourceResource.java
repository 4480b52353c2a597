/*
 * Serves the team mappings of one security resource as JSON. ResourceParam turns the path value
 * into a SecurityResource and also checks that the current user can view it. The resource factory
 * then supplies that resource's mappings, and each one becomes one flat JSON object; mappings of
 * the system team are left out.
 */
package com.torrotix.security.rest.resource;

import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("resource")
public class SecurityResourceResource
extends AbstractResource<SecurityResource> {
    @Override
    protected JSONObject getBasicJSON(SecurityResource target) throws Exception {
        final JSONObject result = new JSONObject();
        result.put("id", target.getId());
        result.put("name", target.getName());
        return result;
    }

    @GET
    @Path("/{resource}/teamMappings")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getResourceTeamMappings(@PathParam("resource") ResourceParam resourceParam)
    throws JSONException {
        SecurityResource resource = resourceParam.getValue();

        final JSONArray result = new JSONArray();

        final List<ResourceForTeam> teamMappings =
                SecurityConfiguration.getResourceFactory().getResourceTeamMappings(resource);
        for (ResourceForTeam mapping : teamMappings) {
            // A mapping whose team id equals the configured system team id is skipped, so the
            // system team never shows up in the array.
            if (!mapping.getTeamSpace().getId().equals(
                    SecurityConfiguration.getInstance().getSystemTeamId())) {
                JSONObject entry = new JSONObject();

                // A mapping without a role yields an entry with no resourceRoleId or
                // resourceRoleLabel keys, while the resource type keys are always written; a
                // role-less mapping therefore gives teamId, teamLabel, resourceTypeId and
                // resourceTypeName only.
                if (mapping.getResourceRole() != null) {
                    entry.put("resourceRoleId", mapping.getResourceRole().getId());
                    entry.put("resourceRoleLabel", mapping.getResourceRole().getName());
                }
                if (mapping.getTeamSpace() != null) {
                    entry.put("teamId", mapping.getTeamSpace().getId());
                    entry.put("teamLabel", mapping.getTeamSpace().getName());
                }
                final SecurityResourceType resourceType =
                        mapping.getResource().getResourceType();
                entry.put("resourceTypeId", resourceType.getId());
                entry.put("resourceTypeName", resourceType.getName());
                result.put(entry);
            }
        }
        return result;
    }
}
