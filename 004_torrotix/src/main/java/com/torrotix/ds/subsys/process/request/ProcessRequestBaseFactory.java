/*
 * Deletes batches of process requests along with the rows tied to them: their property contexts
 * and those contexts' values, sheets and group mappings, their workflow metadata, and (for typed
 * requests) their calendar entries and calendar mappings. deleteProcessRequestsBase drives the
 * work, running a fixed sequence of HQL and native SQL statements on the inherited session for
 * each chunk of at most 500 ids. The statements come from string templates holding a placeholder.
 * getQuery fills it with the entity's class name, and the MySQL path fills it with the table name
 * read from the class's @Table annotation. Subclasses pick the targeted entity through
 * ProcessRequestType.
 */
package com.torrotix.ds.subsys.process.request;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.DatabaseUtil;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.Table;

import org.hibernate.Query;

/**
 * Factory for ProcessRequests. Helper class so that we can use all the ProcessRequest stuff in different
 * factories that will be able to do different things depending on which type of process request you're dealing with
 */
public abstract class ProcessRequestBaseFactory extends DatabaseFactory {
    /**
     * Marker swapped out of the templates below. HQL templates receive the fully qualified class
     * name, and the MySQL native template receives the table name.
     */
    protected final String ENTITY_NAME_PLACEHOLDER = "entity_name_placeholder"; //name of the process request entity needs to be swapped in

    /**
     * Maps each request kind to the entity class substituted into the templates.
     * GENERIC_PROCESS_REQUEST also turns off the calendar-entry lookup and deletion.
     */
    public enum ProcessRequestType {
        APPLICATION_PROCESS_REQUEST(ApplicationProcessRequest.class),
        COMPONENT_PROCESS_REQUEST(ComponentProcessRequest.class),
        GENERIC_PROCESS_REQUEST(ProcessRequest.class);

        private final Class clazz;

        ProcessRequestType(Class clazz) {
            this.clazz = clazz;
        }

        public Class getClassForEnum() {
            return this.clazz;
        }
    }

    /**
     * Only consulted to choose between the MySQL and the generic workflow metadata delete.
     */
    private DatabaseUtil databaseUtil = new DatabaseUtil();

    /**
     * Package-private so code in this package can supply its own DatabaseUtil, which replaces the
     * default instance created by the field initializer.
     */
    ProcessRequestBaseFactory (DatabaseUtil util) {
        this();
        databaseUtil = util;
    }

    protected ProcessRequestBaseFactory() { }

    /**
     * Works chunk by chunk. It first collects context and calendar entry ids, because those
     * lookups go through the request rows. It then clears context children, deletes workflow
     * metadata, fills DeletableTrace, and deletes the requests. Contexts, calendar mappings and
     * calendar entries go last. Example: 1200 ids run as chunks of 500, 500 and 200; an empty list
     * runs no statement at all.
     */
    protected void deleteProcessRequestsBase (List<UUID> requestIds, ProcessRequestType type) {
        while (!requestIds.isEmpty()) {
            // Caps each :requests IN list at 500 bound values.
            int split = Math.min (requestIds.size(), 500);

            // Both are subList views. Reassigning the local to the remainder shrinks it until the
            // loop ends, and the caller's list is not modified.
            List<UUID> requestSubList = requestIds.subList(0, split);
            requestIds = requestIds.subList(split, requestIds.size());

            //this query is silly, but it should work to collect all the context
            //associated with the property context that will be deleted
            Query getContextQuery = getQuery(fetchContextListQueryString, requestSubList, type);
            getContextQuery.list();
            List<UUID> contextIds = getContextQuery.list();
            List<UUID> calendarEntryIds = new ArrayList<>();

            // Only application and component requests look up calendar entries; for the generic
            // type the list stays empty.
            if (!type.equals(ProcessRequestType.GENERIC_PROCESS_REQUEST)) {
                Query getCalendarEntryQuery = getQuery(fetchCalendarEntryListQueryString, requestSubList, type);
                calendarEntryIds = getCalendarEntryQuery.list();
            }

            // Values go before the sheets they hang off. All three deletes run before the contexts
            // themselves are removed further down, so the subqueries can still resolve the
            // contexts by id.
            if (!contextIds.isEmpty()) {
                //clear child propValues
                Query propValueQuery = getSession().createQuery(propValueQueryString);
                propValueQuery.setParameterList("contexts", contextIds);
                propValueQuery.executeUpdate();

                //clear child propSheets
                Query propSheetQuery = getSession().createQuery(propSheetQueryString);
                propSheetQuery.setParameterList("contexts", contextIds);
                propSheetQuery.executeUpdate();

                //clear linking mapping
                Query contextMapQuery = getSession().createQuery(contextMapQueryString);
                contextMapQuery.setParameterList("contexts", contextIds);
                contextMapQuery.executeUpdate();
            }

            Query workflowMetadataQuery;

            // MySQL uses a native SQL delete with a join on the request table
            if(databaseUtil.isUsingMySQL()) {
                workflowMetadataQuery = getQueryWorkflowMetadataMySQL(workflowMetadataSQLQueryStringForMySql, requestSubList, type);
            }
            else {
                workflowMetadataQuery = getQuery(workflowMetadataQueryStringForOtherDbs, requestSubList, type);
            }

            workflowMetadataQuery.executeUpdate();

            //insert records into DeletableTrace that need to be deleted
            Query workflowTraceQuery = getQuery(workflowTraceQueryString, requestSubList,type);
            workflowTraceQuery.executeUpdate();

            //Delete process requests
            Query requestQuery = getQuery (requestQueryString, requestSubList,type);
            requestQuery.executeUpdate();

            //Delete contexts
            if (!contextIds.isEmpty()) {
                Query deleteContextQuery = getSession().createQuery(contextQueryString);
                deleteContextQuery.setParameterList("contexts", contextIds);
                deleteContextQuery.executeUpdate();
            }

            // Delete calendar entry mappings and calendar entries
            if (!type.equals(ProcessRequestType.GENERIC_PROCESS_REQUEST) && !calendarEntryIds.isEmpty()) {
                deleteCalendarEntryToCalendarMappings(calendarEntryIds);
                //delete calendar entries
                Query deleteCalendarEntryQuery = getSession().createQuery(deleteCalendarEntryQueryString);
                deleteCalendarEntryQuery.setParameterList("calEntryIds", calendarEntryIds);
                deleteCalendarEntryQuery.executeUpdate();
            }
        }
    }

    /**
     * Example: for GENERIC_PROCESS_REQUEST the placeholder becomes
     * com.torrotix.ds.subsys.process.request.ProcessRequest, giving "delete from
     * com.torrotix.ds.subsys.process.request.ProcessRequest pr where pr.id in (:requests)" with
     * the chunk bound to :requests.
     */
    private Query getQuery(String baseQuery, List<UUID> requests, ProcessRequestType type) {
        String queryString = baseQuery.replace(ENTITY_NAME_PLACEHOLDER, type.getClassForEnum().getName());
        Query query = getSession().createQuery( queryString );
        query.setParameterList("requests", requests );
        return query;
    }

    /**
     * Native SQL, so the UUIDs are bound as their string forms.
     */
    private void deleteCalendarEntryToCalendarMappings(List<UUID> calendarEntryIds) {
        // build string list of uuids
        List<String> entryIdStrings = new ArrayList<String>();
        for (UUID id : calendarEntryIds) {
            entryIdStrings.add(id.toString());
        }

        // delete the mappings
        Query query = getSession().createSQLQuery(deleteCalEntryToCalMappingsSQLQueryString);
        query.setParameterList("ids", entryIdStrings);
        query.executeUpdate();
    }

    /**
     * The native query binds request ids as strings and targets the table name instead of the
     * entity name.
     */
    private Query getQueryWorkflowMetadataMySQL(String baseQuery, List<UUID> requestIds, ProcessRequestType type) {
        // swap the table name
        String queryString = baseQuery.replace(ENTITY_NAME_PLACEHOLDER, getTableForProcessRequestType(type));

        // build string list of uuids
        List<String> reqStrings = new ArrayList<String>();
        for (UUID id : requestIds) {
            reqStrings.add(id.toString());
        }

        // set the parameter
        return getSession().createSQLQuery(queryString).setParameterList("requests", reqStrings);
    }

    protected String getTableForProcessRequestType(ProcessRequestType type) {
        Class processRequestType = type.getClassForEnum();
        Table table = (Table) processRequestType.getAnnotation( Table.class );
        return table.name();
    }

    /**
     * Templates below bind contexts through :contexts, requests through :requests and calendar
     * entries through :calEntryIds or :ids.
     */
    private String propValueQueryString =
        "delete from PropValue pv where pv.propSheet in "
        + "        (select cxt.propSheet from "
        + "        PropertyContext cxt "
        + "        where cxt.id in (:contexts))";

    private String propSheetQueryString =
        "delete from PropSheet ps where ps in "
        + "        (select cxt.propSheet from "
        + "        PropertyContext cxt "
        + "        where cxt.id in (:contexts))";

    private String contextMapQueryString =
        "delete from PropertyContextGroupMapping map where map.propertyContext in "
        + "        (select cxt from "
        + "        PropertyContext cxt "
        + "        where cxt.id in (:contexts))";

    /**
     * Visible to subclasses. It deletes WorkflowMetadata whose id is a request's metadata id.
     */
    protected String workflowMetadataQueryStringForOtherDbs =
            "delete WorkflowMetadata where id in " +
            "    (select pr.metadata.id from " + ENTITY_NAME_PLACEHOLDER + " pr " +
            "    where pr.id in (:requests))";

    /**
     * Native MySQL form. It matches metadata rows whose workflow_trace_id equals the request's
     * trace_id.
     */
    protected String workflowMetadataSQLQueryStringForMySql =
            "delete wm from wf_workflow_metadata as wm inner join " + ENTITY_NAME_PLACEHOLDER + " as pr on " +
                    "pr.trace_id = wm.workflow_trace_id " +
                    "where pr.id in :requests";

    private String workflowTraceQueryString =
        "insert into DeletableTrace (id) select pr.metadata.id from "
        + ENTITY_NAME_PLACEHOLDER + " pr"
        + "     where pr.id in (:requests) and pr.metadata.id is not null";

    /**
     * Resolves the calendar entries referenced by the requests' calendarEntry association.
     */
    private String fetchCalendarEntryListQueryString =
        "select cal.id from CalendarEntry cal where cal in "
        + "     (select pr.calendarEntry from " + ENTITY_NAME_PLACEHOLDER + " pr "
        + "     where pr.id in (:requests))";

    private String deleteCalendarEntryQueryString =
        "delete from CalendarEntry cal where cal.id in (:calEntryIds)";

    private String deleteCalEntryToCalMappingsSQLQueryString =
        "DELETE FROM cal_entry_to_calendar WHERE entry_id IN :ids";

    private String requestQueryString =
        "delete from "
        + ENTITY_NAME_PLACEHOLDER
        + " pr where pr.id in (:requests)";

    /**
     * Resolves the contexts referenced by the requests' context association.
     */
    private String fetchContextListQueryString =
    	"select cxt.id from PropertyContext cxt where cxt in "
    	+ "     (select pr.context from " + ENTITY_NAME_PLACEHOLDER + " pr "
    	+ "     where pr.id in (:requests))";

    private String contextQueryString =
        "delete from PropertyContext cxt where cxt.id in (:contexts)";
}
