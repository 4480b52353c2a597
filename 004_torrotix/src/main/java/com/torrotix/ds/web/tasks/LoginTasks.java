/*
 * Handles the login page, credential submission and logout for a servlet controller. login accepts
 * only non-GET requests and calls authenticateUser. It then picks a redirect target: the
 * requestedHash parameter first, then a stored requestedUrl session attribute, then the root.
 * authenticateUser tries, in order, form username and password, a login cookie, an enabled
 * single-sign-on realm header, and a Basic Authorization header. Each path ends in a private
 * authenticator that wraps the access manager call in a transaction and audits failures. On
 * success the old session is replaced by a new one holding the user and a random session key,
 * which is also sent as a cookie. logout invalidates the session and clears the login cookie; for
 * single-sign-on realms it redirects to the realm's external logout URL.
 */
package com.torrotix.ds.web.tasks;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.web.controller.ControllerServlet;
import com.torrotix.commons.web.controller.DynamicResponse;
import com.torrotix.commons.web.controller.ForwardResponse;
import com.torrotix.commons.web.controller.RedirectResponse;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.web.security.AuthenticationCallbackHandler;
import com.torrotix.ds.web.util.CookieHelper;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AccessManager;
import com.torrotix.security.AccessManagerFactory;
import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.authentication.sso.SingleSignOnLoginModule;
import com.torrotix.security.authorization.AuthorizationException;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.UUID;

import javax.security.auth.login.LoginException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class LoginTasks {
    private static final Logger log = Logger.getLogger(LoginTasks.class);

    /**
     * Names of the controller methods in this class, passed to methodUrl to build their URLs;
     * getViewLoginUrl uses VIEW_LOGIN_METHOD.
     */
    public static String LOGIN_METHOD = "login";
    public static String VIEW_LOGIN_METHOD = "viewLogin";
    public static String LOGOUT_METHOD = "logout";
    public static final String AUTHORIZATION_HEADER = "Authorization";
    /**
     * Request parameter naming a path that login redirects to, prefixed with a slash, after
     * success. It takes precedence over the session's requestedUrl, and on failure it is appended
     * to the login page URL.
     */
    public static final String REQUESTED_HASH = "requestedHash";


    /**
     * Returns the URL to the named method of this controller
     * @return the URL to the named method of this controller
     */
    public static String methodUrl(String methodName) {
        return ControllerServlet.classMethodUrl(LoginTasks.class, methodName);
    }

    /**
     * Displays the login screen.
     * 
     * @return The UrlForward instance to use to load the .jsp.
     */
    public DynamicResponse viewLogin(HttpServletRequest request, HttpServletResponse response){
        // Creates the session if needed, so one is in place before the login page is shown and
        // later login attempts can store error messages in it.
        request.getSession(true);

        String acceptLanguageHeader = request.getHeader("Accept-Language");
        // Sets the translation locale from the Accept-Language header, so translated strings on
        // the page follow the requester's language.
        Locale requestLocale = TranslateUtil.getLocaleForRequestHeader(acceptLanguageHeader);
        TranslateUtil.getInstance().setCurrentLocale(requestLocale);

        return new ForwardResponse(jspUrl("login"));
    }

    /**
     * Checks for required login credentials and authenticates the user.
     * 
     * @return The UrlForward instance to use to load the .jsp.
     */
    public DynamicResponse login(HttpServletRequest request, HttpServletResponse response) {
        DynamicResponse result = null;

        String acceptLanguageHeader = request.getHeader("Accept-Language");
        Locale requestLocale = TranslateUtil.getLocaleForRequestHeader(acceptLanguageHeader);
        // Same locale setup as viewLogin, so the invalid-credentials message stored below is
        // translated for this request.
        TranslateUtil.getInstance().setCurrentLocale(requestLocale);

        String requestedHash = request.getParameter(REQUESTED_HASH);

        log.debug(request.getSession().getAttribute("remaining") + " Remaining Attempts");

        // Read before authenticating, because a successful authenticateUser invalidates the
        // current session and this attribute would be lost with it.
        String requestedUrl = (String)request.getSession().getAttribute("requestedUrl");
        try {
            // Credentials are accepted only from non-GET requests. This exception falls into the
            // generic catch below, which logs it and redirects to the login page.
            if (request.getMethod().equals("GET")) {
                throw new UnsupportedOperationException("Cannot submit login data over a GET request.");
            }

            // Returns null rather than throwing on bad credentials, because authentication
            // exceptions are caught inside it.
            SecurityUser user = authenticateUser(request, response);
            // The default target is the login page, which is kept only when authentication fails.
            String redirectUrl = getViewLoginUrl();
            if (user != null) {
                // if valid credentials were supplied, load the main page of
                // UrbanDeploy but first, goto the URL that was passed in.
                // if no URL was passed in, simply go to the root.
                if (requestedHash != null) {
                    // if user was not logged in and requested
                    // a detail page in CodeStation, go to it. we do this
                    // /before/ checking requestedUrl so that requestedUrl
                    // doesn't block it.
                    redirectUrl = "/" + requestedHash;
                }
                else if (requestedUrl != null) {
                    request.getSession().removeAttribute("requestedUrl");
                    redirectUrl = requestedUrl;
                }
                else {
                    redirectUrl = "/";
                }
            }
            else {
                String message = TranslateUtil.getInstance().getValue("Invalid username or password.");
                // This overwrites any lockout message that authenticateUser stored under the same
                // attribute for a failed form login.
                request.getSession().setAttribute("loginErrorMsg", message);
                if (requestedHash != null && !requestedHash.equals("")) {
                    // The hash is appended directly to the login page URL, so it is carried into
                    // the next login attempt.
                    redirectUrl = redirectUrl + requestedHash;
                }
            }
                result = new RedirectResponse(redirectUrl);
            }
        catch (IllegalArgumentException e) {
            // warn without stack trace
            log.warn("Error logging in: " + e.getMessage());
            result = new RedirectResponse(getViewLoginUrl());
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
            result = new RedirectResponse(getViewLoginUrl());
        }

        return result;
    }

    /**
     * Returns the authenticated user, or null when no credential source is present or
     * authentication fails; exceptions are logged here, not thrown. Sources are tried in a fixed
     * order: form fields first, then the login cookie, then SSO headers, then the Basic
     * Authorization header. Only the first present source is used.
     */
    public  SecurityUser  authenticateUser(HttpServletRequest request, HttpServletResponse response) {
        SecurityUser user = null;

        String username = request.getParameter("username");
        String password = request.getParameter("password");
        String basicAuth = request.getHeader(AUTHORIZATION_HEADER);
        String ipAddress = request.getRemoteAddr();

        Cookie cookie = getLoginCookie(request);
        
        try {
            if (username != null && password != null) {
                // A successful form login resets the failed-attempt count that the lockout logic
                // reads.
                user = authenticateUser(request, response, username, password);
                //reset the number of failed attempts
                user.clearFailedAttempts();
            }
            else if (cookie != null) {
                user = authenticateCookie(request, response, cookie);
            }
            else if (isSSOUser(request)) {
                user = authenticateSSOUser(request);
            }
            else if (basicAuth != null) {
                user = authenticateBasicAuthenticationToken(
                        request, response, basicAuth);
            }
            // The success audit runs in its own transaction; tx.end in finally closes it even if
            // creating the entry or committing throws.
            if (user != null) {
                // create an audit log entry
                TxManager tx = UDTxManagerLookup.get();
                tx.begin();
                try {
                    AuditFactory.getInstance().createAuditEntry(user, "Login", "Login Attempt",
                    		user.getClass().getSimpleName(), user.getName(), user.getId(),
                            "Success");
                    tx.commit();
                }
                finally {
                    tx.end();
                }
            }
        }
        catch (IllegalArgumentException e) {
            // warn without stack trace
            log.warn("Error logging in as " + username + ": " + e.getMessage());
        }
        catch (LoginException e) {
            // Only form logins have a username here, so only they get a lockout message. For
            // example, a realm allowing 5 attempts where the user has 4 failures gives the
            // one-attempt-remaining wording.
            if (username != null) {
                String message = getLockoutMessage(username);
                request.getSession().setAttribute(
                        "loginErrorMsg", message != null ? message : null);
            }

            log.warn(String.format("Authentication failed for user %s: %s",
                    username, e.getMessage()));
            if (log.isDebugEnabled()) {
                log.debug("STACKTRACE", e);
            }
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }
        
        // The pre-login session is discarded and a new one is created, so no session that existed
        // before authentication carries the logged-in user.
        if (user != null) {
            HttpSession existingSession = request.getSession(false);
            if (existingSession != null) {
                existingSession.invalidate();
            }
            
            // put the session key in a cookie which can be used for CLIENT actions
            String sessionCookieValue = UUID.randomUUID().toString();
            Cookie sessionCookie = new Cookie("UCD_SESSION_KEY", sessionCookieValue);
            // The secure flag follows whether this request arrived over HTTPS, and a max age of
            // Integer.MAX_VALUE makes the cookie effectively non-expiring.
            sessionCookie.setSecure(request.isSecure());
            sessionCookie.setPath("/");
            sessionCookie.setMaxAge(Integer.MAX_VALUE);
            response.addCookie(sessionCookie);
            
            // put the session key is the session, which is used for SERVER processing
            request.getSession().setAttribute("UCD_SESSION_KEY", sessionCookieValue);
            request.getSession().setAttribute("user", user);

            // Uses the address captured before authentication began.
            user.setIpAddress(ipAddress);
            
        }
        return user;
    }

    /**
     * Turns the remaining-attempt count into text. A count of 1 uses singular wording, higher
     * counts use plural wording, and 0 or below gives a locked-out message. Returns null when no
     * attempt-limited realm knows the user.
     */
    private String getLockoutMessage(String username) {
        Integer remainingAttempts =
                getRemainingAttemptsForUsername(username);
        String result = null;
        if (remainingAttempts != null) {
            if (remainingAttempts.intValue() == 1) {
                result = remainingAttempts + " login attempt remaing for "
                        + username + ".";
            }
            else if (remainingAttempts.intValue() > 0) {
                result = remainingAttempts + " login attempts remaing for "
                        + username + ".";
            }
            else {
                result = "User '" + username + "' has been locked out";
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private Integer getRemainingAttemptsForUsername(String username) {
        Integer result = null;
        // A set, so the same remaining count from several realms is kept once.
        Set<Integer> attemptsForUsers = new HashSet<Integer>();

        // begin transaction, retrieve realms and user info
        TxManager txMan = UDTxManagerLookup.get();
        txMan.begin();
        try {
            List<AuthenticationRealm> realms =
                    SecurityConfiguration.getAuthenticationRealmFactory()
                            .getAllAuthenticationRealms();
            for (AuthenticationRealm realm : realms) {
                SecurityUser user = SecurityConfiguration.getUserFactory()
                        .getUserByName(realm, username);
                // Realms with an allowed-attempts value of 0 or less impose no limit and are
                // skipped.
                if (user != null && realm.getAllowedAttempts() > 0) {
                    attemptsForUsers.add(realm.getAllowedAttempts()
                            - user.getFailedAttempts());
                }
            }
            txMan.commit();
        }
        finally {
            txMan.end();
        }

        // Picks the smallest positive count, and falls back to a non-positive one only when no
        // positive one exists. For example, {-1, 3, 2} gives 2 in any iteration order. {0} gives
        // 0, so the locked-out message is shown.
        for (Integer attempts : attemptsForUsers) {
            if (result == null || (result <= 0 && attempts > 0)) {
                result = attempts;
            }
            else if (attempts < result && attempts > 0) {
                result = attempts;
            }
        }
        return result;
    }

    /**
     * Logs out the currently authenticated user.
     * 
     * @return The UrlForward instance to use to load the .jsp.
     */
    public DynamicResponse logout(HttpServletRequest request, HttpServletResponse response) {
        // figure out the current user before we invalidate his session.
        SecurityUser currentUser = UserLookup.getUser();

        // Clean up the session
        request.getSession().invalidate();

        // Login page is the default, so go there unless this user has SSO
        RedirectResponse result = new RedirectResponse("/");

        // if we have a cookie, delete it
        revokeLoginCookie(request, response);

        // The user read before invalidation decides the redirect. Realms using the single-sign-on
        // login module send the browser to their logout-url property as an external redirect; all
        // others keep the root redirect.
        String authRealmId = currentUser.getAuthenticationRealmId();
        AuthenticationRealm authRealm = 
                SecurityConfiguration.getAuthenticationRealmFactory().getAuthenticationRealmById(authRealmId);

        if (SingleSignOnLoginModule.class.getName().equals(authRealm.getLoginModuleClassName())) {

            log.debug(authRealm.getProperty("logout-url"));

            result = new RedirectResponse(authRealm.getProperty("logout-url"));
            result.setExternal(true);
        }

        // create an audit log entry
        AuditFactory.getInstance().createAuditEntry("Logout", "Logout",
                currentUser.getClass().getSimpleName(), currentUser.getName(), currentUser.getId(),
                "Success");

        return result;
    }

    /**
     * @return the URL to viewLogin
     */
    private String getViewLoginUrl() {
        // Used as the redirect target for every failed or rejected login.
        return methodUrl(VIEW_LOGIN_METHOD);
    }

    /**
     * Returns the URL to the named .jsp.
     * 
     * @param pageName The name of the .jsp.
     * @return The URL to the specified .jsp.
     */
    private String jspUrl(String pageName) {
        return ControllerServlet.classJspUrl(LoginTasks.class, pageName);
    }

    /**
     * Parses an Authorization value of the form Basic followed by Base64 text. Decoded bytes are
     * read as UTF-8 and split at the first colon only, so passwords may contain colons: alice:a:b
     * gives username alice and password a:b. A blank header yields null credentials, which the
     * password check later rejects as empty.
     */
    private  SecurityUser authenticateBasicAuthenticationToken(
            HttpServletRequest request, HttpServletResponse response,
            String authHeader) throws LoginException {

        String username = null;
        String password = null;
        StringTokenizer st = new StringTokenizer(authHeader);
        if (st.hasMoreTokens()) {
           String authType = st.nextToken();
           // Other schemes throw UnsupportedOperationException, which the public authenticateUser
           // logs as an error.
           if (!authType.equalsIgnoreCase("Basic")) {
               throw new UnsupportedOperationException(authType
                       + " authentication is not supported, only basic");
           }
           // If there is no credential token after the scheme, nextToken throws
           // NoSuchElementException, which passes through the RuntimeException rethrow below.
           String credCode = st.nextToken();
           Base64 decoder = new Base64();
           try {
               String creds = new String(decoder.decode(credCode
                       .getBytes("US-ASCII")), "UTF-8");

               String[] credArray = creds.split(":", 2);
               if (credArray.length != 2) {
                   throw loginError("Bad basic authentication header", null);
               }

               username = credArray[0];
               password = credArray[1];
               // The username PasswordIsAuthToken marks the password as a token, which is
               // rewritten as JSON with the client address before authenticating.
               if (username.equals("PasswordIsAuthToken")) {
                   password = createJsonAuthToken(
                           password, request.getRemoteAddr());
               }
           }
           catch (LoginException e) {
               // Login and runtime exceptions pass through unchanged; only checked ones, such as
               // UnsupportedEncodingException from the charset calls, are wrapped.
               throw e;
           }
           catch (RuntimeException e) {
               throw e;
           }
           catch (Exception e) {
               throw new RuntimeException(e);
           }
       }
        return authenticateUser(request, response, username, password);
    }
    
    /**
     * Runs the access manager's authentication inside one transaction, committed both on success
     * and on login failure and always ended in finally. A null or empty password throws
     * IllegalArgumentException before the access manager is called.
     */
    private SecurityUser authenticateUser(HttpServletRequest request, 
            HttpServletResponse response, String username, String password) 
            throws LoginException {
        SecurityUser securityServerUser = null;
        // begin transaction
        UDTxManagerLookup.get().begin();
        try {
            if (StringUtils.isEmpty(password)) {
                throw new IllegalArgumentException("Password is empty.");
            }

            log.trace("Authenticating as " + username);

            AccessManager accessManager = AccessManagerFactory.getAccessManager();
            AuthenticationCallbackHandler callbackHandler =
                    new AuthenticationCallbackHandler(username, password);
            try {
                securityServerUser = accessManager.authenticate(callbackHandler, username);
            }
            catch (LoginException e) {
                // The failure audit has no user object, so only the attempted username is
                // recorded.
                AuditFactory.getInstance().createAuditEntry("Login", "Login Attempt",
                        null, username, null,
                        "Failure");
                // keep the failed attempt that the access manager counted for the lockout, then
                // rethrow exception
                UDTxManagerLookup.get().commit();
                throw e;
            }

            log.trace("Authenticated as " + securityServerUser.getName());

            // if the |Remember Me| box was checked, then add a
            // cookie for the user.
            String rememberMyLogin = request.getParameter("rememberMe");
            // Boolean.valueOf is true only for the text true, ignoring case, so a missing
            // parameter means no cookie. The cookie holds credentials that authenticateCookie
            // later extracts and replays through this method.
            if (Boolean.valueOf(rememberMyLogin)) {
                try {
                    Cookie cookie = CookieHelper.getInstance().createCookie(
                            request, username, password);
                    response.addCookie(cookie);
                }
                catch (Exception e) {
                    // A cookie error aborts the login before commit, so the caller logs it and
                    // returns null even though the credentials were valid.
                    throw new RuntimeException("Error creating login cookie", e);
                }
            }

            UDTxManagerLookup.get().commit();
        }
        finally {
            // end transaction
            UDTxManagerLookup.get().end();
        }
        return securityServerUser;
    }
    
   /**
    * Logs into the system after validating the sso headers of a request
    * @param request
    * @return
    * @throws LoginException
    */
   private SecurityUser authenticateSSOUser(HttpServletRequest request)
           throws LoginException {
       // Same transaction and failure-audit pattern as the password path, but the callback handler
       // receives the request instead of a username and password.
       log.trace("Authenticating using SSO");
       SecurityUser securityServerUser = null;
       // begin transaction
       UDTxManagerLookup.get().begin();
       try {
           AccessManager accessManager = AccessManagerFactory.getAccessManager();
           AuthenticationCallbackHandler callbackHandler =
                   new AuthenticationCallbackHandler(null, null, request);
           try {
               securityServerUser = accessManager.authenticate(callbackHandler, null);
           }
           catch (LoginException e) {
               AuditFactory.getInstance().createAuditEntry("Login", "Login Attempt",
                       null, "SSOUser", null,
                       "Failure");
               UDTxManagerLookup.get().commit();
               // rethrow exception
               throw e;
           }

           log.trace("Authenticated as " + securityServerUser.getName());

           UDTxManagerLookup.get().commit();
       }
       finally {
           // end transaction
           UDTxManagerLookup.get().end();
       }
       return securityServerUser;

   }


    @SuppressWarnings("unchecked")
    private boolean isSSOUser(HttpServletRequest httpRequest) {
        boolean result = false;

        // Returns true when any enabled realm using the single-sign-on login module finds its
        // user-header property present on the request, stopping at the first match. The realm
        // lookup runs in its own transaction.
        TxManager txMan = UDTxManagerLookup.get();
        txMan.begin();
        try {
            for (AuthenticationRealm authRealm : 
                    SecurityConfiguration.getAuthenticationRealmFactory().getAllAuthenticationRealms()) {
                if (authRealm.isEnabled()) {
                    if (SingleSignOnLoginModule.class.getName().equals(authRealm.getLoginModuleClassName())) {

                        // this is an enabled SSO Realm, check for headers
                        String headerName = authRealm.getProperty("user-header");
                        if (httpRequest.getHeader(headerName) != null) {
                            result = true;
                            break;
                        }
                    }
                }
            }

            txMan.commit();
        }
        finally {
            txMan.end();
        }

        return result;
    }

    private SecurityUser authenticateCookie(HttpServletRequest request,
            HttpServletResponse response, Cookie cookie) throws AuthorizationException{
        SecurityUser user = null;
        try {
            // Credentials come from CookieHelper. A result with anything other than two parts
            // returns null without revoking the cookie.
            String[] creds = CookieHelper.getInstance().extractCredentials(cookie);
            
            if (creds.length == 2) {
                user = authenticateUser(request, response, creds[0], creds[1]);
            }
        }
        catch (AuthorizationException e) {
            // Any failure revokes the login cookie so it is not replayed. Other exceptions,
            // including LoginException, are wrapped in AuthorizationException, which the caller
            // logs as an error.
            revokeLoginCookie(request, response);
            throw e;
        }
        catch (Exception e) {
            revokeLoginCookie(request, response);
            throw new AuthorizationException("Error authenticating cookie!", e);
        }
        return user;

    }

    private Cookie getLoginCookie(final HttpServletRequest request) {
        Cookie result = null;

        // getCookies returns null when the request has none. If several cookies share the name,
        // the last one wins.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if ("login-cookie".equals(cookie.getName())) {
                    result = cookie;
                }
            }
        }

        return result;
    }

    private void revokeLoginCookie(HttpServletRequest request, HttpServletResponse response) {
        // Sends an already-expired replacement with max age 0 and path /, which tells the browser
        // to delete its login cookie.
        Cookie cookie = new Cookie("login-cookie", null);
        if (cookie != null) {
            cookie.setPath("/");
            cookie.setMaxAge(0);
            response.addCookie(cookie);
        }
    }

    /**
     * Accepts either a JSON object string or a bare UUID; a UUID becomes an object with a token
     * field. The host field is then set to the remote address, overwriting any host already in the
     * JSON. Anything else throws LoginException.
     */
    private String createJsonAuthToken(String password, String remoteHost)
            throws LoginException {
            JSONObject token = null;

            // first, try parsing the whole password as a JSON token
            try {
                token = new JSONObject(password);
            }
            catch (JSONException e) {
                // ok, pass that doesn't parse as json
            }

            // second, try interpreting the password as a UUID token value
            if (token == null) {
                try {
                    UUID val = UUID.fromString(password);
                    token = new JSONObject();
                    token.put("token", val.toString());
                }
                catch (JSONException e) {
                    throw loginError("Invalid token value", e);
                }
                catch (IllegalArgumentException e) {
                    throw loginError("Invalid token value", e);
                }
            }

            // we now have a valid token, but it doesn't have a host on it yet
            // put the host in, not matter what is currently there
            try {
                token.put("host", remoteHost);
            }
            catch (JSONException e) {
                throw loginError("Cannot parse auth token", e);
            }

            return token.toString();
        }


    /**
     * Appends the cause's message when there is one and chains the cause. For example, Invalid
     * token value with a cause message X becomes Invalid token value: X.
     */
    private LoginException loginError(String message, Throwable cause) {
        if (cause != null) {
            String causeMessage = cause.getMessage();
            if (causeMessage != null) {
                message += ": " + causeMessage;
            }
        }
        return (LoginException)
                new LoginException(message).initCause(cause);
    }
}
