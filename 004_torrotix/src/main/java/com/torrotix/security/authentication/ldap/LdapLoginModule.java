/*
 * Authenticates a user name and password against an LDAP directory as a JAAS login module, then
 * gives the matching SecurityUser to the Subject. initialize must run first, since it stores the
 * Subject and handler and builds the LDAP settings from the realm. login checks the credentials,
 * then isUserAuthentic opens a search context, attemptUserBind fixes the user's DN, and bindAsUser
 * binds as that DN with the typed password and reads attributes into details. The userDN field
 * carries the DN between these steps; succeeded and user carry the outcome to commit, and logout
 * and abort remove the user again.
 */
package com.torrotix.security.authentication.ldap;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchResult;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class is an implementation of the LoginModule interface:
 * It validates user credentials against LDAP
 * and populates the Subject with SecurityUsers as a result of
 * a successful authentication
 */
public class LdapLoginModule implements LoginModule {
    private static final Logger log = Logger.getLogger(LdapLoginModule.class);
    
    /**
     * Name of a system property read once per instance in the constructor; unless it is set to
     * "true", login refuses the user name PasswordIsAuthToken.
     */
    private static final String AUTH_TOKEN_USER_ALLOWED = "com.torrotix.security.authentication.ldap.authTokenUserAllowed"; 
    // characters that are not allowed in user names
    private static final char[] invalidChars = { '!', '=', '*', '<', '>', '%', '?' };

    /**
     * Mutable holder filled in stages: login sets userName and password, readUserAttributes sets
     * name, email and imId, and logout clears the credential and contact fields.
     */
    public class UserDetails {
        public String userName;
        public String password;
        public String name;
        public String email;
        public String imId;
    }

    protected Subject subject;
    private CallbackHandler callbackHandler;
    private Callback[] authorizationCallbacks;
    protected UserDetails details;

    public UserDetails getNewUserDetails() {
        return new UserDetails();
    }

    // Indicates if login was successful
    private boolean succeeded = false;

    /**
     * Set by isUserAuthentic after a successful bind; commit adds it to the Subject's principals
     * and logout removes it.
     */
    private SecurityUser user;

    /**
     * Distinguished name of the user being authenticated; attemptUserBind sets it before
     * bindAsUser and readUserAttributes read it.
     */
    private String userDN;

    private AuthenticationRealm realm;

    private LdapAuthenticationProperties ldap;

    protected LdapUtil util;
    
    /**
     * Allow the user PasswordIsAuthToken.  This is set through the system property
     * {@value #AUTH_TOKEN_USER_ALLOWED}
     */
    private boolean isAuthTokenUserAllowed;

    public LdapLoginModule() {
        // Boolean.getBoolean is true only when the property exists and equals "true", ignoring
        // case; any other value, or none, keeps the token user refused.
        this.isAuthTokenUserAllowed = Boolean.getBoolean(AUTH_TOKEN_USER_ALLOWED);        
        this.util = new LdapUtil();
        this.details = new UserDetails();
    }

    /**
     * Abort the authentication process.
     */
    public boolean abort() throws LoginException {
        // Login did not succeed so clean up the subject.
        logout();
        return true;
    }

    /**
     * @see javax.security.auth.spi.LoginModule#commit()
     */
    public boolean commit() throws LoginException {
        boolean result = false;
        // Without a successful login commit returns false and adds nothing; the last-login time is
        // stamped in epoch milliseconds first.
        if (this.succeeded) {
            user.setLastLoginDate(System.currentTimeMillis());
            subject.getPrincipals().add(user);
            result = true;
        }
        return result;
    }

    /**
     * @see javax.security.auth.spi.LoginModule#initialize(javax.security.auth.Subject, javax.security.auth.callback.CallbackHandler, java.util.Map, java.util.Map)
     */
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String,?> sharedState, Map<String,?> options) {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        // The realm must be in the options under the key "AuthenticationRealm"; every connection
        // and filter setting comes from the properties built from it.
        this.realm = (AuthenticationRealm) options.get("AuthenticationRealm");
        this.ldap = new LdapAuthenticationProperties(realm);
    }

    /**
     * @see javax.security.auth.spi.LoginModule#login()
     */
    public boolean login() throws LoginException {
        if (callbackHandler == null) {
            throw new LdapLoginException("No CallbackHandler Specified");
        }
        // Both prompts go to the handler in one call; index 0 holds the name, index 1 the
        // password, and false means the password is not echoed.
        Callback[] callbacks = new Callback[2];
        // default callbacks for userName and password
        callbacks[0] = new NameCallback("username: ");
        callbacks[1] = new PasswordCallback("password: ", false);

        try {
            callbackHandler.handle(callbacks);
            details.userName = ((NameCallback)callbacks[0]).getName();
            
            // Returning false rather than throwing makes the LoginContext ignore this module for
            // the attempt instead of failing it.
            if (!this.isAuthTokenUserAllowed
                    && StringUtils.equals("PasswordIsAuthToken", details.userName)) {
                if (log.isTraceEnabled()) {
                    log.trace("Refusing to attempt to bind to LDAP with username '"
                            + "PasswordIsAuthToken" + "' because system property '" 
                            + AUTH_TOKEN_USER_ALLOWED
                            + "' is false.");
                }
                return false;
            }
            
            // With manual import enabled, only names the user factory already knows for this realm
            // may go on to the directory.
            if (ldap.isManualUserImport()) {
            	SecurityUser user = SecurityConfiguration.getUserFactory().getUserByName(realm, details.userName);
            	if (user == null) {
            		throw new LdapLoginException("User must be imported before logging in");
            	}
            }

            if (StringUtils.isBlank(details.userName)) {
                throw new LdapLoginException("User is null!");
            }
            // A name such as "a*b" or "uid=x" is rejected here, before it can reach a DN pattern
            // or search filter.
            if (StringUtils.containsAny(details.userName, invalidChars)) {
                throw new LdapLoginException("Username cannot contain any of the following characters: " + new String(invalidChars));
            }
            if (!ldap.isAllowed(details.userName)) {
                throw new LoginException("Username not allowed by " + realm.getName() + " filters");
            }
            // A missing password is treated as empty, so new String never receives null. An empty
            // password is refused, since the directory would take it as an anonymous bind.
            char[] charPassword = ((PasswordCallback)callbacks[1]).getPassword();
            if (charPassword == null) {
                charPassword = new char[0];
            }
            if (charPassword.length == 0) {
                throw new LdapLoginException("Password is empty!");
            }
            details.password = new String(charPassword);
        }
        catch (IOException e) {
            throw new LdapLoginException(e.toString());
        }
        catch (UnsupportedCallbackException e) {
            throw new LdapLoginException("Error: Callback " + e.getCallback().toString() + " Not Available");
        }
        return isUserAuthentic(details);
    }

    /**
     * @see javax.security.auth.spi.LoginModule#logout()
     */
    public boolean logout() {
        if (user != null) {
            subject.getPrincipals().remove(user);
        }
        details.userName = null;
        details.password = null;
        details.email = null;
        details.imId = null;
        return true;
    }

    /**
     * Opens one search context from the realm's connection settings, resolves and binds the user,
     * then asks util for the SecurityUser with the attributes read during the bind. Any exception,
     * a failed bind included, comes out as LdapLoginException, and the context is closed in every
     * case. The return value says whether the bind worked; succeeded, which commit reads, says
     * whether a user came back.
     */
    protected boolean isUserAuthentic(UserDetails userDetails) throws LoginException {
        boolean userFound = false;

        InitialDirContext searchCtx = util.createContext(ldap.getConnectionProps());

        try {
            userFound = attemptUserBind(searchCtx, userDetails);
            if (userFound) user = util.createUserAsNeeded(realm, searchCtx, userDetails.userName, userDN,
                    userDetails.name, userDetails.email, userDetails.imId,
                    authorizationCallbacks, ldap.isUserCaseSensitive());
        }
        catch (Exception e) {
            throw new LdapLoginException("Error occurred during LDAP Authentication: " + e.getMessage(), e);
        }
        finally {
            util.closeContext(searchCtx);
        }

        succeeded = (user != null);
        return userFound;
    }

    /**
     * Fixes userDN and then binds. With a user pattern no search is made:
     * "uid={0},ou=people,dc=example,dc=com" and "jdoe" give
     * "uid=jdoe,ou=people,dc=example,dc=com". Otherwise the user search becomes a filter under the
     * user base, "(uid={0})" turning into "(uid=jdoe)", and exactly one entry must match.
     */
    protected boolean attemptUserBind(InitialDirContext searchCtx, UserDetails userDetails) throws LdapLoginException, NamingException {
        boolean foundUser = false;

        if (!StringUtils.isEmpty(ldap.getUserPattern())) {
            // MessageFormat puts the name in for {0} as it stands; single quotes in the pattern
            // itself act as MessageFormat quote marks.
            final MessageFormat dnFormat = new MessageFormat(ldap.getUserPattern());
            userDN = dnFormat.format(new String[]{ userDetails.userName });

            if (log.isDebugEnabled()) {
                log.debug("User DN: " + userDN);
            }

            return bindAsUser(userDetails);
        }

        String baseDN = ldap.getUserBase();

        String searchPattern = ldap.getUserSearch();
        MessageFormat searchFormat = new MessageFormat(searchPattern);
        // The name is escaped before it enters the filter, so "a(b" is searched as "a\28b" and
        // matches literally.
        String search = searchFormat.format(new String[]{ escapeFilterValue(userDetails.userName) });

        boolean searchSubtree = ldap.isUserSearchSubtree();
        NamingEnumeration<SearchResult> results = util.search(searchCtx, baseDN, search, null, searchSubtree);
        try {
            if (!results.hasMore()) {
                throw new LdapLoginException("User: " + userDetails.userName
                        + " not found in the search: " + search
                        + " with baseDN: " + baseDN);
            }

            SearchResult result = results.next();
            // A second match makes the name ambiguous, so the login fails rather than picking one.
            if (results.hasMore()) {
                throw new LdapLoginException("User: " + userDetails.userName
                        + " found multiple users in the search: " + search
                        + " with baseDN: " + baseDN);
            }

            try {
                String resultName = result.getName();
                
                userDN = util.getUserDNFromSearchResult(searchCtx, result, baseDN);

                if (log.isDebugEnabled()) {
                    log.debug("Result DN: " + userDN);
                }

                // Attempt to log in as the search result
                try {
                    // hasMore was already false when checked above, so a failed bind here is
                    // logged and rethrown with the base, result name and DN.
                    foundUser = bindAsUser(userDetails);
                }
                catch (LoginException e) {
                    // If there was a failure logging in and there is no next in the search list to try then fail hard.
                    if (!results.hasMore()) {
                        String message = new StringBuilder()
                            .append("Error occurred while attempting to bind to LDAP as the user(s) returned from a search. ")
                            .append("User Base is: ").append(baseDN).append(", ")
                            .append("Result Name is: ").append(resultName).append(", ")
                            .append("User DN is: ").append(userDN).append(", ")
                            .append("Error is: ").append(e.getMessage())
                            .toString();

                        log.warn(message);
                        throw new LdapLoginException(message, e);
                    }
                }
            }
            finally {
                util.closeSearchResult(result);
            }
        }
        finally {
            util.closeNamingEnumeration(results);
        }
        return foundUser;
    }

    /**
     * Escapes the five characters that carry meaning in an LDAP filter as a backslash and two hex
     * digits; "j*doe" becomes "j\2adoe". Null gives null.
     */
    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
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

    /**
     * Authenticates by opening a context whose credentials are userDN and the typed password;
     * listing the user's entry is a request made under them, and its results are closed unread.
     * Every failure becomes LdapLoginException naming the DN, so true means the bind and list
     * worked.
     */
    protected boolean bindAsUser(UserDetails userDetails) throws LdapLoginException {
        InitialDirContext userCtx = util.createContext(
                new LdapConnection.AuthenticationBuilder()
                        .contextFactory(ldap.getContextFactory())
                        .url(ldap.getUrl())
                        .userDN(userDN)
                        .password(userDetails.password)
                        .create());
        try {
            NamingEnumeration<NameClassPair> en = userCtx.list(userDN);
            util.closeNamingEnumeration(en);
            // Attribute reading logs its own directory errors, so missing attributes never fail
            // the login.
            readUserAttributes(userCtx, userDetails);
        }
        catch (Exception e) {
            throw new LdapLoginException("Error occurred while attempting to bind to LDAP as the user returned from a search. UserDN is: " + userDN, e);
        }
        finally {
            util.closeContext(userCtx);
        }
        return true;  // bind was successful
    }

    /**
     * Reads the user's entry through the context bound with the user's own credentials. Only
     * fields whose attribute name the realm configures are set; a NamingException is logged and
     * leaves the fields as they were.
     */
    protected void readUserAttributes(InitialDirContext context, UserDetails userDetails) {
        try {
            final Attributes attributes = context.getAttributes(userDN);

            if (log.isTraceEnabled()) {
                NamingEnumeration<? extends Attribute> attrEnum = attributes.getAll();
                try {
                    while (attrEnum.hasMore()) {
                        log.trace("Read attribute of " + userDN + ": " + attrEnum.next().toString());
                    }
                }
                finally {
                    util.closeNamingEnumeration(attrEnum);
                }
            }

            if (StringUtils.isNotEmpty(ldap.getNameAttribute())) {
                userDetails.name = util.getAttribute(attributes, ldap.getNameAttribute());
            }

            if (StringUtils.isNotEmpty(ldap.getEmailAttribute())) {
                userDetails.email = util.getAttribute(attributes, ldap.getEmailAttribute());
            }

            if (StringUtils.isNotEmpty(ldap.getImAttribute())) {
                userDetails.imId = util.getAttribute(attributes, ldap.getImAttribute());
            }
        }
        catch (NamingException e) {
            log.warn("Error reading LDAP attributes of " + userDN + ": " + e.toString());
        }
    }
}
