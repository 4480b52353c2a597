/*
 * Boots and shuts down the deploy server process on top of the inherited servlet container.
 * start() runs a fixed chain of private start, schedule and configure steps, then the container's
 * own start, and only after that brings up the agent messaging network, so most steps depend on
 * what an earlier one published. State passes between steps through static lookups and registries
 * (transaction manager, service registry, version-control repository, crypt algorithms) and
 * through the instance fields at the bottom. shutdown() reads those fields to stop each service in
 * roughly reverse order. Configuration comes from the inherited property set, and some values are
 * mirrored into JVM system properties.
 */
package com.torrotix.ds;

import com.ibm.uclab.csrepl.asm.ArtifactSetManagerImpl;
import com.ibm.uclab.csrepl.asm.ArtifactSetManagerLookup;
import com.ibm.uclab.csrepl.blobstore.BlobStore;
import com.ibm.uclab.csrepl.blobstore.BlobStoreImpl;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.bm.BlobManagerImpl;
import com.ibm.uclab.csrepl.bm.BlobManagerLookup;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceImpl;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.LegacyStageDirLookup;
import com.ibm.uclab.csrepl.ptrstore.PtrStore;
import com.ibm.uclab.csrepl.ptrstore.PtrStoreFS;
import com.ibm.uclab.csrepl.ptrstore.PtrStoreLockManager;
import com.torrotix.air.agent_mgr.AgentDetectionStrategy;
import com.torrotix.air.agent_mgr.AgentManager;
import com.torrotix.air.agent_topology.AgentTopologyTrackerForServer;
import com.torrotix.air.agent_topology.ServerId;
import com.torrotix.air.devilfish.apps.agentcontrol.AgentControlClient;
import com.torrotix.air.devilfish.apps.plugin.PluginRuntimeClient;
import com.torrotix.air.devilfish.common.CachingSaDialogueStore;
import com.torrotix.air.devilfish.common.DefaultSaAppRegistry;
import com.torrotix.air.devilfish.common.DefaultSaMessageReceiver;
import com.torrotix.air.devilfish.common.DefaultSaMessageSender;
import com.torrotix.air.devilfish.common.FileSaDialogueStore;
import com.torrotix.air.devilfish.common.MemorySaMessageStore;
import com.torrotix.air.devilfish.common.SaAppRegistry;
import com.torrotix.air.devilfish.common.SaContainer;
import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.air.devilfish.common.SaMessageReceiver;
import com.torrotix.air.devilfish.common.SaMessageSender;
import com.torrotix.air.devilfish.common.SaMessageStore;
import com.torrotix.air.devilfish.common.SaStartable;
import com.torrotix.air.devilfish.common.SaTransport;
import com.torrotix.air.devilfish.jms.JmsLegacyServerTopicListener;
import com.torrotix.air.devilfish.jms.JmsServerQueueSaTransport;
import com.torrotix.air.halock.HALockManager;
import com.torrotix.air.halock.HALockManagerImpl;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.inventory.InventoryFactory;
import com.torrotix.air.net.SocketFactoryStrategy;
import com.torrotix.air.net.SocketFactoryStrategySecure;
import com.torrotix.air.net.jms.BrokerStrategyEmbedded;
import com.torrotix.air.net.jms.ConnectionStrategy;
import com.torrotix.air.net.jms.ConnectionStrategyJmsActiveMQ;
import com.torrotix.air.notification.EmailLock;
import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.notification.email.EmailService;
import com.torrotix.air.notification.email.spooler.EmailSpoolManager;
import com.torrotix.air.notification.event.NotificationService;
import com.torrotix.air.property.PropertyConfiguration;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.services.event.AsynchronousEventService;
import com.torrotix.air.services.event.Broker;
import com.torrotix.air.services.event.ConnectionStrategyJMSTopicEventService;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.air.services.event.EventService;
import com.torrotix.air.services.event.SynchronousEventService;
import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.Session;
import com.torrotix.air.vc.VCHelperRegistry;
import com.torrotix.air.vc.interceptors.InterceptorRegistry;
import com.torrotix.air.workflow.WorkflowRuntime;
import com.torrotix.air.workflow.persistence.WorkflowRuntimeStoreHibernate;
import com.torrotix.commons.fileutils.FileExtensionFilter;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.SortedProperties;
import com.torrotix.commons.util.UniqueIDGenerator;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.util.crypto.FIPSHelper;
import com.torrotix.commons.util.crypto.algs.Crypt1Alg;
import com.torrotix.commons.util.crypto.algs.CryptStringAlgorithm;
import com.torrotix.commons.web.WebConfig;
import com.torrotix.commons.web.WebConfiguration;
import com.torrotix.commons.webext.util.InstalledVersion;
import com.torrotix.container.tomcat.Container;
import com.torrotix.ds.cleanup.CleanupAuditLogsEventListener;
import com.torrotix.ds.cleanup.CleanupAuditLogsScheduledEvent;
import com.torrotix.ds.cleanup.CleanupEventListener;
import com.torrotix.ds.cleanup.CleanupRestCallLogEventListener;
import com.torrotix.ds.cleanup.CleanupRestCallLogScheduledEvent;
import com.torrotix.ds.cleanup.CleanupScheduledEvent;
import com.torrotix.ds.cleanup.HistoryCleanupEventListener;
import com.torrotix.ds.cleanup.HistoryCleanupScheduledEvent;
import com.torrotix.ds.cleanup.SourceConfigExecutionRecordCleanupEventListener;
import com.torrotix.ds.cleanup.SourceConfigExecutionRecordCleanupScheduledEvent;
import com.torrotix.ds.network.ActiveMQNetworkConnectorManager;
import com.torrotix.ds.network.NetworkRelay;
import com.torrotix.ds.network.NetworkRelayFactory;
import com.torrotix.ds.pattern.automation.StackExecutionService;
import com.torrotix.ds.pattern.config.PatternApplicationProcessVCHelper;
import com.torrotix.ds.persistence.database.DerbyHelper;
import com.torrotix.ds.persistence.database.SeedData;
import com.torrotix.ds.persistence.database.TransactionLifecycleInterceptor;
import com.torrotix.ds.persistence.database.UDSessionLookup;
import com.torrotix.ds.persistence.database.UDTxManager;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.ComponentVersionIntegrityInterceptor;
import com.torrotix.ds.persistence.versioned.ParentChildDirtyInterceptor;
import com.torrotix.ds.persistence.versioned.SecurityDirtyInterceptor;
import com.torrotix.ds.persistence.versioned.SecurityReadInterceptor;
import com.torrotix.ds.persistence.versioned.TemplateWriteInterceptor;
import com.torrotix.ds.persistence.versioned.UDVCConfiguration;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.plugin.Plugin;
import com.torrotix.ds.plugin.PluginAckTimeoutRunnable;
import com.torrotix.ds.plugin.UDHAExecReqResender;
import com.torrotix.ds.plugin.automation.AutomationPluginLoader;
import com.torrotix.ds.plugin.source.SourceConfigPlugin;
import com.torrotix.ds.plugin.source.SourceConfigPluginLoader;
import com.torrotix.ds.property.UDPropDefDefaultValueListener;
import com.torrotix.ds.property.UDPropDefDeletedListener;
import com.torrotix.ds.property.UDPropSheetLookup;
import com.torrotix.ds.rcl.RCLLicenseServiceProviderImpl;
import com.torrotix.ds.rcl.tracking.AgentUsageCollector;
import com.torrotix.ds.rcl.tracking.WaterMarkCollectionScheduledEvent;
import com.torrotix.ds.rcl.tracking.WaterMarkEventListener;
import com.torrotix.ds.repl.ReplRequestExecutor;
import com.torrotix.ds.repl.ReplRequestExecutorHttpClient;
import com.torrotix.ds.repl.Replicator;
import com.torrotix.ds.repl.ReplicatorLookup;
import com.torrotix.ds.repl.ReplicatorSecret;
import com.torrotix.ds.repl.Whitelist;
import com.torrotix.ds.repl.WhitelistReader;
import com.torrotix.ds.repl.codestation.AsmSecurityUCD;
import com.torrotix.ds.repl.codestation.CodestationServiceUCD;
import com.torrotix.ds.repl.codestation.PtrStoreLockManagerUCD;
import com.torrotix.ds.repl.codestation.upgrade.CodestationUpgrader;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;
import com.torrotix.ds.repl.http.HttpClientWrapper;
import com.torrotix.ds.repl.http.HttpClientWrapperImpl;
import com.torrotix.ds.repl.journal.ApplyResultJournal;
import com.torrotix.ds.repl.journal.ApplyResultJournalText;
import com.torrotix.ds.repl.journal.ReplicationJournal;
import com.torrotix.ds.repl.journal.ReplicationJournalText;
import com.torrotix.ds.repl.peer.Peer;
import com.torrotix.ds.repl.peer.PeerClient;
import com.torrotix.ds.repl.peer.PeerClientHttpClient;
import com.torrotix.ds.repl.peer.PeerReader;
import com.torrotix.ds.repl.peer.mock.PeerClientMock;
import com.torrotix.ds.scheduler.SchedulerService;
import com.torrotix.ds.security.UDPasswordPolicy;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.subsys.calendar.event.EventSendingNotifierFactory;
import com.torrotix.ds.subsys.calendar.service.CalendarEntryNotificationService;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentRequestRecordFactory;
import com.torrotix.ds.subsys.deploy.agent.AgentTaskBatcher;
import com.torrotix.ds.subsys.deploy.agent.AgentTopologyTrackerAgentDetectionStrategy;
import com.torrotix.ds.subsys.deploy.agent.UDAgentManager;
import com.torrotix.ds.subsys.deploy.agent.comm.AgentCommunicationSystem;
import com.torrotix.ds.subsys.deploy.agent.comm.AgentCommunicationSystemFactory;
import com.torrotix.ds.subsys.deploy.agent.comm.KnownServerSet;
import com.torrotix.ds.subsys.deploy.agent.install.SshAgentInstallPropertiesVCHelper;
import com.torrotix.ds.subsys.deploy.agent.install.WinRSAgentInstallPropertiesVCHelper;
import com.torrotix.ds.subsys.deploy.agent.jms.UDSecretKeyPersister;
import com.torrotix.ds.subsys.deploy.agent.jms.UDSecretKeyStore;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessVCHelper;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateVCHelper;
import com.torrotix.ds.subsys.deploy.config.component_process.DraftComponentProcessVCHelper;
import com.torrotix.ds.subsys.deploy.config.component_process.PromotedComponentProcessVCHelper;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateVCHelper;
import com.torrotix.ds.subsys.deploy.config.config_template.ConfigTemplateVCHelper;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateVCHelper;
import com.torrotix.ds.subsys.deploy.event.DeployServerEventManager;
import com.torrotix.ds.subsys.deploy.inventory.DeployInventoryFactory;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.logs.FileSystemAgentLogFileService;
import com.torrotix.ds.subsys.deploy.repo.integration.RepoIntegrationService;
import com.torrotix.ds.subsys.deploy.repo.vfs.LocalVersionArtifactService;
import com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService;
import com.torrotix.ds.subsys.deploy.runtime.DeployCalendarEventListener;
import com.torrotix.ds.subsys.deploy.workflow.ActivityGraphVCHelper;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraphRepo;
import com.torrotix.ds.subsys.deploy.workflow.activity.ComponentEnvironmentIteratorActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityPropertyResolverImpl;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivityPropertyResolverLookup;
import com.torrotix.ds.subsys.deploy.workflow.trace.ComponentEnvironmentIteratorTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.PluginCommandTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.RunComponentProcessTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.RunProcessTraceAnalyzer;
import com.torrotix.ds.subsys.deploy.workflow.trace.TraceAnalyzerRegistry;
import com.torrotix.ds.subsys.locking.LockManager;
import com.torrotix.ds.subsys.notification.ApplicationProcessNotificationEventListener;
import com.torrotix.ds.subsys.notification.ApplicationProcessRequestStartNotificationEventListener;
import com.torrotix.ds.subsys.notification.ApprovalCompletedEventListener;
import com.torrotix.ds.subsys.notification.ChildWorkflowNotificationEventListener;
import com.torrotix.ds.subsys.notification.GenericProcessNotificationEventListener;
import com.torrotix.ds.subsys.notification.GenericProcessRequestStartNotificationEventListener;
import com.torrotix.ds.subsys.notification.TaskCreatedEventListener;
import com.torrotix.ds.subsys.process.SecuredPersistentProcessVCHelper;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.ds.subsys.report.domain.AbstractReport;
import com.torrotix.ds.subsys.report.domain.ReportEventListener;
import com.torrotix.ds.subsys.report.domain.ReportVCHelper;
import com.torrotix.ds.subsys.report.domain.deployment_count.DeploymentCountReport;
import com.torrotix.ds.subsys.report.domain.deployment_count.DeploymentDurationAverageReport;
import com.torrotix.ds.subsys.report.domain.deployment_count.DeploymentDurationSumReport;
import com.torrotix.ds.subsys.report.domain.deployment_report.DeploymentReport;
import com.torrotix.ds.subsys.report.domain.security_report.application.SecurityReportApplication;
import com.torrotix.ds.subsys.report.domain.security_report.component.SecurityReportComponent;
import com.torrotix.ds.subsys.report.domain.security_report.environment.SecurityReportEnvironment;
import com.torrotix.ds.subsys.report.domain.security_report.resource.SecurityReportResource;
import com.torrotix.ds.subsys.report.domain.security_report.user.SecurityReportUser;
import com.torrotix.ds.subsys.resource.domain.ResourceSyncService;
import com.torrotix.ds.subsys.script.PostProcessingScriptVCHelper;
import com.torrotix.ds.subsys.synchronization.UDEmailLocking;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.task.domain.approval_process.ApprovalProcessVCHelper;
import com.torrotix.ds.util.server.ServerLayoutService;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.IDGeneratorScalableRandom;
import com.torrotix.persistence.IDGeneratorSeededCrypto;
import com.torrotix.persistence.hibernate.HibernateUtil2;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.AccessManagerFactory;
import com.torrotix.security.LocalAccessManager;
import com.torrotix.security.SecurityConfiguration;
import com.torrotix.security.authentication.LoginConfiguration;
import com.torrotix.security.persistence.hibernate.HibernateSecurityConfig;
import com.torrotix.security.token.AuthTokenCleanupService;
import com.torrotix.sequencer.Sequencer;
import com.torrotix.sequencer.SequencerZK;
import com.torrotix.sequencer.sim.SequencerSim;
import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.store.FileStore;
import com.torrotix.vfs.store.NonCopyingStagingDirectoryFactory;
import com.torrotix.vfs.store.StagingDirectoryFactory;
import com.torrotix.vfs.util.FileDeletionReferenceListener;
import com.torrotix.vfs.util.VFSHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogManager;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.security.auth.login.Configuration;
import javax.xml.bind.DatatypeConverter;

import net.sf.ehcache.CacheManager;

import org.apache.activemq.broker.BrokerService;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.hibernate.SessionException;
import org.hibernate.Transaction;
import org.jdom.JDOMException;

/**
 * One server object is kept in the static field below. The class is both the process entry point
 * and the place where every subsystem is wired in order; the queue, topic and property names
 * declared first are used by the messaging and SSL setup further down.
 */
public class UDeployServer extends Container implements ServerConstants {
    
    private static final Logger log = Logger.getLogger(UDeployServer.class);
    
    /**
     * Used by startSaContainer: the server receives on the queue and on this legacy topic, and
     * sends to agents on the agent topic.
     */
    public static final String receiveTopicName_LEGACY = "serverTopic";
    public static final String receiveQueueName = "serverQueue";
    public static final String sendTopicName = "agentTopic";
    public static final String relayedAgentQueueName = "relayedAgentQueue";
    /**
     * Destination passed to the JMS topic event service built in startNetworkSystem.
     */
    public static final String jmsEventDestinationName = 
        "DistributedEvents";
    /**
     * Read in two ways. startNetworkSystem checks it as a JVM system property through
     * Boolean.getBoolean, while isMultiServer reads it from the configuration properties. Either
     * way only the text "true", in any letter case, counts as set.
     */
    public static final String MULTI_SERVER = "com.torrotix.ds.UDeployServer.multiserver"; 
    /**
     * Checked as a JVM system property in initSSLSettings. When it is "true" the agent query there
     * is skipped and the inherited protocol settings are left unchanged.
     */
    public static final String FORCE_NO_SSL = 
        "com.torrotix.ds.UDeployServer.forceNoSSLv3";
    
    /**
     * Set by main or initializeForTesting; getInstance returns null until one of them has run.
     */
    static UDeployServer instance = null;
    
    public static void main(String[] args) {
        // Set before the server object exists, so the Derby engine sees it when startPersistence
        // boots the database.
        System.setProperty("derby.language.logQueryPlan", "true");
        // Instantiate the server.
        instance = new UDeployServer();
        try {
            // run() comes from the container. Any Throwable it lets out is printed and the JVM
            // exits with status 1 instead of continuing with a partly started server.
            instance.run();
        }
        catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }
    
    public static UDeployServer getInstance() {
        return instance;
    }
    
    /**
     * Builds a reduced server for tests around a HibernateUtil2 supplied by the caller, in place
     * of startPersistence. No encryption key, HA lock manager, licensing, notification,
     * replication or agent network is started on this path. The Hibernate helper is assigned first
     * because startWorkflowEngine builds its transaction manager from it. Any failure is rethrown
     * as an unchecked exception.
     */
    public static void initializeForTesting(HibernateUtil2 hibernateUtil2){
        instance = new UDeployServer();
        try {
            instance.hibernateUtil2 = hibernateUtil2;
            instance.initProperties();
            SystemConfiguration.initialize(instance.getProps());
            instance.startScheduler();
            instance.startVC();
            instance.startVFS();
            instance.startProperties();
            instance.startSecuritySystem();
            // The admin user is put on the thread before the seed check, in the same order as in
            // start().
            UserLookup.setUser(UserLookup.getAdminUser());
            instance.checkOrCreateSeedVersionedData();
            instance.startInventory();
            instance.startEventService();
            instance.startWorkflowEngine();
            instance.startPlugins();
            log.info("IBM TorroTix Deploy server started.");
        }
        catch (Exception e){
            throw new RuntimeException("Test startup failed", e);
        }
    }
    
    /**
     * Relative parent folder. The other relative paths in this class, such as "../var" and
     * "../conf/server" in configureReplication, also resolve against the process working
     * directory.
     */
    public static String getDir() {
        return "..";
    }
    
    /**
     * Protected, so outside this package only subclasses can create a server; main and
     * initializeForTesting make the one stored in instance.
     */
    protected UDeployServer() {
        super();
    }
    
    /**
     * Start the system.
     */
    @Override
    public void start() {
        try {
            // Called only to create the layout singleton before any later step asks it for the HA
            // directory.
            ServerLayoutService.getInstance();
            // Logging from java.util.logging is routed into log4j first, so messages from
            // libraries started by the later steps reach the same appenders.
            bridgeJulLogging();
            // FIPS is checked before any key is made, so a requested but unavailable FIPS mode
            // stops the start before the keystore is created.
            checkFips();
            // Must come before encryptPasswords. It loads or creates the installation key and sets
            // the algorithm that CryptStringUtil uses by default.
            initializeEncryptionKey();
            encryptPasswords();
            // Persistence is set up before the HA lock manager, the security system and version
            // control. They take the Hibernate session factory or the UDTxManagerLookup and
            // session lookups that startPersistence installs.
            startPersistence();
            startHALockManager();
            startSecuritySystem();
            startVC();
            // Tables and rows are written after the versioned-configuration repository is in
            // place. initializeUniqueId then fills server.unique.id, which
            // configureReplicatedCodestation later parses as a UUID.
            SeedData.writeTablesAndRows();
            initializeUniqueId();
            // Must precede startTranslation and startRepoIntegration, which ask
            // SystemConfiguration for the default locale and the integration period.
            SystemConfiguration.initialize(getProps());
            startTranslation();
            startScheduler();
            startVFS();
            startProperties();
            // Security seed rows are written once the security system and property lookup are up.
            // The admin user is then set on this thread, so the seed check and the later steps run
            // as that user.
            SeedData.writeSecurity(getProps());
            UserLookup.setUser(UserLookup.getAdminUser());
            checkOrCreateSeedVersionedData();
            startInventory();
            // Licensing starts after the seed check. On a new install the eval licence made by
            // checkOrCreateSeedVersionedData therefore exists before the server and agent licences
            // are refreshed.
            startLicensing();
            // The event service must run before startNotificationService, because startEmail hands
            // its asynchronous service to NotificationService.
            startEventService();
            startNotificationService();
            startWorkflowEngine();
            startPlugins();
            final WebConfig webConfig = WebConfig.getInstance();
            webConfig.setTaskPackagePrefix("com.torrotix.ds.web.tasks");
            startRepoIntegration();
            // The cleanup and usage-collector schedules come after startEventService, whose
            // asynchronous listeners handle the scheduled events, and after startScheduler, whose
            // service runs the collector.
            scheduleCleanup();
            scheduleSourceConfigExecutionRecordCleanup();
            scheduleAgentUsageCollector();
            // Replication and the codestation are configured, and their lookups published, before
            // super.start().
            configureReplication();
            configureReplicatedCodestation();
            // SSL settings are adjusted before super.start(), so any change initSSLSettings makes
            // to the enabled-protocols system property is already in place.
            initSSLSettings();
            
            // set the error reporter page to /error.jsp
            WebConfig.getInstance().setExceptionView("/error.jsp");
       
            // The container starts only after every service above is ready. The agent messaging
            // network follows it.
            super.start();
            
            startNetworkSystem();
            
            // Saves the properties changed during start, such as encrypted passwords, a generated
            // unique ID and a default endpoint ID, through the inherited store.
            storeProps();
            
            // The resource-sync and stack-execution runners start last. shutdown() stops them
            // early, right after the codestation.
            startResourceRoleRunner();
            startStackExecutionRunner();
            
            log.info(String.format("%s server version %s started.", 
                "IBM TorroTix Deploy", 
                InstalledVersion.getInstance().getVersion()
            ));
        
        }
        catch (Throwable e) {
            // Any failure, checked or not, aborts the whole start as one unchecked exception.
            // Steps that already started are not stopped here.
            throw new RuntimeException("Failed to start IBM TorroTix Deploy", e);
        }
    }
    
    /**
     * Lets the inherited method set the protocol defaults first. Then, unless the system property
     * named by FORCE_NO_SSL is "true", it asks for agents reported as pre-FIPS. If at least one
     * exists, it logs a warning and puts SSLv3 in front of the enabled-protocols system property.
     */
    @Override
    protected void initSSLSettings() {
        // disable SSLv3 unless it's necessary
        super.initSSLSettings();
        
        // If agents that may not support TLS are detected, SSLv3 is
        // re-enabled. If forceNoSSLv3 is set, SSLv3 stays disabled
        // and no agents are checked.
        if (!Boolean.getBoolean(FORCE_NO_SSL)) {
            // forceBegin and forceEnd wrap only the query, so the transaction is ended even when
            // the agent lookup throws. Nothing is written, so nothing is committed.
            TxManager txn = UDTxManagerLookup.get();
            txn.forceBegin();
            boolean agentsRequireSSLv3;
            try {
                agentsRequireSSLv3 = AgentFactory
                    .getInstance()
                    .getPreFIPSAgents()
                    .size() > 0;
            }
            finally {
                txn.forceEnd();
            }
            
            if (agentsRequireSSLv3) {
                log.warn(
                    "\nAgents have been detected that may not be able to connect\n" +
                    "to the server with SSLv3 disabled. SSLv3 is being re-enabled\n" +
                    "as a precaution. This may leave your server vulnerable to POODLE attacks.\n" +
                    "In order to remove this message and disable SSLv3, you may either:\n" +
                    "  1. Upgrade all old agents to the latest version. You may go to the URL\n" +
                    "     \"/rest/agent/sslv3agents\"\n" +
                    "     for a JSON array describing all old agents requring upgrade.\n" +
                    "  2. Force SSLv3 to be disabled by setting\n" +
                    "     \"com.torrotix.ds.UDeployServer.forceNoSSLv3=true\"\n" +
                    "     in the server's installed.properties file. This may cause\n" +
                    "     certain agents to be unable to connect to the server.\n"
                );
                String enabledProtocols = System.getProperty("install.server.ssl.enabledProtocols");
                // Example: an existing value "TLSv1.2" becomes "SSLv3,TLSv1.2", so the protocols
                // already listed stay enabled.
                System.setProperty("install.server.ssl.enabledProtocols", "SSLv3," + enabledProtocols);
            }
        }
    }

    /**
     * A current commit of 0 means the versioned store has never been written. In that case the
     * seed reports and system property sheet are created in the same transaction that made the
     * check. The eval licence is made in a second transaction, after the first has committed, so
     * the seed data stays even if licensing fails. On later starts the commit is non-zero and
     * neither step runs.
     */
    private void checkOrCreateSeedVersionedData() {
        boolean makeEvalLicense = false;
        // Check to see if we have any versioned data
        // If not, create the seed data
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            long currentCommit = VCUtil.getInstance().getCurrentCommit();
            if (currentCommit == 0) {
                createSeedVersionedData();
                makeEvalLicense = true;
            }
            // The commit runs whether or not seed data was needed. end() in the finally block
            // closes the transaction when anything above throws.
            txman.commit();
        }
        finally {
            txman.end();
        }

        // if the seed data was just created
        if (makeEvalLicense) {
            UDTxManagerLookup.get().begin();
            try {
                // Make it an eval license
                getSystemConfiguration().initializeLicensing();
                UDTxManagerLookup.get().commit();
            }
            finally {
                UDTxManagerLookup.get().end();
            }
        }
    }

    /**
     * Writes the system property sheet and a fixed set of reports into the current versioned
     * session. Each report gets a fresh random UUID, its own property map and a path under
     * reports/system or reports/default. Marking it dirty makes saveOrUpdate write it. This runs
     * inside the transaction opened by checkOrCreateSeedVersionedData and commits nothing itself.
     */
    private void createSeedVersionedData() {
        Session session = VCUtil.getInstance().getSession();

        PropSheetFactoryRegistry.getFactory()
            .createVersionedPropSheet("system/properties", null, "system");

        // save default properties for the reports
        Map<String, String> defaultReportProperties = new HashMap<String, String>();
        // Template for the count and duration reports: current month, grouped by day. Every report
        // wraps it in a new HashMap, so a change through one report's map cannot reach another.
        defaultReportProperties.put("dateRange", "currentMonth");
        defaultReportProperties.put("time_unit", "TIME_UNIT_DAY");

        // Template for the two deployment detail reports: current month, ordered by application,
        // ascending.
        Map<String, String> deploymentReportProperties = new HashMap<String, String>();
        deploymentReportProperties.put("dateRange", "currentMonth");
        deploymentReportProperties.put("orderField", "application");
        deploymentReportProperties.put("sortType", "asc");
        AbstractReport report = new DeploymentCountReport(UUID.randomUUID(), "Deployment Count", "", null, new Date(), false, true, new HashMap<String,String>(defaultReportProperties), new ArrayList(), false);
        report.getPersistenceData().setPath("reports/system/Deployment Count");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        // Security reports start with an empty property map and no template.
        report = new SecurityReportResource(UUID.randomUUID(), "SecurityReportResource", "", null, new Date(), false, true, new HashMap<String,String>(), new ArrayList(), false);
        report.getPersistenceData().setPath("reports/default/SecurityReportResource");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new DeploymentDurationSumReport(UUID.randomUUID(), "Deployment Total Duration", "", null, new Date(), false, true, new HashMap<String,String>(defaultReportProperties), new ArrayList(), false);
        report.getPersistenceData().setPath("reports/system/Deployment Total Duration");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new DeploymentDurationAverageReport(UUID.randomUUID(), "Deployment Average Duration", "", null, new Date(), false, true, new HashMap<String,String>(defaultReportProperties), new ArrayList(), false);
        report.getPersistenceData().setPath("reports/system/Deployment Average Duration");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new SecurityReportEnvironment(UUID.randomUUID(), "SecurityReportEnvironment", "", null, new Date(), false, true, new HashMap<String,String>(), new ArrayList(), false);
        report.getPersistenceData().setPath("reports/default/SecurityReportEnvironment");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new DeploymentReport(UUID.randomUUID(), "DeploymentReport", "", null, new Date(), false, true, new HashMap<String, String>(deploymentReportProperties), new ArrayList(), false);
        report.getPersistenceData().setPath("reports/default/DeploymentReport");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new DeploymentReport(UUID.randomUUID(), "Deployment Detail", "", null, new Date(), false, true, new HashMap<String, String>(deploymentReportProperties), new ArrayList(), false);
        report.getPersistenceData().setPath("reports/system/Deployment Detail");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new DeploymentDurationAverageReport(UUID.randomUUID(), "DeploymentDurationAverageReport", "", null, new Date(), false, true, new HashMap<String,String>(defaultReportProperties), new ArrayList(), false);
        report.getPersistenceData().setPath("reports/default/DeploymentDurationAverageReport");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new DeploymentCountReport(UUID.randomUUID(), "DeploymentCountReport", "", null, new Date(), false, true, new HashMap<String,String>(defaultReportProperties), new ArrayList(), false);
        report.getPersistenceData().setPath("reports/default/DeploymentCountReport");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new SecurityReportComponent(UUID.randomUUID(), "Component Security", "", null, new Date(), false, true, new HashMap<String,String>(), new ArrayList(), false);
        report.getPersistenceData().setPath("reports/system/Component Security");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new SecurityReportResource(UUID.randomUUID(), "Resource Security", "", null, new Date(), false, true, new HashMap<String,String>(), new ArrayList(), false);
        report.getPersistenceData().setPath("reports/system/Resource Security");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new DeploymentDurationSumReport(UUID.randomUUID(), "DeploymentDurationSumReport", "", null, new Date(), false, true, new HashMap<String,String>(defaultReportProperties), new ArrayList(), false);
        report.getPersistenceData().setPath("reports/default/DeploymentDurationSumReport");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new SecurityReportApplication(UUID.randomUUID(), "SecurityReportApplication", "", null, new Date(), false, true, new HashMap<String,String>(), new ArrayList(), false);
        report.getPersistenceData().setPath("reports/default/SecurityReportApplication");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new SecurityReportComponent(UUID.randomUUID(), "SecurityReportComponent", "", null, new Date(), false, true, new HashMap<String,String>(), new ArrayList(), false);
        report.getPersistenceData().setPath("reports/default/SecurityReportComponent");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new SecurityReportEnvironment(UUID.randomUUID(), "Environment Security", "", null, new Date(), false, true, new HashMap<String,String>(), new ArrayList(), false);
        report.getPersistenceData().setPath("reports/system/Environment Security");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new SecurityReportApplication(UUID.randomUUID(), "Application Security", "", null, new Date(), false, true, new HashMap<String,String>(), new ArrayList(), false);
        report.getPersistenceData().setPath("reports/system/Application Security");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new SecurityReportUser(UUID.randomUUID(), "SecurityReportUser", "", null, new Date(), false, true, new HashMap<String,String>(), new ArrayList(), false);
        report.getPersistenceData().setPath("reports/default/SecurityReportUser");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);

        report = new SecurityReportUser(UUID.randomUUID(), "User Security", "", null, new Date(), false, true, new HashMap<String,String>(), new ArrayList(), false);
        report.getPersistenceData().setPath("reports/system/User Security");
        report.getPersistenceData().setDirty(true);
        session.saveOrUpdate(report);
    }

    /**
     * A random UUID is generated only when server.unique.id is absent. Once storeProps has saved
     * it, the ID stays the same across restarts.
     */
    private void initializeUniqueId() {
        if (getProps().getProperty("server.unique.id", null) == null) {
            getProps().setProperty("server.unique.id", UUID.randomUUID().toString());
        }
    }
    
    /**
     * Stops the licence cleaner first, then reads the primary and backup licence types in one
     * transaction, starting from NONE. Only a primary of SERVER_AUTHORIZED or SERVER_PVU and a
     * backup of SERVER_PATTERNS are released for this server's unique ID; any other type,
     * including NONE, leaves the licence server untouched. A failure while reading is passed up to
     * shutdown(), which logs it, and then nothing is released.
     */
    void stopLicensing(){
        LicenseServiceLookup.getLicenseCleaner().stop();
        
        UCDLicenseType serverLicenseType = UCDLicenseType.NONE;
        UCDLicenseType serverLicenseBackupType = UCDLicenseType.NONE;
        TxManager txman = UDTxManagerLookup.get();
        try {
            txman.begin();
            serverLicenseType = getSystemConfiguration().getServerLicenseType();
            serverLicenseBackupType = getSystemConfiguration().getServerLicenseBackupType();
            txman.commit();
        }
        finally{
            txman.end();
        }
        
        if (serverLicenseType == UCDLicenseType.SERVER_AUTHORIZED || serverLicenseType == UCDLicenseType.SERVER_PVU) {
            LicenseServiceLookup.getLicenseUtil().unlicenseServer(getSystemConfiguration().getServerUniqueId(), serverLicenseType);
        }

        if (serverLicenseBackupType == UCDLicenseType.SERVER_PATTERNS) {
            LicenseServiceLookup.getLicenseUtil().unlicenseServer(getSystemConfiguration().getServerUniqueId(), serverLicenseBackupType);
        }
    }

    /**
     * The provider is chosen before any other LicenseServiceLookup call in this method. Invalid
     * agent request records are deleted before the server and agent licences are refreshed, all in
     * one transaction. The cleaner starts only after that commit, so a refresh failure aborts
     * start() with the cleaner not running.
     */
    void startLicensing() {
        // licences come from the licence server through its client (RCL)
        LicenseServiceLookup.chooseProvider(RCLLicenseServiceProviderImpl.class);
        TxManager txman = UDTxManagerLookup.get();
        try {
            txman.begin();
            AgentRequestRecordFactory.getInstance().deleteInvalidAgentRequestRecords();
            LicenseServiceLookup.getLicenseUtil().refreshServerLicense();
            LicenseServiceLookup.getLicenseUtil().refreshAgentLicenses();
            txman.commit();
        }
        finally {
            txman.end();
        }

        LicenseServiceLookup.getLicenseCleaner().start();
    }

    /**
     * Encrypts each listed property that is present and not already encrypted. Values encrypted by
     * an earlier start are left as they are, and missing ones are skipped. setConfigProperty
     * updates both the configuration and the JVM system property; start() writes the configuration
     * back later through storeProps.
     */
    private void encryptPasswords() throws
        GeneralSecurityException,
        IOException {
        final Properties props = getProps();
        final Set<String> securedPropertyNames = new HashSet<String>();
        // The keystore passwords stay as given: they unlock the key that encrypts the others.
        securedPropertyNames.add("hibernate.connection.password");
        securedPropertyNames.add("server.key.password");
        for (final String propertyName : securedPropertyNames) {
            final String propertyValue = props.getProperty(propertyName);
            if ((propertyValue != null) && !CryptStringUtil.isEncrypted(propertyValue)) {
                final String encryptedValue = CryptStringUtil.encrypt(propertyValue);
                setConfigProperty(propertyName, encryptedValue);
            }
        }
    }

    /**
     * Safely stop the engine.
     */
    @Override
    public void shutdown() {
        // Each step has its own try/catch, so one failing service does not stop the rest. Only the
        // Derby shutdown rethrows, and then the class loader release and super.shutdown() are not
        // reached. Licences are released first, while the database they are read from is still
        // open.
        log.info("Stopping licensing...");
        try {
            stopLicensing();
        }
        catch (Exception e) {
            log.error("Error stopping license cleaner", e);
        }
        log.info("    done");
        
        log.info("Stopping codestation...");
        try {
            // The codestation, the two runners and the scheduler stop before the event services,
            // agent network and workflow engine that their tasks work with.
            stopReplicatedCodestation();
            log.info("    stopped");
        }
        catch (Exception e) {
            log.error("Stopping codestation", e);
        }

        log.info("Stopping resource role scheduler...");
        try {
            stopResourceRoleRunner();
            log.info("    stopped");
        }
        catch (Exception e) {
            log.error("Stopping resource role scheduler", e);
        }
        
        log.info("Stopping stack execution scheduler...");
        try {
            stopStackExecutionRunner();
            log.info("    stopped");
        }
        catch (Exception e) {
            log.error("Stopping resource role scheduler", e);
        }
        
        log.info("Stopping scheduler...");
        try {
            stopScheduler();
            log.info("    scheduler stopped");
        } 
        catch (Exception e) {
            log.error("Stopping scheduler", e);
        }
        
        log.info("Stopping event service...");
        try {
            DeployServerEventManager.getInstance().shutdownServices();
            log.info("    event services stopped");
        }
        catch (Exception e) {
            log.error("Stopping event service", e);
        }
        log.info("    done");
        
        log.info("Stopping agent task processor...");
        try {
            AgentTaskBatcher.getInstance().stop();
            log.info("    done");
        }
        catch (Exception e) {
            log.error("Stopping agent task processor", e);
        }
        
        // agentManager is set only in startNetworkSystem, so here it marks that the SA container,
        // JMS connector and agent communication system were built. The container and connector
        // stop before the agent manager, and the web-socket system after it.
        if (agentManager != null) {
            log.info("Stopping agent manager...");
            try {
                container.stop();
                connector.stop();
                agentManager.stop();
                agentCommunicationSystem.stop();
                log.info("    agent manager stopped");
            }
            catch (Exception e) {
                log.error("Stopping agent manager", e);
            }
            log.info("    done");
        }

        // Runs even when the network system never started; stopNetworkRelayConnectors does nothing
        // when no connector manager is registered.
        log.info("Stopping network connectors...");
        try {
            stopNetworkRelayConnectors();
        }
        catch (Exception e) {
            log.error("Stopping network connectors", e);
        }
        log.info("    done");
        
        if (broker != null) {
            log.info("Stopping embedded JMS broker...");
            try {
                broker.stop();
                log.info("    embedded JMS broker stopped");
            }
            catch (Exception e) {
                log.error("Stopping embedded JMS broker", e);
            }
            log.info("    done");
        }
        
        if (eventScheduler != null) {
            log.info("Stopping calendar event scheduler...");
            try {
                eventScheduler.shutdown();
                log.info("    calendar events stopped");
            } 
            catch (Exception e) {
                log.error("Stopping calendar event", e);
            }
            log.info("    done");
        }
        
        if (integrationService != null) {
            log.info("Stopping repository integration service...");
            try {
                integrationService.stop();
                log.info("    integration service stopped");
            } 
            catch (Exception e) {
                log.error("Stopping repository integration service", e);
            }
            log.info("    done");
        }
        
        // A non-null spool manager means startEmail created one. stopEmail also switches
        // NotificationService to its disabled form.
        if (spoolManager != null) {
            stopEmail();
        }
        
        // The workflow engine is stopped while the database is still open; Hibernate is closed
        // later in this method.
        if (workflowRuntime != null) {
            log.info("Stopping workflow engine...");
            try {
                workflowRuntime.stopAndWaitForShutdown();
            } 
            catch (Exception e) {
                log.error("Stopping workflow engine", e);
            }
            log.info("    done");
        }
        
        log.info("Stopping security system...");
        try {
            if (deleteExpiredAuthTokensService != null) {
                deleteExpiredAuthTokensService.stop();
            }
        }
        catch (Exception e) {
            log.error("Stopping security system", e);
        }
        log.info("    done");
        
        log.info("Stopping auditing service...");
        try {
            AuditFactory.getInstance().stop();
        }
        catch (Exception e) {
            log.error("Stopping auditing service", e);
        }
        log.info("    done");
        
        log.info("Stopping HA lock manager...");
        try {
            stopHALockManager();
        }
        catch (Exception e) {
            log.error("Stopping HA lock manager", e);
        }
        log.info("    done");
        
        // Open transactions are taken from the interceptor made in startPersistence. Each active
        // one is rolled back only while the current thread's session is open, and a
        // SessionException from one already stopped elsewhere is ignored. Any transaction still
        // active afterwards is counted and reported. Nothing runs when startPersistence never
        // created the interceptor.
        log.info("Cleaning up Hibernate transactions...");
        try {
            Set<Transaction> openTransactions = new HashSet<Transaction>();

            // cleanup transactions
            if (transactionLifecycleInterceptor != null) {
                openTransactions.addAll(
                    transactionLifecycleInterceptor.getOpenTransactions());
                if (!openTransactions.isEmpty()) {
                    log.info(
                        "    " + openTransactions.size()
                            + " left on application shutdown (rolling them back)");
                    Set<Transaction> cannotCloseTransactions = new HashSet<Transaction>();
                    for (Transaction transaction : openTransactions) {
                        if (transaction.isActive() && UDTxManagerLookup.get().getSession().isOpen()) {
                            try {
                                transaction.rollback();
                            }
                            catch (SessionException ignored) {
                                /* shutdown may stop transactions first */
                            }
                        }

                        if (transaction.isActive()) {
                            // mark as cannot close
                            log.warn("    cannot roll the transaction back");
                            cannotCloseTransactions.add(transaction);
                        }
                    }

                    if (!cannotCloseTransactions.isEmpty()) {
                        log.warn("    " + cannotCloseTransactions.size() +
                            " still left (rolling them back failed)");
                    }
                    else {
                        log.info("    all transactions rolled succesfully back");
                    }
                }
                else {
                    log.info("    no active transaction found on application shutdown");
                }
                log.info("    done");
            }
        }
        catch (Exception e) {
            log.error("Closing Hibernate transactions", e);
        }
        
        log.info("Stopping hibernate...");
        try {
            // The transaction manager and the shared Ehcache manager are shut down only after the
            // rollbacks above, which need open sessions.
            UDTxManagerLookup.get().close();
            CacheManager.getInstance().shutdown();
            log.info("    done");
        }
        catch (Exception e) {
            log.error("Stopping Hibernate session factory", e);

        }
        
        // Derby is stopped after Hibernate. Unlike the other steps, a failure here is rethrown and
        // ends shutdown() at this point.
        if (usingDerby()) {
            try {
                derbyHelper.shutdown();
            }
            catch (Exception e) {
                throw new RuntimeException("Shutting down Derby", e);
            }
        }
        // This will clear out the error messages of commons logging ClassLoader 
        // management at shutdown.
        Logger.getLogger("org.apache.catalina.loader.WebappClassLoader").setLevel(Level.OFF);
        // commons-logging keeps log factories per class loader. Releasing the current thread's
        // context loader drops those references before the container shuts down.
        log.info("Releasing class loader from commons-logging...");
        final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        LogFactory.release(contextClassLoader);
        log.info("    done");

        // The container itself stops last, after every service that may still use it.
        super.shutdown();

        log.info("*****************************************");
        log.info("Stopped IBM TorroTix Deploy");
        log.info("*****************************************");
    }

    /**
     * After the inherited logging setup, agent log files are served from the logs folder under the
     * HA directory. The service is registered so other code can fetch it from ServiceRegistry by
     * the AgentLogFileService type.
     */
    @Override
    protected void initLogging() {
        super.initLogging();
        
        File logBaseDirectory = new File(ServerLayoutService.getInstance().getHaDir(), "logs");
        AgentLogFileService agentLogFileService = new FileSystemAgentLogFileService(logBaseDirectory);
        ServiceRegistry.getInstance().registerService(AgentLogFileService.class, agentLogFileService);
    }
    
    /**
     * Only delegates. start() and getOrInitBrokerId call it to save the current properties.
     */
    @Override
    public void storeProps() {
        super.storeProps();
    }

    /**
     * Both runners are reached through their singletons. start() starts them after the agent
     * network, and shutdown() stops them before the scheduler.
     */
    private void startResourceRoleRunner() {
        ResourceSyncService.getInstance().start();
    }
    
    private void stopResourceRoleRunner() {
        ResourceSyncService.getInstance().stop();
    }

    private void startStackExecutionRunner() {
        StackExecutionService.getInstance().startService();
    }
    
    private void stopStackExecutionRunner() {
        StackExecutionService.getInstance().stopService();
    }

    /**
     * database.type is compared without regard to case. A missing property gives null, which
     * equalsIgnoreCase treats as no match, so all three checks are false and neither a custom
     * dialect nor the Derby helper is used.
     */
    private boolean usingDerby() {
        return "derby".equalsIgnoreCase(
            getProps().getProperty("database.type"));
    }

    private boolean usingDB2() {
        return "db2".equalsIgnoreCase(
            getProps().getProperty("database.type"));
    }

    private boolean usingSQLServer() {
        return "sqlserver".equalsIgnoreCase(
            getProps().getProperty("database.type"));
    }
    
    /**
     * Sets only the configuration property, not the JVM system property as setConfigProperty does.
     * startPersistence calls it before Hibernate is configured from those properties.
     */
    private void useCustomDB2Dialect() {
        getProps().setProperty(
            "hibernate.dialect", "com.torrotix.ds.persistence.database.DB2UDDialect");
    }

    private void useCustomSQLServerDialect() {
        getProps().setProperty(
            "hibernate.dialect", "com.torrotix.ds.persistence.database.SQLServerUDDialect");
    }

    private void startPersistence() throws Exception {

        // Use UUID-ish style keys instead of the Hibernate "table" keys; seeded ones under
        // replication, so that each server makes the same keys for a replicated request.
        IDGenerator.setInstance(Boolean.parseBoolean(getProps().getProperty("replication.enable", "false"))
            ? new IDGeneratorSeededCrypto() : new IDGeneratorScalableRandom());

        final SortedProperties props = getProps();
        
        // When isMultiServer is true, the second-level cache is turned off in both the
        // configuration and the JVM system properties before Hibernate is built.
        if (isMultiServer()) {
            setConfigProperty("hibernate.cache.use_second_level_cache", "false");
        }

        if (usingDerby()) {
            // derbyHelper exists only for Derby, and shutdown() checks usingDerby before calling
            // it. A startup failure is logged and rethrown, so start() aborts.
            derbyHelper = new DerbyHelper(props);
            try {
                derbyHelper.startup();
            }
            catch (Exception e) {
                log.error(e);
                throw new RuntimeException("Initial Derby startup", e);
            }
        }

        if (usingDB2()) {
            useCustomDB2Dialect();
        }

        if (usingSQLServer()) {
            useCustomSQLServerDialect();
        }

        setTransactionIsolationLevel();
        // The cache flag, dialect and isolation level are all written before this call reads the
        // properties. The session factory built here also backs the separate TxManager instances
        // in startHALockManager and startWorkflowEngine. The one UDTxManager is shared through
        // UDTxManagerLookup and the session lookups given to the web, property and security
        // layers.
        hibernateUtil2 = PersistenceConfig.configureFromProperties(getProps());
        UDTxManager txman = new UDTxManager(hibernateUtil2.getSessionFactory());
        UDTxManagerLookup.init(txman);
        WebConfiguration.getInstance().setSessionLookup(new UDSessionLookup(txman));
        // set the local persistence manager
        PropertyConfiguration.getInstance().setSessionLookup(new UDSessionLookup(txman));
        // set a Hibernate session lookup on the standard property factories
        PropertyConfiguration.configureStandardFactories();

        // Security subsystem.
        HibernateSecurityConfig.getInstance().setSessionLookup(new UDSessionLookup(txman));
        HibernateSecurityConfig.getInstance().setTxManager(txman);
        // create the Hibernate transaction lifecycle interceptor
        transactionLifecycleInterceptor = new TransactionLifecycleInterceptor();
    }
    
    /**
     * Registers the file repository under the name "repository", then fetches its file store and
     * repository factory by that same name, so all three calls must use one name. A
     * FileDeletionReferenceListener holding the file store is added to the factory's reference
     * listeners. The local version artifact service is published through ServiceRegistry.
     */
    private void startVFS() throws Exception  {
        log.info("Starting Versioned File Storage...");
        StagingDirectoryFactory stagingFactory = new NonCopyingStagingDirectoryFactory();
        VFSHelper helper = VFSHelper.getInstance();
        helper.registerVFSRepository(VFS_REPOSITORY_FILE, "repository", stagingFactory, false);
        FileStore fileStore = helper.getFileStore("repository");
        
        RepositoryFactory repositoryFactory = helper.getRepositoryFactory("repository");
        repositoryFactory.addReferenceListener(new FileDeletionReferenceListener(fileStore));
        
        ServiceRegistry.getInstance().registerService(VersionArtifactService.class, new LocalVersionArtifactService());
        
        log.info("  done");
    }

    /**
     * From here on, property sheets are resolved through UDPropSheetLookup. start() calls this
     * before SeedData.writeSecurity, which is given the properties.
     */
    private void startProperties() {
        // Init property configuration.
        PropertyConfiguration.getInstance().setPropSheetLookup(new UDPropSheetLookup());
    }

    /**
     * Schedules the next run of five recurring events in one forced transaction. A
     * RuntimeException from any of them is logged and not rethrown, so start() goes on; in that
     * case commit is skipped and forceEnd closes the transaction. The listeners for these events
     * were registered on the asynchronous event service in startEventService.
     */
    private void scheduleCleanup() {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            CleanupScheduledEvent.scheduleNextEvent();
            HistoryCleanupScheduledEvent.scheduleNextEvent();
            CleanupAuditLogsScheduledEvent.scheduleNextEvent();
            CleanupRestCallLogScheduledEvent.scheduleNextEvent();
            WaterMarkCollectionScheduledEvent.scheduleNextEvent();
            txman.commit();
        }
        catch (RuntimeException e) {
            log.error("Failed Scheduling Cleanup", e);
        }
        finally {
            txman.forceEnd();
        }
    }
    
    /**
     * Stores a usage sample of the agents (milliseconds: first after the delay property, then
     * each interval property after the last run ended), from which the daily watermark is taken.
     */
    private void scheduleAgentUsageCollector() {
        // The defaults are 60000 ms and 300000 ms: the first sample about one minute after this
        // call, then five minutes after each run ends. A run taking 2 s that starts at 60 s puts
        // the next start at 362 s. A value that is not a number throws NumberFormatException and
        // aborts start().
        long delay = Long.parseLong(getProps().getProperty(AgentUsageCollector.AGENT_USAGE_DELAY, "60000"));
        long interval = Long.parseLong(getProps().getProperty(AgentUsageCollector.AGENT_USAGE_INTERVAL, "300000"));
        // Relies on startScheduler having registered the service; start() calls that much earlier.
        SchedulerService scheduler = ServiceRegistry.getInstance()
            .getInstance(SchedulerService.class);
        scheduler.scheduleWithFixedDelay(new AgentUsageCollector(), delay, interval, TimeUnit.MILLISECONDS);
    }

    /**
     * Uses the same forced-transaction pattern as scheduleCleanup for the single record-cleanup
     * event, which SourceConfigExecutionRecordCleanupEventListener handles. A failure is logged
     * and start() continues.
     */
    private void scheduleSourceConfigExecutionRecordCleanup() {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            SourceConfigExecutionRecordCleanupScheduledEvent.scheduleNextEvent();
            txman.commit();
        }
        catch (RuntimeException e) {
            log.error("Failed Scheduling Version Import Record Cleanup", e);
        }
        finally {
            txman.forceEnd();
        }
    }
    
    /**
     * The helper registry is filled and handed to PropertyConfiguration before the Repository is
     * built from it. The one Repository, tied to the transaction manager from UDTxManagerLookup,
     * is then shared by VCUtil and PropertyConfiguration. The read, dirty and write interceptors
     * go into the global InterceptorRegistry. start() calls this before
     * SeedData.writeTablesAndRows and before the seed check reads VCUtil's current commit.
     */
    private void startVC() {
        log.info("Starting Versioned Configuration...");
        VCHelperRegistry registry = new VCHelperRegistry();
        registry.registerHelper(new ActivityGraphVCHelper());
        registry.registerHelper(new ApplicationProcessVCHelper());
        registry.registerHelper(new PatternApplicationProcessVCHelper());
        registry.registerHelper(new ApprovalProcessVCHelper());
        registry.registerHelper(new PromotedComponentProcessVCHelper());
        registry.registerHelper(new DraftComponentProcessVCHelper());
        registry.registerHelper(new ComponentTemplateVCHelper());
        registry.registerHelper(new ApplicationTemplateVCHelper());
        registry.registerHelper(new EnvironmentTemplateVCHelper());
        registry.registerHelper(new ConfigTemplateVCHelper());
        registry.registerHelper(new ReportVCHelper());
        registry.registerHelper(new PostProcessingScriptVCHelper());
        registry.registerHelper(new SecuredPersistentProcessVCHelper());
        registry.registerHelper(new SshAgentInstallPropertiesVCHelper());
        registry.registerHelper(new WinRSAgentInstallPropertiesVCHelper());
        
        PropertyConfiguration.configureVCHelperRegistry(registry);
        
        Repository repository = new Repository(UDTxManagerLookup.get(),
            registry,
            new UDVCConfiguration());
        VCUtil.getInstance().setRepository(repository);
        PropertyConfiguration.getInstance().setRepository(repository);

        InterceptorRegistry.getInstance()
            .registerReadInterceptor(new SecurityReadInterceptor());
        InterceptorRegistry.getInstance()
            .registerDirtyInterceptor(new SecurityDirtyInterceptor());
        InterceptorRegistry.getInstance()
            .registerDirtyInterceptor(new ParentChildDirtyInterceptor());
        InterceptorRegistry.getInstance()
            .registerDirtyInterceptor(new ComponentVersionIntegrityInterceptor());
        InterceptorRegistry.getInstance()
            .registerWriteInterceptor(new TemplateWriteInterceptor());

        log.info("  done");
    }
    
    /**
     * The thread count comes from scheduler.threads, default 1; a value that is not a number
     * aborts startup. The service is registered so scheduleAgentUsageCollector and stopScheduler
     * can find it.
     */
    private void startScheduler() {
        int schedulerThreads = Integer.parseInt(
            getProps().getProperty("scheduler.threads", "1"));

        SchedulerService scheduler = new SchedulerService(schedulerThreads);
        ServiceRegistry.getInstance().registerService(SchedulerService.class, scheduler);
    }
    
    private void stopScheduler() {
        SchedulerService scheduler =
            ServiceRegistry.getInstance().getInstance(SchedulerService.class);

        // Null when shutdown follows a start that failed before startScheduler ran.
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }
    
    private void stopHALockManager() throws Exception {
        HALockManager lm = UDHALockManagerLookup.get();
        // Null when startHALockManager never ran or failed before publishing the manager.
        if (lm != null) {
            lm.stop();
        }
    }
    
    /**
     * The field is cleared before stop is called, so a second call does nothing and the field is
     * null even if stop throws.
     */
    private void stopReplicatedCodestation() {

        CodestationService cs = codestationService;
        codestationService = null;
        if (cs != null) {
            cs.stop();
        }
    }

    /**
     * The period comes from SystemConfiguration, which start() initializes earlier. The service is
     * kept in a field so shutdown() can stop it.
     */
    private void startRepoIntegration() throws Exception {
        integrationService = new RepoIntegrationService(getSystemConfiguration().getRepoAutoIntegrationPeriod());
        integrationService.start();
    }
    
    /**
     * The workflow store gets a plain TxManager on the same Hibernate session factory, not the
     * shared UDTxManager. The thread count is the larger of 10 and twice the processor count: 4
     * processors give max(10, 8) = 10 threads, and 16 processors give 32. Trace analyzers are
     * keyed by activity class name. The runtime is both registered in ServiceRegistry and kept for
     * shutdown().
     */
    private void startWorkflowEngine() throws Exception {
        GraphActivityPropertyResolverLookup.init(new GraphActivityPropertyResolverImpl());
        
        TxManager txman = new TxManager(hibernateUtil2.getSessionFactory());
        WorkflowRuntimeStoreHibernate workflowStore = new WorkflowRuntimeStoreHibernate(txman);
        VersionedActivityGraphRepo graphStore = new VersionedActivityGraphRepo();
        
        int threadCount = Math.max(10, 2*Runtime.getRuntime().availableProcessors());
        workflowRuntime = new WorkflowRuntime(workflowStore, graphStore, threadCount);
        ServiceRegistry.getInstance().registerService(WorkflowRuntime.class, workflowRuntime);

        TraceAnalyzerRegistry registry = TraceAnalyzerRegistry.getInstance();
        registry.registerTraceAnalyzer(RunComponentProcessActivity.class.getName(), RunComponentProcessTraceAnalyzer.class);
        registry.registerTraceAnalyzer(PluginCommandActivity.class.getName(), PluginCommandTraceAnalyzer.class);
        registry.registerTraceAnalyzer(ComponentEnvironmentIteratorActivity.class.getName(), ComponentEnvironmentIteratorTraceAnalyzer.class);
        registry.registerTraceAnalyzer(RunProcessActivity.class.getName(), RunProcessTraceAnalyzer.class);
        
        // schedule next pass at servicing newly available lock requests
        LockManager.getInstance().servicePendingLockRequests();
        
        log.info("Workflow Engine Started");
    }
    
    /**
     * A fresh random owner ID is made on every start, so this run never takes over an owner ID
     * used by an earlier run of the process. The manager is started before it is published through
     * UDHALockManagerLookup, which stopHALockManager reads.
     */
    private void startHALockManager() throws Exception {
        log.info("Starting HA Lock Manager...");
        UUID owner = UUID.randomUUID();
        // plain JDBC work on the lock manager's own thread: no versioned-configuration session
        TxManager txman = new TxManager(hibernateUtil2.getSessionFactory());
        HALockManagerImpl impl = new HALockManagerImpl(owner, txman);
        impl.start();
        UDHALockManagerLookup.init(impl);
    }
    
    /**
     * Staged automation plugins are zip files in the "stage" folder beside the plugin folder. They
     * go through two passes: every plugin is loaded first, and then each one's configuration files
     * are imported. Each file gets its own forced transaction, so a failing plugin is logged and
     * skipped without undoing the others. Source-config plugins get a single load pass from their
     * own stage folder. Nothing happens for a stage folder that does not exist.
     */
    private void startPlugins() throws Exception {
        File pluginStageDir = new File(Plugin.getPluginDir().getParentFile(), "stage");
        if (pluginStageDir.exists()) {
            // Attempt to load each staged plugin
            File[] plugins = pluginStageDir.listFiles(new FileExtensionFilter("zip"));
            if (plugins.length>0) {
                log.info("Loading "+plugins.length+" staged plugin"+(plugins.length==1?"":"s")+"...");
            }
            
            TxManager txman = UDTxManagerLookup.get();
            for (File stagePluginFile : plugins) {
                txman.forceBegin();
                try {
                    log.info("Loading "+stagePluginFile.getName()+"...");
                    AutomationPluginLoader loader = new AutomationPluginLoader(stagePluginFile);
                    loader.loadPlugin();
                    txman.commit();
                }
                catch (Exception e) {
                    log.error("Error loading plugin "+stagePluginFile.getAbsolutePath(), e);
                }
                finally {
                    txman.forceEnd();
                }
            }
            
            // Import configuration files for each staged plugin once all
            // plugins have been loaded
            plugins = pluginStageDir.listFiles(new FileExtensionFilter("zip"));
            for (File stagePluginFile : plugins) {
                txman.forceBegin();
                try {
                    AutomationPluginLoader loader = new AutomationPluginLoader(stagePluginFile);
                    loader.importConfigurationFiles();
                    txman.commit();
                }
                catch (Exception e) {
                    log.error("Error importing configuration from plugin "+stagePluginFile.getAbsolutePath(), e);
                }
                finally {
                    txman.forceEnd();
                }
            }
        }
        
        File sourcePluginStageDir = new File(SourceConfigPlugin.getSourceConfigStageDir().getAbsolutePath());
        if (sourcePluginStageDir.exists()) {
            // Attempt to load each staged plugin
            File[] plugins = sourcePluginStageDir.listFiles(new FileExtensionFilter("zip"));
            if (plugins.length>0) {
                log.info("Loading "+plugins.length+" staged source plugin"+(plugins.length==1?"":"s")+"...");
            }
            
            TxManager txman = UDTxManagerLookup.get();
            for (File stagePluginFile : plugins) {
                txman.forceBegin();
                try {
                    log.info("Loading "+stagePluginFile.getName()+"...");
                    SourceConfigPluginLoader loader = new SourceConfigPluginLoader(stagePluginFile);
                    loader.loadPlugin();
                    txman.commit();
                }
                catch (Exception e) {
                    log.error("Error loading plugin "+stagePluginFile.getAbsolutePath(), e);
                }
                finally {
                    txman.forceEnd();
                }
            }
        }
    }
    
    /**
     * Publishes the deploy inventory factory in ServiceRegistry under the InventoryFactory type.
     */
    private void startInventory() {
        ServiceRegistry.getInstance().registerService(InventoryFactory.class, 
            DeployInventoryFactory.getInstance());
    }
    
    /**
     * Builds two local event services. The synchronous one carries property-definition events and
     * is also PropertyConfiguration's sender; the cast requires SynchronousEventService to
     * implement EventSender. The asynchronous one, kept in a field for startEmail, carries the
     * calendar, report, cleanup and watermark events scheduled elsewhere in start(). Both are
     * registered with DeployServerEventManager, whose shutdownServices is called in shutdown().
     * The calendar scheduler starts last and is kept for shutdown() and getCalendarService.
     */
    private void startEventService() throws Exception {

        log.info("Configuring Event Service...");
        // synchronous event service
        EventService syncEventService = new SynchronousEventService();
        DeployServerEventManager.getInstance().registerService(syncEventService);
        syncEventService.registerEventListener(new UDPropDefDefaultValueListener());
        syncEventService.registerEventListener(new UDPropDefDeletedListener());
        PropertyConfiguration.getInstance().setEventSender((EventSender) syncEventService);
        
        // asynchronous event service
        asyncEventService = new AsynchronousEventService();
        DeployServerEventManager.getInstance().registerService(asyncEventService);
        asyncEventService.registerEventListener(new DeployCalendarEventListener());
        asyncEventService.registerEventListener(new CleanupEventListener());
        asyncEventService.registerEventListener(
            new SourceConfigExecutionRecordCleanupEventListener());
        asyncEventService.registerEventListener(new ReportEventListener());
        asyncEventService.registerEventListener(new HistoryCleanupEventListener());
        asyncEventService.registerEventListener(new CleanupAuditLogsEventListener());
        asyncEventService.registerEventListener(new CleanupRestCallLogEventListener());
        asyncEventService.registerEventListener(new WaterMarkEventListener());

        log.info("  done");
        
        log.info("Starting calendar event scheduler...");
        eventScheduler = new CalendarEntryNotificationService(new EventSendingNotifierFactory());
        eventScheduler.start();
        log.info("  done");
    }
    
    /**
     * A NotificationException while loading templates from the configured storage folder is only
     * logged, so the server starts without them. startEmail is still called, and its own
     * NotificationException is passed to the caller.
     */
    private void startNotificationService() 
        throws JDOMException, IOException, NotificationException {
        log.info("Configuring Notifications...");
        
        String notificationTemplateDir = getSystemConfiguration().getNotificationStorageDir();
        
        try {
            getNotificationConfig().configure(notificationTemplateDir);
        }
        catch (NotificationException e) {
            log.error("Failed to start notification service", e);
        }
        
        log.info("  done");
        
        startEmail();
    }
    
    /**
     * Stops the spooler, disables notifications and re-reads the email service. With no email
     * service, the full notification setup runs again and ends with startEmail logging that mail
     * is not configured. Otherwise only startEmail runs.
     */
    public void restartEmailService() 
        throws JDOMException, IOException, NotificationException {
        stopEmail();
        getNotificationConfig().initEmailService();
        
        if (getNotificationConfig().getEmailService() == null) {
            startNotificationService();
        }
        else {
            startEmail();
        }
    }
    
    /**
     * The class reads both configuration singletons through these two protected methods, so a
     * subclass can supply others.
     */
    protected SystemConfiguration getSystemConfiguration() {
        return SystemConfiguration.getInstance();
    }
    
    protected NotificationConfig getNotificationConfig() {
        return NotificationConfig.getInstance();
    }
    
    /**
     * Spooled and failed mail use two folders under the deploy mail storage folder. When an email
     * service exists, the collector is started and NotificationService is initialized on the
     * asynchronous event service from startEventService, which must already have run; seven
     * notification listeners are then registered. Without an email service only a warning is
     * logged, and NotificationService is not initialized here.
     */
    private void startEmail() throws NotificationException {
        log.info("Configuring email spooler...");
        
        File storageDir = new File(getSystemConfiguration().getDeployMailStorage());
        EmailService emailService = getNotificationConfig().getEmailService();
        File spooledEmailDir = new File(storageDir, "spooled-email");
        File spooledEmailFailedDir = new File(storageDir, "spooled-email-failed");
        
        // lock used by the email spooler
        EmailLock emailLock = new UDEmailLocking();
        
        if (emailService != null) {
            spoolManager = new EmailSpoolManager(emailService, 
                                                 spooledEmailDir,
                                                 spooledEmailFailedDir,
                                                 5,
                                                 emailLock);
        
            log.debug("    spooled email storage located in " + spooledEmailDir);
            log.debug("    spooled email failed storage located in " + spooledEmailFailedDir);
        
            spoolManager.startCollector();
            
            // initialize notification service
            NotificationService notificationService = NotificationService.initialize(asyncEventService, 
                                                                                    spoolManager);
            // register notification listeners
            notificationService.registerEventListener(
                    new ApplicationProcessNotificationEventListener());
            notificationService.registerEventListener(
                    new ApplicationProcessRequestStartNotificationEventListener());
            notificationService.registerEventListener(
                    new ApprovalCompletedEventListener());
            notificationService.registerEventListener(
                    new ChildWorkflowNotificationEventListener());
            notificationService.registerEventListener(
                    new TaskCreatedEventListener());
            notificationService.registerEventListener(
                    new GenericProcessRequestStartNotificationEventListener());
            notificationService.registerEventListener(
                    new GenericProcessNotificationEventListener());
        }
        else {
            log.warn("Mail server not configured, spooled emailing not started");
        }
        
        log.info("  done");
    }
    
    /**
     * The collector is shut down only if a spool manager was created. NotificationService is
     * switched to its disabled form in every case, until startEmail initializes it again.
     */
    private void stopEmail() {
        if (spoolManager != null) {
            log.info("Stopping email spooler...");
            try {
                spoolManager.shutdownCollector();
                log.info("    email spooler stopped");
            } 
            catch (Exception e) {
                log.error("Stopping email spooler", e);
            }
            log.info("    done");
        }
        
        NotificationService.initializeDisabled();
    }
    
    /**
     * Builds the agent messaging stack in order of need: agent task batcher, socket and broker
     * strategies, the JMS connector and event service, the topology tracker and agent manager, the
     * SA container, the web-socket agent system and finally the relay connectors. The broker ID
     * and endpoint ID read or created here name the server on these channels.
     */
    private void startNetworkSystem() throws Exception {
        
        // Read from the JVM system properties, not from the configuration set that isMultiServer
        // checks.
        Boolean multiServer = Boolean.getBoolean(MULTI_SERVER);
        
        log.info(String.format("Configuring Agent Network System for %s setup...",
            multiServer ? "multi-server" : "single-server"));
        
        // Start the agent task batcher.
        AgentTaskBatcher.getInstance().start();
        
        final Properties props = getProps();
        final TxManager txman = UDTxManagerLookup.get();
        
        // mark all agents as offline
        if (!multiServer) {
            txman.forceBegin();
            try {
                AgentFactory.getInstance().markAllAgentsOffline();
                txman.commit();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
            finally {
                txman.forceEnd();
            }
        }
        
        // Get or initialize server endpoint ID.
        String endpointId = props.getProperty("server.endpointId");
        // A missing or blank endpoint ID is replaced by a fixed default and written into the
        // properties, so storeProps in start() saves it.
        if (endpointId == null || endpointId.trim().equals("")) {
            endpointId = "00000000000000000000";
            props.setProperty("server.endpointId", endpointId);
        }
        
        // Initialize broker ID.
        String brokerId = getOrInitBrokerId();
        
        // Server ID.
        ServerId serverId = new ServerId("server-" + brokerId);
        
        // Configure the socket factory strategy.
        final String keystorePath = props.getProperty("server.keystore");
        // The keystore password is handed to the socket factory strategy still encrypted. The
        // web-socket system below is given the decrypted value instead.
        final String keystorePasswordCrypt = props.getProperty("server.keystore.password");
        final boolean isMutualAuth = 
            Boolean.valueOf(props.getProperty("server.jms.mutualAuth")); 
        SocketFactoryStrategy socketFactoryStrategy = new
            SocketFactoryStrategySecure(keystorePath, keystorePasswordCrypt, isMutualAuth);
        
        // Configure the broker strategy.
        String brokerConfigUrl = props.getProperty("server.brokerConfigUrl", "xbean:activemq.xml");
        BrokerStrategyEmbedded brokerStrategy = new BrokerStrategyEmbedded(socketFactoryStrategy,
            brokerConfigUrl);
        
        // Configure JMS connection strategy.
        final String brokerUrl = getBrokerUrl(); 
        connector = new ConnectionStrategyJmsActiveMQ(socketFactoryStrategy,
            brokerStrategy, brokerUrl, serverId.toString());
        // Started before the JMS event service and the topology tracker, which both use its
        // connection.
        connector.start();
        
        // JMS event consumer queue
        EventService jmsEventService = new ConnectionStrategyJMSTopicEventService(connector, serverId.toString(), jmsEventDestinationName);
        jmsEventService.start();
        DeployServerEventManager.getInstance().registerJMSService(jmsEventService);
        
        // Access the embedded broker service.
        ServiceRegistry.getInstance().registerService(BrokerService.class, 
            brokerStrategy.getBrokerService());
        
        // Agent Topology Tracker
        AgentTopologyTrackerForServer tracker = new AgentTopologyTrackerForServer(txman, serverId);
        AgentDetectionStrategy detector = new AgentTopologyTrackerAgentDetectionStrategy(tracker);
        // clear the topology tree
        tracker.removeRecords();
        tracker.addListener(detector);
        
        // Create the AgentManager
        agentManager = new UDAgentManager(detector);
        agentManager.start();
        ServiceRegistry.getInstance().registerService(agentManager);
        // agents that connect from now on find the manager
        tracker.registerWithJMS(((ConnectionStrategyJmsActiveMQ) connector).getConnection());
        // The secret-key store lookup is initialized before startSaContainer builds the container.
        UDSecretKeyStoreLookup.init(new UDSecretKeyStore(new UDSecretKeyPersister(), new SecureRandom()));
        startSaContainer(endpointId);
        
        // Agent web-socket system; the server's certificate is made in its key store on the first start
        final File wssKeystore = new File(props.getProperty(SERVER_KEYSTORE));
        // The server keystore is used for both key and trust sides, and the one decrypted password
        // fills every password argument. A missing server.wss.port makes Integer.parseInt fail and
        // aborts start(). The host defaults to "localhost", and the agentcomm ServerId is built
        // from the same "server-" string as the JMS one.
        final String wssKeystorePassword = CryptStringUtil.decrypt(props.getProperty(SERVER_KEYSTORE_PASSWORD));
        agentCommunicationSystem = new AgentCommunicationSystemFactory().create(
            Integer.parseInt(props.getProperty("server.wss.port")), props.getProperty(SERVER_HOST, "localhost"),
            new com.torrotix.air.devilfish.agentcomm.ServerId(serverId.toString()),
            wssKeystore, wssKeystorePassword, wssKeystorePassword, wssKeystore, wssKeystorePassword,
            wssKeystorePassword, new KnownServerSet(), true, false);
        agentCommunicationSystem.start();
        agentCommunicationSystem.connectToKnownServerServers();
        
        // Connect to all active relays
        startNetworkRelayConnectors();
        
        log.info(" done");
    }

    /**
     * Wires the message container. The JMS transport and legacy topic listener share the connector
     * and endpoint ID, and the dialogue store is registered in ServiceRegistry. Inbound and
     * outbound messages are held only in memory. The sender, app registry and receiver share the
     * one dialogue store. The topic listener and resender are passed as startables to the
     * container. The ack-timeout thread is started last and not kept in a field.
     */
    private void startSaContainer(String endpointId) throws Exception  {
        // Server-JMS-transport
        SaTransport transport = new JmsServerQueueSaTransport(connector,
                                                              receiveQueueName,
                                                              sendTopicName,
                                                              endpointId);

        JmsLegacyServerTopicListener topicListener = new JmsLegacyServerTopicListener(connector,
                                           receiveTopicName_LEGACY,
                                           endpointId);
        UDHAExecReqResender execReqResender = new UDHAExecReqResender();

        // dialogue persistence
        File dialogueStoreDir = new File(ServerLayoutService.getInstance().getHaDir(), "var/sa/dialogue");
        boolean retryOnStart = true;
        final SaDialogueStore dialogueStore;
        // In multi-server mode the file store under the HA folder's var/sa/dialogue is used
        // directly. Otherwise a caching wrapper sits in front of the same file store.
        if (isMultiServer()) {
            dialogueStore = new FileSaDialogueStore(dialogueStoreDir);
        }
        else {
            dialogueStore = new CachingSaDialogueStore(new FileSaDialogueStore(dialogueStoreDir));
        }
        ServiceRegistry.getInstance().registerService(SaDialogueStore.class, dialogueStore);
        // inbound and outbound message stores
        final SaMessageStore inboundStore = new MemorySaMessageStore();
        final SaMessageStore outboundStore = new MemorySaMessageStore();
        // sender
        final SaMessageSender messageSender = new DefaultSaMessageSender(outboundStore,
                                                                         transport,
                                                                         retryOnStart);
        // app registry
        final SaAppRegistry sappRegistry = new DefaultSaAppRegistry(dialogueStore,
                                                                   messageSender);
        // receiver
        final SaMessageReceiver messageReceiver = new DefaultSaMessageReceiver(sappRegistry,
                                                                               dialogueStore,
                                                                               messageSender,
                                                                               inboundStore,
                                                                               retryOnStart);

        container = new SaContainer(sappRegistry,
                                    dialogueStore,
                                    messageReceiver,
                                    messageSender,
                                    transport,
                                    new SaStartable[] { topicListener, execReqResender });

        // agent control apps
        AgentControlClient agentControlClient = new AgentControlClient();
        container.getAppRegistry().addApp(agentControlClient);
        ServiceRegistry.getInstance().registerService(AgentControlClient.class, agentControlClient);

        // Plugin Client apps
        PluginRuntimeClient pluginRuntimeClient = new PluginRuntimeClient();
        // The plugin runtime client and the container share one resender instance.
        pluginRuntimeClient.setExecReqResender(execReqResender);
        container.getAppRegistry().addApp(pluginRuntimeClient);
        ServiceRegistry.getInstance().registerService(PluginRuntimeClient.class, pluginRuntimeClient);

        // let the topic listener know about receiver
        topicListener.setSaMessageReceiver(messageReceiver);
        
        // start the container after all of the apps have been created on it
        container.start();
        
        //start Plugin ack timeout thread: 
        Thread thread = new Thread(new PluginAckTimeoutRunnable(dialogueStore), "PluginAckTimeoutRunnable");
        thread.setDaemon(true);
        thread.start();
    }
    
    /**
     * Reads all relays in one forced transaction. For each active one it starts a daemon thread,
     * named after the relay, that activates its connector, so a slow or failing relay neither
     * blocks nor aborts start(). Errors are logged per relay. The threads run outside this
     * transaction and may still be working after it commits.
     */
    private void startNetworkRelayConnectors() throws Exception {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            final ActiveMQNetworkConnectorManager connectorManager =
                ServiceRegistry.getInstance().getInstance(ActiveMQNetworkConnectorManager.class);
            
            log.debug("Found ActiveMQNetworkConnectorManager: " + connectorManager);
            
            for (final NetworkRelay networkRelay : 
                NetworkRelayFactory.getInstance().getAllNetworkRelays()) {

                if (networkRelay.isActive()) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                connectorManager.activateNetworkConnector(networkRelay);
                            }
                            catch (Exception e) {
                                log.error("Error initializing network connector to agent relay: "
                                    + networkRelay.getName(), e);
                            }
                        }
                    };
                    Thread thread = new Thread(runnable, "Start Relay Connector: " + networkRelay.getName());
                    thread.setDaemon(true);
                    thread.start();
                }
            }
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
    }
    
    /**
     * Deactivates connectors one after another on the calling thread. A failure for one relay is
     * logged and the rest are still tried. Nothing is done when no connector manager is
     * registered.
     */
    private void stopNetworkRelayConnectors() throws Exception {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            final ActiveMQNetworkConnectorManager connectorManager =
                ServiceRegistry.getInstance().getInstance(ActiveMQNetworkConnectorManager.class);
            
            if (connectorManager != null) {
                for (final NetworkRelay networkRelay : 
                        NetworkRelayFactory.getInstance().getAllNetworkRelays()) {
                    
                    if (networkRelay.isActive()) {
                        try {
                            connectorManager.deactivateNetworkConnector(networkRelay);
                        }
                        catch (Exception e) {
                            log.error("Error initializing network connector to agent relay: "
                                + networkRelay.getName(), e);
                        }
                    }
                }
            }
            txman.commit();
        }
        finally {
            txman.forceEnd();
        }
    }
    
    /**
     * JAAS gets the login configuration, and API tokens go through a local access manager; the
     * token cleanup service is started and kept for shutdown(). SecurityConfiguration then
     * receives the user lookup, password policy, audit factory and fixed IDs. The ID given all
     * permissions, the system role ID and the system team ID are also in the non-deletable list,
     * with one further ID.
     */
    private void startSecuritySystem() throws Exception {
        log.info("Configuring Security System...");

        // JAAS authentication realms
        Configuration.setConfiguration(new LoginConfiguration());
        log.info("Configured authentication realms in JAAS.");

        // standard security persistence implementations
        HibernateSecurityConfig.getInstance().configureStandardFactories();

        //Token
        AccessManagerFactory.setAccessManager(new LocalAccessManager("APIAuthentication"));
        deleteExpiredAuthTokensService = new AuthTokenCleanupService();
        deleteExpiredAuthTokensService.start();

        // Init security configuration
        SecurityConfiguration.getInstance().setUserLookup(new UserLookup());
        SecurityConfiguration.getInstance().setSecurityAdminActionName("Manage Security");
        SecurityConfiguration.getInstance().setTeamAdminActionName("Add Team Members");
        SecurityConfiguration.getInstance().addUserIdWithAllPermissions("20000000000000000000000001000000");
        SecurityConfiguration.getInstance().setSecurityPolicy(new UDPasswordPolicy());
        SecurityConfiguration.getInstance().setSystemRoleId("20000000000000000000000000010001");
        SecurityConfiguration.getInstance().setSystemTeamId(SYSTEM_TEAM_ID);
        SecurityConfiguration.getInstance().addNonDeletableId("20000000000000000000000001000000");
        SecurityConfiguration.getInstance().addNonDeletableId("20000000000000000000000000010001");
        SecurityConfiguration.getInstance().addNonDeletableId(SYSTEM_TEAM_ID);
        SecurityConfiguration.getInstance().addNonDeletableId("20000000000000000000000111000000");

        // Setup auditing.
        SecurityConfiguration.getInstance().setAuditFactory(AuditFactory.getInstance());

        log.info(" done");
    }

    /**
     * Copies the supported locales into a list, loads the server bundle, then sets the default
     * locale from SystemConfiguration, which start() initializes just before.
     */
    private void startTranslation() {
        List<Locale> supportedLocales = new ArrayList<Locale>();
        for (Locale locale : ServerConstants.SUPPORTED_LOCALES) {
            supportedLocales.add(locale);
        }

        TranslateUtil.init(supportedLocales);
        TranslateUtil.getInstance().loadBundle(
            "com.torrotix.ds.i18n.ServerBundle");
        TranslateUtil.setDefaultLocale(getSystemConfiguration().getDefaultLocale());
    }
    
    /**
     * Null until startEventService has run.
     */
    public CalendarEntryNotificationService getCalendarService() {
        return eventScheduler;
    }

    /**
     * On first start, creates the JCEKS keystore at encryption.keystore, holding a new key under
     * the configured alias. It then checks that the alias holds a secret key, loads every secret
     * key in the store into a map, and registers an AES/CBC algorithm over that map as the
     * default. When encryption.keystore.password is unset, the server keystore password is used.
     * Either value goes through CryptStringUtil.decrypt before use.
     */
    protected void initializeEncryptionKey() throws GeneralSecurityException, IOException {
        String keyAlias = getProps().getProperty("encryption.keystore.alias");
        String encKeyPass = getProps().getProperty("encryption.keystore.password");
        if (encKeyPass == null) { 
            log.warn("Property encryption.keystore.password not set."
                + " Using value from property server.keystore.password");
            encKeyPass = getProps().getProperty("server.keystore.password");
        }
        if (!new File((String)getProps().get("encryption.keystore")).exists()) {
            createSecretKeyStore((String)getProps().get("encryption.keystore"),
                keyAlias, CryptStringUtil.decrypt(encKeyPass));
        }
        assertSecretKeyExists((String)getProps().get("encryption.keystore"), 
            keyAlias,
            CryptStringUtil.decrypt(encKeyPass));
        
        Map<String, SecretKey> keys = retrieveAliasToSecretKeyMap(
            (String)getProps().get("encryption.keystore"), 
            CryptStringUtil.decrypt(encKeyPass));
        // initialize the crypt string algorithm
        CryptStringAlgorithm aesAlg = new Crypt1Alg(keyAlias, "AES/CBC/PKCS5Padding", keys); 
        CryptStringUtil.registerCryptStringAlgorithm(aesAlg);
        // JCEKS reports its aliases in lower case, so the configured alias is lower-cased with
        // Locale.US for the map lookup. For example, "MyKey" is found as "mykey". The Base64 text
        // of that key's bytes becomes the PBE password.
        CryptStringUtil.getDefaultInstance().setDefaultCryptAlg(aesAlg);
        // password-based encryption (the install date) uses the same installation key
        CryptStringUtil.getDefaultInstance().setPBEPassword(
            DatatypeConverter.printBase64Binary(keys.get(keyAlias.toLowerCase(Locale.US)).getEncoded()).toCharArray());
    }
    
    /**
     * Creates the installation's keystore with a new AES key under the alias (first start).
     */
    private void createSecretKeyStore(String keyStorePath, String alias, String keyStorePassword)
        throws GeneralSecurityException, IOException {
        log.info("Creating the encryption keystore " + keyStorePath);
        // JCEKS is used because it can hold secret-key entries, which the JKS type cannot.
        KeyStore keyStore = KeyStore.getInstance("JCEKS");
        keyStore.load(null, null);
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        // The entry is protected with the store password. assertSecretKeyExists and
        // retrieveAliasToSecretKeyMap read entries with that same password.
        keyStore.setEntry(alias, new KeyStore.SecretKeyEntry(generator.generateKey()),
            new KeyStore.PasswordProtection(keyStorePassword.toCharArray()));
        File file = new File(keyStorePath);
        // Missing parent folders are created first. The stream is closed in finally even when
        // store throws.
        if (file.getAbsoluteFile().getParentFile() != null) {
            file.getAbsoluteFile().getParentFile().mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            keyStore.store(out, keyStorePassword.toCharArray());
        }
        finally {
            out.close();
        }
    }
    
    /**
     * getKey returns null for an absent alias, which stops startup with a message. A key of
     * another type, such as a private key entry, gives a message naming both classes. A wrong
     * password makes load or getKey throw instead.
     */
    private void assertSecretKeyExists(String keyStorePath, String alias, String keyStorePassword) 
        throws GeneralSecurityException, IOException {
        KeyStore keyStore = loadKeyStore(keyStorePath, keyStorePassword);
        Key key = keyStore.getKey(alias, keyStorePassword.toCharArray());
        if (key == null) {
            throw new GeneralSecurityException(
                "Could not retrieve encryption key from keystore. Shutting down.");
        }
        else if (!(key instanceof SecretKey)) {
            StringBuilder builder = new StringBuilder();
            builder.append("Stored key was not of the expected type!");
            builder.append("\nExpected type: ");
            builder.append(SecretKey.class.getCanonicalName());
            builder.append("\nReturned type: ");
            builder.append(key.getClass().getCanonicalName());
            throw new GeneralSecurityException(builder.toString());
        }
    }
    
    /**
     * Every alias is read with the store password, and entries that are not secret keys are
     * skipped. An entry protected by a different password makes getKey throw, and startup fails.
     */
    private Map<String, SecretKey> retrieveAliasToSecretKeyMap(String keyStorePath, String keyStorePassword) 
        throws GeneralSecurityException, IOException {
        Map<String, SecretKey> keys = new HashMap<String, SecretKey>();
        KeyStore keyStore = loadKeyStore(keyStorePath, keyStorePassword);
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            Key key = keyStore.getKey(alias, keyStorePassword.toCharArray());
            if (key instanceof SecretKey) {
                keys.put(alias, (SecretKey) key);
            }
        }
        return keys;
    }
    
    /**
     * A missing JCEKS implementation becomes an unchecked exception. A missing file or wrong store
     * password comes out as the declared IOException.
     */
    private KeyStore loadKeyStore(String keyStoreFilePath, String keyStorePassword) 
        throws GeneralSecurityException, IOException {
        String type = "JCEKS";
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(type);
        }
        catch (KeyStoreException e) {
            throw new RuntimeException("Key store type \"" + type + "\" is not available", e);
        }
        File file = new File(keyStoreFilePath);
        InputStream in = new FileInputStream(file);
        try {
            keyStore.load(in, keyStorePassword.toCharArray());
        }
        finally {
            in.close();
        }
        return keyStore;
    }
    
    /**
     * Replication is enabled by replication.enable or replication.mock. Both modes require
     * server.external.web.url and read the peer list from ../conf/server/repl.peer.conf. Mock mode
     * deletes its journal files on every start and uses a simulated sequencer and mock peer
     * client. Real mode keeps its journals and uses ZooKeeper and HTTP peers. A random secret is
     * made per start and given to both the Replicator and ReplicatorSecret; the replicator is then
     * published through ReplicatorLookup.
     */
    private void configureReplication() throws IOException {
        log.info("Configuring Replication...");

        SortedProperties props = getProps();

        boolean useMock = Boolean.parseBoolean(props.getProperty("replication.mock", "false"));
        // startPersistence chooses the seeded ID generator only from replication.enable. With mock
        // alone, replication is configured here while IDs stay random.
        if (!Boolean.parseBoolean(props.getProperty("replication.enable", "false")) && !useMock) {
            log.info(" replication disabled");
        }
        else {
            log.info(" replication enabled");

            String zkUrl = props.getProperty("replication.zkUrl", "localhost:2181");
            String zkPath = props.getProperty("replication.zkNode", "/ucd/repl");
            int seqTrimLimit = Integer.parseInt(
                props.getProperty("replication.seqTrimLimit", "1000"));
            String urlBase = props.getProperty("server.external.web.url");
            if (urlBase == null) {
                throw new RuntimeException("External URL not defined");
            }

            File varBase = new File("../var");
            File confServerBase = new File("../conf/server");
            File peerConfPath = new File(confServerBase, "repl.peer.conf");
            List<Peer> peers = new PeerReader(peerConfPath).read();
            HttpClientWrapper client = new HttpClientWrapperImpl(true);

            ReplicationJournal replJournal;
            ApplyResultJournal applyJournal;
            Sequencer sequencer;
            PeerClient peerClient;

            if (useMock) {
                // use local files and simulated ZooKeeper transactional log services
                File replJournalPath = new File(varBase, "repl.replicated.mock");
                File applyJournalPath = new File(varBase, "repl.applied.mock");
                replJournalPath.delete();
                applyJournalPath.delete();
                replJournal = new ReplicationJournalText(replJournalPath);
                applyJournal = new ApplyResultJournalText(applyJournalPath);
                sequencer = SequencerSim.create();
                peerClient = new PeerClientMock();
                log.info(" using mocked ZooKeeper log implementation");
            }
            else {
                // use local files and actual ZooKeeper transactional log services
                File replJournalPath = new File(varBase, "repl.replicated.journal");
                File applyJournalPath = new File(varBase, "repl.applied.journal");
                replJournal = new ReplicationJournalText(replJournalPath);
                applyJournal = new ApplyResultJournalText(applyJournalPath);
                CuratorFramework zkClient = getZkClient(zkUrl);
                sequencer = new SequencerZK(zkClient, zkPath, seqTrimLimit);
                peerClient = new PeerClientHttpClient(client, peers);
                log.info(" using ZooKeeper at " + zkUrl);
            }

            Whitelist whitelist = getReplWhitelist();
            String secret = UUID.randomUUID().toString();

            ReplRequestExecutor reqExecutor = new ReplRequestExecutorHttpClient(urlBase, client);
            Replicator replicator = Replicator.create(
                replJournal, applyJournal, sequencer, reqExecutor, peerClient, whitelist, secret);

            ReplicatorSecret.set(secret);
            ReplicatorLookup.set(replicator);
        }

        log.info(" done");
    }

    /**
     * Retries use exponential backoff from a 1000 ms base sleep, at most 3 times. The listener
     * ignores every state change, and the client is returned without being started by this method.
     */
    private CuratorFramework getZkClient(String url) {
        RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, 3);
        CuratorFramework client = CuratorFrameworkFactory.newClient(url, retryPolicy);
        ConnectionStateListener listener = new ConnectionStateListener() {
            @Override
            public void stateChanged(CuratorFramework client, ConnectionState state) {
                // state changes are ignored
            }
        };
        client.getConnectionStateListenable().addListener(listener);
        return client;
    }

    /**
     * Read from the classpath root as UTF-8. A missing resource aborts replication setup and
     * start(). Closing the underlying stream in finally also covers the readers around it.
     */
    private Whitelist getReplWhitelist() throws IOException {
        InputStream in = getClass().getResourceAsStream("/replication.whitelist");
        if (in == null) {
            throw new RuntimeException("replication whitelist not found");
        }
        BufferedReader bin = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            WhitelistReader builder = new WhitelistReader();
            return builder.read(bin);
        }
        finally {
            in.close();
        }
    }
    
    /**
     * The blob, pointer and stage folders live under var/repository in the HA folder. The blob and
     * artifact-set managers are keyed by server.unique.id, which must parse as a UUID.
     * Artifact-set replication is turned off. The wrapped service is started, and the managers,
     * stage folder and service are published through their lookups. CodestationUpgrader is first
     * obtained inside a transaction and started after it ends.
     */
    private void configureReplicatedCodestation() throws IOException {
        log.info("Configuring Replicated Codestation...");

        final SortedProperties props = getProps();
        
        final UUID id = UUID.fromString(props.getProperty("server.unique.id"));

        // create relative path names
        final File repoVarDir = new File(ServerLayoutService.getInstance().getHaDir(), "var");
        final File repoDir = new File(repoVarDir, "repository");
        final File blobDir = new File(repoDir, "blob");
        final File ptrDir = new File(repoDir, "ptr");
        final File stageDir = new File(repoDir, "stage");
        
        // create subsystem objects
        BlobStore store = new BlobStoreImpl(blobDir);
        // Pointer-store locking uses the shared UDTxManager.
        PtrStoreLockManager lm = new PtrStoreLockManagerUCD(UDTxManagerLookup.get());
        PtrStore ptr = new PtrStoreFS(ptrDir, lm);
        BlobManager bm = new BlobManagerImpl(id, store);
        ArtifactSetManagerImpl asm = new ArtifactSetManagerImpl(id, ptr, bm);

        asm.setReplicationEnabled(false);
        asm.setSecurity(new AsmSecurityUCD());
        CodestationService cs = new CodestationServiceImpl(asm, bm, stageDir);
        codestationService = new CodestationServiceUCD(cs);
        codestationService.start();
        
        BlobManagerLookup.set(bm);
        ArtifactSetManagerLookup.set(asm);
        
        // publish the staging dir
        LegacyStageDirLookup.set(stageDir);
        
        // publish the codestation service as an internal API
        CodestationServiceLookup.set(codestationService);
        
        // initialize codestation storage (upgrade from old storage if necessary)
        TxManager txman = UDTxManagerLookup.get();
        try {
            txman.begin();
            CodestationUpgrader.getInstance();
            txman.commit();
        }
        finally {
            txman.end();
        }

        CodestationUpgrader.getInstance().start();

        log.info(" done");
    }
    
    /**
     * Nothing happens unless FIPS is requested. If it is requested but not enabled, start()
     * aborts.
     */
    private void checkFips() {
        if (FIPSHelper.isFipsRequested()) {
            if (!FIPSHelper.isFipsEnabled()) {
                throw new RuntimeException(
                    "IBM Torrotix Deploy could not be started in FIPS mode.");
            }
            log.info("*********************************");
            log.info("FIPS 140-2 Compliant Mode Enabled");
            log.info("*********************************");
        }
    }
    
    /**
     * reset() removes all JUL handlers and levels. The log4j bridge handler is then added to the
     * root JUL logger, whose level follows the effective log4j level of the "java.util.logging"
     * category. For example, log4j DEBUG gives FINE, so FINE records reach log4j. log4j ALL and
     * OFF are the integer minimum and maximum, hence those two cases. A level matching no case
     * leaves the root level as reset set it.
     */
    private void bridgeJulLogging() {
        LogManager.getLogManager().reset();
        java.util.logging.Logger logger = LogManager.getLogManager().getLogger("");
        logger.addHandler(new Log4jBridgeHandler());
        final Logger jul = Logger.getLogger("java.util.logging");
        Level level = jul.getEffectiveLevel();
        if (level == null) {
            level = Level.WARN;
        }
        switch (level.toInt()) {
            case Integer.MIN_VALUE:
                logger.setLevel(java.util.logging.Level.ALL);
                break;
            case Level.TRACE_INT:
                logger.setLevel(java.util.logging.Level.FINEST);
                break;
            case Level.DEBUG_INT:
                logger.setLevel(java.util.logging.Level.FINE);
                break;
            case Level.INFO_INT:
                logger.setLevel(java.util.logging.Level.INFO);
                break;
            case Level.WARN_INT:
                logger.setLevel(java.util.logging.Level.WARNING);
                break;
            case Level.ERROR_INT:
            case Level.FATAL_INT:
                logger.setLevel(java.util.logging.Level.SEVERE);
                break;
            case Integer.MAX_VALUE:
                logger.setLevel(java.util.logging.Level.OFF);
                break;
        }
    }
    
    /**
     * Null-safe: an absent property is false, and only "true" in any letter case is true.
     */
    private boolean isMultiServer() {
        final SortedProperties props = getProps();
        String multiServer = props.getProperty(MULTI_SERVER);
        return (multiServer != null) && Boolean.parseBoolean(multiServer);
    }
    
    /**
     * A missing or blank broker ID is replaced by a generated one, set in both property sets and
     * saved at once with storeProps, so it persists even if start() fails later.
     * startNetworkSystem calls this twice, and the second call returns the stored ID.
     */
    private String getOrInitBrokerId() {
        Properties props = getProps();
        String brokerId = props.getProperty("server.brokerId");
        if (brokerId == null || brokerId.trim().equals("")) {
            brokerId = UniqueIDGenerator.getNextID();
            setConfigProperty("server.brokerId", brokerId);
            storeProps();
        }
        return brokerId;
    }

    private String getBrokerUrl() {
        String brokerId = getOrInitBrokerId();
        Properties props = getProps();
        String brokerUrl = props.getProperty(
            "server.brokerUrl", "vm://server-" + brokerId + "?async=false&jms.prefetchPolicy.all=1000");
        // augment broker URL here to ensure that the
        // broker name matches server-{brokerId}
        if (!brokerUrl.toLowerCase(Locale.US).startsWith("vm://")) {
            // this is a remote URL; no need to augment
            return brokerUrl;
        }

        // broker URLs may take the form of
        //     vm://server-{brokerId}{optional-query-string}
        //
        // or, deprecated but we have to worry about them:
        //     vm://server{optional-query-string}
        //
        // in order to detect this case, we examine the
        // substring after the vm: protocol . . .
        final String suffix = brokerUrl.substring("vm://".length());

        if (suffix.startsWith("server-" + brokerId)) {
            // this is the expected URL format, good!
            return brokerUrl;
        }
        else if (suffix.startsWith("server") && !suffix.startsWith("server-")) {
            // this is a previously persisted configuration without
            // the broker ID; augment the URL
            return "vm://server-" + brokerId + suffix.substring("server".length());
        }
        else {
            // suffix is anything but "server" or "server-{brokerId}"
            throw new RuntimeException("Broker URL does not match broker name: " + brokerUrl);
        }
    }

    /**
     * READ_COMMITTED is set through setConfigProperty before PersistenceConfig reads the
     * properties, so the value is in both property sets.
     */
    private void setTransactionIsolationLevel() {
        // Set the DB transaction isolation level to the recommended level 2
        // from hibernate doc:
        // Use 1 for READ UNCOMMITTED (allowed in SQL92 standard), 
        //     2 for READ COMMITTED (the database vendor-specific default for 
        //     most SQL relational databases), 
        //     4 for REPEATABLE READ (A "suggested" in SQL92 standard), and 
        //     8 for SERIALIZABLE (recommended in SQL92 standard). [...]
        setConfigProperty("hibernate.connection.isolation", String.valueOf(
            Connection.TRANSACTION_READ_COMMITTED));
    }
    
    /**
     * Writes both the configuration and the JVM system property, so code reading either one sees
     * the same value.
     */
    private void setConfigProperty(String name, String value) {
        getProps().setProperty(name, value);
        System.setProperty(name, value);
    }
    
    /**
     * Created in startNetworkSystem, used by startSaContainer and stopped in shutdown().
     */
    private ConnectionStrategy connector;
    
    private Broker broker;

    /**
     * Set in startEventService; startEmail passes it to NotificationService, so it must exist
     * first.
     */
    private EventService asyncEventService;
    /**
     * This field and the next three stay null until their start step runs; shutdown() checks each
     * for null before stopping it.
     */
    private CalendarEntryNotificationService eventScheduler;
    private RepoIntegrationService integrationService;
    private EmailSpoolManager spoolManager;
    /**
     * Cleared by stopReplicatedCodestation before the service is stopped.
     */
    private CodestationService codestationService;
    
    /**
     * Volatile. It is null until startNetworkSystem, and shutdown() uses it as the sign that the
     * container, connector and web-socket system exist.
     */
    private volatile AgentManager agentManager;
    private AgentCommunicationSystem agentCommunicationSystem;
    private SaContainer container;

    private WorkflowRuntime workflowRuntime;

    /**
     * Set only when database.type is Derby.
     */
    private DerbyHelper derbyHelper;
    
    /**
     * Set by startPersistence, or by initializeForTesting from its argument. startHALockManager
     * and startWorkflowEngine read its session factory.
     */
    private HibernateUtil2 hibernateUtil2;
    
    /**
     * Started in startSecuritySystem and stopped in shutdown() when present.
     */
    private AuthTokenCleanupService deleteExpiredAuthTokensService;
    
    /**
     * Created at the end of startPersistence; shutdown() reads its open transactions to roll them
     * back.
     */
    private TransactionLifecycleInterceptor transactionLifecycleInterceptor;
}
