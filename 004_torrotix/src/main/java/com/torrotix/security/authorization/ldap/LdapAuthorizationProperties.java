package com.torrotix.security.authorization.ldap;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.GroupMapper;
import com.torrotix.security.SecurityConfiguration;

import org.apache.commons.lang.StringUtils;

/**
 * Group-resolution settings read from a realm's properties when the object is built. They are not
 * re-read later.
 */
public class LdapAuthorizationProperties {
    /**
     * The group attribute on the user object
     */
    public static final String GROUP_ATTRIBUTE_PROPERTY = "group-attribute"; 
    
    public static final String GROUP_BASE_PROPERTY = "group-base";
    public static final String GROUP_SEARCH_PROPERTY = "group-search";
    public static final String GROUP_SEARCH_SUBTREE_PROPERTY = "group-search-subtree";
    public static final String GROUP_NAME_PROPERTY = "group-name";

    
    public static final String GROUP_MAPPER_PROPERTY = "group-mapper";

    /** The attribute containing group names on user objects */
    private final String groupAttribute;
    
    /** The base DN to use in the group search */
    private final String groupBase;
    
    /** True if we need to search the sub-tree of the group base */
    private boolean groupSearchSubtree = true;
    
    /** The search string to pass to the context when looking for groups */
    private String groupSearch = "";
    
    /** If we search for groups rather than looking at the user node, 
     *  the attribute on the group that contains the name. */
    private String groupName = "";
    
    /** Group mapper */
    private GroupMapper groupMapper;

    /**
     * Constructor
     */
    protected LdapAuthorizationProperties(AuthorizationRealm realm) {
        // authorization props
        groupAttribute = realm.getProperty(GROUP_ATTRIBUTE_PROPERTY);
        
        // Search settings are read only when a group base is set. Without a base, groupSearch
        // stays "" and the module never enters search mode.
        groupBase = realm.getProperty(GROUP_BASE_PROPERTY);
        if (StringUtils.isNotEmpty(groupBase)) {
            groupSearch = realm.getProperty(GROUP_SEARCH_PROPERTY);
            // Boolean.valueOf gives true only for "true", ignoring case. A missing or other value
            // means one-level scope, so the field's default of true applies only when no base is
            // set.
            groupSearchSubtree = Boolean.valueOf(
                    realm.getProperty(GROUP_SEARCH_SUBTREE_PROPERTY));
            
            groupName = realm.getProperty(GROUP_NAME_PROPERTY);
        }
        
        String groupMapperId = 
            realm.getProperty(GROUP_MAPPER_PROPERTY);

        // A configured mapper id is looked up. If that lookup yields null, getMappedGroups returns
        // null for every name and no groups are granted.
        if (groupMapperId != null) {
            groupMapper = SecurityConfiguration.getGroupMapperFactory().
                getGroupMapperById(groupMapperId);
        }
        else {
            try {    
                // Without a configured mapper, the catch-all ".*" maps to "$0", the whole match,
                // so an LDAP name such as "devs" becomes the realm group "devs".
                groupMapper = new GroupMapper("Default Mapper");
                groupMapper.addGroupMapping(".*", "$0");
            }
            catch (AirSecurityException e) {
                throw new RuntimeException("Failure to set up default group mapper", e);
            }
        }
    }

    /**
     * @return the groupAttribute
     */
    public String getGroupAttribute() {
        return groupAttribute;
    }

    /**
     * @return the groupSearchBase
     */
    public String getGroupSearchBase() {
        return groupBase;
    }

    /**
     * @return the groupSearchSubtree
     */
    public boolean isGroupSearchSubtree() {
        return groupSearchSubtree;
    }

    /**
     * @return the groupSearch
     */
    public String getGroupSearch() {
        return groupSearch;
    }

    /**
     * @return the groupName
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * @return the groupMapper
     */
    public GroupMapper getGroupMapper() {
        return groupMapper;
    }

    /**
     * Returns null when there is no mapper. Callers treat null as "no groups".
     */
    public String[] getMappedGroups(String ldapGroupName) {
        String[] mappedGroupNames = null;

        if (groupMapper != null) {
            mappedGroupNames = groupMapper.map(ldapGroupName);
        }
        
        return mappedGroupNames;
    }
}
