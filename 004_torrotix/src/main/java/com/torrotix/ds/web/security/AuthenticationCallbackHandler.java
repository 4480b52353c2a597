package com.torrotix.ds.web.security;

import com.torrotix.security.authentication.HttpLoginCallbackHandler;

import javax.servlet.http.HttpServletRequest;

/**
 * The callback handler of the web and CLI logins: the user name and password of the login, and
 * for single sign-on the headers of the request.
 */
public class AuthenticationCallbackHandler extends HttpLoginCallbackHandler {

    /**
     * For logins by user name and password; header callbacks get no value.
     */
    public AuthenticationCallbackHandler(String username, String password) {
        this(username, password, null);
    }

    public AuthenticationCallbackHandler(String username, String password,
            HttpServletRequest request) {
        super(request, username, password);
    }
}
