/*
 * Hibernate entity for table ds_comp_ver_int_rec whose only column is a UUID key, stored as text
 * through the uuid-char type and cached read-write in the deployServerCache region.
 */
package com.torrotix.ds.subsys.deploy.repo.integration;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name="ds_comp_ver_int_rec")
public class ComponentVersionIntegrationRecord 
    implements Serializable {

    private static final long serialVersionUID = 6155534141164385597L;

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;

    /**
     * Default constructor.
     */
    private ComponentVersionIntegrationRecord() {
    }

    /**
     * The component's id is used directly as the row key, so there is one row per component.
     */
    public ComponentVersionIntegrationRecord(UUID componentId) {
        this.id = componentId;
    }
}
