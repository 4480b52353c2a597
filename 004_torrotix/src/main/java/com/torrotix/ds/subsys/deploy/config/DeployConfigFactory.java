package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.repl.codestation.upgrade.VersionUpgrade;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.repo.integration.ComponentVersionIntegrationRecord;
import com.torrotix.ds.subsys.deploy.repo.vfs.VFSRepoRecord;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.TeamSpace;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.LockOptions;
import org.hibernate.Query;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Factory for deployment configuration objects (Applications, Components, etc.)
 */
public class DeployConfigFactory extends DatabaseFactory {

	/**
	 * @return an instance of the config factory
	 * @deprecated use {@link FactoryLookup#getDeployConfigFactory()}
	 */
	@Deprecated
	public static DeployConfigFactory getInstance() {
		return FactoryLookup.getDeployConfigFactory();
	}
	
	/**
	 * Looked up once when this factory is built and kept for its whole life. The private getters
	 * below instead look up their factory again on every call.
	 */
	private final EnvironmentTemplateFactory environmentTemplateFactory = FactoryLookup.getEnvironmentTemplateFactory();
	

	/**
	 * Create an Application.
	 * @deprecated use {@link ApplicationFactory#createApplication(String, SecurityResource)}
	 * with {@link FactoryLookup#getApplicationFactory},
	 */
	@Deprecated
	public Application createApplication(String name, SecurityResource securityResource) {
		return getApplicationFactory().createApplication(name, securityResource);
	}

	/**
	 * Create an Application from an ApplicationTemplate.
	 * @deprecated use {@link ApplicationFactory#createApplicationFromTemplate(String, ApplicationTemplate, SecurityResource)}
	 * with {@link FactoryLookup#getApplicationFactory}.
	 */
	@Deprecated
	public Application createApplicationFromTemplate(String name,
	        ApplicationTemplate template, SecurityResource securityResource) {
		return getApplicationFactory().createApplicationFromTemplate(name, template, securityResource);
	}

	/**
	 * Create a Component.
	 * @deprecated use {@link ComponentFactory#createComponent(String, SourceConfigPlugin, Map, SecurityResource)}
	 * with {@link FactoryLookup#getComponentFactory()}
	 */
	@Deprecated
	public Component createComponent(String name, SourceConfigPlugin sourceConfigPlugin, Map<String, String> sourceConfigProps,
	        SecurityResource securityResource) {
		return getComponentFactory().createComponent(name, sourceConfigPlugin, sourceConfigProps, securityResource);
	}

	/**
	 * Create a Component from an ComponentTemplate.
	 * @deprecated use {@link ComponentFactory#createComponentFromTemplate(String, ComponentTemplate, SourceConfigPlugin, Map, SecurityResource)}
	 * with {@link FactoryLookup#getComponentFactory()}
	 */
	@Deprecated
	public Component createComponentFromTemplate(String name, ComponentTemplate template,
	        SourceConfigPlugin sourceConfigPlugin, Map<String, String> sourceConfigProps, SecurityResource securityResource) {
		return getComponentFactory().createComponentFromTemplate(name, template, sourceConfigPlugin, sourceConfigProps, securityResource);
	}

	/**
	 * Delete a component.
	 * @deprecated use {@link ComponentFactory#deleteComponent(Component)},
	 * with {@link FactoryLookup#getComponentFactory()}.
	 */
	@Deprecated
	public void deleteComponent(Component component) {
		getComponentFactory().deleteComponent(component);
	}

	/**
	 * Delete an application.
	 * @deprecated use {@link ApplicationFactory#deleteApplication(Application)}
	 * with {@link FactoryLookup#getApplicationFactory()}.
	 */
	@Deprecated
	public void deleteApplication(Application app) {
		getApplicationFactory().deleteApplication(app);
	}

	/**
	 * Delete an environment.
	 * @deprecated use {@link EnvironmentFactory#deleteEnvironment(Environment)}
	 * with {@link FactoryLookup#getEnvironmentFactory()}.
	 */
	@Deprecated
	public void deleteEnvironment(Environment environment) {
		getEnvironmentFactory().deleteEnvironment(environment);
	}

    /**
     * Finds versions that no ComponentProcessRequest references and that were created before the
     * cutoff. A null date throws a NullPointerException at getTime().
     */
    @SuppressWarnings("unchecked")
    public List<Version> getAllVersionsNeverRequestedAndOlderThan(Date date) {
        // dateCreated is compared as epoch milliseconds. That is why the parameter is bound with
        // setLong from date.getTime() and not as a Date.
        String qstr = "select v from Version v"
                + " where v.id not in ("
                + "   select distinct cpr.componentVersion"
                + "    from ComponentProcessRequest cpr"
                + ") "
                + " and v.dateCreated < :date";
        Query q = getSession().createQuery(qstr);
        q.setLong("date", date.getTime());
        List<Version> versions = q.list();
        // Copies into a new ArrayList, so the caller can add to or remove from the result without
        // touching the list Hibernate returned.
        return new ArrayList<Version>(versions);
    }

    /**
     * @deprecated use
     * {@link VersionFactory#getAllUnarchivedVersions()}.
     */
    @Deprecated
    public List<Version> getAllUnarchivedVersions() {
        return getVersionFactory().getAllUnarchivedVersions();
    }

    /**
     * @deprecated use {@link ApplicationFactory#getApplicationForId(UUID)}.
     */
    @Deprecated
    public Application getApplicationForId(UUID id) {
        return getApplicationFactory().getApplicationForId(id);
    }

	/**
	 * Retrieve a Component from an ID.
	 * @deprecated use
	 * {@link ComponentFactory#getComponentForId(UUID)}.
	 */
	@Deprecated
	public Component getComponentForId(UUID id) {
	    return getComponentFactory().getComponentForId(id);
	}

    /**
     * Retrieve a component version from an ID.
     * @deprecated use
     * {@link VersionFactory#getVersionForId(UUID)}.
     */
    @Deprecated
    public Version getVersionForId(UUID id) {
        return getVersionFactory().getVersionForId(id);
    }

    /**
     * Retrieve a component version from an ID, taking a pessimistic write lock on its row.
     * @deprecated use {@link VersionFactory#getVersionForIdWithLock(UUID)}.
     */
    @Deprecated
    public Version getVersionForIdWithLock(UUID id) {
        // The version row stays locked for the rest of the transaction.
        return getVersionFactory().getVersionForIdWithLock(id);
    }

    public long getTotalVersionCount() {
        return getVersionFactory().getTotalVersionCount();
    }

    public long getNonArchivedVersionCount() {
        return getVersionFactory().getNonArchivedVersionCount();
    }

    /**
     * @deprecated use
     * {@link VersionFactory#getVersionsNeedingUpgrade()}.
     */
    @Deprecated
    public List<Version> getVersionsNeedingUpgrade() {
        return getVersionFactory().getVersionsNeedingUpgrade();
    }

    public long getVersionsNeedingUpgradeCount() {
        return getVersionFactory().getVersionsNeedingUpgradeCount();
    }

    /**
     * @deprecated use
     * {@link VersionFactory#getNumberOfVersionsOfSizeLessThan(long)}.
     */
    @Deprecated
    public long getNumberOfVersionsOfSizeLessThan(long size) {
        return getVersionFactory().getNumberOfVersionsOfSizeLessThan(size);
    }

    /**
     * Get versions for the given component.
     * @deprecated use {@link ComponentFactory#getVersionsForComponent(Component)}.
     */
    @Deprecated
    public List<Version> getActiveVersionsForComponent(Component component) {
        // Delegates to the same call as getVersionsForComponent(Component), and no extra filtering
        // happens here.
        return getComponentFactory().getVersionsForComponent(component);
    }

    /**
     * Retrieve versions for a component.
     * @deprecated use {@link ComponentFactory#getVersionsForComponent(Component)}.
     */
    @Deprecated
    public List<Version> getVersionsForComponent(Component component) {
        return getComponentFactory().getVersionsForComponent(component);
    }

    /**
     * @param includeInactive Whether or not to include inactive Versions.
     * @deprecated use
     * {@link ComponentFactory#getVersionsForComponent(Component, boolean, int)}.
     */
    @Deprecated
    public List<Version> getVersionsForComponent(Component component, boolean includeInactive,
            int maxResults) {
        return getComponentFactory().getVersionsForComponent(component, includeInactive, maxResults);
    }

    /**
     * Retrieve all versions for a component, using a like filter.
     * @deprecated use
     * {@link ComponentFactory#getVersionsForComponentLikeName(Component, String)}.
     */
    @Deprecated
    public List<Version> getVersionsForComponentLikeName(Component component, String filter) {
        return getComponentFactory().getVersionsForComponentLikeName(component, filter);
    }

    /**
     * Retrieve a version for a component and name (the version identifier--NOT the UUID).
     * @deprecated use
     * {@link ComponentFactory#getVersionForComponentAndName(Component, String)}.
     */
    @Deprecated
    public Version getVersionForComponentAndName(Component component, String versionName) {
        return getComponentFactory().getVersionForComponentAndName(component, versionName);
    }

    /**
     * Get version with a specific status for a component.
     * @deprecated use {@link ComponentFactory#getVersionForComponentWithStatus(Component, Status)}.
     */
    @Deprecated
    public List<Version> getVersionForComponentWithStatus(Component component, Status status) {
        return getComponentFactory().getVersionForComponentWithStatus(component, status);
    }

    /**
     * Get the latest version with a status specific status for a component.
     * @deprecated use
     * {@link ComponentFactory#getLatestVersionForComponentWithStatus(Component, Status)}.
     */
    @Deprecated
    public Version getLatestVersionForComponentWithStatus(Component component, Status status) {
        return getComponentFactory().getLatestVersionForComponentWithStatus(component, status);
    }

    /**
     * @deprecated use {@link ComponentFactory#deleteVersion(Version)}.
     */
    @Deprecated
    protected void deleteVersion(Version version) {
        getComponentFactory().deleteVersion(version);
    }

    /**
     * @deprecated use
     * {@link ApplicationFactory#getAllActiveApplications()}.
     */
    @Deprecated
    public List<Application> getAllActiveApplications() {
        return getApplicationFactory().getAllActiveApplications();
    }

    /**
     * @deprecated use
     * {@link ApplicationFactory#getAllInactiveApplications()}.
     */
    @Deprecated
    public List<Application> getAllInactiveApplications() {
        return getApplicationFactory().getAllInactiveApplications();
    }

    /**
     * Retrieve all Applications from the database.
     * @deprecated use
     * {@link ApplicationFactory#getAllApplications(boolean)}.
     */
    @Deprecated
    public List<Application> getAllApplications(boolean includeUnavailable) {
        return getApplicationFactory().getAllApplications(includeUnavailable);
    }

    /**
     * Retrieve all Applications from the database.
     * @deprecated use
     * {@link ApplicationFactory#getAllApplications()}.
     */
    @Deprecated
    public List<Application> getAllApplications() {
        return getApplicationFactory().getAllApplications();
    }

    /**
     * Get the latest Version for a Component.
     * @deprecated use
     * {@link ComponentFactory#getLatestVersionForComponent(Component)}.
     */
    @Deprecated
    public Version getLatestVersionForComponent(Component component) {
        return getComponentFactory().getLatestVersionForComponent(component);
    }

    /**
     * Retrieve all Components from the database.
     * @deprecated use
     * {@link ComponentFactory#getAllComponents(boolean)}.
     */
    @Deprecated
    public List<Component> getAllComponents(boolean includeUnavailable) {
        return getComponentFactory().getAllComponents(includeUnavailable);
    }

    /**
     * Retrieve all Components from the database.
     * @deprecated use
     * {@link ComponentFactory#getAllComponents()}.
     */
    @Deprecated
    public List<Component> getAllComponents() {
        return getComponentFactory().getAllComponents();
    }

    /**
     * Retrieve all components of a particular ComponentTemplate
     * @deprecated use
     * {@link ComponentFactory#getAllComponentsForTemplate(ComponentTemplate)}.
     */
    @Deprecated
    public List<Component> getAllComponentsForTemplate(ComponentTemplate componentTemplate) {
        return getComponentFactory().getAllComponentsForTemplate(componentTemplate);
    }

    /**
     * Retrieve all components of a particular ComponentTemplate
     * who are linked to the component template's most recent version.
     * @deprecated use
     * {@link ComponentFactory#getComponentsForLatestOrMostRecentTemplate(ComponentTemplate)}.
     */
    @Deprecated
    public List<Component> getAllComponentsForLatestTemplate(ComponentTemplate componentTemplate) {
        // Behaves the same as the two-argument overload with includeLockedToMostRecent set to
        // true.
        return getComponentFactory().getComponentsForLatestOrMostRecentTemplate(componentTemplate);
    }

    /**
     * Retrieve all components of a particular ComponentTemplate who are either
     * linked to a specific version, or the latest version of the component template, optionally including
     * those linked to the most recent version. Note: this method will return specifically linked component
     * whether they are linked to the most recent version or not.
     *
     * @param componentTemplate The component template for which to find linked components
     * @param includeLockedToMostRecent If true, those components locked to the most recent version will be included
     * @return A list of components
     * @deprecated use
     * {@link ComponentFactory#getComponentsForLatestOrMostRecentTemplate(ComponentTemplate)}
     * or {@link ComponentFactory#getComponentsForLatestTemplate(ComponentTemplate)}.
     */
    @Deprecated
    public List<Component> getAllComponentsForLatestTemplate(ComponentTemplate componentTemplate,
            boolean includeLockedToMostRecent) {
        // true keeps components locked to the most recent template version. false asks only for
        // those following the latest template version.
        if (includeLockedToMostRecent) {
            return getComponentFactory().getComponentsForLatestOrMostRecentTemplate(componentTemplate);
        }
        return getComponentFactory().getComponentsForLatestTemplate(componentTemplate);
    }

    /**
     * Get all components for the given tag.
     * @deprecated use {@link ComponentFactory#getComponentsForTag(Tag, boolean)}.
     */
    @Deprecated
    public List<Component> getComponentsForTag(Tag tag, boolean includeUnavailableComponents) {
        return getComponentFactory().getComponentsForTag(tag, includeUnavailableComponents);
    }

    /**
     * Get many components.
     *
     * @deprecated use {@link ComponentFactory#getManyComponents(List)}.
     */
    @Deprecated
    public List<Component> getManyComponents(List<UUID> ids) {
        return getComponentFactory().getManyComponents(ids);
    }

    /**
     * Get all applications for the given tag.
     * @deprecated use {@link ApplicationFactory#getApplicationsForTag(Tag)}.
     */
    @Deprecated
    public List<Application> getApplicationsForTag(Tag tag) {
        return getApplicationFactory().getApplicationsForTag(tag);
    }

    /**
     * Get many applications.
     *
     * @deprecated use {@link ApplicationFactory#getManyApplications(List)}.
     */
    @Deprecated
    public List<Application> getManyApplications(List<UUID> ids) {
        return getApplicationFactory().getManyApplications(ids);
    }

    /**
     * @deprecated use {@link ComponentFactory#getComponentsForTeam(TeamSpace)}.
     */
    @Deprecated
    public List<Component> getComponentsForTeam(TeamSpace team) {
        return getComponentFactory().getComponentsForTeam(team);
    }

    /**
     * @deprecated use {@link ApplicationFactory#getApplicationsForTeam(TeamSpace)}.
     */
    @Deprecated
    public List<Application> getApplicationsForTeam(TeamSpace team) {
        return getApplicationFactory().getApplicationsForTeam(team);
    }

    /**
     * Retrieve a list of Applications that use the given template.
     * @deprecated use
     * {@link ApplicationFactory#getApplicationsUsingApplicationTemplate(ApplicationTemplate)}.
     */
    @Deprecated
    public List<Application> getApplicationsUsingApplicationTemplate(ApplicationTemplate template) {
        return getApplicationFactory().getApplicationsUsingApplicationTemplate(template);
    }

    /**
     * Retrieve all active Components from the database.
     * @deprecated use
     * {@link ComponentFactory#getAllActiveComponents()}.
     */
    @Deprecated
    public List<Component> getAllActiveComponents() {
        return getComponentFactory().getAllActiveComponents();
    }

    /**
     * Get all components that are flagged for auto import.
     * @deprecated use
     * {@link ComponentFactory#getComponentsForAutoImport()}.
     */
    @Deprecated
    public List<Component> getComponentsForAutoImport() {
        return getComponentFactory().getComponentsForAutoImport();
    }

    /**
     * Retrieve all inactive Components from the database.
     * @deprecated use
     * {@link ComponentFactory#getAllInactiveComponents()}.
     */
    @Deprecated
    public List<Component> getAllInactiveComponents() {
        return getComponentFactory().getAllInactiveComponents();
    }

    /**
     * Get all the applications with a given component.
     * @deprecated use {@link ApplicationFactory#getApplicationsWithReadPermissionForComponent(Component)}.
     */
    @Deprecated
    public List<Application> getApplicationsWithComponent(Component component) {
        // Delegates to the read-permission variant, not to a plain lookup by component.
        return getApplicationFactory().getApplicationsWithReadPermissionForComponent(component);
    }

    /**
     * Get the active applications, named like the name.
     * @deprecated use
     * {@link ApplicationFactory#getActiveApplicationsLikeName(String)}.
     */
    @Deprecated
    public List<Application> getActiveApplicationsLikeName(String appName) {
        return getApplicationFactory().getActiveApplicationsLikeName(appName);
    }

    /**
     * @deprecated use {@link ApplicationFactory#getApplicationForName(String)}.
     */
    @Deprecated
    public Application getApplicationForName(String name) {
        return getApplicationFactory().getApplicationForName(name);
    }

    /**
     * Get the active components, named like the name.
     * @deprecated use {@link ComponentFactory#getActiveComponentsLikeName(String)}.
     */
    @Deprecated
    public List<Component> getActiveComponentsLikeName(String componentName) {
        return getComponentFactory().getActiveComponentsLikeName(componentName);
    }

    /**
     * @deprecated use {@link ComponentFactory#getComponentForName(String, boolean)}.
     */
    @Deprecated
    public Component getComponentForName(String name, boolean includeUnavailable) {
        return getComponentFactory().getComponentForName(name, includeUnavailable);
    }

    /**
     * @deprecated use {@link ComponentFactory#getOrCreateGhostedComponent(String)}.
     */
    @Deprecated
    public Component getOrCreateGhostedComponent(String name) {
        return getComponentFactory().getOrCreateGhostedComponent(name);
    }

    /**
     * @deprecated use {@link ComponentFactory#getActiveComponentsForTemplate(ComponentTemplate)}.
     */
    @Deprecated
    public List<Component> getActiveComponentsForTemplate(ComponentTemplate componentTemplate) {
        return getComponentFactory().getActiveComponentsForTemplate(componentTemplate);
    }

    /**
     * @deprecated use {@link ComponentFactory#getActiveComponentsForVersionOfTemplate(ComponentTemplate)}.
     */
    @Deprecated
    public List<Component> getActiveComponentsForVersionOfTemplate(
            ComponentTemplate componentTemplate) {
        return getComponentFactory().getActiveComponentsForVersionOfTemplate(componentTemplate);
    }

    /**
     * Does an application already exist with the given name?
     * @deprecated use
     * {@link ApplicationFactory#doesApplicationExistsWithName(String)}.
     */
    @Deprecated
    public boolean applicationExists(String name) {
        return getApplicationFactory().doesApplicationExistsWithName(name);
    }

    /**
     * @deprecated use
     * {@link SnapshotFactory#getSnapshotForId(UUID)}.
     */
    @Deprecated
    public Snapshot getSnapshotForId(UUID id) {
        return getSnapshotFactory().getSnapshotForId(id);
    }

	/**
     * Create and return a snapshot.
     * @deprecated use
     * {@link SnapshotFactory#createSnapshot(Application, String)}.
     */
    @Deprecated
    public Snapshot createSnapshot(Application application, String name) {
        return getSnapshotFactory().createSnapshot(application, name);
    }

    /**
     * @param maxResults The maximum number of results to return.
     * @deprecated use
     * {@link SnapshotFactory#getSnapshotsInApplication(Application, int)}.
     */
    @Deprecated
    public List<Snapshot> getSnapshotsInApplication(Application application, int maxResults) {
        return getSnapshotFactory().getSnapshotsInApplication(application, maxResults);
    }

    /**
     * @deprecated use
     * {@link SnapshotFactory#getSnapshotsWithComponent(Component)}.
     */
    @Deprecated
    public List<Snapshot> getSnapshotsWithComponent(Component component) {
        return getSnapshotFactory().getSnapshotsWithComponent(component);
    }

    /**
     * Delete a snapshot.
     * @deprecated use
     * {@link Snapshot#delete()}.
     */
    @Deprecated
    public void deleteSnapshot(Snapshot snapshot) {
        // Calls delete on the snapshot itself. A null snapshot throws a NullPointerException here.
        snapshot.delete();
    }

    public void deleteSnapshotToVersionRefsForVersion(Version version) {
        getVersionFactory().deleteSnapshotToVersionRefsForVersion(version);
    }

    public ComponentVersionIntegrationRecord loadComponentVersionIntegrationRecord(UUID id) {
        // LockOptions.UPGRADE takes a pessimistic write lock on the row for the rest of the
        // transaction. Returns null when no record has this id, and never creates one.
        return (ComponentVersionIntegrationRecord)getSession().get(ComponentVersionIntegrationRecord.class,
                                                                   id,
                                                                   LockOptions.UPGRADE);
    }

    /**
     * Get-or-create. A missing record is inserted with the given id, so callers never receive
     * null.
     */
    public VFSRepoRecord loadVFSRepoRecord(UUID id) {
        VFSRepoRecord result = (VFSRepoRecord)getSession().get(VFSRepoRecord.class, id, LockOptions.UPGRADE);
        if(result == null) {
            result = new VFSRepoRecord(id);
            // The flush sends the insert to the database now, so the locked read below finds a
            // real row and not only the unflushed session object.
            getSession().save(result);
            getSession().flush();
        }
        // Both paths end in this same locked read, so the record returned is always read under the
        // UPGRADE lock.
        return (VFSRepoRecord)getSession().get(VFSRepoRecord.class, id, LockOptions.UPGRADE);
    }

    /**
     * For source config plugin API.
     * @deprecated use
     * {@link ComponentFactory#getComponentsUsingSourceConfig(SourceConfigPlugin)}.
     */
    @Deprecated
    public List<Component> getComponentsUsingSourceConfig(SourceConfigPlugin sourceConfigPlugin) {
        return getComponentFactory().getComponentsUsingSourceConfig(sourceConfigPlugin);
    }

    /**
     * Get the number of Component Versions that do not have upgrades associated with them.
     */
    public long getNumberOfUnupgradedVersions() {
        // Counts VersionUpgrade rows whose upgraded flag is false. Versions with no VersionUpgrade
        // row at all are not counted.
        Criteria crit = getSession().createCriteria(VersionUpgrade.class);
        crit.add(Restrictions.eq("upgraded",  false));
        crit.setProjection(Projections.rowCount());
        // A rowCount projection always yields one Long, zero when nothing matches, so the cast
        // does not meet null.
        return (Long)crit.uniqueResult();
    }

    /**
     * Get any snapshot version mapping for the given component version, which
     * is not associated with a ghosted snapshot.
     *
     * @return the first snapshot mapping
     */
    public SnapshotVersionMapping getVersionUsedByAnySnapshot(Version version) {
        Criteria crit = this.generateCriteria(SnapshotVersionMapping.class);
        crit.add(Restrictions.eq("componentVersion",  version));
        // The alias is required before a criterion can filter on a property of the joined
        // snapshot.
        crit.createAlias("snapshot", "snapshot");
        // A ghostedDate of 0 marks a snapshot that is not ghosted, so mappings through ghosted
        // snapshots are excluded.
        crit.add(Restrictions.eq("snapshot.ghostedDate",  0L));
        // Limiting to one row keeps uniqueResult from throwing when several snapshots use the
        // version. Returns null when none does.
        crit.setMaxResults(1);

        return (SnapshotVersionMapping)crit.uniqueResult();
    }

    /**
     * In the case an application template version is linked to Latest ("-1") then retrieve each linked environment template to set the
     * latest environment template version. If the application template version is locked to an actual version then
     * set the environment template version to be locked to that environment template version.
     */
    public void updateEnvironmentTemplateVersionsForApplication(Application application) {
      // Environments with no environment template id are left untouched in both branches below.
      List<Environment> environments = application.getEnvironmentList();
      ApplicationTemplate appTemplate = application.getApplicationTemplate();
      
      // Check for 'Latest' version designator
      if (application.getApplicationTemplateVersion() == -1) {
        for (Environment environment:environments) {
          if (environment.getEnvironmentTemplateId() != null) {
            environment.setEnvironmentTemplateVersion(-1);
          }
        }
      } else {
        // Only read on the pinned path. Here the application must have a template with persistence
        // data, or this throws a NullPointerException.
        Long commit = appTemplate.getPersistenceData().getCommit();
        
        // Pin environment template to specific version of template
        for (Environment environment:environments) {
          if (environment.getEnvironmentTemplateId() != null) {
            // Looks up each environment template as it stood at the application template's commit.
            // For example, commit 42 picks the environment template revision saved with commit 42.
            EnvironmentTemplate envTemplate = environmentTemplateFactory.getEnvironmentTemplateByIdAndCommit(environment.getEnvironmentTemplateId(), commit);
            if (envTemplate == null) {
              // When this throws, environments earlier in the list have already had their version
              // changed by this loop.
              throw new TranslatableException("This application cannot use the version of the template specified because an environment template in use"
                  + "by one of it's environments would not exist.");
            }
            // Stores the relative version number of that revision, not the commit value.
            environment.setEnvironmentTemplateVersion(envTemplate.getPersistenceData().getRelativeVersion());
          }
        }
      }
    }
    
    /**
     * @deprecated use {@link ComponentFactory#getComponentForName(String)}.
     */
    @Deprecated
    public Component getComponentForName(String name) {
        return getComponentFactory().getComponentForName(name);
    }

    /**
     * @deprecated use {@link ComponentFactory#componentExists(String)}.
     */
    @Deprecated
    public boolean componentExists(String name) {
        return getComponentFactory().componentExists(name);
    }
    
    /**
     * @deprecated use {@link ComponentFactory#createComponentFromCopy(String, Component, SourceConfigPlugin, Map, SecurityResource)}.
     */
    @Deprecated
    public Component createComponentFromCopy(String name, Component source,
            SourceConfigPlugin sourceConfigPlugin, Map<String, String> sourceConfigProps,
            SecurityResource resource) {
        return getComponentFactory().createComponentFromCopy(name, source, sourceConfigPlugin, sourceConfigProps, resource);
    }
    
    /**
     * Each call asks FactoryLookup again, so these helpers always return whatever factory is
     * currently registered there.
     */
    @Deprecated
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }

    @Deprecated
    private ApplicationFactory getApplicationFactory() {
        return FactoryLookup.getApplicationFactory();
    }

    @Deprecated
    private EnvironmentFactory getEnvironmentFactory() {
        return FactoryLookup.getEnvironmentFactory();
    }

    @Deprecated
    private VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }

    @Deprecated
    private SnapshotFactory getSnapshotFactory() {
        return FactoryLookup.getSnapshotFactory();
    }
}
