/*
 * Persists a task's link to a security resource and role, with an optional resource role. It
 * resolves eligible users from team spaces: teams mapped to the resource with a matching resource
 * role contribute the users in the role plus the users of groups in the role. Ids are stored as
 * plain strings and resolved through the security factories on each access.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.Group;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.Role;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Maps resources to tasks by Role
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name = "tsk_task_resource_role_map")
public class TaskResourceRoleMapping extends AbstractEntity<UUID> {
    private static final long serialVersionUID = -329482374L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @ManyToOne
    @JoinColumn(name = "task_id")
    private Task task;

    @NotNull
    @Column(name = "sec_resource_id")
    @Length(min = 1, max = 64)
    private String resourceId;

    @NotNull
    @Column(name = "sec_role_id")
    @Length(min = 1, max = 64)
    private String roleId;

    /**
     * Optional; null means the mapping only matches team mappings that have no resource role.
     */
    @Column(name = "sec_resource_role_id")
    @Length(min = 1, max = 64)
    private String resourceRoleId;

    // Construction ////////////////////////////////////////////////////////////
    /**
     * Non-public no-arg constructor for hibernate only
     */
    private TaskResourceRoleMapping() {
        // A new random id for new mappings; a loaded row gets its stored id.
        this.id = IDGenerator.createID();
    }

    /**
     * Constructor for mapping
     */
    public TaskResourceRoleMapping(Task task, SecurityResource resource,
            Role role, SecurityResourceRole resourceRole) {
        this();

        this.task = task;
        this.resourceId = resource.getId();
        this.roleId = role.getId();

        // A null resourceRole leaves resourceRoleId null instead of failing.
        if (resourceRole != null) {
            this.resourceRoleId = resourceRole.getId();
        }
    }

    /**
     * Stores the ids as given, without looking them up or checking them.
     */
    public TaskResourceRoleMapping(Task task, String resourceId, String roleId, String resourceRoleId) {
        this();
        this.task = task;
        this.resourceId = resourceId;
        this.roleId = roleId;
        this.resourceRoleId = resourceRoleId;
    }

    // Accessors ///////////////////////////////////////////////////////////////
    @Override
    public UUID getId() {
        return id;
    }

    public Task getTask() {
        return task;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getRoleId() {
        return roleId;
    }

    public String getResourceRoleId() {
        return resourceRoleId;
    }

    public SecurityResource getResource() {
        // Resolved on each call from the stored id.
        return SecurityConfiguration.getResourceFactory().getResourceById(resourceId);
    }

    public Role getRole() {
        return SecurityConfiguration.getRoleFactory().getRoleById(roleId);
    }

    public SecurityResourceRole getResourceRole() {
        SecurityResourceRole result = null;
        // Avoids a lookup when no resource role was recorded.
        if (resourceRoleId != null) {
            result = SecurityConfiguration.getResourceRoleFactory().getResourceRoleById(
                    resourceRoleId);
        }
        return result;
    }

    // Misc Accessors //////////////////////////////////////////////////////////
    public List<SecurityUser> getEligibleUsers() {
        Set<SecurityUser> resultSet = new HashSet<SecurityUser>();
        Role role = getRole();
        // An unresolvable role gives an empty list.
        if (role != null) {
            List<ResourceForTeam> teamMappings = SecurityConfiguration.getResourceFactory()
                    .getResourceTeamMappings(getResource());
            for (ResourceForTeam teamMapping : teamMappings) {
                // The null-safe comparison makes a mapping with no resource role match only team
                // mappings whose resource role is also null.
                if (ObjectUtils.equals(teamMapping.getResourceRole(), getResourceRole())) {
                    resultSet.addAll(teamMapping.getTeamSpace().getUsersInRole(role));
                    for (Group group : teamMapping.getTeamSpace().getGroupsInRole(role)) {
                        // Group members are expanded here, so users in the role directly or
                        // through a group are both included.
                        resultSet.addAll(group.getUsers());
                    }
                }
            }
        }

        // The set removes duplicates across teams and groups; the list order follows the HashSet
        // and is not fixed.
        return new ArrayList<SecurityUser>(resultSet);
    }

}
