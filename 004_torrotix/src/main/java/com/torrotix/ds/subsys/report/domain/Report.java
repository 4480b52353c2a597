package com.torrotix.ds.subsys.report.domain;

import com.torrotix.air.vc.Persistent;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A persisted report definition. ReportFactory finds reports by name, owner and the shared or
 * system flags. Properties hold the report's settings as string pairs. ReportResults matches
 * hidden column names against lower-cased column names, so only lower-case entries hide anything.
 * run() works as whichever user UserLookup currently holds, so ReportScheduledEvent switches to
 * the owner before calling it.
 */
public interface Report extends Persistent {
    
    /**
     * Get the identifier of this report.
     * 
     * @return the UUID.
     */
    public UUID getId();
    
    /**
     * Get the report type of this report.
     */
    String getType();

    /**
     * Get the name of this report.
     * 
     * @return the name of the report.
     */
    public String getName();

    /**
     * Set the name of this report.
     * 
     * @param the name of the report.
     */
    public void setName(String name);
    
    /**
     * Get the description of this report.
     * 
     * @return the description of the report.
     */
    public String getDescription();
    
    /**
     * Set the description of this report.
     * 
     * @param the description of the report.
     */
    public void setDescription(String description);

    /**
     * Get the owner of this report.
     * 
     * @return the owner of the report.
     */
    public String getOwner();
    
    /**
     * Set the owner of this report.
     * 
     * @param owner the user name of the owner of the report.
     */
    public void setOwner(String owner);
    
    /**
     * Get the created date of this report.
     * 
     * @return the created date of the report.
     */
    public Date getCreatedDate();
    
    /**
     * Set the created date of this report.
     * 
     * @param createdDate the created date of the report.
     */
    public void setCreatedDate(Date createdDate);
    
    /**
     * Get the shared flag of this report.
     * 
     * @return the shared flag.
     */
    public boolean isShared();
    
    /**
     * Get the system flag of this report.
     * 
     * @return the system flag.
     */
    public boolean isSystem();
    
    /**
     * Set the shared flag of this report.
     * 
     * @param shared the shared flag.
     */
    public void setShared(boolean shared);
    
    /**
     * Get a specific property of this report.
     * 
     * @param propertyName the name of the property.
     * 
     * @return the value of the property.
     */
    public String getProperty(String propertyName);
    
    /**
     * Set a property for this report giving it the provided property name and value.
     * 
     * @param propertyName the name of the property.
     * @param value the value of the property.
     */
    public void setProperty(String propertyName, String value);
     /**
     * Set properties for this report giving it the provided property name and value.
     * 
     * @param properties - the proeprties of the report.
     */
    public void setProperties(Map<String, String> properties);
    
    /**
     * Remove a specific property of this report.
     * 
     * @param property the name of the property.
     */
    public void removeProperty(String property);
    
    /**
     * Get the copy of all the property names in this report.
     * 
     * @return the list of property names.
     */
    public List<String> getPropertyNames();
    
    /**
     * Add a column name to the hidden columns list of this report
     * 
     * @param column the column name
     */
    public void addHiddenColumn(String column);
    
    /**
     * Set the hidden columns for this report
     * 
     * @param hiddenColumns the list of column names of hidden columns
     */
    public void setHiddenColumns(List<String> hiddenColumns);
    
    /**
     * Remove a specific hidden column of this report.
     * 
     * @param column the name of the column.
     */
    public void removeHiddenColumn(String column);
    
    /**
     * Get the copy of all the hidden columns in this report.
     * 
     * @return the list of hidden columns.
     */
    public List<String> getHiddenColumns();
    
    /**
     * Get the scheduled start date of this report if it's a scheduled report.
     * 
     * @return the start time of first report generation.
     */
    public long getScheduledStartDate();
    
    /**
     * Set the scheduled start date of this report if it's a scheduled report.
     * @param scheduledStartDate the time of when the report should first be ran.
     */
    public void setScheduledStartDate(long scheduledStartDate);
    
    /**
     * Get the recurrence pattern of this report if it's a scheduled report.
     * 
     * @return the recurrence pattern
     */
    public String getRecurrencePattern();
    
    /**
     * Set the recurrence pattern of this report if it's a scheduled report.
     * @param recurrencePattern is the frequency an which the report should be ran.
     */
    public void setRecurrencePattern(String recurrencePattern);

    /**
     * @return the id of the recurring entry that will generate this report results
     */
    public UUID getRecurringEntryId();
    
    /**
     * Counterpart of getRecurringEntryId: it links a scheduled report to the recurring entry that
     * generates its results.
     */
    public void setRecurringEntryId(UUID recurringEntryId);
    
    /**
     * Run this report for the current user and return the results.
     * 
     * @return the results of running this report for the current user.
     */
    public ReportResults run();
}
