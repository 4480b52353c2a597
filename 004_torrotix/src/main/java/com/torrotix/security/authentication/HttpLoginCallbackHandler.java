package com.torrotix.security.authentication;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.servlet.http.HttpServletRequest;

/**
 * Answers the callbacks of the login modules for one HTTP login: the user name and password that
 * were sent, and the values of request headers (for single sign-on). Any other callback is
 * refused with UnsupportedCallbackException.
 */
public class HttpLoginCallbackHandler implements CallbackHandler {
    private final HttpServletRequest request;
    private final String name;
    private final String password;

    /**
     * @param request the request whose headers answer header callbacks; null if there is none
     * @param name the user name, may be null
     * @param password the password, may be null
     */
    public HttpLoginCallbackHandler(HttpServletRequest request, String name, String password) {
        this.request = request;
        this.name = name;
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback) {
                ((NameCallback) callback).setName(name);
            }
            else if (callback instanceof PasswordCallback) {
                ((PasswordCallback) callback).setPassword(
                        (password != null) ? password.toCharArray() : null);
            }
            else if (callback instanceof HttpHeaderCallback) {
                HttpHeaderCallback headerCallback = (HttpHeaderCallback) callback;
                if (request != null) {
                    headerCallback.setHeaderValue(request.getHeader(headerCallback.getHeaderName()));
                }
            }
            else {
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
