/*
 * Assigns a security resource to a team space, optionally qualified by a resource role. The table
 * allows one row per resource, team and role. Equality and hashing use those three associations
 * and ignore the generated id, so two instances describing the same assignment are equal even
 * before either is saved.
 */
package com.torrotix.security;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.ObjectUtils;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name = "sec_resource_for_team",
        uniqueConstraints =
        @UniqueConstraint(columnNames = {"sec_resource_id", "sec_team_space_id", "sec_resource_role_id"}))
public class ResourceForTeam
implements Serializable {

    private static final long serialVersionUID = 2170465844622380405L;

    @Id
    @Column(name = "id")
    private String id;

    @ManyToOne
    @NotNull
    @JoinColumn(name = "sec_resource_id")
    private SecurityResource resource;

    @ManyToOne
    @NotNull
    @JoinColumn(name = "sec_team_space_id")
    private TeamSpace teamSpace;

    // Unlike the other two associations, this one has no NotNull constraint, and the constructor
    // accepts null for it.
    @ManyToOne
    @JoinColumn(name="sec_resource_role_id")
    private SecurityResourceRole resourceRole;

    private ResourceForTeam() {
        this.id = IDGenerator.createID().toString();
    }

    public ResourceForTeam(SecurityResourceRole resourceRole, SecurityResource resource, TeamSpace teamSpace) {
        this();
        // Only a non-null role is checked, so passing null skips this rule. A role marked deleted
        // raises TranslatableException.
        if (resourceRole != null && resourceRole.isDeleted()) {
            throw new TranslatableException("Cannot add new mappings to deleted resource roles.");
        }

        this.resource = resource;
        this.teamSpace = teamSpace;
        this.resourceRole = resourceRole;
    }

    public String getId() {
        return this.id;
    }

    private void setId(String id) {
        this.id = id;
    }

    public SecurityResource getResource() {
        return resource;
    }

    private void setResource(SecurityResource resource) {
        this.resource = resource;
    }

    public TeamSpace getTeamSpace() {
        return teamSpace;
    }

    private void setTeamSpace(TeamSpace teamSpace) {
        this.teamSpace = teamSpace;
    }

    public SecurityResourceRole getResourceRole() {
        return resourceRole;
    }

    private void setResourceRole(SecurityResourceRole role) {
        this.resourceRole = role;
    }

    @Override
    public boolean equals(Object other) {
        boolean result = false;

        if (other instanceof ResourceForTeam) {
            ResourceForTeam rhs = (ResourceForTeam) other;

            // ObjectUtils.equals treats two nulls as equal, so two assignments without a resource
            // role still match when their resource and team match.
            result =  ObjectUtils.equals(rhs.resource, this.resource);
            result &= ObjectUtils.equals(rhs.resourceRole, this.resourceRole);
            result &= ObjectUtils.equals(rhs.teamSpace, this.teamSpace);

        }

        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects hash alike.
        // ObjectUtils.hashCode gives 0 for null, so three null fields give 31*13*13*13 = 68107.
        int hash = 31;
        hash = 13*hash + ObjectUtils.hashCode(resource);
        hash = 13*hash + ObjectUtils.hashCode(resourceRole);
        hash = 13*hash + ObjectUtils.hashCode(teamSpace);

        return hash;
    }
}
