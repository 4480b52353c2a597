package com.torrotix.ds;

import com.torrotix.ds.util.server.ServerLayoutService;

import java.io.File;
import java.util.Locale;
import java.util.UUID;

/*
 * Various server-wide constants related to startup, database, version control,
 * and shutdown.
 */
public interface ServerConstants {

    /** The maximum size of returned rows from a list query. */
    int MAX_LIST_QUERY = 500;

    /** Number of queries to issue before committing */
    int BATCH_COMMIT_QUERY_COUNT = 10000;

    /**
     * The application name for control center
     * Displayed in the title bar.
     * Also shown in the UI.
     */
    String PRODUCT_NAME_NORMAL = "IBM TorroTix Deploy";

    /**
     * The application name for the simple version of control center
     * Displayed in the title bar.
     * Also shown in the UI.
     */
    String PRODUCT_NAME_SIMPLE = "ibm-ucd";

    /**
     * The list of supported locales.
     */
    Locale[] SUPPORTED_LOCALES = new Locale[] {
        Locale.US,
        Locale.UK,
        Locale.SIMPLIFIED_CHINESE,
        Locale.TRADITIONAL_CHINESE,
        Locale.JAPANESE,
        Locale.KOREAN,
        Locale.FRENCH,
        Locale.GERMAN,
        Locale.ITALIAN,
        new Locale("pt","BR"), //Brazilian Portuguese
        new Locale("es","ES"), //European Spanish
        new Locale("ru", "RU") // Russian
    };

    /** The type of database server (e.g., mysql or derby) */
    String DATABASE_TYPE = "database.type";

    /** The port to use when connecting to a derby database */
    String DATABASE_DERBY_PORT = "database.derby.port";

    /** The listen address for a derby database */
    String DATABASE_DERBY_LISTEN_ADDRESS = "database.derby.listen.address";

    /** Home directory where derby databases are created */
    String DATABASE_DERBY_HOME = "database.derby.home";

    /** Hibernate connection username */
    String HIBERNATE_CONNECTION_USERNAME = "hibernate.connection.username";

    /** Hibernate connection password */
    String HIBERNATE_CONNECTION_PASSWORD = "hibernate.connection.password";

    /** The host of this server.         */
    String SERVER_HOST = "server.host";

    /** The plain HTTP port of this server.         */
    String SERVER_PLAIN_PORT = "install.server.web.port";

    /** The HTTPS port of this server.         */
    String SERVER_SSL_PORT = "install.server.web.https.port";

    /** How long to wait for graceful shutdown before halting the ODE.  */
    String SERVER_GRACEFUL_SHUTDOWN_MS = "server.graceful.shutdown.ms";

    /** The SSL keystore used by this server. */
    String SERVER_KEYSTORE = "server.keystore";

    /** The password unlocking the SSL keystore used by this server.        */
    String SERVER_KEYSTORE_PASSWORD = "server.keystore.password";

    /** The password unlocking the SSL key used by this server.             */
    String SERVER_KEY_PASSWORD = "server.key.password";

    /** Whether mutual authentication is used between the ODE and agents.   */
    String SERVER_MUTUAL_AUTH = "server.jms.mutualAuth";

    /** The SSL truststore used by this server. */
    String SERVER_TRUSTSTORE = "server.truststore";

    /** The password unlocking the JMS truststore used by this server.    */
    String SERVER_TRUSTSTORE_PASSWORD = "server.truststore.password";

    /** The unique endpointId for the ODE.  */
    String SERVER_ENDPOINT_ID = "server.endpointId";

    /** The alias of the key used for encrypting/decrypting passwords on the server */
    String SERVER_ENCRYPT_KEY_ALIAS = "encryption.keystore.alias";

    /** Absolute path to the server's keystore used to encrypt/decrypt passwords */
    String ENCRYPTION_KEYSTORE_FILE = "encryption.keystore";

    /** The password used to access the server's keystore */
    String ENCRYPTION_KEYSTORE_PASSWORD = "encryption.keystore.password";

    /** The encryption algorithm to use */
    String ENCRYPTION_ALGORITHM_AES = "AES/CBC/PKCS5Padding";

    /** The size of threadpool for scheduler */
    String SCHEDULER_THREADS = "scheduler.threads";

    /** Directory to write temporary files that are transmitted to clients */
    public static final File VFS_TEMP_STORAGE_DIR = new File("../var/temp");

    /** Name of the directory for storing VFS files. */
    public static final String VFS_REPOSITORY_NAME = "repository";

    /** Name for directory to hold .versions and VFS files */
    public static final File VFS_REPOSITORY_FILE = new File(ServerLayoutService.getInstance().getHaDir(), "var/repository");

    /** Directory to hold .versions */
    public static final File VC_BASE_DIR = new File("../var/config");

    /** This is the location where patches are applied */
    public static final File PATCHES_DIR = new File(ServerLayoutService.getInstance().getHaDir(), "patches");

    /**
     * The property that indicates that the event broker is running in-process
     * so the server is also starting the event broker.
     */
    public static final String EVENT_BROKER_EMBEDDED = "eventservice.broker.embedded";

    /**
     * The broker url that event service clients should connect to in order
     * to receive events.  The URL that the event service broker listens on.
     */
    public static final String EVENT_BROKER_URL = "eventservice.broker.url";

    /**
     * The name we use for the event service agent consumer.
     */
    public static final String EVENT_CONSUMER_NAME = "eventservice.consumer.name";

    /**
     * The name of the topic that we publish events to.
     */
    public static final String EVENT_TOPIC_NAME = "eventservice.topic.name";

    /**
     * Written as a string, the same form as a value read under SERVER_GRACEFUL_SHUTDOWN_MS, so it
     * must parse as a plain count of milliseconds: "10000" is ten seconds. Interface fields are
     * implicitly public static final, so this literal is a compile-time constant that gets copied
     * into every class using it. Changing it means rebuilding those classes too.
     */
    public static final String DEFAULT_GRACEFUL_SHUTDOWN_MS = "10000";

    /** File we use to determine that a shutdown has been requested. */
    public static final File SHUTDOWN_FILE = new File("shutdown");

    /** Location of the local properties file; relative to SERVER_DIR */
    String PROPERTIES_FILE = "installed.properties";

    /** Location of the local security properties file; relative to SERVER_DIR */
    String SECURITY_PROPERTIES_FILE = "security-installed.properties";

    /** The path of the spooled email directory. The value of this key is relative to SERVER_DIR */
    public static final String SPOOLED_EMAIL_DIR_RELATIVE_PATH = "spooled-email";

    /** The path of the failed spooled email directory. The value of this key is relative to SERVER_DIR */
    public static final String SPOOLED_EMAIL_FAILED_DIR_RELATIVE_PATH = "spooled-email-failed";

    /** property for default recipient */
    public static final String SERVER_EMAIL_DEFAULT_RECIPIENT = "deploy.mail.default_recipient";

    /** The JMS port of this server. */
    String SERVER_JMS_PORT = "server.jms.port";

    /** The broker URL of this server. */
    String SERVER_BROKER_URL = "server.brokerUrl";

    /** The broker configuration URL of this server. */
    String SERVER_BROKER_CONFIG_URL = "server.brokerConfigUrl";

    /** The id of the broker of this server. */
    String SERVER_BROKER_ID = "server.brokerId";

    /** If embedded broker should be started when an HA master is elected. */
    String SERVER_START_BROKER = "server.startBroker";

    /** This property stores the endpoint ID */
    String ENDPOINT_ID_PROPERTY = "agent.endpoint.id";

    /**
     * Fixed property sheet names. Like every String literal field here, they are compile-time
     * constants inlined into the classes that use them, so a changed value only takes effect once
     * those classes are rebuilt.
     */
    String CUSTOM_PROP_SHEET_NAME = "custom";
    String TEMPLATE_PROP_SHEET_NAME = "template";
    String PROTOTYPE_PROP_SHEET_NAME = "prototype";

    // ***   Deployable activity properties   ***

    /** property to allow activity failure */
    public static final String DEPLOY_ACTIVITY_ALLOW_FAILURE = "allowFailure";

    /** property to use endpoint impersonation */
    public static final String DEPLOY_ACTIVITY_USE_IMPERSONATION = "useImpersonation";

    /** property to use endpoint impersonation username */
    public static final String DEPLOY_ACTIVITY_IMPERSONATION_USERNAME = "impersonationUsername";

    /** property to use endpoint impersonation group */
    public static final String DEPLOY_ACTIVITY_IMPERSONATION_GROUP = "impersonationGroup";

    /** property to use endpoint impersonation password */
    public static final String DEPLOY_ACTIVITY_IMPERSONATION_PASSWORD = "impersonationPassword";

    /** property to use endpoint impersonation sudo */
    public static final String DEPLOY_ACTIVITY_IMPERSONATION_USE_SUDO = "impersonationUseSudo";

    /** property of working directory for deploy activity */
    public static final String DEPLOY_ACTIVITY_WORKING_DIR = "workingDir";

    /** property of post-processing script for a deploy activity */
    public static final String DEPLOY_ACTIVITY_POST_PROCESS_SCRIPT = "postProcessingScript";

    /** property of script to run to ensure a deployable activity should actually run */
    public static final String DEPLOY_ACTIVITY_PRECONDITION_SCRIPT = "preconditionScript";


    /** property to show hidden properties */
    public static final String DEPLOY_ACTIVITY_SHOW_HIDDEN = "showHidden";

    /** Prefix for component process properties visible to scripts. */
    public static final String PROP_PREFIX = "p:";

    /** name of system property set */
    public static final String PROPERTY_SYSTEM_PREFIX = "system:";

    /** name of component property set */
    public static final String PROPERTY_COMPONENT_PREFIX = "cmp:";

    /** name of environment property set */
    public static final String PROPERTY_ENVIRONMENT_PREFIX = "env:";

    /** name of application property set */
    public static final String PROPERTY_APPLICATION_PREFIX = "app:";

    /**
     * Prefix for environment or application processes getting access to
     * snapshot properties.
     */
    public static final String PROPERTY_SNAPSHOT_PREFIX = "ss:";

    /** property for the name of the environment */
    public static final String PROPERTY_ENVIRONMENT_NAME = "environmentName";

    /** property for the id of the environment */
    public static final String PROPERTY_ENVIRONMENT_ID = "environmentId";

    /** property for the name of the application */
    public static final String PROPERTY_APPLICATION_NAME = "applicationName";

    /** property for the id of the application */
    public static final String PROPERTY_APPLICATION_ID = "applicationId";

    /** property for the name of the component */
    public static final String PROPERTY_COMPONENT_NAME = "componentName";

    /** property for the id of the component */
    public static final String PROPERTY_COMPONENT_ID = "componentId";

    /** property for the name of the component version */
    public static final String PROPERTY_COMPONENT_VERSION_NAME = "versionName";

    /** property for the id of the component version */
    public static final String PROPERTY_COMPONENT_VERSION_ID = "versionId";

    // ****** ANT CONSTANTS ******

    /** Ant property for snapshot name */
    public static final String PROPERTY_SNAPSHOT_NAME = "snapshotName";

    /** Ant property for snapshot id */
    public static final String PROPERTY_SNAPSHOT_ID = "snapshotId";

    /** Error flag property for Ant */
    public static final String PROPERTY_ERROR = "error";

    // ***   Activity metadata   ***

    /** property for which type of process the metadata represents */
    public static final String ACTIVITY_METADATA_TYPE = "activity.metadata.type";

    /** property for the activity log that tracks the activity being logged */
    public static final String ACTIVITY_LOG_ID = "activity.log.id";

    /** property for the user id of the user who kicked off an activity */
    public static final String ACTIVITY_USER_ID = "activity.user.id";

    /** property for the user name of the user who kicked off an activity */
    public static final String ACTIVITY_USER_NAME = "activity.user.name";

    /** property for the id of the process that kicked of an activity */
    public static final String ACTIVITY_PROCESS_ID = "process.id";

    /** property for the name of the process that kicked of an activity */
    public static final String ACTIVITY_PROCESS_NAME = "process.name";

    /** property for the id of the process request that kicked of an activity */
    public static final String ACTIVITY_PROCESS_REQUEST_ID = "process.request.id";

    /** property for the id of the parent deployment if the activity is a subprocess */
    public static final String ACTIVITY_PARENT_DEPLOYMENT_ID = "activity.parentDeploymentId";

    /** property for the id of the deployment that the activity is running in */
    public static final String ACTIVITY_APPLICATION_DEPLOYMENT_ID = "activity.applicationDeploymentId";

    /** property for the id of the resource deployment that the activity is running in */
    public static final String ACTIVITY_RESOURCE_DEPLOYMENT_ID = "activity.resourceDeploymentId";

    /** property for the reference of the resource deployment */
    public static final String ACTIVITY_RESOURCE_DEPLOYMENT_REFERENCE = "activity.resourceDeploymentReference";

    /** property for the name of the snapshot being acted on */
    public static final String ACTIVITY_SNAPSHOT_NAME = "activity.snapshot.name";

    /** property for the id of the snapshot being acted on */
    public static final String ACTIVITY_SNAPSHOT_ID = "activity.snapshot.id";

    /** property for the name of the application process being acted on */
    public static final String ACTIVITY_APPLICATION_PROCESS_NAME = "activity.applicationProcess.name";

    /** property for the id of the application process being acted on */
    public static final String ACTIVITY_APPLICATION_PROCESS_ID = "activity.applicationProcess.id";

    /** property for the version of the application process being acted on */
    public static final String ACTIVITY_APPLICATION_PROCESS_VERSION = "activity.applicationProcess.version";

    /** property for the name of the application being acted on */
    public static final String ACTIVITY_APPLICATION_NAME = "activity.application.name";

    /** property for the id of the application being acted on */
    public static final String ACTIVITY_APPLICATION_ID = "activity.application.id";

    /** property for the name of the environment being acted on */
    public static final String ACTIVITY_ENVIRONMENT_NAME = "activity.application.environment.name";

    /** property for the ID of the environment being acted on */
    public static final String ACTIVITY_ENVIRONMENT_ID = "activity.application.environment.id";

    /** property for the name of the component process being acted on */
    public static final String ACTIVITY_COMPONENT_PROCESS_NAME = "activity.componentProcess.name";

    /** property for the ID of the component process being acted on */
    public static final String ACTIVITY_COMPONENT_PROCESS_ID = "activity.componentProcess.id";

    /** property for the type of component process being acted on */
    public static final String ACTIVITY_COMPONENT_PROCESS_TYPE = "activity.componentProcess.type";

    /** property for the type of desired inventory */
    public static final String ACTIVITY_DESIRED_INVENTORY_SNAPSHOT = "desired.inventory.snapshot";

    /** property for the name of the version being acted on */
    public static final String ACTIVITY_VERSION_NAME = "activity.version.name";

    /** property for the id of the version being acted on */
    public static final String ACTIVITY_VERSION_ID = "activity.version.id";

    /** property for the id of the execution context */
    public static final String ACTIVITY_PROPERTY_CONTEXT_ID = "property.context.id";

    /** property for the name of the component being acted on */
    public static final String ACTIVITY_COMPONENT_NAME = "activity.component.name";

    /** property for the id of the component being acted on */
    public static final String ACTIVITY_COMPONENT_ID = "activity.component.id";

    /** property for the id of the component template being acted on */
    public static final String ACTIVITY_COMPONENT_TEMPLATE_ID = "activity.component.template.id";

    /** property for the name of the resource being acted on */
    public static final String ACTIVITY_RESOURCE_NAME = "activity.resource.name";

    /** property for the id of the resource being acted on */
    public static final String ACTIVITY_RESOURCE_ID = "activity.resource.id";

    /** property for the id of the resource being acted on */
    public static final String ACTIVITY_GENERIC_RESOURCE_ID = "resource.id";

    /** property for the id of the agent being acted on */
    public static final String ACTIVITY_AGENT_ID = "agent.id";

    /** property for the id of the role being acted on when verifying agent */
    public static final String ACTIVITY_ROLE_ID = "activity.role.id";

    /** property for the id of the tag being acted on */
    public static final String ACTIVITY_TAG_ID = "activity.tag.id";

    /** property for the id of the component tag being acted on */
    public static final String ACTIVITY_COMPONENT_TAG_ID = "activity.component.tag.id";

    /** property for indication that activity is not needed */
    public static final String ACTIVITY_NOT_NEEDED = "activity.not.needed";

    /** property for the id of the application request being acted on */
    public static final String ACTIVITY_APP_REQUEST_ID = "activity.app.request.id";

    /** property for the id of the component request being acted on */
    public static final String ACTIVITY_COMP_REQUEST_ID = "activity.comp.request.id";

    /** property for an external reference string */
    public static final String ACTIVITY_ACTIVITY_REFERENCE = "activity.reference";

    /** property for the fault message if the activity failed */
    public static final String ACTIVITY_FAULT_MESSAGE = "activity.fault.message";

    /** property for the fault type if the activity failed */
    public static final String ACTIVITY_FAULT_TYPE = "activity.fault.type";

    /** property for the fault trace if the activity failed */
    public static final String ACTIVITY_FAULT_TRACE = "activity.fault.trace";

    /** property for the working directory of the activity */
    public static final String ACTIVITY_WORKING_DIR = "working.dir";

    /** property for the Report Runtime home to be used */
    public static final String ACTIVITY_REPORT_REPORT_HOME_ID = "reportRuntimeHome";

    /** property for the Report Definition ID to be used */
    public static final String ACTIVITY_REPORT_DEFINITION_ID = "reportDefinitionId";

    /** property for the Report Trace ID to be used */
    public static final String ACTIVITY_REPORT_TRACE_ID = "reportTraceId";

    /** property to indicate that a process should run on the first loop only */
    public static final String ACTIVITY_RUN_ON_FIRST_ONLY = "runOnlyOnFirst";

    /** property to hold a JSON array of the IDs of resources that were offline at the time of execution */
    public static final String ACTIVITY_OFFLINE_RESOURCES = "offlineResources";

    /** property to hold max iterations for a loop */
    public static final String ACTIVITY_MAX_ITERATIONS = "maxIteration";

    /** property for the start/stop properties */
    public static final String ACTIVITY_ITERATION_PROPERTIES = "iterationProperties";

    /** property for the trace iteration/start/stop properties */
    public static final String ACTIVITY_TRACE_ITERATION_PROPERTIES = "traceIterationProperties";

    /** property for the iteration secure values properties */
    public static final String ACTIVITY_ITERATION_SECURE_VALUES = "iterationSecureValues";

    /** property to hold fail fast value for iterateResource-* activities */
    public static final String ACTIVITY_FAIL_FAST = "failFast";

    /** property that holds a URL supplied by a requestor to use to respond to the requestor */
    public static final String APP_POST_DEPLOY_PUT_URL = "post-deploy-put-url";

    /** property that holds a message to use to respond to the requestor */
    public static final String APP_POST_DEPLOY_MESSAGE = "post-deploy-message";

    /** property that holds a URL supplied by a requestor to use to respond to the requestor for a child request */
    public static final String CHILD_STATUS_PUT_URL = "child-status-put-url";

    /** property that holds a message to use to respond to the requestor about a status */
    public static final String CHILD_STATUS_MESSAGE = "child-status-message";

    /** property that indicates a failure was caught by a try/catch block */
    public static final String RUNTIME_PROPERTY_FAILURE_CAUGHT = "_SYS_FAILURE_CAUGHT";

    /** property to hold the approval snapshot id */
    public static final String APPROVAL_SNAPSHOT_ID = "snapshotId";

    /** property to hold the approval environment id */
    public static final String APPROVAL_ENVIRONMENT_ID = "environmentId";

    /** resource path property */
    public static final String RESOURCE_PATH_PROP = "resourcePath";

    /** property for the server's unique ID */
    public static final String SERVER_UNIQUE_ID = "server.unique.id";

    /** the string value we put into the installed.properties for perpetual/disabled RCL */
    public static final String RCL_DISABLED = "#DEVMODE#";

    /** If RCL is enabled, this will be an example of what a valid URL should look like */
    public static final String EXAMPLE_RCL_URL = "27000@licenses.example.com";

    /** Team ID of the System Team */
    public static final String SYSTEM_TEAM_ID = "20000000000000000000000100000000";

    /** ID of the auth token restriction that the system ships with; it can never be deleted */
    public static final UUID SYSTEM_DEFAULT_TOKEN_RESTRICTION_ID =
            UUID.fromString("00000000-0000-0000-0000-000000000002");

    // ***   HA lock IDs: one server at a time runs the work guarded by each   ***

    /** Lock of the history cleanup */
    public static final UUID HISTORY_CLEANUP_LOCK = UUID.fromString("29eeacd1-69aa-4387-8352-09654d0abbe1");

    /** Lock of the workflow trace cleanup */
    public static final UUID WORKFLOW_TRACE_CLEANUP_LOCK = UUID.fromString("0b786650-0de7-4d4e-8db1-fe6b93c18e8b");

    /** Locks of the metadata generators of the versioned configuration */
    public static final UUID ENVIRONMENT_TEMPLATE_META_LOCK = UUID.fromString("1606669d-79c1-4ba7-aec3-6213868c6223");
    public static final UUID PROCESS_META_LOCK = UUID.fromString("5d13a470-efa1-4a16-b481-f4d78a1d656a");
    public static final UUID PROCESS_PLUGIN_USAGE_META_LOCK = UUID.fromString("207ed31d-b45b-41fe-b2a2-f12af4822061");
    public static final UUID PROCESS_REQ_ROLE_META_LOCK = UUID.fromString("2e6eb4e9-2a75-46ac-b2a2-0230f3c6262e");
    public static final UUID SECURITY_META_LOCK = UUID.fromString("b160bac4-4718-4159-8b3a-a67e76756fed");
    public static final UUID TAG_META_LOCK = UUID.fromString("f7c686b2-e205-4df1-bdac-0419d932ae06");
    public static final UUID TEMPLATE_META_LOCK = UUID.fromString("c1677b91-a83e-449e-8f4e-f0b4a924a0a6");

}
