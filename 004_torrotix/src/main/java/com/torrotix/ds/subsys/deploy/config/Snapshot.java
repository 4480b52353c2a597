package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.vc.Handle;
import com.torrotix.air.vc.Persistent;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplate;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcess;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * A collection of versions, calendar and config
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")  
@Entity
@Table(name="ds_snapshot", uniqueConstraints=@UniqueConstraint(
        columnNames={
            "name", 
            "application_id", 
            "ghosted_date"}))
public class Snapshot 
extends AbstractEntity<UUID>
implements HasLastModified, ReadableSnapshot {
    private static final long serialVersionUID = 6155534141164385597L;
    // Logger
    private static final Logger log = Logger.getLogger(Snapshot.class);
    
    public enum SnapshotLockType {
        ALL,
        VERSIONS,
        CONFIGURATION
    }
    
    @Id
    @Column(name = "id")
    @Type(type="uuid-char")
	private UUID id = IDGenerator.createID();
    
    @NotNull
    @Column(name = "name")
    @Length(min=1, max=255)
    private String name;
    
    @NotNull
    @Column(name = "active")
    @Type(type = "yes_no")
    private Boolean active = true;
    
    // Zero means the snapshot is live. The date is part of the unique key with name and
    // application, so a ghosted snapshot with a nonzero date does not collide with a live one of
    // the same name.
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate = 0;
    
    @Column(name = "description")
    @Length(max=255)
    private String description;
    
    @NotNull
    @Column(name = "date_created")
    private Long dateCreated = new Date().getTime();
    
    @ManyToOne
    @JoinColumn(name = "created_by_user")
    @Type(type="uuid-char")
    private SecurityUser user;
        
    // The application cannot be changed after insert. It is also part of the unique key with name
    // and ghosted date.
    @NotNull
    @ManyToOne
    @JoinColumn(name = "application_id", updatable=false)
    private Application application;
    
    @NotNull
    @OneToOne
    @JoinColumn(name = "calendar_id", updatable=false)
    private Calendar calendar = new Calendar();
    
    // Because of orphan removal, mappings removed from this list are deleted from the database on
    // flush, not just detached.
    @OneToMany(mappedBy = "snapshot", 
               orphanRemoval = true)
    @Cascade({org.hibernate.annotations.CascadeType.ALL})
    @OrderBy("index")
    private List<SnapshotVersionMapping> versionMappings = new ArrayList<SnapshotVersionMapping>();
    
    @OneToMany(mappedBy = "snapshot", 
               orphanRemoval = true)
    @Cascade({org.hibernate.annotations.CascadeType.ALL})
    // Package-private: SnapshotFactory checks whether it is loaded yet.
    List<SnapshotConfigurationMapping> configurationMappings = 
        new ArrayList<SnapshotConfigurationMapping>();
    
    @NotNull
    @OneToOne
    @Cascade({org.hibernate.annotations.CascadeType.SAVE_UPDATE, 
        org.hibernate.annotations.CascadeType.DELETE})
    @JoinColumn(name = "prop_sheet_id", updatable=false)
    private PropSheet propSheet = new PropSheet();
    
    @NotNull
    @Column(name = "versions_locked")
    @Type(type = "yes_no")
    private Boolean versionsLocked = false;
    
    @NotNull
    @Column(name = "config_locked")
    @Type(type = "yes_no")
    private Boolean configLocked = false;
    
    @OneToMany(mappedBy = "snapshot", orphanRemoval = true)
    @Cascade({org.hibernate.annotations.CascadeType.ALL})
    @OrderBy("dateCreated")
    private List<SnapshotStatus> statuses = new ArrayList<SnapshotStatus>();
    
    @NotNull
    @Column(name = "last_modified")
    private long lastModified = System.currentTimeMillis();

    /**
     * Non-public constructor.
     * Should only be used by a persistence provider.
     */
    private Snapshot() {
        super();
    }
    
    /**
     * Constructor.
     * @param application
     * @param name
     * @param isTransient true for a snapshot that is never saved, so its calendar is not saved either
     */
    public Snapshot(Application application, String name, boolean isTransient) {
        // The application must be assigned before setName runs, because setName looks up name
        // clashes through it. Both lock flags are already false from their initializers, so the
        // lock check in setName passes here.
        this.application = application;
        setName(name);
        user = UserLookup.getUser();
        // The calendar mapping declares no cascade, so the new calendar is saved here explicitly.
        // The snapshot's not-null calendar_id then refers to a stored row.
        if (!isTransient) {
            UDTxManagerLookup.get().getSession().save(this.calendar);
        }
    }

	@Override
	public UUID getId() {
		return id;
	}

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        String trimmedName = StringUtil.trimToNull(name);
        Validate.checkStringLength(trimmedName, 1, 255, "name");
        // Renaming is refused once either versions or configuration is locked.
        if (versionsLocked || configLocked) {
            throw new RuntimeException("Cannot set names on a locked snapshot.");
        }
        else {
            Snapshot duplicateNameSnapshot = application.getSnapshot(trimmedName);
            // Finding this same snapshot under the name is not a clash, so re-setting the current
            // name succeeds.
            if (duplicateNameSnapshot == null || duplicateNameSnapshot.equals(this)) {
                this.name = trimmedName;
            }
            else {
                throw new TranslatableException("A snapshot with name %s already exists "
                    + "for this application.", name);
            }
        }
    }
    
    /**
     * @return the active
     */
    public boolean isActive() {
        // This unboxes the stored flag, so it throws if setActive was given null.
        return active;
    }

    /**
     * @param active 
     */
    public void setActive(Boolean active) {
        this.active = active;
    }
    
    /**
     * @return if this entity is ghosted
     */
    public boolean isDeleted() {
        // Any nonzero ghosted date counts as deleted.
        return ghostedDate != 0;
    }
    
    /**
     * @param ghostedDate the ghosted date to set
     */
    public void setGhostedDate(long ghostedDate) {
        // The ghosted date can be written only while it is still zero. Setting zero again on a
        // live snapshot is accepted and changes nothing.
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }
        this.ghostedDate = ghostedDate;
    }
    
    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }
    
    /**
     * @return the dateCreated
     */
    public Date getCreatedDate() {
        // This returns null rather than throwing when no creation time is stored.
        Date result = null;
        if (dateCreated != null) {
            result = new Date(dateCreated);
        }
        return result;
    }

    /**
     * @return the timestamp
     */
    public Long getCreatedTime() {
        return dateCreated;
    }

    /**
     * @return the user
     */
    public SecurityUser getUser() {
        return user;
    }

	/**
	 * @return the application
	 */
	public Application getApplication() {
		return application;
	}
	
	/**
	 * @return whether on versions are locked
	 */
	public Boolean isVersionsLocked() {
	    return versionsLocked;
	}
	
	/**
	 * @param versionsLocked
	 */
	public void setVersionsLocked(Boolean versionsLocked) {
	    // Locking is one-way. Passing true is always accepted, and false is accepted only while
	    // the flag is already false. For example, calling this with false on a locked snapshot
	    // throws. A null argument fails on unboxing before any check.
	    if (versionsLocked || !this.versionsLocked) {
	        this.versionsLocked = versionsLocked;
	    }
	    else {
	        throw new RuntimeException("Cannot unlock a snapshot.");
	    }
	}
	
    /**
     * @return whether config is locked
     */
    public Boolean isConfigLocked() {
        return configLocked;
    }
    
    /**
     * @param configLocked
     */
    public void setConfigLocked(Boolean configLocked) {
        // Same one-way rule as the versions lock. Once configuration is locked, it stays locked
        // for the life of the entity.
        if (configLocked || !this.configLocked) {
            this.configLocked = configLocked;
        }
        else {
            throw new RuntimeException("Cannot unlock a snapshot.");
        }
    }
    
    /**
     * @return lastModified
     */
	public long getLastModified() {
		return lastModified;
	}

	// This stamps the current wall-clock time in milliseconds.
	public void setLastModified() {
		this.setLastModified(System.currentTimeMillis());
	}
    
	/**
	 * @param lastModified
	 */
    public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}
	
    /**
     * Returns a list of mappings that associate version and mapping type
     * @return
     */
	public List<SnapshotVersionMapping> getVersionMappingList() {
	    // This returns a read-only view. Changes must go through addVersion, removeVersion or
	    // clearVersions so the lock checks apply.
	    return Collections.unmodifiableList(versionMappings);
	}
	
	/**
	 * Add version to this snapshot
	 * @param version
	 */
	public void addVersion(Version version) {
	    if (versionsLocked) {
            throw new RuntimeException("Cannot add versions to a locked snapshot.");
        }
	    
	    boolean alreadyAdded = false;
	    // The duplicate check comes before the component check. A version already present returns
	    // silently.
	    for (SnapshotVersionMapping mapping : versionMappings) {
	        Version mappingVersion = mapping.getComponentVersion();
	        if (mappingVersion.equals(version)) {
	            alreadyAdded = true;
	        }
	    }
	    
	    if (!alreadyAdded) {
	        // Only versions whose component belongs to the application can be added. Anything else
	        // throws.
	        if (application.getComponentList().contains(version.getComponent())) {
                SnapshotVersionMapping newMapping = 
                    new SnapshotVersionMapping(this, version);
                versionMappings.add(newMapping);
            }
            else {
                throw new TranslatableException("Cannot add a version to a snapshot "
                + "for a component which does not belong to the application.");
            }
        	}
	}
    
	/**
	 * Remove version from snapshot
	 * @param version
	 */
	public void removeVersion(Version version) {
	    if (versionsLocked) {
            throw new TranslatableException("Cannot remove versions from a locked snapshot.");
        }
        
	    // Matches are collected first and removed afterwards, because removing from the list while
	    // iterating it would throw ConcurrentModificationException. Every mapping for the version
	    // is removed.
	    List<SnapshotVersionMapping> mappingsToRemove = new ArrayList<SnapshotVersionMapping>();
	    for (SnapshotVersionMapping mapping : versionMappings) {
	        if (mapping.getComponentVersion().equals(version)) {
	            mappingsToRemove.add(mapping);
	        }
	    }
	    
	    for (SnapshotVersionMapping mapping : mappingsToRemove) {
	        versionMappings.remove(mapping);
	    }
	}
	
    /**
     * @param component the component for which to retrieve versions
     * @return List<Version> list of versions for this component
     */
    public List<Version> getVersionsForComponent(Component component) {
        List<Version> result = new ArrayList<Version>();
        for (SnapshotVersionMapping mapping : versionMappings) {
            Version version = mapping.getComponentVersion();
            if(version.getComponent().equals(component)) {
                result.add(version);
            }
        }
        return result;
    }
    
    /**
     * @param component the component for which to retrieve versions
     * @return List<SnapshotVersionMapping> list of version mappings for this component
     */
    public List<SnapshotVersionMapping> getVersionMappingsForComponent(Component component) {
        List<SnapshotVersionMapping> result = new ArrayList<SnapshotVersionMapping>();
        for (SnapshotVersionMapping mapping : versionMappings) {
            Version version = mapping.getComponentVersion();
            if(version.getComponent().equals(component)) {
                result.add(mapping);
            }
        }
        return result;
    }
    
    /**
     * @return All the versions "belonging" to this snapshot
     */
    public List<Version> getVersionList() {
        // Versions are deduplicated while keeping first-seen order. The contains check makes this
        // quadratic in the number of mappings.
        List<Version> result = new ArrayList<Version>();
        for (SnapshotVersionMapping mapping : versionMappings) {
            Version version = mapping.getComponentVersion();
            if (!result.contains(version)) { // only add each version once
            	result.add(version);
            }
        }
        return result;
    }
    
    /**
     * @return A list of all components that have at least one version in the snapshot.
     */
    public List<Component> getComponentsWithVersions() {
    	// The set removes duplicate components, and the sort that follows requires Component to be
    	// comparable.
    	Set<Component> result = new HashSet<Component>();
    	for (Version version : getVersionList()) {
    		result.add(version.getComponent());
    	}
    	
    	List<Component> list = new ArrayList<Component>(result);
    	Collections.sort(list);
    	
    	return list;
    }
    
    /**
     * Adds each version as addVersion does.
     */
    public void addVersions(List<Version> versions) {
        for (Version version : versions) {
            addVersion(version);
        }
    }

    /**
     * Remove all versions from this snapshot
     */
    public void clearVersions() {
        if (versionsLocked) {
            throw new TranslatableException("Cannot remove versions from a locked snapshot.");
        }
        versionMappings.clear();
    }
    
    /**
     * @return calendar
     */
    public Calendar getCalendar() {
        return this.calendar;
    }

    /**
     * @return propSheet
     */
    public PropSheet getPropSheet() {
        return this.propSheet;
    }
    
    /**
     * Add status to this snapshot
     * @param status
     */
    public void addStatus(Status status) {
    	// A unique status is taken off every other snapshot of the same application. This happens
    	// even when this snapshot already holds the status.
    	if(status.isUnique()) {
    		List<Snapshot> existingSnapshots = application.getSnapshotsWithStatus(status);
    		for(Snapshot snapshot : existingSnapshots) {
    			if(!snapshot.equals(this)) { // don't take it off ourselves
    				snapshot.removeStatus(status);
    			}
    		}
    	}
    	
        boolean alreadyAdded = hasStatus(status);

        // Each status is held at most once, so removeStatus needs to drop only the first match.
        if (!alreadyAdded) {
            SnapshotStatus newSnapshotStatus = 
                new SnapshotStatus(this, status);
            statuses.add(newSnapshotStatus);
        }
    }
    
    /**
	 * Remove status from snapshot.
	 * @param status - status to remove from snapshot
	 */
	public void removeStatus(Status status) {
		SnapshotStatus target = null;
		for (SnapshotStatus snapshotStatus : statuses) {
			if (snapshotStatus.getStatus().equals(status)) {
				target = snapshotStatus;
				break;
			}
		}
		
		if (target != null) {
			statuses.remove(target);
		}
	}
    
    /**
     * @return a list of statuses
     */
    public List<SnapshotStatus> getStatusList() {
    	return Collections.unmodifiableList(statuses);
    }
	
	/**
	 * Get the latest status that was added to the snapshot.
	 * @return - the latest status added
	 */
	public SnapshotStatus getLatestStatus() {
		SnapshotStatus result = null;
		// The size check guards against an index of -1 on an empty list.
		if (this.statuses.size() > 0) {
			// The statuses load ordered by creation date, and new ones are appended, so the last
			// element is the most recent. The result is null when there are no statuses.
			result = this.statuses.get(statuses.size() - 1);
		}
		return result;
	}
    
    /**
     * Has status
     * @param status
     * @return true if obj has status
     */
    public boolean hasStatus(Status status) {
    	boolean result = false;

    	for (SnapshotStatus snapshotStatus : statuses) {
    		if (snapshotStatus.getStatus().equals(status)) {
    			result = true;
    			break;
    		}
    	}

    	return result;
    }
    
    /**
     * Add to or modify an existing configuration mapping for this snapshot.
     * Will change the version if a mapping for for this path exists.
     * 
     * Removes the mapping if version is set to -1.
     * 
     * @param path if encoded, path needs to deal with & replacing / separator
     * @param version
     */
    public void setConfigurationVersion(String path, Integer version) {
        if (configLocked) {
            throw new RuntimeException("Cannot change configuration on a locked snapshot.");
        }
        
        // An ampersand is treated as an encoded path separator for matching, so "a&b" matches a
        // stored mapping for "a/b".
        String slashPath = path.replace("&", "/");
        
        SnapshotConfigurationMapping existingMapping = null;
        // The loop has no break, so if several mappings share a path, the last one is the one
        // updated or removed.
        for (SnapshotConfigurationMapping mapping : configurationMappings) {
            if (StringUtils.equals(mapping.getPath(), slashPath)) {
                existingMapping = mapping;
            }
        }
        
        // A version of -1 means "no mapping". With no existing mapping, -1 does nothing. With one,
        // -1 removes it, and any other value repins it. A null version fails on unboxing.
        if (existingMapping == null) {
            if (!(version == -1)) {
                configurationMappings.add(new SnapshotConfigurationMapping(this, new Handle(slashPath, version)));
            }
        }
        else if (version == -1) {
            // With orphan removal, the removed mapping is deleted on flush.
            configurationMappings.remove(existingMapping);
        }
        else {
            existingMapping.setPersistentVersion(version);
        }
    }
    
    /**
     * Clears all the configuration in this snapshot.
     */
    public void clearConfiguration() {
        configurationMappings.clear();
    }
    
    
    public void setConfigurationFromSnapshot(Snapshot source) {
        if (!source.getApplication().equals(this.application)) {
            throw new TranslatableException("Cannot copy configuration from a snapshot which " 
                    + "does not belong to the same application.");
        }
        
        // The loop runs over the source's latest lockable paths, not the source's own mappings.
        // Mappings in this snapshot for paths outside that set are left untouched.
        Map<String, Integer> allLockablePersistents = source.getAllLatestVersionLockables();
        for (String path : allLockablePersistents.keySet()) {
            Integer version = source.getConfigurationVersionForPath(path);
            // The configLocked guard only covers removals. Copying a pinned version into a locked
            // snapshot still throws from setConfigurationVersion on the first such path.
            if (version != -1) {
                // If there is a stored version denoted by anything other than -1, copy
                this.setConfigurationVersion(path, version);
            }
            else if (!this.configLocked) {
                // Remove the mapping if there is a -1
                this.setConfigurationVersion(path, -1);
            }
        }
    }
    
    
    /**
     * @return the configuration mapping for the path (the last one, as in
     *         getConfigurationVersionForPath), or null
     */
    public SnapshotConfigurationMapping getMapping(String path) {
        SnapshotConfigurationMapping result = null;
        for (SnapshotConfigurationMapping mapping : configurationMappings) {
            if (StringUtils.equals(mapping.getPath(), path)) {
                result = mapping;
            }
        }
        return result;
    }

    public void addMapping(SnapshotConfigurationMapping mapping) {
        configurationMappings.add(mapping);
    }

    // With orphan removal, the removed mapping is deleted on flush. A null mapping changes nothing.
    public void removeMapping(SnapshotConfigurationMapping mapping) {
        configurationMappings.remove(mapping);
    }

    public void removeMapping(String path) {
        removeMapping(getMapping(path));
    }

    /**
     * @return each mapped path with the version it is locked to
     */
    public Map<String, Integer> getPath2version() {
        Map<String, Integer> result = new HashMap<String, Integer>();
        for (SnapshotConfigurationMapping mapping : configurationMappings) {
            result.put(mapping.getPath(), mapping.getHandle().getVersion());
        }
        return result;
    }

    @Override
    public UUID getApplicationId() {
        return application.getId();
    }

    /**
     * @return list of SnapshotConfigurationMapping that associate Persistents and Versions
     */
    public List<SnapshotConfigurationMapping> getConfigurationMappings() {
        return Collections.unmodifiableList(configurationMappings);
    }
    
    // This returns -1 when the path has no mapping. Paths are compared exactly, with no ampersand
    // conversion, and the last match wins.
    public Integer getConfigurationVersionForPath(String path) {
        // Find in the configurationMappings, if a handle exists for this path
        Integer result = -1;
        for (SnapshotConfigurationMapping mapping : configurationMappings) {
            if (mapping.getPath().equals(path)) {
                result = mapping.getHandle().getVersion();
            }
            
        }
        return result;
    }
    
    /**
     * For any lockable paths where there is not already a version in this snapshot's
     * configuration mapping, creates one by associating the latest version of the Persistent.
     * If a version does exist, does not create a version.
     * 
     */
    public void lockLatestPersistentsToCurrentVersions() {
        // The permission check runs as the calling user, before the switch to the admin user
        // below.
        application.assertAction("Manage Snapshots");
        SecurityUser user = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getAdminUser());
        // The finally block restores the calling user even when setConfigurationVersion throws,
        // for example on a snapshot whose configuration is locked.
        try { // try - finally to ensure security change. Allows us to look at everything.
            Map<String, Integer> lockables = getAllLatestVersionLockables();
            for (String path : lockables.keySet()) {
                // look up the mapping - if there is a mapping, don't add the lockable
                Integer currentVersion = this.getConfigurationVersionForPath(path);
                // Only paths with no pinned version get the latest version. Existing pins are left
                // as they are.
                if (currentVersion == -1) {
                    Integer relativeVersion = lockables.get(path);
                    this.setConfigurationVersion(path, relativeVersion);
                }
            }
            
        }
        finally {
            // switch back to original user
            UserLookup.setUser(user);
        }
    }
    
    /**
     * Get all lockable Persistent objects from this snapshot - use handles to get
     * a snapshot for each object in this snapshot's configuration mapping 
     * for a specific environment.
     * 
     * @param environment
     * @return
     */
    public Map<String, Persistent> getLockablePersistentsForEnvironment(Environment environment) {
        Map<String, Persistent> result = new HashMap<String, Persistent>();
        // A fresh set is used, so only resources within this one environment are deduplicated.
        Set<String> checked = new HashSet<String>(); // in case of loop
        
        // Add the general persistents from this and parent objects
        result.putAll(getGeneralPersistents());
        
        // Environment entries are added after the general ones, so an identical path takes the
        // environment's object.
        result.putAll(getPersistentsForEnvironment(environment, checked));
        
        // Pinned versions are applied only after all live objects have been gathered.
        return setVersionsOnPersistents(result);
    }

    
    /**
     * @return Map<String, Integer> the latest version of each lockable path
     * related to this snapshot's application.
     */
    public Map<String, Integer> getAllLatestVersionLockables() {
        Map<String, Integer> result = new HashMap<String, Integer>();
        
        // the application
        result.putAll(VCUtil.getInstance().getSession().getLatestVersionsForPathLike("applications/" + this.application.getId()));
        
        // the active resources for all environments
        List<Resource> foundResources = new ArrayList<Resource>();
        for (Environment environment : application.getActiveEnvironmentList()) {
            for (Resource resource : environment.getFullResourceList()) {
                // Resources shared by several active environments are queried only once. The
                // contains check on a list costs a linear scan per resource.
                if (!foundResources.contains(resource)) {
                    // Also add the latest versions in all environments
                    result.putAll(VCUtil.getInstance().getSession().getLatestVersionsForPathLike("resources/" + resource.getId()));
                    foundResources.add(resource);
                }
            }

        }
        
        // the components
        for (Component component : application.getComponentList()) {
            result.putAll(VCUtil.getInstance().getSession().getLatestVersionsForPathLike("components/" + component.getId()));
        }
        
        // the system properties
        result.putAll(VCUtil.getInstance().getSession().getLatestVersionsForPathLike("system/properties"));
        
        return result;
    }
    
    
    public Map<String, Persistent> getAllLockablePersistents() {
        // map from path to Persistent
        Map<String, Persistent> result = new HashMap<String, Persistent>();
        // Something to keep us from being infinite if there are infinite loops
        // in parent paths
        Set<String> checkedResourcePaths = new HashSet<String>();
        
        result.putAll(getGeneralPersistents());
        // Get all lockable persistents for each environment associated with 
        // the application
        for (Environment environment : application.getActiveEnvironmentList()) {
            // A single checked set is used across all environments, so a resource shared by
            // several environments is walked only once.
            result.putAll(getPersistentsForEnvironment(environment, checkedResourcePaths));
        }
        return setVersionsOnPersistents(result);
    }
    
    public Map<String, PropSheet> getAllLockablePersistentPropSheets() {
        Map<String, Persistent> persistents = this.getAllLockablePersistents();
        Map<String, PropSheet> result = new HashMap<String, PropSheet>();

        for (String path : persistents.keySet()) {
            // Only property sheets are kept. Processes, templates and approval processes from the
            // full map are dropped.
            if (persistents.get(path) instanceof PropSheet) {
                result.put(path, (PropSheet) persistents.get(path));
            }
        }
        
        return result;
    }
    
    
    /**
     * Goes through persistents and overwrites them with their versioned peers
     * @param persistents
     * @return
     */
    private Map<String, Persistent> setVersionsOnPersistents(
            Map<String, Persistent> persistents) {
        Map<String, Persistent> finalResult = new HashMap<String, Persistent>();
        for (String path : persistents.keySet()) {
            Persistent persistent = persistents.get(path);
            Integer version = getConfigurationVersionForPath(path);
            // Paths pinned in this snapshot are replaced by the restored version. For example, a
            // mapping at version 3 yields restore(new Handle(path, 3)). Unpinned paths keep the
            // current object.
            if (version > -1) {
                persistent = VCUtil.getInstance().getSession().restore(new Handle(path, version));
            }
            finalResult.put(path, persistent);
        }
        return finalResult;
    }
    
    private Map<String, Persistent> getGeneralPersistents() {
        Map<String, Persistent> result = new HashMap<String, Persistent>();
        
        // Add system properties
        PropSheet sysPropSheet = SystemPropertyFactory.getInstance().getSystemPropSheet();
        result.put(sysPropSheet.getPersistenceData().getPath(), sysPropSheet);
        
        // Add application overview information
        PropSheet appPropSheet = application.getPropSheet();
        result.put(appPropSheet.getPersistenceData().getPath(), appPropSheet);
        // Add application all at once templated properties
        PropSheet appTempPropSheet = application.getTemplatePropSheet();
        result.put(appTempPropSheet.getPersistenceData().getPath(), appTempPropSheet);
        
        // Add application processes
        for (ApplicationProcess applicationProcess : application.getActiveApplicationProcessList()) {
            result.put(applicationProcess.getPersistenceData().getPath(), applicationProcess);
        }
        
        for (Component component : application.getComponentList()) {
            // Add lockable component properties for each component
            for (PropSheet compPropSheet : component.getPropSheetGroup().getPropSheetSet()) {
                result.put(compPropSheet.getPersistenceData().getPath(), compPropSheet);
            }
            
            // Add component processes
            for (ComponentProcess componentProcess : component.getActiveComponentProcessList()) {
                result.put(componentProcess.getPersistenceData().getPath(), componentProcess);
            }
            
            List<ConfigTemplate> configTemplates = ConfigTemplateFactory.getInstance().getConfigTemplatesForComponent(component);
            for (ConfigTemplate template : configTemplates) {
                result.put(template.getPersistenceData().getPath(), template);
            }
        }
        
        // Add the property sheets of each version in this snapshot
        for (SnapshotVersionMapping versionMapping : versionMappings) {
            Version version = versionMapping.getComponentVersion();
            for (PropSheet versionPropSheet : version.getPropSheetGroup().getPropSheetSet()) {
                result.put(versionPropSheet.getPersistenceData().getPath(), versionPropSheet);
            }
        }
        return result;
    }
    
    /**
     * Collects the potentially lockable persistents of an environment.
     * Resources whose paths are already in checkedResourcePaths are skipped.
     * 
     * @param environment
     * @param checkedResourcePaths 
     * @return map from path to Persistent
     */

    private Map<String, Persistent> getPersistentsForEnvironment(Environment environment, Set<String> checkedResourcePaths) {
        Map<String, Persistent> result = new HashMap<String, Persistent>();
        
        // Add environment properties
        PropSheet envPropSheet = environment.getPropSheet();
        // The environment property sheet may be null and is skipped if so. The template sheet
        // below is used without a null check.
        if (envPropSheet != null) {
            result.put(envPropSheet.getPersistenceData().getPath(), envPropSheet);
        }
        
        // Add environment templated properties
        PropSheet envTemplatePropSheet = environment.getTemplatePropSheet();
        result.put(envTemplatePropSheet.getPersistenceData().getPath(), envTemplatePropSheet);
        
        // Attach approval process to snapshot
        ApprovalProcess approvalProcess  = environment.getApprovalProcess();
        if (approvalProcess != null) {
            result.put(approvalProcess.getPersistenceData().getPath(), approvalProcess);
        }
        
        // Add the environment properties for all components
        for (Component component : application.getComponentList()) {
            PropSheet compEnvProperties = environment.getPropertiesForComponent(component);
            result.put(compEnvProperties.getPersistenceData().getPath(), compEnvProperties);
            
            for (Resource resource : environment.getResourcesForComponent(component)) {
                // The set of checked paths is shared by the caller, so a resource reached through
                // several components is collected only once.
                if (!checkedResourcePaths.contains(resource.getPath())) {
                    result.putAll(getRecursiveResourcePropSheets(resource, checkedResourcePaths));
                }
            }
        }
        
        return result;
    }

    /**
     * @param resource
     * @param checkedResourcePaths
     * @return property sheets of the resource and its unchecked parents
     */
    private Map<String, Persistent> getRecursiveResourcePropSheets(Resource resource, Set<String> checkedResourcePaths) {
        // To avoid infinite loop from recursion. Sticks resources we've checked in the set. 
        checkedResourcePaths.add(resource.getPath());
        
        Map<String, Persistent> result = new HashMap<String, Persistent>();
        for (PropSheet resPropSheet : resource.getPropSheetGroup().getPropSheetSet()) {
            result.put(resPropSheet.getPersistenceData().getPath(), resPropSheet);
        }
        
        // Add properties from the resource's parent, if there is a parent set and it hasn't
        // been checked yet.
        if (resource.getParent() != null && resource.getParentPath() != null && !checkedResourcePaths.contains(resource.getParentPath())) {
            // The resource's path is marked before recursing, so a parent cycle ends. For example,
            // if A has parent B and B has parent A, the walk visits A and B and then stops at A.
            result.putAll(getRecursiveResourcePropSheets(resource.getParent(), checkedResourcePaths));
        }
        return result;
        
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // This output is used for display and logging only. It reads the id and name without any
        // checks.
        return this.getClass().getSimpleName() + "#" + getId() 
            + " (" + getName() + ")";
    }
}
