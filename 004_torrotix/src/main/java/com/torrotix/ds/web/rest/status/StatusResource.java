/*
 * Serves deploy statuses over REST, split into version, inventory and snapshot kinds. GET handlers
 * fetch statuses from the status factory and serialize them through getBasicJSON. PUT creates a
 * status or updates an existing one after checking the manage permission, and DELETE marks a
 * status as ghosted rather than removing it. getExportJSON supplies a trimmed form without the id
 * for export, and both JSON forms turn the status's role id into a role name when the role can be
 * found.
 */
package com.torrotix.ds.web.rest.status;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

/**
 * A class containing resource methods for version, inventory and snapshot {@link Status}es
 *
 */
@Path("deploy/status")
public class StatusResource extends AbstractResource<Status> {
    
    /**
     * @return a new StatusResource
     */
    public static StatusResource getInstance() {
        // Each call returns a fresh instance; the GET handlers serialize through one of these
        // rather than through the instance handling the request.
        return new StatusResource();
    }

    /**
     * @param status
     * @return json used to display and make changes to this status
     * @throws Exception
     */
    @Override
    protected JSONObject getBasicJSON(Status status)
        throws Exception {
        JSONObject result = new JSONObject();
        result.put("id", status.getId());
        result.put("type", status.getType());
        result.put("name",  status.getName());
        result.put("description", status.getDescription());
        result.put("deleted", status.isDeleted());
        result.put("color", status.getColor());
        result.put("unique", status.isUnique());
        result.put("roleId", status.getRoleId());
        
        // The role name is added only when a role id is set and the role factory finds a role for
        // it; otherwise only roleId appears, and it may be null.
        Role role = null;
        if (status.getRoleId() != null) {
            role = SecurityConfiguration.getRoleFactory().getRoleById(status.getRoleId());
        }
        
        if (role != null) {
            result.put("roleName", role.getName());
        }
       
        return result;
    }
    
    @Override
    protected JSONObject getExportJSON(Status status) throws Exception {
        // Unlike the basic form, the export leaves out the database id and trims the status and
        // role names, so a null name is written as an empty string.
        JSONObject result = new JSONObject();
        result.put("type", status.getType());
        result.put("name",  StringUtils.trimToEmpty(status.getName()));
        result.put("description", status.getDescription());
        result.put("deleted", status.isDeleted());
        result.put("color", status.getColor());
        result.put("unique", status.isUnique());
        result.put("roleId", status.getRoleId());
        
        Role role = null;
        if (status.getRoleId() != null) {
            role = SecurityConfiguration.getRoleFactory().getRoleById(status.getRoleId());
        }
        
        if (role != null) {
            result.put("roleName", StringUtils.trimToEmpty(role.getName()));
        }
        
        return result;
    }

    @GET
    @Path("versionStatuses")
    @Produces("application/json")
    public JSONArray getVersionStatuses() throws Exception {
        List<Status> versionStatusList = getStatusFactory().getVersionStatuses();
        return getInstance().toJSON(versionStatusList);
    }
    
    @GET
    @Path("inventoryStatuses")
    @Produces("application/json")
    public JSONArray getInventoryStatuses() throws Exception {
        List<Status> inventoryStatusList = getStatusFactory().getInventoryStatuses();
        return getInstance().toJSON(inventoryStatusList);
    }
    
    @GET
    @Path("snapshotStatuses")
    @Produces("application/json")
    public JSONArray getSnapshotStatuses() throws Exception {
        List<Status> snapshotStatusList = getStatusFactory().getSnapshotStatuses();
        return getInstance().toJSON(snapshotStatusList);
    }

    @PUT
    @Produces("application/json")
    public JSONObject saveStatus(String input)
        throws Exception {
        JSONObject submittedJson = new JSONObject(input);
        
        SecuritySchemaHelper.getInstance().assertAction("Manage Statuses");
        
        String color = JSONUtilities.getStringFromJsonObject(submittedJson, "color");
        String description = JSONUtilities.getStringFromJsonObject(submittedJson, "description");
        // Boolean.valueOf accepts "true" in any letter case; any other text, including a missing
        // value, gives false.
        Boolean unique = Boolean.valueOf(JSONUtilities.getStringFromJsonObject(submittedJson, "unique"));
        String roleId = JSONUtilities.getStringFromJsonObject(submittedJson, "roleId");
        
        UUID existingId = JSONUtilities.getUUIDFromJsonObject(submittedJson, "existingId");
        
        Status result = null;
        StatusFactory factory = getStatusFactory();
        //If there is an existing ID then we can get the status right away
        if (existingId != null) {
            // Updating by id keeps the stored name and type; only color, description, uniqueness
            // and role are overwritten below.
            result = factory.getStatus(existingId);
        }
        else {
            String name = JSONUtilities.getStringFromJsonObject(submittedJson, "name");
            String typeString = JSONUtilities.getStringFromJsonObject(submittedJson, "type");
            
            // The type is matched without regard to case by upper-casing it first, so "version"
            // selects VERSION; a name that matches no constant makes valueOf throw
            // IllegalArgumentException.
            Status.StatusType type = Status.StatusType.valueOf(typeString.toUpperCase());
            Status existingStatus = null;
            if (type.equals(Status.StatusType.INVENTORY)) {
                existingStatus = factory.getInventoryStatus(name);
            }
            else if (type.equals(Status.StatusType.VERSION)) {
                existingStatus = factory.getVersionStatus(name);
            }
            else if (type.equals(Status.StatusType.SNAPSHOT)) {
                existingStatus = factory.getSnapshotStatus(name);
            }
            
            // A status of the same kind and name blocks creation only while it is not deleted; a
            // deleted one lets a new status with that name be created. A type outside the three
            // checked above leaves existingStatus null and skips this check.
            if (existingStatus != null && !existingStatus.isDeleted()) {
                throw new TranslatableException("Status already exists with name: %s", name);
            }
            
            result = factory.createStatus(type, name);
        }
        
        // These fields are applied to both the looked-up and the newly created status, and the
        // returned JSON reflects the values just set.
        result.setColor(color);
        result.setDescription(description);
        result.setUnique(unique);
        result.setRoleId(roleId);
        
        return toJSON(result);
    }
    
    @GET
    @Path("{status}")
    @Produces("application/json")
    public JSONObject getStatus(@PathParam("status") UUID statusId) throws Exception {
        Status status = getStatusFactory().getStatus(statusId);
        return getInstance().toJSON(status);
    }
    
    @DELETE
    @Path("{status}")
    public void deleteStatus(@PathParam("status") UUID statusId) throws Exception {
        Status status = getStatusFactory().getStatus(statusId);
        // Deletion only stamps the current time in milliseconds as the ghosted date; the status
        // object itself is not removed from the factory.
        status.setGhostedDate(new Date().getTime());
    }

    /**
     * Looked up on every call rather than cached in a field.
     */
    private StatusFactory getStatusFactory() {
        return FactoryLookup.getStatusFactory();
    }

}
