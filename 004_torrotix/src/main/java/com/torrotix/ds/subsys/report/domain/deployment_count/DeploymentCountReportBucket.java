/*
 * Builds a run of adjoining date buckets that ends at a given latest bucket, and collects a count
 * and total duration in each. createBuckets steps backwards one calendar unit at a time from the
 * latest bucket, then reverses the list so the earliest comes first. getNumberOfBuckets turns a
 * date range into a bucket count, and getDateFormatForCalendarField labels each bucket from the
 * user's date pattern.
 */
package com.torrotix.ds.subsys.report.domain.deployment_count;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.security.UserPreferences;
import com.torrotix.ds.util.Validate;
import com.torrotix.security.SecurityUser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Bucket collecting the count and total duration of deployments
 * that fall within the date range passed into the constructor.
 */
class DeploymentCountReportBucket {
    private final String name;
    private final long startInclusive;  // inclusive
    private final long endExclusive;    // exclusive
    
    /**
     * Example for months with 3 buckets and a latest bucket of Mar 1 to the end of Mar 31: the
     * buckets are built as Mar, Feb 1 to Mar 1, and Jan 1 to Feb 1, then reversed to Jan, Feb,
     * Mar.
     */
    static DeploymentCountReportBucketList createBuckets(long latestBucketStart, 
            long latestBucketEnd, int calendarField, int numberOfBuckets) {
    
        DateFormat nameDateFormat = getDateFormatForCalendarField(calendarField);
        
        Calendar bucketStart = Calendar.getInstance();
        Calendar bucketEnd = Calendar.getInstance();
        bucketStart.setTimeInMillis(latestBucketStart);
        bucketEnd.setTimeInMillis(latestBucketEnd);
        
        DeploymentCountReportBucketList bucketList = new DeploymentCountReportBucketList();
        for (int index = 0; index < numberOfBuckets; index++) {
            String name = nameDateFormat.format(bucketStart.getTime());
            bucketList.addBucket(new DeploymentCountReportBucket(name,
                    bucketStart.getTimeInMillis(), bucketEnd.getTimeInMillis()));
            // The previous start becomes the next end, so the buckets adjoin with no gap and no
            // overlap.
            bucketEnd.setTimeInMillis(bucketStart.getTimeInMillis());
            bucketStart.add(calendarField, -1);
        }
            
        // Reversing gives earliest-first order, which matches the left-to-right columns after
        // Application and Environment.
        bucketList.reverseOrder();
        return bucketList;
    }
    
    static int getNumberOfBuckets(long startDate, long endDate, int calendarField) {
        int numBuckets = 0;
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        
        // An hour is added to each timestamp that falls in daylight time, which changes the
        // millisecond gap by one hour when only one end is in daylight time.
        long hour = (60 * 60 * 1000);
        if (startCal.getTimeZone().inDaylightTime(new Date(startDate))) {
            startDate += hour;
        }
        if (endCal.getTimeZone().inDaylightTime(new Date(endDate))) {
            endDate += hour;
        }
        startCal.setTimeInMillis(startDate);
        endCal.setTimeInMillis(endDate);
        
        // For calculating numerical difference between two dates
        if (Calendar.DAY_OF_YEAR == calendarField) {
            // Whole days between the dates, plus one. For Jan 1 00:00 to Jan 3 23:59, the gap is 2
            // full days, so the result is 3 buckets.
            numBuckets = (int) ((endCal.getTimeInMillis() - startCal.getTimeInMillis()) 
                    / (24 * 60 * 60 * 1000)) + 1;
        }
        else if (Calendar.WEEK_OF_YEAR == calendarField) {
            // Week difference plus 52 per year crossed. Week 50 of one year to week 2 of the next
            // gives 2 - 50 + 1 + 52 = 5.
            numBuckets = endCal.get(Calendar.WEEK_OF_YEAR)
                    - startCal.get(Calendar.WEEK_OF_YEAR) + 1;
            if (endCal.get(Calendar.YEAR) != startCal.get(Calendar.YEAR)) {
                numBuckets += 52 * (endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR));
            }
            // A late-December date can fall in week 1 of the next year. The end is stepped back
            // one week and +2 is used, so week 50 to such a date gives 52 - 50 + 2 = 4.
            if ((endCal.get(Calendar.WEEK_OF_YEAR) == 1) && (endCal.get(Calendar.MONTH) == 11)) {
                //Remove the possible extra week that we are off by.
                endCal.add(Calendar.WEEK_OF_YEAR, -1);
                numBuckets = endCal.get(Calendar.WEEK_OF_YEAR)
                        - startCal.get(Calendar.WEEK_OF_YEAR) + 2
                        + 52 * (endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR));
            }
            
        }
        else if (Calendar.MONTH == calendarField) {
            // November of one year to February of the next gives 1 - 10 + 1 + 12 = 4. An
            // unrecognized field leaves the result at 0.
            numBuckets = endCal.get(Calendar.MONTH) - startCal.get(Calendar.MONTH) + 1;
            if (endCal.get(Calendar.YEAR) != startCal.get(Calendar.YEAR)) {
                numBuckets += 12 * (endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR));
            }
        }
        
        return numBuckets;
        
    }

    static DateFormat getDateFormatForCalendarField(int calendarField) {
        Locale currentLocale = TranslateUtil.getInstance().getCurrentLocale();
        SecurityUser user = UserLookup.getUser();
        UserPreferences preferences = UserLookup.getPreferences(user);
        
        // The user's preferred pattern is used first; if there is none, the locale's medium date
        // pattern is used.
        String datePattern = preferences.getDatePattern();
    
        if (datePattern == null) {
            SimpleDateFormat dateFormatObject = (SimpleDateFormat) SimpleDateFormat.getDateInstance(
                SimpleDateFormat.MEDIUM, currentLocale);
            datePattern = dateFormatObject.toPattern();
        }

        DateFormat dateFormat;
        if (Calendar.DAY_OF_YEAR == calendarField) {
            dateFormat = new SimpleDateFormat(datePattern,currentLocale);
        }
        else if (Calendar.WEEK_OF_YEAR == calendarField) {
            // The week label wraps the day pattern in a translated template, while months use a
            // fixed month-and-year pattern.
            String weekString = TranslateUtil.getInstance().getValue(
                    "'Week of' %s",//$NON-NLS-1$
                    datePattern);
            dateFormat = new SimpleDateFormat(weekString, currentLocale);
        }
        else if (Calendar.MONTH == calendarField) {
            dateFormat = new SimpleDateFormat("MMM yyyy",currentLocale); //$NON-NLS-1$
        }
        else {
            throw new IllegalArgumentException(calendarField 
                    + " is a unrecognized value to get a date format.");
        }

        return dateFormat;
    }
    
    private int count = 0;
    private long duration = 0;
    
    DeploymentCountReportBucket(String name, long startInclusive, long endExclusive) {
        Validate.checkStringForControlCharacters(name);
        this.name = name;
        this.startInclusive = startInclusive;
        this.endExclusive = endExclusive;
    }
    
    String getName() {
        return name;
    }
    
    long getStartInclusive() {
        return startInclusive;
    }
    
    long getEndExclusive() {
        return endExclusive;
    }
    
    int getCount() {
        return count;
    }
    
    long getDuration() {
        return duration;
    }
    
    double getAverageDuration() {
        // An empty bucket reports 0 instead of dividing by zero. For example, a duration of 900
        // over 3 deployments gives 300.0.
        return getCount() == 0 ? 0 : (double) getDuration() / getCount();
    }
    
    boolean isInBucket(long timestamp) {
        // The range is half-open, so a timestamp equal to this end belongs to the next bucket,
        // whose start is the same instant.
        return startInclusive <= timestamp && endExclusive > timestamp; 
    }
    
    /**
     * The timestamp is not checked here, so the caller must pick the right bucket.
     */
    void addToBucket(long timestamp, long duration) {
        count++;
        this.duration += duration;
    }
}
