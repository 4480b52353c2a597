package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.event.eventType.GroupAddedToRoleEvent;
import com.torrotix.security.event.eventType.UserAddedToRoleEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A team consisting of users with roles and resources.
 */
@Cache(
        usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCacheNoVersion"
)
@Entity
@Table(name = "sec_team_space")
public class TeamSpace
implements Named, Serializable, Comparable<TeamSpace> {
//******************************************************************************
// CONSTANTS
//******************************************************************************
    private static final long serialVersionUID = 1L;

    public static final int MAX_NAME_LENGTH = 255;

    public static final int MAX_DESCRIPTION_LENGTH = 4000;
//******************************************************************************
// FIELDS
//******************************************************************************
    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();
    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name = "name")
    private String name;
    @Basic
    @Length(min = 0, max = 4000)
    @Column(name = "description")
    private String description;
    @Basic
    @NotNull
    @Column(name = "enabled")
    @Type(type = "yes_no")
    private boolean enabled = true;

    /**
     * Mapped by UserRoleForTeam.teamSpace, so the stored rows belong to that side. This set
     * mirrors them in memory, and the team factory creates and deletes the actual rows.
     */
    @OneToMany(mappedBy="teamSpace")
    @Sort(type = SortType.NATURAL)
    private SortedSet<UserRoleForTeam> userRoleForTeam = new TreeSet<UserRoleForTeam>();


    @OneToMany(mappedBy="teamSpace")
    @Sort(type = SortType.NATURAL)
    private SortedSet<GroupRoleForTeam> groupRoleForTeam = new TreeSet<GroupRoleForTeam>();

    /**
     * Create a new Team.
     */
    public TeamSpace() {
    }

    /**
     * The name is assigned before the existence check. A name already used by another team raises
     * AirSecurityException.
     */
    public TeamSpace(String name) throws AirSecurityException {
        this.name = name;
        if (SecurityConfiguration.getTeamFactory().teamExists(name)) {
            throw new AirSecurityException("TeamSpace '%s' already exists.", name);
        }
    }

    /**
     * Adds a resource to a named resource role to the team.
     * @param resourceRole the resource role that the resource serves in the team
     * @param resource the resource to add
     */
    public void addResource(SecurityResourceRole resourceRole, SecurityResource resource)
    throws AirSecurityException {
        SecurityConfiguration.getTeamFactory().addResourceRoleForResourceToTeam(resourceRole, resource, this);
    }
    
    /**
     * Removes a resource from a named resource role to the team.
     * @param resourceRole the resource role that the resource serves in the team
     * @param resource the resource to remove
     */
    public void removeResource(SecurityResourceRole resourceRole, SecurityResource resource) {
        SecurityConfiguration.getTeamFactory().removeResourceFromTeam(this, resourceRole, resource);
    }
    
    /**
     * Get all roles (userRoles) associated with team
     */
    public List<Role> getRoles() {
        return SecurityConfiguration.getRoleFactory().getAllRolesForTeam(this);
    }
    
    /**
     * Get all resource types used in the team
     */
    public List<SecurityResourceType> getResourceTypes() {
        return SecurityConfiguration.getResourceTypeFactory().getAllResourceTypesForTeam(this);
    }
    
    /**
     * Get all roles handing resources in the team
     */
    public List<SecurityResourceRole> getResourceRoles() {
        return SecurityConfiguration.getResourceRoleFactory().getResourceRolesForTeam(this);
    }
    
    /**
     * Get all associations between resources and resource roles in a team that use resource type
     */
    public List<ResourceForTeam> getResourcesForResourceType(SecurityResourceType type) {
        return SecurityConfiguration.getResourceFactory().getAllResourcesForTeamByResourceType(this, type);
    }

    /**
     * Get the active associations in a team that use the resource type and resource role
     */
    public List<ResourceForTeam> getActiveResourcesForResourceTypeAndRole(SecurityResourceType type,
            SecurityResourceRole resourceRole) {
        return SecurityConfiguration.getResourceFactory()
                .getAllActiveResourcesForTeamByResourceTypeAndRole(this, type, resourceRole);
    }

    /**
     * Get the active associations in a team that use the resource type
     */
    public List<ResourceForTeam> getActiveResourcesForResourceType(SecurityResourceType type) {
        return SecurityConfiguration.getResourceFactory().getAllActiveResourcesForTeamByResourceType(this, type);
    }
    
    /**
     * Get all (user and group) roles ranging over users for team
     * Performs sub-queries
     */
    public List<Role> getRolesForUser(SecurityUser user) {
        // Union of direct roles and roles held through groups. The set drops duplicates, and the
        // resulting order is unspecified. Each group is asked about membership, which may query.
        Set<Role> roles = new HashSet<Role>(getDirectRolesForUser(user));
        for (GroupRoleForTeam groupRole : this.groupRoleForTeam) {
            if (groupRole.getGroup().containsUser(user)) {
                roles.add(groupRole.getRole());
            }
        }
        return new ArrayList<Role>(roles);
    }

    /**
     * Get all user roles ranging over users for team
     * Does not perform sub-queries
     */
    public List<Role> getDirectRolesForUser(SecurityUser user) {
        List<Role> roles = new ArrayList<Role>();
        for (UserRoleForTeam userRole : this.userRoleForTeam) {
            // Matches users by realm and name, per SecurityUser.equals, not by id.
            if (userRole.getUser().equals(user)) {
                roles.add(userRole.getRole());
            }
        }
        return roles;
    }

    /**
     * Get all roles assigned to the group in the team
     */
    public List<Role> getRolesForGroup(Group group) {
        List<Role> roles = new ArrayList<Role>();

        for (GroupRoleForTeam groupRole : this.groupRoleForTeam) {
            if (groupRole.getGroup().equals(group)) {
                roles.add(groupRole.getRole());
            }
        }
        return roles;
    }

	/**
	 * Adds a user to a named role in the team.
	 *
	 * @param user The user to add.
	 * @param role The role to assign to this team.
	 * @throws AirSecurityException If the user may not be added to teams.
	 */
	public void addUserToRole(SecurityUser user, Role role)
	        throws AirSecurityException {

	    // Users the configuration forbids are refused with an exception. A role already held,
	    // directly or through any group, is a no-op and fires no event, so no direct assignment is
	    // added on top of a group one.
	    if (SecurityConfiguration.getInstance().userCanBeAddedToTeams(user.getId())) {
	        if (!getRolesForUser(user).contains(role)) {
	            // The factory creates the row; keeping the returned row here lets later checks see
	            // it without a reload.
	            this.userRoleForTeam.add(SecurityConfiguration.getTeamFactory().addUserToTeam(this, user, role));

                // The event fires only after the row exists, and only when listeners are
                // registered.
                if (SecurityConfiguration.getInstance().hasEventListeners()) {
                    new UserAddedToRoleEvent(user, this).fire();
                }
	        }
	    }
	    else {
	        throw new AirSecurityException("User is not allowed to be added to teams.");
	    }


	}

    public void addGroupToRole(Group group, Role role)
            throws AirSecurityException {

        // Unlike users, groups get no permission check, and only the group's own roles count as
        // already held.
        if (!getRolesForGroup(group).contains(role)) {
            this.groupRoleForTeam.add(SecurityConfiguration.getTeamFactory().addGroupToTeam(this, group, role));

            if (SecurityConfiguration.getInstance().hasEventListeners()) {
                new GroupAddedToRoleEvent(group, this).fire();
            }
        }
    }

    /**
     * remove a user from a team name role.
     * @param user The user to remove.
     * @param role The role that the user serves in this team
     */
    public boolean removeUserFromRole(SecurityUser user, Role role) {
        // Returns false with no factory call when there is no matching entry in memory. Removing
        // inside the loop is valid only because the loop breaks right after.
        boolean ret = false;
        for (UserRoleForTeam userRole : this.userRoleForTeam) {
            if (userRole.getUser().equals(user) &&
                userRole.getRole().equals(role)) {
                    this.userRoleForTeam.remove(userRole);
                    ret = SecurityConfiguration.getTeamFactory().removeUserFromRole(this, user, role);
                    break;
                }
        }
        return ret;
    }

    /**
     * remove a group from a team name role.
     * @param group The group to remove.
     * @param role The role that the group serves in this team
     */
    public void removeGroupFromRole(Group group, Role role) {
        // Same pattern as removeUserFromRole: drop the first match, tell the factory, then stop
        // iterating.
        for (GroupRoleForTeam groupRole : this.groupRoleForTeam) {
            if (groupRole.getGroup().equals(group) &&
            		groupRole.getRole().equals(role)) {
                this.groupRoleForTeam.remove(groupRole);
                SecurityConfiguration.getTeamFactory().removeGroupFromRole(this, group, role);
                break;
            }
        }
    }

    /**
     * get all of the users with any role in the team
     *
     * @return A list of SecurityUser objects that are members of this team.
     */
    public List<SecurityUser> getUsers() {
        return SecurityConfiguration.getUserFactory().getAllUsersInTeam(this);
    }

    /**
     * get all of the groups with any role in the team
     *
     * @return A list of Group objects that have a role in this team.
     */
    public List<Group> getGroups() {
        return SecurityConfiguration.getGroupFactory().getGroupsInAnyRoleForTeam(this);
    }
    
    /**
     * Get users with role user or group in team
     */
    public List<SecurityUser> getUsersInRole(Role role) {
        // A user holding the role both directly and through a group appears once; the order is
        // unspecified.
        Set<SecurityUser> users = new HashSet<SecurityUser>();
        for (UserRoleForTeam userRole: this.userRoleForTeam) {
            if (userRole.getRole().equals(role)) {
                users.add(userRole.getUser());
            }
        }
        for (Group groupInRole : getGroupsInRole(role)) {
            users.addAll(groupInRole.getUsers());
        }
        return new ArrayList<SecurityUser>(users);
    }

    /**
     * Removes all user roles from the team
     */
    public void removeAllUserRoles() {
        // Rows are removed through the factory while iterating, and the set is cleared only
        // afterwards, since removing during the loop would break iteration.
        for (UserRoleForTeam ur : this.userRoleForTeam) {
            SecurityConfiguration.getTeamFactory().removeUserFromRole(this, ur.getUser(), ur.getRole());
        }
        this.userRoleForTeam.clear();
    }

    /**
     * Removes all group roles from the team
     */
    public void removeAllGroupRoles() {
        for (GroupRoleForTeam gr : this.groupRoleForTeam) {
            SecurityConfiguration.getTeamFactory().removeGroupFromRole(this, gr.getGroup(),  gr.getRole());
        }
        this.groupRoleForTeam.clear();
    }

    /**
     * Returns a copy, so callers cannot change the team's own sets.
     */
    public List<UserRoleForTeam> getUserRoles() {
        return new ArrayList<UserRoleForTeam>(this.userRoleForTeam);
    }
    
    public List<GroupRoleForTeam> getGroupRoles() {
        return new ArrayList<GroupRoleForTeam>(this.groupRoleForTeam);
    }
    /**
     * Gets list of groups that are assigned to the role in the team
     */
	public List<Group> getGroupsInRole(Role role) {
	    List<Group> groups = new ArrayList<Group>();

	    for (GroupRoleForTeam groupRole : this.groupRoleForTeam) {
	        if (groupRole.getRole().equals(role)) {
	            groups.add(groupRole.getGroup());
	        }
	    }

	    return groups;
	}
	
	//  Getters and setters

	/**
	 * Gets the team's name.
	 * 
	 * @return The team's name.
	 */
	@Override
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
	    this.name = name;
	}

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

	/**
	 * Gets the team's ID.
	 * 
	 * @return The team's id.
	 */
	public String getId() {
		return this.id;
	}

	/**
	 * @return The team's description.
	 */
	public String getDescription() {
	    return description;
	}

	public void setDescription(String description) {
	    this.description = description;
	}

	//  Overrides
	
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "TeamSpace: " + this.getName();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TeamSpace)) {
            return false;
        }

        // Equality is by id, while compareTo orders by name. Two different teams with the same
        // name compare as 0, so a sorted set keeps only one of them.
        TeamSpace teamSpace = (TeamSpace)obj;

        // ID must match.
        return teamSpace.getId().equals(this.getId());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return this.getId().hashCode();
    }

    @Override
    public int compareTo(TeamSpace other) {
        // Both names must be non-null.
        return name.compareTo(other.name);
    }
    
    /**
     * True if the user has given role in some way in this Team
     */
    public boolean hasUserRole(SecurityUser u, Role r) {
        // Direct assignments are checked first and return on the first match; group membership is
        // consulted only when no direct match exists.
        boolean result = false;
    
        // check individual roles first
        for (UserRoleForTeam userRole : this.userRoleForTeam) {
            if (userRole.getUser().equals(u) &&
                userRole.getRole().equals(r)) {
                return true;
            }
        }
        
        // check the group roles next
        for (GroupRoleForTeam groupRole : this.groupRoleForTeam) {
            if (groupRole.getGroup().containsUser(u) &&
                groupRole.getRole().equals(r)) {
                return true;
            }
        }
        return result;
    }
    
    /**
     * True if the group has been assigned the given role in this Team
     */
    public boolean hasGroupRole(Group g, Role r) {
        boolean result = false;
    
        // check the group roles
        for (GroupRoleForTeam groupRole : this.groupRoleForTeam) {
            if (groupRole.getGroup().equals(g) &&
                groupRole.getRole().equals(r)) {
                return true;
            }
        }
        return result;
    }
}
