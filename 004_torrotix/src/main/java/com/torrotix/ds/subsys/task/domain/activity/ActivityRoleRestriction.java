/*
 * Holds one role restriction, a role ID plus an optional resource role ID, and converts it to and
 * from the text kept in an activity property: each restriction becomes "roleId|resourceRoleId",
 * and a list joins them with commas.
 */
package com.torrotix.ds.subsys.task.domain.activity;

import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ActivityRoleRestriction {
    /**
     * Names the kind of secured object a restriction's roles are checked against, each constant
     * tied to its UDSecured class.
     */
    public enum RoleRestrictionContextType {
        APPLICATION(Application.class),
        ENVIRONMENT(Environment.class),
        COMPONENT(Component.class);
        
        private Class<? extends UDSecured> securedClass; 
        
        RoleRestrictionContextType(Class<? extends UDSecured> typeClass) {
            securedClass = typeClass;
        }
        
        public Class<? extends UDSecured> getSecuredClass() {
            return securedClass;
        }
    }
    
    /**
     * Splitting "r1|rr2" gives roleId r1 and resourceRoleId rr2. "r1|" splits to just ["r1"]
     * because split drops trailing empty strings, leaving resourceRoleId null. Three or more parts
     * throw. IDs therefore must not contain "|" or ",".
     */
    public static ActivityRoleRestriction fromString(String restrictionString) {
        ActivityRoleRestriction result;

        String[] parts = restrictionString.split("\\|");
        if (parts.length >= 1 &&
                parts.length <= 2) {
            result = new ActivityRoleRestriction();

            result.roleId = parts[0];
            if (parts.length == 2) {
                result.resourceRoleId = parts[1];
            }
        }
        else {
            throw new RuntimeException(
                    "Unexpected restriction string formatting: " +
                    restrictionString);
        }
        return result;
    }
    
    /**
     * A null resource role ID leaves a trailing "|", as in "r1|", which fromString reads back as a
     * null resource role ID.
     */
    public static String toString(ActivityRoleRestriction restriction) {
        String result = restriction.getRoleId() + "|";
        if (restriction.getResourceRoleId() != null) {
            result += restriction.getResourceRoleId();
        }
        return result;
    }
    
    /**
     * Empty entries, such as those from an empty string or doubled commas, are skipped, so ""
     * yields an empty list.
     */
    public static List<ActivityRoleRestriction> listFromString(String restrictionsString) {
        List<ActivityRoleRestriction> result = new ArrayList<ActivityRoleRestriction>();
        
        String[] restrictions = restrictionsString.split(",");
        for (String restriction : restrictions) {
            if (!restriction.isEmpty()) {
                result.add(ActivityRoleRestriction.fromString(restriction));
            }
        }
        
        return result;
    }
    
    /**
     * A comma goes before every entry but the first, since each entry's text holds at least "|";
     * an empty collection gives "".
     */
    public static String listToString(Collection<ActivityRoleRestriction> restrictions) {
        String result = "";
        for (ActivityRoleRestriction restriction : restrictions) {
            if (!StringUtils.isEmpty(result)) {
                result += ",";
            }
            
            result += ActivityRoleRestriction.toString(restriction);
        }
        return result;
    }

    private String roleId;
    private String resourceRoleId;

    /**
     * Used by fromString, which fills the fields directly after parsing.
     */
    private ActivityRoleRestriction() {
    }
    
    public ActivityRoleRestriction(String roleId, String resourceRoleId) {
        this.roleId = roleId;
        this.resourceRoleId = resourceRoleId;
    }

    public String getRoleId() {
        return roleId;
    }
    
    public String getResourceRoleId() {
        return resourceRoleId;
    }
}
