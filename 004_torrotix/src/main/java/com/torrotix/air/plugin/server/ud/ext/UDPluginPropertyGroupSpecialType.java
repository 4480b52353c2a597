package com.torrotix.air.plugin.server.ud.ext;

/**
 * The special kinds of resource role a plugin may define. The names match the server's own
 * resource role special types, which are looked up by this enum's name.
 */
public enum UDPluginPropertyGroupSpecialType {
    COMPONENT,
    DYNAMIC_GROUP,
    AGENT_PLACEHOLDER,
    AUTO_DISCOVERY
}
