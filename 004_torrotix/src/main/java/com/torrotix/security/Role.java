package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A named set of actions. Users and groups hold roles in teams; what a role grants is the set of
 * its {@link RoleAction} mappings, each an action optionally limited to one resource role.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "securityServerCache")
@Entity
@Table(name = "sec_role")
public class Role
extends AbstractEntity<String>
implements Named {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();

    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name = "name")
    private String name;

    @Basic
    @Length(max = 4000)
    @Column(name = "description")
    private String description;

    @Basic
    @NotNull
    @Column(name = "enabled")
    @Type(type = "yes_no")
    private boolean enabled = true;

    /**
     * Zero while the role is live; the time it was ghosted otherwise.
     */
    @Basic
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate = 0;

    /**
     * For Hibernate only.
     */
    private Role() {
    }

    /**
     * Names of live roles are unique; the role factory checks that before saving.
     */
    public Role(String name) {
        this.name = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isGhosted() {
        return ghostedDate != 0;
    }

    public void setGhostedDate(long ghostedDate) {
        this.ghostedDate = ghostedDate;
    }

    /**
     * @return the role's action mappings as stored, ordered by action name
     */
    public List<RoleAction> getActions() {
        return SecurityConfiguration.getActionFactory().getAllActionsForRole(this);
    }

    /**
     * @return true if the role has a mapping for the action with exactly this resource role; a
     * null resource role matches only the mapping that has none
     */
    public boolean hasAction(Action action, SecurityResourceRole resourceRole) {
        boolean result = false;
        for (RoleAction roleAction : getActions()) {
            if (roleAction.getAction().equals(action)
                    && ObjectUtils.equals(roleAction.getResourceRole(), resourceRole)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * @return true if the role has the action with or without any resource role
     */
    public boolean hasActionFromAnyResourceRole(Action action) {
        boolean result = false;
        for (RoleAction roleAction : getActions()) {
            if (roleAction.getAction().equals(action)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Grants the action, limited to the resource role when one is given. The role factory checks
     * that the current user may manage security and audits the change.
     */
    public void addAction(Action action, SecurityResourceRole resourceRole) {
        SecurityConfiguration.getRoleFactory().addActionToRole(this, action, resourceRole);
    }

    /**
     * Removes the mapping for the action and resource role through the role factory.
     */
    public void removeAction(Action action, SecurityResourceRole resourceRole) {
        SecurityConfiguration.getRoleFactory().removeActionFromRole(this, action, resourceRole);
    }

    @Override
    public String toString() {
        return "Role: " + name;
    }
}
