package com.torrotix.ds.subsys.report.domain.deployment_count;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ReportingApplicationProcessRequest;
import com.torrotix.ds.subsys.report.domain.AbstractReport;
import com.torrotix.ds.subsys.report.domain.DateRangeHelper;
import com.torrotix.ds.subsys.report.domain.ReportResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Aggregates deployments (count or duration) over a specified period of time,
 * split into time buckets of a specified size.
 */
public abstract class DeploymentAggregationReport extends AbstractReport {
    private static final long serialVersionUID = -8691328200237809168L;
    private static final Logger log = Logger.getLogger(DeploymentAggregationReport.class);
    
    /***************************************************************************
     * Enums
     **************************************************************************/
    public enum DeploymentCountTimeUnit {
        /**
         * Each unit maps to one Calendar field in getCalendarFieldForTimeUnitInput. Every date
         * helper switches on that field and throws IllegalArgumentException for any other, so a
         * new unit needs a case in each of them.
         */
        TIME_UNIT_DAY,
        TIME_UNIT_WEEK,
        TIME_UNIT_MONTH;
    }
    
    /**
     * Only COUNT asks the query for unstarted deployments and keeps executing ones. The duration
     * types see only requests that are no longer EXECUTING.
     */
    public enum DeploymentAggregationType {
        COUNT,
        DURATION_AVERAGE,
        DURATION_SUM;
    }
    
    /**
     * BOTH falls to the default branch of the status filter and keeps every request that passes
     * the executing check.
     */
    public enum DeploymentStatusCriteria {
        SUCCESS,
        FAILURE,
        BOTH;
    }
    
    /***************************************************************************
     * Final Fields
     **************************************************************************/
    public static final String DEPLOYMENT_COUNT_REPORT_TYPE = "deploymentCount";
    /**
     * Keys into the report's property map. Values are strings: enum names for time unit, status
     * criteria and date range, and epoch milliseconds for the start and end dates.
     */
    public static final String APPLICATION = "application";
    public static final String AGGREGATE_TYPE = "aggregation";
    public static final String TIME_UNIT = "time_unit";
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    public static final String DATE_RANGE = "dateRange";
    public static final String STATUS_CRITERIA = "statusCriteria";
    
    /***************************************************************************
     * Constructors
     **************************************************************************/
    public DeploymentAggregationReport(String name, String description, String owner,
            boolean shared, Map<String, String> props,
            List<String> hiddenColumns) {
        super(name, description, owner, shared, props, hiddenColumns);
    }
    
    public DeploymentAggregationReport(UUID id, String name, String description, String owner,
            Date createdDate, boolean shared, boolean system, Map<String, String> props,
            List<String> hiddenColumns, boolean isRestore) {
        super(id, name, description, owner, createdDate, shared, system, props, hiddenColumns,
                isRestore);
    }

    /***************************************************************************
     * Getters and Setters
     **************************************************************************/
    public List<UUID> getApplicationIds() {
        // Brackets and double quotes are stripped from the stored value, and the rest is split on
        // commas. Blank entries are skipped, and a malformed ID makes UUID.fromString throw
        // IllegalArgumentException.
        List<UUID> result = new ArrayList<UUID>();
        String applicationIdsString = getProperty(APPLICATION);
        applicationIdsString = StringUtils.remove(applicationIdsString, "]");
        applicationIdsString = StringUtils.remove(applicationIdsString, "[");
        applicationIdsString = StringUtils.remove(applicationIdsString, "\"");
        // A missing property stays null through StringUtils.remove and means all active
        // applications. A value that is present but holds no IDs gives an empty list instead.
        if (applicationIdsString != null) {
            for (String applicationIdString 
                    : applicationIdsString.split(",")) {
                String trimmedID = StringUtils.trimToNull(applicationIdString);
                if (trimmedID != null) {
                    result.add(UUID.fromString(trimmedID));
                }
            }            
        }
        else {
            List<Application> applications = getApplicationFactory()
                    .getAllActiveApplications();
            for (Application app : applications) {
                result.add(app.getId());
            }
        }
        
        return result;
    }
    
    public DeploymentCountTimeUnit getTimeUnit() {
        // Month is the default when no time unit is stored. An unknown stored name makes valueOf
        // throw IllegalArgumentException.
        DeploymentCountTimeUnit timeUnit = DeploymentCountTimeUnit.TIME_UNIT_MONTH;
        String timeUnitString = getProperty(TIME_UNIT);
        if (!StringUtil.isEmpty(timeUnitString)) {
            timeUnit = DeploymentCountTimeUnit.valueOf(timeUnitString);
        }
        
        return timeUnit;
    }

    public void setTimeUnit(DeploymentCountTimeUnit timeUnit) {
        setProperty(TIME_UNIT, timeUnit.toString());
    }
    
    public DeploymentStatusCriteria getStatusCriteria() {
        // The subclass supplies the default. An unknown stored name makes valueOf throw
        // IllegalArgumentException.
        DeploymentStatusCriteria statusCriteria = getDefaultStatusCriteria();
        String statusCriteriaString = getProperty(STATUS_CRITERIA);
        if (!StringUtil.isEmpty(statusCriteriaString)) {
            statusCriteria = DeploymentStatusCriteria
                    .valueOf(statusCriteriaString);
        }
        
        return statusCriteria;
    }
    
    public void setStatusCriteria(DeploymentStatusCriteria statusCriteria) {
        // A null criteria stores the subclass default, so this setter never clears the property.
        setProperty(STATUS_CRITERIA, statusCriteria == null ? getDefaultStatusCriteria()
                .toString() : statusCriteria.toString());
    }

    public void setStartDate(Long date) {
        // Stored as epoch milliseconds. The date must not be null, since toString is called on it.
        setProperty(START_DATE, date.toString());
    }

    public void setEndDate(Long date) {
        setProperty(END_DATE, date.toString());
    }

    public Long getEndDate() {
        Long result = null;
        // Only the custom range reads the stored dates, and it returns null when none is stored.
        // Every other range is computed by DateRangeHelper and ignores START_DATE and END_DATE.
        if (DateRangeHelper.DateRange.custom.equals(getDateRange())) {
            if (getProperty(END_DATE) != null) {
                result = Long.valueOf(getProperty(END_DATE));
            }
        }
        else if (getDateRange() != null) {
            result = DateRangeHelper.getEndDateForDateRange(getDateRange());
        }
        
        return result;
    }

    public Long getStartDate() {
        Long result = null;
        // Same rule as getEndDate: the stored value is used only for the custom range.
        if (DateRangeHelper.DateRange.custom.equals(getDateRange())) {
            if (getProperty(START_DATE) != null) {
                result = Long.valueOf(getProperty(START_DATE));
            }
        }
        else if (getDateRange() != null) {
            result = DateRangeHelper.getStartDateForDateRange(getDateRange());
        }
        
        return result;
    }

    public DateRangeHelper.DateRange getDateRange() {
        DateRangeHelper.DateRange result = null;
        if (getProperty(DATE_RANGE) != null) {
            // Returns null when no range is stored. An unknown stored name makes valueOf throw
            // IllegalArgumentException.
            result = DateRangeHelper.DateRange.valueOf(getProperty(DATE_RANGE));
        }
        
        return result;
    }   
    
    /***************************************************************************
     * Run
     **************************************************************************/
    @Override
    public ReportResults run() {
        List<UUID> applicationIds = getApplicationIds();
        DeploymentAggregationType type = getAggregationType();
        DeploymentCountTimeUnit timeUnit = getTimeUnit();
        int calendarField = getCalendarFieldForTimeUnitInput(timeUnit);
        
        // Unstarted deployments are only counted, they have no duration
        boolean getUnstartedDeployments = false;
        if (DeploymentAggregationType.COUNT.equals(type)) {
            getUnstartedDeployments = true;
        }
        
        String plugin = getProperty("plugin");
        List<ReportingApplicationProcessRequest> requests;
        long queryStart = System.currentTimeMillis();
        // A non-empty plugin property narrows the query to that plugin. Otherwise null is passed,
        // so no plugin filter applies.
        if (!StringUtils.isEmpty(plugin)) {
            requests = getDeployRuntimeFactory().getReportingApplicationProcessRequests(applicationIds,
                    null, null, plugin,
                    getStartDate(), getEndDate(), getUnstartedDeployments);
        }
        else {
            requests = getDeployRuntimeFactory().getReportingApplicationProcessRequests(applicationIds,
                    null, null, null,
                    getStartDate(), getEndDate(), getUnstartedDeployments);
        }
        
        long queryEnd = System.currentTimeMillis();
        long queryDuration = queryEnd - queryStart;
        
        log.debug("Queried " + requests.size() + " in " + queryDuration + " ms.");
        
        // Loop through and create EnvironmentDeployments
        EnvironmentDeploymentsMap deploymentMap = new EnvironmentDeploymentsMap();
        long envStart = System.currentTimeMillis();        
        for (ReportingApplicationProcessRequest request : requests) {
            deploymentMap.add(request);
        }
        long envEnd = System.currentTimeMillis();
        long envDuration = envEnd - envStart;
        
        log.debug("Env setup in " + envDuration + " ms.");

        long bucketInitStart = System.currentTimeMillis();
        // The number of buckets is determined by the date range selected.
        // If there is no start and end date, this defaults to 10 buckets,
        // eg. 10 months, 10 weeks, etc.
        int numberOfBuckets = 10;
        if (getStartDate() != null && getEndDate() != null) {
            // Both dates are needed to size the range. If either one is missing, the default of 10
            // is kept.
            numberOfBuckets = DeploymentCountReportBucket.getNumberOfBuckets(
                    getStartDate(), getEndDate(), calendarField);
        }
        
        // Convert the date and the number of buckets into the start and end of
        // the latest bucket.
        long latestBucketStart = getStartForCalendarUnitAndStartEndDatesAndBuckets(calendarField,
                getEndDate(), getStartDate(), numberOfBuckets);
        // Whenever an end date exists, the latest bucket is anchored on it, and the start date
        // only affects the bucket count. Example: months with an end date of 17 May give a latest
        // bucket from 1 May 00:00 to 31 May 23:59:59.999.
        long latestBucketEnd = getEndForCalendarUnitAndStartEndDatesAndBuckets(calendarField,
                getEndDate(), getStartDate(), numberOfBuckets);
        

        // This list only supplies the column names. Each environment gets a fresh list below, so
        // counts never carry from one row to the next.
        DeploymentCountReportBucketList envBucketList = DeploymentCountReportBucket
                .createBuckets(latestBucketStart, latestBucketEnd, calendarField, numberOfBuckets);
        List<String> bucketColumnNames = envBucketList.getBucketNames();
        
        // Application and Environment go ahead of the bucket names so the header matches the row
        // layout built below.
        bucketColumnNames.add(0, TranslateUtil.getInstance().getValue("Application")); //$NON-NLS-1$
        bucketColumnNames.add(1, TranslateUtil.getInstance().getValue("Environment")); //$NON-NLS-1$
        ReportResults results = new ReportResults(bucketColumnNames);
        
        long bucketInitEnd = System.currentTimeMillis();
        long bucketInitDuration = bucketInitEnd - bucketInitStart;
        
        log.debug("Bucket setup in " + bucketInitDuration + " ms.");

        // Each EnvironmentDeployments entry becomes one result row: application name, environment
        // name, then one value per bucket, oldest first.
        for (EnvironmentDeployments envDeployments : deploymentMap.getEnvironmentDeployments()) {
            
            // Fresh buckets for each environment, based on the resolution specified
            // by the time unit passed into the report.
            envBucketList = DeploymentCountReportBucket.createBuckets(latestBucketStart,
                    latestBucketEnd, calendarField, numberOfBuckets);
            
            // The earliest bucket will have the earliest start date.  This will be used to
            // filter on requests that should be in this bucket list.
            long earliestBucketStart = envBucketList.getEarliestBucketStart();
            List<ReportingApplicationProcessRequest> envDeploymentRequests = envDeployments.getRequests();
            
            long processRequestsStart = System.currentTimeMillis();
            for (ReportingApplicationProcessRequest envDeploymentRequest : envDeploymentRequests) {
                // A request that has not started is bucketed by its scheduled time.
                Long time = envDeploymentRequest.startedTime;
                if (time == null) {
                    time = envDeploymentRequest.scheduledTime;
                }
    
                // Only the lower bound is checked here. Requests before the earliest bucket are
                // dropped.
                if ((time >= earliestBucketStart)
                        && (includeApplicationProcessRequest(envDeploymentRequest))) {
                    long duration = envDeploymentRequest.getDurationInMillis();

                    // Add to the appropriate bucket in this list
                    envBucketList.addToBucket(time, duration);
                }
            }
            long processRequestsEnd = System.currentTimeMillis();
            
            log.debug("Processed environment requests in " + 
                    (processRequestsEnd - processRequestsStart) + " ms.");
            
            // Two leading cells plus one per bucket. This relies on createBuckets returning
            // exactly numberOfBuckets buckets.
            Object[] rowValues = new Object[numberOfBuckets + 2];
            int rowIndex = 0;
            rowValues[rowIndex++] = envDeployments.getApplicationName();
            rowValues[rowIndex++] = envDeployments.getEnvironmentName();
            
            for (DeploymentCountReportBucket bucket : envBucketList.getBuckets()) {
                // put the value into an array of objects.
                rowValues[rowIndex++] = getRowValueForBucket(bucket, type);
            }
            
            // Add it to this row of the table.
            results.addRow(rowValues);
        }
        
        return results;
    }
    
    /***************************************************************************
     * Date helpers
     **************************************************************************/
    protected int getCalendarFieldForTimeUnitInput(DeploymentCountTimeUnit timeUnit) {
        int calendarField;
        // Picks the Calendar field used for all bucket arithmetic and naming.
        switch (timeUnit) {
            case TIME_UNIT_DAY:
                calendarField = Calendar.DAY_OF_YEAR;
                break;
            case TIME_UNIT_WEEK:
                calendarField = Calendar.WEEK_OF_YEAR;
                break;
            case TIME_UNIT_MONTH:
                calendarField = Calendar.MONTH;
                break;
            default:
                throw new IllegalArgumentException(timeUnit + " is not a recognized time unit "
                        + "supported by this report.");
        }
        
        return calendarField;
    }
    
    protected String getRowValueForBucket(DeploymentCountReportBucket bucket,
            DeploymentAggregationType type) {
        switch (type) {
            // Values are returned as strings. The average is a double, so 6000 ms over 4
            // deployments gives "1500.0", and an empty bucket gives "0.0".
            case COUNT:
                return String.valueOf(bucket.getCount());
            case DURATION_AVERAGE:
                return String.valueOf(bucket.getAverageDuration());
            case DURATION_SUM:
                return String.valueOf(bucket.getDuration());
            default:
                throw new IllegalArgumentException("Unrecognized aggregation type: " + type);
        }
    }
    
    protected long getStartForCalendarUnitAndStartEndDatesAndBuckets(int calendarUnit,
            Long endDate, Long startDate, Integer buckets) {
        // With an end date, the latest bucket is the unit containing that date. With only a start
        // date, it is the unit that many buckets after the start. With neither, it is the current
        // unit.
        long result;
        // If a start date and end date are not provided, 
        // Use the specified time unit to create a start date for the bucketList
        if (endDate == null && startDate == null) {
            result = getStartForCalendarUnit(calendarUnit);
        }
        else if (endDate == null) {
            result = getStartForCalendarUnitAndStartDate(calendarUnit, startDate, buckets);
        }
        else if (startDate == null) {
            result = getStartForCalendarUnitAndEndDate(calendarUnit, endDate);
        }
        else {
            // both dates are non-null
            result = getStartForCalendarUnitAndEndDate(calendarUnit, endDate);
            
        }
        
        return result;
    }
    
    protected long getStartForCalendarUnit(int calendarUnit) {
        
        // Start of the current day, week or month at local midnight, using the default time zone
        // and locale.
        Calendar calendar = Calendar.getInstance();
        if (Calendar.DAY_OF_YEAR == calendarUnit) {
            // The day of year is already set to today, so nothing else is needed.
        }
        else if (Calendar.WEEK_OF_YEAR == calendarUnit) {
            // This week's date should be the start of the first day of the week, as
            // dictated by the current locale.
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        }
        else if (Calendar.MONTH == calendarUnit) {
            // Get the first day of this month and replace the date.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        }
        else {
            throw new IllegalArgumentException(calendarUnit + " is not a recognized calendar unit "
                    + "supported by this report.");
        }
        
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);

        return calendar.getTimeInMillis();
    }
    
    protected long getStartForCalendarUnitAndStartDate(int calendarUnit, Long startDate,
            Integer buckets) {
        // Get values for current date and date selected
        Calendar cal = Calendar.getInstance();
        // cal starts at the current time. Only the year and the unit field are taken from
        // startDate, and the rest of the date is then reset to the start of that unit.
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(startDate);
        
        // Set the year to the year of the start date, so that the day, week or
        // month is set within the right year.
        cal.set(Calendar.YEAR, startCal.get(Calendar.YEAR));
        
        // start: - calculate start date based on calendar field, the date fed in, and
        //          the number of buckets.
        if (Calendar.DAY_OF_YEAR == calendarUnit) {
            // Calendar is lenient, so a day past the end of the year rolls over. Day 360 plus 10
            // in a 365-day year becomes day 5 of the next year.
            cal.set(Calendar.DAY_OF_YEAR, startCal.get(Calendar.DAY_OF_YEAR) + buckets);
        }
        else if (Calendar.WEEK_OF_YEAR == calendarUnit) {
            cal.set(Calendar.WEEK_OF_YEAR, startCal.get(Calendar.WEEK_OF_YEAR) + buckets);
            
            // This week's date should be the start of the first day of the week, as
            // dictated by the current locale.
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        
        }
        else if (Calendar.MONTH == calendarUnit) {
            cal.set(Calendar.MONTH, startCal.get(Calendar.MONTH) + buckets);
            // Get the first day of this month and replace the date.
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMinimum(Calendar.DAY_OF_MONTH));
        }
        else {
            throw new IllegalArgumentException(calendarUnit + " is not a recognized calendar unit "
                    + "supported by this report.");
        }
        
        // Forces the date fields set above to be resolved before the time-of-day fields are
        // overwritten.
        cal.getTimeInMillis();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        
        return cal.getTimeInMillis();
    }
    
    protected long getStartForCalendarUnitAndEndDate(int calendarUnit, Long endDate) {
        // Zero buckets gives the start of the unit containing endDate. With months, an end date of
        // 17 May yields 1 May 00:00:00.000.
        return getStartForCalendarUnitAndStartDate(calendarUnit, endDate, 0);
    }
    
    protected long getEndForCalendarUnitAndStartEndDatesAndBuckets(int calendarUnit,
            Long endDate, Long startDate, Integer buckets) {
        // Same cases as the start calculation, but each yields the last millisecond of the
        // matching unit.
        long result;
        // If a start date and end date are not provided, 
        // Use the specified time unit to create an end date for the bucketList
        if (endDate == null && startDate == null) {
            result = getEndForCalendarUnit(calendarUnit);
        }
        else if (endDate == null) {
            result = getEndForCalendarUnitAndStartDate(calendarUnit, startDate, buckets);
        }
        else if (startDate == null) {
            result = getEndForCalendarUnitAndEndDate(calendarUnit, endDate);
        }
        else {
            // both dates are non-null
            result = getEndForCalendarUnitAndEndDate(calendarUnit, endDate);
            
        }
        
        return result;
    }   
    
    protected long getEndForCalendarUnit(int calendarUnit) {
        
        // End of the current day, week or month at 23:59:59.999 local time.
        Calendar calendar = Calendar.getInstance();
        if (Calendar.DAY_OF_YEAR == calendarUnit) {
            // The day of year is already today, so nothing else is needed.
        }
        else if (Calendar.WEEK_OF_YEAR == calendarUnit) {
            // This week's date should be the last day of the week, for this week
            calendar.set(Calendar.DAY_OF_WEEK, calendar.getActualMaximum(Calendar.DAY_OF_WEEK));
        }
        else if (Calendar.MONTH == calendarUnit) {
            // Get the last day of this month and replace the date.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        else {
            throw new IllegalArgumentException(calendarUnit + " is not a recognized calendar unit "
                    + "supported by this report.");
        }
        calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
        calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
        calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
        calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
        
        return calendar.getTimeInMillis();
    }
    
    
    protected long getEndForCalendarUnitAndStartDate(int calendarUnit, Long startDate, Integer buckets) {
        // Get values for current date and date selected
        Calendar cal = Calendar.getInstance();
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(startDate);
        
        // end: - calculate end date based on calendar field, the date fed in, and
        //      the number of buckets.
        // get the last millisecond of the last day of a week or month
        if (Calendar.DAY_OF_YEAR == calendarUnit) {
            // Unlike the start calculation, the year is applied after the unit is set, taken from
            // startCal advanced by the bucket count.
            cal.set(Calendar.DAY_OF_YEAR, startCal.get(Calendar.DAY_OF_YEAR) + buckets);
        }
        else if (Calendar.WEEK_OF_YEAR == calendarUnit) {
            cal.set(Calendar.WEEK_OF_YEAR, startCal.get(Calendar.WEEK_OF_YEAR) + buckets);
            
            // This week's date should be the last day of the week.
            cal.set(Calendar.DAY_OF_WEEK, cal.getActualMaximum(Calendar.DAY_OF_WEEK));
            
        }
        else if (Calendar.MONTH == calendarUnit) {
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.MONTH, startCal.get(Calendar.MONTH) + buckets);
            // Get the last day of this month and replace the date.
            cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        }
        else {
            throw new IllegalArgumentException(calendarUnit + " is not a recognized calendar unit "
                    + "supported by this report.");
        }

        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));
        cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
        cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));

        // Sometimes the end of the end week is in a different year, so add the specified
        // number of buckets to the start date and that year will be the year of the
        // end date.
        startCal.add(calendarUnit, buckets);
        cal.set(Calendar.YEAR, startCal.get(Calendar.YEAR));
        
        return cal.getTimeInMillis();
    }
    
    protected long getEndForCalendarUnitAndEndDate(int calendarUnit, Long endDate) {
        // Zero buckets gives the last millisecond of the unit containing endDate, for example 31
        // May 23:59:59.999 for an end date in May.
        return getEndForCalendarUnitAndStartDate(calendarUnit, endDate, 0);
    }
    
    protected boolean includeApplicationProcessRequest(ReportingApplicationProcessRequest request) {
        // Subclasses can override this to add filters. The base rule filters on status only.
        return includeApplicationProcessRequestByStatus(request);
    }
    
    protected boolean includeApplicationProcessRequestByStatus(
            ReportingApplicationProcessRequest request) {
        
        boolean includeApplicationProcess = false;
        // Executing requests are included only in COUNT reports. Duration reports skip them.
        if (request.status != ExecutionStatus.EXECUTING
                || getAggregationType() == DeploymentAggregationType.COUNT) {
            switch (getStatusCriteria()) {
                case SUCCESS:
                    includeApplicationProcess = request.isSuccess();
                break;
                
                case FAILURE:
                    includeApplicationProcess = request.isFailed();
                    
                    // if this has not started yet and the scheduled start is in the past,
                    // it is counted as failed
                    if(request.startedTime == null 
                            && request.scheduledTime < System.currentTimeMillis()) {
                        includeApplicationProcess = true;
                    }
                break;
                
                default:
                    // BOTH keeps every request that passed the executing check.
                    includeApplicationProcess = true;
                break;
            }
        }
        
        return includeApplicationProcess;
    }
        
    /**
     * Fixed per subclass. It decides the row values, whether unstarted requests are queried, and
     * whether executing ones are kept.
     */
    protected abstract DeploymentAggregationType getAggregationType();
    
    /**
     * Status criteria used when none is set on the report.
     * 
     * @return the default DeploymentStatusCriteria
     */
    protected abstract DeploymentStatusCriteria getDefaultStatusCriteria();
    
    // Helpers for running the report
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        // The factory is looked up on every call, never cached in the report.
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }
}
