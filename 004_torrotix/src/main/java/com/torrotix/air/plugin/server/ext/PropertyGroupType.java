package com.torrotix.air.plugin.server.ext;

/**
 * What a plugin's property group defines: the properties of a resource role, of a component that
 * takes its versions from a source plugin, or of a version import from that source. The
 * descriptor and upgrade descriptor name the type by the constant's name.
 */
public enum PropertyGroupType {
    ResourceRole,
    Component,
    Import
}
