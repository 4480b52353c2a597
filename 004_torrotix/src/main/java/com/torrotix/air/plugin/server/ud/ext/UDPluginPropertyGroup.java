package com.torrotix.air.plugin.server.ud.ext;

import com.torrotix.air.plugin.server.ext.PluginPropertyGroup;
import com.torrotix.air.plugin.server.ext.PropertyGroupProperty;
import com.torrotix.air.plugin.server.ext.PropertyGroupType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A property group with the resource role settings: the role's special type, the property that
 * names new resources, the roles allowed as parents and the folders created under new resources.
 */
public class UDPluginPropertyGroup extends PluginPropertyGroup {

    private final UDPluginPropertyGroupSpecialType specialType;
    private final String defaultNameProperty;
    private final List<AllowedParentRole> allowedParentRoles;
    private final List<String> defaultChildFolders;

    /**
     * @param specialType null for an ordinary role
     * @param defaultNameProperty null when none is named
     */
    public UDPluginPropertyGroup(String name, PropertyGroupType type, List<PropertyGroupProperty> properties,
            UDPluginPropertyGroupSpecialType specialType, String defaultNameProperty,
            List<AllowedParentRole> allowedParentRoles, List<String> defaultChildFolders) {
        super(name, type, properties);
        this.specialType = specialType;
        this.defaultNameProperty = defaultNameProperty;
        this.allowedParentRoles = Collections.unmodifiableList(new ArrayList<AllowedParentRole>(allowedParentRoles));
        this.defaultChildFolders = Collections.unmodifiableList(new ArrayList<String>(defaultChildFolders));
    }

    public UDPluginPropertyGroupSpecialType getSpecialType() {
        return specialType;
    }

    public String getDefaultNameProperty() {
        return defaultNameProperty;
    }

    public List<AllowedParentRole> getAllowedParentRoles() {
        return allowedParentRoles;
    }

    public List<String> getDefaultChildFolders() {
        return defaultChildFolders;
    }
}
