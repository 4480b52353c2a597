package com.torrotix.air.plugin.server.ext;

/**
 * What a plugin provides to the server: steps for processes, or a source of component versions.
 * The descriptor names the type by the constant's name.
 */
public enum PluginType {
    Automation,
    Source
}
