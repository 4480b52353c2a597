/*
 * Reads the LDAP connection settings, such as server URL, bind name and password, and user lookup
 * options, from a realm's string properties into fixed fields. The two constructors have identical
 * bodies for AuthorizationRealm and AuthenticationRealm, so a change to one must be made in the
 * other too.
 */
package com.torrotix.security.authentication.ldap;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;

/**
 * Holds connection properties for LDAP.
 */
public class LdapConnectionProperties {
    public static final String DEFAULT_CONTEXT_FACTORY = "com.sun.jndi.ldap.LdapCtxFactory";

    public static final String CONTEXT_FACTORY_PROPERTY = "context-factory";
    public static final String URL_PROPERTY = "url";
    public static final String CONNECTION_NAME_PROPERTY = "connection-name";
    public static final String CONNECTION_PASSWORD_PROPERTY = "connection-password";
    public static final String USER_PATTERN_PROPERTY = "user-pattern";
    public static final String USER_BASE_PROPERTY = "user-base";
    public static final String USER_SEARCH_PROPERTY = "user-search";
    public static final String USER_SEARCH_SUBTREE_PROPERTY = "user-search-subtree";
    public static final String USER_SEARCH_CASE_SENSITIVE_PROPERTY = "user-search-case-sensitive";

    private String contextFactory;
    private String url;
    private String connectionName;
    private String connectionPassword;
    private String userPattern;
    private String userBase;
    private String userSearch;
    private boolean userSearchSubtree;
    private boolean userCaseSensitive;

    /**
     * Constructor
     */
    public LdapConnectionProperties(AuthorizationRealm realm) {
        // A missing context-factory property falls back to DEFAULT_CONTEXT_FACTORY; the property
        // is read twice, once to test and once to use.
        this.contextFactory = realm.getProperty(CONTEXT_FACTORY_PROPERTY) != null
            ? realm.getProperty(CONTEXT_FACTORY_PROPERTY) : DEFAULT_CONTEXT_FACTORY;
        // Missing string properties are kept as null, with no default.
        this.url = realm.getProperty(URL_PROPERTY);
        this.connectionName = realm.getProperty(CONNECTION_NAME_PROPERTY);
        this.connectionPassword = realm.getProperty(CONNECTION_PASSWORD_PROPERTY);
        this.userPattern = realm.getProperty(USER_PATTERN_PROPERTY);
        this.userBase = realm.getProperty(USER_BASE_PROPERTY);
        this.userSearch = realm.getProperty(USER_SEARCH_PROPERTY);
        // Both flags are true only for "true" in any letter case; absent or other text gives
        // false.
        this.userSearchSubtree = Boolean.valueOf(realm.getProperty(USER_SEARCH_SUBTREE_PROPERTY));
        this.userCaseSensitive = Boolean.valueOf(realm.getProperty(USER_SEARCH_CASE_SENSITIVE_PROPERTY));
    }

    /**
     * Constructor
     */
    public LdapConnectionProperties(AuthenticationRealm realm) {
        // Same reading as the AuthorizationRealm constructor, property for property.
        this.contextFactory = realm.getProperty(CONTEXT_FACTORY_PROPERTY) != null
            ? realm.getProperty(CONTEXT_FACTORY_PROPERTY) : DEFAULT_CONTEXT_FACTORY;
        this.url = realm.getProperty(URL_PROPERTY);
        this.connectionName = realm.getProperty(CONNECTION_NAME_PROPERTY);
        this.connectionPassword = realm.getProperty(CONNECTION_PASSWORD_PROPERTY);
        this.userPattern = realm.getProperty(USER_PATTERN_PROPERTY);
        this.userBase = realm.getProperty(USER_BASE_PROPERTY);
        this.userSearch = realm.getProperty(USER_SEARCH_PROPERTY);
        this.userSearchSubtree = Boolean.valueOf(realm.getProperty(USER_SEARCH_SUBTREE_PROPERTY));
        this.userCaseSensitive = Boolean.valueOf(realm.getProperty(USER_SEARCH_CASE_SENSITIVE_PROPERTY));
    }

    public String getUrl() {
        return url;
    }

    public String getUserPattern() {
        return userPattern;
    }
    
    public String getUserBase() {
        return userBase;
    }
    
    public boolean isUserCaseSensitive() {
        return userCaseSensitive;
    }
   
    public boolean isUserSearchSubtree() {
        return userSearchSubtree;
    }
   
    public String getUserSearch() {
        return userSearch;
    }
   
    public String getConnectionName() {
        return connectionName;
    }
   
    public String getConnectionPwd() {
        return connectionPassword;
    }
   
    /**
     * Never null, because of the fallback in the constructors.
     */
    public String getContextFactory() {
        return contextFactory;
    }
}
