/*
 * Logs and audits every request that passes through. It takes the current user from UserLookup
 * before dispatch and logs a debug line with the user, host, method and path. In a finally block
 * it times the chain and records an audit entry. The audit entry is written even when the chain
 * throws, and the exception still propagates.
 */
package com.torrotix.ds.web.filter;

import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.security.SecurityUser;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class LoggingFilter implements Filter {
    private static Logger log = Logger.getLogger(LoggingFilter.class); 
    
    @Override
    public void doFilter(ServletRequest servletRequest,
            ServletResponse servletResponse, FilterChain filterChain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        // getPathInfo can be null, and defaultString turns it into "". Servlet path "/rest" with
        // path info "/deploy/x" gives "/rest/deploy/x", and with no path info gives just "/rest".
        String path = request.getServletPath() + StringUtils.defaultString(request.getPathInfo());
        String method = request.getMethod();
    
        // The user is read once before dispatch, and this same value goes into the audit entry
        // even if the chain changes the current user.
        SecurityUser currentUser = UserLookup.getUser();
        
        // The message is built only when debug logging is on, so requests pay no string cost
        // otherwise.
        if (log.isDebugEnabled()) {
            String auditMessage = "";
            if (currentUser == null) {
                auditMessage += "Anonymous user";
            } else {
                auditMessage += "User " + currentUser.getName();
            }
            auditMessage += " from host " + request.getRemoteHost() + " accessing: " + method + " @ " + path;
            log.debug(auditMessage);
        }
        
        long start = System.currentTimeMillis();

        try {
            //dispatch
            filterChain.doFilter(servletRequest, servletResponse);
        } finally {
            // This is wall-clock milliseconds from before the chain to its end, success or
            // failure.
            long duration = System.currentTimeMillis() - start;
            String fullPath = path;
            String queryString = request.getQueryString(); 
            if (!StringUtils.isEmpty(queryString)) {
                fullPath = path + "?" + queryString;
            }
            
            // The audit gets both forms, the bare path and the path with its query. For "/rest/x"
            // with query "a=1", these are "/rest/x" and "/rest/x?a=1". An empty or null query
            // string adds nothing.
            AuditFactory.getInstance().createRequestAuditEntry(currentUser, path, fullPath, duration, method);
        }
    }

    @Override
    public void destroy() {
        //do nothing
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        // do nothing
    }
}
