/*
 * Records security audit entries for users, and resolves a resource role's name for a given
 * resource type.
 */
package com.torrotix.security;

public interface SecurityAuditFactory {

    void createAuditEntry(SecurityUser user, String eventType, String description, String objType, String objName, String objId, String status);
    
    String getResourceRoleName(SecurityResourceRole resourceRole, SecurityResourceType resourceType);
}
