/*
 * Holds server-wide settings behind one static instance and turns stored strings into typed values
 * with defaults. Most getters read a key from one database-backed PropSheet, found by a fixed id
 * inside a transaction, and most setters write to that same sheet. A missing or empty value falls
 * back to the getter's default. A few settings come from JVM system properties instead, and
 * setInstalledProperty writes both the system property and the installed-properties object, then
 * asks the server to store them. getInstance returns null until initialize or setInstance has run;
 * the license, agent and user-preference accessors call out to other services.
 */
package com.torrotix.ds.subsys.system;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.security.UserPreferences;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.util.server.ServerLayoutService;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.io.File;
import java.io.FileInputStream;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Apart from the properties field, the instance keeps no cached values, so every getter fetches
 * the current stored value on each call.
 */
public class SystemConfiguration {
    private static final Logger log = Logger.getLogger(SystemConfiguration.class.getName());

    /**
     * Null until initialize or setInstance assigns it; getInstance hands it out as is.
     */
    private static SystemConfiguration instance;

    /**
     * Keys for the settings. Most are looked up in the PropSheet through getProperty.
     * NOTIFICATION_STORAGE_DIR, DEPLOY_MAIL_STORAGE, CLEANUP_ARCHIVE_PATH and ENABLE_CONFIG_DRIFT
     * are read as JVM system properties instead.
     */
    private static final String EXTERNAL_URL = "server.external.web.url";
    private static final String EXTERNAL_USER_URL = "server.external.user.url";
    private static final String REPO_AUTO_INTEGRATION_PERIOD =
        "com.torrotix.ds.subsys.deploy.repo.integration.RepoIntegrationService.autoIntegrationPeriod";
    private static final String NOTIFICATION_STORAGE_DIR = "notification.template.dir";
    private static final String DEPLOY_MAIL_STORAGE = "deploy.mail.storage";
    private static final String DEPLOY_MAIL_HOST = "deploy.mail.host";
    private static final String DEPLOY_MAIL_PASSWORD = "deploy.mail.password";
    private static final String DEPLOY_MAIL_PORT = "deploy.mail.port";
    private static final String DEPLOY_MAIL_SECURE = "deploy.mail.secure";
    private static final String DEPLOY_MAIL_SENDER = "deploy.mail.sender";
    private static final String DEPLOY_MAIL_USERNAME = "deploy.mail.username";
    private static final String VALIDATE_AGENT_IP = "agent.validate.ip";
    private static final String AGENT_SKIP_UPDATE_EXISTING_PROPERTIES = "agent.skip.properties.for.existing";
    private static final String CLEANUP_HOUR_OF_DAY = "cleanup.hour.of.day";
    private static final String CLEANUP_DAYS_TO_KEEP = "cleanup.days.to.keep";
    private static final String CLEANUP_COUNT_TO_KEEP = "cleanup.count.to.keep";
    private static final String CLEANUP_ARCHIVE_PATH = "cleanup.archive.path";
    private static final String ENABLE_INACTIVE_LINKS = "enable.inactive.links";
    private static final String ENABLE_PROMPT_ON_USE = "enable.prompt.on.use";
    private static final String ENABLE_ALLOW_FAILURE = "enable.allow.failure";
    private static final String COMPLEX_PASSWORDS = "security.complex.passwords";
    private static final String MIN_PASS_LENGTH = "security.min.password.length";
    private static final String COOKIE_KEY = "server.cookie.key";
    private static final String ENABLE_UI_DEBUGGING = "server.enable.ui.debugging";
    private static final String MAINTENANCE_MODE = "server.enable.maintenance.mode";
    private static final String ENABLE_CONFIG_DRIFT = "server.enable.configuration.drift.tab";
    private static final String COMMENT_PROCESS_CHANGE = "server.comment.process.change";
    private static final String FAIL_ON_UNRESOLVED_PROPERTIES = "server.fail.on.unresolved.properties";
    private static final String ENFORCE_VERSION_INTEGRITY = "server.enforce.deployed.version.integrity";
    private static final String DEFAULT_LOCALE = "default.locale";
    private static final String DEFAULT_SNAPSHOT_LOCK_TYPE = "default.snapshot.lock.type";
    private static final String INTEGRATION_AGENT = "server.artifact.agent";
    private static final String INTEGRATION_TAG = "server.integration.tag";
    private static final String SERVER_ID = "server.id";
    private static final String SERVER_LICENSE_TYPE = "license.server.type";
    private static final String SERVER_LICENSE_BACKUP_TYPE = "license.server.backup.type";
    private static final String SERVER_LICENSE_URL = "license.server.url";
    private static final String SERVER_LICENSE_KEY = "license.server.key";
    private static final String AGENT_AUTO_LICENSE = "agent.auto.license";
    /**
     * Public so other code can refer to the same key names.
     */
    public static final String WINRS_AGENTINSTALL_AGENT = "server.winrs.agent";
    public static final String WINRS_AGENTINSTALL_USER = "server.winrs.user";
    public static final String WINRS_AGENTINSTALL_PASS = "server.winrs.pass";
    public static final String SUPPRESS_ALL_ALERTS = "server.suppress.all.alerts";
    private static final String DEPLOY_MAIL_CONNECTION_TIMEOUT = "deploy.mail.connection.timeout";
    private static final String DEPLOY_MAIL_READ_TIMEOUT = "deploy.mail.read.timeout";
    private static final String DEPLOY_MAIL_WRITE_TIMEOUT = "deploy.mail.write.timeout";
    private static final String SNAPSHOT_CLEANUP_DAYS_TO_KEEP = "snapshot.cleanup.days.to.keep";
    private static final String HISTORY_CLEANUP_ENABLED = "history.cleanup.enabled";
    private static final String HISTORY_CLEANUP_HOUR_OF_DAY = "history.cleanup.hour.of.day";
    private static final String HISTORY_CLEANUP_MINUTES_OF_HOUR = "history.cleanup.minutes.of.hour";
    private static final String HISTORY_CLEANUP_DURATION = "history.cleanup.duration";
    private static final String HISTORY_CLEANUP_DAYS_TO_KEEP = "history.cleanup.days.to.keep";
    private static final String AUDIT_LOG_CLEANUP_ENABLED = "audit.log.cleanup.enabled";
    private static final String AUDIT_LOG_CLEANUP_HOUR = "audit.log.cleanup.hour";
    private static final String AUDIT_LOG_CLEANUP_MINUTE = "audit.log.cleanup.minute";
    private static final String AUDIT_LOG_RETENTION_LENGTH = "audit.log.retention.length";
    private static final String AUDIT_LOG_READ_ENTRIES = "audit.log.read.entries.enabled";
    private static final String MESSAGE_OF_THE_DAY = "server.message.of.the.day";
    private static final String MESSAGE_OF_THE_DAY_TIMESTAMP = "server.message.of.the.day.timestamp";
    private static final String SAFE_EDIT = "server.safe.edit.enabled";
    private static final String REQUIRE_PROCESS_PROMOTION_APPROVAL = "server.require.process.promotion.approval";
    private static final String PLUGIN_STEP_TOKEN_EXPIRY = "plugin.step.token.expiry";
    private static final String WORKFLOW_MAX_DEPTH = "workflow.max.depth";
    private static final String CREATE_DEFAULT_CHILDREN = "resource.create.default.children";
    private static final String ENV_COMP_PROPS_OVERRIDE_ENV_PROPS = "property.env.comp.props.override.env.props";
    private static final String COPY_CHILD_PROPS_TO_PARENT_CONTEXT = "property.copy.child.props.to.parent.context";

    /**
     * Installed server properties passed to initialize. Only setInstalledProperty writes them and
     * only getServerUniqueId reads them here; the other settings live in the PropSheet.
     */
    private Properties properties;

    /**
     * Initialize with an installed server's properties
     */
    public static void initialize(Properties properties) {
        // A second initialize throws, so the installed properties are bound once. After that,
        // setInstance is the only way to swap or clear the instance.
        if (instance != null) {
            throw new UnsupportedOperationException("SystemConfiguration already initialized.");
        }
        instance = new SystemConfiguration(properties);
    }



    /**
     * @return an instance of an installed server.
     */
    public static SystemConfiguration getInstance() {
        // Returns null before initialize or setInstance has run.
        return instance;
    }

    /**
     * Replace the instance.
     */
    public static void setInstance(SystemConfiguration systemConfiguration) {
        // Does not make the already-initialized check that initialize does. Passing null lets a
        // later initialize succeed again.
        instance = systemConfiguration;
    }



    /**
     * Private, so outside code gets instances only through initialize. The Properties reference is
     * stored, not copied, so setInstalledProperty changes the caller's object as well.
     */
    private SystemConfiguration(Properties properties) {
        this.properties = properties;
    }



    /**
     * Gets the directory of the notification template files.
     *
     * @return String - the file path
     */
    public String getNotificationStorageDir() {
        // Read from the JVM system properties, not the PropSheet, so it can only be changed at JVM
        // level. The default is a relative path.
        return System.getProperty(NOTIFICATION_STORAGE_DIR, "../conf/server/notification-templates");
    }

    /**
     * Gets the directory to store emails written with the email sender.
     *
     * @return String - the file path
     */
    public String getDeployMailStorage() {
        // Also a JVM system property with a relative default, not a PropSheet setting.
        return System.getProperty(DEPLOY_MAIL_STORAGE, "../var/email");
    }

    /**
     * Reads the JVM system property, which setCleanupArchivePath updates in the same process, so a
     * saved path is visible at once. Unset reads as an empty string.
     */
    public String getCleanupArchivePath() {
        return System.getProperty(CLEANUP_ARCHIVE_PATH, "");
    }

    public void setCleanupArchivePath(String cleanupArchivePath) {
        // Goes through setInstalledProperty rather than the PropSheet, so the value ends up in the
        // installed server properties.
        setInstalledProperty(CLEANUP_ARCHIVE_PATH, cleanupArchivePath);
    }

    // stores the value as a system property and in the installed server properties
    private void setInstalledProperty(String name, String value) {
        // The permission check comes first, so if it throws, neither store is changed.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        // The system property is set first so getCleanupArchivePath sees the value at once. Then
        // the installed properties are updated and storeProps is called on the server.
        System.setProperty(name, value);
        properties.setProperty(name, value);
        UDeployServer.getInstance().storeProps();
    }

    public String getLog4JConfiguration() throws Exception {
        // Reading the log4j file needs the same permission as changing settings.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        // The file sits under the HA directory given by ServerLayoutService.
        // saveLog4JConfiguration builds the same path, so reads and writes use one file.
        File log4jFile = new File(ServerLayoutService.getInstance().getHaDir(),
                "conf/server/log4j.properties");
        return IO.readText(new FileInputStream(log4jFile));
    }

    public void saveLog4JConfiguration(String newConfig) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        File log4jFile = new File(ServerLayoutService.getInstance().getHaDir(),
                "conf/server/log4j.properties");
        // The file must be written before PropertyConfigurator.configure, because configure
        // reloads log4j from the file on disk, not from the string. This applies the new text
        // without a restart.
        IO.writeTextFile(log4jFile, newConfig);
        PropertyConfigurator.configure(log4jFile.getAbsolutePath());
        log.info("log4j.properties file found at " + log4jFile.getAbsolutePath());
    }

    public String getServerUniqueId() {
        // Comes from the installed properties object, not the PropSheet, and has no default: it is
        // null if the key is absent.
        return properties.getProperty("server.unique.id");
    }

    /**
     * @return String - the externally accessible URL to use to link to UDeploy.
     */
    public String getExternalURL() {
        // Empty string when unset, since the one-argument getProperty maps a missing value to "".
        return getProperty(EXTERNAL_URL);
    }

    /**
     * @param externalURL String - the URL to store.
     */
    public void setExternalURL(String externalURL) {
        setProperty(EXTERNAL_URL, externalURL);
    }

    /**
     * @return String - the externally accessible user URL.
     */
    public String getExternalUserURL() {
        return getProperty(EXTERNAL_USER_URL);
    }

    /**
     * @param externalUserURL String - the URL to store.
     */
    public void setExternalUserURL(String externalUserURL) {
        setProperty(EXTERNAL_USER_URL, externalUserURL);
    }

    /**
     * The stored value is in milliseconds, while the setter takes seconds. The value must be set:
     * Long.valueOf of the empty unset value throws NumberFormatException.
     */
    public long getRepoAutoIntegrationPeriod() {
        // property value in msec
        return Long.valueOf(getProperty(REPO_AUTO_INTEGRATION_PERIOD));
    }

    public void setRepoAutoIntegrationPeriod(long repoAutoIntegrationPeriod) {
        // Takes seconds and stores milliseconds; the division test keeps period * 1000 within long
        // range. Example: 60 passes and stores "60000". 9223372036854775 gives Long.MAX_VALUE /
        // period = 1000, which is not above 1000, so it is rejected. Zero and negative values fail
        // the first test.
        if ((repoAutoIntegrationPeriod > 0) && (1000 < (Long.MAX_VALUE / repoAutoIntegrationPeriod))) {
            setProperty(REPO_AUTO_INTEGRATION_PERIOD, Long.toString(repoAutoIntegrationPeriod * 1000));
        } else {
            throw new TranslatableException("Automatic Version Import Check Period was invalid. "
            		+ "Please ensure the value is greater than 0, or the value may be too large.");
        }
    }

    public String getDeployMailHost() {
        return getProperty(DEPLOY_MAIL_HOST);
    }

    public void setDeployMailHost(String value) {
        setProperty(DEPLOY_MAIL_HOST, value);
    }

    public boolean isValidateAgentIp() {
        // Boolean.valueOf is true only for the text "true" in any case, so unset or any other text
        // reads as false. The same holds for every boolean getter below.
        return Boolean.valueOf(getProperty(VALIDATE_AGENT_IP));
    }

    public void setValidateAgentIp(boolean value) {
        setProperty(VALIDATE_AGENT_IP, String.valueOf(value));
    }

    public boolean isSkipCollectPropertiesForExistingAgents() {
        return Boolean.valueOf(getProperty(AGENT_SKIP_UPDATE_EXISTING_PROPERTIES));
    }

    public void setSkipCollectPropertiesForExistingAgents(boolean value) {
        setProperty(AGENT_SKIP_UPDATE_EXISTING_PROPERTIES, String.valueOf(value));
    }

    public String getDeployMailPassword() {
        // Returns the stored form, which may be encrypted; getDecryptedDeployMailPassword gives
        // the plain text.
        return getProperty(DEPLOY_MAIL_PASSWORD);
    }

    public void setDeployMailPassword(String value) {
        // Stored exactly as given; nothing in this method encrypts it.
        setProperty(DEPLOY_MAIL_PASSWORD, value);
    }

    /**
     * The stored mail password, decrypted when it is held encrypted.
     */
    public String getDecryptedDeployMailPassword() {
        try {
            // A GeneralSecurityException is rewrapped as an unchecked exception, so callers need
            // no throws clause.
            return CryptStringUtil.decrypt(getDeployMailPassword());
        }
        catch (GeneralSecurityException e) {
            throw new RuntimeException("Failed to decrypt the mail password", e);
        }
    }

    // Mail timeouts in milliseconds; an unset value reads as 0, meaning no timeout.
    public int getDeployMailConnectionTimeout() {
        // Integer.parseInt throws NumberFormatException if non-numeric text was stored. An empty
        // value never reaches it, because getProperty substitutes "0".
        return Integer.parseInt(getProperty(DEPLOY_MAIL_CONNECTION_TIMEOUT, "0"));
    }

    public int getDeployMailReadTimeout() {
        return Integer.parseInt(getProperty(DEPLOY_MAIL_READ_TIMEOUT, "0"));
    }

    public int getDeployMailWriteTimeout() {
        return Integer.parseInt(getProperty(DEPLOY_MAIL_WRITE_TIMEOUT, "0"));
    }

    public long getDeployMailPort() {
        // "0" when unset; the value is a long to match setDeployMailPort.
        return Long.valueOf(getProperty(DEPLOY_MAIL_PORT, "0"));
    }

    public void setDeployMailPort(long value) {
        setProperty(DEPLOY_MAIL_PORT, Long.toString(value));
    }

    public boolean getDeployMailSecure() {
        // The explicit "false" default reads the same as the empty unset value would.
        return Boolean.valueOf(getProperty(DEPLOY_MAIL_SECURE, "false"));
    }

    public void setDeployMailSecure(boolean value) {
        setProperty(DEPLOY_MAIL_SECURE, Boolean.toString(value));
    }

    public String getDeployMailSender() {
        return getProperty(DEPLOY_MAIL_SENDER);
    }

    public void setDeployMailSender(String value) {
        setProperty(DEPLOY_MAIL_SENDER, value);
    }

    public String getDeployMailUsername() {
        return getProperty(DEPLOY_MAIL_USERNAME);
    }

    public void setDeployMailUsername(String value) {
        setProperty(DEPLOY_MAIL_USERNAME, value);
    }

    public int getCleanupHourOfDay() {
        // Unset reads as hour 0.
        String hourOfDay = getProperty(CLEANUP_HOUR_OF_DAY, "0");
        return Integer.parseInt(hourOfDay);
    }

    public void setCleanupHourOfDay(int value) {
        // Only this cleanup hour is range-checked; the history and audit hour and minute setters
        // store what they get. Example: 24 throws, while 23 is stored as "23".
        if (value < 0 || value > 23) {
            throw new TranslatableException("Cleanup hour of day must be an integer between 0 (midnight) "
            	+ "and 23 (11 PM).");
        }
        setProperty(CLEANUP_HOUR_OF_DAY, String.valueOf(value));
    }

    public int getCleanupDaysToKeep() {
        // Unset reads as -1, and so does the count-to-keep setting below.
        String daysToKeep = getProperty(CLEANUP_DAYS_TO_KEEP, "-1");
        return Integer.parseInt(daysToKeep);
    }

    public void setCleanupDaysToKeep(int value) {
        setProperty(CLEANUP_DAYS_TO_KEEP, String.valueOf(value));
    }

    public int getCleanupCountToKeep() {
        String countToKeep = getProperty(CLEANUP_COUNT_TO_KEEP, "-1");
        return Integer.parseInt(countToKeep);
    }

    public void setCleanupCountToKeep(int value) {
        setProperty(CLEANUP_COUNT_TO_KEEP, String.valueOf(value));
    }

    /**
     * Days a snapshot stays after it left every environment's desired inventory, for the
     * environments that keep the server setting (0). Unset reads as -1, which turns snapshot
     * cleanup off.
     */
    public int getSnapshotCleanupDaysToKeep() {
        // A stored 0 parses to 0, which differs from the unset value of -1.
        return Integer.parseInt(getProperty(SNAPSHOT_CLEANUP_DAYS_TO_KEEP, "-1"));
    }

    // History cleanup: off unless set; it runs daily at the given hour and minute (unset: 00:00)
    // for at most the given number of hours (unset: 0) and keeps the given number of days (unset:
    // 365) of deployment history.
    public boolean isHistoryCleanupEnabled() {
        return Boolean.valueOf(getProperty(HISTORY_CLEANUP_ENABLED));
    }

    public void setHistoryCleanupEnabled(boolean value) {
        setProperty(HISTORY_CLEANUP_ENABLED, String.valueOf(value));
    }

    public int getHistoryCleanupHourOfDay() {
        // Unset reads as 0. The setter stores any int as given, with no range check.
        return Integer.parseInt(getProperty(HISTORY_CLEANUP_HOUR_OF_DAY, "0"));
    }

    public void setHistoryCleanupHourOfDay(int value) {
        setProperty(HISTORY_CLEANUP_HOUR_OF_DAY, String.valueOf(value));
    }

    public int getHistoryCleanupMinutesOfHour() {
        return Integer.parseInt(getProperty(HISTORY_CLEANUP_MINUTES_OF_HOUR, "0"));
    }

    public void setHistoryCleanupMinutesOfHour(int value) {
        setProperty(HISTORY_CLEANUP_MINUTES_OF_HOUR, String.valueOf(value));
    }

    public int getHistoryCleanupDuration() {
        // Unset reads as 0 hours.
        return Integer.parseInt(getProperty(HISTORY_CLEANUP_DURATION, "0"));
    }

    public void setHistoryCleanupDuration(int value) {
        setProperty(HISTORY_CLEANUP_DURATION, String.valueOf(value));
    }

    public int getHistoryCleanupDaysToKeep() {
        // Unset reads as 365 days.
        return Integer.parseInt(getProperty(HISTORY_CLEANUP_DAYS_TO_KEEP, "365"));
    }

    public void setHistoryCleanupDaysToKeep(int value) {
        setProperty(HISTORY_CLEANUP_DAYS_TO_KEEP, String.valueOf(value));
    }

    // Audit log cleanup: off unless set; daily at the given hour and minute (unset: 00:00),
    // removing entries older than the retention length in days (unset: 365).
    public boolean isAuditLogCleanupEnabled() {
        return Boolean.valueOf(getProperty(AUDIT_LOG_CLEANUP_ENABLED));
    }

    public void setAuditLogCleanupEnabled(boolean value) {
        setProperty(AUDIT_LOG_CLEANUP_ENABLED, String.valueOf(value));
    }

    public int getAuditLogCleanupHour() {
        // Unset reads as 0; like the history settings, the setter does not check the range.
        return Integer.parseInt(getProperty(AUDIT_LOG_CLEANUP_HOUR, "0"));
    }

    public void setAuditLogCleanupHour(int value) {
        setProperty(AUDIT_LOG_CLEANUP_HOUR, String.valueOf(value));
    }

    public int getAuditLogCleanupMinute() {
        return Integer.parseInt(getProperty(AUDIT_LOG_CLEANUP_MINUTE, "0"));
    }

    public void setAuditLogCleanupMinute(int value) {
        setProperty(AUDIT_LOG_CLEANUP_MINUTE, String.valueOf(value));
    }

    public int getAuditLogRetentionLength() {
        // Unset reads as 365.
        return Integer.parseInt(getProperty(AUDIT_LOG_RETENTION_LENGTH, "365"));
    }

    public void setAuditLogRetentionLength(int value) {
        setProperty(AUDIT_LOG_RETENTION_LENGTH, String.valueOf(value));
    }

    /**
     * Whether read events are written to the audit log; unset means they are not.
     */
    public boolean isAuditLogReadEntriesEnabled() {
        return Boolean.valueOf(getProperty(AUDIT_LOG_READ_ENTRIES));
    }

    public void setAuditLogReadEntriesEnabled(boolean value) {
        setProperty(AUDIT_LOG_READ_ENTRIES, String.valueOf(value));
    }

    public int getMinumumPasswordLength() {
        // Unset reads as a minimum length of 0.
        final String minLength = getProperty(MIN_PASS_LENGTH, "0");
        return Integer.parseInt(minLength);
    }

    public void setMinimumPasswordLength(int value) {
        setProperty(MIN_PASS_LENGTH, String.valueOf(value));
    }

    public boolean isEnableInactiveLinks() {
        return Boolean.valueOf(getProperty(ENABLE_INACTIVE_LINKS));
    }

    public void setEnableInactiveLinks(boolean value) {
        setProperty(ENABLE_INACTIVE_LINKS, Boolean.toString(value));
    }

    public boolean isEnablePromptOnUse() {
        return Boolean.valueOf(getProperty(ENABLE_PROMPT_ON_USE));
    }

    public void setEnablePromptOnUse(boolean value) {
        setProperty(ENABLE_PROMPT_ON_USE, Boolean.toString(value));
    }

    public boolean isEnableAllowFailure() {
        return Boolean.valueOf(getProperty(ENABLE_ALLOW_FAILURE));
    }

    public void setEnableAllowFailure(boolean value) {
        setProperty(ENABLE_ALLOW_FAILURE, Boolean.toString(value));
    }

    public boolean isRequireComplexPasswords() {
        return Boolean.valueOf(getProperty(COMPLEX_PASSWORDS));

    }

    public void setRequireComplexPasswords(boolean value) {
        setProperty(COMPLEX_PASSWORDS, Boolean.toString(value));
    }

    public boolean isRequireCommentProcessChanges() {
        return Boolean.valueOf(getProperty(COMMENT_PROCESS_CHANGE));

    }

    public void setRequireCommentProcessChanges(boolean value) {
        setProperty(COMMENT_PROCESS_CHANGE, Boolean.toString(value));
    }

    public boolean isEnforceDeployedVersionIntegrity() {
        return Boolean.valueOf(getProperty(ENFORCE_VERSION_INTEGRITY));
    }

    public void setEnforceDeployedVersionIntegrity(boolean value) {
        setProperty(ENFORCE_VERSION_INTEGRITY, Boolean.toString(value));
    }

    public String getCookieKeyString() {
        return getProperty(COOKIE_KEY);
    }

    public void setCookieKeyString(String cookieKeyString) {
        setProperty(COOKIE_KEY, cookieKeyString);
    }

    public boolean isEnableUIDebugging() {
        final String enableUIDebuggingString = getProperty(ENABLE_UI_DEBUGGING);
        return Boolean.valueOf(enableUIDebuggingString);
    }

    /**
     * @param enableDebugging whether UI debugging is enabled
     */
    public void setEnableUIDebugging(Boolean enableDebugging) {
        // enableDebugging must be non-null, because toString is called on it; the same holds for
        // the other Boolean-typed setters.
        setProperty(ENABLE_UI_DEBUGGING, enableDebugging.toString());
    }

    public boolean isEnableMaintenanceMode() {
        final String enableMaintenanceMode = getProperty(MAINTENANCE_MODE);
        return Boolean.valueOf(enableMaintenanceMode);
    }

    /**
     * @param enableMaintenanceMode boolean so the server can be put into maintenance mode
     */
    public void setEnableMaintenanceMode(Boolean enableMaintenanceMode) {
        setProperty(MAINTENANCE_MODE, enableMaintenanceMode.toString());
    }

    public boolean isFailProcessesWithUnresolvedProperties() {
        final String failProcessesWithUnresolvedProperties =
                getProperty(FAIL_ON_UNRESOLVED_PROPERTIES);
        return Boolean.valueOf(failProcessesWithUnresolvedProperties);
    }

    /**
     * @param fail boolean so processes will fail with unresolved properties
     */
    public void setFailProcessesWithUnresolvedProperties(Boolean fail) {
        setProperty(FAIL_ON_UNRESOLVED_PROPERTIES, fail.toString());
    }

    public Locale getDefaultLocale() {
        String defaultLocaleString = getProperty(DEFAULT_LOCALE);
        // Starts from TranslateUtil's current default and is replaced only by a match in the loop
        // below.
        Locale result = TranslateUtil.getDefaultLocale();

        // Compares the stored text with each supported locale's toString. The loop does not break,
        // so if several entries match, the last one wins. Example: a stored "xx" matches none, so
        // the TranslateUtil default is returned.
        for (Locale locale : ServerConstants.SUPPORTED_LOCALES) {
            if (locale.toString().equals(defaultLocaleString)) {
                result = locale;
            }
        }

        return result;
    }

    /**
     * @param defaultLocale the default Locale for the server
     */
    public void setDefaultLocale(Locale defaultLocale) {
        // Also updates TranslateUtil, so the new default takes effect in this process straight
        // away. defaultLocale must be non-null.
        setProperty(DEFAULT_LOCALE, defaultLocale.toString());
        TranslateUtil.setDefaultLocale(defaultLocale);
    }

    public Snapshot.SnapshotLockType getDefaultSnapshotLockType() {
        // Defaults to ALL.
        Snapshot.SnapshotLockType result = Snapshot.SnapshotLockType.ALL;
        String defaultSnapshotLockTypeString = getProperty(DEFAULT_SNAPSHOT_LOCK_TYPE);

        // Empty or unset means ALL. Any other text must be the exact name of a SnapshotLockType
        // constant, or valueOf throws IllegalArgumentException.
        if (!StringUtils.isEmpty(defaultSnapshotLockTypeString)) {
            result = Snapshot.SnapshotLockType.valueOf(defaultSnapshotLockTypeString);
        }
        return result;
    }

    /**
     * @param defaultSnapshotLockType the default snapshot lock type for the server
     */
    public void setDefaultSnapshotLockType(Snapshot.SnapshotLockType defaultSnapshotLockType) {
        setProperty(DEFAULT_SNAPSHOT_LOCK_TYPE, defaultSnapshotLockType.toString());
    }

    public File getPatchesDir() {
        // Fixed by ServerConstants rather than a stored setting; there is no setter.
        return ServerConstants.PATCHES_DIR;
    }

    public UCDLicenseType getServerLicenseType() {
        String result = getProperty(SERVER_LICENSE_TYPE);
        return UCDLicenseType.getEnum(result);
    }

    public UCDLicenseType getServerLicenseBackupType() {
        String result = getProperty(SERVER_LICENSE_BACKUP_TYPE);
        return UCDLicenseType.getEnum(result);
    }

    public void setServerLicenseType(UCDLicenseType value) {
        setProperty(SERVER_LICENSE_TYPE, value.toString());
        // Setting the primary type also calls the license service's updateServerIlmtFile. The
        // backup type setter only stores its value.
        LicenseServiceLookup.getLicenseService().updateServerIlmtFile(value);
    }

    public void setServerLicenseBackupType(UCDLicenseType value) {
        setProperty(SERVER_LICENSE_BACKUP_TYPE, value.toString());
    }

    public String getRclServerUrl() {
        return getProperty(SERVER_LICENSE_URL);
    }

    public void setRclServerUrl(String value) {
        setProperty(SERVER_LICENSE_URL, value);
    }

    public boolean getAgentAutoLicense() {
        String value = getProperty(AGENT_AUTO_LICENSE);
        return Boolean.valueOf(value);
    }

    public void setAgentAutoLicense(boolean value) {
        setProperty(AGENT_AUTO_LICENSE, Boolean.toString(value));
    }

    public void initializeLicensing() {
        String serverId = getProperty(SERVER_ID);
        // Runs only while no server id is stored, so repeated calls keep the first id and key.
        if (StringUtils.isEmpty(serverId)) {
            // The id is a random UUID, and the license key built below embeds it.
            serverId = UUID.randomUUID().toString();
            setProperty(SERVER_ID, serverId);
            try {
            	// The key is the encrypted text "<server id>|<current millis>".
            	// getServerInstallDate later decrypts it and splits it at the pipe to recover that
            	// time.
            	setProperty(SERVER_LICENSE_KEY,
            		CryptStringUtil.getDefaultInstance().encryptPBE(
                    serverId + "|" + System.currentTimeMillis()));
            }
            catch (GeneralSecurityException e) {
            	throw new RuntimeException("Failed to initialize licensing", e);
            }
        }
    }

    public Date getServerInstallDate() {
        // Stays null unless a key exists and names the stored server id.
        Date result = null;
        String encryptedLicenseKey = getProperty(SERVER_LICENSE_KEY);

        if (!StringUtils.isEmpty(encryptedLicenseKey)) {
        	String licenseKey;
        	try {
	            licenseKey = CryptStringUtil.decrypt(encryptedLicenseKey);
            }
            catch (GeneralSecurityException e) {
            	throw new RuntimeException("Failed to initialize licensing", e);
            }
            // split takes a regular expression, hence the escaped pipe. Example: a decrypted
            // "abc|12345" gives ["abc", "12345"].
            String[] keyParts = licenseKey.split("\\|");
            String serverId = getProperty(SERVER_ID);

            // A date is returned only when the id inside the key equals the stored server id.
            // Example: with server id "abc", the key above yields new Date(12345); with any other
            // id, the result is null.
            if (StringUtils.equals(serverId, keyParts[0])) {
                Long installDate = Long.valueOf(keyParts[1]);
                return new Date(installDate);
            }
        }

        return result;
    }

    /** Get server property through the PropSheet system. */
    private String getProperty(String propName) {
        // The one-argument form uses the empty string as its default.
        return getProperty(propName, "");
    }

    private String getProperty(String propName, String defaultValue) {
        String result = null;

        // Each read runs in its own transaction. end sits in finally, so the transaction is closed
        // even when the lookup throws; commit is reached only on success.
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // Every read and write in this class uses this same fixed sheet id.
            PropSheet propSheet = PropSheetFactoryRegistry.getFactory().getPropSheetForId(
                    UUID.fromString("00000000-0000-0000-0000-000000000001"));
            result = propSheet.getPropValue(propName);

            txman.commit();
        }
        finally {
            txman.end();
        }

        // An empty stored string and a missing value both fall back to the default. So where the
        // default is non-empty, a setting stored as empty reads back as the default.
        if (StringUtils.isEmpty(result)) {
            result = defaultValue;
        }

        return result;
    }

    /**
     * Writes through the same sheet id but opens no transaction of its own, unlike getProperty. A
     * null value is passed straight through; the agent setters use this to clear their key.
     */
    private void setProperty(String propName, String value) {
        PropSheet propSheet = PropSheetFactoryRegistry.getFactory().getPropSheetForId(
                UUID.fromString("00000000-0000-0000-0000-000000000001"));
        propSheet.setPropValue(propName, value);
    }

    public boolean isEnableConfigurationDriftTab() {
        // Boolean.getBoolean reads the JVM system property with this name, not the PropSheet. This
        // flag is therefore set only at JVM level and has no setter here.
        return Boolean.getBoolean(ENABLE_CONFIG_DRIFT);
    }

    public Agent getArtifactAgent() {
        Agent result = null;
        String agentIdString = getProperty(INTEGRATION_AGENT);

        // Without a stored id, the method returns null and makes no lookup.
        if (!StringUtils.isEmpty(agentIdString)) {
            // Saves the caller's user, switches to the admin user for the lookup, and restores the
            // caller in finally. The lookup is thus not limited by the caller's rights, and the
            // caller is restored even if UUID.fromString throws on a malformed id.
            SecurityUser user = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getAdminUser());
                UUID agentId = UUID.fromString(agentIdString);
                result = AgentFactory.getInstance().getUnGhostedAgentForId(agentId);
            }
            finally {
                UserLookup.setUser(user);
            }
        }

        return result;
    }
    public Agent getWinRSAgent() {
        Agent result = null;
        // Same admin-switch lookup as getArtifactAgent, but for the WinRS agent key.
        String agentIdString = getProperty(WINRS_AGENTINSTALL_AGENT);

        if (!StringUtils.isEmpty(agentIdString)) {
            SecurityUser user = UserLookup.getUser();
            try {
                UserLookup.setUser(UserLookup.getAdminUser());
                UUID agentId = UUID.fromString(agentIdString);
                result = AgentFactory.getInstance().getUnGhostedAgentForId(agentId);
            }
            finally {
                UserLookup.setUser(user);
            }
        }

        return result;
    }

    public void setWinRSAgent(Agent agent) {
        // A null agent stores null to clear the setting. Otherwise the agent's id is stored as a
        // string, which getWinRSAgent parses back with UUID.fromString.
        if (agent == null) {
            setProperty(WINRS_AGENTINSTALL_AGENT, null);
        }
        else {
            setProperty(WINRS_AGENTINSTALL_AGENT, agent.getId().toString());
        }

    }

    public void setArtifactAgent(Agent agent) {
        // Same clearing and id-string rule as setWinRSAgent, for the artifact agent key.
        if (agent == null) {
            setProperty(INTEGRATION_AGENT, null);
        }
        else {
            setProperty(INTEGRATION_AGENT, agent.getId().toString());
        }
    }

    public Tag getIntegrationTag() {
        // The tag is looked up by name among Agent tags. An unset setting passes the empty string
        // to getTagForName.
        return TagFactory.getInstance().getTagForName(Agent.class, getProperty(INTEGRATION_TAG));
    }

    public void setIntegrationTag(String tagName) {
        setProperty(INTEGRATION_TAG, tagName);
    }

    public void setSuppressAlerts(Boolean suppress) {
        // suppress must be non-null, because toString is called on it.
        setProperty(SUPPRESS_ALL_ALERTS, suppress.toString());
    }

    public Boolean getSuppressAlerts() {
        return Boolean.valueOf(getProperty(SUPPRESS_ALL_ALERTS));
    }

    /**
     * The message shown to every user; empty when unset. Its timestamp tells one message from the
     * next, so a dismissed message does not hide a later one.
     */
    public String getMessageOfTheDay() {
        return getProperty(MESSAGE_OF_THE_DAY);
    }

    public long getMessageOfTheDayTimestamp() {
        // Unset reads as 0; parseLong throws NumberFormatException on non-numeric text.
        return Long.parseLong(getProperty(MESSAGE_OF_THE_DAY_TIMESTAMP, "0"));
    }

    /**
     * Whether process edits go to drafts (used together with Features.isSafeEditEnabled).
     */
    public boolean isSafeEditEnabled() {
        return Boolean.valueOf(getProperty(SAFE_EDIT));
    }

    public boolean isRequireProcessPromotionApproval() {
        return Boolean.valueOf(getProperty(REQUIRE_PROCESS_PROMOTION_APPROVAL));
    }

    /**
     * Seconds a plugin step's auth token stays valid; unset reads as one day.
     */
    public int getPluginStepTokenExpiry() {
        // Parsed with Integer.parseInt, so a non-numeric stored value throws
        // NumberFormatException.
        return Integer.parseInt(getProperty(PLUGIN_STEP_TOKEN_EXPIRY, "86400"));
    }

    /**
     * How deep processes may run nested processes; unset reads as 100.
     */
    public int getWorkflowMaxDepth() {
        return Integer.parseInt(getProperty(WORKFLOW_MAX_DEPTH, "100"));
    }

    /**
     * Whether a new resource gets its role's default child folders.
     */
    public boolean isCreateDefaultChildren() {
        return Boolean.valueOf(getProperty(CREATE_DEFAULT_CHILDREN));
    }

    /**
     * Whether a component's environment properties are mapped after (and so override) the
     * environment's own properties.
     */
    public boolean shouldEnvCompPropsOverrideEnvProps() {
        return Boolean.valueOf(getProperty(ENV_COMP_PROPS_OVERRIDE_ENV_PROPS));
    }

    /**
     * Whether a child process's properties are also copied into the parent's cached context.
     */
    public boolean shouldCopyChildPropertiesToParentContext() {
        return Boolean.valueOf(getProperty(COPY_CHILD_PROPS_TO_PARENT_CONTEXT));
    }

    public String getBaseTextDir() {
        // A per-user setting, not a server one: it is read from the UserPreferences of the user
        // UserLookup returns, and is null when there is no such user.
        String result = null;
        SecurityUser user = UserLookup.getUser();
        if (user != null) {
            UserPreferences preferences = new UserPreferences(user);
            result = preferences.getBaseTextDir();
        }
        return result;
    }

    public String getCalendar() {
        // Same per-user lookup as getBaseTextDir, returning the user's calendar preference, or
        // null when no user is set.
        String result = null;
        SecurityUser user = UserLookup.getUser();
        if (user != null) {
            UserPreferences preferences = new UserPreferences(user);
            result = preferences.getCalendar();
        }
        return result;
    }
}
