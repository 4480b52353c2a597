package com.torrotix.air.property.prop_sheet_def;

import com.torrotix.air.property.prop_def.PropDef;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The properties a process still asks for when it is run: those of its own definition and of the
 * trees of the steps below it, less the ones that are already given ("ignored"). The tree's own
 * properties keep their names, as the process's request gives them; a subtree with a name puts
 * its name and "/" before the names of its properties, a subtree without a name leaves them as
 * they are.
 */
public class PropSheetDefTree {

    public static final String SEPARATOR = "/";

    /** Shown, and sent back, in place of a secure value. */
    public static final String SECURE_MASK = "****";

    private final String name;
    private final PropSheetDef propSheetDef;
    private final Set<String> ignoredProperties = new HashSet<String>();
    private final List<PropSheetDefTree> children = new ArrayList<PropSheetDefTree>();

    /**
     * @param name the prefix of the tree's property names in a parent tree, or null for none
     * @param propSheetDef the definition whose properties the tree asks for, or null for none
     */
    public PropSheetDefTree(String name, PropSheetDef propSheetDef) {
        this.name = name;
        this.propSheetDef = propSheetDef;
    }

    public String getName() {
        return name;
    }

    public PropSheetDef getPropSheetDef() {
        return propSheetDef;
    }

    public List<PropSheetDefTree> getChildren() {
        return new ArrayList<PropSheetDefTree>(children);
    }

    public void addPropSheetDefTree(PropSheetDefTree child) {
        if (child != null) {
            children.add(child);
        }
    }

    /**
     * Leaves the definition's property of that (unprefixed) name out of the tree.
     */
    public void ignoreProperty(String propName) {
        ignoredProperties.add(propName);
    }

    /**
     * @return every property the tree asks for, by its full name, the tree's own before its
     * subtrees'
     */
    public Map<String, PropDef> getPropDefMap() {
        Map<String, PropDef> result = new LinkedHashMap<String, PropDef>();
        if (propSheetDef != null) {
            for (PropDef propDef : propSheetDef.getPropDefList()) {
                if (!ignoredProperties.contains(propDef.getName())) {
                    result.put(propDef.getName(), propDef);
                }
            }
        }
        for (PropSheetDefTree child : children) {
            String prefix = child.name == null || child.name.isEmpty() ? "" : child.name + SEPARATOR;
            for (Map.Entry<String, PropDef> entry : child.getPropDefMap().entrySet()) {
                if (!result.containsKey(prefix + entry.getKey())) {
                    result.put(prefix + entry.getKey(), entry.getValue());
                }
            }
        }
        return result;
    }

    /**
     * @return the definition of the property with that full name, null if the tree does not ask
     * for it
     */
    public PropDef getPropDef(String fullName) {
        return getPropDefMap().get(fullName);
    }

    public boolean isPropertySecure(String fullName) {
        PropDef propDef = getPropDef(fullName);
        return propDef != null && propDef.isSecure();
    }

    /**
     * @return whether the value may be given to the property; any value may be given to one the
     * tree does not ask for
     */
    public boolean isValueValid(String fullName, String value) {
        PropDef propDef = getPropDef(fullName);
        return propDef == null || propDef.isValidValue(value);
    }

    /**
     * @return the values of the tree's properties: the given one, or the default when none (or
     * the mask of a secure property) is given; properties without either are left out
     */
    public Map<String, String> resolve(Map<String, String> given) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, PropDef> entry : getPropDefMap().entrySet()) {
            PropDef propDef = entry.getValue();
            String value = given.get(entry.getKey());
            if (value == null || (propDef.isSecure() && SECURE_MASK.equals(value))) {
                value = propDef.getDefaultValue();
            }
            if (value != null) {
                result.put(entry.getKey(), value);
            }
        }
        return result;
    }
}
