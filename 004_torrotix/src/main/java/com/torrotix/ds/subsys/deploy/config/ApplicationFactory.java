/*
 * Persists and queries Application entities through the Hibernate session inherited from
 * DatabaseFactory, and answers security-resource lookups for the "ds_application" table as a
 * SecurableFactory. Creation first checks, as the system user, that no unghosted application
 * already has the name, then saves. Deletion checks the caller's Delete permission and switches to
 * the system user. It then removes blueprints, environments, processes, future calendar runs,
 * components and snapshots, flushes, and finally marks the application inactive and ghosted
 * instead of removing its row. Many read queries keep only rows whose ghostedDate is 0. Template
 * lookups go through the version-controlled retrievers built in the constructor.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.monitor.MonitorImpl;
import com.torrotix.ds.monitor.MonitorLookup;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.template.TemplateEntityRetriever;
import com.torrotix.ds.subsys.deploy.config.template.TemplateRetriever;
import com.torrotix.ds.subsys.deploy.config.template.VCTemplateEntityRetriever;
import com.torrotix.ds.subsys.deploy.config.template.VCTemplateRetriever;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.web.rest.security.GhostableDBMappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.GhostableDBUnmappedSecurityResourceRetriever;
import com.torrotix.ds.web.rest.security.SecurableFactory;
import com.torrotix.security.ResourceForTeam;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceRole;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.TeamSpace;
import com.torrotix.security.rest.resourcerole.ResourceRoleParam;
import com.torrotix.security.rest.team.TeamParam;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

// Declaring that this class is a factory for Applications
public class ApplicationFactory extends DatabaseFactory implements SecurableFactory {

    private final EnvironmentFactory environmentFactory;
    /**
     * Used only by getApplicationsForLatestOrMostRecentTemplate, which hands it to the entity
     * retriever to resolve template versions.
     */
    private final TemplateRetriever<ApplicationTemplate> templateRetriever;
    /**
     * Built with the Application class and this factory, and used by both template-based lookups.
     */
    private final TemplateEntityRetriever<ApplicationTemplate, Application> templateEntityRetriever;

    /**
     * Constructor
     */
    public ApplicationFactory() {
        super();

        // Resolved once at construction; deleteApplication relies on it to delete each environment
        // of the application.
        environmentFactory = FactoryLookup.getEnvironmentFactory();

        VCUtil vcUtil = VCUtil.getInstance();
        templateRetriever = new VCTemplateRetriever<ApplicationTemplate>(vcUtil);
        templateEntityRetriever = new VCTemplateEntityRetriever<ApplicationTemplate, Application>(Application.class, this);
    }

    private static final Logger log = Logger.getLogger(ApplicationFactory.class);

    /**
     * Loads every Version whose component belongs to the application and indexes each one twice in
     * a single map: by id to a one-element list, and by name to all versions sharing that name.
     * The capacity is twice the result count because each version adds up to two keys. For
     * example, v1 (id a, name "1.0") and v2 (id b, name "1.0") give a->[v1], b->[v2] and
     * "1.0"->[v1, v2].
     */
    public HashMap<Object,List<Version>> getVersionsByIdAndNameForApplication(Application app) {
        Query query = getSession().createQuery("SELECT v FROM Version v INNER JOIN v.component as c "
                + "WHERE c in (SELECT elements(a.components) FROM Application a WHERE a.id = :appId)");
        query.setParameter("appId", app.getId());
        List<Version> results = query.list();

        HashMap<Object,List<Version>> versionLookupMap = new HashMap<Object,List<Version>>(2 * results.size());
        for (Version version : results) {
            addVersionMappingFromId(versionLookupMap, version);
            addVersionMappingFromName(versionLookupMap, version);
        }
        return versionLookupMap;
    }

    private void addVersionMappingFromId(HashMap<Object,List<Version>> versionLookupMap,
            Version version) {
        // Each id key gets its own new list, so a later put for the same id would replace rather
        // than extend it.
        List<Version> versions = new ArrayList<Version>(1);
        versions.add(version);
        versionLookupMap.put(version.getId(), versions);
    }

    private void addVersionMappingFromName(HashMap<Object,List<Version>> versionLookupMap,
            Version version) {
        // When the name is already a key, its existing list is extended, so versions with equal
        // names accumulate in query order; otherwise a fresh list is started.
        List<Version> versions = versionLookupMap.get(version.getName());
        if (versions == null) {
            versions = new ArrayList<Version>();
        }
        else {
            versionLookupMap.remove(version.getName());
        }
        versions.add(version);
        versionLookupMap.put(version.getName(), versions);
    }

    /**
     * Create application with the given <b>name</b>
     *
     * @return application with the given <b>name</b>
     */
    public Application createApplication(String name, SecurityResource resource) {
        // The duplicate check runs before anything is saved, so a clashing name leaves the session
        // untouched.
        if (doesApplicationExistsWithName(name)) {
            throw new TranslatableException("Application with name %s already exists", new Object[]{name});
        }

        log.debug("Creating application " + name);
        Application result = new Application(name, resource);
        // save registers the new entity with the current session; the row is written when the
        // session flushes or the transaction commits.
        getSession().save(result);

        return result;
    }

    /**
     * Check for an existing application with the given <b>name</b>
     *
     * @return true if an active or inactive application exists with the given <b>name</b>
     */
    public boolean doesApplicationExistsWithName(String name) {
        // Saves the caller so the lookup can run as the system user, meaning applications the
        // caller cannot see still count as duplicates. Because getApplicationForName returns only
        // unghosted entities, a name used only by a deleted (ghosted) application does not count.
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            return getApplicationForName(name) != null;
        }
        finally {
            // Restores the caller in finally, so a failing lookup cannot leave the thread running
            // as the system user.
            UserLookup.setUser(user);
        }
    }

    /**
     * Get the application with the given <b>name</b>
     *
     * @return the application with the given <b>name</b>
     */
    public Application getApplicationForName(String name) {
        // Ghosted applications are excluded, so deleted applications are never returned by name.
        return (Application) getUnghostedEntityForName(Application.class, name);
    }

    /**
     * Create an official application with the given <b>name</b> from the given template
     *
     * @param name application name
     * @param template application template for creating app from
     * @return application with the given <b>name</b>
     */
    public Application createApplicationFromTemplate(String name, ApplicationTemplate template, SecurityResource resource) {

        // Same uniqueness rule as createApplication: the check runs as the system user and ignores
        // ghosted applications.
        if (doesApplicationExistsWithName(name)) {
            throw new TranslatableException("Application with name %s already exists", new Object[]{name});
        }

        log.debug("Creating application " + name);
        Application result = new Application(name, template, resource);
        getSession().save(result);

        return result;
    }

    /**
     * Delete the specified object from the session
     *
     * @param application Application
     */
    public void deleteApplication(Application application) {
        // The caller's own Delete permission is checked before the switch to the system user; if
        // assertAction throws, nothing below runs.
        application.assertAction("Delete");

        // Bypass the access check because this is an admistrative level routine
        SecurityUser user = UserLookup.getUser();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            deleteApplicationBlueprints(application);
            deleteApplicationEnvironments(application);
            deleteApplicationProcesses(application);
            removeApplicationTemplateProcessesFromCalendar(application);
            deleteApplicationComponents(application);
            deleteApplicationSnapshots(application);

            // Flush so all the inner objects will get ghosted when actually deleting the app
            UDTxManagerLookup.get().getSession().flush();

            // The row is kept; setting active to false and ghostedDate to the current epoch
            // milliseconds is what makes the ghostedDate = 0 filters in this class hide it.
            application.setActive(false);
            application.setGhostedDate(new Date().getTime());

            // The monitor is told about the deletion only when JMX monitoring is enabled.
            if (UDeployServer.getJMXMonitor()) {
                getMonitorImpl().removeDeletedApplication(application.getId());
            }
        }
        finally {
            // Runs whether or not a cleanup step throws, so the original user is always put back.
            UserLookup.setUser(user);
        }
    }

    /**
     * Remove all future scheduled run times, removes application template process (always).
     *
     * @param application Application deleted
     */
    private void removeApplicationTemplateProcessesFromCalendar(Application application) {
        // Delegates to the application itself, which removes scheduled runs of its template
        // processes.
        application.removeFutureApplicationTemplateProcessesFromCalender();
    }

    private void deleteApplicationBlueprints(Application application) {
        // Iterates over a copy so that deleting each blueprint can change the application's own
        // list without disturbing the loop.
        ArrayList<ResourceTemplate> blueprints = new ArrayList<ResourceTemplate>(application.getBlueprintList());
        for (ResourceTemplate blueprint : blueprints) {
            FactoryLookup.getResourceTemplateFactory().deleteResourceTemplate(blueprint);
        }
    }

    /**
     * Delete set of inner components that was created for the Application
     * @param application Application being deleted
     */
    private void deleteApplicationComponents(Application application) {
        // Each component is detached from the application through removeComponent while a copied
        // list is looped over, so the live component list can shrink safely during the loop.
        ArrayList<Component> components = new ArrayList<Component>(application.getComponentList());
        for (Component component : components) {
            application.removeComponent(component);
        }
    }

    /**
     * Delete inner Application Processes from Application
     * @param application Application being deleted
     */
    private void deleteApplicationProcesses(Application application) {
        // Only direct application processes are copied and deleted; the copy keeps the loop stable
        // while processes remove themselves.
        ArrayList<ApplicationProcess> processes = new ArrayList<ApplicationProcess>(application.getDirectApplicationProcessList());

        for (ApplicationProcess applicationProcess : processes) {
            applicationProcess.deleteApplicationProcess();
        }
    }

    /**
     * Delete inner Environments from Application
     * @param application Application being deleted
     */
    private void deleteApplicationEnvironments(Application application) {
        // Each environment is deleted through EnvironmentFactory, looping over a copy because the
        // application's environment list may change during deletion.
        ArrayList<Environment> environments = new ArrayList<Environment>(application.getEnvironmentList());

        for (Environment environment : environments) {
            environmentFactory.deleteEnvironment(environment);
        }
    }

    /**
     * A bulk HQL update ghosts the application's snapshots in one statement, setting the current
     * time and active 'N'. The ghosted_date = 0 condition leaves already-ghosted snapshots with
     * their original date. As a Hibernate bulk update, it does not refresh Snapshot objects
     * already loaded in the session.
     */
    private void deleteApplicationSnapshots(Application application) {
        Query query = getSession()
            .createQuery("update Snapshot set ghostedDate = :date, active = 'N' "
                +
                "where application.id = :appID and ghosted_date = 0");
        query.setParameter("date", Long.valueOf(new Date().getTime()));
        query.setParameter("appID", application.getId());
        query.executeUpdate();
    }

        /**
         * Get the application with the given <b>Id</b>
         *
         * @return the application with the given <b>Id</b>
         */
        public Application getApplicationForId(UUID id) {
            // Ghosted applications are not filtered out here, unlike getApplicationForName.
            return (Application) getEntityForId(Application.class, id, "application");
        }


        public List<Application> getAllActiveApplications() {
            return getAllApplicationsByActive(true);
        }

        public List<Application> getAllInactiveApplications() {
            return getAllApplicationsByActive(false);
        }

        /**
         * Matches the active flag and requires ghostedDate 0, sorted by name ignoring case.
         * Because deletion both deactivates and ghosts, getAllInactiveApplications returns only
         * applications that were deactivated without being deleted.
         */
        private List<Application> getAllApplicationsByActive(boolean active) {
            List<Application> result = new ArrayList<Application>();

            Criteria criteria = generateCriteria(Application.class);
            criteria.add(Restrictions.eq("active", active));
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            criteria.addOrder(Order.asc("name").ignoreCase());
            List<Application> apps = criteria.list();
            result.addAll(apps);

            return result;
        }

        /**
         * With includeGhosted true no ghost filter is added, so deleted applications are returned
         * too; both cases sort by name ignoring case.
         */
        public List<Application> getAllApplications(boolean includeGhosted) {
            List<Application> result = new ArrayList<Application>();

            Criteria criteria = generateCriteria(Application.class);
            if (!includeGhosted) {
                criteria.add(Restrictions.eq("ghostedDate", 0L));
            }
            criteria.addOrder(Order.asc("name").ignoreCase());
            List<Application> apps = criteria.list();
            result.addAll(apps);

            return result;
        }

        /**
         * @return All unghosted Applications
         */
        public List<Application> getAllApplications() {
            return getAllApplications(false);
        }

        /**
         * @return All Applications with the given Tag
         */
        public List<Application> getApplicationsForTag(Tag tag) {
            List<Application> result = new ArrayList<Application>();

            // Joins the tags collection under alias t so the tag id can be matched; deleted
            // applications are excluded.
            Criteria criteria = generateCriteria(Application.class);
            criteria.createCriteria("tags", "t");
            criteria.add(Restrictions.eq("t.id", tag.getId()));
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            result.addAll(criteria.list());

            return result;
        }

        /**
         * Returns the criteria list directly, without ordering, keeping only unghosted
         * applications that use this scheme.
         */
        public List<Application> getApplicationsForNotificationScheme(NotificationScheme notificationScheme) {
            Criteria criteria = generateCriteria(Application.class);
            criteria.add(Restrictions.eq("notificationScheme", notificationScheme));
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            return criteria.list();
        }

        /**
         * Copies the ids so the caller's list is untouched, then queries in batches of at most 500
         * to keep each IN list bounded. For example, 1200 ids run as batches of 500, 500 and 200.
         * removeAll also drops later duplicates of a batch's ids. Ids with no row are skipped, and
         * ghosted applications are included.
         */
        public List<Application> getManyApplications(List<UUID> ids) {
            List<Application> results = new ArrayList<Application>();

            List<UUID> idList = new ArrayList<UUID>(ids);
            while (idList.size() > 0) {
                List<UUID> idSubList = new ArrayList<UUID>(idList.subList(0,
                                                                          Math.min(idList.size(),
                                                                                   500)));
                idList.removeAll(idSubList);

                Criteria criteria = getSession().createCriteria(Application.class, "application")
                    .add(Restrictions.in("application.id", idSubList));
                results.addAll(criteria.list());
            }

            // Read permission is asserted only after every batch has loaded; if assertRead throws
            // for any application, the whole call fails and nothing is returned.
            for (Application app : results) {
                app.assertRead();
            }

            return results;
        }

        /**
         * Get all unghosted applications mapped to a team, querying in batches of 500 ids.
         *
         * @param team Team to get applications for
         * @return All applications visible to a team
         */
        public List<Application> getApplicationsForTeam(TeamSpace team) {
            // Collects the ids of the team's security resources of type "Application"; these are
            // matched against each application's resourceId, not its own id.
            List<ResourceForTeam> resources = team
                .getResourcesForResourceType(SecurityConfiguration.getResourceTypeFactory()
                    .getResourceTypeByName("Application"));

            List<String> idList = new ArrayList<String>();
            for (ResourceForTeam resource : resources){
                idList.add(resource.getResource().getId());
            }

            List<Application> result = new ArrayList<Application>();

            // Same 500-id batching as getManyApplications, with each batch restricted to unghosted
            // applications.
            while (idList.size() > 0) {
                List<String> ids = new ArrayList<String>(idList.subList(0, Math.min(idList.size(), 500)));
                idList.removeAll(ids);


                Criteria criteria = getSession().createCriteria(Application.class);
                criteria.add(Restrictions.in("resourceId", ids));
                criteria.add(Restrictions.eq("ghostedDate", 0L));

                result.addAll(criteria.list());
            }

            return result;
        }


        /**
         * Get all applications that reference TemplateId.
         *
         * @param template Application Template to return application that reference it
         * @return All Active Applications that reference the Application Template.
         */
        public List<Application> getApplicationsUsingApplicationTemplate(ApplicationTemplate template) {
            // Only active, unghosted applications whose templateId equals the template's id are
            // returned.
            Criteria criteria = generateCriteria(Application.class);
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            criteria.add(Restrictions.eq("active", true));
            criteria.add(Restrictions.eq("templateId", template.getId()));
            return criteria.list();
        }

        /**
         * Get number of used templates.
         *
         * @param template Application Template to find applications that use it.
         * @return the number of applications that use the template
         */
        public Long getNumApplicationsUsingApplicationTemplate(ApplicationTemplate template) {
            // Counts every application with this templateId, including inactive and ghosted ones,
            // so it can exceed the size of getApplicationsUsingApplicationTemplate for the same
            // template.
            Criteria criteria = getSession().createCriteria(Application.class);
            criteria.setProjection(Projections.rowCount());
            criteria.add(Restrictions.eq("templateId", template.getId()));
            return (Long) criteria.uniqueResult();
        }


        /**
         * Gets all applications that have are derived from the latest or the most
         * recent template.
         *
         * If the latest is active it will get all its derived applications. If
         * the most recent is active it will get all applications of the most
         * recent template.
         *
         * @param appTemplate ApplicationTemplate
         * @return A list of Applications
         */
        public List<Application> getApplicationsForLatestOrMostRecentTemplate(ApplicationTemplate appTemplate) {
            // Delegates to the entity retriever, which is given templateRetriever to work out
            // which template version applies.
            return templateEntityRetriever.getEntitiesForLatestOrMostRecentTemplate(templateRetriever, appTemplate.getId());
        }

        /**
         * Gets all applications that have the given template ID, and that are not ghosted.
         *
         * @param appTemplate ApplicationTemplate
         * @return A list of Applications
         */
        public List<Application> getApplicationsForLatestTemplate(ApplicationTemplate appTemplate) {
            // Delegates to the entity retriever with just the template id; no template retriever
            // is passed.
            return templateEntityRetriever.getEntitiesForLatestTemplate(appTemplate.getId());
        }

        public List<Application> getAllApplicationsForComponent(Component component) {
            // The HQL join does not filter by ghostedDate or active, so deleted applications
            // containing the component are returned too, ordered by name as stored.
            String hql = "select a from Application a"
                +" join a.components c"
                +" where c = :component"
                +" order by a.name";
            Query query = getSession().createQuery(hql);
            query.setParameter("component", component);
            return query.list();
        }

        public List<Application> getApplicationsWithReadPermissionForComponent(Component component) {
            // Joins the components collection under an alias and matches on component id; the
            // criteria comes from generateCriteria, like most lookups here.
            Criteria criteria = generateCriteria(Application.class, "application");
            criteria.createAlias("application.components", "appComponents");
            criteria.add(Restrictions.eq("appComponents.id", component.getId()));

            return criteria.list();
        }

        public List<Application> getActiveApplicationsLikeName(String name){
            Criteria criteria = generateCriteria(Application.class);
            // The name is used as the LIKE pattern as given, so the caller supplies any wildcards
            // such as %; matching ignores case, and only active, unghosted applications are
            // returned.
            criteria.add(Restrictions.like("name", name).ignoreCase());
            criteria.add(Restrictions.eq("active", true));
            criteria.add(Restrictions.eq("ghostedDate", 0L));
            criteria.addOrder(Order.asc("name").ignoreCase());
            return criteria.list();
        }

        private MonitorImpl getMonitorImpl() {
            return MonitorLookup.getMonitorImpl();
        }

        @Override
        public Map<SecurityResource, Set<SecurityResourceRole>> getMappedSecurityResources(TeamParam teamParam) {
            // Builds a new retriever over the ds_application table on each call; the unmapped
            // lookup below does the same.
            return new GhostableDBMappedSecurityResourceRetriever("ds_application").retrieveMappedSecurityResources(teamParam);
        }

        @Override
        public List<SecurityResource> getUnmappedSecurityResources(TeamParam team, ResourceRoleParam role, String nameFilterString) {
            return new GhostableDBUnmappedSecurityResourceRetriever("ds_application").retrieveUnmappedSecurityResources(team, role, nameFilterString);
        }
    }
