/*
 * Builds the deploy server's Hibernate session factory from a Properties set and wraps it in a
 * HibernateUtil2. configureFromProperties creates a private instance and a fresh Configuration,
 * then runs four steps in a fixed order. First it registers the annotated entity classes, both its
 * own list and those added by the workflow, agent topology, property and security configs. Next it
 * installs post-commit listeners for network relay changes and a session interceptor, then copies
 * the settings with the connection password decrypted, and finally builds the factory. The
 * Configuration is the only state these steps share, and every step must finish before
 * buildSessionFactory reads it. Installing the listeners may also register a connector manager in
 * the global ServiceRegistry.
 */
package com.torrotix.ds;

import com.torrotix.air.agent_topology.hibernate.AgentTopologyHibernateConfig;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.EnvironmentPropertyInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceConfigInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.vc.Commit;
import com.torrotix.air.vc.CommitLock;
import com.torrotix.air.vc.CommitPathEntry;
import com.torrotix.air.vc.LatestVersionEntry;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.air.vc.metadata.GenericRecordMetadata;
import com.torrotix.air.vc.metadata.RecordMetadata;
import com.torrotix.air.vc.metadata.RecordMetadataGeneratorState;
import com.torrotix.air.workflow.persistence.WorkflowHibernatePersistenceConfig;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.cleanup.DeletableTrace;
import com.torrotix.ds.cleanup.HistoryCleanupRecord;
import com.torrotix.ds.domain.integration.IntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.network.ActiveMQNetworkConnectorManager;
import com.torrotix.ds.network.NetworkRelay;
import com.torrotix.ds.network.NetworkRelayHibernateListener;
import com.torrotix.ds.pattern.automation.StackExecutionRecord;
import com.torrotix.ds.persistence.database.DeployServerHibernateInterceptor;
import com.torrotix.ds.persistence.versioned.metadata.ProcessPluginUsageMetadata;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.plugin.automation.PluginTaskRequest;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.rcl.LicenseLogEntry;
import com.torrotix.ds.rcl.tracking.AgentUsageRecord;
import com.torrotix.ds.rcl.tracking.AgentWaterMarkImpl;
import com.torrotix.ds.repl.codestation.PtrStoreLock;
import com.torrotix.ds.repl.codestation.upgrade.VersionUpgrade;
import com.torrotix.ds.subsys.audit.AuditEntry;
import com.torrotix.ds.subsys.audit.RequestAuditEntry;
import com.torrotix.ds.subsys.calendar.entity.Blackout;
import com.torrotix.ds.subsys.calendar.entity.Calendar;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.calendar.entity.RecurringEntry;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentPool;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecord;
import com.torrotix.ds.subsys.deploy.agent.AgentTestResult;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommand;
import com.torrotix.ds.subsys.deploy.agent.cmd.persistence.AgentCommandThin;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecord;
import com.torrotix.ds.subsys.deploy.agent.jms.UDApiKey;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.SnapshotConfigurationMapping;
import com.torrotix.ds.subsys.deploy.config.SnapshotStatus;
import com.torrotix.ds.subsys.deploy.config.SnapshotVersionMapping;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionStatus;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentVersionCondition;
import com.torrotix.ds.subsys.deploy.config.ext_environment.ExternalEnvironment;
import com.torrotix.ds.subsys.deploy.config.process.ProcessLock;
import com.torrotix.ds.subsys.deploy.relay.Relay;
import com.torrotix.ds.subsys.deploy.repo.integration.ComponentVersionIntegrationRecord;
import com.torrotix.ds.subsys.deploy.repo.vfs.VFSRepoRecord;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.runtime.RequestVersionMapping;
import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.ds.subsys.deploy.server.Server;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.locking.LockRequest;
import com.torrotix.ds.subsys.locking.Lockable;
import com.torrotix.ds.subsys.notification.domain.NotificationEntry;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.process.activity.CopiedActivity;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContextGroupMapping;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.report.domain.RecentReportRecord;
import com.torrotix.ds.subsys.resource.domain.AllowedParentRoleMapping;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceRole;
import com.torrotix.ds.subsys.resource.domain.ResourceTemplate;
import com.torrotix.ds.subsys.synchronization.ProcessSync;
import com.torrotix.ds.subsys.task.domain.ApplicationTask;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.ApprovalTask;
import com.torrotix.ds.subsys.task.domain.ComponentProcessPromotion;
import com.torrotix.ds.subsys.task.domain.ComponentTask;
import com.torrotix.ds.subsys.task.domain.Task;
import com.torrotix.ds.subsys.task.domain.TaskMemberMapping;
import com.torrotix.ds.subsys.task.domain.TaskResourceRoleMapping;
import com.torrotix.persistence.hibernate.HibernateUtil2;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;

import java.security.GeneralSecurityException;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.hibernate.Interceptor;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.event.PostDeleteEventListener;
import org.hibernate.event.PostInsertEventListener;
import org.hibernate.event.PostUpdateEventListener;

/**
 * This class encapsulates configuration done specifically for persistence
 * concerns.
 */
public class PersistenceConfig {

    /**
     * Used only to report a failed password decryption in configureProperties.
     */
    private static final Logger log = Logger.getLogger(PersistenceConfig.class);

    /**
     * The only public way to get a configured HibernateUtil2, since the constructor is private.
     * Each call makes a new Configuration and builds a new session factory, so calling it twice
     * gives two separate factories. The steps run in order: entity classes, listeners and
     * interceptor, properties, then the build. The caller's props object is only read.
     */
    public static HibernateUtil2 configureFromProperties(Properties props) {
        PersistenceConfig config = new PersistenceConfig();
        Configuration annotationConfig = new Configuration();

        //Setup the mapped objects
        config.configurePersistentClasses(annotationConfig);

        //Setup the listeners and interceptors
        config.configureListenersAndInterceptors(annotationConfig);

        //Put all of the persistence settings into the hibernate configuration
        config.configureProperties(annotationConfig, props);

        return config.initialize(annotationConfig);
    }

    /**
     * The class has no fields, so an instance exists only to run the private steps.
     */
    private PersistenceConfig() {

    }

    /**
     * Configures all Hibernate classes to be persisted
     */
    private void configurePersistentClasses(Configuration hibernateConfig) {
        // Each addAnnotatedClass call makes Hibernate read that class's mapping annotations. Any
        // entity that another entity refers to must also be registered in this method or in the
        // configs it calls before the factory is built, or building it fails. When adding a new
        // entity, register it here or in one of those configs.
        hibernateConfig.addAnnotatedClass(Tag.class);
        hibernateConfig.addAnnotatedClass(VFSRepoRecord.class);
        hibernateConfig.addAnnotatedClass(CopiedActivity.class);
        hibernateConfig.addAnnotatedClass(ComponentVersionIntegrationRecord.class);
        hibernateConfig.addAnnotatedClass(LockRequest.class);
        hibernateConfig.addAnnotatedClass(Lockable.class);
        hibernateConfig.addAnnotatedClass(Application.class);
        hibernateConfig.addAnnotatedClass(Component.class);
        hibernateConfig.addAnnotatedClass(Environment.class);
        hibernateConfig.addAnnotatedClass(EnvironmentVersionCondition.class);
        hibernateConfig.addAnnotatedClass(Version.class);
        hibernateConfig.addAnnotatedClass(VersionUpgrade.class);
        hibernateConfig.addAnnotatedClass(VersionStatus.class);
        hibernateConfig.addAnnotatedClass(Snapshot.class);
        hibernateConfig.addAnnotatedClass(SnapshotConfigurationMapping.class);
        hibernateConfig.addAnnotatedClass(SnapshotStatus.class);
        hibernateConfig.addAnnotatedClass(SnapshotVersionMapping.class);
        hibernateConfig.addAnnotatedClass(Status.class);
        hibernateConfig.addAnnotatedClass(ApplicationProcessRequest.class);
        hibernateConfig.addAnnotatedClass(VersionSelector.class);
        hibernateConfig.addAnnotatedClass(ComponentProcessRequest.class);
        hibernateConfig.addAnnotatedClass(DeploymentRequest.class);
        hibernateConfig.addAnnotatedClass(ProcessRequest.class);
        hibernateConfig.addAnnotatedClass(ProcessRequestBase.class);
        hibernateConfig.addAnnotatedClass(RequestVersionMapping.class);
        hibernateConfig.addAnnotatedClass(PropertyContext.class);
        hibernateConfig.addAnnotatedClass(PropertyContextGroupMapping.class);
        hibernateConfig.addAnnotatedClass(StackExecutionRecord.class);
        hibernateConfig.addAnnotatedClass(DesiredInventoryEntry.class);
        hibernateConfig.addAnnotatedClass(EnvironmentPropertyInventoryEntry.class);
        hibernateConfig.addAnnotatedClass(ResourceConfigInventoryEntry.class);
        hibernateConfig.addAnnotatedClass(ResourceInventoryEntry.class);
        hibernateConfig.addAnnotatedClass(AllowedParentRoleMapping.class);
        hibernateConfig.addAnnotatedClass(Agent.class);
        hibernateConfig.addAnnotatedClass(AgentTestResult.class);
        hibernateConfig.addAnnotatedClass(AgentPool.class);
        hibernateConfig.addAnnotatedClass(Resource.class);
        hibernateConfig.addAnnotatedClass(ResourceRole.class);
        hibernateConfig.addAnnotatedClass(ResourceTemplate.class);
        hibernateConfig.addAnnotatedClass(CloudConnection.class);
        hibernateConfig.addAnnotatedClass(RecentReportRecord.class);
        hibernateConfig.addAnnotatedClass(NetworkRelay.class);
        hibernateConfig.addAnnotatedClass(Calendar.class);
        hibernateConfig.addAnnotatedClass(CalendarEntry.class);
        hibernateConfig.addAnnotatedClass(RecurringEntry.class);
        hibernateConfig.addAnnotatedClass(Blackout.class);
        hibernateConfig.addAnnotatedClass(Task.class);
        hibernateConfig.addAnnotatedClass(ApplicationTask.class);
        hibernateConfig.addAnnotatedClass(ApprovalTask.class);
        hibernateConfig.addAnnotatedClass(ComponentTask.class);
        hibernateConfig.addAnnotatedClass(Approval.class);
        hibernateConfig.addAnnotatedClass(TaskMemberMapping.class);
        hibernateConfig.addAnnotatedClass(TaskResourceRoleMapping.class);
        hibernateConfig.addAnnotatedClass(NotificationScheme.class);
        hibernateConfig.addAnnotatedClass(NotificationEntry.class);
        hibernateConfig.addAnnotatedClass(ComponentProcessPromotion.class);
        hibernateConfig.addAnnotatedClass(ProcessLock.class);
        hibernateConfig.addAnnotatedClass(Relay.class);
        hibernateConfig.addAnnotatedClass(Server.class);
        hibernateConfig.addAnnotatedClass(UDApiKey.class);
        hibernateConfig.addAnnotatedClass(AgentCommand.class);
        hibernateConfig.addAnnotatedClass(AgentCommandThin.class);
        hibernateConfig.addAnnotatedClass(HistoryCleanupRecord.class);
        hibernateConfig.addAnnotatedClass(DeletableTrace.class);
        hibernateConfig.addAnnotatedClass(AgentUsageRecord.class);
        hibernateConfig.addAnnotatedClass(AgentWaterMarkImpl.class);

        // Add Workflow classes
        WorkflowHibernatePersistenceConfig workflow = new WorkflowHibernatePersistenceConfig();
        // The workflow config adds its own entity classes to the same Configuration, so its
        // mappings share the one session factory with the classes listed here.
        workflow.configurePersistentClasses(hibernateConfig);

        // Add Code Station classes
        hibernateConfig.addAnnotatedClass(Commit.class);
        hibernateConfig.addAnnotatedClass(CommitPathEntry.class);
        hibernateConfig.addAnnotatedClass(LatestVersionEntry.class);
        hibernateConfig.addAnnotatedClass(PersistentRecord.class);
        hibernateConfig.addAnnotatedClass(CommitLock.class);
        hibernateConfig.addAnnotatedClass(RecordMetadata.class);
        hibernateConfig.addAnnotatedClass(GenericRecordMetadata.class);
        hibernateConfig.addAnnotatedClass(ProcessPluginUsageMetadata.class);
        hibernateConfig.addAnnotatedClass(RecordMetadataGeneratorState.class);

        // Add Automation plugin classes
        hibernateConfig.addAnnotatedClass(AutomationPlugin.class);
        hibernateConfig.addAnnotatedClass(Command.class);
        hibernateConfig.addAnnotatedClass(PluginTaskRequest.class);

        // Add source plugin classes
        hibernateConfig.addAnnotatedClass(SourceConfigPlugin.class);
        hibernateConfig.addAnnotatedClass(SourceConfigExecutionRecord.class);

        // Add discovery plugin classes
        hibernateConfig.addAnnotatedClass(DiscoveryExecutionRecord.class);
        hibernateConfig.addAnnotatedClass(LicenseLogEntry.class);
        hibernateConfig.addAnnotatedClass(AgentRequestRecord.class);

        // add auditing
        hibernateConfig.addAnnotatedClass(AuditEntry.class);
        hibernateConfig.addAnnotatedClass(RequestAuditEntry.class);

        // add process synchronizations
        hibernateConfig.addAnnotatedClass(ProcessSync.class);

        // add integrations
        hibernateConfig.addAnnotatedClass(IntegrationProvider.class);
        hibernateConfig.addAnnotatedClass(PatternIntegrationProvider.class);

        // external environments
        hibernateConfig.addAnnotatedClass(ExternalEnvironment.class);

        // ptr store
        hibernateConfig.addAnnotatedClass(PtrStoreLock.class);

        // Add Agent Topology classes
        new AgentTopologyHibernateConfig().configure(hibernateConfig);

        // A static call, unlike the instance-based configs around it, that adds the property
        // subsystem's entity classes to this Configuration.
        PropertyConfiguration.configurePersistentClasses(hibernateConfig);

        // The security config is the last to add classes. Like the others, it writes into the
        // shared Configuration rather than returning anything.
        HibernateSecurityConfig securityConfig = new HibernateSecurityConfig();
        securityConfig.configurePersistentClasses(hibernateConfig);
    }

    /**
     * Sets up the listeners and interceptors.
     */
    private void configureListenersAndInterceptors(Configuration hibernateConfig) {
        // Looks up the process-wide connector manager so the relay listener works with the same
        // instance that other code gets from the registry.
        ActiveMQNetworkConnectorManager connectionManager =
                ServiceRegistry.getInstance()
                .getInstance(ActiveMQNetworkConnectorManager.class);
        // A manager is created only when none is registered yet. It is then registered so that
        // later lookups, including a later call of configureFromProperties, reuse it instead of
        // making another.
        if (connectionManager == null) {
            // No connection manager registered yet, so create and register one. Its connectors
            // log in with no user name or password.
            connectionManager = new ActiveMQNetworkConnectorManager(3, 100, null, null);
            ServiceRegistry.getInstance().registerService(ActiveMQNetworkConnectorManager.class,
                    connectionManager);
        }
        // One listener instance handles delete, insert and update events, so it sees every relay
        // change through the same connector manager.
        NetworkRelayHibernateListener networkRelayListener =
                new NetworkRelayHibernateListener(connectionManager);
        // Post-commit listeners run only after a transaction commits, so changes that are rolled
        // back never reach the listener. Each setter replaces the whole array for its event type
        // rather than appending, which leaves this listener as the only one for these three
        // events.
        hibernateConfig.getEventListeners().setPostCommitDeleteEventListeners(
                new PostDeleteEventListener[] { networkRelayListener });
        hibernateConfig.getEventListeners().setPostCommitInsertEventListeners(
                new PostInsertEventListener[] { networkRelayListener });
        hibernateConfig.getEventListeners().setPostCommitUpdateEventListeners(
                new PostUpdateEventListener[] { networkRelayListener });

        // A single interceptor is set on the Configuration, so it applies to sessions opened from
        // the built factory unless a session is given its own interceptor.
        Interceptor securityInterceptor = new DeployServerHibernateInterceptor();
        hibernateConfig.setInterceptor(securityInterceptor);
    }

    /**
     * This method sets the various configuration properties for the persistence
     * store. The connection password is decrypted before it is added to the
     * hibernate configuration; the given properties are left unchanged.
     */
    private void configureProperties(Configuration hibernateConfig, Properties properties) {
        // Settings are copied into a separate object so that the decrypted password never goes
        // into the caller's Properties.
        Properties propertiesForHibernate = new Properties();

        // propertyNames also lists keys from any defaults chained into the input, and getProperty
        // falls back to those defaults. Defaulted settings are therefore copied as explicit
        // entries too.
        Enumeration<?> propertyNames = properties.propertyNames();
        while (propertyNames.hasMoreElements()) {
            // The cast assumes string keys. propertyNames itself throws ClassCastException if any
            // key in the input is not a String.
            String propertyName = (String)propertyNames.nextElement();

            String propertyValue = properties.getProperty(propertyName);

            // An exact, case-sensitive key match. Only this one setting is decrypted, and every
            // other entry is copied unchanged.
            if (propertyName.equals("hibernate.connection.password")) {
                try {
                    // If decrypt throws GeneralSecurityException, the error is logged and
                    // propertyValue still holds the value read from the input. That value is
                    // copied, and configuration goes on without stopping.
                    propertyValue = CryptStringUtil.decrypt(propertyValue);
                }
                catch (GeneralSecurityException e) {
                    log.error(e.getMessage(), e);
                }
            }

            // Runs for every key, so the copy has the same key set as the input, defaults
            // included. The password is the one value that may differ.
            propertiesForHibernate.setProperty(propertyName, propertyValue);
        }

        // addProperties merges these entries into the Configuration. A key that is already present
        // takes the value given here.
        hibernateConfig.addProperties(propertiesForHibernate);
    }

    /**
     * Initializes all of the hibernate persistence stuff
     */
    private HibernateUtil2 initialize(Configuration hibernateConfig) {
        // Reads everything the earlier steps put into the Configuration. Mapping or setting errors
        // from any registered class show up here as an exception thrown out of
        // configureFromProperties, and no HibernateUtil2 is returned.
        SessionFactory sessionFactory = hibernateConfig.buildSessionFactory();

        // The wrapper gets its factory through init before it is returned, so callers always
        // receive it already initialized.
        HibernateUtil2 result = new HibernateUtil2();
        result.init(sessionFactory);

        return result;
    }
}
