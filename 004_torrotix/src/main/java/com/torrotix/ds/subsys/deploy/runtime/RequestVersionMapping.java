/*
 * Persists one link between an application process request and a component version, stored in the
 * rt_app_proc_req_to_version table. The unique constraint means a request can reference a given
 * version at most once. Identity comes only from a UUID that is assigned when the object is built,
 * and equality, hashing and the string form all use that id. The entity sits in a read-write
 * second-level cache region.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionMapping;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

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
import org.hibernate.annotations.Type;

@Entity
@Table(name = "rt_app_proc_req_to_version", uniqueConstraints = { 
    @UniqueConstraint(columnNames = {"app_process_request_id", "version_id"}) 
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
public class RequestVersionMapping extends AbstractEntity<UUID> implements VersionMapping {
    private static final long serialVersionUID = -9158496608386412787L;

    @Id
    @Type(type="uuid-char")
    @Column(name="id")
    private UUID id = IDGenerator.createID();
    
    @NotNull
    @ManyToOne
    @JoinColumn(name = "app_process_request_id")
    private ApplicationProcessRequest request;
    
    @NotNull
    @ManyToOne
    @JoinColumn(name = "version_id")
    private Version componentVersion;
    
    @NotNull
    @Column(name = "index_order")
    private Integer index;

    // JPA needs this no-argument constructor to instantiate the entity when loading rows.
    private RequestVersionMapping() {
        super();
    }

    protected RequestVersionMapping(ApplicationProcessRequest request, Version version) {
        super();
        this.request = request;
        // The index is the size of the request's mapping list at construction time. For example, a
        // list that already holds 2 mappings gives index 2. It marks the next position only if
        // each mapping is added to the list before the next one is built.
        this.index = request.getVersionMappingList().size();
        this.componentVersion = version;
    }

    @Override
    public UUID getId() {
        return id;
    }

    public ApplicationProcessRequest getRequest() {
        return request;
    }

    @Override
    public Version getComponentVersion() {
        return componentVersion;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof RequestVersionMapping) {
            RequestVersionMapping other = (RequestVersionMapping) obj;
            // Equality depends only on the id, so two mappings for the same request and version
            // but with different ids are not equal.
            result = other.getId().equals(this.getId());
        }

        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        // Mixing in the class hash keeps this value apart from the hash of the bare UUID. With id
        // hash h, the result is (31 + classHash) * 31 + h.
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + getId();
    }
}
