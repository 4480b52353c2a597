/*
 * Reads the SSO group settings from a realm once, at construction: header name, optional regex,
 * delimiter and group mapper.
 */
package com.torrotix.security.authorization.sso;

import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.GroupMapper;
import com.torrotix.security.SecurityConfiguration;

public class SingleSignOnAuthorizationProperties {

    public static final String GROUPS_HEADER_PROPERTY = "groups-header";

    public static final String GROUPS_REGEX_PROPERTY = "groups-regex";

    public static final String GROUPS_DELIMITER_PROPERTY = "groups-delim";

    public static final String GROUP_MAPPER_PROPERTY = "group-mapper";
    
    private final String groupsHeaderName;
    
    private final GroupMapper groupMapper;
    
    private final String groupsRegex;
    
    private final String groupsDelimiter;

    protected SingleSignOnAuthorizationProperties(AuthorizationRealm realm) {
        String groupRegex = realm.getProperty(GROUPS_REGEX_PROPERTY);
        // An empty regex is stored as null, so the module treats it as unset and keeps every
        // header entry.
        groupsRegex = (groupRegex != null) ? (groupRegex.isEmpty() ? null : groupRegex) : null ;
        groupsHeaderName = realm.getProperty(GROUPS_HEADER_PROPERTY);
        // Left null when unset; the module then splits the header on a comma.
        groupsDelimiter = realm.getProperty(GROUPS_DELIMITER_PROPERTY);
        
        String groupMapperId = 
            realm.getProperty(GROUP_MAPPER_PROPERTY);

        // The mapper is looked up by id, with no default as a fallback. If the factory returns
        // null, getMappedGroups returns null and no header name becomes a group.
        groupMapper = SecurityConfiguration.getGroupMapperFactory().
            getGroupMapperById(groupMapperId);
    }

    /**
     * @return the groupsHeaderName
     */
    public String getGroupsHeaderName() {
        return groupsHeaderName;
    }

    /**
     * @return the groupMapper
     */
    public GroupMapper getGroupMapper() {
        return groupMapper;
    }

    public String[] getMappedGroups(String headerGroupName) {
        String[] mappedGroupNames = null;

        if (groupMapper != null) {
            mappedGroupNames = groupMapper.map(headerGroupName);
        }
        
        return mappedGroupNames;
    }
    
    public String getGroupsRegex() {
        return groupsRegex;
    }

	/**
	 * @return the groupsDelimiter
	 */
	public String getGroupsDelimiter() {
		return groupsDelimiter;
	}

}
