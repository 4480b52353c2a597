/*
 * Builds the factories that FactoryLookup forwards to and keeps them per provider object, with one
 * getter for each factory type. Most getters check a private field, build the factory if the field
 * is still null, store it, and return the stored object. Because of this, two FactoryProviderImpl
 * objects each build their own set. Many getters create a subtype of the declared type, such as
 * VCProcessFactory for ProcessFactory or DBTaskFactory for TaskFactory, so each such choice is
 * made in a single line. Eight getters keep no field and take no lock; they forward to a static
 * getInstance() or to SecurityConfiguration. Four getters have no static counterpart in
 * FactoryLookup.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.ds.UCReleaseFactory;
import com.torrotix.ds.cleanup.HistoryCleanupRecordFactory;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.domain.integration.pattern.model.ResterFactory;
import com.torrotix.ds.domain.integration.pattern.model.ResterFactoryImpl;
import com.torrotix.ds.monitor.agent.AgentMonitorFactory;
import com.torrotix.ds.monitor.application.ApplicationMonitorFactory;
import com.torrotix.ds.monitor.component.ComponentMonitorFactory;
import com.torrotix.ds.monitor.component.summary.ComponentSummaryMonitorFactory;
import com.torrotix.ds.network.NetworkRelayFactory;
import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.pattern.automation.DBStackExecutionRecordFactory;
import com.torrotix.ds.pattern.automation.StackExecutionRecordFactory;
import com.torrotix.ds.pattern.config.PatternApplicationProcessFactory;
import com.torrotix.ds.pattern.config.VCPatternApplicationProcessFactory;
import com.torrotix.ds.plugin.DigestFactory;
import com.torrotix.ds.plugin.DigestUtilFactory;
import com.torrotix.ds.plugin.PluginDOMFactory;
import com.torrotix.ds.plugin.PluginDOMUtilFactory;
import com.torrotix.ds.plugin.PluginXmlParserFactory;
import com.torrotix.ds.plugin.UDServerPluginXmlParserFactory;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.source.DBSourceConfigExecutionRecordFactory;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecordFactory;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.rcl.tracking.AgentUsageFactory;
import com.torrotix.ds.rcl.tracking.HibernateAgentUsageFactory;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.VCDOMUtilFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentPoolFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.CryptStringUtilWrapper;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecordFactory;
import com.torrotix.ds.subsys.deploy.agent.install.SshAgentInstallPropertiesFactory;
import com.torrotix.ds.subsys.deploy.agent.install.WinRSAgentInstallPropertiesFactory;
import com.torrotix.ds.subsys.deploy.agent.jms.UDApiKeyFactory;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.SnapshotFactory;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.VCApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.VCComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.config_template.VCConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.process.HibernateProcessLockFactory;
import com.torrotix.ds.subsys.deploy.config.process.ProcessLockFactory;
import com.torrotix.ds.subsys.deploy.inventory.DeployInventoryFactory;
import com.torrotix.ds.subsys.deploy.license.DBLicenseFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseFactory;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.DBWorkflowFactory;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.locking.LockRequestFactory;
import com.torrotix.ds.subsys.locking.LockableFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.VCProcessFactory;
import com.torrotix.ds.subsys.process.activity.CopiedActivityFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContextFactory;
import com.torrotix.ds.subsys.process.request.ApplicationProcessRequestFactory;
import com.torrotix.ds.subsys.process.request.ComponentProcessRequestFactory;
import com.torrotix.ds.subsys.process.request.DeploymentRequestFactory;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.report.domain.RecentReportRecordFactory;
import com.torrotix.ds.subsys.report.domain.ReportFactory;
import com.torrotix.ds.subsys.report.domain.VCReportFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplateFactory;
import com.torrotix.ds.subsys.resource.domain.TransientResourceFactory;
import com.torrotix.ds.subsys.resource.domain.VirtualResourceFactory;
import com.torrotix.ds.subsys.script.PostProcessingScriptFactory;
import com.torrotix.ds.subsys.script.VCPostProcessingScriptFactory;
import com.torrotix.ds.subsys.system.DiagnosticFactory;
import com.torrotix.ds.subsys.system.SystemFactory;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.ds.subsys.task.domain.ApprovalFactory;
import com.torrotix.ds.subsys.task.domain.ApprovalTaskFactory;
import com.torrotix.ds.subsys.task.domain.ComponentProcessPromotionFactory;
import com.torrotix.ds.subsys.task.domain.DBApprovalFactory;
import com.torrotix.ds.subsys.task.domain.DBTaskFactory;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessFactory;
import com.torrotix.ds.subsys.task.domain.approval_process.VCApprovalProcessFactory;
import com.torrotix.ds.subsys.upgrade.vc.DraftProcessCreationFactory;
import com.torrotix.ds.subsys.upgrade.vc.HibernateDraftProcessCreationFactory;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.util.file.FileIOFactory;
import com.torrotix.ds.util.file.SshFactory;
import com.torrotix.ds.util.file.SshFactoryImpl;
import com.torrotix.ds.util.thread.ThreadFactory;
import com.torrotix.ds.util.thread.ThreadFactoryImpl;
import com.torrotix.ds.version.ServerVersionRecordFactory;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.persistence.UserFactory;
import com.torrotix.security.persistence.hibernate.HibernateAuthTokenFactory;
import com.torrotix.security.persistence.hibernate.token.HibernateAuthTokenRestrictionFactory;
import com.torrotix.security.persistence.token.AuthTokenRestrictionFactory;

/**
 * Implementation of the Factory Providers 
 */
public class FactoryProviderImpl implements FactoryProvider {
    /**
     * Each factory is created on its first request and then reused. The getters are synchronized,
     * so concurrent first calls still yield one instance per provider. Factories that hold their
     * own singleton, and the team and user factories set on SecurityConfiguration, are handed out
     * as they are.
     */
    private DeployConfigFactory deployConfigFactory;
    /**
     * Each field stays null until its getter first runs, so null here means only "not built yet".
     * Fields are read and written only inside their synchronized getters. That is what makes each
     * null check and assignment act as one step, and a new getter that touched its field outside
     * the lock would lose that guarantee.
     */
    private ApplicationProcessFactory applicationProcessFactory;
    private VersionFactory versionFactory;
    private DeployRuntimeFactory deployRuntimeFactory;
    private TagFactory tagFactory;
    private CalendarFactory calendarFactory;
    private ServerFactory serverFactory;
    private AgentPoolFactory agentPoolFactory;
    private RelayFactory relayFactory;
    private EnvironmentTemplateFactory environmentTemplateFactory;
    private VirtualResourceFactory virtualResourceFactory;
    private CopiedActivityFactory copiedActivityFactory;
    private AgentRequestRecordFactory agentRequestRecordFactory;
    private ApplicationFactory applicationFactory;
    /**
     * Declared as ProcessFactory, but getProcessFactory stores a VCProcessFactory here.
     */
    private ProcessFactory processFactory;
    private DeployInventoryFactory deployInventoryFactory;
    private ExternalEnvironmentFactory externalEnvironmentFactory;
    private PatternIntegrationProviderFactory patternIntegrationProviderFactory;
    private ComponentFactory componentFactory;
    private StatusFactory statusFactory;
    private ApplicationProcessRequestFactory applicationProcessRequestFactory;
    private ComponentProcessRequestFactory componentProcessRequestFactory;
    private ProcessRequestFactory processRequestFactory;
    private DeploymentRequestFactory deploymentRequestFactory;
    private SnapshotFactory snapshotFactory;
    private HistoryCleanupRecordFactory historyCleanupRecordFactory;
    private ComponentTemplateFactory componentTemplateFactory;
    private ApplicationTemplateFactory applicationTemplateFactory;
    private ApprovalProcessFactory approvalProcessFactory;
    private ReportFactory reportFactory;
    private UDApiKeyFactory udApiKeyFactory;
    /**
     * Filled only by getServerVersionRecordFactory, which has no static accessor in FactoryLookup.
     */
    private ServerVersionRecordFactory serverVersionRecordFactory;
    private PatternApplicationProcessFactory patternApplicationProcessFactory;
    private ConfigTemplateFactory configTemplateFactory;
    private PostProcessingScriptFactory postProcessingScriptFactory;
    private WorkflowFactory workflowFactory;
    private TaskFactory taskFactory;
    /**
     * Declared as DiagnosticFactory but holds a SystemFactory once getDiagnosticFactory has run.
     */
    private DiagnosticFactory diagnosticFactory;
    private StackExecutionRecordFactory stackExecutionRecordFactory;
    private SourceConfigExecutionRecordFactory sourceConfigExecutionRecordFactory;
    private LicenseFactory licenseFactory;
    private LockRequestFactory lockRequestFactory;
    private NetworkRelayFactory networkRelayFactory;
    private FileFactory fileFactory;
    private AutomationPluginFactory automationPluginFactory;
    private ResterFactory resterFactory;
    private UDHttpClientFactory udHttpClientFactory;
    private DigestFactory digestFactory;
    /**
     * Declared as PluginXmlParserFactory and filled with a UDServerPluginXmlParserFactory. No
     * FactoryLookup accessor reaches it.
     */
    private PluginXmlParserFactory pluginXmlParserFactory;
    private VCDOMFactory vcDOMFactory;
    private PluginDOMFactory pluginDOMFactory;
    private SshFactory sshFactory;
    private TransientResourceFactory transientResourceFactory;
    private AgentMonitorFactory agentMonitorFactory;
    private ApplicationMonitorFactory applicationMonitorFactory;
    private ComponentMonitorFactory componentMonitorFactory;
    private ComponentSummaryMonitorFactory componentSummaryMonitorFactory;
    private SourceConfigPluginFactory sourceConfigPluginFactory;
    private WinRSAgentInstallPropertiesFactory winRSAgentInstallPropertiesFactory;
    private SystemPropertyFactory systemPropertyFactory;
    private SshAgentInstallPropertiesFactory sshAgentInstallPropertiesFactory;
    private UCReleaseFactory ucReleaseFactory;
    private RecentReportRecordFactory recentReportRecordFactory;
    private LockableFactory lockableFactory;
    private PropertyContextFactory propertyContextFactory;
    private NotificationFactory notificationFactory;
    private ResourceTemplateFactory resourceTemplateFactory;
    private AuditFactory auditFactory;
    private AuthTokenFactory authTokenFactory;
    private AgentUsageFactory agentUsageFactory;
    private AgentCommandFactory agentCommandFactory;
    private AuthTokenRestrictionFactory authTokenRestrictionFactory;
    private ThreadFactory threadFactory;
    private ApprovalFactory approvalFactory;
    private ComponentProcessPromotionFactory componentProcessPromotionFactory;
    private DraftProcessCreationFactory draftProcessCreationFactory;
    private ProcessLockFactory processLockFactory;

    /**
     * If the constructor throws, the exception propagates and the field is left null, so no
     * half-built factory is cached. The next call simply tries to build it again.
     */
    public synchronized DeployConfigFactory getDeployConfigFactory() {
        if (deployConfigFactory == null) {
            deployConfigFactory = new DeployConfigFactory();
        }
        return deployConfigFactory;
    }
    
    /**
     * All synchronized getters share this object's monitor. While one factory's constructor runs,
     * every other synchronized getter on the same provider waits. A constructor that calls back
     * into this provider on the same thread still gets through, because Java monitors are
     * reentrant.
     */
    public synchronized ApplicationProcessFactory getApplicationProcessFactory() {
        if (applicationProcessFactory == null) {
            applicationProcessFactory = new ApplicationProcessFactory();
        }
        return applicationProcessFactory;
    }
    
    /**
     * Callers that share this provider all get the same VersionFactory. A second
     * FactoryProviderImpl would build a separate one.
     */
    public synchronized VersionFactory getVersionFactory() {
        if (versionFactory == null) {
            versionFactory = new VersionFactory();
        }
        return versionFactory;
    }
    
    public synchronized DeployRuntimeFactory getDeployRuntimeFactory() {
        if (deployRuntimeFactory == null) {
            deployRuntimeFactory = new DeployRuntimeFactory();
        }
        return deployRuntimeFactory;
    }
    
    public synchronized TagFactory getTagFactory() {
        if (tagFactory == null) {
            tagFactory = new TagFactory();
        }
        return tagFactory;
    }
    
    /**
     * Not synchronized and with no backing field: every call asks ResourceFactory.getInstance().
     * Whether callers share an object is therefore up to ResourceFactory, and this call never
     * waits on the provider's lock.
     */
    public ResourceFactory getResourceFactory() {
        return ResourceFactory.getInstance();
    }
    
    public synchronized CalendarFactory getCalendarFactory() {
        if (calendarFactory == null) {
            calendarFactory = new CalendarFactory();
        }
        return calendarFactory;
    }
    
    /**
     * Forwards to AgentFactory.getInstance() in the same way as getResourceFactory, so no
     * AgentFactory field exists in this class.
     */
    public AgentFactory getAgentFactory() {
        return AgentFactory.getInstance();
    }
    
    public synchronized ServerFactory getServerFactory() {
        if (serverFactory == null) {
            serverFactory = new ServerFactory();
        }
        return serverFactory;
    }
    
    public synchronized AgentPoolFactory getAgentPoolFactory() {
        if (agentPoolFactory == null) {
            agentPoolFactory = new AgentPoolFactory();
        }
        return agentPoolFactory;
    }
    
    public synchronized RelayFactory getRelayFactory() {
        if (relayFactory == null) {
            relayFactory = new RelayFactory();
        }
        return relayFactory;
    }
    
    /**
     * Another getInstance() forward with no field. By contrast, getEnvironmentTemplateFactory
     * below builds and keeps its own object.
     */
    public EnvironmentFactory getEnvironmentFactory() {
        return EnvironmentFactory.getInstance();
    }
    
    public synchronized EnvironmentTemplateFactory getEnvironmentTemplateFactory() {
        if (environmentTemplateFactory == null) {
            environmentTemplateFactory = new EnvironmentTemplateFactory();
        }
        return environmentTemplateFactory;
    }
    
    public synchronized VirtualResourceFactory getVirtualResourceFactory() {
        if (virtualResourceFactory == null) {
            virtualResourceFactory = new VirtualResourceFactory();
        }
        return virtualResourceFactory;
    }
    
    public synchronized CopiedActivityFactory getCopiedActivityFactory() {
        if (copiedActivityFactory == null) {
            copiedActivityFactory = new CopiedActivityFactory();
        }
        return copiedActivityFactory;
    }
    
    public synchronized AgentRequestRecordFactory getAgentRequestRecordFactory() {
        if (agentRequestRecordFactory == null) {
            agentRequestRecordFactory = new AgentRequestRecordFactory();
        }
        return agentRequestRecordFactory;
    }
    
    public synchronized ApplicationFactory getApplicationFactory() {
        if (applicationFactory == null) {
            applicationFactory = new ApplicationFactory();
        }
        return applicationFactory;
    }
    
    /**
     * The object built is a VCProcessFactory, while the field and return type stay ProcessFactory.
     * Changing the implementation means changing only this constructor call.
     */
    public synchronized ProcessFactory getProcessFactory() {
        if (processFactory == null) {
            processFactory = new VCProcessFactory();
        }
        return processFactory;
    }
    
    public synchronized DeployInventoryFactory getDeployInventoryFactory() {
        if (deployInventoryFactory == null) {
            deployInventoryFactory = new DeployInventoryFactory();
        }
        return deployInventoryFactory;
    }
    
    /**
     * Forwards to DiscoveryExecutionRecordFactory.getInstance() without locking, like the other
     * getInstance() getters here.
     */
    public DiscoveryExecutionRecordFactory getDiscoveryExecutionRecordFactory() {
        return DiscoveryExecutionRecordFactory.getInstance();
    }
    
    public synchronized ExternalEnvironmentFactory getExternalEnvironmentFactory() {
        if (externalEnvironmentFactory == null) {
            externalEnvironmentFactory = new ExternalEnvironmentFactory();
        }
        return externalEnvironmentFactory;
    }
    
    public synchronized PatternIntegrationProviderFactory getPatternIntegrationProviderFactory() {
        if (patternIntegrationProviderFactory == null) {
            patternIntegrationProviderFactory = new PatternIntegrationProviderFactory();
        }
        return patternIntegrationProviderFactory;
    }
    
    /**
     * Also a getInstance() forward. Unlike getComponentFactory below, it neither caches nor locks.
     */
    public ComponentProcessFactory getComponentProcessFactory() {
        return ComponentProcessFactory.getInstance();
    }
    
    public synchronized ComponentFactory getComponentFactory() {
        if (componentFactory == null) {
            componentFactory = new ComponentFactory();
        }
        return componentFactory;
    }
    
    public synchronized StatusFactory getStatusFactory() {
        if (statusFactory == null) {
            statusFactory = new StatusFactory();
        }
        return statusFactory;
    }
    
    public synchronized ApplicationProcessRequestFactory getApplicationProcessRequestFactory() {
        if (applicationProcessRequestFactory == null) {
            applicationProcessRequestFactory = new ApplicationProcessRequestFactory();
        }
        return applicationProcessRequestFactory;
    }
    
    public synchronized ComponentProcessRequestFactory getComponentProcessRequestFactory() {
        if (componentProcessRequestFactory == null) {
            componentProcessRequestFactory = new ComponentProcessRequestFactory();
        }
        return componentProcessRequestFactory;
    }
    
    public synchronized ProcessRequestFactory getProcessRequestFactory() {
        if (processRequestFactory == null) {
            processRequestFactory = new ProcessRequestFactory();
        }
        return processRequestFactory;
    }
    
    public synchronized DeploymentRequestFactory getDeploymentRequestFactory() {
        if (deploymentRequestFactory == null) {
            deploymentRequestFactory = new DeploymentRequestFactory();
        }
        return deploymentRequestFactory;
    }
    
    public synchronized SnapshotFactory getSnapshotFactory() {
        if (snapshotFactory == null) {
            snapshotFactory = new SnapshotFactory();
        }
        return snapshotFactory;
    }
    
    public synchronized HistoryCleanupRecordFactory getHistoryCleanupRecordFactory() {
        if (historyCleanupRecordFactory == null) {
            historyCleanupRecordFactory = new HistoryCleanupRecordFactory();
        }
        return historyCleanupRecordFactory;
    }
    
    /**
     * Builds the VC-prefixed subtype of ComponentTemplateFactory. The application template,
     * approval process and report getters that follow do the same with their own VC subtypes.
     */
    public synchronized ComponentTemplateFactory getComponentTemplateFactory() {
        if (componentTemplateFactory == null) {
            componentTemplateFactory = new VCComponentTemplateFactory();
        }
        return componentTemplateFactory;
    }
    
    public synchronized ApplicationTemplateFactory getApplicationTemplateFactory() {
        if (applicationTemplateFactory == null) {
            applicationTemplateFactory = new VCApplicationTemplateFactory();
        }
        return applicationTemplateFactory;
    }
    
    public synchronized ApprovalProcessFactory getApprovalProcessFactory() {
        if (approvalProcessFactory == null) {
            approvalProcessFactory = new VCApprovalProcessFactory();
        }
        return approvalProcessFactory;
    }
    
    public synchronized ReportFactory getReportFactory() {
        if (reportFactory == null) {
            reportFactory = new VCReportFactory();
        }
        return reportFactory;
    }
    
    public synchronized UDApiKeyFactory getUDApiKeyFactory() {
        if (udApiKeyFactory == null) {
            udApiKeyFactory = new UDApiKeyFactory();
        }
        return udApiKeyFactory;
    }
    
    /**
     * FactoryLookup has no static accessor for this factory. It is reached through a reference to
     * this provider, for example via FactoryLookup.getFactoryProvider().
     */
    public synchronized ServerVersionRecordFactory getServerVersionRecordFactory() {
        if (serverVersionRecordFactory == null) {
            serverVersionRecordFactory = new ServerVersionRecordFactory();
        }
        return serverVersionRecordFactory;
    }
    
    public synchronized PatternApplicationProcessFactory getPatternApplicationProcessFactory() {
        if (patternApplicationProcessFactory == null) {
            patternApplicationProcessFactory = new VCPatternApplicationProcessFactory();
        }
        return patternApplicationProcessFactory;
    }
    
    public synchronized ConfigTemplateFactory getConfigTemplateFactory() {
        if (configTemplateFactory == null) {
            configTemplateFactory = new VCConfigTemplateFactory();
        }
        return configTemplateFactory;
    }
    
    public synchronized PostProcessingScriptFactory getPostProcessingScriptFactory() {
        if (postProcessingScriptFactory == null) {
            postProcessingScriptFactory = new VCPostProcessingScriptFactory();
        }
        return postProcessingScriptFactory;
    }
    
    /**
     * WorkflowFactory is backed by a DBWorkflowFactory. getTaskFactory below likewise stores a
     * DBTaskFactory.
     */
    public synchronized WorkflowFactory getWorkflowFactory() {
        if (workflowFactory == null) {
            workflowFactory = new DBWorkflowFactory();
        }
        return workflowFactory;
    }
    
    public synchronized TaskFactory getTaskFactory() {
        if (taskFactory == null) {
            taskFactory = new DBTaskFactory();
        }
        return taskFactory;
    }
    
    /**
     * Builds a SystemFactory and hands it out as a DiagnosticFactory. This getter has no
     * counterpart in FactoryLookup.
     */
    public synchronized DiagnosticFactory getDiagnosticFactory() {
        if (diagnosticFactory == null) {
            diagnosticFactory = new SystemFactory();
        }
        return diagnosticFactory;
    }
    
    /**
     * Stores a DBStackExecutionRecordFactory. getSourceConfigExecutionRecordFactory below does the
     * same with its DB-prefixed subtype.
     */
    public synchronized StackExecutionRecordFactory getStackExecutionRecordFactory() {
        if (stackExecutionRecordFactory == null) {
            stackExecutionRecordFactory = new DBStackExecutionRecordFactory();
        }
        return stackExecutionRecordFactory;
    }
    
    public synchronized SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        if (sourceConfigExecutionRecordFactory == null) {
            sourceConfigExecutionRecordFactory = new DBSourceConfigExecutionRecordFactory();
        }
        return sourceConfigExecutionRecordFactory;
    }
    
    /**
     * LicenseFactory is filled with a DBLicenseFactory on first use.
     */
    public synchronized LicenseFactory getLicenseFactory() {
        if (licenseFactory == null) {
            licenseFactory = new DBLicenseFactory();
        }
        return licenseFactory;
    }
    
    public synchronized LockRequestFactory getLockRequestFactory() {
        if (lockRequestFactory == null) {
            lockRequestFactory = new LockRequestFactory();
        }
        return lockRequestFactory;
    }
    
    public synchronized NetworkRelayFactory getNetworkRelayFactory() {
        if (networkRelayFactory == null) {
            networkRelayFactory = new NetworkRelayFactory();
        }
        return networkRelayFactory;
    }
    
    /**
     * Unsynchronized getInstance() forward with no field. It also has no static accessor in
     * FactoryLookup.
     */
    public ApprovalTaskFactory getApprovalTaskFactory() {
        return ApprovalTaskFactory.getInstance();
    }
    
    /**
     * FileFactory is backed by a FileIOFactory that is built once per provider.
     */
    public synchronized FileFactory getFileFactory() {
        if (fileFactory == null) {
            fileFactory = new FileIOFactory();
        }
        return fileFactory;
    }
    
    public synchronized AutomationPluginFactory getAutomationPluginFactory() {
        if (automationPluginFactory == null) {
            automationPluginFactory = new AutomationPluginFactory();
        }
        return automationPluginFactory;
    }
    
    /**
     * Builds a ResterFactoryImpl behind the ResterFactory type.
     */
    public synchronized ResterFactory getResterFactory() {
        if (resterFactory == null) {
            resterFactory = new ResterFactoryImpl();
        }
        return resterFactory;
    }
    
    public synchronized UDHttpClientFactory getUDHttpClientFactory() {
        if (udHttpClientFactory == null) {
            udHttpClientFactory = new UDHttpClientFactory();
        }
        return udHttpClientFactory;
    }
    
    /**
     * DigestFactory is filled with a DigestUtilFactory.
     */
    public synchronized DigestFactory getDigestFactory() {
        if (digestFactory == null) {
            digestFactory = new DigestUtilFactory();
        }
        return digestFactory;
    }
    
    /**
     * Creates a UDServerPluginXmlParserFactory. Like getDiagnosticFactory, this getter is not
     * forwarded by FactoryLookup.
     */
    public synchronized PluginXmlParserFactory getPluginXmlParserFactory() {
        if (pluginXmlParserFactory == null) {
            pluginXmlParserFactory = new UDServerPluginXmlParserFactory();
        }
        return pluginXmlParserFactory;
    }
    
    /**
     * Stores a VCDOMUtilFactory. getPluginDOMFactory below stores a PluginDOMUtilFactory the same
     * way.
     */
    public synchronized VCDOMFactory getVCDOMFactory() {
        if (vcDOMFactory == null) {
            vcDOMFactory = new VCDOMUtilFactory();
        }
        return vcDOMFactory;
    }
    
    public synchronized PluginDOMFactory getPluginDOMFactory() {
        if (pluginDOMFactory == null) {
            pluginDOMFactory = new PluginDOMUtilFactory();
        }
        return pluginDOMFactory;
    }
    
    /**
     * SshFactory is backed by an SshFactoryImpl.
     */
    public synchronized SshFactory getSshFactory() {
        if (sshFactory == null) {
            sshFactory = new SshFactoryImpl();
        }
        return sshFactory;
    }
    
    public synchronized TransientResourceFactory getTransientResourceFactory() {
        if (transientResourceFactory == null) {
            transientResourceFactory = new TransientResourceFactory();
        }
        return transientResourceFactory;
    }
    
    /**
     * The four monitor factories from here on are each a plain class built with no arguments. Each
     * gets its own field and its own lazy check.
     */
    public synchronized AgentMonitorFactory getAgentMonitorFactory() {
        if (agentMonitorFactory == null) {
            agentMonitorFactory = new AgentMonitorFactory();
        }
        return agentMonitorFactory;
    }
    
    public synchronized ApplicationMonitorFactory getApplicationMonitorFactory() {
        if (applicationMonitorFactory == null) {
            applicationMonitorFactory = new ApplicationMonitorFactory();
        }
        return applicationMonitorFactory;
    }
    
    public synchronized ComponentMonitorFactory getComponentMonitorFactory() {
        if (componentMonitorFactory == null) {
            componentMonitorFactory = new ComponentMonitorFactory();
        }
        return componentMonitorFactory;
    }
    
    public synchronized ComponentSummaryMonitorFactory getComponentSummaryMonitorFactory() {
        if (componentSummaryMonitorFactory == null) {
            componentSummaryMonitorFactory = new ComponentSummaryMonitorFactory();
        }
        return componentSummaryMonitorFactory;
    }
    
    public synchronized SourceConfigPluginFactory getSourceConfigPluginFactory() {
        if (sourceConfigPluginFactory == null) {
            sourceConfigPluginFactory = new SourceConfigPluginFactory();
        }
        return sourceConfigPluginFactory;
    }
    
    /**
     * The WinRS and SSH agent install property factories are separate objects in separate fields,
     * even though they sit next to each other in the agent install package.
     */
    public synchronized WinRSAgentInstallPropertiesFactory getWinRSAgentInstallPropertiesFactory() {
        if (winRSAgentInstallPropertiesFactory == null) {
            winRSAgentInstallPropertiesFactory = new WinRSAgentInstallPropertiesFactory();
        }
        return winRSAgentInstallPropertiesFactory;
    }
    
    /**
     * Unrelated to getDiagnosticFactory's SystemFactory: this getter builds a
     * SystemPropertyFactory and keeps it in its own field.
     */
    public synchronized SystemPropertyFactory getSystemPropertyFactory() {
        if (systemPropertyFactory == null) {
            systemPropertyFactory = new SystemPropertyFactory();
        }
        return systemPropertyFactory;
    }
    
    public synchronized SshAgentInstallPropertiesFactory getSshAgentInstallPropertiesFactory() {
        if (sshAgentInstallPropertiesFactory == null) {
            sshAgentInstallPropertiesFactory = new SshAgentInstallPropertiesFactory();
        }
        return sshAgentInstallPropertiesFactory;
    }
    
    public synchronized UCReleaseFactory getUCReleaseFactory() {
        if (ucReleaseFactory == null) {
            ucReleaseFactory = new UCReleaseFactory();
        }
        return ucReleaseFactory;
    }
    
    public synchronized RecentReportRecordFactory getRecentReportRecordFactory() {
        if (recentReportRecordFactory == null) {
            recentReportRecordFactory = new RecentReportRecordFactory();
        }
        return recentReportRecordFactory;
    }
    
    /**
     * LockableFactory and LockRequestFactory above both come from the locking package, but each is
     * cached on its own.
     */
    public synchronized LockableFactory getLockableFactory() {
        if (lockableFactory == null) {
            lockableFactory = new LockableFactory();
        }
        return lockableFactory;
    }
    
    public synchronized PropertyContextFactory getPropertyContextFactory() {
        if (propertyContextFactory == null) {
            propertyContextFactory = new PropertyContextFactory();
        }
        return propertyContextFactory;
    }
    
    public synchronized NotificationFactory getNotificationFactory() {
        if (notificationFactory == null) {
            notificationFactory = new NotificationFactory();
        }
        return notificationFactory;
    }
    
    public synchronized ResourceTemplateFactory getResourceTemplateFactory() {
        if (resourceTemplateFactory == null) {
            resourceTemplateFactory = new ResourceTemplateFactory();
        }
        return resourceTemplateFactory;
    }
    
    public synchronized AuditFactory getAuditFactory() {
        if (auditFactory == null) {
            auditFactory = new AuditFactory();
        }
        return auditFactory;
    }
    
    /**
     * Not synchronized and not cached: each call asks SecurityConfiguration.getTeamFactory()
     * afresh, so this provider's lock is never taken.
     */
    public TeamFactory getTeamFactory() {
        return SecurityConfiguration.getTeamFactory();
    }
    
    /**
     * Forwards to SecurityConfiguration.getUserFactory() on every call, in the same way as
     * getTeamFactory.
     */
    public UserFactory getUserFactory() {
        return SecurityConfiguration.getUserFactory();
    }
    
    /**
     * AuthTokenFactory is filled with a HibernateAuthTokenFactory.
     */
    public synchronized AuthTokenFactory getAuthTokenFactory() {
        if (authTokenFactory == null) {
            authTokenFactory = new HibernateAuthTokenFactory();
        }
        return authTokenFactory;
    }
    
    /**
     * AgentUsageFactory is backed by a HibernateAgentUsageFactory.
     */
    public synchronized AgentUsageFactory getAgentUsageFactory() {
        if (agentUsageFactory == null) {
            agentUsageFactory = new HibernateAgentUsageFactory();
        }
        return agentUsageFactory;
    }
    
    /**
     * This is the only getter here that passes constructor arguments: a new UDTxManagerWrapper and
     * a new CryptStringUtilWrapper. UDTxManagerWrapper needs no import because it is in this
     * package. Both wrappers are created only when the factory itself is built, so the cached
     * AgentCommandFactory keeps using that one pair.
     */
    public synchronized AgentCommandFactory getAgentCommandFactory() {
        if (agentCommandFactory == null) {
            agentCommandFactory = new AgentCommandFactory(new UDTxManagerWrapper(), new CryptStringUtilWrapper());
        }
        return agentCommandFactory;
    }
    
    /**
     * Stores a HibernateAuthTokenRestrictionFactory behind the AuthTokenRestrictionFactory type.
     */
    public synchronized AuthTokenRestrictionFactory getAuthTokenRestrictionFactory() {
        if (authTokenRestrictionFactory == null) {
            authTokenRestrictionFactory = new HibernateAuthTokenRestrictionFactory();
        }
        return authTokenRestrictionFactory;
    }
    
    /**
     * ThreadFactory here is the imported com.torrotix.ds.util.thread type, not
     * java.util.concurrent.ThreadFactory. It is filled with a ThreadFactoryImpl.
     */
    public synchronized ThreadFactory getThreadFactory() {
        if (threadFactory == null) {
            threadFactory = new ThreadFactoryImpl();
        }
        return threadFactory;
    }
    
    /**
     * ApprovalFactory is backed by a DBApprovalFactory.
     */
    public synchronized ApprovalFactory getApprovalFactory() {
        if (approvalFactory == null) {
            approvalFactory = new DBApprovalFactory();
        }
        return approvalFactory;
    }
    
    public synchronized ComponentProcessPromotionFactory getComponentProcessPromotionFactory() {
        if (componentProcessPromotionFactory == null) {
            componentProcessPromotionFactory = new ComponentProcessPromotionFactory();
        }
        return componentProcessPromotionFactory;
    }
    
    /**
     * Stores a HibernateDraftProcessCreationFactory behind the DraftProcessCreationFactory type.
     */
    public synchronized DraftProcessCreationFactory getDraftProcessCreationFactory() {
        if (draftProcessCreationFactory == null) {
            draftProcessCreationFactory = new HibernateDraftProcessCreationFactory();
        }
        return draftProcessCreationFactory;
    }
    
    /**
     * ProcessLockFactory is filled with a HibernateProcessLockFactory on first call and then
     * reused for as long as this provider exists.
     */
    public synchronized ProcessLockFactory getProcessLockFactory() {
        if (processLockFactory == null) {
            processLockFactory = new HibernateProcessLockFactory();
        }
        return processLockFactory;
    }
}
