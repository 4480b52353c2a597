/*
 * Persists an automation plugin as a JPA entity in pl_plugin, adding a tag, the commands it owns
 * and the resource roles linked through pl_plugin_role. Each pair of plugin_id and plugin_version
 * may appear only once, and rows are cached read-write in the deployServerCache region. Getters
 * return read-only views, so changes go through the add, remove and set methods.
 */
package com.torrotix.ds.plugin.automation;

import com.torrotix.ds.plugin.Plugin;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.validator.constraints.Length;

@Entity
@Table(name = "pl_plugin",
    uniqueConstraints = @UniqueConstraint(
            columnNames = { "plugin_id", "plugin_version" }))
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
public class AutomationPlugin extends Plugin {

    private static final long serialVersionUID = 1L;

    @Column(name = "tag")
    @Length(max = 255)
    private String tag;

    // Commands are saved and deleted along with the plugin, and a command removed from this list
    // is deleted as an orphan.
    @OneToMany(mappedBy = "automationPlugin", orphanRemoval = true)
    @Cascade(CascadeType.ALL)
    private List<Command> commands = new ArrayList<Command>();

    // Not cascaded: adding or removing a role only changes link rows in pl_plugin_role, never the
    // role itself.
    @ManyToMany
    @JoinTable(
            name="pl_plugin_role",
            joinColumns=@JoinColumn(name="plugin_id"),
            inverseJoinColumns=@JoinColumn(name="role_id")
    )
    private List<ResourceRole> roles = new ArrayList<ResourceRole>();

    // JPA needs a no-argument constructor to instantiate the entity; protected keeps it out of
    // normal use.
    protected AutomationPlugin() {
        super();
    }

    public AutomationPlugin(String pluginId, Long pluginVersion) {
        super(pluginId, pluginVersion);
    }

    public void addCommand(Command step) {
        commands.add(step);
    }

    public void removeCommand(Command step) {
        commands.remove(step);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public List<Command> getCommands() {
        return Collections.unmodifiableList(commands);
    }

    // Linear scan that returns the first command with an equal name, or null; a null name matches
    // nothing, since equals(null) is false.
    public Command getCommandByName(String name) {
        Command result = null;
        for (Command command : getCommands()) {
            if (command.getName().equals(name)) {
                result = command;
                break;
            }
        }
        return result;
    }


    public List<ResourceRole> getResourceRoles() {
        return Collections.unmodifiableList(roles);
    }

    // Duplicates are skipped using the role's equals, so adding the same role twice leaves one
    // link.
    public void addResourceRole(ResourceRole role) {
        if (!roles.contains(role)) {
            roles.add(role);
        }
    }

    // Stores the caller's list itself rather than a copy, so later changes to that list show
    // through getResourceRoles.
    public void setResourceRoles(List<ResourceRole> roles) {
        this.roles = roles;
    }

    public void removeResourceRole(ResourceRole role) {
        roles.remove(role);
    }
}
