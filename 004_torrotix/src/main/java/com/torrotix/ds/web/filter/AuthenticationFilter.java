package com.torrotix.ds.web.filter;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.commons.web.WebConfig;
import com.torrotix.commons.web.controller.ControllerServlet;
import com.torrotix.commons.web.util.RequestHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.web.tasks.LoginTasks;
import com.torrotix.security.SecurityUser;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Redirect to login if not logged in.
 */
public class AuthenticationFilter implements Filter {
    /**
     * Logging object.
     */
    private static Logger logger =
        Logger.getLogger(AuthenticationFilter.class);

    /**
     * Session attribute containing the currently logged in user.
     */
    public static final String USER_SESSION_ATTRIB = "user";
    /**
     * Login form username parameter.
     */
    public static final String USERNAME_REQUEST_PARAM = "username";
    /**
     * Login form password parameter.
     */
    public static final String PASSWORD_REQUEST_PARAM = "password";
    /**
     * Login form 'remember me' parameter.
     */
    public static final String PARAM_REMEMBER_ME = "rememberMe";

    /**
     * Name under which the stored session key is kept
     */
    public static final String STORED_SESSION_COOKIE_NAME = "UCD_SESSION_KEY";

    /**
     * Servlet context.
     */
    private ServletContext servletContext;

    /**
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
            FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest)servletRequest;
        HttpServletResponse response = (HttpServletResponse)servletResponse;

        
        String replUser = ReplHeaderUtil.getUser(request);
        
        if (replUser != null) {
            // request comes from the replicator. set the user named in the header.
            UserLookup.setUserById(replUser);
            
            try {
                filterChain.doFilter(servletRequest, servletResponse);
            }
            finally {
                UserLookup.setUser(null);
            }
            
            return;
        }

        // get configured login form task method
        String loginTaskMethod =
            WebConfig.getInstance().getLoginFormTaskMethod();

        // get configured login processing task method
        String loginProcessingTaskMethod =
            WebConfig.getInstance().getLoginTaskMethod();

        String methodName = null;
        String className = null;
        try {
            methodName =
                ControllerServlet.extractMethodName(request.getPathInfo());
            className =
                ControllerServlet.extractClassName(request.getPathInfo());
        }
        catch (Exception e) {
            // in error situations there may be no path. but we definitely
            // don't want to blow up where the user will never see it.
        }
        // determine if a static resource is being called
        boolean staticResourceCalled = isStaticResourceRequest(request);
        boolean restServiceCalled = isRestServiceRequest(request);
        boolean openRestServiceCalled = isUnsecuredRequest(request);
        String acceptLanguageHeader = request.getHeader("Accept-Language");
        Locale requestLocale = TranslateUtil.getLocaleForRequestHeader(acceptLanguageHeader);
        // determine if this is a login request
        String requestedTaskMethod = null;

        // If not a static resource or unsecured request
        if (!staticResourceCalled && !openRestServiceCalled) {
            try {
                if (className != null) {
                    try {
                        Class<?> taskClass = Class.forName(className);
                        if (methodName != null) {
                            requestedTaskMethod =
                                ControllerServlet.classMethodUrl(taskClass, methodName);
                        }
                    }
                    catch (ClassNotFoundException e) {
                        // this is okay, just treat as not a login task
                    }
                }
    
                // flag indicating if this is a login action
                boolean loginActionCalled =
                    (requestedTaskMethod != null) && 
                    (requestedTaskMethod.equals(loginTaskMethod) ||
                    requestedTaskMethod.equals(loginProcessingTaskMethod));
    
                RequestHelper rHelper = new RequestHelper();
    
                boolean isTool = rHelper.isToolUserAgent(request);
    
                // if not logging in
                if (!loginActionCalled) {
                    // get the security user, if present
                    SecurityUser user = 
                        (SecurityUser) request.getSession().getAttribute(USER_SESSION_ATTRIB);
                    
                    UserLookup.setUser(user, requestLocale);

                    // if not logged in
                    if (user == null) {
                        String requestedPath = request.getRequestURI();
                        // make the path relative to the servlet context
                        requestedPath =
                            requestedPath.replace(request.getContextPath(), "");
                        // add the query string
                        if (request.getQueryString() != null) {
                            requestedPath += "?" + request.getQueryString();
                        }
    
                        logger.debug("Attempt to access " + requestedPath + 
                                " by an unauthorized user.");
                        
                        if (isTool) {
                            requestAuthentication(response);
                        }
                        
                        // store the requested path in the session
                        HttpSession session = request.getSession();
                        session.setAttribute("requestedUrl", requestedPath);
                        // Try to authenticate with the credentials sent along with
                        // the request before falling back to the login page.
                        LoginTasks login = new LoginTasks();
                        user = login.authenticateUser(request, response);
                        UserLookup.setUser(user, requestLocale);
                        if (user == null) {
                            TranslateUtil.getInstance().setCurrentLocale(requestLocale);
                        }
                        
                        if (user != null) {
                            filterChain.doFilter(servletRequest, servletResponse);
                        } else {
                            if (restServiceCalled) {
                                requestAuthentication(response);
                                response.getWriter().write(TranslateUtil.getInstance().getValue("Error %s: Unauthorized. You must be logged in or provide credentials.", HttpServletResponse.SC_UNAUTHORIZED));
                            } else {
                                logger.debug("Forwarding to login: " + loginTaskMethod);
                                servletContext.getRequestDispatcher(loginTaskMethod).forward(request, response);
                            }
                        }
                    }
                    else {
                            String sessionId =
                                (String) request.getSession().getAttribute("UCD_SESSION_KEY");
                            String storedId = request.getHeader("UCD_SESSION_KEY");
                            
                            if (storedId == null) {
                                storedId = request.getParameter("UCD_SESSION_KEY");
                            }
                            
                            boolean shouldValidateSession = false;
                            if (!isTool && (request.getMethod().equals("PUT") 
                                    || request.getMethod().equals("POST") 
                                    || request.getMethod().equals("DELETE"))) {
                                shouldValidateSession = true;
                            }
                            
                            if (shouldValidateSession && !StringUtils.equals(sessionId, storedId))
                            {
                                requestAuthentication(response);
                                response.getWriter()
                                    .write(TranslateUtil
                                        .getInstance()
                                        .getValue(
                                            "Error %s: Unauthorized. Request is missing the stored session ID.",
                                            HttpServletResponse.SC_UNAUTHORIZED));
                            }
                            else {
                                filterChain.doFilter(servletRequest, servletResponse);
                            }
                    }
                }
                else {
                    // dispatch the request
                    filterChain.doFilter(servletRequest, servletResponse);
                }
            }
            finally {
                UserLookup.setUser(null);
            }
        }  else {
            // non-secured resource request... pass locale and allow actual handler to retrieve
            TranslateUtil.getInstance().setCurrentLocale(requestLocale);
            filterChain.doFilter(servletRequest, servletResponse);
        }
    }

    /**
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig config) {
        logger.debug("Filter initialized");
        servletContext = config.getServletContext();
    }

    /**
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {
        logger.debug("Filter destroyed");
    }

    /**
     * Determines whether or not the request is for a static resource
     * For robustness, normalize the URI prior to comparison.
     * @param request    the current servlet request
     */
    private boolean isStaticResourceRequest(HttpServletRequest request) {
        boolean result = false;
        String uri = request.getRequestURI();
        String contextPath = servletContext.getContextPath();
        
        /*
         * URI will look like this - 
         * 
         * /urlPrefix//static/blah/blah.jsp
         * /urlPrefix/tools/blah/blah.jsp
         * 
         * So convert "//" to "/" to prepare for determining if this is a 
         * static resource request.
         */
        while(uri.contains("//")) { 
            uri = uri.replace("//", "/");
        }
        
        if (uri.startsWith(contextPath)) {
            uri = uri.substring(contextPath.length());
        }
        
        result = uri.startsWith("/static/") || uri.startsWith("/tools/") || uri.startsWith("/error.jsp");
        
        return result;
    }
    
    private boolean isUnsecuredRequest(HttpServletRequest request) {
        boolean result = false;
        String uri = request.getRequestURI();
        String contextPath = servletContext.getContextPath();
        
        /*
         * Convert "//" to "/" to prepare for determining if this is an
         * unsecured request.
         */
        while(uri.contains("//")) { 
            uri = uri.replace("//", "/");
        }
        
        if (uri.startsWith(contextPath)) {
            uri = uri.substring(contextPath.length());
        }
        
        result = uri.startsWith("/rest/agent/upgradeJar") || uri.equals("/rest/whoami") || uri.startsWith("/rest/client")
                 || uri.startsWith("/rest/deploy/configTemplate/byRequest") 
                 || uri.startsWith("/rest/logs") && !uri.contains("serverOut")
                 || uri.startsWith("/rest/inventory/versionByResourceAndComponent")
                 || uri.startsWith("/rest/report/reportTrace/") && uri.endsWith("/properties")
                 || uri.startsWith("/rest/report/reportTrace/") && uri.contains("/upload/")
                 || uri.startsWith("/vfs")
                 || uri.startsWith("/plugins")
                 || uri.startsWith(AgentControlManager.connTestFileLoc);

        return result;
    }
    
    private boolean isRestServiceRequest(HttpServletRequest request) {
        boolean result = false;
        String uri = request.getRequestURI();
        String contextPath = servletContext.getContextPath();
        
        /*
         * URI will look like this - 
         * 
         * /urlPrefix//rest/blah/blah.jsp
         * /urlPrefix/cli/blah/blah.jsp
         * 
         * So convert "//" to "/" to prepare for determining if this is a 
         * REST service request.
         */
        while(uri.contains("//")) { 
            uri = uri.replace("//", "/");
        }
        
        if (uri.startsWith(contextPath)) {
            uri = uri.substring(contextPath.length());
        }
        
        result = uri.startsWith("/rest/") || uri.startsWith("/cli/") || uri.startsWith("/cli-internal/")
                || uri.startsWith("/security/");
        
        return result;
    }
    
    private void requestAuthentication(HttpServletResponse response) {
        String challenge = "Basic realm=\"IBM TorroTix Deploy\"";
        response.setHeader("WWW-Authenticate", challenge);
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
    }
}
