package com.torrotix.commons.web;

/**
 * Settings of the web controller (see ControllerServlet): where task classes live, which task
 * methods handle login and logout, and the page that shows errors. Task methods are given as the
 * context-relative URLs that ControllerServlet.classMethodUrl returns.
 */
public class WebConfig {

    private static final WebConfig instance = new WebConfig();

    public static WebConfig getInstance() {
        return instance;
    }

    private volatile String taskPackagePrefix;
    private volatile String exceptionView;
    private volatile String loginTaskMethod;
    private volatile String logoutTaskMethod;
    private volatile String loginFormTaskMethod;
    private volatile String passwordRecoveryTaskMethod;

    /**
     * The package holding task classes, such as "com.example.web.tasks". Controller URLs name task
     * classes relative to it, and only classes in it or below can be called through a URL.
     */
    public String getTaskPackagePrefix() {
        return taskPackagePrefix;
    }

    public void setTaskPackagePrefix(String taskPackagePrefix) {
        this.taskPackagePrefix = taskPackagePrefix;
    }

    /**
     * The context-relative path of the page a failed task is forwarded to, or null to let the
     * failure reach the container.
     */
    public String getExceptionView() {
        return exceptionView;
    }

    public void setExceptionView(String exceptionView) {
        this.exceptionView = exceptionView;
    }

    public String getLoginTaskMethod() {
        return loginTaskMethod;
    }

    public void setLoginTaskMethod(String loginTaskMethod) {
        this.loginTaskMethod = loginTaskMethod;
    }

    public String getLogoutTaskMethod() {
        return logoutTaskMethod;
    }

    public void setLogoutTaskMethod(String logoutTaskMethod) {
        this.logoutTaskMethod = logoutTaskMethod;
    }

    public String getLoginFormTaskMethod() {
        return loginFormTaskMethod;
    }

    public void setLoginFormTaskMethod(String loginFormTaskMethod) {
        this.loginFormTaskMethod = loginFormTaskMethod;
    }

    public String getPasswordRecoveryTaskMethod() {
        return passwordRecoveryTaskMethod;
    }

    public void setPasswordRecoveryTaskMethod(String passwordRecoveryTaskMethod) {
        this.passwordRecoveryTaskMethod = passwordRecoveryTaskMethod;
    }
}
