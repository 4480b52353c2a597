package com.torrotix.ds.subsys.report.domain;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Looks up and persists Report definitions. Reports are found by name alone, by owner and name, or
 * among the shared, system and default sets. A name can match reports of several owners, so
 * getReportForOwnerAndName is the lookup that pins down one user's report.
 */
public interface ReportFactory {

    /**
     * Get all reports
     * 
     * @return List of all <Report>.
     */
    public List<Report> getAllReports();

    /**
     * Get all shared reports.
     * 
     * @return List of all shared <Report>.
     */
    public List<Report> getAllSharedReports();
    
    /**
     * Get all system reports.
     * 
     * @return List of all system <Report>.
     */
    public List<Report> getAllSystemReports();

    /**
     * Get a shared report for a given report name.
     * 
     * @param reportName the name of the report you are looking for.
     * 
     * @return the report.
     */
    public Report getSharedReportForName(String reportName);

    /**
     * Get a system report for a given report name.
     * 
     * @param reportName the name of the report you are looking for.
     * 
     * @return the report.
     */
    public Report getSystemReportForName(String reportName);
    
    /**
     * Get a system default report for a given report name.
     * 
     * @param reportName the name of the report to get the default report for
     * @return the report
     */
    public Report getDefaultReportForName(String reportName);

    /**
     * Get a report for a given report name.
     * 
     * @param reportName the name of the report you are looking for.
     * 
     * @return the report.
     */
    public Report getReportForName(String reportName);

    /**
     * Get a report for a given report name that is owned by a given user.
     * 
     * @param ownerName the name of the user that owns the report.
     * @param reportName the name of the report you are looking for.
     * 
     * @return the report
     */
    public Report getReportForOwnerAndName(String ownerName, String reportName);

    /**
     * Update a report if it exists, otherwise create a new one.
     * 
     * @param type the class name of the report type.
     * @param name the new name of the report.
     * @param description the description of the report.
     * @param shared the shared flag of the report.
     * @param propertyMap the property map for the new report.
     * @param hiddenColumns the list of column names of hidden columns
     * @return the new report.
     */
    public Report updateOrCreateReport(String type, String name, String description, boolean shared,
            Map<String, String> propertyMap, List<String> hiddenColumns) throws Exception;

    /**
     * Create a new report.
     * 
     * @param type the class name of the report type.
     * @param name the new name of the report.
     * @param description the description of the report.
     * @param shared the shared flag of the report.
     * @param propertyMap the property map for the new report.
     * @param hiddenColumns the list of column names of hidden columns
     * 
     * @return the new report.
     */
    public Report createReport(String type, String name, String description, boolean shared,
            Map<String, String> propertyMap, List<String> hiddenColumns) throws Exception;

    /**
     * Create a new persisted report with the following fields set.
     * 
     * @param id the unique identifier for this report.
     * @param type the class name of the report type.
     * @param name the name of the report.
     * @param description the description of the report.
     * @param owner the name of the report's owner; null (none stored) takes the current user.
     * @param createdDate the date the report was created.
     * @param shared true -> shared, false -> not shared.
     * @param system true -> system, false -> not system.
     * @param properties the properties of the report.
     * @param hiddenColumns the list of column names of hidden columns
     * @param scheduledStartDate the date to use as the start date of the scheduled report
     * 
     * @return the report.
     */
    public Report restoreReport(UUID id, String type, String name, String description, String owner, Date createdDate, boolean shared,
            boolean system, Map<String, String> properties, List<String> hiddenColumns, long scheduledStartDate, 
            String recurrencePattern, UUID recurringEntryId);
    
    /**
     * Keyed by report type, while getDefaultReportForName is keyed by report name.
     */
    public Report getDefaultReportForType(String type);
    
    /**
     * The base path that report locations are built under; getPath gives one report's location.
     */
    public String getVCBasePath();

    /**
     * Resolves a single report's location, which sits beneath getVCBasePath.
     */
    String getPath(Report report);
}
