package com.torrotix.air.inventory.domain;

import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * The version of an environment's property sheet for a component that a deployment used.
 * <p>
 * An entry is never changed in place once made: it is ghosted (ghostedDate set to the time in
 * milliseconds) when it no longer holds, and a ghostedDate of 0 marks an active entry.
 */
@Entity
@Table(name = "inv_env_prop_inventory")
public class EnvironmentPropertyInventoryEntry extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @Column(name = "environment_id", length = 36)
    private String environmentId;

    @Column(name = "component_id", length = 36)
    private String componentId;

    @Column(name = "prop_version")
    private Integer propVersion;

    @Column(name = "request_id", length = 36)
    private String requestId;

    /** milliseconds since the epoch */
    @Column(name = "date_created", nullable = false)
    private long dateCreated;

    /** milliseconds since the epoch; 0 while the entry is active */
    @Column(name = "ghosted_date", nullable = false)
    private long ghostedDate;

    /**
     * For Hibernate.
     */
    protected EnvironmentPropertyInventoryEntry() {
    }

    public EnvironmentPropertyInventoryEntry(String environmentId, String componentId, Integer propVersion,
            String requestId) {
        this.id = UUID.randomUUID();
        this.environmentId = environmentId;
        this.componentId = componentId;
        this.propVersion = propVersion;
        this.requestId = requestId;
        this.dateCreated = System.currentTimeMillis();
        this.ghostedDate = 0L;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getEnvironmentId() {
        return environmentId;
    }

    public UUID getEnvironmentUuid() {
        return toUuid(environmentId);
    }

    public String getComponentId() {
        return componentId;
    }

    public UUID getComponentUuid() {
        return toUuid(componentId);
    }

    public Integer getPropVersion() {
        return propVersion;
    }

    public String getRequestId() {
        return requestId;
    }

    public UUID getRequestUuid() {
        return toUuid(requestId);
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public long getGhostedDate() {
        return ghostedDate;
    }

    public void setGhostedDate(long ghostedDate) {
        this.ghostedDate = ghostedDate;
    }

    /**
     * @return true once the entry has been ghosted
     */
    public boolean isDeleted() {
        return ghostedDate != 0L;
    }

    private static UUID toUuid(String id) {
        return (id == null) ? null : UUID.fromString(id);
    }
}
