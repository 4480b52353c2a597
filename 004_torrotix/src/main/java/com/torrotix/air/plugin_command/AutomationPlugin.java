package com.torrotix.air.plugin_command;

import com.torrotix.air.plugin.server.ext.PluginCommandPropertyUIExtension;
import com.torrotix.air.plugin.server.ext.PluginExtension;
import com.torrotix.air.plugin.server.ext.PluginPropertyGroup;
import com.torrotix.air.plugin.server.ext.PropertyGroupProperty;
import com.torrotix.air.plugin.server.ud.ext.AllowedParentRole;
import com.torrotix.air.plugin.server.ud.ext.UDCommandExtension;
import com.torrotix.air.plugin.server.ud.ext.UDPluginPropertyGroup;
import com.torrotix.air.plugin_command.properties.PluginCommandProperty;
import com.torrotix.air.plugin_command.properties.SelectValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A plugin as its descriptor (plugin.xml) describes it: identity and version, the plugin's own
 * server data and its steps in descriptor order. The server builds its stored plugins from this.
 */
public class AutomationPlugin {

    private final String id;
    private final long version;
    private final String name;
    private final String description;
    private final String tag;
    private final String requiredServerVersion;
    private final List<Command> commands;
    private final PluginExtension extension;

    /**
     * @param tag null when the descriptor gives none
     * @param requiredServerVersion null when any server version will do
     */
    public AutomationPlugin(String id, long version, String name, String description, String tag,
            String requiredServerVersion, List<Command> commands, PluginExtension extension) {
        this.id = id;
        this.version = version;
        this.name = name;
        this.description = description;
        this.tag = tag;
        this.requiredServerVersion = requiredServerVersion;
        this.commands = Collections.unmodifiableList(new ArrayList<Command>(commands));
        this.extension = extension;
    }

    public String getId() {
        return id;
    }

    public long getVersion() {
        return version;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getTag() {
        return tag;
    }

    /**
     * The lowest server version, as dotted numbers, that the plugin runs on; null when none.
     */
    public String getRequiredServerVersion() {
        return requiredServerVersion;
    }

    public List<Command> getCommands() {
        return commands;
    }

    public PluginExtension getExtension() {
        return extension;
    }

    /**
     * Whether the two descriptors define the same API: the same id, version and plugin type, the
     * same property groups, and steps with the same names, descriptions, server settings and
     * properties (in the same order within a step). The plugin's own name, description and tag,
     * its dependencies and required server version do not count: they are not stored with the
     * steps, or are updated in place when the plugin is reloaded.
     */
    public boolean apiEquals(AutomationPlugin other) {
        return other != null && apiOf(this).equals(apiOf(other));
    }

    private static List<Object> apiOf(AutomationPlugin plugin) {
        List<Object> result = new ArrayList<Object>();
        result.add(plugin.getId());
        result.add(plugin.getVersion());
        PluginExtension ext = plugin.getExtension();
        if (ext != null) {
            result.add(ext.getType());
            for (PluginPropertyGroup group : ext.getPropertyGroups()) {
                result.add(groupApi(group));
            }
        }
        // Steps are compared by name, so listing them in another order changes nothing.
        Map<String, List<Object>> commands = new TreeMap<String, List<Object>>();
        for (Command command : plugin.getCommands()) {
            List<Object> commandApi = new ArrayList<Object>();
            commandApi.add(command.getDescription());
            commandApi.add(extensionApi(command.getExtension()));
            for (PluginCommandProperty prop : command.getPluginProps()) {
                commandApi.add(Arrays.<Object>asList(prop.getName(), prop.isRequired(),
                        valuesApi(prop.getAllowedValues()), extensionApi(prop.getExtension())));
            }
            commands.put(command.getName(), commandApi);
        }
        result.add(commands);
        return result;
    }

    private static List<Object> groupApi(PluginPropertyGroup group) {
        List<Object> result = new ArrayList<Object>();
        result.add(group.getName());
        result.add(group.getType());
        for (PropertyGroupProperty prop : group.getProperties()) {
            result.add(Arrays.<Object>asList(prop.getName(), prop.isRequired(),
                    valuesApi(prop.getAllowedValues()), extensionApi(prop.getPropertyUI())));
        }
        if (group instanceof UDPluginPropertyGroup) {
            UDPluginPropertyGroup udGroup = (UDPluginPropertyGroup) group;
            result.add(udGroup.getSpecialType());
            result.add(udGroup.getDefaultNameProperty());
            result.add(udGroup.getDefaultChildFolders());
            for (AllowedParentRole role : udGroup.getAllowedParentRoles()) {
                result.add(Arrays.<Object>asList(role.getName(), role.getParentFolders(), role.getAllowedNames()));
            }
        }
        return result;
    }

    private static List<Object> valuesApi(List<SelectValue> values) {
        List<Object> result = new ArrayList<Object>();
        for (SelectValue value : values) {
            result.add(Arrays.asList(value.getValue(), value.getLabel()));
        }
        return result;
    }

    private static Object extensionApi(Extension extension) {
        Object result = extension;
        if (extension instanceof UDCommandExtension) {
            UDCommandExtension ext = (UDCommandExtension) extension;
            result = Arrays.<Object>asList(ext.getType(), ext.getSubTag(), ext.getRoleNames());
        }
        else if (extension instanceof PluginCommandPropertyUIExtension) {
            PluginCommandPropertyUIExtension ext = (PluginCommandPropertyUIExtension) extension;
            result = Arrays.<Object>asList(ext.getType(), ext.getLabel(), ext.getDescription(),
                    ext.getDefaultValue(), ext.isHidden(), ext.getPlaceholder());
        }
        return result;
    }
}
