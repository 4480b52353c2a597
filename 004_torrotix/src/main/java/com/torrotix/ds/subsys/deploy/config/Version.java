package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Handle;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@org.hibernate.annotations.Cache(
        usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name = "ds_version", uniqueConstraints = {@UniqueConstraint(
    columnNames = {"name", "component_id" })})
public class Version
extends AbstractEntity<UUID>
implements Comparable<Version>, HasLastModified {

    private static final long serialVersionUID = 6155534141164385597L;
    private static final Logger log = Logger.getLogger(Version.class);
    public static final String BACKLINKS = "backlinks";
    
    public static enum VersionType { FULL, INCREMENTAL } 

    // The id is set before the constructor body runs, so the property sheet group path built there
    // can include it.
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = UUID.randomUUID();

    @NotNull
    @Column(name = "name")
    @Length(min = 1, max = 255)
    private String name;

    @NotNull
    @Column(name = "active")
    @Type(type = "yes_no")
    private Boolean active = true;

    @NotNull
    @Column(name = "archived")
    @Type(type = "yes_no")
    private Boolean archived = false;

    @Column(name = "description")
    @Length(max = 255)
    private String description;

    @NotNull
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "component_id", updatable = false)
    private Component component;

    @NotNull
    @Column(name = "date_created")
    private Long dateCreated = System.currentTimeMillis();

    @ManyToOne
    @JoinColumn(name = "created_by_user")
    @Type(type = "uuid-char")
    private SecurityUser user;

    @Column(name = "version_type")
    @Enumerated(EnumType.STRING)
    private VersionType type = VersionType.FULL;

    // Statuses are ordered by creation date, so the last entry is the newest. Because of cascade
    // and orphan removal, removing an entry from this list deletes its row.
    @OneToMany(mappedBy = "componentVersion", orphanRemoval = true)
    @Cascade(CascadeType.ALL)
    @OrderBy("dateCreated")
    private List<VersionStatus> statuses = new ArrayList<VersionStatus>();

    // VersionFactory treats -1 as marking a version that still needs upgrade.
    @NotNull
    @Column(name = "size_on_disk")
    private long sizeOnDisk = 0L;

    @NotNull
    @Column(name = "last_modified")
    private long lastModified = 0L;

    @NotNull
    @Column(name = "creation_process_requested")
    @Type(type = "yes_no")
    private boolean creationProcessRequested = false;


    /**
     * Constructor intended for use by Hibernate
     */
    protected Version() {
        // noop
    }

    // Names containing a backslash or control characters are rejected. The creator comes from
    // UserLookup. A property sheet group is created at components/<component id>/versions/<version
    // id>/propSheetGroup and filled with the component's version sheet definition and the given
    // properties. getPropSheetGroup rebuilds this same path, so the two must stay identical.
    protected Version(Component component, String name, Map<String, String> properties) {
        Validate.checkStringForDisallowedCharacters(name,
            "Cannot create a version with \\ in its name.", '\\');
        Validate.checkStringForControlCharacters(name);
        this.name = name;
        this.component = component;
        this.user = UserLookup.getUser();
        
        // Create property sheet
        PropSheetGroup propSheetGroup = PropSheetGroupFactoryRegistry
            .getFactory()
            .createVersionedPropSheetGroup("components/" + component.getId()
                + "/versions/" + this.id + "/propSheetGroup");
        PropSheetDef versionPropSheetDef = component.getVersionPropSheetDef();
        PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(
                null, propSheetGroup, versionPropSheetDef, properties);
    }


    @Override
    public UUID getId() {
        return id;
    }

    /**
     * The version's descriptive name.
     *
     * @return A String representing the version's name.
     */
    public String getName() {
        return name;
    }

    /**
     * Is the version active?
     *
     * @return A boolean representing whether the version is active or not.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Sets the version's active status.
     *
     * @param active - boolean representing whether the version is active.
     */
    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * @return A boolean representing whether the version is archived or not.
     */
    public boolean isArchived() {
        return archived;
    }

    /**
     * Sets the version's archived status
     *
     * @param archived - boolean representing whether the version is archived
     */
    public void setArchived(Boolean archived) {
        this.archived = archived;
    }

    /**
     * An optional description for the version.
     *
     * @return A String representing the version's description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the version's description.
     *
     * @param description - The version's description in the form of a String.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * The component associated with this version.
     *
     * @return The component associated with this version.
     */
    public Component getComponent() {
        return component;
    }

    /**
     * The user that created the version.
     *
     * @return The user that created the version.
     */
    public SecurityUser getUser() {
        return user;
    }

    /**
     *
     * @return The created Date for this version
     */
    public Date getCreatedDate() {
        Date result = null;

        if (dateCreated != null) {
            result = new Date(dateCreated.longValue());
        }

        return result;
    }

    /**
     *
     * @return The created time for this version
     */
    public Long getCreatedTime() {
        return dateCreated;
    }

    /**
     * @param dateCreated a Long representing the date created
     */
    public void setDateCreated(Long dateCreated) {
        this.dateCreated = dateCreated;
    }

    public PropSheetGroup getPropSheetGroup() {
        // This path must match the one the constructor used to create the group.
        Handle handle = new Handle("components/" + component.getId()
                + "/versions/" + this.id + "/propSheetGroup", Integer.valueOf(-1));
        return PropSheetGroupFactoryRegistry.getFactory()
            .getPropSheetGroupForHandle(handle);
    }

    /**
     * Locks this version's property sheets to their definitions once the transaction commits.
     */
    public void lockVersionPropSheetForDeployment() {
        FactoryLookup.getVersionFactory().lockVersionPropSheetDefsForDeployment(this);
    }

    public PropSheet getComponentPropSheet() {
        return getPropSheetGroup()
            .getPropSheet(component.getVersionPropSheetDef());
    }

    /**
     * The type of version
     *
     * @return The type of version
     */
    public VersionType getType() {
        return type;
    }

    /**
     * The type of version
     *
     * @param type The type of version
     */
    public void setType(VersionType type) {
        this.type = type;
    }

    public long getSizeOnDisk() {
        return sizeOnDisk;
    }

    public void setSizeOnDisk(long sizeOnDisk) {
        this.sizeOnDisk = sizeOnDisk;
    }


    @Override
    public long getLastModified() {
        return lastModified;
    }


    @Override
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }


    /**
     * Sets the last modified value to now.
     */
    public void setLastModified() {
        // Stamps the current system clock time.
        setLastModified(System.currentTimeMillis());
    }

    /**
     * 
     * @return true if the version creation process has been requested
     */
    public boolean isCreationProcessRequested() {
        return creationProcessRequested;
    }

    /**
     * @param creationProcessRequested true if the version needs versionCreationProcess to run.
     */
    public void setCreationProcessRequested(boolean creationProcessRequested) {
        this.creationProcessRequested = creationProcessRequested;
    }

    /**
     * @return the statuses
     */
    public List<VersionStatus> getStatusList() {
        // The view is read-only, so changes go through addStatus and removeStatus, where the
        // unique-status rule is applied.
        return Collections.unmodifiableList(statuses);
    }

    public VersionStatus getLatestStatus() {
        VersionStatus result = null;

        // This relies on the dateCreated ordering of the list, and returns null when the version
        // has no statuses.
        if (statuses.size() > 0) {
            result = statuses.get(statuses.size() - 1);
        }

        return result;
    }

    public boolean hasStatus(Status status) {
        boolean result = false;

        for (VersionStatus versionStatus : statuses) {
            if (versionStatus.getStatus().equals(status)) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Adds the status; a unique status is first removed from the component's other versions.
     */
    public void addStatus(Status status) {

        // A unique status is first taken off every other version of the same component, so
        // afterwards at most this version carries it. That removal still happens when this version
        // already has the status.
        if (status.isUnique()) {
            List<Version> existingVersions = component.getVersionsWithStatus(status);

            for (Version version : existingVersions) {
                if (!version.equals(this)) {
                    version.removeStatus(status);
                }
            }
        }

        // A status already present is not added again, so the list holds at most one entry per
        // status.
        if (!hasStatus(status)) {
            VersionStatus newVersionStatus = new VersionStatus(this, status);
            statuses.add(newVersionStatus);
        }
    }

    public void removeStatus(Status status) {
        // Only the first match is removed. Nothing happens if the status is absent.
        VersionStatus target = null;

        for (VersionStatus versionStatus : statuses) {
            if (versionStatus.getStatus().equals(status)) {
                target = versionStatus;
                break;
            }
        }

        if (target != null) {
            statuses.remove(target);
        }
    }
    
    /**
     * Get links for this component version
     *
     * @return map where key is the link label, and the value is a url
     */
    public Map<String, String> getLinks() {
        // The returned map is a copy, so editing it does not change the stored links. It is empty
        // when there is no property sheet group.
        Map<String, String> results = new HashMap<String, String>();
        PropSheet propSheet = getLinksPropSheet();
        
        if (propSheet != null) {
            Map<String, String> propMap = propSheet.getPropMap();
            
            if (propMap != null) {
                results.putAll(propMap);
            }
        }
        
        return results;
    }

    /**
     * Get link for this component version
     *
     * @param name name of the link
     * @return url the link
     */
    public String getLink(String name) {
        String result = null;
        PropSheet propSheet = getLinksPropSheet();
        
        if (propSheet != null) {
            result = propSheet.getPropValue(name);
        }
        
        return result;
    }

    private PropSheet getLinksPropSheet() {
        PropSheet propSheet = null;
        
        PropSheetGroup propGrp = getPropSheetGroup();
        
        if (propGrp != null) {
            propSheet = propGrp.getPropSheet(BACKLINKS);
            
            // The backlinks sheet is created on first access, so even reading links can write. It
            // is created as the system user for permissions, and the caller's user is restored in
            // finally even if creation throws.
            if (propSheet == null) {
                SecurityUser user = UserLookup.getUser(); // save off current user;
                
                UserLookup.setUser(UserLookup.getSystemUser()); // for permissions during creation
                
                try {
                    propSheet = PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(null, propGrp, BACKLINKS);
                }
                finally {
                    UserLookup.setUser(user); // set user back to previous user
                }
            }
        }
        
        return propSheet;
    }

    /**
     * Set link for this component version
     *
     * @param name the label for the link
     * @param link the url for the link
     */
    public void addLink(String name, String link) {
        PropSheet propSheet = getLinksPropSheet();
        
        if (propSheet != null) {
            propSheet.setPropValue(name, link);
        }
    }
    
    /**
     * Remove link from this component version
     *
     * @param name name of the link
     */
    public void removeLink(String name) {
        PropSheet propSheet = getLinksPropSheet();
        
        if (propSheet != null) {
            PropValue propValue = propSheet.getPropValueObject(name);
            
            // Removing a link name that is not present does nothing.
            if (propValue != null) {
                propSheet.removePropValue(propValue);
            }
        }
    }


    @Override
    public int compareTo(Version other) {
        // Versions are ordered by creation time only; two created in the same millisecond compare
        // as 0 even when they are different versions.
        return dateCreated.compareTo(other.getCreatedTime());
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }
}
