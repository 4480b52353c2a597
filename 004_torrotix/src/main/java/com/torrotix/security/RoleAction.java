/*
 * Grants one action to one role, optionally limited to a resource role. The table allows one row
 * per role, action and resource role. The two-argument constructor builds the form without a
 * resource role by setting it to null. Every field is fixed after construction because all setters
 * are private.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_role_action",
uniqueConstraints =
@UniqueConstraint(columnNames = {"sec_role_id", "sec_action_id", "sec_resource_role_id"}))
public class RoleAction
extends AbstractEntity<String> {

    private static final long serialVersionUID = 2170465844622380405L;

    @Id
    @Column(name = "id")
    private String id;

    @ManyToOne
    @NotNull
    @JoinColumn(name = "sec_role_id")
    private Role role;

    @ManyToOne
    @NotNull
    @JoinColumn(name = "sec_action_id")
    private Action action;

    // Has no NotNull constraint, and the two-argument constructor sets it to null.
    @ManyToOne
    @JoinColumn(name="sec_resource_role_id")
    private SecurityResourceRole resourceRole;

    // Generates the id for both public constructors and for instances Hibernate builds.
    private RoleAction() {
        this.id = IDGenerator.createID().toString();
    }

    // Null role or action arguments are accepted here and are rejected only by NotNull validation.
    public RoleAction(Role role, Action action, SecurityResourceRole resourceRole) {
        this();

        this.role = role;
        this.action = action;
        this.resourceRole = resourceRole;
    }

    public RoleAction(Role role, Action action) {
        this();

        this.role = role;
        this.action = action;
        this.resourceRole = null;
    }

    @Override
    public String getId() {
        return this.id;
    }

    private void setId(String id) {
        this.id = id;
    }

    public Role getRole() {
        return role;
    }

    private void setRole(Role role) {
        this.role = role;
    }

    public Action getAction() {
        return action;
    }

    private void setAction(Action action) {
        this.action = action;
    }

    public SecurityResourceRole getResourceRole() {
        return resourceRole;
    }

    private void setResourceRole(SecurityResourceRole resourceRole) {
        this.resourceRole = resourceRole;
    }
}
