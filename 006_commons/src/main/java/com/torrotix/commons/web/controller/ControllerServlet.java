package com.torrotix.commons.web.controller;

import com.torrotix.commons.web.WebConfig;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Dispatches requests to task methods. The servlet is mapped to {@value #TASKS_PATH}/*, and a
 * request for {@code /tasks/<class>/<method>} calls the public method
 * {@code <method>(HttpServletRequest, HttpServletResponse)} of a new instance of the task class,
 * where {@code <class>} is the class name relative to WebConfig's task package prefix (for
 * example "LoginTasks" for "com.example.tasks.LoginTasks"). The method must return a
 * DynamicResponse, which then writes the answer; a null return leaves the response as the method
 * left it. Only public classes under the prefix with a public no-argument constructor can be
 * called.
 * <p>
 * When a task method throws, the failure is logged and, if WebConfig has an exception view, the
 * request is forwarded there with status 500 and the exception in the request attribute
 * {@value #EXCEPTION_ATTRIBUTE}; otherwise it becomes a ServletException.
 */
public class ControllerServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;
    private static final Logger log = Logger.getLogger(ControllerServlet.class);

    /** The context-relative path the servlet is mapped below. */
    public static final String TASKS_PATH = "/tasks";

    /** The context-relative folder holding task pages, one folder per task class. */
    public static final String JSP_ROOT = "/WEB-INF/jsps";

    /** The request attribute holding a task's failure when the exception view is shown. */
    public static final String EXCEPTION_ATTRIBUTE = "exception";

    private static final Pattern CLASS_NAME =
            Pattern.compile("[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*"
                    + "(\\.[\\p{javaJavaIdentifierStart}][\\p{javaJavaIdentifierPart}]*)*");

    /**
     * The context-relative URL that calls the method: "/tasks/LoginTasks/login".
     */
    public static String classMethodUrl(Class<?> taskClass, String methodName) {
        return TASKS_PATH + "/" + relativeClassName(taskClass) + "/" + methodName;
    }

    /**
     * The context-relative path of a page of the task class:
     * "/WEB-INF/jsps/LoginTasks/login.jsp".
     */
    public static String classJspUrl(Class<?> taskClass, String pageName) {
        return JSP_ROOT + "/" + relativeClassName(taskClass).replace('.', '/') + "/" + pageName + ".jsp";
    }

    /**
     * The fully qualified task class name in a servlet path info such as "/LoginTasks/login".
     *
     * @throws IllegalArgumentException when the path info does not have that form
     */
    public static String extractClassName(String pathInfo) {
        String[] parts = splitPathInfo(pathInfo);
        String prefix = WebConfig.getInstance().getTaskPackagePrefix();
        return (prefix == null || prefix.length() == 0) ? parts[0] : prefix + "." + parts[0];
    }

    /**
     * The method name in a servlet path info such as "/LoginTasks/login".
     *
     * @throws IllegalArgumentException when the path info does not have that form
     */
    public static String extractMethodName(String pathInfo) {
        return splitPathInfo(pathInfo)[1];
    }

    private static String[] splitPathInfo(String pathInfo) {
        if (pathInfo == null) {
            throw new IllegalArgumentException("No task path");
        }
        String path = pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo;
        String[] parts = path.split("/", -1);
        if (parts.length != 2 || !CLASS_NAME.matcher(parts[0]).matches()
                || !CLASS_NAME.matcher(parts[1]).matches() || parts[1].indexOf('.') >= 0) {
            throw new IllegalArgumentException("Not a task path: " + pathInfo);
        }
        return parts;
    }

    private static String relativeClassName(Class<?> taskClass) {
        String name = taskClass.getName();
        String prefix = WebConfig.getInstance().getTaskPackagePrefix();
        if (prefix != null && prefix.length() > 0 && name.startsWith(prefix + ".")) {
            name = name.substring(prefix.length() + 1);
        }
        return name;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        dispatch(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        dispatch(request, response);
    }

    protected void dispatch(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        Method method = findTaskMethod(request.getPathInfo());
        if (method == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }

        DynamicResponse result;
        try {
            Object task = method.getDeclaringClass().getConstructor().newInstance();
            result = (DynamicResponse) method.invoke(task, request, response);
        }
        catch (InvocationTargetException e) {
            handleFailure(request, response, e.getCause());
            return;
        }
        catch (ReflectiveOperationException e) {
            handleFailure(request, response, e);
            return;
        }

        if (result != null) {
            result.respond(request, response);
        }
    }

    /**
     * The public task method the path info names, or null when there is no such method in a
     * public class under the task package.
     */
    private Method findTaskMethod(String pathInfo) {
        String className;
        String methodName;
        try {
            className = extractClassName(pathInfo);
            methodName = extractMethodName(pathInfo);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
        String prefix = WebConfig.getInstance().getTaskPackagePrefix();
        if (prefix == null || prefix.length() == 0) {
            return null;
        }
        try {
            Class<?> taskClass = Class.forName(className, true, Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : getClass().getClassLoader());
            if (!Modifier.isPublic(taskClass.getModifiers()) || Modifier.isAbstract(taskClass.getModifiers())) {
                return null;
            }
            Method method = taskClass.getMethod(methodName, HttpServletRequest.class, HttpServletResponse.class);
            if (Modifier.isStatic(method.getModifiers())
                    || !DynamicResponse.class.isAssignableFrom(method.getReturnType())) {
                return null;
            }
            return method;
        }
        catch (ClassNotFoundException e) {
            return null;
        }
        catch (NoSuchMethodException e) {
            return null;
        }
    }

    private void handleFailure(HttpServletRequest request, HttpServletResponse response, Throwable failure)
            throws ServletException, IOException {
        log.error("Task " + request.getPathInfo() + " failed", failure);
        String exceptionView = WebConfig.getInstance().getExceptionView();
        if (exceptionView == null || response.isCommitted()) {
            throw new ServletException(failure);
        }
        request.setAttribute(EXCEPTION_ATTRIBUTE, failure);
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        request.getRequestDispatcher(exceptionView).forward(request, response);
    }
}
