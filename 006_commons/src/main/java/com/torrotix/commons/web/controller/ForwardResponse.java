package com.torrotix.commons.web.controller;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Hands the request on, inside the server, to a page such as a JSP; the browser's address does
 * not change.
 */
public class ForwardResponse extends DynamicResponse {

    private final String url;

    /**
     * @param url a path relative to the web application's root, starting with "/"
     */
    public ForwardResponse(String url) {
        this.url = url;
    }

    @Override
    public void respond(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        request.getRequestDispatcher(url).forward(request, response);
    }
}
