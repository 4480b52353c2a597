package com.torrotix.security.authentication.ldap;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.AuthorizationRealm;
import com.torrotix.security.Group;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authorization.AuthorizationModule;
import com.torrotix.security.authorization.ldap.LdapAuthorizationModule;
import com.torrotix.security.event.eventType.UserCreatedEvent;
import com.torrotix.security.persistence.UserFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Directory helpers of the LDAP login and authorization modules: opening and closing JNDI
 * contexts, searching for users, reading attributes, and creating (or updating) the local user of
 * a directory user together with its group memberships.
 */
public class LdapUtil {
    private static final Logger log = Logger.getLogger(LdapUtil.class);

    public LdapUtil() {
    }

    /**
     * Opens a context with the realm's connection account, or anonymously when the realm names
     * none.
     */
    public InitialDirContext createContext(LdapConnectionProperties props) throws LdapLoginException {
        LdapConnection.AuthenticationBuilder builder = new LdapConnection.AuthenticationBuilder()
                .contextFactory(props.getContextFactory())
                .url(props.getUrl());
        if (StringUtils.isNotEmpty(props.getConnectionName())) {
            builder.userDN(props.getConnectionName()).password(props.getConnectionPwd());
        }
        return createContext(builder.create());
    }

    /**
     * Opens a context bound as the connection's user. A user DN with an empty password is
     * refused, because the directory would take it as an anonymous bind and accept it.
     */
    public InitialDirContext createContext(LdapConnection connection) throws LdapLoginException {
        Hashtable<String, Object> env = new Hashtable<String, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, connection.getContextFactory());
        env.put(Context.PROVIDER_URL, connection.getUrl());
        if (connection.getReferral() != null) {
            env.put(Context.REFERRAL, connection.getReferral());
        }
        if (StringUtils.isNotEmpty(connection.getUserDN())) {
            if (StringUtils.isEmpty(connection.getPassword())) {
                throw new LdapLoginException("A password is required to bind as " + connection.getUserDN());
            }
            env.put(Context.SECURITY_AUTHENTICATION, connection.getAuthType());
            env.put(Context.SECURITY_PRINCIPAL, connection.getUserDN());
            env.put(Context.SECURITY_CREDENTIALS, connection.getPassword());
        }
        try {
            return new InitialDirContext(env);
        }
        catch (NamingException e) {
            throw new LdapLoginException("Unable to connect to LDAP at " + connection.getUrl()
                    + ": " + e.getMessage(), e);
        }
    }

    public void closeContext(InitialDirContext context) {
        if (context != null) {
            try {
                context.close();
            }
            catch (NamingException e) {
                log.warn("Error closing LDAP context: " + e.getMessage());
            }
        }
    }

    public void closeSearchResult(SearchResult result) {
        if (result != null && result.getObject() instanceof Context) {
            try {
                ((Context) result.getObject()).close();
            }
            catch (NamingException e) {
                log.warn("Error closing LDAP search result: " + e.getMessage());
            }
        }
    }

    public void closeNamingEnumeration(NamingEnumeration<?> enumeration) {
        if (enumeration != null) {
            try {
                enumeration.close();
            }
            catch (NamingException e) {
                log.warn("Error closing LDAP enumeration: " + e.getMessage());
            }
        }
    }

    /**
     * @param returningAttributes the attributes to return, null for all
     * @param searchSubtree true to search the whole subtree under baseDN, false for one level
     */
    public NamingEnumeration<SearchResult> search(InitialDirContext context, String baseDN,
            String filter, String[] returningAttributes, boolean searchSubtree)
    throws NamingException {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(searchSubtree ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
        controls.setReturningAttributes(returningAttributes);
        return context.search(baseDN, filter, controls);
    }

    /**
     * @return the full DN of a search result; a relative name is completed with the base DN, and
     * a name given as an LDAP URL (from a referral) is reduced to its DN
     */
    public String getUserDNFromSearchResult(InitialDirContext context, SearchResult result,
            String baseDN) throws NamingException {
        String name = result.getName();
        String userDN;
        if (result.isRelative()) {
            if (StringUtils.isEmpty(name)) {
                userDN = baseDN;
            }
            else if (StringUtils.isEmpty(baseDN)) {
                userDN = name;
            }
            else {
                userDN = name + "," + baseDN;
            }
        }
        else {
            try {
                String path = new URI(name).getPath();
                userDN = new LdapName(StringUtils.removeStart(path, "/")).toString();
            }
            catch (URISyntaxException e) {
                NamingException ne = new NamingException("Unparsable LDAP name: " + name);
                ne.setRootCause(e);
                throw ne;
            }
        }
        return userDN;
    }

    /**
     * Finds the DN of the named user: built from the user pattern if the realm has one, else
     * searched for under the user base.
     *
     * @return the DN, or null if no single entry matches
     */
    public String findUserDN(InitialDirContext context, LdapConnectionProperties props,
            String userName) throws NamingException {
        String result = null;
        if (StringUtils.isNotEmpty(props.getUserPattern())) {
            result = new MessageFormat(props.getUserPattern()).format(new String[] { Rdn.escapeValue(userName) });
        }
        else {
            String filter = new MessageFormat(props.getUserSearch())
                    .format(new String[] { escapeFilterValue(userName) });
            NamingEnumeration<SearchResult> results =
                    search(context, props.getUserBase(), filter, null, props.isUserSearchSubtree());
            try {
                if (results.hasMore()) {
                    SearchResult searchResult = results.next();
                    try {
                        if (!results.hasMore()) {
                            result = getUserDNFromSearchResult(context, searchResult, props.getUserBase());
                        }
                        else {
                            log.warn("More than one LDAP entry matches user " + userName);
                        }
                    }
                    finally {
                        closeSearchResult(searchResult);
                    }
                }
            }
            finally {
                closeNamingEnumeration(results);
            }
        }
        return result;
    }

    /**
     * @return the first value of the attribute as text, or null if the entry has no such
     * attribute
     */
    public String getAttribute(Attributes attributes, String attributeName) throws NamingException {
        String result = null;
        Attribute attribute = attributes.get(attributeName);
        if (attribute != null) {
            Object value = attribute.get();
            if (value != null) {
                result = value.toString();
            }
        }
        return result;
    }

    /**
     * Copies the user's name, e-mail, phone and instant-messaging id from the directory entry;
     * attributes the keys do not name, or the entry lacks, are left as they are.
     */
    public void readUserAttributes(InitialDirContext context, SecurityUser user, String userDN,
            LdapUserAttribKeys keys) throws NamingException {
        Attributes attributes = context.getAttributes(userDN);
        String value = readAttribute(attributes, keys.getNameKey());
        if (value != null) {
            user.setActualName(value);
        }
        value = readAttribute(attributes, keys.getEmailKey());
        if (value != null) {
            user.setEmail(value);
        }
        value = readAttribute(attributes, keys.getPhoneKey());
        if (value != null) {
            user.setPhone(value);
        }
        value = readAttribute(attributes, keys.getImKey());
        if (value != null) {
            user.setImId(value);
        }
    }

    private String readAttribute(Attributes attributes, String key) throws NamingException {
        return StringUtils.isNotEmpty(key) ? getAttribute(attributes, key) : null;
    }

    /**
     * Same as the full form with a case-insensitive match of the user name.
     */
    public SecurityUser createUserAsNeeded(AuthenticationRealm realm, InitialDirContext context,
            String userName, String userDN, String name, String email, String imId,
            Callback[] authorizationCallbacks) throws LoginException {
        return createUserAsNeeded(realm, context, userName, userDN, name, email, imId,
                authorizationCallbacks, false);
    }

    /**
     * Returns the realm's user of this name, creating it (without a password) on its first
     * login. Name, e-mail and instant-messaging id are updated from the directory when given.
     * The user's groups are then brought in line with what the realm's authorization realms
     * report: added to those groups, removed from the other groups of those realms.
     *
     * @param caseSensitive whether an existing user must match the name's case
     */
    public SecurityUser createUserAsNeeded(AuthenticationRealm realm, InitialDirContext context,
            String userName, String userDN, String name, String email, String imId,
            Callback[] authorizationCallbacks, boolean caseSensitive) throws LoginException {
        UserFactory userFactory = SecurityConfiguration.getUserFactory();
        SecurityUser user;

        if (!userFactory.userExists(realm, userName, caseSensitive)) {
            try {
                log.debug("Creating LDAP user '" + userName + "'.");
                user = userFactory.createUser(realm, userName, null);
                if (SecurityConfiguration.getInstance().hasEventListeners()) {
                    new UserCreatedEvent(user).fire();
                }
            }
            catch (AirSecurityException e) {
                throw new LdapLoginException(e.getMessage(), e);
            }
        }
        else {
            user = userFactory.getUserByName(realm, userName);
            if (user == null) {
                throw new LdapLoginException("Inconsistent persistence of user '" + userName
                        + "'. User was found but could not be retrieved.");
            }
        }

        if (name != null) {
            user.setActualName(name);
        }
        if (email != null) {
            user.setEmail(email);
        }
        if (imId != null) {
            user.setImId(imId);
        }

        Map<String, Object> authorizationContext = new HashMap<String, Object>();
        authorizationContext.put(LdapAuthorizationModule.CONTEXT_AUTHORIZATION_CONTEXT_PROPERTY, context);
        authorizationContext.put(LdapAuthorizationModule.USER_DN_AUTHORIZATION_CONTEXT_PROPERTY, userDN);
        authorizationContext.put(LdapAuthorizationModule.USER_NAME_AUTHORIZATION_CONTEXT_PROPERTY, userName);

        List<Group> extraGroups = user.getGroups();
        Set<AuthorizationRealm> authorizationRealms = realm.getAuthorizationRealms();
        for (AuthorizationRealm authorizationRealm : authorizationRealms) {
            AuthorizationModule module = authorizationRealm.newAuthorizationModule();
            Group[] groups = module.getUserGroups(user, authorizationRealm, authorizationContext,
                    authorizationCallbacks);
            if (groups != null) {
                for (Group group : groups) {
                    extraGroups.remove(group);
                    if (!group.containsUser(user)) {
                        group.addUser(user);
                    }
                }
            }
        }
        for (Group group : extraGroups) {
            if (authorizationRealms.contains(group.getAuthorizationRealm())) {
                group.removeUser(user);
            }
        }

        return user;
    }

    /**
     * Escapes the characters that are special in an LDAP search filter.
     */
    private static String escapeFilterValue(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
