package com.torrotix.security;

import com.torrotix.commons.webext.util.AbstractParam;

import org.apache.log4j.Logger;

/**
 * Writes the audit entries of security changes through the configured
 * {@link SecurityAuditFactory}, as done by the current user. Each entry names the event, the kind
 * of object (the class's simple name), the object's name and id, and the outcome ("Success",
 * "Failure" or the caller's own word). With no audit factory configured nothing is written.
 */
public class SecurityAuditHelper {
    private static final Logger log = Logger.getLogger(SecurityAuditHelper.class);

    private SecurityAuditHelper() {
    }

    public static void saveCreateAuditEntry(String status, Class<?> type, String name, String id) {
        save("Create", "Create " + type.getSimpleName(), type, name, id, status);
    }

    public static void saveUpdateAuditEntry(String status, Class<?> type, String name, String id) {
        save("Update", "Update " + type.getSimpleName(), type, name, id, status);
    }

    public static void saveDeleteAuditEntry(String status, Class<?> type, String name, String id) {
        save("Delete", "Delete " + type.getSimpleName(), type, name, id, status);
    }

    /**
     * For a failure found before the parameter was resolved: the entry names the object as it was
     * given in the request.
     */
    public static void saveDeleteAuditEntry(String status, Class<?> type, AbstractParam<?> param) {
        saveDeleteAuditEntry(status, type, getRequestedName(param), null);
    }

    public static void saveResetAuditEntry(String status, Class<?> type, String name, String id) {
        save("Reset", "Reset " + type.getSimpleName(), type, name, id, status);
    }

    public static void saveUnlockAuditEntry(String status, Class<?> type, String name, String id) {
        save("Unlock", "Unlock " + type.getSimpleName(), type, name, id, status);
    }

    /**
     * Records the current user viewing the server's output log.
     */
    public static void saveViewOutputLogAuditEntry(String status, Class<?> type) {
        SecurityUser user = getCurrentUser();
        save("View", "View Output Log", type,
                (user != null) ? user.getName() : null,
                (user != null) ? user.getId() : null,
                status);
    }

    public static void saveAddUserToGroupAuditEntry(String status, Class<?> type, String userName,
            String userId, String groupName) {
        save("Add To Group", "Add " + type.getSimpleName() + " to group " + groupName, type,
                userName, userId, status);
    }

    public static void saveAddUserToGroupAuditEntry(String status, Class<?> type,
            AbstractParam<?> userParam, AbstractParam<?> groupParam) {
        saveAddUserToGroupAuditEntry(status, type, getRequestedName(userParam), null,
                getRequestedName(groupParam));
    }

    public static void saveRemoveUserFromGroupAuditEntry(String status, Class<?> type,
            String userName, String userId, String groupName) {
        save("Remove From Group", "Remove " + type.getSimpleName() + " from group " + groupName,
                type, userName, userId, status);
    }

    public static void saveRemoveUserFromGroupAuditEntry(String status, Class<?> type,
            AbstractParam<?> userParam, AbstractParam<?> groupParam) {
        saveRemoveUserFromGroupAuditEntry(status, type, getRequestedName(userParam), null,
                getRequestedName(groupParam));
    }

    /**
     * Records an action granted to a role, with the resource type of the action and the resource
     * role it is limited to (empty for none).
     */
    public static void savePermissionGrantedAuditEntry(String status, Class<?> type,
            String actionName, String actionId, String roleName, String resourceTypeName,
            String resourceRoleName) {
        save("Permission Granted", describePermission(roleName, resourceTypeName, resourceRoleName),
                type, actionName, actionId, status);
    }

    public static void savePermissionRevokedAuditEntry(String status, Class<?> type,
            String actionName, String actionId, String roleName, String resourceTypeName,
            String resourceRoleName) {
        save("Permission Revoked", describePermission(roleName, resourceTypeName, resourceRoleName),
                type, actionName, actionId, status);
    }

    private static String describePermission(String roleName, String resourceTypeName,
            String resourceRoleName) {
        StringBuilder result = new StringBuilder();
        result.append("Role ").append(roleName).append(", resource type ").append(resourceTypeName);
        if (resourceRoleName != null && resourceRoleName.length() > 0) {
            result.append(", resource role ").append(resourceRoleName);
        }
        return result.toString();
    }

    private static String getRequestedName(AbstractParam<?> param) {
        return (param != null) ? param.getOriginalParam() : null;
    }

    private static SecurityUser getCurrentUser() {
        SecurityUser result = null;
        UserLookup userLookup = SecurityConfiguration.getInstance().getUserLookup();
        if (userLookup != null) {
            result = userLookup.getCurrentUser();
        }
        return result;
    }

    private static void save(String eventType, String description, Class<?> type, String name,
            String id, String status) {
        SecurityAuditFactory auditFactory = SecurityConfiguration.getInstance().getAuditFactory();
        if (auditFactory != null) {
            auditFactory.createAuditEntry(getCurrentUser(), eventType, description,
                    type.getSimpleName(), name, id, status);
        }
        else if (log.isDebugEnabled()) {
            log.debug("No audit factory; not recording " + eventType + " of "
                    + type.getSimpleName() + " " + name + ": " + status);
        }
    }
}
