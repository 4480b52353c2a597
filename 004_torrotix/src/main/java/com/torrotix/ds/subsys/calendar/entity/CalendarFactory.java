package com.torrotix.ds.subsys.calendar.entity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityConfiguration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;

/**
 * Database factory for calendars, calendar entries, recurring entries and blackouts.
 */
public class CalendarFactory extends DatabaseFactory {
    /**
     * Gets the calendar factory.
     * @return The calendar factory.
     * @deprecated Use {@link FactoryLookup#getCalendarFactory()}
     */
    @Deprecated
    public static CalendarFactory getInstance() {
        // Kept only for older callers. It returns the same factory that FactoryLookup hands out.
        return FactoryLookup.getCalendarFactory();
    }

    /**
     * Retrieves the calendar for the given id.
     * @param id The Id.
     * @return The calendar for the id.
     */
    public Calendar getCalendarById(UUID id) {
        return (Calendar) getEntityForId(Calendar.class, id, "Calendar");
    }

    /**
     * Retrieves the system calendar.
     * @return The system calendar.
     */
    public Calendar getSystemCalendar() {
        // purgeCalendarAndAllEntriesFromDatabase refuses to delete whatever calendar this returns.
        return getCalendarById(UUID.fromString("00000000-0000-0000-0000-000000000000"));
    }

    /**
     * Retrieves all of the blackouts for the given calendar.
     * @param calendar The calendar. Not null.
     * @return The blackouts. Never null.
     */
    public List<Blackout> getAllBlackoutsForCalendar(Calendar calendar) {
        List<Blackout> result = new ArrayList<Blackout>();

        // The rows are copied into a new list, so the caller gets a list it can change without
        // touching the query result.
        Query query = getSession().createQuery("select distinct b from Blackout b where b.calendar = :calendar");
        query.setParameter("calendar", calendar);
        List<Blackout> blackouts = (List<Blackout>) query.list();

        result.addAll(blackouts);

        return result;
    }

    /**
     * Retrieves all of the unfired entries for the given calendar.
     * @param calendar The calendar. Not null.
     * @return The entries. Never null.
     */
    public List<CalendarEntry> getUnfiredEntriesForCalendar(Calendar calendar) {
        List<CalendarEntry> result = new ArrayList<CalendarEntry>();

        Criteria criteria = getSession().createCriteria(CalendarEntry.class);

        // Joining the calendars collection can return the same entry once per matching join row,
        // so the loop below removes duplicates and keeps the order in which entries first appear.
        Criteria calendarCriteria = criteria.createCriteria("calendars");

        calendarCriteria.add(Restrictions.idEq(calendar.getId()));
        criteria.add(Restrictions.eq("fired", false));

        for (Object entry : criteria.list()) {
            CalendarEntry calendarEntry = (CalendarEntry) entry;

            if (!result.contains(calendarEntry)) {
                result.add(calendarEntry);
            }
        }

        return result;
    }

    /**
     * Creates a entry that will reoccur frequently at the same time
     * of day. The recurrence pattern variable will be used to calculate the
     * time difference between each occurrence.
     * @param name The name.
     * @param scheduledDate The first scheduled date.
     * @param eventData The data for the engine. A string that needs meaning for the entry.
     * @param recurrencePattern The recurrence pattern.
     * @param cal The target calendar. Not null. Will be also assigned to the given calendar.
     * @return The entry.
     * @throws CalendarEntryOnBlackoutException
     */
    public RecurringEntry createRecurringEntry(String name, Date scheduledDate, String eventData, String recurrencePattern,
                                               Calendar cal)
    throws CalendarEntryOnBlackoutException {
        Calendar[] cals = { cal };

        return createRecurringEntry(name, scheduledDate, eventData, recurrencePattern, cals);
    }

    /**
     * Creates a entry that will reoccur frequently at the same time
     * of day. The recurrence pattern variable will be used to calculate the
     * time difference between each occurrence.
     * @param name The name.
     * @param scheduledDate The first scheduled date.
     * @param eventData The data for the engine. A string that needs meaning for the entry.
     * @param recurrencePattern The recurrence pattern.
     * @param cals The target calendars. Not null. Will be also assigned to each calendar.
     * @return The entry.
     * @throws CalendarEntryOnBlackoutException
     */
    public RecurringEntry createRecurringEntry(String name, Date scheduledDate, String eventData, String recurrencePattern,
                             Calendar[] cals)
    throws CalendarEntryOnBlackoutException {
        RecurringEntry result = null;

        // A null or empty array is rejected before any blackout check. The single-calendar
        // overload always passes one element, but a null element fails with a NullPointerException
        // at getBlackouts.
        if (cals != null && cals.length != 0) {
            List<Blackout> boList = new ArrayList<Blackout>();

            for (Calendar calendar : cals) {
                // Only the first scheduled instant is checked, with both bounds equal. Later
                // occurrences of the pattern are not tested against blackouts. Conflicts from
                // every calendar are collected, so the exception lists all of them rather than
                // only the first.
                List<Blackout> blackouts = calendar.getBlackouts(scheduledDate, scheduledDate);

                for (Blackout blackout : blackouts) {
                    boList.add(blackout);
                }
            }

            if (boList.size() > 0) {
                throw new CalendarEntryOnBlackoutException("Can't create Entry because of Blackout(s).", boList);
            }

            // The entry is saved before it is linked. RecurringEntry.calendars is the mappedBy
            // side, so the association is persisted only through cal.addRecurringEntry.
            // result.addCalendar just keeps the in-memory side consistent.
            result = new RecurringEntry(name, scheduledDate, eventData, recurrencePattern);
            getSession().save(result);

            for (Calendar cal : cals) {
                cal.addRecurringEntry(result);
                result.addCalendar(cal);
            }
        }
        else {
            throw new TranslatableException("Calendar(s) for the Entry must be specified.", new Object[0]);
        }


        return result;
    }

    /**
     * Creates a entry.
     * @param name The name.
     * @param scheduledDate The scheduled date.
     * @param eventData The data for the engine. A string that needs meaning for the entry.
     * @param cal The target calendar. Not null. Will be also assigned to the given calendar.
     * @return The entry.
     * @throws CalendarEntryOnBlackoutException
     */
    public CalendarEntry createEntry(String name, Date scheduledDate, String eventData, Calendar cal)
    throws CalendarEntryOnBlackoutException {
        Calendar[] cals = { cal };

        return createEntry(name, scheduledDate, eventData, cals);
    }

    /**
     * Creates a entry.
     * @param name The name.
     * @param scheduledDate The scheduled date.
     * @param eventData The data for the engine. A string that needs meaning for the entry.
     * @param cals The target calendars. Not null. Will be also assigned to each calendar.
     * @return The entry.
     * @throws CalendarEntryOnBlackoutException
     */
    public CalendarEntry createEntry(String name, Date scheduledDate, String eventData, Calendar[] cals)
    throws CalendarEntryOnBlackoutException {
        CalendarEntry result = null;

        // The same rules apply as for recurring entries: a null or empty array is rejected, and
        // blackouts are checked only at scheduledDate. Here the calendars are linked before save.
        if (cals != null && cals.length != 0) {
            List<Blackout> boList = new ArrayList<Blackout>();

            for (Calendar calendar : cals) {
                List<Blackout> blackouts = calendar.getBlackouts(scheduledDate, scheduledDate);

                for (Blackout blackout : blackouts) {
                    boList.add(blackout);
                }
            }

            if (boList.size() > 0) {
                throw new CalendarEntryOnBlackoutException("Can't create Entry because of Blackout(s).", boList);
            }

            result = new CalendarEntry(name, scheduledDate, eventData);

            for (Calendar calendar : cals) {
                result.addCalendar(calendar);
            }

            getSession().save(result);
        }
        else {
            throw new TranslatableException("Calendar(s) for the Entry must be specified.", new Object[0]);
        }


        return result;
    }

    /**
     * Retrieves a entry for an id.
     * @param id The Id.
     * @return The entry for the id. Null if its event data references no application
     * or component process request.
     * @throws JSONException
     */
    public CalendarEntry getEntryById(UUID id) throws JSONException {
        CalendarEntry entry = (CalendarEntry) getEntityForId(CalendarEntry.class, id, "CalendarEntry");
        // The event data must be JSON, or a JSONException is thrown. If both request keys are
        // present, the application key wins.
        JSONObject jsonEventData = new JSONObject(entry.getEventData());

        if (jsonEventData.has("activity.app.request.id")) {
            UUID appProcReqId = JSONUtilities.getUUIDFromJsonObject(jsonEventData, "activity.app.request.id");
            ApplicationProcessRequest appProcReq = FactoryLookup.getDeployRuntimeFactory()
                                                                .getApplicationProcessRequest(appProcReqId);
            UUID appID = appProcReq.getApplication().getId();

            getApplicationFactory().getApplicationForId(appID);
        }
        else if (jsonEventData.has("activity.comp.request.id")) {
            UUID compProcReqId = JSONUtilities.getUUIDFromJsonObject(jsonEventData, "activity.comp.request.id");
            ComponentProcessRequest compProcReq = FactoryLookup.getDeployRuntimeFactory()
                                                               .getComponentProcessRequest(compProcReqId);
            UUID environmentID = compProcReq.getEnvironment().getId();

            getEnvironmentFactory().getEnvironmentForId(environmentID);

            UUID compID = compProcReq.getComponent().getId();

            getComponentFactory().getComponentForId(compID);
        }
        else {
            // An entry whose event data names neither request key is reported as null even though
            // the row exists.
            entry = null;
        }

        return entry;
    }

    /**
     * Retrieves and locks a entry for an id.
     * @param id The Id.
     * @return The entry for the id. Null if not found.
     */
    public CalendarEntry getLockedEntryById(UUID id) {
        // UPGRADE takes a pessimistic row lock held until the transaction ends. Session.get
        // returns null when there is no row.
        return (CalendarEntry) getSession().get(CalendarEntry.class, id, LockOptions.UPGRADE);
    }

    /**
     * Retrieves a recurring entry for an id.
     * @param id The Id.
     * @return The entry for the id.
     */
    public RecurringEntry getRecurringEntryById(UUID id) {
        return (RecurringEntry) getEntityForId(RecurringEntry.class, id, "RecurringEntry");
    }

    /**
     * Retrieves and locks a recurring entry for an id.
     * @param id The Id.
     * @return The entry for the id. Null if not found.
     */
    public RecurringEntry getLockedRecurringEntryById(UUID id) {
        return (RecurringEntry) getSession().get(RecurringEntry.class, id, LockOptions.UPGRADE);
    }

    /**
     * Deletes a calendar entry.
     * @param entry The entry. Not null.
     */
    public void deleteCalendarEntry(CalendarEntry entry) {
        // Fired entries are history and cannot be removed.
        if (entry.isFired()) {
            throw new RuntimeException("Cannot delete a calendar entry which has already fired.");
        }

        getSession().delete(entry);
    }

    /**
     * Cancels component/application process requests having CalendarEntry as their trigger by removing the process request if they are not yet initiated.
     * If the process request does not have a corresponding approval, process results in the process request being deleted.
     * If the request has a corresponding approval which is not yet finished, we fail the approval, indicating to the person approving the request that it was cancelled.
     * If the request has a corresponding approval, the error 'Process request was cancelled' is attached to the process request prop sheet.
     * If we cancel an application request which is the root request of its deployment request, the result of the process request is explicitly set to CANCELED.
     *
     * @param entry The process request's corresponding calendar entry. Not null.
     * @return true if the request was deleted, false if it wasn't deleted.
     * @throws JSONException 
     */
    public boolean deleteRequestsForCalendarEntry(CalendarEntry entry) throws JSONException {
        boolean result = false;
        ComponentProcessRequest compRequest = FactoryLookup.getDeployRuntimeFactory()
                                                           .getComponentProcessRequestForCalendarEntry(entry);
        ApplicationProcessRequest appRequest = FactoryLookup.getDeployRuntimeFactory()
                                                            .getApplicationProcessRequestForCalendarEntry(entry);

        // Both request lookups have already run, but nothing has been changed yet when this
        // throws.
        if (entry.isFired()) { 
            throw new RuntimeException("Cannot delete a calendar entry which has already fired.");
        }
        
        // An entry may have both a component and an application request, and each is handled in
        // turn. If the application request turns out to be initiated, the component changes are
        // already in the session when that exception is thrown.
        if (compRequest != null) {
            // A trace id means the request has been initiated, and such a request is never
            // cancelled here.
            if (compRequest.getTraceId() != null) {
                throw new RuntimeException("Cannot delete a calendar entry if the process request has been initiated.");
            }

            Approval approval = compRequest.getApproval();

            if (approval != null) {
                if (!approval.isFinished()) {
                    try {
                        // The workflow is cancelled before the approval is failed. If cancelling
                        // throws, the approval is left untouched and the error is rethrown
                        // wrapped.
                        getWorkflowFactory().cancelApprovalWorkflow(approval);
                    }
                    catch (Exception e) {
                        throw new RuntimeException("Cannot delete a calendar entry, failed to cancel the approval request for the component process request.", e);
                    }
                    
                    approval.failApproval(UserLookup.getUser(), "Process request was cancelled.");
                }

                // A request that has an approval is kept and only marked with an error. result
                // stays false for it.
                compRequest.getPropSheet().setPropValue("error", "Process request was cancelled");
            }
            else {
                // Deleting either request sets result to true.
                result = true;
                getSession().delete(compRequest);
            }
        }

        if (appRequest != null) {
            if (appRequest.getTraceId() != null) {
                throw new RuntimeException("Cannot delete a calendar entry if the process request has been initiated.");
            }

            Approval approval = appRequest.getApproval();
            DeploymentRequest deploymentRequest = appRequest.getDeploymentRequest();

            if (approval != null) {
                if (!approval.isFinished()) {
                    try {
                        getWorkflowFactory().cancelApprovalWorkflow(approval);
                    }
                    catch (Exception e) {
                        throw new RuntimeException("Cannot delete a calendar entry, failed to cancel the approval request for the application process request.", e);
                    }
                    
                    approval.failApproval(UserLookup.getUser(), "Process request was cancelled.");
                }

                appRequest.getPropSheet().setPropValue("error", "Process request was cancelled");
            }
            else if (deploymentRequest.getRootRequest().equals(appRequest)) {
                appRequest.getPropSheet().setPropValue("error", "Process request was cancelled");
                appRequest.setResult(ExecutionResult.CANCELED);

            } else {
                result = true;
                getSession().delete(appRequest);
            }
        }

        return result;
    }

    /**
     * Deletes a recurring entry.
     * @param entry The entry. Not null.
     */
    public void deleteRecurringEntry(RecurringEntry entry) {
        // getCalendars returns a copy, so detaching inside the loop is safe. Each calendar owns
        // the join rows, so they must be removed before the entry is deleted, or they would still
        // reference it.
        for (Calendar calendar : entry.getCalendars()) {
            calendar.removeRecurringEntry(entry);
        }
        getSession().delete(entry);
    }

    /**
     * Retrieves a blackout for an id.
     * @param id The Id.
     * @return The blackout for the id.
     */
    public Blackout getBlackoutById(UUID id) {
        return (Blackout) getEntityForId(Blackout.class, id, "Blackout");
    }

    /**
     * Deletes a blackout from the database.
     * @param blackout The blackout. Not null.
     */
    public void deleteBlackout(Blackout blackout) {
        getSession().delete(blackout);
    }

    /**
     * @param calendar The calendar. Not null.
     * @param date The date. Not null.
     * @return True if the calendar has a blackout covering the given date; false otherwise.
     */
    public boolean isCalendarInBlackout(Calendar calendar, Date date) {
        // Dates are bound as epoch milliseconds. Both bounds are inclusive, so a date equal to a
        // blackout's end still counts as blacked out.
        Query query = getSession().createQuery("select count(distinct b) "
                + "from Blackout b "
                + "where b.calendar = :calendar "
                + "and b.startDate <= :date "
                + "and b.endDate >= :date");
        query.setParameter("calendar", calendar);
        query.setParameter("date", date.getTime());
        query.setMaxResults(1);
        
        Number count = (Number) query.uniqueResult();
        return (count != null && count.longValue() > 0);
    }
    
    /**
     * @param environment
     * @param date
     * @return True if the environment is in an active blackout; false otherwise.
     */
    public boolean isEnvironmentInBlackout(Environment environment, Date date) {
        // The join is inner, so an environment with no calendar or no blackouts yields a count of
        // 0, not null. An aggregate without group by always returns one row.
        Query query = getSession().createQuery(
                "select count(b) from Environment env join env.calendar.blackouts as b "
                + "where env = :environment "
                + "and b.startDate <= :date "
                + "and b.endDate >= :date");
        
        query.setParameter("environment", environment);
        query.setParameter("date", date.getTime());
        Number count = (Number) query.uniqueResult();
        
        return count.longValue() > 0;
    }
    
    /**
     * Asserts that the given environment is not in blackout, using the given date to evaluate.
     * @param environment The environment. Not null.
     * @param date The date. Not null.
     * @throws TranslatableException if the environment is in blackout.
     */
    public void assertEnvironmentNotInBlackout(Environment environment, Date date) {
        if (isEnvironmentInBlackout(environment, date)) {
            throw new TranslatableException("The given environment is under a blackout.");
        }
    }
    
    /**
     * Asserts that the given environment is not in blackout, using the current date to evaluate.
     * @param environment The environment. Not null.
     * @throws TranslatableException if the environment is in blackout.
     */
    public void assertEnvironmentNotInBlackout(Environment environment) {
        this.assertEnvironmentNotInBlackout(environment, new Date());
    }
    
    /**
     * @param calendar
     * @param fromDate
     * @param toDate
     * @return True if the calendar has unfired entries scheduled between the from date
     * and the to date inclusive; false otherwise.
     */
    public boolean hasCalendarScheduledEvents(Calendar calendar, Date fromDate, Date toDate) {
        // setMaxResults(1) stops uniqueResult from throwing when several entries match. Only
        // existence matters here.
        Query query = getSession().createQuery(
                "select e from CalendarEntry e where :calendar in elements(e.calendars) "
                + "and e.fired = false "
                + "and e.scheduledDate >= :fromDate "
                + "and e.scheduledDate <= :toDate");
        query.setParameter("calendar", calendar);
        query.setParameter("fromDate", fromDate.getTime());
        query.setParameter("toDate", toDate.getTime());
        query.setMaxResults(1);
        
        return query.uniqueResult() != null;
    }
    
    /**
     * Retrieves all of the entries in the database that
     * will occur between the given dates (inclusive.)
     * @param fromDate The starting date. Not null.
     * @param toDate The ending date. Not null.
     * @return The entries. Never null.
     */
    public List<CalendarEntry> getEntriesByDate(Date fromDate, Date toDate) {
        // This covers every calendar and includes fired entries. Both bounds are inclusive.
        Query query = getSession().createQuery(
                "select distinct e from CalendarEntry e where e.scheduledDate >= :fromDate "
                        + "and e.scheduledDate <= :toDate");
        query.setParameter("fromDate", fromDate.getTime());
        query.setParameter("toDate", toDate.getTime());

        return (List<CalendarEntry>) query.list();
    }
    
    /**
     * Retrieves all of the recurring entries the database
     * @return The recurring entries. Never null.
     */
    public List<RecurringEntry> getAllRecurringEntries() {
        return getAllEntities(RecurringEntry.class);
    }
    
    /**
     * Retrieves all of the recurring entries in the database that
     * will occur between the given dates (inclusive.)
     * @param fromDate The starting date. Not null.
     * @param toDate The ending date. Not null.
     * @return The entries. Never null.
     */
    public List<RecurringEntry> getRecurringEntriesByDate(Date fromDate, Date toDate) {
        // This filters on the stored scheduledDate only, which is the next due time. Later
        // occurrences that fall inside the range are not found this way; getInstances expands
        // them.
        Query query = getSession().createQuery("select e from RecurringEntry e where e.scheduledDate >= :fromDate "
                        + "and e.scheduledDate <= :toDate");
        query.setParameter("fromDate", fromDate.getTime());
        query.setParameter("toDate", toDate.getTime());

        return (List<RecurringEntry>) query.list();
    }

    /**
     * Retrieves all of blackouts that are in the database that
     * will occur between the given dates.
     * @param fromDate
     * @param toDate
     * @return The blackouts. Never null.
     */
    public List<Blackout> getBlackoutsByDate(Date fromDate, Date toDate) {
        // There are three overlap cases. With the range 10..20: a blackout 15..30 matches the
        // first clause, 5..15 the second, and 5..25 the third. The strict comparisons in the third
        // clause lose nothing, because a boundary case such as 10..25 is already caught by the
        // first.
        Query query = getSession().createQuery("select distinct b "
                + "from Blackout b "
                + "where (b.startDate >= :fromDate and b.startDate <= :toDate) "
                + "or (b.endDate >= :fromDate and b.endDate <= :toDate) "
                + "or (b.startDate < :fromDate and b.endDate > :toDate)");
        query.setParameter("fromDate", fromDate.getTime());
        query.setParameter("toDate", toDate.getTime());

        return (List<Blackout>) query.list();
    }

    /**
     * Retrieves all of the blackouts for the given calendar
     * between the given dates.
     * @param calendar The calendar. Not null.
     * @param fromDate The from date. Not null.
     * @param toDate The to date. Not null.
     * @return The blackouts. Never null.
     */
    public List<Blackout> getBlackoutsForCalendar(Calendar calendar, 
                                                  Date fromDate,
                                                  Date toDate) {
        List<Blackout> result = new ArrayList<Blackout>();
        
        StringBuilder hql = new StringBuilder();
        // AND binds tighter than OR. The outer parentheses make the calendar filter apply to all
        // three overlap cases; without them, blackouts from other calendars would match.
        hql.append("select distinct b from Blackout b ")
            .append("where b.calendar = :calendar ")
            .append("and (b.startDate >= :fromDate and b.startDate <= :toDate ")
            .append("or b.endDate >= :fromDate and b.endDate <= :toDate ")
            .append("or b.startDate < :fromDate and b.endDate > :toDate)");
        Query query = getSession().createQuery(hql.toString());
        query.setParameter("calendar", calendar);
        query.setParameter("fromDate", fromDate.getTime());
        query.setParameter("toDate", toDate.getTime());
        List<Blackout> blackouts = (List<Blackout>) query.list();
        
        result.addAll(blackouts); 
        
        return result;
    }
    
    /**
     * Retrieves the environment associated with the given calendar.
     * @param calendar The calendar. Not null.
     * @return The environment or null if one does not exist for the calendar.
     */
    public Environment getEnvironmentForCalendar(Calendar calendar) {
        Criteria criteria = getSession().createCriteria(Environment.class);
        criteria.add(Restrictions.eq("calendar", calendar));
        // If several environments share the calendar, the first row is returned instead of
        // uniqueResult throwing.
        criteria.setMaxResults(1);
        
        return (Environment) criteria.uniqueResult();
    }
    
    /**
     * Purges the calendar with its entries and blackouts from the database.
     * Requires an admin user; the system calendar cannot be purged.
     * @param calendar The calendar to delete along with all associated
     * entries and blackouts. Not null.
     */
    public void purgeCalendarAndAllEntriesFromDatabase(Calendar calendar) {
        // The admin check runs before anything else, so a non-admin call changes nothing.
        boolean isAdmin = SecurityConfiguration.getInstance().isUserWithAllPermissions(
                                UserLookup.getUser().getId());
        
        if (!isAdmin) {
            throw new AirSecurityException("Requires Admin user");
        }
        
        if (calendar.equals(getSystemCalendar())) {
            throw new IllegalArgumentException("Cannot delete system calendar");
        }

        // Children are removed first and the calendar last, so its collections can still be read
        // while they are being detached.
        for (Blackout blackout : calendar.getAllBlackouts()) {
            deleteBlackout(blackout);
        }
        
        purgeCalendarEntriesFromDatabaseForCalendar(calendar);
        purgeRecurringEntriesFromDatabaseForCalendar(calendar);
        
        getSession().delete(calendar);
    }
    
    private void purgeCalendarEntriesFromDatabaseForCalendar(Calendar calendar) {
        // work around to prevent ConcurrentModificationException
        List<CalendarEntry> entries = new ArrayList<CalendarEntry>(calendar.getCalendarEntryList());
        for (CalendarEntry entry : entries) {
            // An entry shared with other calendars is detached from all of them and deleted, not
            // just unlinked from this calendar.
            for (Calendar cal : entry.getCalendars()) {
                cal.removeCalendarEntry(entry);
            }
            getSession().delete(entry);
        }
    }
    
    private void purgeRecurringEntriesFromDatabaseForCalendar(Calendar calendar) {
        // work around to prevent ConcurrentModificationException   
        List<RecurringEntry> recurringEntries = new ArrayList<RecurringEntry>(calendar.getRecurringEntryList());
        for (RecurringEntry entry : recurringEntries) {
            for (Calendar cal : entry.getCalendars()) {
                cal.removeRecurringEntry(entry);
            }
            getSession().delete(entry);
        }
    }

    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }

    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

}
