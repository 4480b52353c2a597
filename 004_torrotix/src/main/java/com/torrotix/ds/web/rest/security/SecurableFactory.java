package com.torrotix.ds.web.rest.security;

import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Two views of one team's security resources. One lists the resources with no matching mapping;
 * the other lists the mapped resources together with the roles each is mapped with.
 */
public interface SecurableFactory {

    /**
     * Retrieves SecurityResources that are NOT mapped to a specified team.
     * 
     * @param team The team to check
     * @param roleSelection The resource role to check, or null.
     * @param nameSearchFilter A name filter for the returned resources. This parameter can be
     *                         null or empty, which indicates no filtering is done.
     */
    public List<com.torrotix.security.SecurityResource> getUnmappedSecurityResources(TeamParam team,
                                                                                     ResourceRoleParam roleSelection,
                                                                                     String nameSearchFilter);

    /**
     * Retrieves SecurityResources that are mapped to a team.
     * 
     * @param team The team to check
     * @return A Map of SecurityResource to the Set of SecurityResourceRoles it is mapped with.
     */
    public Map<com.torrotix.security.SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam team);

}
