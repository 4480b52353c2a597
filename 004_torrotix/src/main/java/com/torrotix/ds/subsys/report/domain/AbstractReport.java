/*
 * Base report that holds a name, description, owner, creation date, sharing and system flags,
 * string properties, hidden columns and an optional recurring schedule. Setters compare with the
 * current value and only mark the shared PersistenceData dirty on a real change. Of the two
 * constructors, the first builds a new report stamped with the current date. The second rebuilds a
 * stored one, keeps the given id and date, and clears the dirty flag. Both set the persistence
 * path from ReportFactory after all fields are assigned. Scheduling creates a RecurringEntry on
 * the system calendar and records its id, start time and pattern, and removal deletes that entry
 * and resets them.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.air.vc.PersistenceData;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.CalendarException;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntryOnBlackoutException;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.calendar.entity.RecurringEntry;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public abstract class AbstractReport
    implements Report {
                                           //----------------------------------------------------------------------------------------------------
    static final private long serialVersionUID = 4901624320119842523L;

    static private final Logger log = Logger.getLogger(AbstractReport.class);
                                           //----------------------------------------------------------------------------------------------------
    private PersistenceData persistenceData = new PersistenceData(this, true);
    /**
     * A fresh id per instance; the rebuild constructor overwrites it with the stored id.
     */
    private UUID id = IDGenerator.createID();
    private String name;
    private String description;
    private String owner;
    private Date createdDate;
    private boolean shared = false;
    private boolean system = false;
    /**
     * Final, so its contents are replaced in place and the map itself never changes.
     */
    private final Map<String, String> props = new HashMap<>();
    /**
     * getHiddenColumns hands out this list itself. Changes made through that reference do not
     * touch the dirty flag.
     */
    private List<String> hiddenColumns = new ArrayList<>();
    /**
     * The three schedule fields are filled by createScheduledReport and reset by
     * removeScheduledReport. Their plain setters do not mark the report dirty.
     */
    private UUID recurringEntryId;
    /**
     * Milliseconds since the epoch, as passed to new Date; 0 when unscheduled.
     */
    private long scheduledStartDate;
    private String recurrencePattern;
    //----------------------------------------------------------------------------------------------------
    protected AbstractReport() { }

    /**
     * Creates a new report.
     *
     * @param name the name of the report. Must be non-null and a safe path name.
     * @param description the description of the report. Must be non-null.
     */
    protected AbstractReport(String name, String description, String owner, boolean shared, Map<String, String> props, List<String> hiddenColumns) {
        // Both checks and the name validation run before any field is assigned, so a rejected name
        // leaves nothing set. The owner is not checked and may be null.
        Check.nonNull(name, "name");
        Check.nonNull(description, "description");
        Validate.validateSafePathName(name);

        this.name = name;
        this.description = description;
        // A null map or list is treated as empty; otherwise entries are copied, not referenced.
        if( props != null )
        {
            this.props.putAll(props);
        }

        if( hiddenColumns != null )
        {
           this.hiddenColumns.addAll(hiddenColumns);
        }

        this.owner = owner;
        this.createdDate = new Date();
        this.shared = shared;
        // Runs last because the factory is handed this object and needs its name and other fields
        // already in place.
        persistenceData.setPath(getReportFactory().getPath(this));
    }

    /**
     * Creates a report from existing data.
     *
     * @param name the name of the report. Must be non-null; checked as a safe path name unless restoring.
     * @param description the description of the report. Must be non-null.
     */
    protected AbstractReport(UUID id, String name, String description, String owner, Date createdDate, boolean shared, boolean system, Map<String, String> props, List<String> hiddenColumns, final boolean isRestore) {
        Check.nonNull(name, "name");
        Check.nonNull(description, "description");
        // The path-name check is skipped only when restoring, so a restored name is accepted as
        // stored.
        if(!isRestore) {
            Validate.validateSafePathName(name);
        }

        this.id = id;
        this.name = name;
        this.description = description;
        if( props != null )
        {
            this.props.putAll(props);
        }

        if( hiddenColumns != null )
        {
           this.hiddenColumns.addAll(hiddenColumns);
        }

        this.owner = owner;
        this.createdDate = createdDate;
        this.shared = shared;
        // The system flag can only be set through this constructor.
        this.system = system;
        // Cleared so a rebuilt report does not count as changed until a setter alters it.
        this.persistenceData.setDirty(false);
        this.persistenceData.setPath(getReportFactory().getPath(this));
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public UUID getId() {
        return id;
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public PersistenceData getPersistenceData() {
        return persistenceData;
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public String getOwner() {
        return owner;
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public void setOwner(String owner) {
        // Only a changed value is assigned and marks the report dirty; repeating the same owner
        // leaves the flag as it was.
        if(!ObjectUtil.isEqual(this.owner, owner)) {
            this.owner = owner;
            persistenceData.setDirty(true);
        }
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public Date getCreatedDate() {
        return createdDate;
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public void setCreatedDate(Date createdDate) {
        if(!ObjectUtil.isEqual(this.createdDate, createdDate)) {
            this.createdDate = createdDate;
            persistenceData.setDirty(true);
        }
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public boolean isShared() {
        return shared;
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public boolean isSystem() {
        return system;
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public void setShared(boolean shared) {
        // The booleans are autoboxed for the comparison; an unchanged flag does nothing.
        if(!ObjectUtil.isEqual(this.shared, shared)) {
            this.shared = shared;
            persistenceData.setDirty(true);
        }
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public String getName() {
        return name;
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public void setName(String name) {
        if(!ObjectUtil.isEqual(this.name, name)) {
            // Validation runs only for a new name and before assignment, so a rejected name keeps
            // the old one. Unlike the constructors, there is no null check here.
            Validate.validateSafePathName(name);
            this.name = name;
            persistenceData.setDirty(true);
        }
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public String getDescription() {
        return description;
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public void setDescription(String description) {
        // Unlike the constructors, this setter does not check description for null.
        if(!ObjectUtil.isEqual(this.description, description)) {
            this.description = description;
            persistenceData.setDirty(true);
        }
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public String getProperty(String name) {
        return getProperty(name, null);
    }
                                           //----------------------------------------------------------------------------------------------------
    /** Returns the property value, or the default value if it is not set. */
    public String getProperty(String name, String defaultValue) {
        String value = props.get(name);
        // A key mapped to null also yields the default, just like an absent key.
        return value == null ? defaultValue : value;
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public void setProperty(String name, String value) {
        // A different value is stored even when it is null, which keeps the key mapped to null.
        // When isEqual finds the stored and new value equal and the new value is null, the key is
        // removed and the report is marked dirty anyway. Example: with a mapped to 1, setting a to
        // null stores null, and setting it to null again removes a.
        if(!ObjectUtil.isEqual(props.get(name), value)) {
            props.put(name, value);
            persistenceData.setDirty(true);
        } else if(value == null) {
            removeProperty(name);
            persistenceData.setDirty(true);
        }
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public void setProperties(Map<String, String> props) {
        // Always marks dirty, even if the new map matches the old one.
        this.props.clear();
        this.props.putAll(props);
        persistenceData.setDirty(true);
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public void setHiddenColumns(List<String> hiddenColumns) {
       // Replaces the contents in place and always marks dirty.
       this.hiddenColumns.clear();
       this.hiddenColumns.addAll(hiddenColumns);
       persistenceData.setDirty(true);
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public void removeProperty(String name) {
        // Only removing a key that held a non-null value marks the report dirty.
        if(props.remove(name) != null) {
            persistenceData.setDirty(true);
        }
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public List<String> getPropertyNames() {
        // A copy, so changing the returned list does not change the property keys.
        List<String> propNames = new ArrayList<>();
        propNames.addAll(props.keySet());
        return propNames;
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public List<String> getHiddenColumns()
    {
       return hiddenColumns;
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public void addHiddenColumn(String name)
    {
       // Duplicate names are ignored and leave the dirty flag untouched.
       if(!hiddenColumns.contains(name)) {
          hiddenColumns.add(name);
          persistenceData.setDirty(true);
       }
    }
                                           //----------------------------------------------------------------------------------------------------
    /** {@inheritDoc}*/
    @Override
    public void removeHiddenColumn(String name)
    {
       // List.remove(Object) drops only the first matching entry; an absent name changes nothing.
       if(hiddenColumns.remove(name)) {
          persistenceData.setDirty(true);
       }
    }
                                           //----------------------------------------------------------------------------------------------------
    @Override
    public String getType() {
        // Runtime class name, so each subclass reports its own type.
        return this.getClass().getName();
    }
                                           //----------------------------------------------------------------------------------------------------
    @Override
    public long getScheduledStartDate() {
        return scheduledStartDate;
    }
                                           //----------------------------------------------------------------------------------------------------
    @Override
    public void setScheduledStartDate(long startDate) {
        scheduledStartDate = startDate;
    }
                                           //----------------------------------------------------------------------------------------------------
    @Override
    public String getRecurrencePattern() {
        return recurrencePattern;
    }
                                           //----------------------------------------------------------------------------------------------------
    @Override
    public void setRecurrencePattern(String recurrencePattern) {
        this.recurrencePattern = recurrencePattern;
    }
                                           //----------------------------------------------------------------------------------------------------
    @Override
    public UUID getRecurringEntryId() {
        return recurringEntryId;
    }
                                           //----------------------------------------------------------------------------------------------------
    @Override
    public void setRecurringEntryId(UUID recurringEntryId) {
        this.recurringEntryId = recurringEntryId;
    }
                                           //----------------------------------------------------------------------------------------------------
    public void createScheduledReport(long startDate, String recurrencePattern) throws CalendarException
    {
        // An existing entry is deleted first, so the report keeps at most one recurring entry.
        // That call already resets the fields and marks the report dirty.
        if (recurringEntryId != null) {
            removeScheduledReport();
        }

        Date date = new Date(startDate);
        Calendar cal = getCalendarFactory().getSystemCalendar();
        // The entry data carries the event type, the report's owner and name, and the id of the
        // user from UserLookup.
        JSONObject entryData = new JSONObject();
        try
        {
            entryData.put("event_type_name", "Report");
            entryData.put("reportOwner", owner);
            entryData.put("reportName", name);
            entryData.put("userId", UserLookup.getUser().getId().toString());
        }
        catch (JSONException e)
        {
        }
        try
        {
            RecurringEntry ent = getCalendarFactory().createRecurringEntry("Run Report", date, entryData.toString(), recurrencePattern, cal);
            // Fields are recorded only after the calendar accepts the entry. On failure the report
            // stays as removeScheduledReport left it, or as it was if it was unscheduled.
            scheduledStartDate = startDate;
            this.recurrencePattern = recurrencePattern;
            this.recurringEntryId = ent.getId();
        }
        catch (CalendarEntryOnBlackoutException e)
        {
            log.error("Found BlackoutEntry on System Calendar! Couldn't schedule next cleanup", e);
            // A blackout conflict is logged and rethrown as CalendarException with the same
            // message, so the dirty marking below is skipped.
            throw new CalendarException(e.getMessage());
        }
        persistenceData.setDirty(true);
    }
                                           //----------------------------------------------------------------------------------------------------
    public void removeScheduledReport()
    {
        // With no entry id the calendar is not touched, but the fields are still reset and the
        // report is marked dirty.
        if (recurringEntryId != null) {
            RecurringEntry recurringEntry = getCalendarFactory().getRecurringEntryById(recurringEntryId);
            getCalendarFactory().deleteRecurringEntry(recurringEntry);
            recurringEntryId = null;
        }
        scheduledStartDate = 0;
        recurrencePattern = null;
        persistenceData.setDirty(true);
    }
                                           //----------------------------------------------------------------------------------------------------
    private CalendarFactory getCalendarFactory() {
        return FactoryLookup.getCalendarFactory();
    }
                                           //----------------------------------------------------------------------------------------------------
    private ReportFactory getReportFactory() {
        return FactoryLookup.getReportFactory();
    }
                                           //----------------------------------------------------------------------------------------------------

}
