/*
 * Persists a named role that a resource can serve, stored in ds_resource_role with a unique name,
 * together with its property sheet definition, allowed parent role mappings, default child folder
 * names, linked plugin commands and plugins. Changing the name also renames the property sheet
 * definition, so the two stay in step. Collection getters return read-only views, and two of the
 * collection setters refill the existing collection rather than swapping it. Equality and hashing
 * use only the UUID, which is assigned when the object is built, so an instance compares the same
 * before and after it is saved.
 */
package com.torrotix.ds.subsys.resource.domain;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.Session;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * An object that defines the role that a resource is serving
 */
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name = "ds_resource_role", uniqueConstraints = {@UniqueConstraint(columnNames = {"name"})})
public class ResourceRole extends AbstractEntity<UUID> {
	// Special kinds of role; DYNAMIC_GROUP and AGENT_PLACEHOLDER are flagged runnable, while
	// COMPONENT and AUTO_DISCOVERY are not.
	public enum ResourceRoleSpecialType {
		COMPONENT (false),
		DYNAMIC_GROUP (true),
		AGENT_PLACEHOLDER (true),
		AUTO_DISCOVERY (false);
		
		private boolean runnable;
		
		private ResourceRoleSpecialType (boolean runnable) {
			this.runnable = runnable;
		}
		
		public boolean isRunnable() {
			return runnable;
		}
	}
    
    private static final long serialVersionUID = 1L;

    // Generated at construction rather than by the database, so equals and hashCode work on
    // unsaved roles; uuid-char stores it as a character column.
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    // Must be 1 to 255 characters and, by the table constraint, unique across all roles.
    @NotNull
    @Column(name = "name")
    @Length(min = 1, max = 255)
    private String name;

    // Stored as the constant's name, so renaming an enum constant would leave existing rows
    // unreadable.
    @Column(name = "special_type")
    @Enumerated(EnumType.STRING)
    private ResourceRoleSpecialType specialType;

    @Column(name = "description")
    @Length(max = 255)
    private String description;

    @Column(name = "default_name_property")
    @Length(max = 255)
    private String defaultNameProperty;

    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate = 0;

    // Created with the role and saved and deleted along with it; the join column is not updatable,
    // so an update cannot point the role at another sheet.
    @NotNull
    @OneToOne
    @Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE})
    @JoinColumn(name="prop_sheet_def_id", updatable = false)
    private PropSheetDef propSheetDef = new PropSheetDef();

    // The mapping entity owns this association through its role field; save, update and delete
    // cascade from the role.
    @OneToMany(mappedBy="role")
    @Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE})
    private List<AllowedParentRoleMapping> allowedParentResourceRoles = 
        new ArrayList<AllowedParentRoleMapping>();
    
    // Folder names live in their own table keyed by role id; as a Set, duplicate names are kept
    // once.
    @ElementCollection
    @CollectionTable(
        name = "ds_res_role_default_child",
        joinColumns = @JoinColumn(name = "resource_role_id")
    )
    @Column(name = "child_folder_name")
    @OrderBy("name")
    private Set<String> defaultChildFolders = new HashSet<String>();

    // Commands linked through pl_command_to_resource_role; getNewestUndeletedCommands filters this
    // list.
    @ManyToMany
    @JoinTable(name = "pl_command_to_resource_role", joinColumns = 
        {@JoinColumn(name = "resource_role_id")},
        inverseJoinColumns = {@JoinColumn(name = "command_id")})
    private List<Command> pluginCommands = new ArrayList<Command>();
    
    @ManyToMany
    @JoinTable(name="pl_plugin_role", 
        joinColumns = {@JoinColumn(name="role_id")},
        inverseJoinColumns  = {@JoinColumn(name="plugin_id")})
    private List<AutomationPlugin> plugins = new ArrayList<AutomationPlugin>();
    
    /**
     * Hibernate constructor
     */
    protected ResourceRole() {
        // Hibernate constructor
    }

    /**
     * Constructor
     * 
     * @param specialType
     * @param name
     */
    public ResourceRole(ResourceRoleSpecialType specialType, String name) {
     	// Goes through setName so the name is validated and copied into the property sheet
     	// definition.
     	this.specialType = specialType;
        setName(name);
    }

    @Override
    public UUID getId() {
        return id;
    }
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
    	// An unchanged name skips both validation and the sheet update.
    	if (!ObjectUtil.isEqual(this.name, name)) {
    		// Runs before any assignment, so if it throws, neither the name nor the sheet name has
    		// changed.
    		Validate.validateSafePathName(name);
	        this.name = name;
	        propSheetDef.setName(name);
    	}
    }

    public ResourceRoleSpecialType getSpecialType() {
		return specialType;
	}

	public void setSpecialType (ResourceRoleSpecialType specialType) {
		this.specialType = specialType;
	}

	public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }

    public void setDefaultNameProperty(String propertyName) {
        this.defaultNameProperty = propertyName;
    }

    public String getDefaultNameProperty() {
        return this.defaultNameProperty;
    }

    public void setGhostedDate(long ghostedDate) {
        this.ghostedDate = ghostedDate;
    }

    // Boxes the primitive field, so the result is never null; it is 0 unless set.
    public Long getGhostedDate() {
        return this.ghostedDate;
    }

    /**
     * Gets the parent resource roles defined for this role.  Parent resource roles
     * describe the type of parent resources that this role is allowed to have as a parent.
     * 
     * @return the list of allowed parent resource roles
     */
    public List<AllowedParentRoleMapping> getAllowedParentResourceRoles() {
        // Read-only view; changes must go through setAllowedParentResourceRoles or
        // clearAllowedParentRoles.
        return Collections.unmodifiableList(this.allowedParentResourceRoles);
    }
    
    /**
     * @return an unmodifiable set of default child folders
     */
    public Set<String> getDefaultChildFolders() {
        return Collections.unmodifiableSet(defaultChildFolders);
    }
    
    /**
     * Resets the default child folders to the provided collection
     * 
     * @param folders
     */
    public void setDefaultChildFolders(Collection<String> folders) {
        // Clearing and refilling keeps the same set instance that the persistence layer already
        // tracks.
        this.defaultChildFolders.clear();
        defaultChildFolders.addAll(folders);
    }

    /**
     * Sets the role mappings.  Does not modify database state.
     * 
     * @param allowedParentResourceRoles
     */
    public void setAllowedParentResourceRoles(Collection<AllowedParentRoleMapping> allowedParentResourceRoles) {
        // Mappings dropped from the list are not deleted here; clearAllowedParentRoles is the
        // method that deletes their rows.
        this.allowedParentResourceRoles.clear();
        this.allowedParentResourceRoles.addAll(allowedParentResourceRoles);
    }

/**
     * @param plugins
     */
    public void setPlugins(List<AutomationPlugin> plugins) {
        // Stores the caller's list itself, so later addPlugin and removeResourceRole calls change
        // that same list.
        this.plugins = plugins;
    }
    
    /**
     * @return List of AutomationPlugin
     */
    public List<AutomationPlugin> getPlugins() {
        return Collections.unmodifiableList(this.plugins);    
    }

    /**
     * @param plugin
     */
    public void addPlugin(AutomationPlugin plugin) {
        // The contains check keeps a plugin from being listed twice, using the plugin's own
        // equals.
        if (!plugins.contains(plugin)) {
            this.plugins.add(plugin);
        }
    }
    
    /**
     * @param plugin
     */
    public void removeResourceRole(AutomationPlugin plugin) {
        // Removes the first matching plugin from this role's list; a plugin that is not listed
        // leaves it unchanged.
        plugins.remove(plugin);
    }
    
    /**
     * Remove all parent roles.  Also deletes the mapping entities.
     */
    public void clearAllowedParentRoles() {
        // Each mapping is deleted through the session of the current transaction before the list
        // is emptied, so an active transaction manager is required.
        for (AllowedParentRoleMapping apr : allowedParentResourceRoles) {
            TxManager txman = UDTxManagerLookup.get();
            Session session = txman.getSession();
            session.delete(apr);
        }
        allowedParentResourceRoles.clear();
    }
    
    /**
     * Get the commands mapped to this role that belong to the newest undeleted version of each plugin
     * @return the sorted commands
     */
    public List<Command> getNewestUndeletedCommands() {
        // Maps each plugin id to its highest-version, non-ghosted plugin. Example: commands from
        // version 3 and a ghosted version 5 of one plugin give version 3; if version 3 is ghosted
        // too, that id gets no entry and all its commands are dropped.
        Map<String, AutomationPlugin> latestPlugins = new HashMap<String, AutomationPlugin>();
        for (Command command : pluginCommands) {
            AutomationPlugin plugin = command.getPlugin();
            AutomationPlugin currentLatestPlugin = latestPlugins.get(plugin.getPluginId());

            // A plugin replaces the current entry only if its version is strictly higher, so for
            // equal versions the first one seen wins.
            if (!plugin.isGhosted() && (currentLatestPlugin == null || 
                    currentLatestPlugin.getPluginVersion() < plugin.getPluginVersion())) {
                latestPlugins.put(plugin.getPluginId(), plugin);
            }
        }
        List<Command> result = new ArrayList<Command>();
        for (Command command : pluginCommands) {
            // Keeps a command only if its plugin equals one of the chosen plugins; this scans the
            // map values once per command.
            if (latestPlugins.values().contains(command.getPlugin())) {
                result.add(command);
            }
        }
        
        // Ordering comes from Command's natural ordering.
        Collections.sort(result);
        return result;
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;

        if (obj instanceof ResourceRole) {
            ResourceRole other = (ResourceRole) obj;
            // Only ids are compared, so two role objects loaded separately with the same id are
            // equal.
            result = other.getId().equals(this.getId());
        }

        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 1;
        // Folds in the class hash and the id, matching equals, which compares only ids.
        hash = hash * 31 + ResourceRole.class.hashCode();
        hash = hash * 31 + this.getId().hashCode();
        return hash;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()  {
        return this.getClass().getSimpleName() + "#" + this.getId() + " (" + this.getName() + ")";
    }
}
