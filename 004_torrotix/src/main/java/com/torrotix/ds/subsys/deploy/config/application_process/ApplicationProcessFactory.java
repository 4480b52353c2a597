/*
 * Looks up, creates, duplicates and deletes application processes kept in the versioned store, for
 * both applications and application templates. Reads go through path-based restores or metadata
 * queries on a process name or id. An application's lookup falls back to its template, and a
 * template's recorded commit is preferred over the latest revision when a template version is set.
 * Deleting checks the Manage Processes permission, removes future scheduled requests and their
 * calendar, recurring-entry and version-selector rows through HQL and SQL bulk statements, and
 * then flags the process as deleted. Duplication picks a free copy name and copies settings
 * across, and the unfilled-properties report adds tag selectors for for-each-tag activities.
 */
package com.torrotix.ds.subsys.deploy.config.application_process;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.property.web.rest.PropDefResource;
import com.torrotix.air.property.web.rest.PropSheetDefTreeResource;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.Persistent;
import com.torrotix.air.vc.metadata.RecordMetadataCondition;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.pattern.config.PatternApplicationProcessFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.persistence.versioned.metadata.ProcessMetadataGenerator;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.workflow.activity.EachTagIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RootActivityValidator;
import com.torrotix.ds.subsys.process.AbstractProcessVCFactory;
import com.torrotix.ds.subsys.process.PersistentProcess;
import com.torrotix.ds.web.rest.tag.TagResource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Query;

public class ApplicationProcessFactory
extends AbstractProcessVCFactory {

    /**
     * Used only at trace level, and every call is guarded by isTraceEnabled, so the message
     * strings are not concatenated unless tracing is on.
     */
    private final static Logger LOGGER = Logger.getLogger(ApplicationProcessFactory.class);

    /**
     * Resolves the shared factory through FactoryLookup on every call instead of holding a static
     * instance.
     */
    @Deprecated
    public static ApplicationProcessFactory getInstance() {
        return FactoryLookup.getApplicationProcessFactory();
    }

    /**
     * The collaborating factories are resolved once, when this factory is constructed, and reused
     * by the listing methods.
     */
    private final ApplicationTemplateFactory applicationTemplateFactory = FactoryLookup.getApplicationTemplateFactory();
    private final ApplicationFactory applicationFactory = FactoryLookup.getApplicationFactory();

    /**
     * @return List of ApplicationProcess objects
     */
    public List<ApplicationProcess> getAllApplicationProcesses() {
        // Application processes are loaded without external blueprints. Each template adds its
        // processes as of that template's recorded commit. Only each per-application or
        // per-template block is sorted, not the combined list.
        List<ApplicationProcess> result = new ArrayList<>();
        // application scoped processes
        List<Application> applicationList = applicationFactory.getAllApplications();
        List<ApplicationTemplate> templateList = applicationTemplateFactory.getLatestApplicationTemplates();
        for (Application application : applicationList) {
            List<ApplicationProcess> applicationProcesses = getApplicationProcesses(application, false);
            result.addAll(applicationProcesses);
        }
        // template scoped processes
        for (ApplicationTemplate template : templateList) {
            result.addAll(getApplicationProcesses(template));
        }
        return result;
    }

    /**
     * @param application
     * @return List of ApplicationProcess objects
     */
    public List<ApplicationProcess> getApplicationProcesses(Application application) {
        return getApplicationProcesses(application, true);
    }

    /**
     * @param application
     * @param loadExternal flag for whether to load external processes
     * @return sorted list of ApplicationProcess objects
     */
    public List<ApplicationProcess> getApplicationProcesses(Application application, boolean loadExternal) {
        // Three sources feed one list: processes stored under the application's own path,
        // processes under its template's path at the template's commit, and, when loadExternal is
        // set, blueprint processes that the pattern factory adds to this same list. Sorting comes
        // after all three so blueprint entries are ordered with the rest; this relies on
        // ApplicationProcess being Comparable.
        List<ApplicationProcess> result = new ArrayList<>();
        //owned
        result.addAll(restoreAllInPath(ApplicationProcess.class, application.getPath()+"/processes"));
        // inherited
        if (application.getApplicationTemplateId() != null) {
            ApplicationTemplate template = application.getApplicationTemplate();
            // Inherited processes are read at the commit held in the persistence data of the
            // template object the application returns, not at the template's newest edits.
            result.addAll(restoreAllInPathForCommit(ApplicationProcess.class, template.getPath()+"/processes", template.getPersistenceData().getCommit()));
        }
        // ucdp blueprints
        if (loadExternal) {
            getPatternsApplicationProcessFactory()
                    .addUcdpBlueprintsAsApplicationProcesses(application, result);
        }
        Collections.sort(result);
        return result;
    }

    /**
     * Unlike getApplicationProcesses, this returns only the processes stored under the
     * application's own path, unsorted, with no template or blueprint entries.
     */
    public List<ApplicationProcess> getOwnedApplicationProcesses(Application application) {
        return restoreAllInPath(ApplicationProcess.class, application.getPath()+"/processes");
    }

    /**
     * @param appTemplate
     * @return List of ApplicationProcess objects
     */
    public List<ApplicationProcess> getApplicationProcesses(ApplicationTemplate appTemplate) {
        List<ApplicationProcess> result = new ArrayList<>();
        result.addAll(restoreAllInPathForCommit(ApplicationProcess.class, appTemplate.getPath()+"/processes", appTemplate.getPersistenceData().getCommit()));
        Collections.sort(result);
        return result;
    }

    /**
     * @param appTemplate
     * @return List of ApplicationProcess objects
     */
    public List<ApplicationProcess> getLatestApplicationProcesses(ApplicationTemplate appTemplate) {
        // Reads the template's processes without pinning them to the template's commit and without
        // sorting, unlike getApplicationProcesses(ApplicationTemplate).
        return restoreAllInPath(ApplicationProcess.class, appTemplate.getPath()+"/processes");
    }

    /**
     * @param application
     * @param name
     * @return ApplicationProcess
     */
    public ApplicationProcess getApplicationProcessForName(Application application, String name) {
        // The trailing % acts as a wildcard, so the metadata query covers every record under the
        // application's path whose process name metadata equals the given name.
        String path = application.getPath()+"/%";
        List<Persistent> latestPersistents =
                VCUtil.getInstance().getSession().getLatestPersistentsWithAllMetadataInPath(
                        path,
                        true,
                        new RecordMetadataCondition[] {
                                new RecordMetadataCondition(
                                        ProcessMetadataGenerator.class,
                                        "name",
                                        name,
                                        RecordMetadataCondition.MetadataComparison.EQ)
                        });

        ApplicationProcess result = null;
        // A match counts only when exactly one record is found; zero or several matches both leave
        // result null.
        if (latestPersistents.size() == 1) {
            result = (ApplicationProcess) latestPersistents.get(0);
        }

        //check template
        if (result == null && application.getApplicationTemplateId() != null) {
            ApplicationTemplate applicationTemplate = application.getApplicationTemplate();
            result = getApplicationProcessForName(applicationTemplate, name);
        }
        return result;
    }

    /**
     * @param appTemplate
     * @param name
     * @return ApplicationProcess
     */
    public ApplicationProcess getApplicationProcessForName(ApplicationTemplate appTemplate, String name) {
        // Matches any record under the template's path by its name metadata, with no commit
        // pinning. As for applications, a process is returned only on a single hit.
        String path = appTemplate.getPath()+"/%";
        List<Persistent> latestPersistents =
                VCUtil.getInstance().getSession().getLatestPersistentsWithAllMetadataInPath(
                        path,
                        true,
                        new RecordMetadataCondition[] {
                                new RecordMetadataCondition(
                                        ProcessMetadataGenerator.class,
                                        "name",
                                        name,
                                        RecordMetadataCondition.MetadataComparison.EQ)
                            });

        ApplicationProcess result = null;
        if (latestPersistents.size() == 1) {
            result = (ApplicationProcess) latestPersistents.get(0);
        }

        return result;
    }

    /**
     * @param reference
     * @return ApplicationProcess
     */
    public ApplicationProcess getApplicationProcess(ApplicationProcessReference reference) {
        // A reference resolves through the id-and-version overload, so a version of -1 yields the
        // latest revision.
        return getApplicationProcessForId(
                reference.getApplicationProcessId(),
                reference.getVersion());
    }

    /**
     * @param application
     * @param applicationProcessId
     * @return ApplicationProcess
     */
    public ApplicationProcess getApplicationProcessForIdAndTemplate(Application application, UUID applicationProcessId) {
        ApplicationProcess applicationProcess = null;

        // A template version of null or -1 skips the pinned lookup. Otherwise the id is resolved
        // at the commit of the application's template, giving the process as that template
        // revision stored it.
        Integer appTemplateVersion = application.getApplicationTemplateVersion();
        if (appTemplateVersion != null && appTemplateVersion.intValue() != -1) {
            ApplicationTemplate template = application.getApplicationTemplate();
            long commitNum = template.getPersistenceData().getCommit();
            applicationProcess = getApplicationProcessForCommit(applicationProcessId, commitNum);
        }

        // Falls back to the latest revision whenever the commit-pinned lookup was skipped or
        // returned null.
        if (applicationProcess == null) {
            applicationProcess = getApplicationProcessForId(applicationProcessId);
        }

        return applicationProcess;
    }

    /**
     * Lets the shared process logic in the base factory resolve ids through the
     * application-process lookup.
     */
    @Override
    protected PersistentProcess getPersistentProcessForId(UUID id) {
        return getApplicationProcessForId(id);
    }

    /**
     * @param applicationProcessId
     * @return ApplicationProcess
     */
    public ApplicationProcess getApplicationProcessForId(UUID applicationProcessId) {
        // Searches all latest records, not limited to any path, for id metadata equal to the
        // UUID's string form. A result is used only when exactly one record matches, and it must
        // pass assertRead before it is returned.
        List<Persistent> latestPersistents =
                VCUtil.getInstance().getSession().getLatestPersistentsWithAllMetadata(
                        new RecordMetadataCondition[] {
                                new RecordMetadataCondition(
                                        ProcessMetadataGenerator.class,
                                        "id",
                                        applicationProcessId.toString(),
                                        RecordMetadataCondition.MetadataComparison.EQ)
                            });

        ApplicationProcess result = null;
        if (latestPersistents.size() == 1) {
            result = (ApplicationProcess) latestPersistents.get(0);
            if (result != null) {
                result.assertRead();
            }
        }

        return result;
    }

    /**
     * Starts from the latest revision and restores an older one from the same path only when a
     * specific version is requested. Example: with latest relative version 5, a request for
     * version 3 restores the path at 3, while 5 or -1 returns the latest object unchanged. A
     * restored object is also checked with assertRead.
     */
    public ApplicationProcess getApplicationProcessForId(UUID applicationProcessId, Integer version) {
        ApplicationProcess result = getApplicationProcessForId(applicationProcessId);
        if (result != null) {
            int latestVersion = result.getPersistenceData().getRelativeVersion();
            if (version != -1 && latestVersion != version) {
                String path = result.getPersistenceData().getPath();
                result = restore(ApplicationProcess.class, path, version);
                if (result != null) {
                    result.assertRead();
                }
            }
        }

        return result;
    }

    /**
     * @param applicationProcessId
     * @return ApplicationProcess
     */
    public ApplicationProcess getApplicationProcessForCommit(UUID applicationProcessId, Long commit) {

        // Loads the latest revision first to learn its path, then restores the process at the
        // given commit when the commits differ. Example: with latest commit 120 and requested
        // commit 97, the process is restored at 97. No assertRead follows this restore.
        ApplicationProcess result = getApplicationProcessForId(applicationProcessId);
        if (result != null) {
            long latestCommit = result.getPersistenceData().getCommit();
            if (latestCommit != commit) {
                String path = result.getPersistenceData().getPath();
                result = restoreForCommit(ApplicationProcess.class, path, commit);
            }
        }

        return result;
    }

    public ApplicationProcess getApplicationProcessForPath(String path, Integer version) {
        // Restores directly by path and version, with no id lookup and no assertRead.
        return restore(ApplicationProcess.class, path, version);
    }

    public List<Commit> getCommits(ApplicationProcess applicationProcess) {
        // Delegates to the base factory's commit history for this process.
        return super.getCommits(applicationProcess);
    }

    /**
     * @param application
     * @param name
     * @return ApplicationProcess
     */
    public ApplicationProcess createApplicationProcess(Application application, String name) {
        // The Manage Processes action must be allowed on the application before the new process is
        // built and saved in the current session.
        application.assertAction("Manage Processes");
        ApplicationProcess result = new ApplicationProcess(application, name);

        getSession().saveOrUpdate(result);
        return result;
    }

    /**
     * @param appTemplate
     * @param name
     * @return ApplicationProcess
     */
    public ApplicationProcess createApplicationProcess(ApplicationTemplate appTemplate, String name) {
        // The same permission rule applies, here against the template.
        appTemplate.assertAction("Manage Processes");
        ApplicationProcess result = new ApplicationProcess(appTemplate, name);

        getSession().saveOrUpdate(result);
        return result;
    }

    /**
     * @param applicationProcess
     */
    public void deleteApplicationProcess(ApplicationProcess applicationProcess) {
        // Permission is checked on the owning application when the process has an application id,
        // and on its template otherwise, which is the same rule assertManageProcesses applies.
        if (applicationProcess.getApplicationId() != null) {
            // process belongs to an application rather than a template
            applicationProcess.getApplication().assertAction("Manage Processes");
        }
        else {
            applicationProcess.getApplicationTemplate().assertAction("Manage Processes");
        }

        // Delete all future requests for the process
        deleteFutureRequestsForApplicationProcess(applicationProcess);

        // Future scheduled requests have already been removed above. The process record itself is
        // only flagged as deleted, not removed.
        applicationProcess.getPersistenceData().setDeleted(true);
    }

    public void deleteFutureRequestsForApplicationProcessOfSpecifiedApplication(ApplicationProcess process, Application application) {
        // Keeps only the future requests whose application equals the given one, then deletes them
        // through the same cleanup as the whole-process variant.
        List<ApplicationProcessRequest> allFutureRequests = getFutureApplicationProcessRequestsForProcess(process);
        List<ApplicationProcessRequest> applicationFutureRequests = new ArrayList<>();
        for (ApplicationProcessRequest request : allFutureRequests) {
            if (application.equals(request.getApplication())) {
                applicationFutureRequests.add(request);
            }
        }
        deleteFutureProcessRequests(process, applicationFutureRequests);
    }

    public void deleteFutureRequestsForApplicationProcess(ApplicationProcess process) {
        List<ApplicationProcessRequest> futureRequests = getFutureApplicationProcessRequestsForProcess(process);
        deleteFutureProcessRequests(process, futureRequests);
    }

    private void deleteFutureProcessRequests(ApplicationProcess process, List<ApplicationProcessRequest> futureRequests) {
        // Calendar entry ids are collected first because the query that finds them joins through
        // the request rows deleted below. Once those rows are gone, the ids can no longer be
        // found.
        List<UUID> entryIDs = getFutureCalendarEntryIdsFor(futureRequests);

        // Mapping rows point at entries by entry_id and are removed before the entries themselves,
        // which are deleted at the end of this method.
        deleteCalendarEntryToCalendarMappings(entryIDs);
        // Recurring entries are matched by the process id alone, independent of the request list
        // passed in.
        deleteRecurringEntriesFor(process);
        // Version selectors tied to the requests are deleted before the requests themselves.
        deleteVersionSelectorsFor(futureRequests);
        // With no requests the bulk delete is skipped, so no IN clause is built from an empty
        // list. Each helper below uses the same guard.
        if (futureRequests.isEmpty()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("There is nothing to delete from rt_app_process_request");
            }
        }
        else {
            // This is an HQL bulk delete by entity, so the request objects themselves are bound as
            // the IN list.
            Query query = UDTxManagerLookup.get().getSession()
                    .createQuery("DELETE FROM ApplicationProcessRequest AS apr WHERE apr IN :aprs");
            query.setParameterList("aprs", futureRequests);
            int numRowsDeleted = query.executeUpdate();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Deleted " + numRowsDeleted + " rows from rt_app_process_request");
            }
        }

        // Calendar entries go last, after the requests that joined to them and the mappings that
        // referenced them.
        if (!entryIDs.isEmpty()) {
            Query query = UDTxManagerLookup.get().getSession()
                    .createQuery("DELETE FROM CalendarEntry WHERE id IN :ids");
            query.setParameterList("ids", entryIDs);
            int numRowsDeleted = query.executeUpdate();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Deleted " + numRowsDeleted + " rows from cal_entry");
            }
        }
        else {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("There is nothing to delete from cal_entry");
            }
        }
    }

    private List<UUID> getFutureCalendarEntryIdsFor(List<ApplicationProcessRequest> requests) {
        List<UUID> entryIDs;
        // With no requests, a new empty list is returned without a query, so the caller's empty
        // checks still work.
        if (requests.isEmpty()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Skipping getFutureCalendarEntryIdsFor() because no AppicationProcessRequests were specified.");
            }
            entryIDs = new ArrayList<>();
        }
        else {
            // Selects the ids of the calendar entries joined from each request. The untyped result
            // list is taken as a list of UUIDs.
            Query query = UDTxManagerLookup.get().getSession()
                    .createQuery("SELECT ce.id FROM ApplicationProcessRequest AS apr JOIN apr.calendarEntry AS ce WHERE apr IN :requests");
            query.setParameterList("requests", requests);
            entryIDs = query.list();
        }

        return entryIDs;
    }

    private void deleteCalendarEntryToCalendarMappings(List<UUID> entryIds) {
        if (entryIds.isEmpty()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("There is nothing to delete from cal_entry_to_calendar");
            }
        }
        else {
            // This native SQL delete binds entry ids as strings, so each UUID is converted with
            // toString first.
            List<String> entryIdStrings = new ArrayList<>();
            for (UUID id : entryIds) {
                entryIdStrings.add(id.toString());
            }
            Query query = UDTxManagerLookup.get().getSession()
                    .createSQLQuery("DELETE FROM cal_entry_to_calendar WHERE entry_id IN :ids");
            query.setParameterList("ids", entryIdStrings);
            int numRowsDeleted = query.executeUpdate();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Deleted " + numRowsDeleted + " rows from cal_entry_to_calendar");
            }
        }
    }

    private void deleteRecurringEntriesFor(ApplicationProcess process) {
        // Finds recurring calendar entries by a text match on their stored event data. The pattern
        // looks for the key applicationProcessId followed by this process's id, with % wildcards
        // before it and after the id.
        Query query = UDTxManagerLookup.get().getSession()
                .createSQLQuery("SELECT id FROM cal_recurring_entry WHERE event_data LIKE :procIdPattern");
        query.setParameter("procIdPattern", "%\"applicationProcessId\":\"" + process.getId().toString() + "%");
        List<String> recurringEntryIds = query.list();
        if (recurringEntryIds.isEmpty()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("There is nothing to delete from cal_recurring_entry_to_cal");
                LOGGER.trace("There is nothing to delete from cal_recurring_entry");
            }
        }
        else {
            // Links from recurring entries to calendars are removed before the recurring entries,
            // in the same order used for one-off entries above.
            query = UDTxManagerLookup.get().getSession()
                    .createSQLQuery("DELETE FROM cal_recurring_entry_to_cal WHERE recurring_entry_id IN :ids");
            query.setParameterList("ids", recurringEntryIds);
            int numRowsDeleted = query.executeUpdate();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Deleted " + numRowsDeleted + " rows from cal_recurring_entry_to_cal");
            }

            query = UDTxManagerLookup.get().getSession()
                    .createSQLQuery("DELETE FROM cal_recurring_entry WHERE id IN :ids");
            query.setParameterList("ids", recurringEntryIds);
            numRowsDeleted = query.executeUpdate();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Deleted " + numRowsDeleted + " rows from cal_recurring_entry");
            }
        }
    }

    public List<ApplicationProcessRequest> getFutureApplicationProcessRequestsForProcess(ApplicationProcess process) {
        // A request counts as future only when its calendar entry is scheduled strictly after the
        // current time in epoch milliseconds, so one scheduled exactly now is excluded.
        Query query = UDTxManagerLookup.get().getSession()
                .createQuery(" SELECT apr"
                 + " FROM ApplicationProcessRequest apr"
                 + " WHERE apr.applicationProcessId = :id"
                 + " AND apr.calendarEntry.scheduledDate > :now");

        query.setParameter("id", process.getId());
        query.setParameter("now", Calendar.getInstance().getTimeInMillis());

        return query.list();
    }

    private void deleteVersionSelectorsFor(List<ApplicationProcessRequest> requests) {
        if (requests.isEmpty()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("There is nothing to delete from rt_version_selector of rt_app_proc_req_to_version");
            }
        }
        else {
            // Selectors are removed through HQL by their request, before the native join-table
            // delete below.
            Query query = UDTxManagerLookup.get().getSession()
                    .createQuery("DELETE FROM VersionSelector AS vs WHERE vs.request IN :aprs");
            query.setParameterList("aprs", requests);
            int numRowsDeleted = query.executeUpdate();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Deleted " + numRowsDeleted + " rows from rt_version_selector");
            }

            // The native SQL delete on rt_app_proc_req_to_version needs the request ids as
            // strings.
            List<String> aprIds = new ArrayList<>(requests.size());
            for (ApplicationProcessRequest request : requests) {
                aprIds.add(request.getId().toString());
            }
            query = UDTxManagerLookup.get().getSession()
                    .createSQLQuery("DELETE FROM rt_app_proc_req_to_version WHERE app_process_request_id IN :ids");
            query.setParameterList("ids", aprIds);
            numRowsDeleted = query.executeUpdate();
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Deleted " + numRowsDeleted + " rows from rt_app_proc_req_to_version");
            }
        }
    }

    public ApplicationProcess createDuplicateProcess(Application application, ApplicationProcess originalProcess) {
        // Picks the first free name: the original, then the '%s (copy)' pattern, then '%s (copy
        // 2)', '%s (copy 3)' and so on, built by getNextName. Example: for Deploy, with Deploy and
        // Deploy (copy) taken, copyCount 1 finds the copy taken and copyCount 2 yields Deploy
        // (copy 2), which is free. Names come through getApplicationProcessForName, so names held
        // by the template also count as taken.
        String originalName = originalProcess.getName();
        String applicationProcessName = originalName;
        ApplicationProcess existingProcess = getApplicationProcessForName(application, applicationProcessName);
        boolean exists = existingProcess != null;
        int copyCount = 1;
        while (exists) {
            applicationProcessName = getNextName(originalName, copyCount);
            ApplicationProcess existingCopy =
                    getApplicationProcessForName(application, applicationProcessName);
            exists = existingCopy != null;
            copyCount++;
        }

        // Creating through createApplicationProcess applies the Manage Processes check on the
        // application before any settings are copied.
        ApplicationProcess newProcess = createApplicationProcess(application, applicationProcessName);
        return copyProcessSettings(newProcess, originalProcess);
    }

    public ApplicationProcess createDuplicateProcess(ApplicationTemplate appTemplate, ApplicationProcess originalProcess) {
        String originalName = originalProcess.getName();
        String applicationProcessName = originalName;
        // Same naming loop as the application variant, but names are checked only against
        // processes under the template's own path.
        ApplicationProcess existingProcess = getApplicationProcessForName(appTemplate, applicationProcessName);
        boolean exists = existingProcess != null;
        int copyCount = 1;
        while (exists) {
            applicationProcessName = getNextName(originalName, copyCount);
            ApplicationProcess existingCopy =
                    getApplicationProcessForName(appTemplate, applicationProcessName);
            exists = existingCopy != null;
            copyCount++;
        }

        ApplicationProcess newProcess = createApplicationProcess(appTemplate, applicationProcessName);
        return copyProcessSettings(newProcess, originalProcess);
    }

    /**
     * save JSON for a prop def
     * @param applicationProcess
     * @param propDefJson
     * @throws JSONException
     */
    public void savePropDef(ApplicationProcess applicationProcess, JSONObject propDefJson) throws JSONException {
        // Permission is checked on the owning application or template before anything changes.
        assertManageProcesses(applicationProcess);

        String name = JSONUtilities.getStringFromJsonObject(propDefJson, "name");
        String typeString = JSONUtilities.getStringFromJsonObject(propDefJson, "type");
        PropSheetDef propSheetDef = applicationProcess.getPropSheetDef();
        // An existing definition with this name is updated in place and its type field is ignored.
        // Only a new definition uses the type, where an unknown type name makes valueOf throw
        // IllegalArgumentException.
        PropDef propDef = propSheetDef.getPropDef(name);
        if (propDef == null) {
            PropDef.PropDefType type = PropDef.PropDefType.valueOf(typeString);
            propDef = propSheetDef.createPropDef(type, name);
        }
        PropDefResource.getInstance().setValuesFromJSON(propDef, propDefJson);
        // The edit goes to the prop sheet def rather than through a process setter, so the
        // process's persistence data is flagged dirty here.
        applicationProcess.getPersistenceData().setDirty(true);
    }

    /**
     * deletes prop def from process
     * @param propertyName
     */
    public void deletePropDef(String propertyName, ApplicationProcess applicationProcess) {
        assertManageProcesses(applicationProcess);
        PropSheetDef propSheetDef = applicationProcess.getPropSheetDef();
        PropDef propDef = propSheetDef.getPropDef(propertyName);
        if (propDef != null) {
            propSheetDef.removePropDef(propDef);
        }
        // The dirty flag is set even when no definition with that name existed.
        applicationProcess.getPersistenceData().setDirty(true);
    }

    /** @see AbstractProcessVCFactory */
    @Override
    public JSONArray getUnfilledProperties(UUID processId) throws Exception {

        // Resolves the latest revision and reports against the process's application, with no
        // snapshot.
        ApplicationProcess process = getApplicationProcessForId(processId);
        Application application = process.getApplication();

        return getUnfilledProperties(process, application, null);
    }

    public JSONArray getUnfilledProperties(ApplicationProcess process, Application application, Snapshot snapshot) throws Exception {
        // Starts from the process's own unfilled property tree, flattened into a JSON array. One
        // synthesized entry is then appended for each for-each-tag activity found anywhere under
        // the root.
        PropSheetDefTree unfilledProperties = process.getUnfilledProperties(application, snapshot);
        // PropDef tree to flat property array:
        JSONArray result = PropSheetDefTreeResource.getInstance().getFlatPropDefArray(unfilledProperties);
        // iterate over for-each-tag activities:
        Activity rootActivity = process.getActivityGraph().getRootActivity();
        // A process with no root activity reports only the unfilled properties from its sheet.
        if (rootActivity != null) {
            List<Activity> rawForEachTagChildren = rootActivity.getDescendantsWithClass(EachTagIteratorActivity.class);

            for (Activity activity : rawForEachTagChildren) {
                //synthesize PropSheetDef
                PropSheetDef propSheetDef = new PropSheetDef(activity.getName());
                // Each synthesized definition is a required ordered tag multi-select named after
                // the activity plus /activity.tag.ids, and labelled with the activity name and the
                // translated word for tags. Example: an activity named Rollout yields the property
                // Rollout/activity.tag.ids.
                PropDef tagPropDef = propSheetDef.createPropDef(
                        PropDef.PropDefType.ORDERED_TAG_MULTI_SELECT,
                        activity.getName() + "/" + "activity.tag.ids");
                tagPropDef.setLabel(activity.getName() + "/" + TranslateUtil.i18n("tags"));
                tagPropDef.setRequired(true);

                // flatten synthesized PropSheetDef
                JSONObject tagPropDefJson = PropDefResource.getInstance().toJSON(tagPropDef, JSONOutputType.BASIC);

                // add allowed values
                tagPropDefJson.put("allowedValues", new TagResource().toJSON(((EachTagIteratorActivity) activity).getTags()));
                // The allowedValues key carries the activity's configured tags in TagResource's
                // JSON form.
                result.put(tagPropDefJson);
            }
        }

        return result;
    }

    private String getNextName(String originalName, int copyCount) {
        String result = "";
        // copyCount 1 uses the pattern without a number; every later count puts the count in the
        // pattern, as in '%s (copy 2)'. Both patterns pass through TranslateUtil with the original
        // name.
        if (copyCount == 1) {
            result = TranslateUtil.getInstance().getValue("%s (copy)", originalName);
        }
        else {
            result = TranslateUtil.getInstance().getValue("%s (copy %s)", originalName, copyCount);
        }

        return result;
    }

    private ApplicationProcess copyProcessSettings(ApplicationProcess newProcess, ApplicationProcess originalProcess) {
        newProcess.setInventoryManagementType(originalProcess.getInventoryManagementType());

        // The original's root activity must pass assertValid and
        // assertPermissionToSubprocessesForNewProcess before it is set on the copy. A failing
        // assertion throws after createApplicationProcess has already saved the new process.
        Activity rootActivity = originalProcess.getActivityGraph().getRootActivity();
        RootActivityValidator validator = new RootActivityValidator(rootActivity);
        validator.assertValid();
        validator.assertPermissionToSubprocessesForNewProcess();
        newProcess.getActivityGraph().setRootActivity(rootActivity);

        // The remaining settings come from the original's getters. The name and owner set at
        // creation, and anything not listed here, keep the new process's own values.
        newProcess.setPropSheetDef(originalProcess.getPropSheetDef());
        newProcess.setRequiredRoleId(originalProcess.getRequiredRoleId());
        newProcess.setVersionPresets(originalProcess.getVersionPresets());
        newProcess.setOfflineAgentHandling(originalProcess.getOfflineAgentHandling());
        newProcess.setDescription(originalProcess.getDescription());

        return newProcess;
    }

    private PatternApplicationProcessFactory getPatternsApplicationProcessFactory() {
        // Resolved on each call rather than stored in a field.
        return FactoryLookup.getPatternApplicationProcessFactory();
    }

    private void assertManageProcesses(ApplicationProcess process) {
        // Same owner rule as deleteApplicationProcess: the application when the process has an
        // application id, the template otherwise.
        if (process.getApplicationId() != null) {
            process.getApplication().assertAction("Manage Processes");
        }
        else {
            process.getApplicationTemplate().assertAction("Manage Processes");
        }
    }
}
