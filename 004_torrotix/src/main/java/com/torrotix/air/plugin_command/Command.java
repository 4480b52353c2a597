package com.torrotix.air.plugin_command;

import com.torrotix.air.plugin_command.properties.PluginCommandProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One step type of a plugin descriptor: its name, description and properties, in the order the
 * descriptor lists them.
 */
public class Command {

    private final String name;
    private final String description;
    private final List<PluginCommandProperty> pluginProps;
    private final Extension extension;

    /**
     * @param extension null when the descriptor gives the step nothing beyond the plain model
     */
    public Command(String name, String description, List<PluginCommandProperty> pluginProps,
            Extension extension) {
        this.name = name;
        this.description = description;
        this.pluginProps = Collections.unmodifiableList(new ArrayList<PluginCommandProperty>(pluginProps));
        this.extension = extension;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public List<PluginCommandProperty> getPluginProps() {
        return pluginProps;
    }

    public Extension getExtension() {
        return extension;
    }
}
