package com.torrotix.air.inventory.domain;

import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A version of a component that is on a resource, with an inventory status (for example "Active"): the
 * resource inventory that deployments record.
 * <p>
 * An entry is never changed in place once made: it is ghosted (ghostedDate set to the time in
 * milliseconds) when it no longer holds, and a ghostedDate of 0 marks an active entry.
 */
@Entity
@Table(name = "inv_resource_inventory")
public class ResourceInventoryEntry extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @Column(name = "resource_id", length = 36)
    private String resourceId;

    @Column(name = "component_id", length = 36)
    private String componentId;

    @Column(name = "version_id", length = 36)
    private String versionId;

    @Column(name = "status", nullable = false)
    private String status;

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
    protected ResourceInventoryEntry() {
    }

    public ResourceInventoryEntry(String resourceId, String componentId, String versionId, String status,
            String requestId) {
        this.id = UUID.randomUUID();
        this.resourceId = resourceId;
        this.componentId = componentId;
        this.versionId = versionId;
        this.status = status;
        this.requestId = requestId;
        this.dateCreated = System.currentTimeMillis();
        this.ghostedDate = 0L;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getResourceId() {
        return resourceId;
    }

    public UUID getResourceUuid() {
        return toUuid(resourceId);
    }

    public String getComponentId() {
        return componentId;
    }

    public UUID getComponentUuid() {
        return toUuid(componentId);
    }

    public String getVersionId() {
        return versionId;
    }

    public UUID getVersionUuid() {
        return toUuid(versionId);
    }

    public String getStatus() {
        return status;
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
