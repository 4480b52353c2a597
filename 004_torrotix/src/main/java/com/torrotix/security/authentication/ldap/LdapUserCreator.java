/*
 * Imports and refreshes local SecurityUsers for a realm from an LDAP directory.
 * createUsers(String) turns the realm's user-search, or a user-pattern, into a filter that keeps
 * '*' wildcards, searchForUsers collects the DNs of all matches, and createUsers(List, String)
 * locates each user name from the search pattern, creates or fetches the user and copies its
 * attributes. updateUser looks up one exact name, reads its attributes through bindUser and
 * readUserAttributes, and updates or deletes the local user. Those three share the ldap, userDN,
 * attribute and attributesLoaded fields, so concurrent updateUser calls on one instance would
 * overwrite each other's values.
 */
package com.torrotix.security.authentication.ldap;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LdapUserCreator {
    private static final Logger log = Logger.getLogger(LdapUserCreator.class);

    private static final String SEARCH_FORMAT_REQ = "Search pattern is required to have the user name as part of the user DN or as a entry attribute." +
                            " Valid search pattern examples: uid={0}, (sAMAccountName={0})";

    private final AuthenticationRealm realm;

    private final LdapUtil util;

    /**
     * Filled by readUserAttributes during updateUser. Each read clears the values first.
     */
    private String actualName = null;
    private String email = null;
    private String imId = null;
    /**
     * DN of the search hit being processed; updateUser sets it before bindUser and
     * readUserAttributes read it.
     */
    private String userDN;
    /**
     * True only after a read that threw no NamingException; bindUser turns false into a failure.
     */
    private boolean attributesLoaded = false;

    /**
     * Assigned by updateUser; bindUser and readUserAttributes depend on it, so they only work
     * after updateUser has set it.
     */
    private LdapAuthenticationProperties ldap;

    public LdapUserCreator(AuthenticationRealm realm) {
        this(realm, new LdapUtil());
    }

    public LdapUserCreator(AuthenticationRealm realm, LdapUtil util) {
        this.realm = realm;
        this.util = util;
    }

    /**
     * Opens a context from the realm's connection settings and returns every matching DN in the
     * order the directory hands them out; no match gives an empty list. Each hit is closed even
     * when turning it into a DN throws, but such a throw ends the whole search.
     */
    public List<String> searchForUsers(String baseDN, String search,
            boolean searchSubtree) throws LdapLoginException, NamingException {
        List<String> userDNList = new ArrayList<String>();

        LdapConnectionProperties ldap = new LdapConnectionProperties(realm);
        InitialDirContext context = util.createContext(ldap);
        try {
            NamingEnumeration<SearchResult> results = util.search(context, baseDN, search, null, searchSubtree);
            try {
                while (results.hasMore()) {
                    SearchResult result = results.next();
                    try {
                        String userDN = util.getUserDNFromSearchResult(context, result, baseDN);
                        if (log.isDebugEnabled()) {
                            log.debug("Search found User DN: " + userDN);
                        }

                        userDNList.add(userDN);
                    }
                    finally {
                        util.closeSearchResult(result);
                    }
                }
            }
            finally {
                util.closeNamingEnumeration(results);
            }
        }
        finally {
            util.closeContext(context);
        }

        return userDNList;
    }

    /**
     * search must be the pattern still holding {0}, not the filled filter, because it is parsed to
     * find where each name lives. One context serves all DNs; a DN whose name or attributes can't
     * be read is logged and skipped, so the result may be shorter than the input.
     */
    public List<SecurityUser> createUsers(List<String> userDNList, String search) throws Exception {
        List<SecurityUser> userList = new ArrayList<SecurityUser>();

        LdapConnectionProperties ldap = new LdapConnectionProperties(realm);
        InitialDirContext context = util.createContext(ldap);

        try {
            for (String userDN : userDNList) {

                try {
                    LdapUserNameLocation userNameLoc = parseUserNameLocationFromUserDN(search, userDN);
                    String userName = userNameLoc.getUserName(context);

                    LdapAuthenticationProperties ldapProps = new LdapAuthenticationProperties(realm);

                    // The user is created without name, email or IM, then filled from the
                    // directory by readUserAttributes using the four keys below, which include the
                    // phone attribute.
                    SecurityUser user = util.createUserAsNeeded(realm, context, userName, userDN,
                            null, null, null, null, ldapProps.isUserCaseSensitive());

                    String nameAttrib = ldapProps.getNameAttribute();
                    String emailAttrib = ldapProps.getEmailAttribute();
                    String phoneAttrib = ldapProps.getPhoneAttribute();
                    String imAttrib = ldapProps.getImAttribute();

                    LdapUserAttribKeys keys = new LdapUserAttribKeys();
                    keys.setNameKey(nameAttrib);
                    keys.setEmailKey(emailAttrib);
                    keys.setPhoneKey(phoneAttrib);
                    keys.setImKey(imAttrib);

                    util.readUserAttributes(context, user, userDN, keys);
                    
                    userList.add(user);
                }
                catch (Exception e) {
                    //invalid ldap result. Skip processing this user.
                    log.error("Invalid LDAP search result: " + userDN + ". Skipping over trying to import a user from the result.", e);
                }
            }
        }
        finally {
            util.closeContext(context);
        }
        return userList;
    }

    /**
     * Finds the attribute type written just before {0} and whether the pattern is a filter. In
     * "(&(objectClass=person)(uid={0}))" the nearest '(' before the last '=' lies after '&',
     * giving "uid" as an attribute. In "uid={0}" none of '(', '&' or '|' occur, startIndex is -1,
     * and "uid" is read from the DN instead.
     */
    protected LdapUserNameLocation parseUserNameLocationFromUserDN(
            String searchPattern, String userDN) throws ParseException {
        int nameInsertionIndex = searchPattern.indexOf("{0}");
        if (nameInsertionIndex < 0) {
            throw new ParseException("Unable to parse user name from LDAP user DN when the search does not"
                    + " have '{0}' in it. Search pattern is required to have the user name as part of the user DN or as a entry attribute."
                    + " Valid search pattern examples: uid={0}, (sAMAccountName={0})", -1);
        }

        int equalIndex = searchPattern.lastIndexOf("=", nameInsertionIndex);
        // A missing '=' gives -1 and one at index 0 leaves no type before it; both fail.
        if (equalIndex < 1) {
            throw new ParseException("Unable to parse user name from LDAP user DN."
                    + " Search pattern is required to have the user name as part of the user DN or as a entry attribute."
                    + " Valid search pattern examples: uid={0}, (sAMAccountName={0})", -1);
        }
        int parenIndex = searchPattern.lastIndexOf("(", equalIndex);
        int andIndex = searchPattern.lastIndexOf("&", equalIndex);
        int orIndex = searchPattern.lastIndexOf("|", equalIndex);
        // Whichever of '(', '&' or '|' sits closest before the '=' marks where the type name
        // starts.
        int startIndex = Math.max(parenIndex, Math.max(andIndex, orIndex));
        boolean isAttribute = (parenIndex >= 0 && parenIndex == startIndex);
        String nameIdentifier = searchPattern.substring(startIndex + 1, equalIndex);

        return new LdapUserNameLocation(userDN, nameIdentifier, isAttribute);
    }

    /**
     * Without a user-base, both parts come from the user-pattern:
     * "uid={0},ou=people,dc=example,dc=com" yields the pattern "uid={0}" and the base
     * "ou=people,dc=example,dc=com", the text after the first comma following {0}. The name keeps
     * '*', so "jd*" can match many users, and the subtree search is on unless user-search-subtree
     * says otherwise.
     */
    public List<SecurityUser> createUsers(String name) throws Exception {
        String searchPattern = realm.getProperty("user-search");
        String dn = realm.getProperty("user-base");
        if (StringUtils.isEmpty(dn)) {
            dn = realm.getProperty("user-pattern");
            if (StringUtils.isNotEmpty(dn)) {
                searchPattern = dn.replaceAll("\\{0\\}.*", "{0}");
                dn = dn.replaceAll("^.*\\{0\\}.*?\\,", "");
            }
        }

        String search = searchPattern.replace("{0}", escapeFilterValue(name, true));
        boolean searchSubtree = true;
        if (realm.getProperty("user-search-subtree") != null) {
            searchSubtree = Boolean.valueOf(realm.getProperty("user-search-subtree"));
        }
        List<String> userDNList = searchForUsers(dn, search, searchSubtree);
        return createUsers(userDNList, searchPattern);
    }

    /**
     * Creates the local user, then lets updateUser fill it from the directory, or delete it and
     * return null when no entry matches. A SecurityException is replaced by one naming the user;
     * other exceptions pass through.
     */
    public SecurityUser createUser(String username, AuthenticationRealm _realm) throws Exception {
        SecurityUser securityUser = null;
        try {
            securityUser = SecurityConfiguration.getUserFactory().createUser(_realm, username, null);
            securityUser = updateUser(username, _realm);
            return securityUser;
        }
        catch (SecurityException e) {
            throw new SecurityException("Error creating user: " + username);
        }
    }

    /**
     * Requires a match for the exact name. The first result whose attributes load wins, and
     * a failure to reach the directory propagates. With no match, the local user is deleted and
     * null is returned. Any failure,
     * including during deletion, is logged and rethrown wrapped.
     */
    public SecurityUser updateUser(String username, AuthenticationRealm _realm)throws Exception {
        SecurityUser securityUser = SecurityConfiguration.getUserFactory().getUserByName(_realm, username);
        ldap = new LdapAuthenticationProperties(_realm);
        String baseDN = ldap.getUserBase();

        String searchPattern = ldap.getUserSearch();

        String search = null;
        InitialDirContext context = null;
        try {
        	context = util.createContext(ldap.getConnectionProps());
	        MessageFormat searchFormat = new MessageFormat(searchPattern);
	        // Here '*' is escaped, so only the exact name can match, unlike the import search.
	        search = searchFormat.format(new String[]{ escapeFilterValue(username, false) });
	        boolean searchSubtree = ldap.isUserSearchSubtree();
	
	        boolean foundUser = false;
	
	        NamingEnumeration<SearchResult> results = util.search(context, baseDN, search, null, searchSubtree);
	        try {
	            // bindUser either returns true or throws, so the first hit ends the loop either
	            // way.
	            while (!foundUser && results.hasMore()) {
	                SearchResult result = results.next();
	                try {
	                    userDN = util.getUserDNFromSearchResult(context, result, baseDN);
	                    try {
	                        foundUser = bindUser();
	                    }
	                    catch (Exception e) {
	                        // the directory could not be reached; the update stops
	                        throw e;
	                    }
	
	                }
	                finally {
	                    util.closeSearchResult(result);
	                }
	            }
	        }
	        finally {
	            util.closeNamingEnumeration(results);
	        }
	        
	        if (foundUser) {
	        	// The name, email and IM passed here are the values readUserAttributes left in the
	        	// fields for that hit.
	        	securityUser = util.createUserAsNeeded(_realm, context, username,
	                userDN, actualName, email, imId,
	                null);
	        }
	        else {
	        	log.warn("User " + username + " was not found in LDAP. Deleting user.");
	        	// No entry matched, so the local user is removed and null returned.
	        	FactoryLookup.getUserFactory().deleteUser(username, _realm);
	        	securityUser = null;
	        }
        }
        catch (Exception e) {
        	log.warn("User " + username + " was not found in LDAP. Skipping update for this user.");
        	throw new Exception("Error finding LDAP username: " + username, e);
        }
        finally {
        	util.closeContext(context);
        }
        return securityUser;
    }

    /**
     * Same escaping as the login filter, except that keepWildcards lets '*' through: "j*(x" gives
     * "j*\28x" with it and "j\2a\28x" without.
     */
    private static String escapeFilterValue(String value, boolean keepWildcards) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append(keepWildcards ? "*" : "\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Opens a context with the realm's connection properties, not the user's password. It returns
     * true, and throws if opening the context or reading the attributes fails.
     */
    protected boolean bindUser() throws Exception {
        InitialDirContext context = util.createContext(ldap.getConnectionProps());
        try {
            readUserAttributes(context);
        }
        finally {
            util.closeContext(context);
        }
        // A false flag means the read above hit a NamingException, which was only logged; it
        // becomes a failure here.
        if (!attributesLoaded) {
            throw new LdapLoginException("Unable to read LDAP attributes of " + userDN);
        }
        return true;  // bind was successful
    }

    /**
     * A read failure is logged. Fields are cleared before the read.
     */
    protected void readUserAttributes(InitialDirContext context) {
        attributesLoaded = false;
        actualName = null;
        email = null;
        imId = null;
        try {
            final Attributes attributes = context.getAttributes(userDN);

            if (StringUtils.isNotEmpty(ldap.getNameAttribute())) {
                actualName = util.getAttribute(attributes, ldap.getNameAttribute());
            }

            if (StringUtils.isNotEmpty(ldap.getEmailAttribute())) {
                email = util.getAttribute(attributes, ldap.getEmailAttribute());
            }

            if (StringUtils.isNotEmpty(ldap.getImAttribute())) {
                imId = util.getAttribute(attributes, ldap.getImAttribute());
            }
            // Set last, so it is true only when all configured reads finished.
            attributesLoaded = true;
        }
        catch (NamingException e) {
            log.warn("Error reading LDAP attributes of " + userDN + ": " + e.toString());
        }
    }
}
