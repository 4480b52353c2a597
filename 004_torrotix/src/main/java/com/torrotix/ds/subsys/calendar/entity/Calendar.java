package com.torrotix.ds.subsys.calendar.entity;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.calendar.CalendarException;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

/**
 * <p/>
 * The Entity Object that represents a Calendar.
 */
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name = "cal_calendar")
public class Calendar
        extends AbstractEntity<UUID> {

    private static final long serialVersionUID = -3330736582183997193L;

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();


    /**
     * One entry can sit on several calendars. CascadeType.ALL also carries a delete of this
     * calendar through to its entries.
     */
    @ManyToMany(cascade = { CascadeType.ALL })
    @JoinTable(name = "cal_entry_to_calendar",
            joinColumns = { @JoinColumn(name = "calendar_id") },
            inverseJoinColumns = { @JoinColumn(name = "entry_id") })
    private List<CalendarEntry> entries = new ArrayList<CalendarEntry>();


    @ManyToMany(cascade = { CascadeType.ALL })
    @JoinTable(name = "cal_recurring_entry_to_cal",
            joinColumns = { @JoinColumn(name = "calendar_id") },
            inverseJoinColumns = { @JoinColumn(name = "recurring_entry_id") })
    private List<RecurringEntry> recurringEntries = new ArrayList<RecurringEntry>();

    /**
     * Blackouts belong to the single calendar they were created in.
     */
    @OneToMany(cascade = { CascadeType.ALL }, fetch = FetchType.LAZY)
    @JoinColumn(name = "calendar_id")
    private List<Blackout> blackouts = new ArrayList<Blackout>();

    /* For use in exceptions. */
    @Transient
    private DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    /* ======================================================================
     * getId
     */
    @Override
    public UUID getId() {
        return id;
    }

    public Blackout createBlackout(Date startDate, Date endDate)
            throws CalendarException {
        return createBlackout(null, startDate, endDate);
    }

    /**
     * Fails before anything is saved when any event is scheduled in the range, so no blackout is
     * created over existing entries. The name may be null.
     */
    public Blackout createBlackout(String name, Date startDate, Date endDate)
            throws CalendarException {

        if (getCalendarFactory().hasCalendarScheduledEvents(this, startDate, endDate)) {
            throw new CalendarException("There exist entries scheduled between "
                    + dateFormat.format(startDate) + " and " + dateFormat.format(endDate));
        }

        Blackout result = new Blackout(this, name, startDate, endDate);
        // Saved through the current transaction's session. The link to this calendar is the
        // blackout's calendar_id.
        UDTxManagerLookup.get().getSession().save(result);

        return result;
    }

    /**
     * Deletes a blackout of this Calendar; fails if the blackout belongs to another calendar.
     */
    public void removeBlackout(Blackout blackout)
            throws CalendarException {
        // Compared by id, so a separately loaded instance of this same calendar passes.
        if (!blackout.getCalendar().equals(this)) {
            throw new CalendarException(blackout + " not found in calendar " + this);
        }
        UDTxManagerLookup.get().getSession().delete(blackout);
    }

    /**
     * Determines whether a date falls within a blackout period.
     *
     * @return true, if {@code date} within any blackouts in this Calendar; false,
     * if otherwise.
     */
    public boolean isInBlackout(Date date) {
        // Decided by a calendar factory query, not by the blackouts field.
        return getCalendarFactory().isCalendarInBlackout(this, date);
    }

    /**
     * Returns child Calendar Entries for Recurring Entries that fall between two Dates.
     */
    public List<CalendarEntry> getChildRecurringEntries(Date fromDate, Date toDate) {
        List<CalendarEntry> result = new ArrayList<CalendarEntry>();

        for (RecurringEntry recurringEntry : recurringEntries) {
            for (CalendarEntry childEntry : recurringEntry.getInstances(fromDate, toDate)) {
                // Skips the instance at the recurring entry's own scheduled date, so that first
                // occurrence is not returned as a child.
                if (!childEntry.getScheduledDate().equals(recurringEntry.getScheduledDate())) {
                    result.add(childEntry);
                }
            }
        }

        return result;
    }

    /**
     * Returns the list of recurringEntries in this Calendar.
     */
    public List<RecurringEntry> getRecurringEntryList() {
        // Read-only view that still shows later changes. Adding and removing go through the
        // methods below.
        return Collections.unmodifiableList(recurringEntries);
    }

    /**
     * Returns the list of entries in this Calendar.
     */
    public List<CalendarEntry> getCalendarEntryList() {
        return Collections.unmodifiableList(entries);
    }

    /**
     * Removes an instance from the Calendar, if present.
     */
    public void removeCalendarEntry(CalendarEntry entry) {
        // Updates both sides of the association. An entry not on this calendar leaves the list
        // unchanged.
        entries.remove(entry);
        entry.removeCalendar(this);
    }

    /**
     * Returns the list of recurringEntries within a time frame
     */
    public List<RecurringEntry> getRecurringEntries(Date fromDate, Date toDate) {
        List<RecurringEntry> result = new ArrayList<RecurringEntry>();

        for (RecurringEntry entry : recurringEntries) {
            // Bounds are exclusive: an entry scheduled exactly at fromDate or toDate is left out.
            if (entry.getScheduledDate().after(fromDate) && entry.getScheduledDate().before(toDate)) {
                result.add(entry);
            }
        }

        return result;
    }

    /**
     * Adds an instance to the Calendar
     */
    public void addRecurringEntry(RecurringEntry entry) {
        // contains uses id equality, so the same entry is never listed twice.
        if (!recurringEntries.contains(entry)) {
            recurringEntries.add(entry);
        }
        entry.addCalendar(this);
    }

    /**
     * Removes an instance from the Calendar, if present.
     */
    public void removeRecurringEntry(RecurringEntry entry) {
        recurringEntries.remove(entry);
        entry.removeCalendar(this);
    }

    /**
     * Gets Blackouts in a given time range.
     */
    public List<Blackout> getBlackouts(Date fromDate, Date toDate) {
        return getCalendarFactory().getBlackoutsForCalendar(this, fromDate, toDate);
    }

    /**
     * Gets all Blackouts of this Calendar.
     */
    public List<Blackout> getAllBlackouts() {
        return getCalendarFactory().getAllBlackoutsForCalendar(this);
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
        // Equality is by id alone. instanceof also lets Hibernate proxy subclasses match.
        if (obj instanceof Calendar) {
            Calendar other = (Calendar) obj;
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
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + getId().hashCode();

        return hash;
    }

    /* ======================================================================
     * toString()
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }


    /**
     * Looked up on each call rather than held in a field, so the entity keeps no factory
     * reference.
     */
    private CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }
}
