/*
 * Computes millisecond timestamps for the first and last instant of calendar periods (week, month,
 * quarter or year, current or prior) measured from the current time. The public methods create a
 * Calendar with the default time zone and locale and hand it to package-level overloads, and the
 * end overload can also take an explicit reference date. Each computation resets the calendar to
 * the reference moment, moves its date fields to the period boundary, then sets the hour, minute,
 * second and millisecond fields to their minimum or maximum.
 */
package com.torrotix.ds.subsys.report.domain;

import java.util.Calendar;
import java.util.Date;

public class DateRangeHelper {

    public static enum DateRange {

        priorWeek,
        currentWeek,

        priorMonth,
        currentMonth,

        currentQuarter,
        priorQuarter,

        priorYear,
        currentYear,

        /**
         * No branch below matches custom, so for it both methods return the start or end of the
         * current day.
         */
        custom;
    }

    /**
     * The default Calendar's locale decides the first day of the week, so week ranges differ
     * between locales.
     */
    public static Long getStartDateForDateRange(DateRange dateRange) {
        Calendar cal = Calendar.getInstance();

        return getStartDateForDateRange(dateRange, cal);
    }

    /**
     * The passed calendar is mutated and its time is replaced by now, so only its zone, locale and
     * week settings affect the result. A null dateRange fails with a NullPointerException at the
     * first equals call.
     */
    static Long getStartDateForDateRange(DateRange dateRange, Calendar cal) {
        cal.setTime(new Date());

        if (dateRange.equals(DateRange.currentMonth)) {
            cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
        }
        else if (dateRange.equals(DateRange.currentWeek)) {
            // Moves back to the locale's first day of the current week, for example Sunday in a
            // Sunday-first locale.
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        }
        else if (dateRange.equals(DateRange.currentYear)) {
            cal.set(Calendar.DAY_OF_YEAR, cal.getActualMinimum(Calendar.DAY_OF_YEAR));
        }
        else if (dateRange.equals(DateRange.currentQuarter)) {
            // MONTH is zero-based, so the quarters are months 0-2, 3-5, 6-8 and 9-11. For example,
            // a current month of May (4) takes the second branch and the start becomes April 1.
            int curMonth = cal.get(Calendar.MONTH);
            if (curMonth == Calendar.JANUARY || 
                    curMonth == Calendar.FEBRUARY || 
                    curMonth == Calendar.MARCH) {
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
            }
            else if (curMonth == Calendar.APRIL || 
                    curMonth == Calendar.MAY || 
                    curMonth == Calendar.JUNE) {
                cal.set(Calendar.MONTH, Calendar.APRIL);
                cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
            }
            else if (curMonth == Calendar.JULY || 
                    curMonth == Calendar.AUGUST || 
                    curMonth == Calendar.SEPTEMBER) {
                cal.set(Calendar.MONTH, Calendar.JULY);
                cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
            }
            else {
                cal.set(Calendar.MONTH, Calendar.OCTOBER);
                cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
            }
        }

        else if (dateRange.equals(DateRange.priorMonth)) {
            // Calendar.add clamps the day, so March 31 becomes the last day of February before the
            // day is set to 1.
            cal.add(Calendar.MONTH, -1);
            cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
        }
        else if (dateRange.equals(DateRange.priorWeek)) {
            cal.add(Calendar.WEEK_OF_YEAR, -1);
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        }
        else if (dateRange.equals(DateRange.priorYear)) {
            cal.add(Calendar.YEAR, -1);
            cal.set(Calendar.DAY_OF_YEAR, cal.getActualMinimum(Calendar.DAY_OF_YEAR));
        }
        else if (dateRange.equals(DateRange.priorQuarter)) {
            int curMonth = cal.get(Calendar.MONTH);
            if (curMonth == Calendar.JANUARY || 
                    curMonth == Calendar.FEBRUARY || 
                    curMonth == Calendar.MARCH) {
                // In the first quarter the prior quarter is October to December of the previous
                // year, so the year is stepped back as well.
                cal.add(Calendar.YEAR, -1);
                cal.set(Calendar.MONTH, Calendar.OCTOBER);
                cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
            }
            else if (curMonth == Calendar.APRIL || 
                    curMonth == Calendar.MAY || 
                    curMonth == Calendar.JUNE) {
                cal.set(Calendar.MONTH, Calendar.JANUARY);
                cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
            }
            else if (curMonth == Calendar.JULY || 
                    curMonth == Calendar.AUGUST || 
                    curMonth == Calendar.SEPTEMBER) {
                cal.set(Calendar.MONTH, Calendar.APRIL);
                cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
            }
            else {
                cal.set(Calendar.MONTH, Calendar.JULY);
                cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
            }
        }

        // Truncates to the first millisecond of the chosen day. For example, currentMonth
        // evaluated on 15 May gives 1 May 00:00:00.000 in the calendar's time zone.
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMinimum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MILLISECOND, cal.getActualMinimum(Calendar.MILLISECOND));
        cal.set(Calendar.MINUTE, cal.getActualMinimum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMinimum(Calendar.SECOND));

        return cal.getTimeInMillis();
    }

    public static Long getEndDateForDateRange(DateRange dateRange) {
        Calendar cal = Calendar.getInstance();

        return getEndDateForDateRange(dateRange, cal);
    }


    /**
     * Uses the current moment as the reference date.
     */
    static Long getEndDateForDateRange(DateRange dateRange, Calendar cal) {
        return getEndDateForDateRange(dateRange, cal, new Date());
    }

    /**
     * The date parameter fixes the reference moment so a caller can compute ranges for any day.
     * Like the start method, it overwrites and returns from the caller's calendar.
     */
    static Long getEndDateForDateRange(DateRange dateRange, Calendar cal, Date date) {
        
        cal.setTime(date);

        if (dateRange.equals(DateRange.currentMonth)) {
            cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
        }
        else if (dateRange.equals(DateRange.currentWeek)) {
            // In a locale whose week starts on Sunday (1), this gives Saturday (7), the last day
            // of that week.
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() + 6);
        }
        else if (dateRange.equals(DateRange.currentYear)) {
            // getActualMaximum(MONTH) is December (11), and the date is then set to that month's
            // last day, 31.
            cal.set(Calendar.MONTH, cal.getActualMaximum(Calendar.MONTH));
            cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
        }
        else if (dateRange.equals(DateRange.currentQuarter)) {
            int curMonth = cal.get(Calendar.MONTH);
            // The day is reset to 1 before the month changes so that a day such as 31 cannot
            // overflow a 30-day target month. For example, 31 May moved to June would otherwise
            // roll into July.
            cal.set(Calendar.DATE, 1);
            if (curMonth == Calendar.JANUARY || 
                    curMonth == Calendar.FEBRUARY || 
                    curMonth == Calendar.MARCH) {
                cal.set(Calendar.MONTH, Calendar.MARCH);
            }
            else if (curMonth == Calendar.APRIL || 
                    curMonth == Calendar.MAY || 
                    curMonth == Calendar.JUNE) {
                cal.set(Calendar.MONTH, Calendar.JUNE);
            }
            else if (curMonth == Calendar.JULY || 
                    curMonth == Calendar.AUGUST || 
                    curMonth == Calendar.SEPTEMBER) {
                cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
            }
            else {
                cal.set(Calendar.MONTH, Calendar.DECEMBER);
            }
            // Runs after the month has been set, so it yields March 31, June 30, September 30 or
            // December 31.
            cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
        }

        else if (dateRange.equals(DateRange.priorMonth)) {
            // The add clamps the day as in the start method, then the date moves to that month's
            // last day, for example 28 or 29 for February.
            cal.add(Calendar.MONTH, -1);
            cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
        }
        else if (dateRange.equals(DateRange.priorWeek)) {
            cal.add(Calendar.WEEK_OF_YEAR, -1);
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek() + 6);
        }
        else if (dateRange.equals(DateRange.priorYear)) {
            // The maximum DAY_OF_YEAR is 365 or 366, depending on the prior year, so the result is
            // always December 31.
            cal.add(Calendar.YEAR, -1);
            cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
        }
        else if (dateRange.equals(DateRange.priorQuarter)) {
            int curMonth = cal.get(Calendar.MONTH);
            // As in currentQuarter, day 1 prevents overflow when the month is changed below.
            cal.set(Calendar.DATE, 1);
            if (curMonth == Calendar.JANUARY || 
                    curMonth == Calendar.FEBRUARY || 
                    curMonth == Calendar.MARCH) {
                // For a current first quarter, the prior quarter ends on December 31 of the
                // previous year, which is that year's last day of the year.
                cal.add(Calendar.YEAR, -1);
                cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
            }
            else if (curMonth == Calendar.APRIL || 
                    curMonth == Calendar.MAY || 
                    curMonth == Calendar.JUNE) {
                cal.set(Calendar.MONTH, Calendar.MARCH);
                cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
            }
            else if (curMonth == Calendar.JULY || 
                    curMonth == Calendar.AUGUST || 
                    curMonth == Calendar.SEPTEMBER) {
                cal.set(Calendar.MONTH, Calendar.JUNE);
                cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
            }
            else {
                cal.set(Calendar.MONTH, Calendar.SEPTEMBER);
                cal.set(Calendar.DATE, cal.getActualMaximum(Calendar.DATE));
            }
        }

        // Pushes the time to 23:59:59.999 so the end bound includes the whole final day.
        cal.set(Calendar.HOUR_OF_DAY, cal.getActualMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getActualMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getActualMaximum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getActualMaximum(Calendar.MILLISECOND));

        return cal.getTimeInMillis(); 
    }
}
