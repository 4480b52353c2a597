package com.torrotix.commons.web.util;

import javax.servlet.http.HttpServletRequest;

/**
 * Questions about an incoming HTTP request.
 */
public class RequestHelper {

    /**
     * True when the request does not come from a web browser but from a tool such as the command
     * line client, curl or a script. Browsers all send a User-Agent starting with "Mozilla/";
     * any other User-Agent, or none, counts as a tool.
     */
    public boolean isToolUserAgent(HttpServletRequest request) {
        String userAgent = request.getHeader("User-Agent");
        return userAgent == null || !userAgent.startsWith("Mozilla/");
    }
}
