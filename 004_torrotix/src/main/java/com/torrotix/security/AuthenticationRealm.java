package com.torrotix.security;

import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * An {@link AuthenticationRealm} names the JAAS login module that checks a user's credentials,
 * holds the properties that configure it and the authorization realms that give the user groups.
 * Enabled realms are tried in sort order (see LoginConfiguration).
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "securityServerCache")
@Entity
@Table(name = "sec_authentication_realm")
public class AuthenticationRealm
extends AbstractEntity<String>
implements Named {

    private static final long serialVersionUID = 1L;

    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();

    @Basic
    @NotNull
    @Length(min = 1, max = 64)
    @Column(name = "name")
    private String name;

    @Basic
    @Length(max = 1024)
    @Column(name = "description")
    private String description;

    @Basic
    @NotNull
    @Length(min = 1, max = 1024)
    @Column(name = "login_module")
    private String loginModuleClassName;

    @Basic
    @NotNull
    @Column(name = "sort_order")
    private int sortOrder;

    @Basic
    @NotNull
    @Column(name = "enabled")
    @Type(type = "yes_no")
    private boolean enabled = true;

    /**
     * A read-only realm's users are managed elsewhere (for example in a directory), so their
     * passwords cannot be changed here.
     */
    @Basic
    @NotNull
    @Column(name = "read_only")
    @Type(type = "yes_no")
    private boolean readOnly;

    /**
     * Failed logins after which a user of this realm is locked out; zero or less turns lockout off.
     */
    @Basic
    @NotNull
    @Column(name = "allowed_attempts")
    private int allowedAttempts;

    /**
     * Zero while the realm is live; the time it was ghosted otherwise.
     */
    @Basic
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate = 0;

    @ManyToMany
    @JoinTable(name = "sec_authn_realm_to_authz_realm",
            joinColumns = { @JoinColumn(name = "sec_authentication_realm_id") },
            inverseJoinColumns = { @JoinColumn(name = "sec_authorization_realm_id") })
    private Set<AuthorizationRealm> authorizationRealms = new HashSet<AuthorizationRealm>();

    @OneToMany(mappedBy = "id.realm", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
    private Set<AuthenticationRealmProperty> properties = new HashSet<AuthenticationRealmProperty>();

    /**
     * For Hibernate only.
     */
    private AuthenticationRealm() {
    }

    /**
     * @param moduleName the class name of the realm's JAAS login module
     */
    public AuthenticationRealm(String name, String moduleName,
            Collection<AuthorizationRealm> authorizationRealms) {
        this.name = name;
        this.loginModuleClassName = moduleName;
        this.authorizationRealms.addAll(authorizationRealms);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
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

    public String getLoginModuleClassName() {
        return loginModuleClassName;
    }

    public void setLoginModuleClassName(String loginModuleClassName) {
        this.loginModuleClassName = loginModuleClassName;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public int getAllowedAttempts() {
        return allowedAttempts;
    }

    /**
     * A null count is stored as zero, turning lockout off.
     */
    public void setAllowedAttempts(Integer allowedAttempts) {
        this.allowedAttempts = (allowedAttempts != null) ? allowedAttempts : 0;
    }

    public boolean isGhosted() {
        return ghostedDate != 0;
    }

    public void setGhostedDate(long ghostedDate) {
        if (ghostedDate == 0 && this.ghostedDate != 0) {
            throw new IllegalStateException("Cannot unghost an authentication realm.");
        }
        this.ghostedDate = ghostedDate;
    }

    /**
     * @return the realm's live set of authorization realms
     */
    public Set<AuthorizationRealm> getAuthorizationRealms() {
        return authorizationRealms;
    }

    /**
     * Replaces the authorization realms with the given ones.
     */
    public void setAuthorizationRealms(Set<AuthorizationRealm> authorizationRealms) {
        if (authorizationRealms == this.authorizationRealms) {
            return;
        }
        this.authorizationRealms.clear();
        if (authorizationRealms != null) {
            this.authorizationRealms.addAll(authorizationRealms);
        }
    }

    public AuthenticationRealmProperty[] getProperties() {
        return properties.toArray(new AuthenticationRealmProperty[properties.size()]);
    }

    /**
     * @return the property's decoded value, or null if the realm has no such property
     */
    public String getProperty(String propertyName) {
        AuthenticationRealmProperty property = getPropertyObject(propertyName);
        return (property != null) ? property.getValue() : null;
    }

    /**
     * Sets an existing property's value (kept encrypted if it was) or adds a new property.
     */
    public void setProperty(String propertyName, String value) {
        AuthenticationRealmProperty property = getPropertyObject(propertyName);
        if (property == null) {
            properties.add(new AuthenticationRealmProperty(this, propertyName, value));
        }
        else {
            property.setValue(value);
        }
    }

    private AuthenticationRealmProperty getPropertyObject(String propertyName) {
        AuthenticationRealmProperty result = null;
        for (AuthenticationRealmProperty property : properties) {
            if (property.getName().equals(propertyName)) {
                result = property;
                break;
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "AuthenticationRealm: " + name;
    }
}
