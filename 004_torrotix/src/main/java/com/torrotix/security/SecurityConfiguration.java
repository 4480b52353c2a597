/*
 * Holds process-wide security settings in one eagerly created instance: the ids of the system role
 * and team, the names of the security-admin and team-admin actions, sets of user ids given special
 * treatment, the active policy, event listeners, the last-login updater and the persistence
 * factories. Setters fill the instance in, and the static getters and helper classes such as
 * SecurityHelper read it afterwards. Each factory field stays null until its setter runs, so
 * lookups made before that get null. The two admin actions are stored as names and resolved
 * through the action factory on each call. Nothing here is synchronized, and the collections are
 * plain HashSet and ArrayList instances.
 */
package com.torrotix.security;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.event.SecurityEventListener;
import com.torrotix.security.persistence.ActionFactory;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.security.persistence.AuthenticationRealmFactory;
import com.torrotix.security.persistence.AuthorizationRealmFactory;
import com.torrotix.security.persistence.EventFactory;
import com.torrotix.security.persistence.GroupFactory;
import com.torrotix.security.persistence.GroupMapperFactory;
import com.torrotix.security.persistence.LicenseTypeFactory;
import com.torrotix.security.persistence.ResourceFactory;
import com.torrotix.security.persistence.ResourceRoleFactory;
import com.torrotix.security.persistence.ResourceTypeFactory;
import com.torrotix.security.persistence.RoleFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.persistence.UserFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*
 * Singleton to keep the configuration of the security functionality
 */
public class SecurityConfiguration {
    /**
     * Created when the class initializes, so getInstance never returns null, and the private
     * constructor prevents any second instance.
     */
    private static final SecurityConfiguration singleton = new SecurityConfiguration();
    
    /**
     * Gets the singleton SecurityConfiguration instance.
     * @return the singleton SecurityConfiguration instance.
     */
    public static SecurityConfiguration getInstance() {
        return singleton;
    }
    
    
    /**
     * Static shortcut that returns null until setActionFactory has been called; the other static
     * factory getters below follow the same pattern with their own setters.
     */
    public static ActionFactory getActionFactory() {
        return getInstance().actionFactory;
    }
    
    
    public static AuthenticationRealmFactory getAuthenticationRealmFactory() {
        return getInstance().authenticationRealmFactory;
    }
    
    
    public static AuthorizationRealmFactory getAuthorizationRealmFactory() {
        return getInstance().authorizationRealmFactory;
    }
    
    
    public static EventFactory getEventFactory() {
        return getInstance().eventFactory;
    }
    
    
    /**
     * @deprecated use {@link FactoryLookup#getAuthTokenFactory()} instead
     */
    @Deprecated
    public static AuthTokenFactory getAuthTokenFactory() {
        // Skips this instance entirely and delegates to FactoryLookup, so no setter in this class
        // affects which token factory is returned.
        return FactoryLookup.getAuthTokenFactory();
    }
    
    
    public static GroupFactory getGroupFactory() {
        return getInstance().groupFactory;
    }
    
    
    public static GroupMapperFactory getGroupMapperFactory() {
        return getInstance().groupMapperFactory;
    }
    
    
    /**
     * Filled by setLicenseFactory, whose name differs from this getter's.
     */
    public static LicenseTypeFactory getLicenseTypeFactory() {
        return getInstance().licenseTypeFactory;
    }
    
    
    public static ResourceFactory getResourceFactory() {
        return getInstance().resourceFactory;
    }
    
    
    public static ResourceRoleFactory getResourceRoleFactory() {
        return getInstance().resourceRoleFactory;
    }
    
    
    public static ResourceTypeFactory getResourceTypeFactory() {
        return getInstance().resourceTypeFactory;
    }
    
    
    public static RoleFactory getRoleFactory() {
        return getInstance().roleFactory;
    }
    
    
    @Deprecated
    public static TeamFactory getTeamFactory() {
        // Still returns the field stored by setTeamFactory; being deprecated does not change its
        // behaviour.
        return getInstance().teamFactory;
    }
    
    
    @Deprecated
    public static UserFactory getUserFactory() {
        return getInstance().userFactory;
    }
    
    ////////////////////////////////////////////////////////////////////////
    
    private String systemRoleId;
    private String systemTeamId;
    
    private String securityAdminActionName;
    private String teamAdminActionName;
    
    private UserLookup userLookup;
    
    /**
     * Ids listed here make isUserWithAllPermissions true; getUserIdsWithAllPermissions hands out a
     * copy, so callers cannot change this set through the value it returns.
     */
    private Set<String> userIdsWithAllPermissions = new HashSet<String>();
    /**
     * A single id rather than a set; isUserWithNoPermissions compares its argument to it with
     * equals.
     */
    private String userIdWithNoPermissions;
    
    private Set<String> systemUserIds = new HashSet<String>();
    
    /**
     * Ids added here make isDeletable return false, and this class offers no way to remove or
     * clear them.
     */
    private Set<String> undeletableIds = new HashSet<String>();
    
    /**
     * Read by userCanBeAddedToTeams and userCanBeAddedToGroups, which return true for any id not
     * listed.
     */
    private Set<String> noTeamsUserIds = new HashSet<String>();
    private Set<String> noGroupsUserIds = new HashSet<String>();
    
    /**
     * Holds either a SecurityPolicy2 or null, because setSecurityPolicy wraps any other policy
     * before storing it.
     */
    private SecurityPolicy2 securityPolicy2;
    
    private ActionFactory actionFactory;
    private AuthenticationRealmFactory authenticationRealmFactory;
    private AuthorizationRealmFactory authorizationRealmFactory;
    private EventFactory eventFactory;
    private GroupFactory groupFactory;
    private GroupMapperFactory groupMapperFactory;
    private LicenseTypeFactory licenseTypeFactory;
    private ResourceFactory resourceFactory;
    private ResourceRoleFactory resourceRoleFactory;
    private ResourceTypeFactory resourceTypeFactory;
    private RoleFactory roleFactory;
    private SecurityAuditFactory auditFactory;
    private TeamFactory teamFactory;
    private UserFactory userFactory;
    
    /**
     * getEventListeners returns this list itself rather than a copy, unlike the id sets, so
     * callers can change the registered listeners through it.
     */
    private List<SecurityEventListener> eventListeners = new ArrayList<SecurityEventListener>();
    
    /**
     * Defaults to a synchronous updater, so getLastLoginUpdater returns null only if null is set
     * explicitly.
     */
    private LastLoginUpdater lastLoginUpdater = new SynchronousLastLoginUpdater();
    
    ////////////////////////////////////////////////////////////////////////
    
    private SecurityConfiguration() {
    }
    
    
    public String getSystemRoleId() {
        return systemRoleId;
    }
    
    
    public void setSystemRoleId(String value) {
        systemRoleId = value;
    }
    
    
    public String getSystemTeamId() {
        return systemTeamId;
    }
    
    
    public void setSystemTeamId(String value) {
        systemTeamId = value;
    }
    
    
    public String getSecurityAdminActionName() {
        return securityAdminActionName;
    }
    
    
    public Action getSecurityAdminAction() {
        // Resolves the stored name through the static action factory on every call and returns
        // null when no name is set; once a name is set, setActionFactory must already have run, or
        // getActionFactory() returns null and the lookup throws NullPointerException.
        Action result = null;
        
        if (securityAdminActionName != null) {
            result = getActionFactory().getActionByName(securityAdminActionName);
        }
        
        return result;
    }
    
    
    public void setSecurityAdminActionName(String value) {
        securityAdminActionName = value;
    }
    
    
    public String getTeamAdminActionName() {
        return teamAdminActionName;
    }
    
    
    public Action getTeamAdminAction() {
        // Same lookup as getSecurityAdminAction, driven by teamAdminActionName instead.
        Action result = null;
        
        if (teamAdminActionName != null) {
            result = getActionFactory().getActionByName(teamAdminActionName);
        }
        
        return result;
    }
    
    
    public void setTeamAdminActionName(String value) {
        teamAdminActionName = value;
    }
    
    
    public UserLookup getUserLookup() {
        return userLookup;
    }
    
    
    public void setUserLookup(UserLookup value) {
        userLookup = value;
    }
    
    
    public Set<String> getUserIdsWithAllPermissions() {
        return new HashSet<String>(userIdsWithAllPermissions);
    }
    
    
    public void addUserIdWithAllPermissions(String userId) {
        // Adding an id twice leaves a single entry, since the field is a HashSet.
        userIdsWithAllPermissions.add(userId);
    }
    
    
    public boolean isUserWithAllPermissions(String userId) {
        // Membership test on the set filled by addUserIdWithAllPermissions;
        // clearUserIdsWithAllPermissions empties it again.
        return userIdsWithAllPermissions.contains(userId);
    }
    
    
    public void clearUserIdsWithAllPermissions() {
        userIdsWithAllPermissions.clear();
    }
    
    
    public void setUserWithNoPermissions(String userId) {
        this.userIdWithNoPermissions = userId;
    }
    
    
    public String getUserWithNoPermissions() {
        return userIdWithNoPermissions;
    }
    
    
    public boolean isUserWithNoPermissions(String userId) {
        // Calls equals on the argument, so a null userId throws NullPointerException; when no id
        // has been set, every non-null id yields false.
        return userId.equals(userIdWithNoPermissions);
    }
    
    
    public Set<String> getSystemUserIds() {
        return new HashSet<String>(systemUserIds);
    }
    
    
    public void addSystemUserId(String userId) {
        systemUserIds.add(userId);
    }
    
    
    public boolean isSystemUserId(String userId) {
        return systemUserIds.contains(userId);
    }
    
    
    public void clearSystemUserIds() {
        systemUserIds.clear();
    }
    
    
    public void addNonDeletableId(String id) {
        undeletableIds.add(id);
    }
    
    
    public boolean isDeletable(String id) {
        // Negated lookup: after addNonDeletableId("a"), isDeletable("a") is false while
        // isDeletable("b") stays true.
        return !undeletableIds.contains(id);
    }
    
    
    public void addNoTeamsUserId(String id) {
        noTeamsUserIds.add(id);
    }
    
    
    public boolean userCanBeAddedToTeams(String id) {
        return !noTeamsUserIds.contains(id);
    }
    
    
    public void addNoGroupsUserId(String id) {
        noGroupsUserIds.add(id);
    }
    
    
    public boolean userCanBeAddedToGroups(String id) {
        return !noGroupsUserIds.contains(id);
    }
    
    
    public void setSecurityPolicy(SecurityPolicy securityPolicy) {
        // Three cases: null clears the policy, a SecurityPolicy2 is stored as is, and any other
        // SecurityPolicy is wrapped in SecurityPolicy2Adapter, whose view check never throws.
        if (securityPolicy == null) {
            this.securityPolicy2 = null;
        }
        else if (securityPolicy instanceof SecurityPolicy2) {
            this.securityPolicy2 = (SecurityPolicy2) securityPolicy;
        }
        else {
            this.securityPolicy2 = new SecurityPolicy2Adapter(securityPolicy);
        }
    }
    
    
    public SecurityPolicy2 getSecurityPolicy() {
        return securityPolicy2;
    }
    
    
    public void setActionFactory(ActionFactory actionFactory) {
        this.actionFactory = actionFactory;
    }
    
    
    public void setAuthenticationRealmFactory(AuthenticationRealmFactory authenticationRealmFactory) {
        this.authenticationRealmFactory = authenticationRealmFactory;
    }
    
    
    public void setAuthorizationRealmFactory(AuthorizationRealmFactory authorizationRealmFactory) {
        this.authorizationRealmFactory = authorizationRealmFactory;
    }
    
    
    public void setEventFactory(EventFactory eventFactory) {
        this.eventFactory = eventFactory;
    }
    
    
    public void setGroupFactory(GroupFactory groupFactory) {
        this.groupFactory = groupFactory;
    }
    
    
    public void setGroupMapperFactory(GroupMapperFactory groupMapperFactory) {
        this.groupMapperFactory = groupMapperFactory;
    }
    
    
    public void setLicenseFactory(LicenseTypeFactory licenseTypeFactory) {
        this.licenseTypeFactory = licenseTypeFactory;
    }
    
    
    public void setResourceFactory(ResourceFactory resourceFactory) {
        this.resourceFactory = resourceFactory;
    }
    
    
    public void setResourceRoleFactory(ResourceRoleFactory resourceRoleFactory) {
        this.resourceRoleFactory = resourceRoleFactory;
    }
    
    
    public void setResourceTypeFactory(ResourceTypeFactory resourceTypeFactory) {
        this.resourceTypeFactory = resourceTypeFactory;
    }
    
    
    public void setRoleFactory(RoleFactory roleFactory) {
        this.roleFactory = roleFactory;
    }
    
    
    public void setTeamFactory(TeamFactory teamFactory) {
        this.teamFactory = teamFactory;
    }
    
    
    public void setUserFactory(UserFactory userFactory) {
        this.userFactory = userFactory;
    }
    
    
    public SecurityAuditFactory getAuditFactory() {
        return auditFactory;
    }
    
    
    public void setAuditFactory(SecurityAuditFactory auditFactory) {
        this.auditFactory = auditFactory;
    }
    
    
    public void addEventListener(SecurityEventListener listener) {
        // The list allows duplicates, so a listener added twice is kept twice; hasEventListeners
        // only checks that the list is non-empty.
        eventListeners.add(listener);
    }
    
    
    public List<SecurityEventListener> getEventListeners() {
        return eventListeners;
    }
    
    
    public boolean hasEventListeners() {
        return !eventListeners.isEmpty();
    }
    
    
    public void setLastLoginUpdater(LastLoginUpdater lastLoginUpdater) {
        this.lastLoginUpdater = lastLoginUpdater;
    }
    
    
    /**
     * Static, unlike the matching setter, which is an instance method reached through
     * getInstance().
     */
    public static LastLoginUpdater getLastLoginUpdater() {
        return getInstance().lastLoginUpdater;
    }
}
