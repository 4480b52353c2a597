/*
 * Persistent record of a blackout period for one calendar, with its start and end held as epoch
 * milliseconds and handed out as new Date objects. Calendar.createBlackout first asks the calendar
 * factory whether entries are scheduled in the range, then builds the blackout through the
 * protected constructor and saves it in the current session. Calendar.removeBlackout deletes it
 * only when its calendar equals the caller. Identity rests on the id alone.
 */
package com.torrotix.ds.subsys.calendar.entity;

import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name = "cal_blackout")
public class Blackout
    extends AbstractEntity<UUID> {

    private static final long serialVersionUID = -1575948218115721299L;

    /**
     * The id is drawn when the object is built, not at insert, so equals and hashCode have a value
     * to work with before the first save.
     */
    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id = IDGenerator.createID();


    /**
     * Set only by the constructor; updatable = false keeps calendar_id out of UPDATE statements,
     * so a blackout stays with the calendar it was created in.
     */
    @NotNull
    @ManyToOne
    @JoinColumn(name = "calendar_id", updatable = false)
    private Calendar calendar;

    @Column(name = "name")
    @Length(max = 255)
    private String name;

    @NotNull
    @Column(name = "start_date")
    private Long startDate;

    @NotNull
    @Column(name = "end_date")
    private Long endDate;


    /* constructor */
    /**
     * default constructor
     */
    private Blackout() {
        // No-arg constructor that lets the persistence layer build instances before filling their
        // fields from a row.
        super();
    }

    protected Blackout(Calendar calendar, Date startDate, Date endDate) {
        this(calendar, null, startDate, endDate);
    }

    /**
     * This constructor creates the Blackout object for the given calendar.
     * @param calendar
     * @param name
     */
    protected Blackout(Calendar calendar, String name, Date startDate,
        Date endDate) {
        super();
        // The name goes through the control-character check before any other field is set.
        setName(name);
        this.calendar = calendar;
        // Dates are copied as milliseconds, so later changes to the caller's Date objects do not
        // reach this entity. A null start or end throws NullPointerException here.
        this.startDate = startDate.getTime();
        this.endDate = endDate.getTime();
    }

    /* ======================================================================
     * Getters
     */
    @Override
    public UUID getId() {
        return id;
    }

    /**
     * calendar getter
     * @return
     */
    public Calendar getCalendar() {
        return calendar;
    }

    private void setCalendar(Calendar calendar) {
        this.calendar = calendar;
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
     * name getter
     * @return
     */
    public String getName() {
        return this.name;
    }

    /**
     * startDate getter
     * @return
     */
    public Date getStartDate() {
        Date result = null;

        if (startDate != null) {
            result = new Date(startDate.longValue());
        }
        return result;
    }

    /**
     * startDate setter
     * @param startDate
     */
    public void setStartDate(Long startDate) {
        // Stores the raw millisecond value as given, with no conversion and no comparison against
        // endDate.
        this.startDate = startDate;
    }

    private void setStartDate(Date startDate) {
        // The field is cleared first, so a null Date leaves it null rather than keeping the old
        // value.
        this.startDate = null;

        if (startDate != null) {
            this.startDate = startDate.getTime();
        }
    }
    /**
     * endDate getter
     * @return
     */
    public Date getEndDate() {
        Date result = null;

        if (endDate != null) {
            result = new Date(endDate.longValue());
        }
        return result;
    }

    /**
     * endDate setter
     * @param endDate
     */
    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    private void setEndDate(Date endDate) {
        this.endDate = null;

        if (endDate != null) {
            this.endDate = endDate.getTime();
        }
    }

    /* ======================================================================
     * equals()
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Blackout) {
            Blackout other = (Blackout) obj;
            // Only ids are compared, so a transient copy and a loaded row with the same id are
            // equal whatever their other fields hold.
            result = other.getId().equals(getId());
        }

        return result;
    }

    /* ======================================================================
     * hashCode()
     */
    @Override
    public int hashCode() {
        int hash = 1;
        // Uses the Blackout class literal rather than getClass(), so subclass instances such as
        // persistence proxies hash the same as Blackout. This matches the instanceof test in
        // equals.
        hash = hash * 31 + Blackout.class.hashCode();
        hash = hash * 31 + getId().hashCode();

        return hash;
    }


    /* ======================================================================
     * toString()
     */
    @Override
    public String toString() {
        // Gives, for example, "Blackout#" followed by the id, using the runtime class's simple
        // name.
        return getClass().getSimpleName() + "#" + getId();
    }
}
