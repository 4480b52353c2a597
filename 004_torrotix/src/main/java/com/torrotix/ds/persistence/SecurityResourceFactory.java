/*
 * Creates security resources for secured domain classes and attaches team role mappings to them.
 * Every creation overload ends in the four-argument createResourceWithTeams. That method validates
 * the name and checks create or create-from-template permission when the class has a create
 * action. It then creates a resource of the class's type and grants each listed role on each
 * non-system team. Mappings come from the current user's default teams, from a list of team-role
 * pairs or from an existing resource; admins get no default teams.
 */
package com.torrotix.ds.persistence;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.util.Validate;
import com.torrotix.security.Action;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SecurityResourceFactory {
    public static final String UUID_PATTERN = "________-____-____-____-____________";

    /**
     * Same as the three-argument overload with isFromTemplate false.
     */
    public SecurityResource createResourceForSecured(Class<? extends UDSecured> securedClass, String name) {
        return createResourceForSecured(securedClass, name, false);
    }

    public SecurityResource createResourceForSecured(Class<? extends UDSecured> securedClass, String name,
            boolean isFromTemplate) {
        Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings = new HashMap<TeamSpace, List<SecurityResourceRole>>();
        // Admins keep the empty map, so their new resources get no team mappings here; other users
        // get their default teams for this resource type.
        if (!UserLookup.isAdmin(UserLookup.getUser())) {
            SecurityResourceType resourceType =
                SecuritySchemaHelper.getInstance().getResourceTypeForSecuredClass(securedClass);
            teamRoleMappings = SecuritySchemaHelper.getInstance().getDefaultTeamsForUserAndType(resourceType);
        }
        return createResourceWithTeams(securedClass, name, teamRoleMappings, isFromTemplate);
    }

    public SecurityResource createResourceForSecuredWithoutTeams(Class<? extends UDSecured> securedClass, String name) {
        // An empty map still passes through name validation and the create permission check.
        Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings = new HashMap<TeamSpace, List<SecurityResourceRole>>();
        return createResourceWithTeams(securedClass, name, teamRoleMappings);
    }

    public SecurityResource createResourceWithTeams(Class<? extends UDSecured> securedClass, String name,
            List<ResourceForTeam> mappings) {
        Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings = new HashMap<TeamSpace, List<SecurityResourceRole>>();
        // Groups pairs by team and adds a role once per team. Example: pairs (A,r1), (A,r1),
        // (B,r2) give A→[r1] and B→[r2].
        for (ResourceForTeam mapping : mappings) {
            TeamSpace teamSpace = mapping.getTeamSpace();
            SecurityResourceRole resourceRole = mapping.getResourceRole();
            if (!teamRoleMappings.containsKey(teamSpace)) {
                teamRoleMappings.put(teamSpace, new ArrayList<SecurityResourceRole>());
            }
            List<SecurityResourceRole> rolesForTeam = teamRoleMappings.get(teamSpace);
            if (!rolesForTeam.contains(resourceRole)) {
                rolesForTeam.add(resourceRole);
            }
        }
        return createResourceWithTeams(securedClass, name, teamRoleMappings);
    }

    public SecurityResource createResourceWithTeams(Class<? extends UDSecured> securedClass, String name,
            Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings) {
        return createResourceWithTeams(securedClass, name, teamRoleMappings, false);
    }

    public SecurityResource createResourceWithTeamsFromExisting(Class<? extends UDSecured> securedClass, String name,
            SecurityResource existingResource) {
        // Copies the existing resource's team roles; isFromTemplate is false, so the plain create
        // permission is checked.
        return createResourceWithTeams(securedClass, name, getTeamRoleMappings(existingResource));
    }

    public Map<TeamSpace, List<SecurityResourceRole>> getTeamRoleMappings(SecurityResource existingResource) {
        if (existingResource == null) {
            throw new TranslatableException("Requires an existing resource; cannot get team mapping for null");
        }

        Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings = new HashMap<TeamSpace, List<SecurityResourceRole>>();
        List<ResourceForTeam> rftList = 
            SecurityConfiguration.getResourceFactory().getResourceTeamMappings(existingResource);
        // Unlike the list overload, repeated team-role pairs are kept, so a team's list can hold
        // the same role twice.
        for (ResourceForTeam rft : rftList) {
            TeamSpace ts = rft.getTeamSpace();
            List<SecurityResourceRole> srrList = teamRoleMappings.get(ts);
            if (srrList == null) {
                srrList = new ArrayList<SecurityResourceRole>();
                teamRoleMappings.put(ts, srrList);
             }
            srrList.add(rft.getResourceRole());
        }
        return teamRoleMappings;
    }

    public SecurityResource createResourceWithTeams(Class<? extends UDSecured> securedClass, String name,
            Map<TeamSpace, List<SecurityResourceRole>> teamRoleMappings,  boolean isFromTemplate) {
        // The name is checked against the bounds 1 and 255 before any permission check or resource
        // creation.
        Validate.checkStringLength(name, 1, 255, "name");

        // Classes without a create action skip both permission checks in this method.
        if(createPermissionExistsForSecured(securedClass)) {
            if (isFromTemplate) {
                checkCreateFromTemplatePermissions(securedClass);
            }
            else {
                checkCreatePermissions(securedClass);
            }
        }

        SecurityResourceType type = SecuritySchemaHelper.getInstance().getResourceTypeForSecuredClass(securedClass);
        // The resource exists before any team roles are added, and each role is attached to this
        // new result.
        SecurityResource result = SecurityConfiguration.getResourceFactory().createResource(type, name);

        for (TeamSpace team : teamRoleMappings.keySet()) {
            // Roles mapped to the system team are ignored, whatever the mapping lists.
            if (!team.getId().equals(SecurityConfiguration.getInstance().getSystemTeamId())) {
                List<SecurityResourceRole> rolesForResourceOnTeam = teamRoleMappings.get(team);
                for (SecurityResourceRole role : rolesForResourceOnTeam) {
                    FactoryLookup.getTeamFactory().addResourceRoleForResourceToTeam(role, result, team);
                }
            }
        }

        return result;
    }

    private boolean createPermissionExistsForSecured(Class<? extends UDSecured> securedClass) {
        Action createAction = SecuritySchemaHelper.getInstance().getCreateActionForSecuredClass(securedClass);

        // A null create action means the class defines no create permission.
        return createAction != null;
    }

    private void checkCreatePermissions(Class<? extends UDSecured> securedClass) {
        if (!SecuritySchemaHelper.getInstance().userCanCreate(securedClass)) {
            // The message uses the simple class name, so a class named Foo gives "create a Foo".
            throw new SecurityException(String.format("User does not have permissions to create a %s",
                    securedClass.getSimpleName()));
        }
    }

    private void checkCreateFromTemplatePermissions(Class<? extends UDSecured> securedClass) {
        if (!SecuritySchemaHelper.getInstance().userCanCreateFromTemplate(securedClass)) {
            throw new SecurityException(String.format("User does not have permissions to create a %s from a template.",
                    securedClass.getSimpleName()));
        }
    }
}
