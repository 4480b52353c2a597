/*
 * Holds the process-wide email service and notification template loader, built from a template
 * directory and the system mail settings. A static initializer creates the shared instance
 * unconfigured. `configure` then loads templates and builds the email service once, after which
 * the getters return them. `reset` swaps in a fresh unconfigured instance, so `configure` must run
 * again.
 */
package com.torrotix.ds;

import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.EmailService;
import com.torrotix.air.notification.template.TemplateLoader;
import com.torrotix.ds.subsys.notification.UDeployEmailService;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.jdom.JDOMException;

/**
 * This is a class to provide a configured email service and notification template loader.
 */
public class NotificationConfig {
    
    /*
     * Singleton Code
     */
    private static NotificationConfig instance;

    public static NotificationConfig getInstance() {
        return instance;
    }
    
    public static void setInstance(NotificationConfig config) {
        instance = config;
    }
    
    private volatile boolean initialized = false;
    private volatile EmailService emailService;
    private volatile TemplateLoader templateLoader;
    
    private volatile String notificationTemplateDir;
    
    static {
        try {
            instance = new NotificationConfig();
        }
        catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }
    
    private NotificationConfig() {
        this.initialized = false;
    }
    
    /**
     * Once initialized, later calls ignore the new directory and change nothing. It returns the
     * shared static instance, which is not necessarily this object.
     */
    public synchronized NotificationConfig configure(String notificationTemplateDir) throws JDOMException, IOException, NotificationException {
        if (!initialized) {
            this.notificationTemplateDir = notificationTemplateDir;
            
            // Templates load before the email service. If either step throws, `initialized` stays
            // false and a later call retries both. A template loader from the first step may
            // already be set by then.
            loadTemplates();
            initEmailService();
            
            initialized = true;
        }
        
        return instance;
   }
  
    public void initEmailService() throws NotificationException {
        String mailSmtpHost = SystemConfiguration.getInstance().getDeployMailHost();
        // The port is read as a long and narrowed to int when the service is built.
        long mailPort = SystemConfiguration.getInstance().getDeployMailPort();
        String mailSender = SystemConfiguration.getInstance().getDeployMailSender();
        String mailUserName = SystemConfiguration.getInstance().getDeployMailUsername();
        String mailPassword = SystemConfiguration.getInstance().getDecryptedDeployMailPassword();
        boolean mailSecure = SystemConfiguration.getInstance().getDeployMailSecure();
        int mailConnectionTimeout = SystemConfiguration.getInstance().getDeployMailConnectionTimeout();
        int mailReadTimeout = SystemConfiguration.getInstance().getDeployMailReadTimeout();
        int mailWriteTimeout = SystemConfiguration.getInstance().getDeployMailWriteTimeout();
      
        EmailService service = null;
        // A null or empty host leaves the email service null, so callers of `getEmailService` must
        // expect null. Calling this method again re-reads the configuration and replaces the
        // service.
        if (!StringUtils.isEmpty(mailSmtpHost)) {
            // Timeouts are passed in read, connection, write order.
            service = new UDeployEmailService(mailSmtpHost, (int) mailPort, mailSender, mailUserName, mailPassword, mailSecure, mailReadTimeout, mailConnectionTimeout, mailWriteTimeout);
        }
        emailService = service;
    }
  
    public EmailService getEmailService() {
        return emailService;
    }
 
    public TemplateLoader getTemplateLoader() {
        return templateLoader;
    }
    
    public synchronized void loadTemplates() throws JDOMException, IOException {
        // Uses the directory stored by `configure`; before that it is null.
        this.templateLoader = new TemplateLoader(notificationTemplateDir);
    }
  
    /**
     * Only the static reference changes. Code still holding the old instance keeps its configured
     * service and loader.
     */
    public static void reset() {
        try {
            instance = new NotificationConfig();
        }
        catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }
}
