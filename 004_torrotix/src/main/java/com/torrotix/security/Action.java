/*
 * Maps a security action to the sec_action table and caches it in the security cache region for
 * reads and writes. An action's name must be unique only within its resource type, not across all
 * actions. Code builds an action from its resource type, name and optional category, and the
 * constructor registers it with that type; Hibernate uses the private constructor instead. Fields
 * are read through getters only; the license set is the one part that can change after
 * construction.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Something a user may do to resources of one {@link SecurityResourceType}. Roles grant actions
 * through {@link RoleAction} mappings.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "securityServerCache")
@Entity
@Table(name = "sec_action", uniqueConstraints = {
        @UniqueConstraint(columnNames = { "name", "sec_resource_type_id" })
})
public class Action
extends AbstractEntity<String>
implements Named {

    private static final long serialVersionUID = 1L;

    // The id is generated when the object is built, so an action has its id before it is ever
    // saved.
    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();

    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name = "name")
    private String name;

    @Basic
    @Length(max = 255)
    @Column(name = "category")
    private String category;

    // Stored as a Y or N character by Hibernate's yes_no type; new actions start enabled, and
    // nothing here can disable one.
    @Basic
    @NotNull
    @Column(name = "enabled")
    @Type(type = "yes_no")
    private boolean enabled = true;

    @ManyToOne
    @NotNull
    @JoinColumn(name = "sec_resource_type_id")
    private SecurityResourceType resourceType;

    /**
     * The license types under which the action may be used. Empty means the action is not bound
     * to any license type.
     */
    @ManyToMany
    @JoinTable(name = "sec_action_to_license_type",
            joinColumns = { @JoinColumn(name = "sec_action_id") },
            inverseJoinColumns = { @JoinColumn(name = "sec_license_type_id") })
    private Set<RclLicenseType> acceptedLicenses = new HashSet<RclLicenseType>();

    /**
     * For Hibernate only.
     */
    private Action() {
    }

    /**
     * The action is added to its type's action list.
     *
     * @param category may be null
     */
    public Action(SecurityResourceType resourceType, String name, String category) {
        // Every field is set before the action is handed to its type; a null resourceType still
        // sets them, then throws NullPointerException at the addAction call.
        this.resourceType = resourceType;
        this.name = name;
        this.category = category;
        resourceType.addAction(this);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public SecurityResourceType getResourceType() {
        return resourceType;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // Returns the mapped set itself, not a copy, so adding or removing through it changes the
    // action's license mapping.
    public Set<RclLicenseType> getAcceptedLicenses() {
        return acceptedLicenses;
    }

    @Override
    public String toString() {
        return "Action: " + name;
    }
}
