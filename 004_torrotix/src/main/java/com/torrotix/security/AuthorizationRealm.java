/*
 * Persisted record that names an authorization module class by its fully qualified name and stores
 * the string properties that configure it. The realm owns its AuthorizationRealmProperty rows
 * through a lazily loaded, fully cascaded set, and setProperty, getProperty and
 * getPropertyValueMap all reach that set by property name. newAuthorizationModule loads the named
 * class by reflection, calls its no-argument constructor and turns lookup and construction
 * failures into RuntimeException. A realm can be ghosted once, with a non-zero time, and never
 * reverted.
 */
package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.authorization.AuthorizationModule;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.validator.constraints.Length;

/**
 * An {@link AuthorizationRealm} names an {@link AuthorizationModule} class and holds the
 * properties used to configure it.
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="securityServerCache")
@Entity
@Table(name="sec_authorization_realm", uniqueConstraints={
        @UniqueConstraint(columnNames={"name"})
})
public class AuthorizationRealm extends AbstractEntity<String> {
    
    private static final long serialVersionUID = 1L;
    
    @Id
    @Column(name="id")
    private String id = IDGenerator.createID().toString();

    @Basic
    @NotNull
    @Length(min=1, max=64)
    @Column(name = "name")
    private String name;
    
    @Basic
    @Length(max=1024)
    @Column(name = "description")
    private String description;
    
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate = 0;
    
    @Basic
    @NotNull
    @Length(min=1, max=1024)
    @Column(name = "authorization_module")
    private String authorizationModuleClassName;
    
    // mappedBy points at the realm inside each property's embedded id, and cascade ALL saves and
    // deletes the properties along with the realm.
    @OneToMany(mappedBy="id.realm", fetch=FetchType.LAZY, cascade=CascadeType.ALL)
    Set<AuthorizationRealmProperty> properties = new HashSet<AuthorizationRealmProperty>();


    // No-argument constructor and private setId for the persistence provider.
    private AuthorizationRealm() {
    }

    public AuthorizationRealm(String name, String moduleName) {
        this.name = name;
        this.authorizationModuleClassName = moduleName;
    }
    
    @Override
    public String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
    public boolean isGhosted() {
        return ghostedDate != 0;
    }
    
    public void setGhostedDate(long time) {
        // One-way: a second call throws, and so does passing zero, since zero would read as not
        // ghosted.
        if (ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        if (time == 0) {
            throw new IllegalStateException("Cannot unghost an authorization realm.");
        }
        this.ghostedDate = time;
    }

    public void setAuthorizationModuleClassName(String authorizationModuleClassName) {
        this.authorizationModuleClassName = authorizationModuleClassName;
    }

    public String getAuthorizationModuleClassName() {
        return authorizationModuleClassName;
    }

    /**
     * Creates a new instance of the authorization module using the class name.
     * @return An instance of the authorization module.
     */
    public AuthorizationModule newAuthorizationModule() {
        // Each failure becomes a RuntimeException whose message names the class and the reason:
        // instance could not be created, constructor not accessible, or class not found.
        try {
            Class<AuthorizationModule> c = 
                    (Class<AuthorizationModule>) Class.forName(getAuthorizationModuleClassName());
            return c.newInstance();
        }
        catch (InstantiationException e) {
            throw new RuntimeException("Invalid authorization module class: " + getAuthorizationModuleClassName()
                    + " - Error creating new instance.");
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException("Invalid authorization module class: " + getAuthorizationModuleClassName()
                    + " - No public no-argument constructor.");
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException("Invalid authorization module class: " + getAuthorizationModuleClassName()
                    + " - Class does not exist.");
        }
    }

    public AuthorizationRealmProperty[] getProperties() {
        // Returns a new array, so changing it does not alter the set.
        return properties.toArray(new AuthorizationRealmProperty[properties.size()]);
    }
    
    public Map<String, String> getPropertyValueMap() {
        // Maps each property name to its value; a property holding null maps to null.
        Map<String, String> propertyMap = new HashMap<String, String>(); 
        for (AuthorizationRealmProperty property : getProperties()) {
            propertyMap.put(property.getName(), property.getValue());
        }
        return propertyMap;
    }

    public void setProperty(String name, String value) {
        // Updates the value in place when the name is present, otherwise adds a new property owned
        // by this realm, so through this method a name appears at most once per realm.
        AuthorizationRealmProperty property = getPropertyObject(name);
        if (property == null) {
            property = new AuthorizationRealmProperty(this, name, value);
            properties.add(property);
        }
        else {
            property.setValue(value);
        }
    }

    public String getProperty(String name) {
        AuthorizationRealmProperty property = getPropertyObject(name);
        // Null both when the name is absent and when its stored value is null.
        return ((property != null) ? property.getValue() : null);
    }

    protected AuthorizationRealmProperty getPropertyObject(String name) {
        AuthorizationRealmProperty result = null;
        // Linear scan with an exact, case-sensitive name match; the first match wins.
        for (AuthorizationRealmProperty property : properties) {
            if (property.getName().equals(name)) {
                result = property;
                break;
            }
        }
        return result;
    }
    

}
