package com.torrotix.air.plugin.server.ext;

/**
 * The special purpose of a plugin step, when it has one: discovering resources, comparing and
 * updating their configuration, or applying a configuration. Stored by name with the step.
 */
public enum PluginCommandType {
    AUTO_DISCOVERY,
    AUTO_CONFIGURE,
    APPLY_CONFIGURATION
}
