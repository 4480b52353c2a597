package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.validator.constraints.Length;

/**
 * A named part that a resource of one type can play in a team (for example a kind of
 * environment). Role actions and team mappings may name a resource role; deleting one only
 * ghosts it, so old mappings keep pointing at it.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "securityServerCache")
@Entity
@Table(name = "sec_resource_role")
public class SecurityResourceRole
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

    @ManyToOne
    @NotNull
    @JoinColumn(name = "sec_resource_type_id")
    private SecurityResourceType resourceType;

    /**
     * Zero while the role is live; the time it was deleted otherwise.
     */
    @Basic
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate = 0;

    /**
     * For Hibernate only.
     */
    private SecurityResourceRole() {
    }

    public SecurityResourceRole(SecurityResourceType resourceType, String name) {
        this.resourceType = resourceType;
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

    public SecurityResourceType getResourceType() {
        return resourceType;
    }

    /**
     * @return true once the role has been deleted (ghosted)
     */
    public boolean isDeleted() {
        return ghostedDate != 0;
    }

    public void setGhostedDate(long ghostedDate) {
        this.ghostedDate = ghostedDate;
    }

    @Override
    public String toString() {
        return "SecurityResourceRole: " + name;
    }
}
