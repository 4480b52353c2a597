/*
 * Stores, as a cached JPA entity, a root application process request and all application process
 * requests that point back to it. The id is generated when the object is constructed, and equality
 * and hashing depend only on that id. Links are kept on the request side through its
 * deploymentRequest field.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.ForeignKey;
import org.hibernate.annotations.Type;

/**
 * This class owns a root process request and all of its sub-requests.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name = "rt_deployment_request")
public class DeploymentRequest extends AbstractEntity<UUID> {
    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    /**
     * The join column is not updatable, so the root cannot be changed after the row is inserted.
     */
    @NotNull
    @OneToOne
    @JoinColumn(name = "app_process_request_id", updatable = false)
    // no foreign key: the history clean-up (DeploymentRequestFactory) deletes the application
    // requests before their deployment request
    @ForeignKey(name = "none")
    private ApplicationProcessRequest rootRequest;

    /**
     * This is the inverse side, so this entity never writes the column. The list reflects each
     * request's deploymentRequest field.
     */
    @OneToMany(mappedBy = "deploymentRequest")
    private List<ApplicationProcessRequest> applicationProcessRequests = new ArrayList<ApplicationProcessRequest>();

    /**
     * Required by persistence
     */
    public DeploymentRequest() {
        // Do nothing
    }

    /**
     * Both sides of the link are set, but the root appears in applicationProcessRequests only
     * after the entity is loaded again.
     */
    public DeploymentRequest(ApplicationProcessRequest rootRequest) {
        this.rootRequest = rootRequest;
        rootRequest.setDeploymentRequest(this);
    }

    @Override
    public UUID getId() {
        return id;
    }

    public ApplicationProcessRequest getRootRequest() {
        return rootRequest;
    }

    public List<ApplicationProcessRequest> getApplicationProcessRequestList() {
        // Returns a read-only view, so later changes to the list show through it.
        return Collections.unmodifiableList(applicationProcessRequests);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // The instanceof check lets subclasses compare equal whenever their ids match.
        if (obj instanceof DeploymentRequest) {
            DeploymentRequest other = (DeploymentRequest) obj;
            result = other.getId().equals(getId());
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Mixes the class's hash with the id's hash: 31 * (31 + classHash) + idHash.
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        // Produces text such as "DeploymentRequest#" followed by the UUID.
        return getClass().getSimpleName() + "#" + getId();
    }
}
