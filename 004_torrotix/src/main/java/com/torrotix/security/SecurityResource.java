package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.List;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * The security side of one secured object: its name and type. Teams hold resources (through
 * {@link ResourceForTeam}), and permission checks look at the teams that hold the resource.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "securityServerCache")
@Entity
@Table(name = "sec_resource")
public class SecurityResource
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
    @NotNull
    @Column(name = "enabled")
    @Type(type = "yes_no")
    private boolean enabled = true;

    @ManyToOne
    @NotNull
    @JoinColumn(name = "sec_resource_type_id")
    private SecurityResourceType type;

    /**
     * True only on the instance built by the public constructor, that is, for a resource created
     * in this session; loaded resources are not new.
     */
    @Transient
    private transient boolean isNew = false;

    /**
     * Set when an enabled resource is disabled through this instance. Checks that refuse disabled
     * resources let a disabling one through, so the work that disables an object can finish.
     */
    @Transient
    private transient boolean disabling = false;

    /**
     * For Hibernate only.
     */
    private SecurityResource() {
    }

    public SecurityResource(SecurityResourceType type, String name) {
        this.type = type;
        this.name = name;
        this.isNew = true;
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

    public SecurityResourceType getResourceType() {
        return type;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        disabling = this.enabled && !enabled;
        this.enabled = enabled;
    }

    /**
     * @return true if this instance was disabled (from enabled) since it was loaded or created
     */
    public boolean isDisabling() {
        return disabling;
    }

    /**
     * @return true if the resource was created rather than loaded
     */
    public boolean isNew() {
        return isNew;
    }

    /**
     * @return the teams that hold this resource in any resource role
     */
    public List<TeamSpace> getTeamSpaces() {
        return SecurityConfiguration.getTeamFactory().getAllTeamsWithResource(this);
    }

    @Override
    public String toString() {
        return "SecurityResource: " + name;
    }
}
