/*
 * Persistent Hibernate entity for a request to run an application process on an environment; it
 * stores the process id and relative version instead of the process, and reloads the process on
 * demand. The constructor reads everything from an ApplicationProcessRequestBuilder and keeps
 * version selectors or, when none survive, explicit version mappings, then adds a selector for
 * each preset of the process. resolveVersions later turns selectors into mappings. Affected agents
 * and agents needing licenses are computed once from those mappings or the snapshot, held in
 * transient fields, and handed out as copies.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionMapping;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.inventory.ResourceInventoryChange;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.task.domain.Approval;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Cache(region = "deployServerCache", usage = CacheConcurrencyStrategy.READ_WRITE)
@Entity
@Table(name = "rt_app_process_request")
public class ApplicationProcessRequest
    extends ProcessRequestBase
    implements ReadableApplicationProcessRequest {
    // - - Static

    private static final long serialVersionUID = 1L;

    // - - Instance

    // - Transactional data members

    @NotNull
    @Column(name = "application_process_id")
    @Type(type = "uuid-char")
    private UUID applicationProcessId;

    /**
     * Relative version of the process at request time; getApplicationProcess uses it with the id
     * to load that exact version again.
     */
    @NotNull
    @Column(name = "application_process_version")
    private Integer applicationProcessVersion;

    @Column(name = "description")
    @Length(max = 255)
    private String description;

    /**
     * Not persisted, so it is null after the entity is loaded from the database until
     * getApplicationProcess fills it.
     */
    @Transient
    private transient ApplicationProcess applicationProcess;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "deployment_request_id")
    private DeploymentRequest deploymentRequest;

    /**
     * Passed to getResourceInventoryChanges when working out the affected agents.
     */
    @NotNull
    @Column(name = "only_changed")
    @Type(type = "true_false")
    private boolean onlyChanged;

    @ManyToOne
    @JoinColumn(name = "snapshot_id")
    private Snapshot snapshot;

    /**
     * The join column is not written from this side, so each mapping is built with this request
     * passed in; cascading ALL saves and deletes mappings together with the request.
     */
    @OneToMany
    @Cascade({CascadeType.ALL})
    @JoinColumn(name = "app_process_request_id", insertable = false, updatable = false)
    @OrderBy("index")
    private List<RequestVersionMapping> versionMappings = new ArrayList<RequestVersionMapping>();

    /**
     * Same join setup as the mappings, which is why each selector is pointed at this request
     * before it is added.
     */
    @OneToMany
    @Cascade({CascadeType.ALL})
    @JoinColumn(name = "application_process_request_id", insertable = false, updatable = false)
    private List<VersionSelector> versionSelectors = new ArrayList<VersionSelector>();
    
    /**
     * Lazy caches for getAffectedAgents and getAgentsNeedingLicenses; transient, so they are
     * rebuilt after loading.
     */
    private transient Set<Agent> affectedAgents;
    private transient Set<Agent> agentsNeedingLicenses;

    // - - -
    
    /**
     * @required by Hibernate
     */
    protected ApplicationProcessRequest() {
        // Do nothing.
    }

    /**
     * Throws IllegalArgumentException when the builder's process belongs neither to the
     * application nor to its template.
     */
    public ApplicationProcessRequest(ApplicationProcessRequestBuilder builder, Approval approval) {
        super(builder, approval);

        // Read after super so the application set up by the base class is available.
        Application application = getApplication();
        this.applicationProcess = builder.getApplicationProcess();
        this.applicationProcessId = this.applicationProcess.getId();
        this.applicationProcessVersion = this.applicationProcess.getPersistenceData()
                .getRelativeVersion();

        if (!isValidProcessForApplication(application, applicationProcess)) {
            throw new IllegalArgumentException(applicationProcess + " is not part of " + application);
        }
        if (builder.isUsingSnapshot()) {
            this.snapshot = builder.getSnapshot();
        }
        // Null selectors and selectors for components that the process presets are dropped, since
        // each preset gets its own selector further down.
        for (VersionSelector selector : builder.getVersionSelectorList()) {
            if (selector != null) {
                Component component = selector.getComponent();
                if (applicationProcess.getVersionPresetForComponent(component) == null) {
                    selector.setApplicationProcessRequest(this);
                    this.versionSelectors.add(selector);
                }
            }
        }
        // Explicit mappings are used only when no selector was kept. Example: one kept selector
        // plus two builder mappings gives one selector and no mappings; no kept selectors and the
        // same two mappings give two mappings.
        if (versionSelectors.isEmpty()) {
            for (VersionMapping mapping : builder.getVersionMappingList()) {
                Version version = mapping.getComponentVersion();
                if (version != null) {
                    Component component = version.getComponent();
                    if (applicationProcess.getVersionPresetForComponent(component) == null) {
                        addVersionMapping(version);
                    }
                }
            }
        }
        // One selector per preset, built from the builder's environment, the component looked up
        // by preset key, and the preset string.
        for (Map.Entry<UUID, String> preset: applicationProcess.getVersionPresets().entrySet()) {
            Component component = getComponentFactory().getComponentForId(preset.getKey());
            VersionSelector selector = new VersionSelector(builder.getEnvironment(), component, preset.getValue(), this);
            this.versionSelectors.add(selector);
        }

        DeploymentRequest deploymentRequest = builder.getDeploymentRequest();
        if (deploymentRequest != null) {
            this.deploymentRequest = deploymentRequest;
        }

        this.onlyChanged = builder.isOnlyChanged();
        this.description = builder.getDescription();

        // The submitted time is copied only when the builder has a date; otherwise the base class
        // value stays.
        Date date = builder.getSubmittedDate();
        if (date != null) {
            setSubmittedTime(date.getTime());
        }
        // Runs last so the property context sees every field already set.
        PropertyContextHelper.getInstance().mapPropertyContext(this);
    }
    
    /**
     * Tries the application's path first, then its template's path, each at the stored relative
     * version; the result is cached in the transient field, and null is returned if both lookups
     * fail.
     */
    public ApplicationProcess getApplicationProcess() {
        if (applicationProcess == null) {
            String path = VCPathHelper.getInstance().getPathForApplicationProcess(getApplication(), applicationProcessId);
            applicationProcess = getApplicationProcessFactory().getApplicationProcessForPath(path, applicationProcessVersion);
        }
        if (applicationProcess == null) {
            String path = VCPathHelper.getInstance().getPathForApplicationProcess(getApplication().getApplicationTemplate(), applicationProcessId);
            applicationProcess = getApplicationProcessFactory().getApplicationProcessForPath(path, applicationProcessVersion);
        }
        return applicationProcess;
    }

    public Snapshot getSnapshot() {
        return snapshot;
    }

    public boolean isOnlyChanged() {
        return onlyChanged;
    }

    public List<RequestVersionMapping> getVersionMappingList() {
        return Collections.unmodifiableList(getVersionMappings());
    }

    /**
     * Matches by component equality and keeps mapping order, so a version mapped twice appears
     * twice.
     */
    public List<Version> getVersionsForComponent(Component component) {
        List<Version> result = new ArrayList<Version>();
        for (RequestVersionMapping mapping : getVersionMappings()) {
            Version version = mapping.getComponentVersion();
            if (version.getComponent().equals(component)) {
                result.add(version);
            }
        }
        return result;
    }
    
    /**
     * Same match as getVersionsForComponent but by component id, returning version ids in a list
     * that cannot be modified.
     */
    @Override
    public List<UUID> getVersionIdsForComponentId(UUID componentId) {
        List<UUID> result = new ArrayList<UUID>();
        for (RequestVersionMapping mapping : getVersionMappings()) {
            Version version = mapping.getComponentVersion();
            if (version.getComponent().getId().equals(componentId)) {
                result.add(version.getId());
            }
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Duplicates are removed through a HashSet, so the order of the result does not follow the
     * mappings.
     */
    public List<Version> getVersionList() {
        Set<Version> result = new HashSet<Version>();
        for (RequestVersionMapping mapping : getVersionMappings()) {
            Version version = mapping.getComponentVersion();
            result.add(version);
        }
        return new ArrayList<Version>(result);
    }
    
    public List<VersionSelector> getVersionSelectorList() {
        return Collections.unmodifiableList(versionSelectors);
    }

    protected void setDeploymentRequest(DeploymentRequest deploymentRequest) {
        this.deploymentRequest = deploymentRequest;
    }

    public DeploymentRequest getDeploymentRequest() {
        return deploymentRequest;
    }

    /**
     * Zero when there is no workflow trace yet; otherwise the duration of the trace's root
     * activity.
     */
    public long getDurationInMillis() {
        long durationInMillis = 0L;
        WorkflowTrace workflowTrace = getTrace();
        if (workflowTrace != null) {
            ActivityTrace rootActivityTrace = workflowTrace.getRoot();
    
            durationInMillis = rootActivityTrace.getDurationInMillis();
        }
        return durationInMillis;
    }

    public String getApplicationName() {
        return getApplication().getName();
    }
    
    /**
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return String description
     */
    public String getDescription() {
        return description;
    }
    
    public String getEnvironmentName() {
        return getEnvironment().getName();
    }

    public String getUserName() {
        return getUser().getName();
    }
    
    /**
     * Resolves the specified versions and adds them to the mappings
     */
    public void resolveVersions() {
        // Appends one mapping per version each selector returns; existing mappings are kept and
        // not compared with the new ones.
        for (VersionSelector selector : versionSelectors) {
            List<Version> versions = selector.getVersionList();
            for (Version version : versions) {
                addVersionMapping(version);
            }
            
        }
    }
    
    /**
     * @return the affectedAgents
     */
    public Set<Agent> getAffectedAgents() {
        // Computed once: without a snapshot the current mappings supply the versions, with one the
        // snapshot is passed instead, and each change's resource is resolved to its agent.
        if (affectedAgents == null) {
            List<ResourceInventoryChange> changes;
            if (getSnapshot() == null) {
                List<Version> versions = new ArrayList<Version>();
                    for (VersionMapping m : getVersionMappingList()) {
                        versions.add(m.getComponentVersion());
                    }
                    
                changes = 
                        getApplicationProcess().getResourceInventoryChanges(getEnvironment(), versions, isOnlyChanged());
            }
            else {
                changes = 
                    getApplicationProcess().getResourceInventoryChanges(getEnvironment(), getSnapshot(), isOnlyChanged());
            }
            Set<Agent> agents = new HashSet<Agent>();
            
            for (ResourceInventoryChange change : changes) {
                Resource resource = change.getResource();
                Agent agent = resource.resolveAgent();
                if (agent == null) {
                    // A resource with no agent aborts the whole computation, and nothing is
                    // cached, so the next call tries again.
                    throw new TranslatableException("The following component resource is orphaned from an agent: " + resource.getPath());
                }
                agents.add(agent);
            }
            affectedAgents = agents;
        }
        // A copy is returned so callers cannot alter the cached set.
        return new HashSet<Agent>(affectedAgents);
    }

    /**
     * @return the agentsNeedingLicenses
     */
    public Set<Agent> getAgentsNeedingLicenses() {
        // In evaluation mode the cached set stays empty; otherwise it holds the affected agents
        // that are not licensed.
        if (agentsNeedingLicenses == null) {
            agentsNeedingLicenses = new HashSet<Agent>();
            if (!LicenseServiceLookup.getLicenseService().isInEvalMode()) {
                for (Agent agent : getAffectedAgents()) {
                    if (!agent.isLicensed()) {
                        agentsNeedingLicenses.add(agent);
                    }
                }
            }
        }
        return new HashSet<Agent>(agentsNeedingLicenses);
    }
    
    public boolean requireBaseResources() {
        // True only when the process metadata type is exactly "applicationProcess".
        return "applicationProcess".equals(getApplicationProcess().getMetadataType());
    }
    
    /**
     * Either check can make the result true: the process belongs to the application directly, or
     * both carry template ids and the process's template equals the application's.
     */
    private boolean isValidProcessForApplication(Application app, 
            ApplicationProcess process) {
        boolean result = false;
        if (process.getApplicationId() != null) {
            if (process.getApplication().equals(app)) {
                result = true;
            }
        }
        if (process.getApplicationTemplateId() != null) {
            if (app.getApplicationTemplateId() != null) {
                if (process.getApplicationTemplateAsAdmin().equals(app.getApplicationTemplate())) {
                    result = true;
                }
            }
        }
        return result;
    }
    
    private ApplicationProcessFactory getApplicationProcessFactory() {
        return FactoryLookup.getApplicationProcessFactory();
    }
    
    private ComponentFactory getComponentFactory() {
        return FactoryLookup.getComponentFactory();
    }


    protected List<RequestVersionMapping> getVersionMappings() {
        return versionMappings;
    }

    /**
     * Each mapping is created with this request, which links it to the request's join column.
     */
    protected void addVersionMapping(Version version) {
        getVersionMappings().add(new RequestVersionMapping(this, version));
    }

    /**
     * Groups the mapped versions by component id.
     */
    Map<UUID, List<Version>> getComponentId2versions() {
        Map<UUID, List<Version>> map = new HashMap<UUID, List<Version>>();

        for (RequestVersionMapping mapping : getVersionMappings()) {
            Version version = mapping.getComponentVersion();
            UUID key = version.getComponent().getId();
            List<Version> versions = map.get(key);
            if (versions == null) {
                versions = new ArrayList<Version>();
                map.put(key, versions);
            }
            versions.add(version);
        }

        return map;
    }
}
