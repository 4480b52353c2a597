/*
 * Collects the inputs for a new process request before ProcessRequestBase turns them into an
 * entity: a generated id, the requesting user, the environment with its application, named
 * property values with a secure flag, and scheduling data. Mutable state is read and written
 * through synchronized accessors on the builder instance. reloadObjects replaces the environment
 * and application with the instances found by their ids in the current Hibernate session.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityUser;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.hibernate.Session;

/**
 * The base request builder which all builders extend
 */
public abstract class ProcessRequestBuilderBase {
    
    /**
     * Generated once per builder and copied by ProcessRequestBase as the request id, so every
     * request built from the same builder gets this id.
     */
    private final UUID id = IDGenerator.createID();
    
    private final SecurityUser user;
    
    private Environment environment;
    
    private Application application;
    
    private final Map<String, String> properties = new HashMap<String, String>();
    
    private final Set<String> secureProperties = new HashSet<String>();

    private Date scheduleDate;
    
    private String recurrencePattern;
    
    private CalendarEntry calendarEntry;
    
    private UUID parentWorkflowId;

    public ProcessRequestBuilderBase(SecurityUser user,
            Environment environment) {
        Check.nonNull(user, "user");
        Check.nonNull(environment, "environment");
        
        this.user = user;
        this.environment = environment;
        // The application starts as the environment's own; only reloadObjects replaces it
        // afterwards.
        this.application = environment.getApplication();
    }
    
    protected synchronized void reloadObjects() {
        // Uses whatever session the transaction manager currently holds; Session.get returns null
        // when no row has the id, which would leave environment or application null.
        Session session = UDTxManagerLookup.get().getSession();
        this.environment = (Environment) session.get(
                Environment.class, this.environment.getId());
        this.application = (Application) session.get(
                Application.class, this.application.getId());
    }
    
    public UUID getId() {
        return this.id;
    }
    
    public SecurityUser getUser() {
        return this.user;
    }

    public synchronized Environment getEnvironment() {
        return this.environment;
    }
    
    public synchronized Application getApplication() {
        return this.application;
    }
    
    public synchronized void setProperty(String name,
            String value, boolean secure) {
        // Setting an existing name again overwrites its earlier value.
        this.properties.put(name, value);
        
        if (secure) {
            this.secureProperties.add(name);
        }
    }
    
    public synchronized Set<String> getPropertyNames() {
        // Returns the map's live key set rather than a copy, so it reflects later setProperty
        // calls.
        return this.properties.keySet();
    }
    
    public synchronized String getPropertyValue(String name) {
        return this.properties.get(name);
    }

    public synchronized boolean isPropertySecure(String name) {
        return this.secureProperties.contains(name);
    }

    public synchronized void setScheduleDate(Date scheduleDate) {
        this.scheduleDate = scheduleDate;
    }

    public synchronized Date getScheduleDate() {
        return scheduleDate;
    }

    public synchronized void setRecurrencePattern(String recurrencePattern) {
        this.recurrencePattern = recurrencePattern;
    }

    public synchronized String getRecurrencePattern() {
        return recurrencePattern;
    }

    public synchronized void setCalendarEntry(CalendarEntry calendarEntry) {
        this.calendarEntry = calendarEntry;
    }

    public synchronized CalendarEntry getCalendarEntry() {
        return calendarEntry;
    }

    public synchronized UUID getParentWorkflowId() {
        return parentWorkflowId;
    }

    public synchronized void setParentWorkflowId(UUID parentWorkflowId) {
        this.parentWorkflowId = parentWorkflowId;
    }
}
