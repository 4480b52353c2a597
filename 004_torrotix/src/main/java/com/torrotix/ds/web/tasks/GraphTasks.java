/*
 * Handles the graph page by making sure the request has a session and then forwarding to the
 * "graphLoader" JSP, which is resolved relative to this class.
 */
package com.torrotix.ds.web.tasks;

import com.torrotix.commons.web.controller.ControllerServlet;
import com.torrotix.commons.web.controller.DynamicResponse;
import com.torrotix.commons.web.controller.ForwardResponse;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class GraphTasks {
    
    public DynamicResponse viewGraph(HttpServletRequest request, HttpServletResponse response) {
        // Passing true creates a session when the request has none, so the forwarded page always
        // has one.
        request.getSession(true);
        return new ForwardResponse(jspUrl("graphLoader"));
    }


    private String jspUrl(String name) {
        return ControllerServlet.classJspUrl(GraphTasks.class, name);
    }
}
