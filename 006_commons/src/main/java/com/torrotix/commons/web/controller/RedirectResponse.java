package com.torrotix.commons.web.controller;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sends the browser to another address with a 302 redirect.
 */
public class RedirectResponse extends DynamicResponse {

    private final String url;
    private boolean external = false;

    /**
     * @param url a path relative to the web application's root, such as "/" or
     *        "/tasks/LoginTasks/viewLogin", unless marked external
     */
    public RedirectResponse(String url) {
        this.url = url;
    }

    /**
     * When true the URL is used exactly as given, for addresses outside this application such as
     * a single sign-on logout page.
     */
    public void setExternal(boolean external) {
        this.external = external;
    }

    /**
     * An internal URL is put below the context path. Extra leading slashes are dropped from it,
     * so that "//host/x" stays a path of this application and never names another host.
     */
    @Override
    public void respond(HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (external) {
            response.sendRedirect(url);
            return;
        }
        String path = url;
        while (path.startsWith("/") || path.startsWith("\\")) {
            path = path.substring(1);
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        response.sendRedirect(request.getContextPath() + path);
    }
}
