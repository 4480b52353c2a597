package com.torrotix.security;

/**
 * Writes security audit entries, with every detail passed as a plain string.
 */
public interface SecurityAuditFactory {

    void createAuditEntry(SecurityUser triggeringUser, String actionType, String resourceType, String securityActionId, String resourceId, String resourceName, String explanation);
    
    String getResourceRoleName(SecurityResourceRole resourceRole, SecurityResourceType resourceType);
}
