/*
 * Pairs one security resource with the user-role and group-role entries granted on it. The
 * constructor copies both collections into its own hash sets, so entries equal to each other are
 * kept once and a null collection throws NullPointerException.
 */
package com.torrotix.security;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ACL {

    private final SecurityResource resource;
    
    private final Set<UserRoleForTeam> userACLs = new HashSet<UserRoleForTeam>();
    private final Set<GroupRoleForTeam> groupACLs = new HashSet<GroupRoleForTeam>();
    
    public ACL(SecurityResource resource, Collection<UserRoleForTeam> userACLs, Collection<GroupRoleForTeam> groupACLs) {
        this.resource = resource;
        this.userACLs.addAll(userACLs);
        this.groupACLs.addAll(groupACLs);
    }
    
    public SecurityResource getResource() {
        return resource; 
    }
    
    public UserRoleForTeam[] getUserACLs() {
        // Builds a new array on every call, in hash-set order, so changing it leaves the ACL
        // untouched.
        return userACLs.toArray(new UserRoleForTeam[userACLs.size()]);
    }
    
    public GroupRoleForTeam[] getGroupACLs() {
        return groupACLs.toArray(new GroupRoleForTeam[groupACLs.size()]);
    }
}
