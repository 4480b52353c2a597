/*
 * Reads and writes deployment process requests for applications and components through the
 * Hibernate session from the DatabaseFactory base class. Entity lookups use Criteria and HQL,
 * while the calendar views and the deployment report use hand-built native SQL. Those native
 * queries map each row by position, so the order of the addScalar calls must match the order of
 * the reads that follow. The report path assembles its SQL from the static fragments below
 * according to which filters are given and binds only the matching parameters. It then runs in
 * batches of at most 500 application ids and keeps only rows whose environment the user may read.
 * Named SQL for plugin associations is loaded from classpath resources by getQueryText and kept in
 * queryCache, which every caller of this instance shares.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.perftrace.UDPerfTracerLookup;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityUser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jettison.json.JSONException;
import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.hibernate.type.TrueFalseType;
import org.hibernate.type.UUIDCharType;
import org.hibernate.type.YesNoType;

/**
 * getSession and the getEntityForId family come from DatabaseFactory, so every query here runs in
 * the session that base class supplies.
 */
public class DeployRuntimeFactory extends DatabaseFactory {
    /**
     * Deprecated static accessor that holds no instance itself and returns the factory held by
     * FactoryLookup.
     */
    @Deprecated
    public static DeployRuntimeFactory getInstance() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    /**
     * Column list for the deployment report. The aliases must match the names registered in
     * addScalarsForApplicationProcessRequests, and ReportingApplicationProcessRequest reads each
     * row by position, so adding or reordering a column means changing all three together. Since
     * no column from the optional version or plugin joins is selected, distinct collapses the
     * repeated rows those joins would otherwise produce.
     */
    private final static String SELECT_REPORTING_APPLICATION_PROCESS_REQUESTS
            = "select distinct "
            + "    apr.id requestId, "
            + "    apr.user_id userId, "
            + "    cal.scheduled_date scheduledTime, "
            + "    apr.environment_id envId, "
            + "    apr.trace_id traceId, "
            + "    app.id appId, "
            + "    app.name appName, "
            + "    env.name envName, "
            + "    env.sec_resource_id envResourceId, "
            + "    su.name userName, "
            + "    su.actual_name actualName, "
            + "    ta.failed approvalFailed, "
            + "    apr.result result, "
            + "    wfm.status status, "
            + "    wfm.start_time startedTime, "
            + "    wfm.end_time endedTime ";
    /**
     * The inner joins drop requests whose application, environment, user or calendar entry row is
     * absent. Approval and workflow metadata are outer-joined, so a request without an approval or
     * without workflow metadata still appears, with nulls in those columns.
     */
    private final static String FROM_NECESSARY_TABLES
            = "from "
            + "    rt_app_process_request apr "
            + "    join ds_application app on app.id = apr.application_id "
            + "    join ds_environment env on env.id = apr.environment_id "
            + "    join sec_user su on su.id = apr.user_id "
            + "    join cal_entry cal on cal.id = apr.calendar_entry_id "
            + "    left outer join tsk_approval ta on ta.id = apr.approval_id "
            + "    left outer join wf_workflow_metadata wfm on wfm.workflow_trace_id = apr.trace_id ";
    /**
     * Appended only when a component filter is given; it yields one row per version mapped to the
     * request, which AND_COMPONENT_IS and AND_VERSION_IS then narrow.
     */
    private final static String JOIN_COMPONENT_VERSION_TABLES
            = "    join rt_app_proc_req_to_version reqToVer on apr.id = reqToVer.app_process_request_id "
            + "    join ds_version ver on ver.id = reqToVer.version_id ";
    /**
     * Appended only with a plugin filter, pairing each request with its plugin association rows so
     * AND_PLUGIN_IS can test the plugin name.
     */
    private final static String JOIN_PLUGIN_TABLE
            = "    join rp_app_req_plugin rp on rp.app_request_id = apr.id ";
    /**
     * Both bounds are exclusive. A request with no workflow metadata has a null start time, and a
     * comparison with null is never true in SQL, so such requests never pass this clause.
     */
    private final static String WHERE_START_TIME_IN
            = "where "
            + "    wfm.start_time > :startTime "
            + "    and wfm.start_time < :endTime ";
    /**
     * Lets requests that have not started (null start time) qualify by their calendar scheduled
     * date, while started requests are still tested by start time; both ranges are exclusive.
     */
    private final static String WHERE_START_TIME_OR_SCHEDULED_TIME_IN
            = "where "
            + "    ((wfm.start_time is NULL "
            + "    and cal.scheduled_date > :startTime "
            + "    and cal.scheduled_date < :endTime) "
            + "    or (wfm.start_time > :startTime "
            + "    and wfm.start_time < :endTime)) ";
    /**
     * setParameterList expands this into one placeholder per id, which is why the report runs with
     * at most 500 ids per execution.
     */
    private final static String AND_APPLICATION_IN
            = "    and apr.application_id in (:applicationIds) ";
    /**
     * Uses the ver alias from JOIN_COMPONENT_VERSION_TABLES, so it may only be added together with
     * that join.
     */
    private final static String AND_COMPONENT_IS
            = "    and ver.component_id = :componentId ";
    /**
     * Also needs the ver alias; getQueryTextForDeploymentReport therefore adds it only inside its
     * component branch.
     */
    private final static String AND_VERSION_IS
            = "    and ver.id = :versionId ";
    /**
     * Needs the rp alias that JOIN_PLUGIN_TABLE introduces.
     */
    private final static String AND_PLUGIN_IS
            = "    and rp.plugin_name = :pluginName ";

    /**
     * SQL text loaded by getQueryText, keyed by query name. If two threads load the same name at
     * once, both read the same resource and the later put replaces an equal string.
     */
    private final Map<String, String> queryCache =
            new ConcurrentHashMap<String, String>();
    
    /**
     * Looks the request up without a security check. An IllegalArgumentException from the base
     * lookup becomes a null result instead of propagating.
     */
    public ComponentProcessRequest getComponentProcessRequestWithoutSecurity(UUID id) {
        ComponentProcessRequest result = null;
        try {
            result = (ComponentProcessRequest) getEntityForIdWithoutSecurity(ComponentProcessRequest.class,
                    id, "ComponentProcessRequest");
        }
        catch (IllegalArgumentException e) {
            result = null;
        }
        
        return result;
    }
    
    /**
     * Secured variant: a found request has assertRead called on it, so a caller without read
     * access gets whatever assertRead throws instead of the entity. A missing request, or an
     * IllegalArgumentException from the lookup, yields null with no check.
     */
    public ComponentProcessRequest getComponentProcessRequest(UUID id) {
        ComponentProcessRequest result = null;
        try {
            result = (ComponentProcessRequest) getEntityForId(ComponentProcessRequest.class, id, "ComponentProcessRequest");
        }
        catch (IllegalArgumentException e) {
            result = null;
        }

        if (result != null) {
            result.assertRead();
        }

        return result;
    }

    /**
     * Shortcut that keeps only top-level component requests, the ones with no parent application
     * request.
     */
    public List<CalendarViewCompRequest> getCalendarViewCompRequests(
            Long startTime, Long endTime, Calendar calendar) {
        return getCalendarViewCompRequests(startTime, endTime, calendar, false);
    }

    /**
     * Joins calendar entries to component requests and their application, environment, component,
     * version, resource, approval and user rows. The outer joins keep a request even when one of
     * those rows is absent, and the scheduled date range is inclusive at both ends.
     */
    public List<CalendarViewCompRequest> getCalendarViewCompRequests(
            Long startTime, Long endTime, Calendar calendar, Boolean includeAllComponentRequests) {
        String selectString = "select ce.id as entryId, " +
                "ce.name as entryName, " +
                "ce.scheduled_date as scheduledDate, " +
                "ce.fired as fired, " +
                "cpr.id as requestId, " +
                "cpr.submitted_time as submittedTime, " + 
                "cpr.application_id as appId, " +
                "app.name as appName, " +
                "app.sec_resource_id as applicationSecResourceId, " +
                "cpr.environment_id as envId, " +
                "env.name as envName, " + 
                "env.color as envColor, " + 
                "env.sec_resource_id as environmentSecResourceId, " + 
                "cpr.calendar_entry_id as calendarEntryId, " + 
                "cpr.component_id as componentId, " + 
                "comp.name as componentName, " + 
                "comp.sec_resource_id as componentSecResourceId, " +
                "cpr.component_process_id as compProcessId, " +
                "cpr.component_process_version as compProcessVersion, " +
                "cpr.version_id as versionId, " +
                "ver.name as versionName, " +
                "cpr.resource_id as resourceId, " +
                "res.name as resourceName, " +
                "res.sec_resource_id as resourceSecResourceId, " +
                "cpr.trace_id as traceId, " +
                "cpr.parent_request_id as parentRequestId, " +
                "cpr.approval_id as approvalId, " + 
                "appr.failed as approvalFailed, " +
                "suser.name as userName, " +
                "suser.actual_name as userActualName";

        String fromString = "from cal_entry ce " +
                "join rt_comp_process_request cpr on cpr.calendar_entry_id = ce.id " +
                "left outer join ds_application app on app.id = cpr.application_id " +
                "left outer join ds_environment env on env.id = cpr.environment_id " +
                "left outer join ds_component comp on comp.id = cpr.component_id " +
                "left outer join ds_version ver on ver.id = cpr.version_id " +
                "left outer join ds_resource res on res.id = cpr.resource_id " +
                "left outer join tsk_approval appr on appr.id = cpr.approval_id " +
                "left outer join sec_user suser on suser.id = cpr.user_id";

        String whereString = "where ce.scheduled_date >= :startTime " +
                "and ce.scheduled_date <= :endTime";
        // When false, requests created as children of an application request are left out, so only
        // requests submitted on their own appear. The flag is unboxed here, so it must not be
        // null.
        if (!includeAllComponentRequests) {
            whereString += " and cpr.parent_request_id is null";
        }
        
        // add calendar restriction if necessary
        if (calendar != null) {
            // The mapping-table join limits entries to those linked to the given calendar. The
            // calendarId parameter is bound further down under the same condition, and the two
            // checks must stay in step or the query fails on an unbound or unknown parameter.
            fromString = fromString + " join cal_entry_to_calendar e2c on e2c.entry_id = ce.id";
            whereString = whereString + " and e2c.calendar_id = :calendarId";
        }
        
        String queryString = selectString + " " + fromString + " " + whereString;

        // Once addScalar is used, each row holds exactly the registered columns in registration
        // order, converted by the given type. UUIDCharType parses character ids into UUID values,
        // YesNoType turns Y/N into Boolean, and LongType and IntegerType give boxed numbers.
        SQLQuery query = this.getSession().createSQLQuery(queryString);
        query.addScalar("entryId", new UUIDCharType());
        query.addScalar("entryName", new StringType());
        query.addScalar("scheduledDate", new LongType());
        query.addScalar("fired", new YesNoType());
        query.addScalar("requestId", new UUIDCharType());
        query.addScalar("submittedTime", new LongType());
        query.addScalar("appId", new UUIDCharType());
        query.addScalar("appName", new StringType());
        query.addScalar("applicationSecResourceId", new StringType());
        query.addScalar("envId", new UUIDCharType());
        query.addScalar("envName", new StringType());
        query.addScalar("envColor", new StringType());
        query.addScalar("environmentSecResourceId", new StringType());
        query.addScalar("calendarEntryId", new UUIDCharType());
        query.addScalar("componentId", new UUIDCharType());
        query.addScalar("componentName", new StringType());
        query.addScalar("componentSecResourceId", new StringType());
        query.addScalar("compProcessId", new UUIDCharType());
        query.addScalar("compProcessVersion", new IntegerType());
        query.addScalar("versionId", new UUIDCharType());
        query.addScalar("versionName", new StringType());
        query.addScalar("resourceId", new UUIDCharType());
        query.addScalar("resourceName", new StringType());
        query.addScalar("resourceSecResourceId", new StringType());
        query.addScalar("traceId", new UUIDCharType());
        query.addScalar("parentRequestId", new UUIDCharType());
        query.addScalar("approvalId", new UUIDCharType());
        query.addScalar("approvalFailed", new YesNoType());
        query.addScalar("userName", new StringType());
        query.addScalar("userActualName", new StringType());

        // startTime and endTime are unboxed by setLong, so both must be non-null.
        query.setLong("startTime", startTime);
        query.setLong("endTime", endTime);

        if (calendar != null) {
            // The calendar id is bound as a string to match the character id column.
            query.setString("calendarId", calendar.getId().toString());
        }

        List<CalendarViewCompRequest> results = new ArrayList<CalendarViewCompRequest>();
        
        // Several scalars are registered, so each row comes back as an Object[].
        List<?> rows = query.list();
        for (Object row : rows) {
            Object[] data = (Object[]) row;
            // ctr walks the array in step with the addScalar calls above; a setter added, removed
            // or moved out of that order shifts every later field and breaks the casts.
            int ctr = 0;
            
            CalendarViewCompRequest result = new CalendarViewCompRequest();
            result.setEntryId((UUID) data[ctr++]);
            result.setEntryName((String) data[ctr++]);
            result.setScheduledDate((Long) data[ctr++]);
            result.setFired((Boolean) data[ctr++]);
            result.setRequestId((UUID) data[ctr++]);
            result.setSubmittedTime((Long) data[ctr++]);
            result.setApplicationId((UUID) data[ctr++]);
            result.setApplicationName((String) data[ctr++]);
            result.setApplicationSecResourceId((String) data[ctr++]);
            result.setEnvironmentId((UUID) data[ctr++]);
            result.setEnvironmentName((String) data[ctr++]);
            result.setEnvironmentColor((String) data[ctr++]);
            result.setEnvironmentSecResourceId((String) data[ctr++]);
            result.setCalendarEntryId((UUID) data[ctr++]);
            result.setComponentId((UUID) data[ctr++]);
            result.setComponentName((String) data[ctr++]);
            result.setComponentSecResourceId((String) data[ctr++]);
            result.setComponentProcessId((UUID) data[ctr++]);
            result.setComponentProcessVersion((Integer) data[ctr++]);
            result.setVersionId((UUID) data[ctr++]);
            result.setVersionName((String) data[ctr++]);
            result.setResourceId((UUID) data[ctr++]);
            result.setResourceName((String) data[ctr++]);
            result.setResourceSecResourceId((String) data[ctr++]);
            result.setTraceId((UUID) data[ctr++]);
            result.setParentRequestId((UUID) data[ctr++]);
            result.setApprovalId((UUID) data[ctr++]);
            result.setApprovalFailed((Boolean) data[ctr++]);
            result.setUserName((String) data[ctr++]);
            result.setUserActualName((String) data[ctr++]);
            
            results.add(result);
        }

        return results;
    }

    /**
     * Like the plain Criteria lookups that follow, this returns every matching component request
     * with no order set.
     */
    public List<ComponentProcessRequest> getComponentProcessRequestsForComponent(Component component) {
        Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
        criteria.add(Restrictions.eq("component", component));
        return criteria.list();
    }
    
    public List<ComponentProcessRequest> getComponentProcessRequestsForEnvironment(Environment environment) {
        Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
        criteria.add(Restrictions.eq("environment", environment));
        return criteria.list();
    }

    /**
     * Delegates to the batch check with a single version. The batch result holds an entry for
     * every input version, so this lookup always finds a Boolean to unbox.
     */
    public boolean hasVersionBeenDeployed(Version version) {
        Map<Version, Boolean> resultMap = haveVersionsBeenDeployed(Collections.singleton(version));

        return resultMap.get(version);
    }

    /**
     * Null or empty input gives an empty map. Otherwise the versions are checked in batches of at
     * most 500, using a distinct projection over componentVersion, so each query returns only the
     * versions that at least one component request references. For 1200 versions the batches hold
     * 500, 500 and 200.
     */
    public Map<Version, Boolean> haveVersionsBeenDeployed(Collection<Version> versions) {
        if (versions == null || versions.size() == 0) {
            return new HashMap<Version, Boolean>();
        }

        Map<Version, Boolean> result = new HashMap<Version, Boolean>();
        List<Version> versionList = new ArrayList<Version>(versions);
        Set<Version> deployedVersions = new HashSet<Version>();

        while (versionList.size() > 0) {
            int split = Math.min(versionList.size(), 500);
            // The batch is copied out of the subList view; the remainder is re-sliced as a view of
            // the tail for the next pass.
            List<Version> versionSubList = new ArrayList<Version>(versionList.subList(0, split));
            versionList = versionList.subList(split, versionList.size());

            Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);

            criteria.add(Restrictions.in("componentVersion", versionSubList));
            criteria.setProjection(Projections.distinct(Projections.property("componentVersion")));

            deployedVersions.addAll(criteria.list());
        }

        // Iterating the input collection rather than the query results gives an explicit false for
        // each version that no request references.
        for (Version version : versions) {
            if (deployedVersions.contains(version)) {
                result.put(version, true);
                continue;
            }

            result.put(version, false);
        }

        return result;
    }

    /**
     * True when at least one component request for this version and environment was submitted
     * strictly after time. setMaxResults(1) caps the result at one row, so uniqueResult cannot
     * fail on several matches.
     */
    public boolean componentProcessRequestsExistForVersionAndEnvironmentAfter(
            Version version, Environment environment, Long time) {
        Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
        
        criteria.add(Restrictions.eq("componentVersion", version));
        criteria.add(Restrictions.eq("environment", environment));
        criteria.add(Restrictions.gt("submittedTime", time));
        criteria.setMaxResults(1);
        
        return criteria.uniqueResult() != null;
    }

    public List<ComponentProcessRequest> getComponentProcessRequestsForVersion(Version version) {
        Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
        
        criteria.add(Restrictions.eq("componentVersion", version));

        return criteria.list();
    }
    
    public List<ComponentProcessRequest> getComponentProcessRequestsForResource(Resource resource) {
        Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
        criteria.add(Restrictions.eq("resource", resource));
        return criteria.list();
    }
    
    @SuppressWarnings("unchecked")
    public List<ComponentProcessRequest> getComponentProcessRequestForApplicationProcessRequest(
            ApplicationProcessRequest applicationProcessRequest) {
        Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
        criteria.add(Restrictions.eq("parentRequest", applicationProcessRequest));
        return criteria.list();
    }

    /**
     * uniqueResult expects at most one request per calendar entry; Hibernate throws if the query
     * yields more than one row.
     */
    public ComponentProcessRequest getComponentProcessRequestForCalendarEntry(CalendarEntry entry) {
        Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);
        criteria.add(Restrictions.eq("calendarEntry", entry));
        return (ComponentProcessRequest) criteria.uniqueResult();
    }

    @SuppressWarnings("unchecked")
    public List<Environment> getUnghostedEnvironmentsWithCompRequestsForVersion(Version version) {
        // HQL over the mapped entities that returns each environment once if it has a component
        // request for the version and its ghostedDate equals 0.
        Query query = getSession().createQuery(
                "select distinct env from ComponentProcessRequest cpr "
                        + "    join cpr.environment as env where cpr.componentVersion = :version "
                        + "    and env.ghostedDate = 0");
        
        query.setParameter("version", version);
        
        return query.list();
    }

    /**
     * Lists the distinct versions of this component that requests placed in the environment,
     * newest first by calendar scheduled date; requests without a version are excluded. For
     * example, requests scheduled at 300 for v2, 200 for v1 and 100 for v2 give [v2, v1].
     */
    public List<Version> getMostRecentlyDeployedVersionsForEnvironment(
            Environment environment, Component component) {
        Criteria criteria = getSession().createCriteria(ComponentProcessRequest.class);

        criteria.add(Restrictions.eq("environment", environment));
        criteria.add(Restrictions.eq("component", component));
        criteria.add(Restrictions.isNotNull("componentVersion"));
        criteria.createAlias("calendarEntry", "entry");
        // The alias lets the order refer to entry.scheduledDate, and the join fetch loads the
        // calendar entries in the same query.
        criteria.setFetchMode("calendarEntry", FetchMode.JOIN);
        criteria.addOrder(Order.desc("entry.scheduledDate"));

        List<Version> result = new ArrayList<Version>();

        for (Object rawResult : criteria.list()) {
            ComponentProcessRequest request = (ComponentProcessRequest) rawResult;
            Version version = request.getComponentVersion();

            // contains relies on Version equality and keeps each version at its first position,
            // which is its most recent deployment.
            if (!result.contains(version)) {
                result.add(version);
            }
        }

        return result;
    }

    /**
     * Unlike the application and component lookups, no assertRead follows here; an
     * IllegalArgumentException still maps to null.
     */
    public DeploymentRequest getDeploymentRequest(UUID id) {
        DeploymentRequest result = null;
        try {
            result = (DeploymentRequest) getEntityForId(DeploymentRequest.class, id, "DeploymentRequest");
        }
        catch (IllegalArgumentException e) {
            result = null;
        }

        return result;
    }

    /**
     * Unchecked lookup like the component variant; an IllegalArgumentException becomes null.
     */
    public ApplicationProcessRequest getApplicationProcessRequestWithoutSecurity(UUID id) {
        ApplicationProcessRequest result = null;
        try {
            result = (ApplicationProcessRequest) getEntityForIdWithoutSecurity(ApplicationProcessRequest.class,
                    id, "ApplicationProcessRequest");
        }
        catch (IllegalArgumentException e) {
            result = null;
        }

        return result;
    }
    
    /**
     * A found request has assertRead called on it before it is returned; null results skip the
     * check.
     */
    public ApplicationProcessRequest getApplicationProcessRequest(UUID id) {
        ApplicationProcessRequest result = null;
        try {
            result = (ApplicationProcessRequest) getEntityForId(ApplicationProcessRequest.class, id, "ApplicationProcessRequest");
        }
        catch (IllegalArgumentException e) {
            result = null;
        }
        
        if (result != null) {
            result.assertRead();
        }
        
        return result;
    }

    /**
     * Searches the ProcessRequestBase hierarchy, so either an application or a component request
     * can match. The SELECT fetch modes load component, version and resource by separate selects
     * instead of joins. No order is set, so with several matches the first row returned is used,
     * and no match gives null.
     */
    public ProcessRequestBase getProcessRequestForApproval(Approval approval) {
        Criteria criteria = getSession().createCriteria(ProcessRequestBase.class);
        criteria.add(Restrictions.eq("approval", approval));

        criteria.setFetchMode("component", FetchMode.SELECT);
        criteria.setFetchMode("version", FetchMode.SELECT);
        criteria.setFetchMode("resource", FetchMode.SELECT);

        ProcessRequestBase result = null;
        List<?> listResult = criteria.list();
        if (listResult.size() > 0) {
            result = (ProcessRequestBase) listResult.get(0);
        }
        return result;
    }

    /**
     * Same shape as the component calendar query, but for application requests, with the snapshot
     * joined and canceled requests excluded. A null result is kept by the explicit is-null test,
     * because a plain != comparison with null would drop the row.
     */
    public List<CalendarViewAppRequest> getCalendarViewAppRequests(
            Long startTime, Long endTime, Calendar calendar) {
        String selectString = "select ce.id as entryId, " +
                "ce.name as entryName, " +
                "ce.scheduled_date as scheduledDate, " +
                "ce.fired as fired, " +
                "apr.id as requestId, " +
                "apr.deployment_request_id as deployRequestId, " +
                "apr.submitted_time as submittedTime," +
                "apr.application_id as appId, " +
                "app.name as appName, " +
                "app.sec_resource_id as applicationSecResourceId, " +
                "apr.environment_id as envId, " +
                "env.name as envName, " + 
                "env.color as envColor, " + 
                "env.sec_resource_id as environmentSecResourceId, " + 
                "apr.calendar_entry_id as calendarEntryId, " + 
                "apr.application_process_id as appProcessId, " +
                "apr.application_process_version as appProcessVersion, " +
                "apr.snapshot_id as snapshotId, " +
                "ss.name as snapshotName, " +
                "apr.trace_id as traceId, " +
                "apr.only_changed as onlyChanged, " +
                "apr.approval_id as approvalId, " + 
                "appr.failed as approvalFailed, " +
                "suser.name as userName, " +
                "suser.actual_name as userActualName";

        String fromString = "from cal_entry ce " +
                "join rt_app_process_request apr on apr.calendar_entry_id = ce.id " +
                "left outer join ds_application app on app.id = apr.application_id " +
                "left outer join ds_environment env on env.id = apr.environment_id " +
                "left outer join ds_snapshot ss on ss.id = apr.snapshot_id " +
                "left outer join tsk_approval appr on appr.id = apr.approval_id " +
                "left outer join sec_user suser on suser.id = apr.user_id";
        
        String whereString = "where ce.scheduled_date >= :startTime " +
                "and ce.scheduled_date <= :endTime and (apr.result is null or apr.result != :canceledStatus)";
        
        // add calendar restriction if necessary
        if (calendar != null) {
            fromString = fromString + " join cal_entry_to_calendar e2c on e2c.entry_id = ce.id";
            whereString = whereString + " and e2c.calendar_id = :calendarId";
        }
        
        String queryString = selectString + " " + fromString + " " + whereString;

        // Only the registered scalars come back, in registration order, so data[] below is indexed
        // by these calls and not by the SELECT list.
        SQLQuery query = this.getSession().createSQLQuery(queryString);
        query.addScalar("entryId", new UUIDCharType());
        query.addScalar("entryName", new StringType());
        query.addScalar("scheduledDate", new LongType());
        query.addScalar("fired", new YesNoType());
        query.addScalar("requestId", new UUIDCharType());
        query.addScalar("submittedTime", new LongType());
        query.addScalar("appId", new UUIDCharType());
        query.addScalar("appName", new StringType());
        query.addScalar("applicationSecResourceId", new StringType());
        query.addScalar("envId", new UUIDCharType());
        query.addScalar("envName", new StringType());
        query.addScalar("envColor", new StringType());
        query.addScalar("environmentSecResourceId", new StringType());
        query.addScalar("calendarEntryId", new UUIDCharType());
        query.addScalar("appProcessId", new UUIDCharType());
        query.addScalar("appProcessVersion", new IntegerType());
        query.addScalar("snapshotId", new UUIDCharType());
        query.addScalar("snapshotName", new StringType());
        query.addScalar("traceId", new UUIDCharType());
        // onlyChanged is stored as T/F and so uses TrueFalseType, unlike the Y/N flags mapped with
        // YesNoType.
        query.addScalar("onlyChanged", new TrueFalseType());
        query.addScalar("approvalId", new UUIDCharType());
        query.addScalar("approvalFailed", new YesNoType());
        query.addScalar("userName", new StringType());
        query.addScalar("userActualName", new StringType());

        query.setLong("startTime", startTime);
        query.setLong("endTime", endTime);
        // The canceled status is compared by the enum's toString text, as held in the result
        // column.
        query.setString("canceledStatus", ExecutionResult.CANCELED.toString());

        if (calendar != null) {
            query.setString("calendarId", calendar.getId().toString());
        }

        List<CalendarViewAppRequest> results = new ArrayList<CalendarViewAppRequest>();
        
        List<?> rows = query.list();
        for (Object row : rows) {
            Object[] data = (Object[]) row;
            int ctr = 0;
            
            CalendarViewAppRequest result = new CalendarViewAppRequest();
            result.setEntryId((UUID) data[ctr++]);
            result.setEntryName((String) data[ctr++]);
            result.setScheduledDate((Long) data[ctr++]);
            result.setFired((Boolean) data[ctr++]);
            result.setRequestId((UUID) data[ctr++]);
            result.setSubmittedTime((Long) data[ctr++]);
            result.setApplicationId((UUID) data[ctr++]);
            result.setApplicationName((String) data[ctr++]);
            result.setApplicationSecResourceId((String) data[ctr++]);
            result.setEnvironmentId((UUID) data[ctr++]);
            result.setEnvironmentName((String) data[ctr++]);
            result.setEnvironmentColor((String) data[ctr++]);
            result.setEnvironmentSecResourceId((String) data[ctr++]);
            result.setCalendarEntryId((UUID) data[ctr++]);
            result.setApplicationProcessId((UUID) data[ctr++]);
            result.setApplicationProcessVersion((Integer) data[ctr++]);
            result.setSnapshotId((UUID) data[ctr++]);
            result.setSnapshotName((String) data[ctr++]);
            result.setTraceId((UUID) data[ctr++]);
            result.setOnlyChanged((Boolean) data[ctr++]);
            result.setApprovalId((UUID) data[ctr++]);
            result.setApprovalFailed((Boolean) data[ctr++]);
            result.setUserName((String) data[ctr++]);
            result.setUserActualName((String) data[ctr++]);
            
            results.add(result);
        }

        return results;
    }

    /**
     * Loads every application request, oldest submission first.
     */
    public List<ApplicationProcessRequest> getAllApplicationProcessRequests() {
        Criteria criteria = getSession().createCriteria(ApplicationProcessRequest.class);
        criteria.addOrder(Property.forName("submittedTime").asc());
        
        return criteria.list();
    }

    /**
     * All requests of one application, with no order set.
     */
    public List<ApplicationProcessRequest> getApplicationProcessRequestsForApplication(Application application) {
        Criteria criteria = getSession().createCriteria(ApplicationProcessRequest.class);
        criteria.add(Restrictions.eq("application", application));

        return criteria.list();
    }
    
    /**
     * Queries in batches of at most 500 applications and appends each batch's requests; 1200
     * applications run as 500, 500 and 200. removeAll deletes every element equal to a batch
     * member, so an application listed twice is handled with its first batch. The input collection
     * is copied and not changed.
     */
    public List<ApplicationProcessRequest> getApplicationProcessRequestsForApplications(Collection<Application> applications) {

        List<ApplicationProcessRequest> results = new ArrayList<ApplicationProcessRequest>();
        List<Application> applicationList = new ArrayList<Application>(applications);
        
        while (applicationList.size() > 0) {
            List<Application> applicationSubList = new ArrayList<Application>(applicationList.subList(0, Math.min(applicationList.size(), 500)));
            applicationList.removeAll(applicationSubList);

            Criteria criteria = getSession().createCriteria(ApplicationProcessRequest.class);
            criteria.add(Restrictions.in("application", applicationSubList));

            results.addAll(criteria.list());
        }
        
        return results;
    }
    
    public List<ApplicationProcessRequest> getApplicationProcessRequestsForVersion(Version version) {
        Criteria criteria = getSession().createCriteria(ApplicationProcessRequest.class);
        // Joins through the versionMappings association and keeps application requests that map to
        // this component version.
        Criteria joinCriteria = criteria.createCriteria("versionMappings");

        joinCriteria.add(Restrictions.eq("componentVersion", version));

        return criteria.list();
    }
    
    /**
     * Entry point for the deployment report. Each filter applies only when its argument is
     * non-null, an empty id list counts as absent, and a version filter takes effect only together
     * with a component filter. A null start date becomes 0 and a null end date becomes the current
     * time, so with both null the range is everything after 0 and before now.
     */
    public List<ReportingApplicationProcessRequest> getReportingApplicationProcessRequests(
            List<UUID> applicationIds, String componentId, String versionId,
            String pluginName, Long startDate, Long endDate,
            boolean useScheduledDate) {
        
        // build query text
        boolean useApps = (applicationIds != null) && (!applicationIds.isEmpty());
        boolean useComponent = componentId != null;
        boolean useVersion = versionId != null;
        boolean usePlugin = pluginName != null;
        
        String queryText = getQueryTextForDeploymentReport(useApps, useComponent,
                useVersion, usePlugin, useScheduledDate);
        
        // act on query
        SQLQuery query = this.getSession().createSQLQuery(queryText);
        // The same SQLQuery object serves every batch; its named parameters are rebound before
        // each list call.
        addScalarsForApplicationProcessRequests(query);
        if (startDate == null) {
            startDate = 0L;
        }
        if (endDate == null) {
            endDate = System.currentTimeMillis();
        }
        
        // query in batches of at most 500 application ids to keep the IN list small
        ArrayList<Object[]> queriedObjectData = new ArrayList<Object[]>();
        if (useApps) {
            while (!applicationIds.isEmpty()) {
                int split = Math.min(applicationIds.size(), 500);
                // The batch and the remainder are subList views over the caller's list that are
                // only read, so the caller's list is left unchanged. For 1200 ids the query runs
                // three times, with 500, 500 and 200 ids.
                List<UUID> applicationIdsSubset = applicationIds.subList(0, split);
                applicationIds = applicationIds.subList(split, applicationIds.size());
                
                setQueryParametersForDeploymentReport(query, startDate,
                        endDate, useApps, applicationIdsSubset,
                        useComponent, componentId, useVersion, versionId, 
                        usePlugin, pluginName);
                
                queriedObjectData.addAll(query.list());
            }
        }
        else {
            // Without application ids, null is passed for the list, which
            // setQueryParametersForDeploymentReport does not read because useApps is false.
            setQueryParametersForDeploymentReport(query, startDate,
                    endDate, useApps, null,
                    useComponent, componentId, useVersion, versionId, 
                    usePlugin, pluginName);
            queriedObjectData.addAll(query.list());
        }
        
        // use objects to get list for return value
        return getReportingApplicationProcessRequests(queriedObjectData);
    }
    
    /**
     * Works in two passes. The first gathers the distinct environment security resource ids of all
     * rows so the security helper is asked only once which of them the user has the read action
     * on. The second pass builds a ReportingApplicationProcessRequest for each row and keeps those
     * whose environment id is in that readable set.
     */
    private List<ReportingApplicationProcessRequest>
            getReportingApplicationProcessRequests(
                    List<Object[]> queriedObjectData) {
        
        List<ReportingApplicationProcessRequest> requestList =
                new ArrayList<ReportingApplicationProcessRequest>(
                        queriedObjectData.size());
        
        // seenIds keeps only the first row for each request id; as a list, each check scans it
        // linearly.
        List<String> seenIds = new ArrayList<String>();
        Set<String> envSecResourceIdSet = new HashSet<String>();
        for (Object[] objectArray : queriedObjectData) {
            String envSecResourceId = (String) objectArray[ReportingApplicationProcessRequest.ENV_RESOURCE_ID]; // envResourceId column
            envSecResourceIdSet.add(envSecResourceId);
        }
        
        // use security schema to authorize only correct 
        // environment security resources
        Action environmentRead = getSecuritySchemaHelper()
                        .getReadActionForSecuredClass(Environment.class);
        // The set is copied into a raw ArrayList because the helper takes a list.
        Set<String> allReadableEnvironmentResourceIds =
                getSecuritySchemaHelper()
                        .getResourceIdSetUserHasActionTo( 
                                environmentRead, 
                                new ArrayList(envSecResourceIdSet));
        
        for (Object[] objectArray : queriedObjectData) {
            ReportingApplicationProcessRequest newReq =
                    new ReportingApplicationProcessRequest(objectArray);
            
            // An id is marked as seen before the permission test, so later rows for that request
            // are skipped whether or not the first was kept. All rows of one request carry its
            // single environment, so the outcome is the same either way.
            if (!seenIds.contains(newReq.requestId)) {
                seenIds.add(newReq.requestId);
                
                if (allReadableEnvironmentResourceIds
                        .contains(newReq.envResourceId)) {
                    requestList.add(newReq);
                }
            }
        }
        
        return requestList;
    }
    
    /**
     * Protected hook that subclasses can override to supply another helper; here it returns the
     * shared singleton.
     */
    protected SecuritySchemaHelper getSecuritySchemaHelper() {
        return SecuritySchemaHelper.getInstance();
    }

    /**
     * All requests deployed to one environment, with no order set.
     */
    public List<ApplicationProcessRequest> getApplicationProcessRequestsForEnvironment(Environment environment) {
        Criteria criteria = getSession().createCriteria(ApplicationProcessRequest.class);
        criteria.add(Restrictions.eq("environment", environment));

        return criteria.list();
    }

    /**
     * Both conditions must hold: the request deployed this snapshot and targeted this environment.
     */
    public List<ApplicationProcessRequest> getApplicationProcessRequestsForSnapshotAndEnvironment(Snapshot snapshot, Environment environment) {
        Criteria criteria = getSession().createCriteria(ApplicationProcessRequest.class);
        criteria.add(Restrictions.eq("snapshot", snapshot));
        criteria.add(Restrictions.eq("environment", environment));
        
        return criteria.list();
    }

    /**
     * Adds a plugin-to-request association only when none exists: the named lookup query runs
     * first with a one-row limit, and the insert runs only when it finds nothing. Both SQL texts
     * come from getQueryText, so their resources must use the requestId and pluginName parameter
     * names.
     */
    public void associatePluginWithApplicationProcessRequest(
            ApplicationProcessRequest request, String pluginName) {
        
        SQLQuery q = getSession().createSQLQuery(getQueryText("get-plugin-association"));
        q.setString("requestId", request.getId().toString());
        q.setString("pluginName", pluginName);
        q.setMaxResults(1);
        if (q.uniqueResult() == null) {
            q = getSession().createSQLQuery(getQueryText("insert-plugin-association"));
            q.setString("requestId", request.getId().toString());
            q.setString("pluginName", pluginName);
            q.executeUpdate();
        }
    }

    /**
     * Expects at most one application request per calendar entry, since uniqueResult throws on
     * more.
     */
    public ApplicationProcessRequest getApplicationProcessRequestForCalendarEntry(CalendarEntry entry) {
        Criteria criteria = getSession().createCriteria(ApplicationProcessRequest.class);
        criteria.add(Restrictions.eq("calendarEntry", entry));
        return (ApplicationProcessRequest) criteria.uniqueResult();
    }

    /**
     * Deprecated delegate to the calendar factory; its return value and any JSONException pass
     * straight through.
     */
    @Deprecated
    public boolean deleteRequestsForCalendarEntry(CalendarEntry entry) throws JSONException {
        return FactoryLookup.getCalendarFactory().deleteRequestsForCalendarEntry(entry);
    }

    /**
     * Finds approvals whose property sheet holds a property named activity.snapshot.id whose value
     * equals the snapshot id string. distinct keeps each approval once even when several rows
     * match, and the results are copied into a fresh list.
     */
    public List<Approval> getApprovalsForSnapshot(Snapshot snapshot) {
        List<Approval> result = new ArrayList<Approval>();

        Query query = getSession().createQuery(
                "select distinct a from Approval a join a.propSheet ps " +
                "left outer join ps.propValues pv where pv.name = :name " +
                "and pv.value = :value");
        
        query.setParameter("name", "activity.snapshot.id");
        query.setParameter("value", snapshot.getId().toString());

        List<Approval> approvals = query.list();
        result.addAll(approvals);

        return result;
    }
    
    /**
     * Saves the new request in the current session, then queues the perf-tracer notification as
     * post-commit work instead of calling it inline. builder and result are final because the
     * anonymous Runnable captures them, and the id is read only when the runnable runs, after
     * save.
     */
    public ComponentProcessRequest createComponentProcessRequest(
            final ComponentProcessRequestBuilder builder, Approval approval) {
        final ComponentProcessRequest result = new ComponentProcessRequest(builder, approval);
        getSession().save(result);
        
        UDTxManagerLookup.get().queuePostCommitWork(new Runnable() {
            @Override
            public void run() {
                UDPerfTracerLookup.get().didCreateComponentProcessRequest(
		                builder.getParentWorkflowId(), result.getId());
            }
        });
        
        return result;
    }

    /**
     * Saves the new request; unlike the component variant, no post-commit tracer work is queued.
     */
    public ApplicationProcessRequest createApplicationProcessRequest(
            ApplicationProcessRequestBuilder builder, Approval approval) {
        ApplicationProcessRequest result = new ApplicationProcessRequest(builder, approval);
        getSession().save(result);
        return result;
    }

    /**
     * Wraps an existing application request in a new deployment request and saves it in the
     * current session.
     */
    public DeploymentRequest createDeploymentRequest(ApplicationProcessRequest request) {
        DeploymentRequest result = new DeploymentRequest(request);
        getSession().save(result);
        return result;
    }
    
    /**
     * The label "property context" is passed to the base lookup along with the id.
     */
    public PropertyContext getPropertyContextForId(UUID propertyContextId) {
        return (PropertyContext) 
                getEntityForId(PropertyContext.class, propertyContextId, "property context");
    }
    
    /**
     * Same as getPropertyContextForId, but goes through the base class's locking lookup.
     */
    public PropertyContext getLockedPropertyContextForId(UUID propertyContextId) {
        return (PropertyContext) 
                getEntityForIdWithLock(PropertyContext.class, propertyContextId, "property context");
    }
    
    /**
     * PropertyContext.create builds the entity from the map, and it is saved in the current
     * session before being returned.
     */
    public PropertyContext createPropertyContext(Map<String, String> properties) {
        PropertyContext result = PropertyContext.create(properties);
        getSession().save(result);
        
        return result;
    }

    /**
     * Collects requests whose workflow metadata status is EXECUTING and that the user may read,
     * sorted by submission time. With a null or empty parentRequestId it returns executing
     * application requests, top-level component requests and generic process requests. With an id
     * it returns only component requests whose parent has that id, which must be a valid UUID
     * string or UUID.fromString throws.
     */
    public List<Object> getExecutingProcessRequestObjects(String parentRequestId) {
        List<Object> requestObjects = new ArrayList<Object>();
        
        if (StringUtils.isEmpty(parentRequestId)) {
            // The sessions in this method come from the transaction manager lookup rather than
            // this.getSession().
            Criteria appCriteria = 
                    UDTxManagerLookup.get().getSession().createCriteria(ApplicationProcessRequest.class);
            appCriteria.createCriteria("metadata").add(Restrictions.eq("status", ExecutionStatus.EXECUTING));
            
            for (Object rawResult : appCriteria.list()) {
                ApplicationProcessRequest request = (ApplicationProcessRequest) rawResult;
                
                // Read permission for application and component requests is judged on each
                // request's environment.
                if (request.getEnvironment().hasRead()) {
                    requestObjects.add(request);
                }
            }
        }
        
        Criteria compCriteria = UDTxManagerLookup.get().getSession().createCriteria(ComponentProcessRequest.class);
        compCriteria.createCriteria("metadata").add(Restrictions.eq("status", ExecutionStatus.EXECUTING));
        if (StringUtils.isEmpty(parentRequestId)) {
            // With no parent id, only component requests that have no parent are included, so
            // children of executing application requests are not listed twice.
            compCriteria.add(Restrictions.isNull("parentRequest"));
        }
        else {
            compCriteria.add(Restrictions.eq("parentRequest.id", UUID.fromString(parentRequestId)));
        }
        
        for (Object rawResult : compCriteria.list()) {
            ComponentProcessRequest request = (ComponentProcessRequest) rawResult;

            if (request.getEnvironment().hasRead()) {
                requestObjects.add(request);
            }
        }
        
        if (StringUtils.isEmpty(parentRequestId)) {
            Criteria genericCriteria =
                    UDTxManagerLookup.get().getSession().createCriteria(ProcessRequest.class);
            genericCriteria.createCriteria("metadata").add(Restrictions.eq("status", ExecutionStatus.EXECUTING));
            
            for (Object rawResult : genericCriteria.list()) {
                ProcessRequest request = (ProcessRequest) rawResult;
                
                SecuredPersistentProcess process = null;
                
                // The process is loaded while the system user is set, so the load itself runs with
                // system rights. The finally block restores the original user even if getProcess
                // throws, and the later hasRead check then runs for that original user.
                SecurityUser user = UserLookup.getUser();
                try {
                    UserLookup.setUser(UserLookup.getSystemUser());
                    
                    process = request.getProcess();
                }
                finally {
                    UserLookup.setUser(user);
                }
                
                if (process.hasRead()) {
                    requestObjects.add(request);
                }
            }
        } 
        
        // Sorts ascending by submitted time. Application and component requests are
        // ProcessRequestBase instances and generic ones are ProcessRequest; any other object sorts
        // as time 0, and compareTo unboxes both times.
        Collections.sort(requestObjects, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                Long submittedTime1 = 0L;
                Long submittedTime2 = 0L;
                
                if (o1 instanceof ProcessRequestBase) {
                    submittedTime1 = ((ProcessRequestBase) o1).getSubmittedTime();
                }
                else if (o1 instanceof ProcessRequest) {
                    submittedTime1 = ((ProcessRequest) o1).getSubmittedTime();
                }
                
                if (o2 instanceof ProcessRequestBase) {
                    submittedTime2 = ((ProcessRequestBase) o2).getSubmittedTime();
                }
                else if (o2 instanceof ProcessRequest) {
                    submittedTime2 = ((ProcessRequest) o2).getSubmittedTime();
                }
                
                return submittedTime1.compareTo(submittedTime2);
            }
        });
        
        return requestObjects;
    }
    
    protected String getQueryText(String name) {
        // Loads a named SQL text once and caches it under that name.
        String result = this.queryCache.get(name);
        
        if (result == null) {
            // The resource path follows the runtime class, so a subclass looks under its own
            // package and name. For this class and "get-plugin-association" the path is
            // com/torrotix/ds/subsys/deploy/runtime/DeployRuntimeFactory.get-plugin-association.sql.
            String fullName = this.getClass().getName().replace('.', '/') + "." + name + ".sql";
            
            InputStream stream = this.getClass().getClassLoader().getResourceAsStream(fullName);
            // A missing resource or a read failure throws a RuntimeException and caches nothing,
            // so the next call tries the load again.
            if (stream == null) {
                throw new RuntimeException("Unable to load SQL " + fullName);
            }
            try {
                result = IO.readText(stream, IO.utf8());
            }
            catch (IOException e) {
                throw new RuntimeException("Unable to load SQL " + fullName, e);
            }
            
            this.queryCache.put(name, result);
        }
        
        return result;
    }
    
    /**
     * Registers the report columns in SELECT_REPORTING_APPLICATION_PROCESS_REQUESTS order. Ids and
     * approvalFailed come back as plain strings rather than UUIDs or Booleans, and the three times
     * as Long.
     */
    protected void addScalarsForApplicationProcessRequests(SQLQuery query) {
        query.addScalar("requestId", new StringType());
        query.addScalar("userId", new StringType());
        query.addScalar("scheduledTime", new LongType());
        query.addScalar("envId", new StringType());
        query.addScalar("traceId", new StringType());
        query.addScalar("appId", new StringType());
        query.addScalar("appName", new StringType());
        query.addScalar("envName", new StringType());
        query.addScalar("envResourceId", new StringType());
        query.addScalar("userName", new StringType());
        query.addScalar("actualName", new StringType());
        query.addScalar("approvalFailed", new StringType());
        query.addScalar("result", new StringType());
        query.addScalar("status", new StringType());
        query.addScalar("startedTime", new LongType());
        query.addScalar("endedTime", new LongType());
    }
    
    /**
     * Builds the report SQL as the select and fixed joins, the optional plugin and version joins,
     * one of the two time clauses, and then the optional filters. Joins must come before the WHERE
     * text and AND filters after it, which fixes this order. With apps and plugin set, scheduled
     * dates used and no component, the result is select, from, plugin join, start-or-scheduled
     * clause, application filter and plugin filter.
     */
    private String getQueryTextForDeploymentReport( boolean useApps, 
            boolean useComponent, boolean useVersion,
            boolean usePlugin, boolean useScheduledDate) {
        
        String result = DeployRuntimeFactory.SELECT_REPORTING_APPLICATION_PROCESS_REQUESTS
                + DeployRuntimeFactory.FROM_NECESSARY_TABLES;
        
        if (usePlugin) {
            result += (DeployRuntimeFactory.JOIN_PLUGIN_TABLE);
        }
        
        if (useComponent) {
            result += (DeployRuntimeFactory.JOIN_COMPONENT_VERSION_TABLES);
        }
        
        if (useScheduledDate) {
            result += (DeployRuntimeFactory.WHERE_START_TIME_OR_SCHEDULED_TIME_IN);
        }
        else {
            result += (DeployRuntimeFactory.WHERE_START_TIME_IN);
        }
        
        if (useApps) {
            result += (DeployRuntimeFactory.AND_APPLICATION_IN);
        }
        
        if (useComponent) {
            result += (DeployRuntimeFactory.AND_COMPONENT_IS);
            
            // A version filter without a component adds nothing, because this clause sits inside
            // the component branch.
            if (useVersion) {
                result += (DeployRuntimeFactory.AND_VERSION_IS);
            }
        }
        
        if (usePlugin) {
            result += (DeployRuntimeFactory.AND_PLUGIN_IS);
        }
        
        return result;
    }
    
    /**
     * Binds exactly the parameters that getQueryTextForDeploymentReport placed in the SQL, using
     * the same flags. Binding a name the text lacks, or leaving out one it has, makes Hibernate
     * fail when the query runs.
     */
    private void setQueryParametersForDeploymentReport(SQLQuery query, long startDate, long endDate,
            boolean useApps, List<UUID> applicationIds, 
            boolean useComponent, String componentId, boolean useVersion, String versionId,
            boolean usePlugin, String pluginName) {
        query.setParameter("startTime", startDate);
        query.setParameter("endTime", endDate);
        
        if (useApps) {
            // Application ids are bound as strings to match the character id column; the list is
            // one batch of at most 500.
            List<String> ids = new ArrayList<String>();
            for (UUID applicationId : applicationIds) {
                ids.add(applicationId.toString());
            }
            query.setParameterList("applicationIds", ids);
        }
        
        if (useComponent) {
            query.setParameter("componentId", componentId);
            
            // Mirrors the nesting in the query builder, since the versionId placeholder exists
            // only when the component branch added it.
            if (useVersion) {
                query.setParameter("versionId", versionId);
            }
        }
        
        if (usePlugin) {
            query.setParameter("pluginName", pluginName);
        }
    }
}
