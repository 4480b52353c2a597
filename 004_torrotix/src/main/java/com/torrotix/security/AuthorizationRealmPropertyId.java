/*
 * Composite key for a realm property, made of the owning AuthorizationRealm, stored as a join
 * column to the realm table, and the property name. Two keys are equal when their names match and
 * their realms are equal or both null. hashCode uses only the name, which stays consistent with
 * equals because equal keys always share a name.
 */
package com.torrotix.security;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.validator.constraints.Length;

@Embeddable
public class AuthorizationRealmPropertyId implements Serializable {
    private static final long serialVersionUID = 1L;

    @ManyToOne(cascade={CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH})
    @JoinColumn(name="sec_authorization_realm_id")
    private AuthorizationRealm realm;
    
    @Length(max=1024)
    private String name;
    
    private AuthorizationRealmPropertyId() {
    }
    
    AuthorizationRealmPropertyId(AuthorizationRealm realm, String name) {
        this.setRealm(realm);
        this.setName(name);
    }
    
    private void setRealm(AuthorizationRealm realm) {
        this.realm = realm;
    }
    
    public AuthorizationRealm getRealm() {
        return realm;
    }
    
    private void setName(String name) {
        this.name = name;
    }
    
    public String getName() {
        return name;
    }
    
    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if ((obj != null) && (obj instanceof AuthorizationRealmPropertyId)) {
            AuthorizationRealmPropertyId other = (AuthorizationRealmPropertyId) obj;
            // The name must be non-null here and in hashCode, or a NullPointerException is thrown.
            isEqual = getName().equals(other.getName())
                    && (getRealm() == null ? other.getRealm() == null : getRealm().equals(other.getRealm()));
        }
        return isEqual;
    }
    
    @Override
    public int hashCode() {
        return getName().hashCode();
    }
}
