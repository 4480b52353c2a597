package com.torrotix.air.inventory.domain;

import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A version of a component that an environment (and, when a resource role is given, the resources of
 * that role) should have, with an inventory status: the desired inventory that compliancy is
 * measured against.
 * <p>
 * An entry is never changed in place once made: it is ghosted (ghostedDate set to the time in
 * milliseconds) when it no longer holds, and a ghostedDate of 0 marks an active entry.
 */
@Entity
@Table(name = "inv_desired_inventory")
public class DesiredInventoryEntry extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    @Column(name = "environment_id", length = 36)
    private String environmentId;

    @Column(name = "role_id", length = 36)
    private String roleId;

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
    protected DesiredInventoryEntry() {
    }

    public DesiredInventoryEntry(String environmentId, String roleId, String componentId, String versionId,
            String status, String requestId) {
        this.id = UUID.randomUUID();
        this.environmentId = environmentId;
        this.roleId = roleId;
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

    public String getEnvironmentId() {
        return environmentId;
    }

    public UUID getEnvironmentUuid() {
        return toUuid(environmentId);
    }

    public String getRoleId() {
        return roleId;
    }

    public UUID getRoleUuid() {
        return toUuid(roleId);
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
