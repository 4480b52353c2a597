package com.torrotix.ds.security;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Stores information about the user loaded into this request thread.
 */
public class UserLookup implements com.torrotix.security.UserLookup {

    private static final Logger log = Logger.getLogger(UserLookup.class);

    private static final String ID_SYSTEM_USER = "20000000000000000000000111000000";
    private static final String ID_NOBODY_USER = "20000000000000000000011111000000";
    private static final String ID_ADMIN_USER = "20000000000000000000000001000000";
    private static final String ID_DISCOVERY_USER = "fcb9ec26-4f0d-4c8a-83df-2a55afcb7153";
    private static final String ID_NO_PERMISSIONS_USER = "cb696ca8-108c-4418-8aee-8e8cc7482078";
    private static final String ID_CONFIGURE_USER = "79f349d5-0c10-476b-a8ca-35367cf689c9";
    private static final String ID_VERSION_IMPORT_USER = "3bc38da4-4811-4aa6-bef3-05d87d34d0b5";

    /**
     * One binding per thread. An empty slot means the nobody user, so getUser() falls back to it
     * rather than returning null.
     */
    private static final ThreadLocal<SecurityUser> userBinding = new ThreadLocal<SecurityUser>();

    /**
     * Both caches are filled on the first call and reused after that. A null lookup result is not
     * kept, so the next call looks the user up again.
     */
    private static SecurityUser systemUser;
    private static SecurityUser nobodyUser;


    /**
     * Gets the user bound to this thread. If no user is bound, then the
     * nobody user is returned.
     *
     * @return  the user bound to this thread.
     */
    public static SecurityUser getUser() {
        SecurityUser user = userBinding.get();
        if (user == null) {
            user = getNobodyUser();
        }
        return user;
    }

    /**
     * Binds a user to this thread.
     *
     * @param   user            The user to bind to this thread.
     * @param   fallbackLocale  If this user has no defined locale, then use the provided
     *                          one and save it as the user's locale. (possibly null)
     */
    public static void setUser(SecurityUser user, Locale fallbackLocale)  {
        if (log.isDebugEnabled()) {
            // The exception is never thrown. It is built only so the log shows the caller's stack,
            // and only when debug logging is on.
            log.debug("Setting user to " + user + " from the following stack:", new Exception());
        }
        // A null user or the nobody user clears the binding rather than storing it, and resets the
        // thread's locale to null.
        if (isNobody(user)) {
            userBinding.remove();
            TranslateUtil.getInstance().setCurrentLocale(null);
        }
        else {
            // A deleted user is rejected before anything changes, so the previous binding stays in
            // place.
            if (user.isGhosted()) {
                throw new IllegalArgumentException("User is deleted");
            }

            SecurityUser oldUser = userBinding.get();
            boolean isSameUser = isSameUser(oldUser, user);

            // Rebinding a user with the same ID does nothing. The earlier object stays bound and
            // fallbackLocale is ignored.
            if (!isSameUser) {
                userBinding.set(user);

                // The system user skips preferences, which would otherwise reload the user in a
                // transaction.
                if (!isSystemUser(user)) {
                    UserPreferences preferences = getPreferences(user);
                    // A stored root locale (empty language) counts as unset, so the fallback may
                    // replace it. If the user has no usable locale and there is no fallback, the
                    // thread keeps whatever locale it already had.
                    if (preferences.hasUserDefinedLocale() && !preferences.isLocaleRoot()) {
                        TranslateUtil.getInstance().setCurrentLocale(preferences.getLocale());
                    }
                    else if (fallbackLocale != null) {
                        // The fallback is written into the user's properties as well as onto the
                        // thread.
                        preferences.setLocale(fallbackLocale);
                        TranslateUtil.getInstance().setCurrentLocale(fallbackLocale);
                    }
                }
            }
        }
    }


    /**
     * Binds a user to this thread.
     *
     * @param   user  The user to bind to this thread.
     */
    public static void setUser(SecurityUser user)  {
        setUser(user, null);
    }


    /**
     * Looks up the user with the given ID and binds it to this thread.
     *
     * @param   userId  The ID of the user to bind to this thread.
     */
    public static void setUserById(String userId) {
        SecurityUser result = null;

        // The transaction is ended even if the lookup throws. Nothing is committed, because this
        // is only a read.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            result = SecurityConfiguration.getUserFactory().getUserById(userId);
        }
        finally {
            txman.end();
        }

        // An unknown ID gives null, which isNobody treats as nobody, so the binding is cleared.
        setUser(result);
    }


    /**
     * Gets and stores the system user.
     *
     * @return The system user.
     */
    public static SecurityUser getSystemUser() {
        if (systemUser == null) {
            systemUser = getUserById(ID_SYSTEM_USER);
        }
        return systemUser;
    }


    /**
     * Gets and stores the nobody user.
     *
     * @return The nobody user.
     */
    public static SecurityUser getNobodyUser() {
        if (nobodyUser == null) {
            nobodyUser = getUserById(ID_NOBODY_USER);
        }
        return nobodyUser;
    }


    /**
     * Gets the admin user.
     *
     * @return The admin.
     */
    public static SecurityUser getAdminUser() {
        // This user is not cached, so every call opens a new transaction.
        return getUserById(ID_ADMIN_USER);
    }


    /**
     * Gets the discovery user.
     *
     * @return The discovery user.
     */
    public static SecurityUser getDiscoveryUser() {
        return getUserById(ID_DISCOVERY_USER);
    }


    /**
     * Gets the no permissions user.
     *
     * @return  The no permissions user.
     */
    public static SecurityUser getNoPermissionsUser() {
        return getUserById(ID_NO_PERMISSIONS_USER);
    }


    /**
     * Gets the configure user.
     *
     * @return  The configure user.
     */
    public static SecurityUser getConfigureUser() {
        return getUserById(ID_CONFIGURE_USER);
    }


    /**
     * Gets the version import user.
     *
     * @return  The version import user.
     */
    public static SecurityUser getVersionImportUser() {
        return getUserById(ID_VERSION_IMPORT_USER);
    }

    /**
     * Gets the user with the specified ID.
     *
     * @param   userId  The user ID of the user to be returned.
     * @return  The user that has that ID.
     */
    private static SecurityUser getUserById(String userId) {
        SecurityUser result = null;

        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            result = SecurityConfiguration.getUserFactory().getUserById(userId);
        }
        finally {
            txman.end();
        }

        return result;
    }


    /**
     * Checks if the user is an administrator.
     *
     * @return true, if the user is an administrator. Otherwise, false.
     */
    public static boolean isAdmin(SecurityUser user) {
        // Null is never admin. A user is admin either by the fixed admin ID or because the
        // security configuration grants it all permissions.
        return  user != null &&
                (user.getId().equals(ID_ADMIN_USER) ||
                    SecurityConfiguration.getInstance().isUserWithAllPermissions(user.getId()));
    }


    /**
     * Checks if this user is the nobody user.
     *
     * @return  boolean true, if the user is nobody.
     */
    public static boolean isNobody(SecurityUser user) {
        // Null counts as nobody. setUser and isSameUser rely on this.
        return (user == null || user.getId().equals(ID_NOBODY_USER));
    }


    /**
     * Checks if this user is the system user.
     *
     * @return  boolean true, if the user is the system user.
     */
    public static boolean isSystemUser(SecurityUser user) {
        return (user != null) && user.getId().equals(ID_SYSTEM_USER);
    }


    /**
     * Gets the preferences for this user.
     *
     * @return  The preferences for this user.
     */
    public static UserPreferences getPreferences(SecurityUser user) {
        return new UserPreferences(user);
    }


    private static boolean isSameUser(SecurityUser oldUser, SecurityUser newUser) {
        // Any two nobody users (null included) are the same. Otherwise users are compared by ID.
        // setUser only reaches this with a non-nobody newUser, so newUser is not null here.
        if (isNobody(oldUser)) {
            return isNobody(newUser);
        }
        else {
            return oldUser.getId().equals(newUser.getId());
        }
    }


    /* (non-Javadoc)
     * @see com.torrotix.security.UserLookup#getCurrentUser()
     */
    @Override
    public SecurityUser getCurrentUser() {
        return getUser();
    }

}
