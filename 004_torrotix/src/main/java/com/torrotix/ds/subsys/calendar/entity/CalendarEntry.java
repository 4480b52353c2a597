/*
 * Persistent scheduled event with a name, a due time kept as epoch milliseconds, a required text
 * payload, and fired and cancelled flags. It is linked to any number of calendars through the
 * cal_entry_to_calendar join table, which Calendar also maps. Calendar.removeCalendarEntry drops
 * the entry from its own list and then calls removeCalendar here, which keeps both sides in step.
 * An entry can be fired once; after that its schedule is frozen, and rescheduling into the past is
 * refused. Equality and hashing rest on the id.
 */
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
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

/**
 * <p/>
 * The Entity Object that represents a CalendarEntry.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name = "cal_entry")
public class CalendarEntry
        extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 774397239265549384L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();


    /**
     * Same join table as Calendar.entries with the columns swapped. This side declares no cascade,
     * while Calendar's side cascades all operations.
     */
    @ManyToMany
    @JoinTable(name = "cal_entry_to_calendar",
            joinColumns = { @JoinColumn(name = "entry_id") },
            inverseJoinColumns = {@JoinColumn(name = "calendar_id") })
    private List<Calendar> calendars = new ArrayList<Calendar>();

    @NotNull
    @Column(name = "scheduled_date")
    private Long scheduledDate;

    @Column(name = "name")
    @Length(max = 255)
    private String name;

    /**
     * Stored through Hibernate's yes_no type as a Y or N character.
     */
    @NotNull
    @Column(name = "fired")
    @Type(type = "yes_no")
    private boolean fired;

    @NotNull
    @Column(name = "cancelled")
    @Type(type = "yes_no")
    private boolean cancelled;

    /**
     * Required payload, mapped as a large object; both the constructor and the setter check it for
     * null.
     */
    @NotNull
    @Lob
    @Column(name = "event_data")
    private String eventData;

    /* ======================================================================
     * Constructors
     */

    /**
     * Default constructor
     */
    private CalendarEntry() {
        super();
    }

    /**
     * This constructor creates the CalendarEntry object.
     * @param name
     * @param scheduledDate
     * @param eventData
     */
    public CalendarEntry(String name, Date scheduledDate, String eventData) {
        super();
        // eventData is checked before any field is assigned.
        Check.nonNull(eventData, "eventData");

        setName(name);
        // Unlike setScheduledDate, this applies no fired or past-date check, so a new entry may be
        // dated in the past. A null date throws NullPointerException.
        this.scheduledDate = scheduledDate.getTime();
        this.eventData = eventData;
    }



    /* ======================================================================
     * getId
     */
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * calendars getter
     * @return
     */
    public List<Calendar> getCalendars() {
        // Returns a copy, so changes to the result do not alter the mapping; addCalendar and
        // removeCalendar change it.
        List<Calendar> result = new ArrayList<Calendar>();
        result.addAll(calendars);

        return result;
    }

    public void addCalendar(Calendar calendar) {
        // contains relies on Calendar.equals, which compares ids, so a second calendar with the
        // same id is not added.
        if (!calendars.contains(calendar)) {
            calendars.add(calendar);
        }
    }

    public void removeCalendar(Calendar calendar) {
        // Removes the first equal calendar, if there is one. The calendar's own entry list is not
        // touched here.
        calendars.remove(calendar);
    }

    /**
     * scheduledDate getter
     * @return
     */
    public Date getScheduledDate() {
        Date result = null;

        if (scheduledDate != null) {
            result = new Date(scheduledDate.longValue());
        }
        return result;
    }

    /**
     * scheduledDate setter
     * @param scheduledDate
     */
    public void setScheduledDate(Long scheduledDate) {
        // Firing freezes the schedule, so this check runs before the time check.
        if (fired == true) {
            throw new TranslatableException("Can't reschedule Calendar Entries that have already " +
                    "fired.");
        }
        // The comparison is strict: with the clock at 1,000 ms, 999 is refused and 1,000 is
        // accepted. A null argument fails on unboxing with NullPointerException.
        if (scheduledDate < System.currentTimeMillis()) {
            throw new TranslatableException("Can't reschedule unfired Calendar Entries into the past.");
        }

        this.scheduledDate = scheduledDate;
    }

    /**
     * getName getter
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * name setter
     * @param name
     */
    public void setName(String name) {
        Validate.checkStringForControlCharacters(name);

        this.name = name;
    }

    /**
     * eventData getter
     * @return
     */
    public String getEventData() {
        return eventData;
    }

    /**
     * eventData setter
     * @param eventData
     */
    public void setEventData(String eventData) {
        Check.nonNull(eventData, "eventData");
        this.eventData = eventData;
    }

    /**
     * Only sets the flag; it does not block fire() or rescheduling.
     */
    public void cancel() {
        setCancelled(true);
    }

    /**
     * @return the cancelled
     */
    public boolean isCancelled() {
        return cancelled;
    }

    private void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * @return the fired
     */
    public boolean isFired() {
        return fired;
    }

    /**
     * @param fired the fired to set
     */
    public void setFired(boolean fired) {
        this.fired = fired;
    }

    public void fire()
            throws CalendarException {

        // A second call throws with the scheduled date in its message, and fired stays true.
        if (isFired()) {
            throw new CalendarException("Event was fired already on " + getScheduledDate());
        }
        setFired(true);
    }


    /* ======================================================================
     * equals()
     */
    /**
     * From {@link java.lang.Object#equals(Object)}:
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof CalendarEntry) {
            CalendarEntry other = (CalendarEntry) obj;
            // Compares ids only, so the other field values do not matter.
            result = other.getId().equals(getId());
        }

        return result;
    }

    /* ======================================================================
     * hashCode()
     */
    /**
     * From {@link java.lang.Object#hashCode()}:
     */
    @Override
    public int hashCode() {
        int hash = 1;
        // Starting from 1, the hash works out to (31 + runtime class hash) * 31 + id hash.
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + getId().hashCode();

        return hash;
    }

    /* ======================================================================
     * toString()
     */
    /**
     * From {@link java.lang.Object#toString()}:
     */
    @Override
    public String toString() {
        // Produces, for example, CalendarEntry#<id> (name@date, fired: false, cancelled: false),
        // with null printed for a missing name.
        StringBuilder sb = new StringBuilder();

        sb.append(this.getClass().getSimpleName());
        sb.append('#').append(getId());

        sb.append(" ");
        sb.append("(");
        sb.append(getName());
        sb.append("@").append(getScheduledDate());
        sb.append(", ");
        sb.append("fired: ").append(isFired());
        sb.append(", ");
        sb.append("cancelled: ").append(isCancelled());
        sb.append(")");

        return sb.toString();
    }
}
