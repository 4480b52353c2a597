/*
 * Persistent user account that also acts as a Principal: it stores the login name, hashed
 * password, contact details, lockout and session counters and a one-way removal date, all scoped
 * to one AuthenticationRealm. Creation asks the UserFactory from SecurityConfiguration whether the
 * name already exists in the realm, then hashes the password with CryptStringUtil. Groups and
 * resources are not held in fields; SecurityConfiguration factories fetch them on every call. User
 * properties are child rows kept in a cascaded list. Last-login times pass through a one-minute
 * write throttle, and a transient copy backs the getter.
 */
package com.torrotix.security;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.persistence.UserFactory;

import java.security.GeneralSecurityException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Security User
 */
@Cache(
        usage = CacheConcurrencyStrategy.READ_WRITE,
        region = "securityServerCache"
)
@Entity
@Table(
        name = "sec_user",
        uniqueConstraints = @UniqueConstraint(columnNames = { "name", "sec_authentication_realm_id" })
)
public class SecurityUser
extends AbstractEntity<String>
implements Principal, Named {
//******************************************************************************
// CONSTANTS
//******************************************************************************
    private static final long serialVersionUID = 5213848455014653270L;
    // Sixty thousand milliseconds. setLastLoginDate only writes a new last-login date when it is
    // more than this much later than the stored one.
    private static final int ONE_MINUTE = 60 * 1000;
//******************************************************************************
// FIELDS
//******************************************************************************
    @Id
    @Column(name = "id")
    private String id = IDGenerator.createID().toString();
    @Basic
    @NotNull
    @Length(min = 1, max = 255)
    @Column(name = "name")
    private String name;
    // Holds the CryptStringUtil hash made by the constructor, not the plain text. It stays null
    // when no password was given, and updatable = false stops Hibernate from writing this column
    // after the insert.
    @Basic
    @Length(max = 255)
    @Column(name = "password", updatable = false)
    private String password;
    @Basic
    @Column(name = "enabled")
    @Type(type = "yes_no")
    private boolean enabled = true;

    @Basic
    @Length(max = 255)
    @Column(name = "actual_name")
    private String actualName;
    @Basic
    @Length(max = 255)
    @Column(name = "email")
    private String email;
    @Basic
    @Length(max = 20)
    @Column(name = "phone_number")
    private String phone;
    @Basic
    @Length(max = 255)
    @Column(name = "im_id")
    private String imId;
    // Count of failed logins, compared with the realm's allowed attempts in isLockedOut;
    // clearFailedAttempts resets it to zero.
    @Basic
    @NotNull
    @Column(name = "failed_attempts")
    private int failedAttempts;
    @Basic
    @NotNull
    @Column(name = "licensed_session_count")
    private int licensedSessionCount;

    // Zero means the user is active and any other value marks the user as removed (see isGhosted).
    // setGhostedDate refuses to set it back to zero, and the mapping writes the column only on
    // insert.
    @Basic
    @NotNull
    @Column(name = "ghosted_date", updatable = false)
    private long ghostedDate;
    
    // Child property rows, owned through SecurityUserProperty.user. With cascade ALL and
    // orphanRemoval, adding an entry saves its row and removing one deletes its row on flush.
    @OneToMany(mappedBy = "user", orphanRemoval = true)
    @Cascade(CascadeType.ALL)
    private List<SecurityUserProperty> userProperties = new ArrayList<SecurityUserProperty>();

    @ManyToOne
    @JoinColumn(name="sec_authentication_realm_id")
    private AuthenticationRealm authenticationRealm;
    
    // Realm id that is not mapped to a column; getAuthenticationRealmId falls back to it only
    // while the realm reference is null.
    @Transient
    private String authenticationRealmId;
    
    @ManyToOne
    @JoinColumn(name="sec_license_type_id_requested")
    private RclLicenseType licenseTypeRequested;
    @ManyToOne
    @JoinColumn(name="sec_license_type_id_received")
    private RclLicenseType licenseTypeReceived;

    @Column(name = "last_ip_address")
    private String ipAddress;
    @Column(name = "last_login_date")
    private Long lastLoginDate;
    
    @Column(name = "is_system")
    @NotNull
    @Type(type = "yes_no")
    private boolean isSystem;

    // Cached last-login value for getLastLoginDate. It can move ahead of the stored column when
    // setLastLoginDate accepts a date, and it is neither persisted nor serialized.
    @Transient
    private transient Long transientLastLoginDate;
//******************************************************************************
// CONSTRUCTOR
//******************************************************************************
    /**
     * For Hibernate use only.
     */
    private SecurityUser() {
    }


    protected SecurityUser(AuthenticationRealm authenticationRealm, String name)
    throws AirSecurityException {
        this(authenticationRealm, name, null);
    }

    /**
     * Create a new user. If no password is provided, none is stored.
     *
     * @param name The user's name.
     * @param password The password to hash and store, or <code>null</code>
     *                 or empty for none.
     * @throws AirSecurityException If the user already exists or the password
     *                 cannot be hashed.
     */
     public SecurityUser(AuthenticationRealm authenticationRealm, String name, String password)
     throws AirSecurityException {
        // Null or blank names fail here with an IllegalArgumentException before the trim, so
        // name.trim() below cannot meet a null.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");

        String trimmedName = name.trim();

        UserFactory userFactory = SecurityConfiguration.getUserFactory();
        // The existence check uses the trimmed name, so " admin " and "admin" count as the same
        // user within a realm.
        if (userFactory.userExists(authenticationRealm, trimmedName)) {
            throw new AirSecurityException("User '%s' already exists in '%s'.",
                    trimmedName, authenticationRealm.getName());
        }

        this.authenticationRealm = authenticationRealm;
        this.name = trimmedName;
        
        // Null and empty passwords skip hashing and leave password null; a blank but non-empty
        // string such as " " is still hashed.
        if (StringUtils.isNotEmpty(password)) {
            try {
                this.password = CryptStringUtil.hash(password);
            }
            catch (Exception e) {
                // Any failure from hashing, checked or unchecked, is wrapped, so callers only have
                // to handle AirSecurityException.
                throw new AirSecurityException("Unable to encrypt new user password.", e);
            }
        }
    }

    /**
     * Get the id.
     *
     * @return The id.
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Set the id.
     *
     * @param id The id.
     */
    private void setId(String id) {
        this.id = id;
    }

    //  Getters and setters

    /**
     * @return String user name
     */
    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Same rule as the constructor: blank names are rejected and the trimmed form is stored.
        // Unlike the constructor, no duplicate check against the realm is made here.
        Validate.isTrue(StringUtils.isNotBlank(name), "Blank name not allowed");
        String trimmedName = name.trim();

        this.name = trimmedName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enable) {
        this.enabled = enable;
    }

    public String getActualName() {
        return actualName;
    }

    public void setActualName(String actualName) {
        this.actualName = actualName;
    }

    /**
     * Fetches the display name (actual name or name) and if actual name,
     * returns id as (name).
     *
     * @return The display name.
     */
    public String getDisplayName() {
        String result = name;

        // Example: name "admin" with actualName "Site Admin" gives "Site Admin (admin)"; an empty
        // actualName, or one equal to name, leaves just "admin".
        if (!StringUtils.isEmpty(actualName) && !name.equals(actualName)) {
            result = actualName + " (" + name + ")";
        }

        return result;
    }

    /**
     * @return The user's email address.
     */
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return The user's phone number.
     */
    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * @return The user's instant messaging id.
     */
    public String getImId() {
        return imId;
    }

    public void setImId(String imId) {
        this.imId = imId;
    }

    public AuthenticationRealm getAuthenticationRealm() {
        return authenticationRealm;
    }
    
    public String getAuthenticationRealmId() {
        // Prefers the mapped realm's own id and uses the transient authenticationRealmId only when
        // there is no realm reference.
        return authenticationRealm != null ?
                authenticationRealm.getId() : authenticationRealmId;
    }

    /**
     * @return The user's failed login attempt count.
     */
    public int getFailedAttempts() {
        return failedAttempts;
    }

    public void setFailedAttempts(int count) {
        failedAttempts += count;
    }

    public void addFailedAttempt() {
        failedAttempts++;
    }

    public void clearFailedAttempts() {
        failedAttempts = 0;
    }

    /**
     * @return The user's licensed session count.
     */
    public int getLicensedSessionCount() {
        return this.licensedSessionCount;
    }

    public void setLicensedSessionCount(int count) {
        this.licensedSessionCount = count;
    }

    public void addLicensedSession() {
        licensedSessionCount++;
    }

    public void removeLicensedSession() {
        licensedSessionCount--;
    }

    /**
     * @return True if the user has exceeded account security policy attempts.
     */
    public boolean isLockedOut() {
        int allowedAttempts =
            authenticationRealm.getAllowedAttempts();
        // A realm limit of zero or less turns lockout off. Example: with a limit of 3, two
        // failures are not locked out, while three or more are.
        return allowedAttempts > 0 && failedAttempts >= allowedAttempts;
    }

    /**
     * @return True if the user is removed
     */
    public boolean isGhosted() {
        return getGhostedDate() != 0;
    }
    
    /**
     * @return True if this is a system user.
     */
    public boolean isSystem() {
    	return this.isSystem;
    }

    /**
     * @return ghosted_date. this should in millis.
     */
    public long getGhostedDate() {
        return ghostedDate;
    }
    
    /**
     * @return Requested license type.
     */
    public RclLicenseType getLicenseTypeRequested() {
        return licenseTypeRequested;
    }

    /** 
     * @return Received license type.
     */
    public RclLicenseType getLicenseTypeReceived() {
        return licenseTypeReceived;
    }
    
    public void setLicenseTypeRequested(RclLicenseType lic) {
        this.licenseTypeRequested = lic;
    }
    
    public void setLicenseTypeReceived(RclLicenseType lic) {
        this.licenseTypeReceived = lic;
    }

    public void setGhostedDate(long ghostedDate) {
        // Ghosting is one-way. Once ghostedDate is non-zero, passing 0 throws
        // IllegalStateException, but one non-zero date may replace another.
        if (ghostedDate == 0 && this.ghostedDate != 0) {
            throw new IllegalStateException("Cannot unghost a user");
        }
        this.ghostedDate = ghostedDate;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }


    public Long getLastLoginDate() {
        // The first call copies the persisted column into the transient cache. Later calls return
        // the cache, which setLastLoginDate may have moved past the stored value.
        if (transientLastLoginDate == null) {
            transientLastLoginDate = lastLoginDate;
        }

        return transientLastLoginDate;
    }
    
    // Reads the mapped column directly, ignoring the transient cache; setLastLoginDate uses it for
    // the one-minute comparison.
    public Long getPersistentLastLoginDate() {
        return lastLoginDate;
    }

    public void setLastLoginDate(Long lastLoginDate) {

        boolean doUpdate = true;

        // Without a configured UserFactory nothing is persisted, and the new date only goes into
        // the transient cache.
        UserFactory factory = SecurityConfiguration.getUserFactory();

        if (factory != null) {
            // With a factory present, the cache only changes when the date is also sent to be
            // persisted, so getLastLoginDate does not report a time that the throttle skipped.
            doUpdate = false;

            // only persist when the stored date is missing or more than a minute old
            if (getPersistentLastLoginDate() == null ||
                (getPersistentLastLoginDate() + ONE_MINUTE) < lastLoginDate) {

                // Example: with 1,000,000 stored and 1,070,000 passed, 1,060,000 < 1,070,000
                // holds, so the updater writes it by id. A value of 1,030,000 would be skipped and
                // the cache would keep its old value. The mapped lastLoginDate field itself is not
                // changed here.
                SecurityConfiguration.getLastLoginUpdater().updateUserLastLoginDate(getId(), lastLoginDate);
                doUpdate = true;
            }
        }

        if (doUpdate) {
            // set the transient so the getter returns what was set
            transientLastLoginDate = lastLoginDate;
        }
    }
    
    public List<SecurityResource> getResources() {
        // Queries the resource factory on every call; nothing is cached on the user.
        return SecurityConfiguration.getResourceFactory().getResourcesForUser(this);
    }
    
    public boolean isInResource(SecurityResource resource) {
        // Runs the full resource query each time and relies on SecurityResource equality for the
        // match.
        return this.getResources().contains(resource);
    }
    
    /**
     * Get Groups that this user is a member of
     * @return list of groups
     */
    public List<Group> getGroups() {
        return SecurityConfiguration.getGroupFactory().getGroupsForUser(this);
    }
    
    public boolean checkPassword(String decryptedPassword) throws GeneralSecurityException {
        // Checks the given plain text against the stored hash through CryptStringUtil, which holds
        // the hash format.
        return CryptStringUtil.validate(decryptedPassword, this.password);
    }
    
    public String getPropertyValue(String name) {
        // Builds the whole property map first, then looks up the name; the result is null when no
        // property has that name.
        return this.getProperties().get(name);
    }
    
    public Map<String, String> getProperties() {
        // A fresh HashMap is built on each call, so changes to it do not reach the entity. If two
        // rows share a name, the later one in the list wins.
        Map<String, String> result = new HashMap<String, String>();
        
        for (SecurityUserProperty property : this.userProperties) {
            result.put(property.getName(), property.getValue());
        }
        
        return result;
    }
    
    public void setPropertyValue(String name, String value) {
        boolean found = false;
        
        // Linear scan by name that handles at most one match, in line with the unique (name,
        // sec_user_id) constraint.
        for (SecurityUserProperty property : this.userProperties) {
            if (property.getName().equals(name)) {
                if (value == null) {
                    // A null value deletes the property, and orphanRemoval turns this list removal
                    // into a row delete. The break right after ends the loop, so the iterator is
                    // not advanced over the changed list.
                    this.userProperties.remove(property);
                }
                else {
                    property.setValue(value);
                }
                found = true;
                break;
            }
        }
        
        if (!found && value != null) {
            // A null value for a name that is not present does nothing; otherwise a new child row
            // is appended and saved through the cascade.
            this.userProperties.add(new SecurityUserProperty(this, name, value));
        }
    }

    //  Overrides
    
    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "User: " + this.getName();
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SecurityUser)) {
            return false;
        }

        SecurityUser user = (SecurityUser) obj;

        // Users are equal when realm and name match, whatever their ids.
        return user.getAuthenticationRealm().equals(getAuthenticationRealm())
               && user.getName().equals(getName());
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Combines the class, the realm's id and the name with weights 13, 7 and 3, using the same
        // realm and name that equals compares.
        return 13 * this.getClass().hashCode()
            + 7 * this.getAuthenticationRealm().getId().hashCode()
            + 3 * this.getName().hashCode();
    }
}
