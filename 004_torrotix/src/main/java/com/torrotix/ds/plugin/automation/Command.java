/*
 * Persisted command of an automation plugin, stored in pl_plugin_command with at most one row per
 * plugin and name. Each command owns a property sheet definition that is created with it and
 * cascaded with it, and it is never repointed because its join column is not updatable. Resource
 * roles are linked through pl_command_to_resource_role; addResourceRole keeps them free of
 * duplicates, and the list handed out is read-only. Commands sort by name, ignoring case.
 */
package com.torrotix.ds.plugin.automation;

import com.torrotix.air.plugin.server.ext.PluginCommandType;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name="pl_plugin_command",
       uniqueConstraints=@UniqueConstraint(columnNames={"plugin_id", "name"}))
public class Command
    extends AbstractEntity<UUID>
    implements Comparable<Command> {

    //**********************************************************************************************
    // CLASS
    //**********************************************************************************************
    private static final long serialVersionUID = 1L;
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************
  
    //**********************************************************************************************
    // register
    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();
    
    //**********************************************************************************************
    // set during creation
    @Column(name="name")
    @Length(max=255)
    private String name = null;
    
    // Capped at 4000 characters; setDescription also copies it into the property sheet definition.
    @Column(name="description")
    @Length(max=4000)
    private String description = null;

    @Length(max=4000)
    @Column(name="sub_tag")
    private String subTag = null;
    
    // Required owner. Together with name it forms the unique key, so two commands of one plugin
    // cannot share a name.
    @NotNull
    @ManyToOne
    @JoinColumn(name="plugin_id")
    private AutomationPlugin automationPlugin;

    // Created with the command, and saved and deleted along with it through the cascade.
    @NotNull
    @ManyToOne
    @Cascade(CascadeType.ALL)
    @JoinColumn(name="prop_sheet_def_id", updatable=false)
    private PropSheetDef propSheetDef = new PropSheetDef(null);

    // Stored as the enum constant's name, so renaming a PluginCommandType constant stops existing
    // rows from mapping back.
    @Column(name="type")
    @Enumerated(EnumType.STRING)
    protected PluginCommandType type = null;
    
    // Many-to-many link held in a join table; the roles themselves are not cascaded.
    @ManyToMany
    @JoinTable(name="pl_command_to_resource_role",
               joinColumns=@JoinColumn(name="command_id"),
               inverseJoinColumns=@JoinColumn(name="resource_role_id"))
    private List<ResourceRole> resourceRoles = new ArrayList<ResourceRole>();

    //**********************************************************************************************
    private Command() {
    }
    
    /**
     * The constructor
     * @param automationPlugin
     */
    public Command(AutomationPlugin automationPlugin) {
        super();

        // The owner is set only here, since the class has no setter for it.
        this.automationPlugin = automationPlugin;
    }

    /**
     * This command ID
     * @return
     */
    @Override
    public UUID getId() {
        // The id is generated when the object is created, so it is available before the entity is
        // first saved.
        return id;
    }
    
    /**
     * @return automationPlugin associated with this command
     */
    public AutomationPlugin getPlugin() {
        return automationPlugin;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        Validate.checkStringForControlCharacters(name);
        this.name = name;
    }
    
    public String getDescription() {
        return description;
    }
    
    protected void setDescription(String description) {
        this.description = description;
        // Keeps the property sheet's description the same as the command's.
        this.propSheetDef.setDescription(description);
    }
    
    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }
    
    public void setType(PluginCommandType type) {
        this.type = type;
    }
    
    public PluginCommandType getType() {
        return type;
    }
    
    public void addResourceRole(ResourceRole role) {
        // Duplicates are detected with ResourceRole's equals.
        if (!resourceRoles.contains(role)) {
            resourceRoles.add(role);
        }
    }
    
    public void removeResourceRole(ResourceRole role) {
        resourceRoles.remove(role);
    }

    public List<ResourceRole> getResourceRoles() {
        // Callers get a read-only view, so roles can change only through add and remove.
        return Collections.unmodifiableList(resourceRoles);
    }
    
    public void setSubTag(String subTag) {
        this.subTag = subTag;
    }
    
    public String getSubTag() {
        return this.subTag;
    }

    // If either name is null the commands compare equal. Otherwise names are lower-cased first:
    // "Deploy" against "backup" compares "deploy" with "backup", a positive result, so backup
    // sorts first.
    @Override
    public int compareTo(Command o) {
        int result = 0;
        
        if (name != null && o.name != null) {
            result = this.name.toLowerCase().compareTo(o.name.toLowerCase());
        }
        
        return result;
    }
}
