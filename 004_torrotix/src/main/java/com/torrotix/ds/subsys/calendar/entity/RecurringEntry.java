package com.torrotix.ds.subsys.calendar.entity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.subsys.calendar.CalendarException;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * Represents an item in a calendar that will re-occur in a repeatable manner.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region="deployServerCache")
@Entity
@Table(name = "cal_recurring_entry")
public class RecurringEntry extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 774397239265549384L;
    /**
     * The id.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();

    /**
     * This is the inverse side of the many-to-many. Changes made only to this list are not written
     * to the join table; Calendar.recurringEntries owns it.
     */
    @ManyToMany(mappedBy = "recurringEntries")
    private List<Calendar> calendars = new ArrayList<Calendar>();

    @NotNull
    @Column(name = "recurrence_pattern")
    @Length(min = 1, max = 255)
    private String recurrencePattern;

    /**
     * Epoch milliseconds. It is stored as a Long so it can be compared directly with
     * Date.getTime() values in queries.
     */
    @NotNull
    @Column(name = "scheduled_date")
    private Long scheduledDate;

    @Column(name = "name")
    @Length(max = 255)
    private String name;

    @NotNull
    @Lob
    @Column(name = "event_data", length = 10000000)
    private String eventData;

    /**
     * Private Constructor for Hibernate.
     */
    private RecurringEntry() {
        super();
    }

    /**
     * Creates a recurring entry.
     * @param name The name.
     * @param scheduledDate The first scheduled date.
     * @param eventData The event data. A string that will have meaning to the engine.
     * @param recurrencePattern The recurrence pattern.
     */
    protected RecurringEntry(String name, Date scheduledDate,
                    String eventData, String recurrencePattern) {
        super();

        Check.nonNull(eventData, "eventData");

        setName(name);
        // scheduledDate must not be null. Unlike setScheduledDate, the constructor accepts a time
        // in the past.
        this.scheduledDate = scheduledDate.getTime();
        this.eventData = eventData;
        this.recurrencePattern = recurrencePattern;
    }

    /**
     * @return the id
     */
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * @return A copy of the calendars of this entry.
     */
    public List<Calendar> getCalendars() {
        // A copy is returned, so callers can iterate it while calendars are being added or
        // removed.
        List<Calendar> result = new ArrayList<Calendar>();
        result.addAll(calendars);

        return result;
    }

    public void addCalendar(Calendar calendar) {
        // Duplicates are ignored. Calendar.equals decides what counts as the same calendar.
        if (!calendars.contains(calendar)) {
            calendars.add(calendar);
        }
    }

    public void removeCalendar(Calendar calendar) {
        calendars.remove(calendar);
    }

    /**
     * @return scheduledDate;
     */
    public Date getScheduledDate() {
        Date result = null; 
        if (scheduledDate != null) {
            result = new Date(scheduledDate);
        }
        return result;
    }

    /**
     * @param scheduledDate the scheduled date to set. Must not be in the past.
     */
    public void setScheduledDate(Long scheduledDate) {
        // A null argument throws a NullPointerException on unboxing. "Past" is measured against
        // the current clock at the time of the call.
        if (scheduledDate < System.currentTimeMillis()) {
            throw new TranslatableException(
                                  "Can't move events to before the current date.");
        }

        this.scheduledDate = scheduledDate;
    }

    /**
     * @return recurrencePattern
     */
    public String getRecurrencePattern() {
        return this.recurrencePattern;
    }

    /**
     * @param recurrencePattern 
     */
    public void setRecurrencePattern(String recurrencePattern) {
        this.recurrencePattern = recurrencePattern;
    }

    /**
     * @return name.
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name) {
        Validate.checkStringForControlCharacters(name);

        this.name = name;
    }

    /**
     * @return eventData.
     */
    public String getEventData() {
        return eventData;
    }

    /**
     * @param eventData The event data. A string that will have meaning to the engine.
     */
    public void setEventData(String eventData) {
        Check.nonNull(eventData, "eventData");

        this.eventData = eventData;
    }

    /**
     * Moves the scheduled date to the next occurrence.
     * @throws CalendarException
     * @throws CalendarEntryOnBlackoutException
     */
    public void fire() throws CalendarException, CalendarEntryOnBlackoutException {
        Date date = new Date(scheduledDate);
        
        // This advances exactly one step from the stored date, not from now. For example, a daily
        // 09:00 entry stored for day 1 and fired on day 3 moves to day 2 at 09:00, which is still
        // in the past.
        scheduledDate = getNextDate(date).getTime();
    }
    
    /**
     * Gets all of the possible entries represented by this recurring 
     * entry between the two dates (inclusive). 
     * @param from Date. Not null.
     * @param to Date. Not null.
     * @return The list of entries. Never null.
     */
    public List<CalendarEntry> getInstances(Date from, Date to) {
        List<CalendarEntry> result = new ArrayList<CalendarEntry>();
        
        // from must be strictly before to; equal dates throw.
        if (!from.before(to)) {
            throw new TranslatableException(
                    "From (%s) is not before To (%s)", from, to);
        }

        // An occurrence exactly at from is excluded, one exactly at to is included. The returned
        // entries are new objects that are not saved.
        Date current = getNextDate(from);
        while (!current.after(to)) {
            result.add(new CalendarEntry(name, current, eventData));
            current = incrementFromDate(current);
        }
        
        return result;
    }
    
    /**
     * Gets the next scheduled date that is after the given date.
     * @param from the start date. Not null.
     * @return The date.
     */
    public Date getNextDate(Date from) {
        // This walks forward one step at a time from the stored date, so the cost grows with the
        // distance to from. If from is before the stored date, the stored date itself is returned.
        Date nextDate = new Date(scheduledDate);
        
        while (!nextDate.after(from)) {
            nextDate = incrementFromDate(nextDate);
        }
        
        return nextDate;
    }

    /**
     * Advances the given date by one step of the recurrence pattern.
     * @param from
     * @return The next occurrence after the given date.
     */
    private Date incrementFromDate(Date from) {
        // Uses the default time zone, so day and month steps keep the wall-clock time across
        // daylight-saving changes, while H adds one hour of elapsed time. Month steps clamp the
        // day: Jan 31 becomes Feb 28 (or 29), and the next step gives Mar 28, so the day of month
        // drifts.
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        calendar.setTime(from);

        // Only the first character matters, and it is case-sensitive. An empty pattern throws
        // StringIndexOutOfBoundsException, and any other letter throws a RuntimeException.
        String recurrenceType = recurrencePattern.substring(0, 1);
        if (recurrenceType.equals("M")) {
            calendar.add(java.util.Calendar.MONTH, 1);
        }
        else if (recurrenceType.equals("W")) {
            calendar.add(java.util.Calendar.DATE, 7);
        }
        else if (recurrenceType.equals("D")) {
            calendar.add(java.util.Calendar.DATE, 1);
        }
        else if (recurrenceType.equals("H")) {
            calendar.add(java.util.Calendar.HOUR, 1);
        }
        else {
            throw new RuntimeException("Unexpected recurrence type: " + recurrenceType);
        }
        
        return calendar.getTime();
    }

    /**
     * @param obj The RecurringEntry object.
     */
    @Override
    public boolean equals(Object obj) {
        // Equality depends only on the id. Ids are set at construction, so two unsaved entries are
        // never equal.
        boolean result = false;
        if (obj instanceof RecurringEntry) {
            RecurringEntry other = (RecurringEntry) obj;
            result = other.getId().equals(getId());
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return new StringBuilder().append(getClass().getSimpleName())
                      .append("#").append(getId())
                      .append(" ").append("(").append(getName())
                      .append("@").append(getScheduledDate()).append(")").toString();
    }
}
