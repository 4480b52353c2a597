package com.torrotix.air.inventory.domain;

import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * The version of a property sheet (by path) that a deployment applied to a resource's configuration.
 * <p>
 * An entry is never changed in place once made: it is ghosted (ghostedDate set to the time in
 * milliseconds) when it no longer holds, and a ghostedDate of 0 marks an active entry.
 */
@Entity
@Table(name = "inv_resource_config_inventory")
public class ResourceConfigInventoryEntry extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @Column(name = "resource_id", length = 36)
    private String resourceId;

    @Column(name = "prop_sheet_path", length = 1024, nullable = false)
    private String propSheetPath;

    @Column(name = "prop_sheet_version")
    private Integer propSheetVersion;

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
    protected ResourceConfigInventoryEntry() {
    }

    public ResourceConfigInventoryEntry(String resourceId, String propSheetPath, Integer propSheetVersion,
            String requestId) {
        this.id = UUID.randomUUID();
        this.resourceId = resourceId;
        this.propSheetPath = propSheetPath;
        this.propSheetVersion = propSheetVersion;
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

    public String getPropSheetPath() {
        return propSheetPath;
    }

    public Integer getPropSheetVersion() {
        return propSheetVersion;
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
