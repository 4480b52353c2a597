/*
 * Gives static, program-wide access to a fixed set of factories by forwarding each call to one
 * FactoryProvider held in a static field. The field starts as a FactoryProviderImpl built when the
 * class initializes, so the first lookup needs no setup step. The field is protected and not
 * final, so a subclass or code in this package can put in another provider. Every accessor is
 * static synchronized, so a lookup first takes the FactoryLookup class lock and then calls the
 * provider, whose own getters may take the provider's instance lock. Any caching, and the choice
 * of implementation behind each declared type, lives in the provider and not here.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.ds.UCReleaseFactory;
import com.torrotix.ds.cleanup.HistoryCleanupRecordFactory;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.domain.integration.pattern.model.ResterFactory;
import com.torrotix.ds.monitor.agent.AgentMonitorFactory;
import com.torrotix.ds.monitor.application.ApplicationMonitorFactory;
import com.torrotix.ds.monitor.component.ComponentMonitorFactory;
import com.torrotix.ds.monitor.component.summary.ComponentSummaryMonitorFactory;
import com.torrotix.ds.network.NetworkRelayFactory;
import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.pattern.automation.StackExecutionRecordFactory;
import com.torrotix.ds.pattern.config.PatternApplicationProcessFactory;
import com.torrotix.ds.plugin.DigestFactory;
import com.torrotix.ds.plugin.PluginDOMFactory;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecordFactory;
import com.torrotix.ds.plugin.source.SourceConfigPluginFactory;
import com.torrotix.ds.rcl.tracking.AgentUsageFactory;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.subsys.calendar.entity.CalendarFactory;
import com.torrotix.ds.subsys.deploy.VCDOMFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentPoolFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandFactory;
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
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.process.ProcessLockFactory;
import com.torrotix.ds.subsys.deploy.inventory.DeployInventoryFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseFactory;
import com.torrotix.ds.subsys.deploy.relay.RelayFactory;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.locking.LockRequestFactory;
import com.torrotix.ds.subsys.locking.LockableFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.activity.CopiedActivityFactory;
import com.torrotix.ds.subsys.process.property_context.PropertyContextFactory;
import com.torrotix.ds.subsys.process.request.ApplicationProcessRequestFactory;
import com.torrotix.ds.subsys.process.request.ComponentProcessRequestFactory;
import com.torrotix.ds.subsys.process.request.DeploymentRequestFactory;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.report.domain.RecentReportRecordFactory;
import com.torrotix.ds.subsys.report.domain.ReportFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplateFactory;
import com.torrotix.ds.subsys.resource.domain.TransientResourceFactory;
import com.torrotix.ds.subsys.resource.domain.VirtualResourceFactory;
import com.torrotix.ds.subsys.script.PostProcessingScriptFactory;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.ds.subsys.task.domain.ApprovalFactory;
import com.torrotix.ds.subsys.task.domain.ComponentProcessPromotionFactory;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessFactory;
import com.torrotix.ds.subsys.upgrade.vc.DraftProcessCreationFactory;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.util.file.SshFactory;
import com.torrotix.ds.util.thread.ThreadFactory;
import com.torrotix.security.persistence.AuthTokenFactory;
import com.torrotix.security.persistence.TeamFactory;
import com.torrotix.security.persistence.UserFactory;
import com.torrotix.security.persistence.token.AuthTokenRestrictionFactory;

/**
 * Provides static access to UDS factories
 */
public abstract class FactoryLookup {   
    /**
     * Every accessor below reads this under the class lock, so it must not be null: each one
     * dereferences it without a check. Replacing it sends later lookups to the new provider.
     * Factories already returned by the old provider stay with the callers that hold them.
     */
    protected static FactoryProvider factoryProvider = new FactoryProviderImpl();
    
    /**
     * Returns the provider object itself. This is the route to provider methods that have no
     * static accessor in this class. FactoryProviderImpl has four of these: the server version
     * record, diagnostic, plugin XML parser and approval task factories.
     */
    public synchronized static FactoryProvider getFactoryProvider() {
        return factoryProvider;
    }
    
    /**
     * Static synchronized locks on FactoryLookup.class, so this lookup and every other one here
     * run one at a time across all threads. With the default provider the call then also takes
     * that provider's instance lock, and on first use it builds a DeployConfigFactory before
     * returning it.
     */
    public synchronized static DeployConfigFactory getDeployConfigFactory() {
        return factoryProvider.getDeployConfigFactory();
    }
    
    /**
     * With the default provider, the first call builds a plain ApplicationProcessFactory. Every
     * later call gets that same object back for as long as the provider is not replaced.
     */
    public synchronized static ApplicationProcessFactory getApplicationProcessFactory() {
        return factoryProvider.getApplicationProcessFactory();
    }
    
    public synchronized static VersionFactory getVersionFactory() {
        return factoryProvider.getVersionFactory();
    }
    
    public synchronized static DeployRuntimeFactory getDeployRuntimeFactory() {
        return factoryProvider.getDeployRuntimeFactory();
    }
    
    public synchronized static TagFactory getTagFactory() {
        return factoryProvider.getTagFactory();
    }
    
    /**
     * The default provider returns ResourceFactory.getInstance() without its own lock or cache.
     * The only serialization here is the class lock that every accessor takes.
     */
    public synchronized static ResourceFactory getResourceFactory() {
        return factoryProvider.getResourceFactory();
    }
    
    public synchronized static CalendarFactory getCalendarFactory() {
        return factoryProvider.getCalendarFactory();
    }
    
    /**
     * Forwarded the same way as getResourceFactory: with the default provider,
     * AgentFactory.getInstance() decides which object comes back.
     */
    public synchronized static AgentFactory getAgentFactory() {
        return factoryProvider.getAgentFactory();
    }
    
    public synchronized static ServerFactory getServerFactory() {
        return factoryProvider.getServerFactory();
    }
    
    public synchronized static AgentPoolFactory getAgentPoolFactory() {
        return factoryProvider.getAgentPoolFactory();
    }
    
    public synchronized static RelayFactory getRelayFactory() {
        return factoryProvider.getRelayFactory();
    }
    
    /**
     * With the default provider, EnvironmentFactory comes from its own getInstance(). The
     * neighbouring getEnvironmentTemplateFactory instead returns an object the provider built and
     * cached.
     */
    public synchronized static EnvironmentFactory getEnvironmentFactory() {
        return factoryProvider.getEnvironmentFactory();
    }
    
    public synchronized static EnvironmentTemplateFactory getEnvironmentTemplateFactory() {
        return factoryProvider.getEnvironmentTemplateFactory();
    }
    
    public synchronized static VirtualResourceFactory getVirtualResourceFactory() {
        return factoryProvider.getVirtualResourceFactory();
    }
    
    public synchronized static CopiedActivityFactory getCopiedActivityFactory() {
        return factoryProvider.getCopiedActivityFactory();
    }
    
    public synchronized static AgentRequestRecordFactory getAgentRequestRecordFactory() {
        return factoryProvider.getAgentRequestRecordFactory();
    }
    
    public synchronized static ApplicationFactory getApplicationFactory() {
        return factoryProvider.getApplicationFactory();
    }
    
    /**
     * The declared type is ProcessFactory, but the default provider hands out a VCProcessFactory.
     * Callers should rely only on the ProcessFactory type, so the provider can change the
     * implementation without touching them.
     */
    public synchronized static ProcessFactory getProcessFactory() {
        return factoryProvider.getProcessFactory();
    }
    
    public synchronized static DeployInventoryFactory getDeployInventoryFactory() {
        return factoryProvider.getDeployInventoryFactory();
    }
    
    /**
     * With the default provider this is another getInstance() forward, with no caching in the
     * provider.
     */
    public synchronized static DiscoveryExecutionRecordFactory getDiscoveryExecutionRecordFactory() {
        return factoryProvider.getDiscoveryExecutionRecordFactory();
    }
    
    public synchronized static ExternalEnvironmentFactory getExternalEnvironmentFactory() {
        return factoryProvider.getExternalEnvironmentFactory();
    }
    
    public synchronized static PatternIntegrationProviderFactory getPatternIntegrationProviderFactory() {
        return factoryProvider.getPatternIntegrationProviderFactory();
    }
    
    /**
     * ComponentProcessFactory also comes from a static getInstance() in the default provider.
     * Unlike getComponentFactory just below, the default provider keeps no field for it.
     */
    public synchronized static ComponentProcessFactory getComponentProcessFactory() {
        return factoryProvider.getComponentProcessFactory();
    }
    
    public synchronized static ComponentFactory getComponentFactory() {
        return factoryProvider.getComponentFactory();
    }
    
    public synchronized static StatusFactory getStatusFactory() {
        return factoryProvider.getStatusFactory();
    }
    
    public synchronized static ApplicationProcessRequestFactory getApplicationProcessRequestFactory() {
        return factoryProvider.getApplicationProcessRequestFactory();
    }
    
    public synchronized static ComponentProcessRequestFactory getComponentProcessRequestFactory() {
        return factoryProvider.getComponentProcessRequestFactory();
    }
    
    public synchronized static ProcessRequestFactory getProcessRequestFactory() {
        return factoryProvider.getProcessRequestFactory();
    }
    
    public synchronized static DeploymentRequestFactory getDeploymentRequestFactory() {
        return factoryProvider.getDeploymentRequestFactory();
    }
    
    public synchronized static SnapshotFactory getSnapshotFactory() {
        return factoryProvider.getSnapshotFactory();
    }
    
    public synchronized static HistoryCleanupRecordFactory getHistoryCleanupRecordFactory() {
        return factoryProvider.getHistoryCleanupRecordFactory();
    }
    
    /**
     * The default provider returns a VCComponentTemplateFactory behind the
     * ComponentTemplateFactory type. The application template, approval process and report
     * accessors below follow the same pattern with their own VC-prefixed subtypes.
     */
    public synchronized static ComponentTemplateFactory getComponentTemplateFactory() {
        return factoryProvider.getComponentTemplateFactory();
    }
    
    public synchronized static ApplicationTemplateFactory getApplicationTemplateFactory() {
        return factoryProvider.getApplicationTemplateFactory();
    }
    
    public synchronized static ApprovalProcessFactory getApprovalProcessFactory() {
        return factoryProvider.getApprovalProcessFactory();
    }
    
    public synchronized static ReportFactory getReportFactory() {
        return factoryProvider.getReportFactory();
    }
    
    public synchronized static UDApiKeyFactory getUDApiKeyFactory() {
        return factoryProvider.getUDApiKeyFactory();
    }
    
    /**
     * With the default provider the object is a VCPatternApplicationProcessFactory, cached after
     * the first call.
     */
    public synchronized static PatternApplicationProcessFactory getPatternApplicationProcessFactory() {
        return factoryProvider.getPatternApplicationProcessFactory();
    }
    
    public synchronized static ConfigTemplateFactory getConfigTemplateFactory() {
        return factoryProvider.getConfigTemplateFactory();
    }
    
    public synchronized static PostProcessingScriptFactory getPostProcessingScriptFactory() {
        return factoryProvider.getPostProcessingScriptFactory();
    }
    
    /**
     * The default provider backs WorkflowFactory with a DBWorkflowFactory. TaskFactory,
     * LicenseFactory and ApprovalFactory are likewise backed by DB-prefixed subtypes.
     */
    public synchronized static WorkflowFactory getWorkflowFactory() {
        return factoryProvider.getWorkflowFactory();
    }
    
    public synchronized static TaskFactory getTaskFactory() {
        return factoryProvider.getTaskFactory();
    }
    
    public synchronized static StackExecutionRecordFactory getStackExecutionRecordFactory() {
        return factoryProvider.getStackExecutionRecordFactory();
    }
    
    public synchronized static SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return factoryProvider.getSourceConfigExecutionRecordFactory();
    }
    
    public synchronized static LicenseFactory getLicenseFactory() {
        return factoryProvider.getLicenseFactory();
    }
    
    public synchronized static LockRequestFactory getLockRequestFactory() {
        return factoryProvider.getLockRequestFactory();
    }
    
    public synchronized static NetworkRelayFactory getNetworkRelayFactory() {
        return factoryProvider.getNetworkRelayFactory();
    }
    
    /**
     * With the default provider this is a FileIOFactory, built once per provider and then reused.
     */
    public synchronized static FileFactory getFileFactory() {
        return factoryProvider.getFileFactory();
    }
    
    public synchronized static AutomationPluginFactory getAutomationPluginFactory() {
        return factoryProvider.getAutomationPluginFactory();
    }
    
    public synchronized static ResterFactory getResterFactory() {
        return factoryProvider.getResterFactory();
    }
    
    public synchronized static UDHttpClientFactory getUDHttpClientFactory() {
        return factoryProvider.getUDHttpClientFactory();
    }
    
    public synchronized static DigestFactory getDigestFactory() {
        return factoryProvider.getDigestFactory();
    }
    
    /**
     * The default provider answers with a VCDOMUtilFactory. PluginDOMFactory just below is
     * likewise backed by a PluginDOMUtilFactory.
     */
    public synchronized static VCDOMFactory getVCDOMFactory() {
        return factoryProvider.getVCDOMFactory();
    }
    
    public synchronized static PluginDOMFactory getPluginDOMFactory() {
        return factoryProvider.getPluginDOMFactory();
    }
    
    public synchronized static SshFactory getSshFactory() {
        return factoryProvider.getSshFactory();
    }
    
    public synchronized static TransientResourceFactory getTransientResourceFactory() {
        return factoryProvider.getTransientResourceFactory();
    }
    
    public synchronized static AgentMonitorFactory getAgentMonitorFactory() {
        return factoryProvider.getAgentMonitorFactory();
    }
    
    public synchronized static ApplicationMonitorFactory getApplicationMonitorFactory() {
        return factoryProvider.getApplicationMonitorFactory();
    }
    
    public synchronized static ComponentMonitorFactory getComponentMonitorFactory() {
        return factoryProvider.getComponentMonitorFactory();
    }
    
    public synchronized static ComponentSummaryMonitorFactory getComponentSummaryMonitorFactory() {
        return factoryProvider.getComponentSummaryMonitorFactory();
    }
    
    public synchronized static SourceConfigPluginFactory getSourceConfigPluginFactory() {
        return factoryProvider.getSourceConfigPluginFactory();
    }
    
    public synchronized static WinRSAgentInstallPropertiesFactory getWinRSAgentInstallPropertiesFactory() {
        return factoryProvider.getWinRSAgentInstallPropertiesFactory();
    }
    
    public synchronized static SystemPropertyFactory getSystemPropertyFactory() {
        return factoryProvider.getSystemPropertyFactory();
    }
    
    public synchronized static SshAgentInstallPropertiesFactory getSshAgentInstallPropertiesFactory() {
        return factoryProvider.getSshAgentInstallPropertiesFactory();
    }
    
    public synchronized static UCReleaseFactory getUCReleaseFactory() {
        return factoryProvider.getUCReleaseFactory();
    }
    
    public synchronized static RecentReportRecordFactory getRecentReportRecordFactory() {
        return factoryProvider.getRecentReportRecordFactory();
    }
    
    public synchronized static LockableFactory getLockableFactory() {
        return factoryProvider.getLockableFactory();
    }
    
    public synchronized static PropertyContextFactory getPropertyContextFactory() {
        return factoryProvider.getPropertyContextFactory();
    }
    
    public synchronized static NotificationFactory getNotificationFactory() {
        return factoryProvider.getNotificationFactory();
    }
    
    public synchronized static ResourceTemplateFactory getResourceTemplateFactory() {
        return factoryProvider.getResourceTemplateFactory();
    }
    
    public synchronized static AuditFactory getAuditFactory() {
        return factoryProvider.getAuditFactory();
    }
    
    /**
     * The default provider does not build this factory. On each call it returns whatever
     * SecurityConfiguration.getTeamFactory() gives, and getUserFactory below does the same with
     * getUserFactory.
     */
    public synchronized static TeamFactory getTeamFactory() {
        return factoryProvider.getTeamFactory();
    }
    
    public synchronized static UserFactory getUserFactory() {
        return factoryProvider.getUserFactory();
    }
    
    /**
     * The default provider builds a HibernateAuthTokenFactory on first use.
     * getAuthTokenRestrictionFactory below similarly gets a HibernateAuthTokenRestrictionFactory.
     */
    public synchronized static AuthTokenFactory getAuthTokenFactory() {
        return factoryProvider.getAuthTokenFactory();
    }
    
    public synchronized static AgentUsageFactory getAgentUsageFactory() {
        return factoryProvider.getAgentUsageFactory();
    }
    
    /**
     * With the default provider, the first call builds an AgentCommandFactory with two wrapper
     * objects passed to its constructor. Later calls return that same factory together with the
     * wrappers it holds.
     */
    public synchronized static AgentCommandFactory getAgentCommandFactory() {
        return factoryProvider.getAgentCommandFactory();
    }
    
    public synchronized static AuthTokenRestrictionFactory getAuthTokenRestrictionFactory() {
        return factoryProvider.getAuthTokenRestrictionFactory();
    }
    
    /**
     * The return type is this project's ThreadFactory from com.torrotix.ds.util.thread, not
     * java.util.concurrent.ThreadFactory. The default provider fills it with a ThreadFactoryImpl.
     */
    public synchronized static ThreadFactory getThreadFactory() {
        return factoryProvider.getThreadFactory();
    }
    
    public synchronized static ApprovalFactory getApprovalFactory() {
        return factoryProvider.getApprovalFactory();
    }
    
    public synchronized static ComponentProcessPromotionFactory getComponentProcessPromotionFactory() {
        return factoryProvider.getComponentProcessPromotionFactory();
    }
    
    public synchronized static DraftProcessCreationFactory getDraftProcessCreationFactory() {
        return factoryProvider.getDraftProcessCreationFactory();
    }
    
    /**
     * With the default provider, process locks come from a HibernateProcessLockFactory that is
     * created lazily and then reused. DraftProcessCreationFactory above is built the same way with
     * a HibernateDraftProcessCreationFactory.
     */
    public synchronized static ProcessLockFactory getProcessLockFactory() {
        return factoryProvider.getProcessLockFactory();
    }
}
