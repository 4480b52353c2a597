package com.torrotix.commons.web.controller;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * What a task method asks the ControllerServlet to answer with once it returns.
 */
public abstract class DynamicResponse {

    /**
     * Writes this response for the request.
     */
    public abstract void respond(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException;
}
