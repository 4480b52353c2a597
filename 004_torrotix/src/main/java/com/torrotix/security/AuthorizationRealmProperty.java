/*
 * Persisted name and value pair that belongs to an AuthorizationRealm, keyed by an embedded id
 * combining the realm and the name. Only the value can change after construction, and the
 * package-private constructor is what AuthorizationRealm.setProperty uses to add new entries.
 */
package com.torrotix.security;

import java.io.Serializable;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.validator.constraints.Length;

/**
 * Stores additional properties for an {@link AuthorizationRealm}
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCacheNoVersion")
@Entity
@Table(name="sec_authorization_realm_prop")
public class AuthorizationRealmProperty implements Serializable {
    private static final long serialVersionUID = 1L;
    
    @EmbeddedId
    private AuthorizationRealmPropertyId id;
    
    /**
     * Up to 4000 characters; no null check, so the value may be null.
     */
    @Length(max=4000)
    private String value;
    
    private AuthorizationRealmProperty() {
    }
    
    AuthorizationRealmProperty(AuthorizationRealm realm, String name, String value) {
        this.id = new AuthorizationRealmPropertyId(realm, name);
        this.value = value;
    }
    
    public AuthorizationRealm getRealm() {
        return id.getRealm();
    }
    
    public String getName() {
        return id.getName();
    }

    public void setValue(String value) {
        this.value = value;
    }
    
    public String getValue() {
        return value;
    }
    
}
