package com.torrotix.ds.security;

import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.List;

/**
 * A shared helper implementation for any class that needs security.
 * 
 *  @see SecuredAbstractPersistent
 */
public class SecuredHelper {
    /**
     * The secured object is called back for hasRead and hasAction, so overrides there take part in
     * the assert methods.
     */
    private final UDSecured secured;

    
    /**
     * Constructor
     */
    public SecuredHelper(UDSecured secured) {
        this.secured = secured;
    }


    /**
     * @return the id of the {@link SecurityResourceType} for this class
     */
    public String getResourceTypeId() {
        SecuritySchemaHelper helper = SecuritySchemaHelper.getInstance();
        return helper.getResourceTypeIdForSecuredObject(secured);
    }


    /**
     * @return the {@link SecurityResourceType} for this object
     */
    public SecurityResourceType getResourceType() {
        SecuritySchemaHelper helper = SecuritySchemaHelper.getInstance();
        return helper.getResourceTypeForSecuredObject(secured);
    }


    /**
     * @return the security resource
     */
    public SecurityResource getResource() {
        // Looked up by id on every call; a null result is treated as unrestricted by the checks
        // below.
        return SecurityConfiguration.getResourceFactory().getResourceById(secured.getSecurityResourceId());
    }

    /**
     * @return all of the actions the current user has to this object
     */
    public List<Action> getUserActions() {
        // A fresh list each call, so callers may change it.
        List<Action> userActions = new ArrayList<Action>();
        SecurityResource resource = getResource();
        if (resource != null) {
            userActions.addAll(SecurityConfiguration.getActionFactory()
                    .getAllActionsUserHasToResource(UserLookup.getUser(), resource));
        }
        else {
            // Without a resource every action of the type is reported, matching checkUserAction's
            // answer of true.
            userActions.addAll(getResourceType().getActions());
        }
        return userActions;
    }


    /**
     * @return whether or not the current user hasRead to this object
     */
    public boolean hasRead() {
        if (isActiveAdmin()) {
            return true;
        }
        else {
            Action action = SecuritySchemaHelper.getInstance().getReadActionForSecuredClass(secured.getClass());
            return hasAction(action);
        }
    }


    /**
     * @return whether or not the current user has EXECUTE permission to this secured object.
     */
    public boolean hasExecute() {
        if (isActiveAdmin()) {
            return true;
        }
        else {
            Action action = SecuritySchemaHelper.getInstance().getExecuteActionForSecuredClass(secured.getClass());
            return hasAction(action);
        }
    }


    /**
     * @param actionName the name of an action
     * @return whether or not the current user hasAction the action
     */
    public boolean hasAction(String actionName) {
        if (isActiveAdmin()) {
            return true;
        }
        else {
            Action action = SecurityConfiguration.getActionFactory()
                .getActionByNameAndResourceType(actionName, getResourceType());
            // Goes through the secured object rather than this helper, so an override of
            // hasAction(Action) applies.
            return secured.hasAction(action);
        }

    }


    /**
     * @param action an action
     * @return whether or not the current user hasAction the action
     */
    public boolean hasAction(Action action) {
        return checkUserAction(UserLookup.getUser(), action);
    }
    
    private boolean checkUserAction(SecurityUser currentUser, Action action) {
        boolean result = false;

        // Ghosted users are denied first, even if they are admins. A null user skips both branches
        // and falls to the resource check.
        if (currentUser != null && currentUser.isGhosted()) {
            result = false;
        }
        else if (currentUser != null && UserLookup.isAdmin(currentUser)) {
            result = true;
        }
        else {
            SecurityResource resource = getResource();
            // if there is no resource then it always returns true
            if (resource != null) {
                // An access check failure from the security library counts as a denial instead of
                // propagating.
                try {
                    result = SecurityConfiguration.getUserFactory()
                        .checkUserAccess(currentUser, action, resource);
                }
                catch (com.torrotix.security.AirSecurityException e) {
                    // Leave value as false by ignoring this exception
                }
            }
            else {
                result = true;
            }
        }
        return result;
    }

    /**
     * @throws SecurityException if user is not allowed READ to this object
     */
    public void assertRead() throws SecurityException {
        // Every assert audits its outcome; on denial the failure entry is written before the
        // exception is thrown.
        if (!secured.hasRead()) {
            AuditFactory.getInstance().createAuditEntry(getUser(), "READ", "Assert Read",
                secured.getClass().getSimpleName(), secured.getName(), getId(), "Failure");

            // Null when there is no current user, giving "User 'null'" in the message.
            String userName = getUserName();

            throw new SecurityException("User '" + userName + "' does not have read permission to a "
                    + secured.getClass().getSimpleName() + ": " + secured.getName());
        }
        else {
            AuditFactory.getInstance().createAuditEntry(getUser(), "READ", "Assert Read",
                secured.getClass().getSimpleName(), secured.getName(), getId(), "Success");
        }
    }


    /**
     * @throws SecurityException if user is not allowed EXECUTE to this object
     */
    public void assertExecute() throws SecurityException {
        boolean hasExecute = false;
        // Executable entities supply their own execute check; all others use this helper's,
        // including the admin shortcut.
        if (secured instanceof SecuredExecutableAbstractEntity) {
            SecuredExecutableAbstractEntity<?> securedExec = (SecuredExecutableAbstractEntity<?>) secured;
            hasExecute = securedExec.hasExecute();
        }
        else {
            hasExecute = hasExecute();
        }
        if (!hasExecute) {
            AuditFactory.getInstance().createAuditEntry(getUser(), "EXECUTE", "Assert Execute",
                secured.getClass().getSimpleName(), secured.getName(), getId(), "Failure");

            String userName = getUserName();

            throw new SecurityException("User '" + userName + "' does not have execute permission to a "
                    + secured.getClass().getSimpleName() + ": " + secured.getName());
        }
        else {
            AuditFactory.getInstance().createAuditEntry(getUser(), "EXECUTE", "Assert Execute",
                secured.getClass().getSimpleName(), secured.getName(), getId(), "Success");
        }
    }


    /**
     * Asserts by the default name of the action.
     * @param actionName the name of an action
     * @throws SecurityException if user is not allowed actionName to this object
     */
    public void assertAction(String actionName) throws SecurityException {
        if (!secured.hasAction(actionName)) {
            // The audit uses the upper-cased name, e.g. "read" is logged as "READ" with
            // description "Assert READ".
            AuditFactory.getInstance().createAuditEntry(getUser(), actionName.toUpperCase(), "Assert "
                    + actionName.toUpperCase(), secured.getClass().getSimpleName(), secured.getName(), getId(),
                "Failure");

            String userName = getUserName();

            throw new SecurityException("User '" + userName + "' does not have " + actionName + " permission to a "
                    + secured.getClass().getSimpleName() + ": " + secured.getName());
        }
        else {
            AuditFactory.getInstance().createAuditEntry(getUser(), actionName.toUpperCase(), "Assert "
                    + actionName.toUpperCase(), secured.getClass().getSimpleName(), secured.getName(), getId(),
                "Success");
        }
    }


    /**
     * Checks the before and after objects for equality. If they 
     * differ, then this does the {@link UDSecured#assertAction(String)} 
     * with the given action.
     * @param currentObject the current object
     * @param newObject the new object
     * @param actionName the action to assert
     * @throws SecurityException if the current user does not have the
     * indicated security action in his context AND the current object 
     * and new object are different.
     */
    public void assertFieldChange(Object currentObject, Object newObject, String actionName) {
        // Unchanged values need no permission; only a change triggers the assertion and its audit
        // entry.
        if (!ObjectUtil.isEqual(currentObject, newObject)) {
            secured.assertAction(actionName);
        }
    }

    /**
     * Gets the username associated with the current user.
     * If user is null, we return null
     * @return String
     */
    private String getUserName() {
        String userName = null;
        if (UserLookup.getUser() != null) {
            userName = UserLookup.getUser().getName();
        }

        return userName;
    }

    /**
     * Gets the current user.
     * @return SecurityUser
     */
    private SecurityUser getUser() {
        return UserLookup.getUser();
    }

    /**
     * @return whether the current user is an admin who is not ghosted
     */
    private boolean isActiveAdmin() {
        SecurityUser user = UserLookup.getUser();
        return UserLookup.isAdmin(user) && (user == null || !user.isGhosted());
    }

    /**
     * Gets the id of the secured object or the path of the persistent.
     * If not one of these types of objects, return null
     */
    private String getId() {
        String result = null;
        // Entities are identified by their id's string form, persistents and persistent processes
        // by storage path; any other type audits with a null id.
        if (secured instanceof SecuredAbstractEntity<?>) {
            result = ((SecuredAbstractEntity<?>) secured).getId().toString();
        }
        else if (secured instanceof SecuredAbstractPersistent) {
            result = ((SecuredAbstractPersistent) secured).getPersistenceData().getPath();
        }
        else if (secured instanceof SecuredPersistentProcess) {
            result = ((SecuredPersistentProcess) secured).getPersistenceData().getPath();
        }

        return result;
    }
}
