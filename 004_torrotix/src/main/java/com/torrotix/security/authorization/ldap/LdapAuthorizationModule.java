/*
 * Resolves a user's application groups from an LDAP directory and returns them as persisted Group
 * objects. getUserGroups reads a directory context, user DN and user name from the caller's
 * context map. When no context is supplied, it opens its own context and looks up the DN, and it
 * closes only a context it opened. Group names come either from an attribute on the user entry or
 * from a filter search under a group base, and each passes through the realm's group mapper. The
 * mapped names are then matched to existing groups, or created, enabled and saved.
 */
package com.torrotix.security.authorization.ldap;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.ldap.LdapConnectionProperties;
import com.torrotix.security.authentication.ldap.LdapLoginException;
import com.torrotix.security.authentication.ldap.LdapUtil;
import com.torrotix.security.authorization.AuthorizationException;
import com.torrotix.security.authorization.AuthorizationModule;
import com.torrotix.security.persistence.GroupFactory;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.security.auth.callback.Callback;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LdapAuthorizationModule implements AuthorizationModule {
    
    private static final Logger log = 
        Logger.getLogger(LdapAuthorizationModule.class);
    
    /**
     * Keys under which callers place the directory context, user DN and user name in the context
     * map passed to getUserGroups.
     */
    public static final String CONTEXT_AUTHORIZATION_CONTEXT_PROPERTY = 
        "LDAPInitialDirectoryContext";
    public static final String USER_DN_AUTHORIZATION_CONTEXT_PROPERTY = 
        "UserDN";
    public static final String USER_NAME_AUTHORIZATION_CONTEXT_PROPERTY =
        "UserName";
    

    /**
     * Helper that opens contexts, finds user DNs and closes search results and enumerations for
     * this module.
     */
    private LdapUtil util = new LdapUtil();
    
    /**
     * Constructor
     */
    public LdapAuthorizationModule() {
        super();
    }
    
    @Override
    public Callback[] getCallbacks(AuthorizationRealm realm) {
        // Returns no callbacks because this module takes its inputs from the context map;
        // getUserGroups ignores the callback array it is given.
        return null;
    }

    @Override
    public Group[] getUserGroups(SecurityUser user, AuthorizationRealm realm,
                                 Map<String, Object> context,
                                 Callback[] authorizationCallbacks)
                throws AuthorizationException {

        InitialDirContext directoryContext = 
            (InitialDirContext) context.get(CONTEXT_AUTHORIZATION_CONTEXT_PROPERTY);
        String userDN = 
            (String) context.get(USER_DN_AUTHORIZATION_CONTEXT_PROPERTY);
        String userName = 
            (String) context.get(USER_NAME_AUTHORIZATION_CONTEXT_PROPERTY);
        Set<String> groupNames = new HashSet<String>();
        // Set only when this method opens the context itself, so the finally block closes that
        // context and leaves a caller-supplied one open.
        InitialDirContext ownedContext = null;
        try {
            
        // With no context from the caller, connection settings are built from the realm, a context
        // is opened and the user's DN is looked up by name, replacing any DN found in the map.
        if (directoryContext == null) {
            LdapConnectionProperties props = new LdapConnectionProperties(realm);
            
            try {
                directoryContext = util.createContext(props);
                ownedContext = directoryContext;
                userDN = util.findUserDN(directoryContext, props, userName);
            }
            catch (LdapLoginException e) {
                throw new AuthorizationException("LdapAuthorizationModule " + 
                    "could not construct an InitialDirContext object " + 
                    "from provided properties.", e);
            }
            catch (NamingException e) {
                // A naming failure during the lookup escapes as an unchecked exception, while an
                // LdapLoginException from opening the context becomes an AuthorizationException.
                throw new RuntimeException("User lookup failed.", e);
            }
        }

        // Both checks run after the optional lookup, so a looked-up DN satisfies the first; the
        // user name must still come from the map.
        if (StringUtils.isEmpty(userDN)) {
            throw new AuthorizationException("LdapAuthorizationModule" +
                " expected a user DN value in the context as \'UserDN\'." );
        }

        if (StringUtils.isEmpty(userName)) {
            throw new AuthorizationException("LdapAuthorizationModule" +
                " expected a user name value in the context as \'UserName\'." );
        }
        
        LdapAuthorizationProperties props = new LdapAuthorizationProperties(realm);

        // The group attribute takes precedence over a group search. When neither is configured, no
        // names are collected and an empty array is returned.
        if (StringUtils.isNotEmpty(props.getGroupAttribute())) {
            log.debug("LDAP Group Definition: Attribute");
            
            try {
                // Reads the user's own entry and treats every value of the configured attribute as
                // an LDAP group name; if the attribute is missing, no groups are found.
                Attributes attrs = directoryContext.getAttributes(userDN);
                Attribute atr = attrs.get(props.getGroupAttribute());
                if (atr != null) {
                    NamingEnumeration<String> enu = (NamingEnumeration<String>) atr.getAll();
                    while (enu.hasMore()) {
                        String ldapGroupName = enu.next();
                        if (log.isDebugEnabled()) {
                            log.debug("Found LDAP group '" + ldapGroupName + 
                                    "' for user '" + user.getName() + "'.");
                        }
                        // The mapper may return several names or null. With no mapper configured,
                        // the properties install a default that maps each name to itself. Names
                        // are collected in a set, so duplicates collapse.
                        String[] mappedGroupNames = props.getMappedGroups(ldapGroupName);
                        if (mappedGroupNames != null) {
                            Collections.addAll(groupNames, mappedGroupNames);
                        }
                    }
                }
            }
            catch (NamingException e) {
                throw new AuthorizationException(String.format(
                        "Group attribute search failed for user %s: %s", 
                        userDN, e.getMessage()), e);
            }
        }
        else if (StringUtils.isNotEmpty(props.getGroupSearch())) {
            log.debug("LDAP Group Definition: Search");
            
            // The configured filter is a MessageFormat pattern: {0} receives the escaped DN and
            // {1} the escaped user name. For example, '(member={0})' with DN 'cn=a(b),dc=x'
            // becomes '(member=cn=a\28b\29,dc=x)'. Single quotes in the pattern act as
            // MessageFormat quoting.
            MessageFormat searchFormat = new MessageFormat(props.getGroupSearch());
            String search = searchFormat.format(
                    new String[]{escapeSearch(userDN), escapeSearch(userName)});
            if (log.isDebugEnabled()) {
                log.debug("LDAP Group Search: " + search);
            }
            
            SearchControls controls = new SearchControls();
            // Subtree scope searches the whole tree under the group base; one-level scope searches
            // only its direct children. The properties read this flag with Boolean.valueOf, so any
            // configured value other than 'true' gives one-level scope.
            if (props.isGroupSearchSubtree()) {
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            }
            else {
                controls.setSearchScope(SearchControls.ONELEVEL_SCOPE);
            }
            
            // Only the group-name attribute is requested, because nothing else in each result is
            // read.
            controls.setReturningAttributes(
                    new String[]{props.getGroupName()});
            
            try {
                NamingEnumeration<SearchResult> results = 
                    directoryContext.search(props.getGroupSearchBase(), search, controls);
                
                try {
                    while (results.hasMore()) {
                        SearchResult result = results.next();
                        
                        try {
                            Attributes attrs = result.getAttributes();
                            Attribute atr = attrs.get(props.getGroupName());
                            // Results that lack the group-name attribute are skipped instead of
                            // failing the search.
                            if (atr == null) {
                                continue;
                            }
                            NamingEnumeration<String> enu = (NamingEnumeration<String>) atr.getAll();
                            
                            while (enu.hasMore()) {
                                String ldapGroupName = enu.next();
                                if (log.isDebugEnabled()) {
                                    log.debug("Found LDAP group '" + ldapGroupName + 
                                            "' for user '" + user.getName() + "'.");
                                }
                                String[] mappedGroupNames = props.getMappedGroups(ldapGroupName);
                                if (mappedGroupNames != null) {
                                    Collections.addAll(groupNames, mappedGroupNames);
                                }
                            }
                        }
                        finally {
                            // Each result, and later the enumeration, is closed in a finally block
                            // so it is released even when mapping or iteration throws.
                            util.closeSearchResult(result);
                        }
                        
                    }
                }
                finally {
                    util.closeNamingEnumeration(results);
                }
            }
            catch (NamingException e) {
                throw new AuthorizationException(String.format(
                        "Group tree search failed for user %s: %s",
                        userDN, e.getMessage()), e);
            }
        }
        }
        finally {
            // Runs after either branch, including when an exception is thrown. A failure to close
            // is only logged, so it cannot replace the result or the original error.
            if (ownedContext != null) {
                try {
                    ownedContext.close();
                }
                catch (NamingException e) {
                    log.warn("Failed to close LDAP directory context.", e);
                }
            }
        }
        
        // Each mapped, non-blank name is resolved against the realm. An existing group is fetched;
        // otherwise a group is created, enabled and saved through the current Hibernate session. A
        // creation failure aborts the whole call.
        GroupFactory manager = SecurityConfiguration.getGroupFactory();
        Set<Group> groups = new HashSet<Group>();
        if (!groupNames.isEmpty()) {
            for (String groupName : groupNames) {
            	if (!StringUtils.isBlank(groupName)) {
            		Group group = null;
            		if (log.isDebugEnabled()) {
            			log.debug("Checking for existing group '" + groupName + "'.");
            		}
            		if (manager.groupExists(realm, groupName)) {
            			if (log.isDebugEnabled()) {
            				log.debug("Found existing group '" + groupName + "'.");
            			}
            			group = manager.getGroupByName(realm, groupName);
            		}
            		else {
            			try {
            				group = manager.createGroup(realm, groupName);
            				if (log.isDebugEnabled()) {
            					log.debug("Created security group '" + groupName + "' from LDAP.");
            				}
            			}
            			catch (AirSecurityException e) {
            				throw new AuthorizationException(String.format(
            						"Group creation failed for group %s: %s",
            						groupName, e.getMessage()), e);
            			}
            			group.setEnabled(true);
            			HibernateSecurityConfig.getInstance().getSessionLookup().getSession()
            			.save(group);
            		}
            		groups.add(group);
            	}
            }
        }
    
        return groups.toArray(new Group[groups.size()]);
    }
    
    /**
     * Escapes LDAP filter special characters in a value placed into the group search.
     */
    private String escapeSearch(String s) {
        // Replaces filter special characters with their backslash hex escapes, so 'a*(b)' becomes
        // 'a\2A\28b\29'. Backslashes must be replaced first because every later replacement
        // inserts one; escaping them afterwards would turn '\28' into '\5c28'.
        String search = s;

        // always escape backslashes first
        search = StringUtils.replace(search, "\\", "\\5c");
        search = StringUtils.replace(search, "(", "\\28");
        search = StringUtils.replace(search, ")", "\\29");

        // escape the asterisk "*" character (zero or more characters)
        search = StringUtils.replace(search, "*", "\\2A");
        search = StringUtils.replace(search, "\0", "\\00");

        return search;
    }
}
