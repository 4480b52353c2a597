/*
 * Holds a migrated team: a name, an id, user-to-role and group-to-role assignments, and resource
 * mappings that pair a resource id with a resource role id. fromJSON and toJSON convert it to and
 * from a JSON object with id, name and the usersToRoles, groupsToRoles and resourceMappings
 * arrays. Each resource mapping is created with a reference back to its team. getUserIdsForRoleId
 * and getGroupIdsForRoleId report which users or groups hold a role. addResourceMapping and
 * removeResourceMapping share getMapping so that each resource and role pair is added at most
 * once. Teams sort by name, ignoring case.
 */
package com.torrotix.ds.upgrade.upgrade50;

import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.persistence.IDGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.ObjectUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class MigrationTeam50
    implements Comparable<MigrationTeam50> {

    /**
     * One user holding one role on this team; a user with several roles has one entry per role.
     */
    private static class UserRoleOnTeam {
        private String userId;
        private String roleId;

        private UserRoleOnTeam(String userId, String roleId) {
            this.userId = userId;
            this.roleId = roleId;
        }
    }

    /**
     * One group holding one role on this team, stored the same way as the user assignments.
     */
    private static class GroupRoleOnTeam {
        private String groupId;
        private String roleId;

        private GroupRoleOnTeam(String groupId, String roleId) {
            this.groupId = groupId;
            this.roleId = roleId;
        }
    }

    /**
     * Builds the team through the no-argument constructor, so it has a generated id and three
     * empty lists, then fills each list from its JSON array; an absent array leaves its list
     * empty.
     */
    public static MigrationTeam50 fromJSON(JSONObject jsonObj) throws JSONException {
        UUID id = JSONUtilities.getUUIDFromJsonObject(jsonObj, "id");
        String name = JSONUtilities.getStringFromJsonObject(jsonObj, "name");

        JSONArray usersToRolesJson = JSONUtilities.getJsonArrayFromJsonObject(jsonObj, "usersToRoles");
        JSONArray groupsToRolesJson = JSONUtilities.getJsonArrayFromJsonObject(jsonObj, "groupsToRoles");
        JSONArray resourceMappingsJson = JSONUtilities.getJsonArrayFromJsonObject(jsonObj, "resourceMappings");

        MigrationTeam50 result = new MigrationTeam50();
        // The generated id is replaced only when the JSON supplies one.
        if (id != null) {
            result.id = id;
        }
        result.name = name;

        // usersToRoles
        if (usersToRolesJson != null) {
            for (int i = 0; i < usersToRolesJson.length(); i++) {
                JSONObject entryJson = usersToRolesJson.getJSONObject(i);
                String userId = JSONUtilities.getStringFromJsonObject(entryJson, "userId");
                String roleId = JSONUtilities.getStringFromJsonObject(entryJson, "roleId");


                // Entries are appended as they are read, with no duplicate check, so repeated
                // pairs in the JSON are kept; the role lookups further down drop repeats from
                // their results.
                result.usersToRoles.add(new UserRoleOnTeam( userId, roleId));
            }
        }

        // groupsToRoles
        if (groupsToRolesJson != null) {
            for (int i = 0; i < groupsToRolesJson.length(); i++) {
                JSONObject entryJson = groupsToRolesJson.getJSONObject(i);
                String groupId = JSONUtilities.getStringFromJsonObject(entryJson, "groupId");
                String roleId = JSONUtilities.getStringFromJsonObject(entryJson, "roleId");

                result.groupsToRoles.add(new GroupRoleOnTeam(groupId, roleId));
            }
        }

        // resourceMappings
        if (resourceMappingsJson != null) {
            for (int i = 0; i < resourceMappingsJson.length(); i++) {
                JSONObject entryJson = resourceMappingsJson.getJSONObject(i);
                String resourceId = JSONUtilities.getStringFromJsonObject(entryJson, "resourceId");
                UUID resourceRoleId = JSONUtilities.getUUIDFromJsonObject(entryJson, "resourceRoleId");

                // Passes the team being built as the owner of the mapping. As with the other
                // lists, duplicates in the JSON are not filtered here, unlike in
                // addResourceMapping.
                result.resourceMappings.add(new MigrationResourceTeamMapping50(result, resourceRoleId, resourceId));
            }
        }

        return result;
    }

    /**
     * Writes every field, including the id, under the same keys fromJSON reads, so a team written
     * here and read back keeps its id and all three lists in their order.
     */
    public static JSONObject toJSON(MigrationTeam50 team) throws JSONException {
        JSONObject result = new JSONObject();

        result.put("id", team.id);
        result.put("name", team.name);

        // usersToRoles
        JSONArray usersToRolesJson = new JSONArray();
        for (UserRoleOnTeam urt : team.usersToRoles) {
            JSONObject urtJson = new JSONObject();
            urtJson.put("userId", urt.userId);
            urtJson.put("roleId", urt.roleId);
            
            usersToRolesJson.put(urtJson);
        }
        result.put("usersToRoles", usersToRolesJson);

        // groupsToRoles
        JSONArray groupsToRolesJson = new JSONArray();
        for (GroupRoleOnTeam grt : team.groupsToRoles) {
            JSONObject grtJson = new JSONObject();
            grtJson.put("groupId", grt.groupId);
            grtJson.put("roleId", grt.roleId);

            groupsToRolesJson.put(grtJson);
        }
        result.put("groupsToRoles", groupsToRolesJson);

        // resourceMappings
        JSONArray resourceMappingsJson = new JSONArray();
        for (MigrationResourceTeamMapping50 rtm : team.resourceMappings) {
            JSONObject rtmJson = new JSONObject();
            rtmJson.put("resourceId", rtm.getResourceId());
            rtmJson.put("resourceRoleId", rtm.getResourceRoleId());

            resourceMappingsJson.put(rtmJson);
        }
        result.put("resourceMappings", resourceMappingsJson);

        return result;
    }

    private UUID id;
    private String name;
    private List<UserRoleOnTeam> usersToRoles;
    private List<GroupRoleOnTeam> groupsToRoles;
    private List<MigrationResourceTeamMapping50> resourceMappings;

    public MigrationTeam50() {
        this.id = IDGenerator.createID();
        this.usersToRoles = new ArrayList<>();
        this.groupsToRoles = new ArrayList<>();
        this.resourceMappings = new ArrayList<>();
    }

    public UUID getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Collects the user ids whose entry has the given role, in first-seen order and without
     * repeats. For example, entries (u1, r1), (u2, r1), (u1, r1), (u3, r2) give [u1, u2] for r1.
     * The contains check makes this quadratic in the number of entries.
     */
    public List<String> getUserIdsForRoleId(String roleId) {
        List<String> result = new ArrayList<>();
        for (UserRoleOnTeam urt : this.usersToRoles) {
            if (urt.roleId.equals(roleId) && !result.contains(urt.userId)) {
                result.add(urt.userId);
            }
        }
        return result;
    }

    /**
     * Works like getUserIdsForRoleId, but over the group assignments.
     */
    public List<String> getGroupIdsForRoleId(String roleId) {
        List<String> result = new ArrayList<>();
        for (GroupRoleOnTeam grt : this.groupsToRoles) {
            if (grt.roleId.equals(roleId) && !result.contains(grt.groupId)) {
                result.add(grt.groupId);
            }
        }
        return result;
    }

    /**
     * Adds a mapping owned by this team only when getMapping finds none with the same resource id
     * and resource role id, so repeated calls leave one mapping.
     */
    public void addResourceMapping(String resourceId, UUID resourceRoleId) {
        MigrationResourceTeamMapping50 existingMapping = this.getMapping(resourceId, resourceRoleId);
        if (existingMapping == null) {
            this.resourceMappings.add(new MigrationResourceTeamMapping50(this, resourceRoleId, resourceId));
        }
    }

    /**
     * Removes the matching mapping if one exists; a pair that is not present is ignored.
     */
    public void removeResourceMapping(String resourceId, UUID resourceRoleId) {
        MigrationResourceTeamMapping50 existingMapping = this.getMapping(resourceId, resourceRoleId);

        if (existingMapping != null) {
            this.resourceMappings.remove(existingMapping);
        }
    }

    /**
     * Returns the first mapping whose resource id and resource role id both match, or null when
     * none does. It compares with ObjectUtils.equals, so null matches null.
     */
    private MigrationResourceTeamMapping50 getMapping(String resourceId, UUID resourceRoleId) {
        MigrationResourceTeamMapping50 existingMapping = null;
        for (MigrationResourceTeamMapping50 mapping : this.resourceMappings) {
            if (ObjectUtils.equals(resourceId, mapping.getResourceId())
                    && ObjectUtils.equals(resourceRoleId, mapping.getResourceRoleId())) {

                existingMapping = mapping;
                break;
            }
        }
        return existingMapping;
    }

    /**
     * Returns the live list, so changes made through it skip the duplicate check in
     * addResourceMapping.
     */
    public List<MigrationResourceTeamMapping50> getResourceMappings() {
        return this.resourceMappings;
    }

    /**
     * Orders by name ignoring case, as MigrationRole50 does; if either name is null the result is
     * 0.
     */
    @Override
    public int compareTo(MigrationTeam50 other) {
        int result = 0;
        if (this.name != null && other.name != null) {
            result = this.name.toLowerCase().compareTo(other.name.toLowerCase());
        }
        return result;
    }
}
