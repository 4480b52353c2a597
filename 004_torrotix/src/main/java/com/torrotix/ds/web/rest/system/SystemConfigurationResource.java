/*
 * Serves REST endpoints under /system/configuration that read and update the server-wide
 * SystemConfiguration singleton. It also lists installed patch jars and their overlapping entries,
 * reads and writes the log4j configuration, builds a diagnostics zip, reports the slowest request
 * URLs and produces a JVM thread dump. The keys written by getBasicJSON match the keys parsed by
 * saveSystemConfiguration, so enableUIDebugging can send the read output straight back into the
 * save. Saves are partial: a key that yields null leaves the stored setting as it is. Most
 * endpoints first assert the "Settings Tab" action, while the thread dump checks the user's action
 * list itself.
 */
package com.torrotix.ds.web.rest.system;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.notification.NotificationException;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.UDeployServer;
import com.torrotix.ds.cleanup.CleanupAuditLogsScheduledEvent;
import com.torrotix.ds.cleanup.CleanupRestCallLogScheduledEvent;
import com.torrotix.ds.cleanup.CleanupScheduledEvent;
import com.torrotix.ds.cleanup.HistoryCleanupScheduledEvent;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.plugin.source.SourceConfigExecutionService;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.audit.RequestAuditEntry;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDLicenseType;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.subsys.system.SystemFactory;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.ds.util.server.ServerLayoutService;
import com.torrotix.ds.web.param.agent.AgentParam;
import com.torrotix.ds.web.rest.logs.RequestAuditEntryResource;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityUser;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.TransactionException;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.jdom.JDOMException;

@Path("/system/configuration")
public class SystemConfigurationResource
    extends AbstractResource<SystemConfiguration> {

    /**
     * Shared logger; it records mail-service restart failures and cleanup problems while building
     * the diagnostics zip, none of which are passed back to the caller.
     */
    private static final Logger log = Logger.getLogger(SystemConfigurationResource.class);
    /**
     * Name used in the Content-disposition header when a thread dump is requested as a file
     * download.
     */
    private final String THREAD_DUMP_FILE_NAME = "threadDump.txt";

    /**
     * Returns a new instance on every call rather than a shared one; the class holds no mutable
     * instance state, so separate instances behave the same.
     */
    public static SystemConfigurationResource getInstance() {
        return new SystemConfigurationResource();
    }

    /**
     * Gets the basic JSON for a system.
     * @param systemConfiguration the system configuration
     * @return JSONObject
     * @throws Exception if something goes wrong
     */
    @Override
    protected JSONObject getBasicJSON(SystemConfiguration systemConfiguration) throws Exception {
        // Builds a flat object with one key per setting; optional references (artifact agent,
        // WinRS agent, integration tag) are left out entirely when unset, so clients must treat a
        // missing key as "none".
        JSONObject result = new JSONObject();
        result.put("externalURL", systemConfiguration.getExternalURL());
        result.put("externalUserURL", systemConfiguration.getExternalUserURL());
        result.put("repoAutoIntegrationPeriod", systemConfiguration.getRepoAutoIntegrationPeriod());
        result.put("deployMailHost", systemConfiguration.getDeployMailHost());
        result.put("deployMailPassword", systemConfiguration.getDeployMailPassword());
        result.put("deployMailPort", systemConfiguration.getDeployMailPort());
        result.put("deployMailSecure", systemConfiguration.getDeployMailSecure());
        result.put("deployMailSender", systemConfiguration.getDeployMailSender());
        result.put("deployMailUsername", systemConfiguration.getDeployMailUsername());
        result.put("cleanupHourOfDay", systemConfiguration.getCleanupHourOfDay());
        result.put("cleanupDaysToKeep", systemConfiguration.getCleanupDaysToKeep());
        result.put("cleanupCountToKeep", systemConfiguration.getCleanupCountToKeep());
        result.put("cleanupArchivePath", systemConfiguration.getCleanupArchivePath());
        result.put("historyCleanupEnabled", systemConfiguration.isHistoryCleanupEnabled());
        result.put("historyCleanupHour", systemConfiguration.getHistoryCleanupHourOfDay());
        result.put("historyCleanupMinute", systemConfiguration.getHistoryCleanupMinutesOfHour());
        result.put("historyCleanupDuration", systemConfiguration.getHistoryCleanupDuration());
        result.put("historyCleanupDaysToKeep", systemConfiguration.getHistoryCleanupDaysToKeep());
        result.put("auditLogCleanupEnabled", systemConfiguration.isAuditLogCleanupEnabled());
        result.put("auditLogCleanupHour", systemConfiguration.getAuditLogCleanupHour());
        result.put("auditLogCleanupMinute", systemConfiguration.getAuditLogCleanupMinute());
        result.put("auditLogRetentionLength", systemConfiguration.getAuditLogRetentionLength());
        result.put("auditLogReadEntriesEnabled", systemConfiguration.isAuditLogReadEntriesEnabled());
        result.put("enableInactiveLinks", systemConfiguration.isEnableInactiveLinks());
        result.put("enablePromptOnUse", systemConfiguration.isEnablePromptOnUse());
        result.put("enableAllowFailure", systemConfiguration.isEnableAllowFailure());
        result.put("validateAgentIp", systemConfiguration.isValidateAgentIp());
        result.put("skipCollectPropertiesForExistingAgents",
                systemConfiguration.isSkipCollectPropertiesForExistingAgents());
        result.put("requireComplexPasswords", systemConfiguration.isRequireComplexPasswords());
        result.put("minimumPasswordLength", systemConfiguration.getMinumumPasswordLength());
        result.put("enableUIDebugging", systemConfiguration.isEnableUIDebugging());
        result.put("enableMaintenanceMode", systemConfiguration.isEnableMaintenanceMode());
        result.put("requireCommentForProcessChanges", systemConfiguration.isRequireCommentProcessChanges());
        result.put("failProcessesWithUnresolvedProperties", systemConfiguration.isFailProcessesWithUnresolvedProperties());
        result.put("enforceDeployedVersionIntegrity", systemConfiguration.isEnforceDeployedVersionIntegrity());
        // The artifact agent is written as both id and name, and the save path accepts either form
        // through AgentParam.
        Agent agent = systemConfiguration.getArtifactAgent();
        if (agent != null) {
            result.put("artifactAgent", agent.getId());
            result.put("artifactAgentName", agent.getName());
        }

        // Only the id is emitted here; saving resolves the value back through AgentParam, which
        // accepts an id or a name.
        Agent winRSAgent = systemConfiguration.getWinRSAgent();
        if (winRSAgent != null) {
            result.put("winRSAgent", winRSAgent.getId());
        }

        // The tag is emitted by name because saveSystemConfiguration looks tags up by name with
        // TagFactory.getTagForName.
        Tag tag = systemConfiguration.getIntegrationTag();
        if (tag != null) {
            result.put("integrationTag", tag.getName());
        }

        result.put("serverLicenseType", systemConfiguration.getServerLicenseType().getDisplayString());
        result.put("serverLicenseBackupType", systemConfiguration.getServerLicenseBackupType().getDisplayString());

        // The "#DEVMODE#" marker is shown as an empty string. On save an empty rclServerUrl is
        // ignored, so a read-then-save round trip keeps the stored marker unchanged.
        String rclServerUrl = systemConfiguration.getRclServerUrl();
        if ("#DEVMODE#".equals(rclServerUrl)) {
            rclServerUrl = "";
        }
        result.put("rclServerUrl", rclServerUrl);

        // These three values come from the SystemConfiguration singleton and TranslateUtil rather
        // than from the systemConfiguration argument.
        result.put("agentAutoLicense", SystemConfiguration.getInstance().getAgentAutoLicense());
        result.put("defaultLocale", TranslateUtil.getDefaultLocale());
        result.put("defaultSnapshotLockType", SystemConfiguration.getInstance().getDefaultSnapshotLockType());

        return result;
    }

    /**
     * Gets the system configuration as JSON.
     * @return JSON representing system configuration
     * @throws Exception if something goes wrong
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSystemConfiguration() throws Exception {
        // Rejects callers lacking the "Settings Tab" action before any configuration is
        // serialized.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        return toJSON(SystemConfiguration.getInstance());
    }

    /**
     * Gets the property sheet of the system.
     * @return JSON
     * @throws Exception if something goes wrong
     */
    @GET
    @Path("/propSheet")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject getSystemPropSheet() throws Exception {
        // Serializes the system property sheet with the ALL output type, so every part
        // PropSheetResource can emit is included.
        return PropSheetResource.getInstance().toJSON(SystemPropertyFactory.getInstance().getSystemPropSheet(),
                new JSONOutputType[] {JSONOutputType.ALL});
    }

    /**
     * Updates the system configuration.
     * @param input the submitted configuration as JSON
     * @throws Exception if something goes wrong
     */
    @PUT
    public void saveSystemConfiguration(String input) throws Exception {
        // The same permission check guards writes, so the enableUIDebugging round trip is guarded
        // twice.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");

        // Every setting is parsed up front. Each value is then null-checked before its setter, so
        // a request can carry only the keys it wants to change.
        JSONObject submittedJson = new JSONObject(input);
        String externalURL = JSONUtilities.getStringFromJsonObject(submittedJson, "externalURL");
        String externalUserURL = JSONUtilities.getStringFromJsonObject(submittedJson, "externalUserURL");
        Long repoAutoIntegrationPeriod = JSONUtilities.getLongFromJsonObject(submittedJson, "repoAutoIntegrationPeriod");
        Integer cleanupHourOfDay = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupHourOfDay");
        Integer cleanupDaysToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupDaysToKeep");
        Integer cleanupCountToKeep = JSONUtilities.getIntegerFromJsonObject(submittedJson, "cleanupCountToKeep");
        String cleanupArchivePath = JSONUtilities.getStringFromJsonObject(submittedJson, "cleanupArchivePath");
        Boolean enableInactiveLinks = JSONUtilities.getBooleanFromJsonObject(submittedJson, "enableInactiveLinks");
        Boolean enablePromptOnUse = JSONUtilities.getBooleanFromJsonObject(submittedJson, "enablePromptOnUse");
        Boolean enableAllowFailure = JSONUtilities.getBooleanFromJsonObject(submittedJson, "enableAllowFailure");
        Boolean requireComplexPasswords = JSONUtilities.getBooleanFromJsonObject(submittedJson, "requireComplexPasswords");
        Boolean validateAgentIp = JSONUtilities.getBooleanFromJsonObject(submittedJson, "validateAgentIp");
        Boolean skipCollectPropertiesForExistingAgents = JSONUtilities.getBooleanFromJsonObject(submittedJson, "skipCollectPropertiesForExistingAgents");
        Integer minimumPasswordLength = JSONUtilities.getIntegerFromJsonObject(submittedJson, "minimumPasswordLength");
        String rclServerUrl = JSONUtilities.getStringFromJsonObject(submittedJson, "rclServerUrl");
        Boolean enableUIDebugging = JSONUtilities.getBooleanFromJsonObject(submittedJson, "enableUIDebugging");
        Boolean enableMaintenanceMode = JSONUtilities.getBooleanFromJsonObject(submittedJson, "enableMaintenanceMode");
        Boolean requireCommentProcessChanges = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "requireCommentForProcessChanges");
        Boolean enforceVersionIntegrity = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "enforceDeployedVersionIntegrity");
        Boolean agentAutoLicense = JSONUtilities.getBooleanFromJsonObject(submittedJson, "agentAutoLicense");
        Boolean failProcessesWithUnresolvedProperties = JSONUtilities.getBooleanFromJsonObject(submittedJson,
                "failProcessesWithUnresolvedProperties");
        String defaultLocaleString = JSONUtilities.getStringFromJsonObject(submittedJson, "defaultLocale");
        String defaultSnapshotLockTypeString =
                JSONUtilities.getStringFromJsonObject(submittedJson, "defaultSnapshotLockType");

        // The tag name is validated before any setter runs, so an unknown tag rejects the request
        // with nothing changed. This differs from the checks at 314 and 406, which run after
        // earlier settings have already been applied.
        String tagName = JSONUtilities.getStringFromJsonObject(submittedJson, "integrationTag");
        if  (tagName != null && tagName.length() > 0
                && TagFactory.getInstance().getTagForName(Agent.class, tagName) == null) {
            throw new TranslatableException("No tag with the name: %s", tagName);
        }

        SystemConfiguration config = SystemConfiguration.getInstance();
        if (externalURL != null) {
            config.setExternalURL(externalURL);
        }
        if (externalUserURL != null) {
            config.setExternalUserURL(externalUserURL);
        }
        if (repoAutoIntegrationPeriod != null) {
            config.setRepoAutoIntegrationPeriod(repoAutoIntegrationPeriod);
        }

        // Mail settings go through a helper that restarts the mail service only when a submitted
        // value actually differs.
        saveMailConfiguration(config, submittedJson);

        if (cleanupHourOfDay != null) {
            config.setCleanupHourOfDay(cleanupHourOfDay);
        }
        if (cleanupDaysToKeep != null) {
            config.setCleanupDaysToKeep(cleanupDaysToKeep);
        }
        if (cleanupCountToKeep != null) {
            config.setCleanupCountToKeep(cleanupCountToKeep);
        }
        if (cleanupArchivePath != null) {
            config.setCleanupArchivePath(cleanupArchivePath);
        }
        // Both cleanup events are rescheduled after the cleanup fields are set, so scheduling sees
        // the new hour and limits. This happens on every save, even when no cleanup key was sent.
        CleanupScheduledEvent.scheduleNextEvent();
        CleanupRestCallLogScheduledEvent.scheduleNextEvent();
        saveHistoryAndAuditLogCleanupConfiguration(config, submittedJson);
        if (enableInactiveLinks != null) {
            config.setEnableInactiveLinks(enableInactiveLinks.booleanValue());
        }
        if (enablePromptOnUse != null) {
            config.setEnablePromptOnUse(enablePromptOnUse.booleanValue());
        }

        if (enableAllowFailure != null) {
            config.setEnableAllowFailure(enableAllowFailure.booleanValue());
        }
        if (requireComplexPasswords != null) {
            config.setRequireComplexPasswords(requireComplexPasswords.booleanValue());
        }
        if (minimumPasswordLength != null) {
            config.setMinimumPasswordLength(minimumPasswordLength.intValue());
        }
        if (validateAgentIp != null) {
            config.setValidateAgentIp(validateAgentIp.booleanValue());
        }
        if (skipCollectPropertiesForExistingAgents != null) {
            config.setSkipCollectPropertiesForExistingAgents(skipCollectPropertiesForExistingAgents.booleanValue());
        }
        if (enableUIDebugging != null) {
            config.setEnableUIDebugging(enableUIDebugging.booleanValue());
        }
        if (enableMaintenanceMode != null) {
            config.setEnableMaintenanceMode(enableMaintenanceMode.booleanValue());
        }
        if (requireCommentProcessChanges != null) {
            config.setRequireCommentProcessChanges(requireCommentProcessChanges.booleanValue());
        }
        if (enforceVersionIntegrity != null) {
            config.setEnforceDeployedVersionIntegrity(enforceVersionIntegrity);
        }
        if (failProcessesWithUnresolvedProperties != null) {
            config.setFailProcessesWithUnresolvedProperties(failProcessesWithUnresolvedProperties);
        }
        // Boolean.valueOf yields true only for the string "true" in any case. An absent key gives
        // null, which yields false, so the artifact-agent branch below runs by default.
        boolean useTagForImports = Boolean.valueOf(
                JSONUtilities.getStringFromJsonObject(submittedJson, "useTagForIntegration"));
        if (useTagForImports) {
            // When tagName is empty this lookup returns a tag only if one has that name. A null
            // tag that differs from the current one clears the integration tag without the
            // canAssignTag check.
            Tag tag = TagFactory.getInstance().getTagForName(Agent.class, tagName);
            if (!ObjectUtils.equals(tag, config.getIntegrationTag())) {
                if (tag != null && !SourceConfigExecutionService.getInstance().canAssignTag(tag)) {
                    throw new TranslatableException(
                        "For the following tag: %s. Either no agent is using the tag or"
                        + " you do not have write access to all agents using the tag.", tagName);
                }
                // An integration tag and an artifact agent are kept mutually exclusive: assigning
                // a tag clears the agent, and resolving an agent below clears the tag.
                config.setIntegrationTag(tagName);
                config.setArtifactAgent(null);
            }
        }
        else {
            // An empty or absent agent value leaves both the artifact agent and the integration
            // tag untouched.
            String artifactAgentNameOrId = JSONUtilities.getStringFromJsonObject(submittedJson, "artifactAgent");
            if (!StringUtils.isEmpty(artifactAgentNameOrId)) {
                AgentParam agentParam = new AgentParam(artifactAgentNameOrId);

                // The agent is resolved as the admin user so that lookup does not depend on the
                // caller's visibility. The finally block restores the caller even if resolution
                // throws, and read permission is then enforced explicitly with assertRead.
                SecurityUser user = UserLookup.getUser();
                Agent artifactAgent;
                try {
                    UserLookup.setUser(UserLookup.getAdminUser());
                    artifactAgent = agentParam.getValue();
                } finally {
                    UserLookup.setUser(user);
                }

                if (artifactAgent != null) {
                    Agent existingArtifactAgent = config.getArtifactAgent();
                    if (!ObjectUtils.equals(existingArtifactAgent, artifactAgent)) {
                        // assertRead runs only when the agent actually changes, so re-saving the
                        // current agent never fails on permissions.
                        artifactAgent.assertRead();
                        config.setArtifactAgent(artifactAgent);
                    }
                    // The integration tag is cleared whenever an agent resolves, even if that
                    // agent was already the artifact agent.
                    config.setIntegrationTag(null);
                }
            }
        }

        // "NONE" explicitly clears the WinRS agent. An empty value leaves it unchanged, and any
        // other value is resolved as an id or name.
        String winRSAgentIdOrName = JSONUtilities.getStringFromJsonObject(submittedJson, "winRSAgent");
        if (!StringUtils.isEmpty(winRSAgentIdOrName)) {
            if (winRSAgentIdOrName.equals("NONE")) {
                config.setWinRSAgent(null);
            }
            else {
                AgentParam winRSAgentParam = new AgentParam(winRSAgentIdOrName);

                SecurityUser user = UserLookup.getUser();
                Agent winRSAgent;
                try {
                    // Same admin-then-restore pattern as the artifact agent, with assertRead
                    // applied only on a change.
                    UserLookup.setUser(UserLookup.getAdminUser());
                    winRSAgent = winRSAgentParam.getValue();
                } finally {
                    UserLookup.setUser(user);
                }

                if (winRSAgent != null) {
                    Agent existingWinRSAgent = config.getWinRSAgent();
                    if (!ObjectUtils.equals(existingWinRSAgent, winRSAgent)) {
                        winRSAgent.assertRead();
                        config.setWinRSAgent(winRSAgent);
                    }
                }
            }
        }
        
        // The license server URL is switched only for a non-empty value that differs from the
        // stored one. For SERVER_AUTHORIZED or SERVER_PVU licensing, the current license and any
        // backup type other than NONE are released first, while the old URL is still configured.
        // After that the new URL is stored and the license utility reconnects.
        String currentUrl = config.getRclServerUrl();
        if (!StringUtils.isEmpty(rclServerUrl) && !StringUtils.equals(rclServerUrl, currentUrl)) {
            UCDLicenseType currentLicenseType = config.getServerLicenseType();
            if (currentLicenseType == UCDLicenseType.SERVER_AUTHORIZED
                    || currentLicenseType == UCDLicenseType.SERVER_PVU) {
                LicenseServiceLookup.getLicenseUtil().unlicenseServer(config.getServerUniqueId(), currentLicenseType);

                UCDLicenseType serverLicenseBackupType = config.getServerLicenseBackupType();
                if (serverLicenseBackupType != UCDLicenseType.NONE) {
                    LicenseServiceLookup.getLicenseUtil().unlicenseServer(config.getServerUniqueId(), serverLicenseBackupType);
                }
            }

            config.setRclServerUrl(rclServerUrl);
            LicenseServiceLookup.getLicenseUtil().reconnect();
        }

        if (agentAutoLicense != null) {
            config.setAgentAutoLicense(agentAutoLicense);
        }
        
        // The submitted string must equal a supported locale's toString form; for example "fr"
        // matches Locale.FRENCH. Unknown strings are ignored silently, and a match equal to the
        // current default is not re-set.
        if (defaultLocaleString != null) {
            for (Locale locale : ServerConstants.SUPPORTED_LOCALES) {
                if (locale.toString().equals(defaultLocaleString)
                        && !ObjectUtils.equals(TranslateUtil.getDefaultLocale(), locale)) {
                    config.setDefaultLocale(locale);
                }
            }
        }

        // Enum valueOf needs the exact constant name and throws IllegalArgumentException
        // otherwise. Because this runs last, every earlier setting has already been applied when
        // that happens.
        if (defaultSnapshotLockTypeString != null) {
            config.setDefaultSnapshotLockType(Snapshot.SnapshotLockType.valueOf(defaultSnapshotLockTypeString));
        }
    }

    /**
     * Applies history-cleanup fields and then reschedules that event, then applies audit-log
     * fields and reschedules their event. Each reschedule follows its own group so it sees the
     * updated values.
     */
    private void saveHistoryAndAuditLogCleanupConfiguration(SystemConfiguration cfg, JSONObject json) {
        Boolean historyEnabled = JSONUtilities.getBooleanFromJsonObject(json, "historyCleanupEnabled");
        Integer historyHour = JSONUtilities.getIntegerFromJsonObject(json, "historyCleanupHour");
        Integer historyMinute = JSONUtilities.getIntegerFromJsonObject(json, "historyCleanupMinute");
        Integer historyDuration = JSONUtilities.getIntegerFromJsonObject(json, "historyCleanupDuration");
        Integer historyDaysToKeep = JSONUtilities.getIntegerFromJsonObject(json, "historyCleanupDaysToKeep");
        Boolean auditEnabled = JSONUtilities.getBooleanFromJsonObject(json, "auditLogCleanupEnabled");
        Integer auditHour = JSONUtilities.getIntegerFromJsonObject(json, "auditLogCleanupHour");
        Integer auditMinute = JSONUtilities.getIntegerFromJsonObject(json, "auditLogCleanupMinute");
        Integer auditRetention = JSONUtilities.getIntegerFromJsonObject(json, "auditLogRetentionLength");
        Boolean auditReadEntries = JSONUtilities.getBooleanFromJsonObject(json, "auditLogReadEntriesEnabled");

        if (historyEnabled != null) {
            cfg.setHistoryCleanupEnabled(historyEnabled.booleanValue());
        }
        if (historyHour != null) {
            cfg.setHistoryCleanupHourOfDay(historyHour.intValue());
        }
        if (historyMinute != null) {
            cfg.setHistoryCleanupMinutesOfHour(historyMinute.intValue());
        }
        if (historyDuration != null) {
            cfg.setHistoryCleanupDuration(historyDuration.intValue());
        }
        if (historyDaysToKeep != null) {
            cfg.setHistoryCleanupDaysToKeep(historyDaysToKeep.intValue());
        }
        HistoryCleanupScheduledEvent.scheduleNextEvent();

        if (auditEnabled != null) {
            cfg.setAuditLogCleanupEnabled(auditEnabled.booleanValue());
        }
        if (auditHour != null) {
            cfg.setAuditLogCleanupHour(auditHour.intValue());
        }
        if (auditMinute != null) {
            cfg.setAuditLogCleanupMinute(auditMinute.intValue());
        }
        if (auditRetention != null) {
            cfg.setAuditLogRetentionLength(auditRetention.intValue());
        }
        if (auditReadEntries != null) {
            cfg.setAuditLogReadEntriesEnabled(auditReadEntries.booleanValue());
        }
        CleanupAuditLogsScheduledEvent.scheduleNextEvent();
    }

    /**
     * Compares each submitted mail setting with the stored one and tracks whether anything
     * changed, so the mail service restarts at most once per save.
     */
    private void saveMailConfiguration(SystemConfiguration cfg, JSONObject json) {
        String host = JSONUtilities.getStringFromJsonObject(json, "deployMailHost");
        Long port = JSONUtilities.getLongFromJsonObject(json, "deployMailPort");
        Boolean secure = JSONUtilities.getBooleanFromJsonObject(json, "deployMailSecure");
        String username = JSONUtilities.getStringFromJsonObject(json, "deployMailUsername");
        String password = JSONUtilities.getStringFromJsonObject(json, "deployMailPassword");
        String sender = JSONUtilities.getStringFromJsonObject(json, "deployMailSender");

        boolean restartMailService = false;
        // The equals test runs on the stored value first; a null submitted host makes equals
        // false, and the following null check then skips it. This relies on the stored host being
        // non-null.
        if (cfg.getDeployMailHost().equals(host) == false && host != null) {
            cfg.setDeployMailHost(host);
            restartMailService = true;
        }
        // The port is compared as a primitive long; for example, a stored 25 and a submitted 25
        // leave the flag false.
        if (port != null && cfg.getDeployMailPort() != port.longValue()) {
            cfg.setDeployMailPort(port);
            restartMailService = true;
        }
        if (secure != null && cfg.getDeployMailSecure() != secure.booleanValue()) {
            cfg.setDeployMailSecure(secure);
            restartMailService = true;
        }
        if (cfg.getDeployMailUsername().equals(username) == false && username != null) {
            cfg.setDeployMailUsername(username);
            restartMailService = true;
        }
        if (cfg.getDeployMailPassword().equals(password) == false && password != null) {
            cfg.setDeployMailPassword(password);
            restartMailService = true;
        }
        if (cfg.getDeployMailSender().equals(sender) == false && sender != null) {
            cfg.setDeployMailSender(sender);
            restartMailService = true;
        }

        // Restart failures are only logged, so the configuration changes made by the caller still
        // stand when the mail service cannot restart.
        if (restartMailService) {
            try {
                UDeployServer.getInstance().restartEmailService();
            }
            catch (NotificationException e) {
                log.error("Error Restarting Email Service", e);
            }
            catch (JDOMException e) {
                log.error("Error Restarting Email Service", e);
            }
            catch (IOException e) {
                log.error("Error Restarting Email Service", e);
            }
        }
    }
    
    /**
     * Reads the full configuration JSON, which also checks the "Settings Tab" action, flips one
     * key and saves the whole object back. Nothing is saved when the value already matches, which
     * avoids the rescheduling and license side effects of a full save.
     */
    @POST
    @Path("enableUIDebugging/{enabled}")
    public Response enableUIDebugging(@PathParam("enabled") final boolean enabled) throws Exception {
        final JSONObject jsonObject = getSystemConfiguration();
        final boolean originalValue = jsonObject.getBoolean("enableUIDebugging");

        if (originalValue != enabled) {
            jsonObject.put("enableUIDebugging", enabled);
            saveSystemConfiguration(jsonObject.toString());
        }

        return Response.ok().build();
    }

    /**
     * Returns the log4j configuration text as stored, behind the settings permission.
     */
    @GET
    @Path("/logconfig")
    public String getLog4JConfiguration() throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        return SystemConfiguration.getInstance().getLog4JConfiguration();
    }
    
    /**
     * Lists each .jar in the patches directory as a node with a random id, its name without ".jar"
     * ("fix-1.jar" becomes "fix-1"), its modification time and one child per file entry. Because
     * the ids come from UUID.randomUUID, they differ on every call.
     */
    @GET
    @Path("/patches")
    public JSONArray getSystemPatches() {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");

        try {
            JSONArray result = new JSONArray();
            // Maps each entry path to the names of every patch jar that contains it; a path held
            // by two or more jars counts as a conflict.
            Map<String, HashSet<String>> entries2patch = new HashMap<String, HashSet<String>>();
            
            File patchesDir = SystemConfiguration.getInstance().getPatchesDir();
            File[] patchFiles = patchesDir.listFiles();
            for (File patchFile : patchFiles) {
                String patchName = patchFile.getName();
                if (patchName.endsWith(".jar")) {
                    JSONObject json = new JSONObject();

                    json.put("id", UUID.randomUUID());
                    json.put("name", patchName.substring(0,(patchName.length() - 4)));
                    json.put("time", patchFile.lastModified());
                    
                    JSONArray children = new JSONArray();
                    ZipFile zipFile = new ZipFile(patchFile);
                    for (ZipEntry zipEntry : Collections.list(zipFile.entries())) {
                        // Directory entries and anything whose path contains META-INF are skipped,
                        // so manifests shared by every jar never count as conflicts.
                        if (zipEntry.isDirectory() || zipEntry.getName().contains("META-INF")) {
                            continue;
                        }
                        
                        JSONObject child = new JSONObject();
                        child.put("name", zipEntry.getName());
                        child.put("id", UUID.randomUUID());
                        child.put("time", patchFile.lastModified());
                        children.put(child);
                        
                        HashSet<String> patchNames = entries2patch.get(zipEntry.getName());
                        if (patchNames == null) {
                            patchNames = new HashSet<String>();
                            entries2patch.put(zipEntry.getName(), patchNames);
                        }
                        patchNames.add(patchName.substring(0,(patchName.length() - 4)));
                    }
                    
                    json.put("children", children);
                    result.put(json);
                    zipFile.close();
                }
            }
            
            // The translated "Conflicts" node is appended only when at least one path appears in
            // more than one jar. Each conflict lists the path and, under it, the jars containing
            // it.
            JSONObject conflicts = new JSONObject();
            conflicts.put("name", TranslateUtil.getInstance().getValue("Conflicts"));
            conflicts.put("id", UUID.randomUUID());
            JSONArray childConflicts = new JSONArray();
            for (Map.Entry<String, HashSet<String>> entry : entries2patch.entrySet()) {
                String conflictName = entry.getKey();
                HashSet<String> jars = entry.getValue();
                
                if (jars.size() > 1) {
                    JSONObject conflictJson = new JSONObject();
                    conflictJson.put("id", UUID.randomUUID());
                    conflictJson.put("name", conflictName);
                    
                    JSONArray conflictChildren = new JSONArray();
                    for (String jar : jars) {
                        JSONObject jarJSON = new JSONObject();
                        jarJSON.put("name", jar);
                        jarJSON.put("id", UUID.randomUUID());
                        conflictChildren.put(jarJSON);
                    }
                    
                    conflictJson.put("children", conflictChildren);
                    childConflicts.put(conflictJson);
                }
            }
            
            if (childConflicts.length() > 0) {
                conflicts.put("children", childConflicts);
                result.put(conflicts);
            }
            
            return result;
        }
        catch (IOException e) {
            throw new TransactionException("Exception gathering patches", e);
        }
        catch (JSONException e) {
            throw new TransactionException("Exception gathering patches", e);
        }
    }

    /**
     * Reads the "logconfig" string from the submitted JSON and passes it to SystemConfiguration
     * for storage.
     */
    @PUT
    @Path("/logconfig")
    public void saveLogConfig(String input) throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");

        JSONObject submittedJson = new JSONObject(input);
        String logconfig = JSONUtilities.getStringFromJsonObject(submittedJson, "logconfig");
        SystemConfiguration.getInstance().saveLog4JConfiguration(logconfig);
    }
    
    /**
     * Builds a zip in a temporary file whose entries are rooted at a folder named after the
     * timestamped fileName, then returns that file as an attachment.
     */
    @GET
    @Path("/diagnosticsFile")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadDiagnosticsFile() throws Exception {
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");

        ZipArchiveOutputStream zos = null;
        File diagnosticsFile = null;
        String fileName = "ucd-diagnostics-" + new SimpleDateFormat("yyyyMMdd-HHmm").format(new Date());

        File diagnosticDir = null;

        try {
            // createTempFile adds a random part between "temp-" and the suffix, so concurrent
            // downloads do not collide on disk. The download name still comes from fileName alone.
            diagnosticsFile = File.createTempFile("temp-", fileName + ".zip");
            zos = new ZipArchiveOutputStream(diagnosticsFile);
            zos.setMethod(ZipOutputStream.DEFLATED);
            zos.setLevel(Deflater.BEST_COMPRESSION);

            // These relative paths resolve against the process working directory: "../var/log"
            // becomes "logs" and "." becomes "bin" inside the archive.
            File varLogDirectory = new File("../var/log");
            addDirectoryToZip(varLogDirectory, "logs", zos, fileName, null);

            File confDirectory = new File(ServerLayoutService.getInstance().getHaDir(), "conf");
            // Files whose whole name matches .*\.keystore, such as server.keystore, are left out
            // of the conf copy.
            addDirectoryToZip(confDirectory, "conf", zos, fileName,
                    Collections.singletonList(".*\\.keystore"));

            File patchesDirectory = new File(ServerLayoutService.getInstance().getHaDir(), "patches");
            addDirectoryToZip(patchesDirectory, "patches", zos, fileName, null);

            File binDirectory = new File(".");
            addDirectoryToZip(binDirectory, "bin", zos, fileName, null);

            // createTempFile, delete and mkdir reserve a unique path and turn it into a staging
            // directory for the generated JSON reports.
            diagnosticDir = File.createTempFile("ucd-diagnostics", "dir");
            diagnosticDir.delete();
            diagnosticDir.mkdir();

            File recordCountsFile = new File(diagnosticDir, "recordCounts.json");
            JSONArray recordCounts = new SystemFactory().getRecordCounts();
            IO.writeTextFile(recordCountsFile, recordCounts.toString(2));

            Criteria longestCriteria = UDTxManagerLookup.get().getSession()
                    .createCriteria(RequestAuditEntry.class);
            // 1000L * 60 * 60 * 24 * 30 = 2,592,000,000 ms. The long literal keeps this above the
            // int maximum of 2,147,483,647, which would otherwise overflow.
            longestCriteria.add(Restrictions.gt("date", new Date().getTime() - (1000l * 60 * 60 * 24 * 30)));
            // This report keeps the 1000 slowest requests of the last 30 days, ordered by
            // descending duration.
            longestCriteria.addOrder(Order.desc("duration"));
            longestCriteria.setMaxResults(1000);
            List<RequestAuditEntry> longestResults = longestCriteria.list();
            File longestRequestsFile = new File(diagnosticDir, "longestRequestsLast30Days.json");
            JSONArray longestRequestsJson = new RequestAuditEntryResource().toJSON(longestResults);
            IO.writeTextFile(longestRequestsFile, longestRequestsJson.toString(2));

            Criteria recentCriteria = UDTxManagerLookup.get().getSession()
                    .createCriteria(RequestAuditEntry.class);
            // This second query has no date filter: it takes the 5000 newest audit entries of any
            // age.
            recentCriteria.addOrder(Order.desc("date"));
            recentCriteria.setMaxResults(5000);
            List<RequestAuditEntry> latestResults = recentCriteria.list();
            File latestRequestsFile = new File(diagnosticDir, "latest5000Requests.json");
            JSONArray latestRequestsJson = new RequestAuditEntryResource().toJSON(latestResults);
            IO.writeTextFile(latestRequestsFile, latestRequestsJson.toString(2));

            addDirectoryToZip(diagnosticDir, "diagnostics", zos, fileName, null);
        }
        finally {
            try {
                if (diagnosticDir != null) {
                    IO.delete(diagnosticDir);
                }
            }
            catch (Exception e) {
                log.warn("Failed to delete diagnostics staging directory", e);
            }
            
            if (zos != null) {
                try {
                    zos.close();
                }
                catch (Exception e) {
                    log.warn("Failed to close zip output stream", e);
                }
            }
        }

        // The temp file is removed only when the JVM exits, because the response still has to
        // stream it after this method returns.
        diagnosticsFile.deleteOnExit();

        // Both the plain filename and the RFC 5987 filename* form are sent URL-encoded, so clients
        // that understand either form get the same name.
        Response.ResponseBuilder builder = Response.ok(diagnosticsFile, MediaType.APPLICATION_OCTET_STREAM_TYPE)
            .header("Pragma", "public")
            .header("Cache-Control", "max-age=0")
            .header("Content-disposition", "attachment; filename=\"" + 
                    URLEncoder.encode(fileName, "UTF-8") + ".zip\"; " +
                    "filename*=UTF-8''" + URLEncoder.encode(fileName + ".zip", "UTF-8"));

        return builder.build();
    }
    
    @SuppressWarnings("rawtypes")
    @GET
    @Path("longestUrls")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONArray getLongestUrls(@QueryParam("sortField") String sortField,
                                         @QueryParam("daysOfHistory") Integer daysOfHistory) throws JSONException {
        // Defaults sort by total time spent per URL over the last 30 days.
        if (sortField == null){
            sortField = "sumDuration";
        }
        if (daysOfHistory == null){
            daysOfHistory = 30;
        }

        Session session = UDTxManagerLookup.get().getSession();


        Criteria recentCriteria = session.createCriteria(RequestAuditEntry.class);
        // The Integer day count is multiplied into the long product, so large values do not
        // overflow; for example, 7 days gives 604,800,000 ms.
        recentCriteria.add(Restrictions.gt("date", new Date().getTime() - (1000l * 60 * 60 * 24 * daysOfHistory)));
        // The sort field names a projection alias, such as sumDuration or count, so results are
        // ordered by that aggregate, highest first, and capped at 30 URL groups.
        recentCriteria.addOrder(Order.desc(sortField));
        recentCriteria.setMaxResults(30);
        
        ProjectionList projections = Projections.projectionList();
        projections.add(Projections.avg("duration").as("avgDuration"));
        projections.add(Projections.min("duration").as("minDuration"));
        projections.add(Projections.max("duration").as("maxDuration"));
        projections.add(Projections.sum("duration").as("sumDuration"));
        projections.add(Projections.count("duration").as("count"));
        // The grouping on shortUrl turns each row into the aggregates of one URL. Row positions
        // follow the order the projections are added, and the loop below reads indices 0 to 5 in
        // that same order.
        projections.add(Projections.groupProperty("shortUrl"));
        recentCriteria.setProjection(projections);
        
    
        JSONArray result = new JSONArray();
        
        for (Object rawResult : recentCriteria.list()) {
            Object[] resultArray = (Object[]) rawResult;
            JSONObject urlData = new JSONObject();
            urlData.put("avgDuration", resultArray[0]);
            urlData.put("minDuration", resultArray[1]);
            urlData.put("maxDuration", resultArray[2]);
            urlData.put("sumDuration", resultArray[3]);
            urlData.put("count", resultArray[4]);
            urlData.put("shortUrl", resultArray[5]);
            
            result.put(urlData);
        }
        return result;
    }
    
    @GET
    @Path("threadDump")
    @Produces(MediaType.TEXT_PLAIN)
    public Response generateThreadDump(@QueryParam("fileDownload") @DefaultValue("false") Boolean fileDownload) {

        // Grants access only if the user's actions for the given resource type include one named
        // "Settings Tab", ignoring case; otherwise a SecurityException is thrown.
        boolean hasPerm = false;

        SecuritySchemaHelper helper = new SecuritySchemaHelper();
        List<Action> userActions = helper.getActionsForResourceType("20000000000000000000000000000200");
        for (Action userAction : userActions) {
            if (userAction.getName().equalsIgnoreCase("Settings Tab")) {
                hasPerm = true;
                break;
            }
        }

        if (!hasPerm) {
            throw new SecurityException("User does not have access to the system page.");
        }

        return createThreadDumpResponse(fileDownload, THREAD_DUMP_FILE_NAME);
    }

    /**
     * Wraps the plain-text dump in a no-cache response and adds the attachment header only when a
     * file download was requested.
     */
    private Response createThreadDumpResponse(boolean fileDownload, String path) {

        String entity = generateThreadDumpContents();

        Response.ResponseBuilder responseBuilder = Response.ok(entity)
            .header("Pragma", "public")
            .header("Cache-Control", "max-age=0");

        if (fileDownload) {
            makeDownload(responseBuilder, path);
        }

        return responseBuilder.build();
    }

    /**
     * Produces a header with the total thread count and per-state counts, followed by every
     * thread's ThreadInfo text. Locked monitors and synchronizers are included, and threads are
     * sorted by name ignoring case.
     */
    private String generateThreadDumpContents() {
        StringBuilder result = new StringBuilder();

        List<ThreadInfo> threads = Arrays.asList(
                ManagementFactory.getThreadMXBean().dumpAllThreads(true, true));               
        Collections.sort(threads, new Comparator<ThreadInfo>() {
            @Override
            public int compare(ThreadInfo o1, ThreadInfo o2) {
                return o1.getThreadName().compareToIgnoreCase(o2.getThreadName());
            }
        });
        result.append("Total threads: " + threads.size() + "\n");
        
        // All six Thread.State values are seeded with 0, so the increment below never reads a
        // missing key and every state is printed, even with a count of zero. Because the map is a
        // HashMap, the order of the state lines is not fixed.
        Map<Thread.State, Integer> threadStateCounts = new HashMap<Thread.State, Integer>();          
        threadStateCounts.put(Thread.State.BLOCKED, 0);
        threadStateCounts.put(Thread.State.NEW, 0);
        threadStateCounts.put(Thread.State.RUNNABLE, 0);
        threadStateCounts.put(Thread.State.TERMINATED, 0);
        threadStateCounts.put(Thread.State.TIMED_WAITING, 0);
        threadStateCounts.put(Thread.State.WAITING, 0);
        
        StringBuilder threadResults = new StringBuilder();                
        for (ThreadInfo threadInfo : threads) {
            Thread.State state = threadInfo.getThreadState();
            threadStateCounts.put(state, threadStateCounts.get(state) + 1);                    
            // ThreadInfo.toString prints at most eight stack frames per thread, so deep stacks
            // appear truncated in the dump.
            threadResults.append(threadInfo.toString());
        }
        
        for (Thread.State state : threadStateCounts.keySet()) {
            result.append("Threads in state " + state.toString() + ": " + threadStateCounts.get(state) + "\n");
        }
        
        result.append("\n");
        result.append(threadResults.toString());

        return result.toString();
    }

    private void makeDownload(Response.ResponseBuilder builder, String fileName) {
        // Double quotes in the name are escaped with a backslash so they cannot end the quoted
        // filename early; for example, a"b becomes a\"b.
        String header = "attachment; filename=\"" + fileName.replaceAll("\"", "\\\\\"") + "\"";

        builder.header("Content-disposition", header);
    }

    /**
     * Recursively copies every file under directory into the zip at fileName/prefix/relative path.
     * For example, conf/sub/x.xml becomes fileName/conf/sub/x.xml. Directories get no entries of
     * their own, so empty directories do not appear.
     */
    private void addDirectoryToZip(File directory, String prefix, ZipArchiveOutputStream zos,
            String fileName, List<String> excludes) throws IOException {

        for (File file : directory.listFiles()) {
            // Exclusions are checked against the bare name of both files and directories; a
            // matching directory is skipped together with everything inside it.
            if (matchesExclusionRegex(file, excludes)) {
                continue;
            }
            
            if (file.isDirectory()) {
                addDirectoryToZip(file, prefix + "/" + file.getName(), zos, fileName, excludes);
            }
            else {
                zos.putArchiveEntry(new ZipArchiveEntry(fileName + "/" + prefix + "/" + file.getName()));
                IO.copy(file, zos);
                zos.closeArchiveEntry();
            }
        }
    }

    /**
     * String.matches must match the whole name, so ".*\.keystore" excludes "a.keystore" but not
     * "a.keystore.bak". A null list excludes nothing.
     */
    private boolean matchesExclusionRegex(File file, List<String> excludes) {
        boolean result = false;
        if (excludes != null) {
            for (String regex : excludes) {
                if (file.getName().matches(regex)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
