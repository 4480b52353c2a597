/*
 * Holds a soft-deletable JPA entity for a named cloud endpoint: a URL, a username, an encrypted
 * password and an owned property-sheet pair. Setters pass each old and new value to the
 * superclass's assertFieldChange under "Edit Basic Settings" before writing. setUrl and
 * setUsername also query the VirtualResourceFactory, and reject a URL/username pair already held
 * by a different connection. Deletion is recorded by setting ghostedDate once rather than removing
 * the row.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityResource;

import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name = "ds_cloud_connection", 
    uniqueConstraints=@UniqueConstraint(columnNames = {"url", "username", "ghosted_date"}))
public class CloudConnection extends SecuredAbstractEntity<UUID> {
    
    private static final long serialVersionUID = -88268645372158769L;
    
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();
    
    @NotNull
    @Column(name = "name")
    @Length(max = 255)
    private String name;
    
    @NotNull
    @Column(name = "url")
    @Length(max = 255)
    private String url;
    
    @NotNull
    @Column(name = "username")
    @Length(max = 255)
    private String username;
    
    @NotNull
    @Column(name = "password")
    @Length(max = 255)
    private String password;
    
    @Column(name = "description")
    @Length(max = 1000)
    private String description;
    
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate = 0;
    
    @NotNull
    @OneToOne
    @Cascade(value = {CascadeType.SAVE_UPDATE, CascadeType.DELETE})
    @JoinColumn(name = "prop_sheet_def_id", updatable = false)
    private PropSheetDef propSheetDef = new PropSheetDef();
    
    @NotNull
    @OneToOne
    @Cascade(value = {CascadeType.SAVE_UPDATE, CascadeType.DELETE})
    @JoinColumn(name = "prop_sheet_id", updatable = false)
    private PropSheet propSheet = new PropSheet();
    
    
    public CloudConnection() {
        // Nothing to do.
    }
    
    
    protected CloudConnection(String url,
            String username,
            String password,
            SecurityResource securityResource)
        throws GeneralSecurityException {
        this(username + "@" + url, url, username, password, securityResource);
    }
    
    
    public CloudConnection(String name,
            String url,
            String username,
            String password,
            SecurityResource securityResource)
        throws GeneralSecurityException {
        
        // The superclass receives the security resource before any field is set, so later
        // assertFieldChange calls have it available.
        super(securityResource);
        
        Validate.checkStringForControlCharacters(name);
        
        this.name = name;
        this.url = url;
        this.username = username;
        // Passes true, so the incoming plain-text password is always encrypted before storage.
        setPassword(password, true);
    }
    
    
    // When encrypt is false, the value is stored as given, so callers must pass text that is
    // already encrypted. The old value is decrypted before it goes to assertFieldChange, so old
    // and new values are compared in plain text when encrypt is true.
    public void setPassword(String password, boolean encrypt) 
        throws GeneralSecurityException {
        
        assertFieldChange(CryptStringUtil.decrypt(this.password), password, "Edit Basic Settings");
        
        if (encrypt) {
            this.password = CryptStringUtil.encrypt(password);
        }
        else {
            this.password = password;
        }
    }
    
    
    @Override
    public UUID getId() {
        return id;
    }


    @Override
    public String getName() {
        return name;
    }
    
    
    // Control characters are rejected first. The linked security resource is renamed along with
    // the entity, which keeps the two names in step.
    public void setName(String name) {
        Validate.checkStringForControlCharacters(name);
        
        assertFieldChange(this.name, name, "Edit Basic Settings");
        
        this.getSecurityResource().setName(name);
        this.name = name;
    }


    public String getUrl() {
        return url;
    }

    
    // The lookup uses the new URL with the current username. A match on this same entity is
    // allowed, so setting the current URL again does not throw.
    public void setUrl(String url) {
        assertFieldChange(this.url, url, "Edit Basic Settings");
        
        CloudConnection duplicateCheck = getVirtualResourceFactory().getCloudConnectionForUrlAndUsername(url, this.username);
        if (duplicateCheck != null && !duplicateCheck.equals(this)) {
            throw new TranslatableException(
                    "The name %s is already in use by another resource template.",
                    this.name);
        }
        this.url = url;
    }
    
    
    public String getUsername() {
        return username;
    }

    
    // Mirrors setUrl: the lookup uses the current URL with the new username.
    public void setUsername(String username) {
        assertFieldChange(this.username, username, "Edit Basic Settings");
        
        CloudConnection duplicateCheck = getVirtualResourceFactory().getCloudConnectionForUrlAndUsername(this.url, username);
        if (duplicateCheck != null && !duplicateCheck.equals(this)) {
            throw new TranslatableException(
                    "The name %s is already in use by another resource template.",
                    this.name);
        }
        this.username = username;
    }
    
    
    /**
     * @return encrypted password
     */
    public String getPassword() {
        return password;
    }


    public String getDescription() {
        return description;
    }


    public void setDescription(String description) {
        assertFieldChange(this.description, description, "Edit Basic Settings");
        
        this.description = description;
    }


    public boolean isDeleted() {
        return ghostedDate != 0;
    }


    // The date can be set only once. A second call, even with the same value, throws after the
    // first nonzero date is stored.
    public void setGhostedDate(long ghostedDate) {
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }
    
    
    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }
    
    
    public PropSheet getPropSheet() {
        return propSheet;
    }
    
    
    // The factory is fetched through a static lookup on each call instead of being held in a
    // field.
    private VirtualResourceFactory getVirtualResourceFactory() {
        return FactoryLookup.getVirtualResourceFactory();
    }
}
