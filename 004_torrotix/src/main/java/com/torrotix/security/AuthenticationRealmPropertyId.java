package com.torrotix.security;

import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Embeddable;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import org.hibernate.validator.constraints.Length;

/**
 * Embeddable ID class for {@link AuthenticationRealmProperty}.
 * 
 */
@Embeddable
public class AuthenticationRealmPropertyId implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Cascades persist, merge and refresh on the key through to the realm; a remove stays with
     * the property.
     */
    @ManyToOne(cascade = { CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH })
    @JoinColumn(name = "sec_authentication_realm_id")
    private AuthenticationRealm realm;

    /**
     * Names longer than 1024 characters fail validation.
     */
    @Length(max = 1024)
    private String name;

    /**
     * Creates an instance with null values.
     * Required by Hibernate for proper invocation.
     */
    @SuppressWarnings("unused")
    private AuthenticationRealmPropertyId() {
    }

    /**
     * Creates an instance with the given values.
     * 
     * @param realm  the appropriate Realm. Not null.
     * @param name   the property name. Not null.
     */
    AuthenticationRealmPropertyId(AuthenticationRealm realm, String name) {
        // Goes through the private setters with no null checks, even though the documented
        // contract requires non-null values.
        setRealm(realm);
        setName(name);
    }

    /**
     * Set the associated realm.
     * 
     * @param realm  the appropriate Realm. Not null.
     */
    private void setRealm(AuthenticationRealm realm) {
        this.realm = realm;
    }

    /**
     * @return  the appropriate Realm. May be null.
     */
    public AuthenticationRealm getRealm() {
        return this.realm;
    }

    /**
     * Set the name of the property.
     * 
     * @param name  the property name. Not null.
     */
    private void setName(String name) {
        this.name = name;
    }

    /**
     * @return  the appropriate name. May be null.
     */
    public String getName() {
        return this.name;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (obj != null && obj instanceof AuthenticationRealmPropertyId) {
            AuthenticationRealmPropertyId other = (AuthenticationRealmPropertyId) obj;
            isEqual = getName().equals(other.getName())
                    && (getRealm() == null ? other.getRealm() == null : getRealm().equals(other.getRealm()));
        }
        
        return isEqual;
    }
    
    @Override
    public int hashCode() {
        // Starts at 1 and folds in the class, name and realm hashes with multiplier 31. A null
        // name or realm throws NullPointerException here.
        int hash = 1;
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + this.name.hashCode();
        hash = hash * 31 + this.realm.hashCode();
        
        return hash;
    }
}
