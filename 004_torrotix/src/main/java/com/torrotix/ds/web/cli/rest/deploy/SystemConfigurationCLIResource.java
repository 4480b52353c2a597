/*
 * Serves CLI endpoints for reading and changing system properties and the basic system
 * configuration. A static initializer builds two JSON templates of field help text, which the
 * @Template annotations refer to by constant name. The property endpoints work on the system
 * PropSheet from SystemPropertyFactory, each after checking a security action. The configuration
 * endpoints check an action and pass through to SystemConfigurationResource. Read and write use
 * different actions, so a caller may be able to view but not change.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.rest.PropValueResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.system.SystemPropertyFactory;
import com.torrotix.ds.web.cli.CLIUtilities;
import com.torrotix.ds.web.rest.system.SystemConfigurationResource;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/systemConfiguration")
@Summary("Resources for changing system properties and for updating system configuration settings.")
public class SystemConfigurationCLIResource {
    
    /**
     * Maps each configuration key the PUT endpoint documents to its help text; the values are
     * descriptions, not defaults or current settings.
     */
    public static final JSONObject  SYSTEM_CONFIGURATION_TEMPLATE;
    
    static {
        // JSONObject.put declares JSONException, so the chain sits in a try. Rethrowing as
        // RuntimeException in a static initializer makes class loading fail with
        // ExceptionInInitializerError.
        try {
            SYSTEM_CONFIGURATION_TEMPLATE = new JSONObject()
                    .put("artifactAgent", "Specify a default agent for component version imports.")
                    .put("cleanupArchivePath", "The path for archived component versions")
                    .put("cleanupCountToKeep", "The number of component versions to keep")
                    .put("cleanupDaysToKeep", "The number of days component versions are kept")
                    .put("cleanupHourOfDay", "The time when versions are cleaned; the value must be "
                            + "an integer from 0 (midnight) to 23 (11 pm)")
                    .put("defaultLocale", "The default locale to use for the system (determines "
                            + "language and date formats.)")
                    .put("deployMailHost", "The host name of the mail server that is used for "
                            + "notifications")
                    .put("deployMailPassword", "The user password for sending email notifications")
                    .put("deployMailPort", "The SMTP port that is used by the notifications mail "
                            + "server")
                    .put("deployMailSecure", "Specifies whether the SMTP connection is secure")
                    .put("deployMailSender", "The sender address for email notifications")
                    .put("deployMailUsername", "The user name for sending email notifications")
                    .put("enableInactiveLinks", "Specify true to show links to inactive objects")
                    .put("enablePromptOnUse", "Controls whether user-entered values can be "
                            + "specified at process run time")
                    .put("enableAllowFailure", "Controls whether the 'allow failure' option can be used "
                            + "on the steps in a workflow.")
                    .put("enableUIDebugging", "Changes how the UI resources are loaded so it is easier "
                            + "to debug problems in the UI if set. Enabling reduces UI performance.")
                    .put("externalURL", "The URL that agents use to connect to the server")
                    .put("externalUserURL", "The URL that users enter to connect to the server")
                    .put("failProcessesWithUnresolvedProperties",
                            "Determines whether or not a process will fail when it encounters a property that "
                            + "cannot be resolved.")
                    .put("envCompPropsOverrideEnvProps",
                            "Determines whether or not environment component properties will override "
                            + "environment properties.")
                    .put("integrationTag", "Specify an agent tag to use any agent with the given tag "
                            + "for version imports.")
                    .put("minimumPasswordLength", "Determines the minimum length for passwords")
                    .put("repoAutoIntegrationPeriod",
                            "The number of seconds between the times that the server polls components "
                            + "for new versions")
                    .put("requireCommentForProcessChanges", 
                            "When enabled, the user must provide a comment when saving changes "
                            + "to any process design.")
                    .put("requireComplexPasswords", "If selected, passwords must contain at least two "
                            + "of the four character classes and must be at least as long as the specified "
                            + "minimum length")
                    .put("licenseServerUrl",
                            "The host name and port of the license server")
                    .put("skipCollectPropertiesForExistingAgents",
                            "Controls whether or not agent properties will be updated when an "
                            + "existing agent reconnects to the server.")
                    .put("agentAutoLicense",
                            "Specify true to automatically assign licenses to agents")
                    .put("validateAgentIp",
                            "Controls validation of agent IPs and hostnames. The first time the agent "
                            + "connects, its IP and hostname will be saved. In subsequent connections, if "
                            + "either has changed, the agent will be prevented from coming online.")
                    .put("winRSAgent",
                            "The agent to use for running agent installation processes on Windows machines. "
                            + "The agent must be installed on a Windows machine.")
                    .put("historyCleanupDaysToKeep", 
                            "The number of days application process history is to be kept. "
                            + "-1 will disable application process history cleanup.")
                    .put("historyCleanupDuration",
                            "The maxiumum number of hours per day the history cleanup process can take; "
                            + "the value must be an integer from 1 to 23.")
                    .put("historyCleanupHour", 
                            "The time when application process history is cleaned; "
                            + "the value must be an integer from 0 "
                            + "(midnight) to 23 (11pm).")
                    .put("historyCleanupMinute", 
                            "The minute when process history is cleaned; "
                            + "the value must be an integer from 0 "
                            + "to 59.")
                    .put("historyCleanupEnabled", 
                            "The system will not delete any process history unless "
                            + "this is enabled.")
                    .put("auditLogReadEntriesEnabled", 
                            "Controls whether READ events are captured in the audit log.")
                    .put("auditLogCleanupEnabled", 
                            "Whether the audit logs will be deleted after a given number of days.")
                    .put("auditLogCleanupHour", 
                            "The hour when audit logs are cleaned; "
                            + "the value must be an integer from 0 (midnight) to 23 (11pm).")
                    .put("auditLogCleanupMinute", 
                            "The minute when audit logs are cleaned; "
                            + "the value must be an integer from 0 to 59.")
                    .put("auditLogRetentionLength",
                            "The number of days to retain audit log entries.")
                    .put("use.default.atr.if.not.specified", 
                            "Use the Default Auth Token Restriction for "
                            + "plugin steps that do not have an auth token restriction set. If "
                            + "false this will not restrict auth token usage at all. Any new "
                            + "version will have an auth token restriction.");
                    
                            
            
            // Assigned here, above its textual declaration; Java permits a plain assignment to a
            // static field before its declaration. Being final, it must be assigned exactly once,
            // which happens on the only path that completes normally.
            SET_SYSTEM_PROP_JSON_TEMPLATE = new JSONObject()
                    .put("name", "Name of the property")
                    .put("value", "Value of the property (optional)")
                    .put("isSecure", "Whether the property is secure; the default is the current "
                            + "state of the property, or false if the property is not yet "
                            + "specified (optional)");
        }
        catch (JSONException e) {
            // Both finals are left unassigned only on this path, which throws, so the compiler's
            // definite-assignment rule for static finals still holds.
            throw new RuntimeException(e);
        }
    }
    
    
    /**
     * Documents the JSON body that setSystemProperty expects: "name" is required, and "value" and
     * "isSecure" may be omitted.
     */
    public static final JSONObject  SET_SYSTEM_PROP_JSON_TEMPLATE;
    
    
    public static SystemConfigurationCLIResource getInstance() {
        return new SystemConfigurationCLIResource();
    }
    
    
    @PUT @Path("/propValue") @Produces("application/json") 
    @Summary("Set a system property")
    @Description("System properties behave like global variables for the server.")
    @Template("SET_SYSTEM_PROP_JSON_TEMPLATE")
    public JSONObject setSystemProperty(String input) 
            throws Exception {
        // Rejects an empty body before parsing, and the JSONObject constructor rejects malformed
        // JSON, so both checks happen before the permission check below.
        CLIUtilities.assertNonEmptyInput(input);
        JSONObject inputJson = new JSONObject(input);
        CLIUtilities.checkRequiredJsonProperties(inputJson, "name");

        String propName = JSONUtilities.getStringFromJsonObject(inputJson, "name");
        String propValue = JSONUtilities.getStringFromJsonObject(inputJson, "value");
        // Read as a Boolean object rather than a primitive, so an absent "isSecure" can be told
        // apart from an explicit false.
        Boolean isSecure = JSONUtilities.getBooleanFromJsonObject(inputJson, "isSecure");
        
        // The action check comes after input validation, so a malformed body is reported before a
        // missing permission.
        SecuritySchemaHelper.getInstance().assertAction("Manage System Properties");
        
        PropSheet propSheet = getSystemPropertyFactory().getSystemPropSheet();
        // The previous secure flag must be read before setPropValue replaces the value object;
        // without it, omitting "isSecure" could not keep the current state.
        boolean wasSecure = false;
        
        // look up the existing propValue, if any
        PropValue propValueObject = propSheet.getPropValueObject(propName);
        
        // capture the "was secure" value
        if (propValueObject != null) {
            wasSecure = propValueObject.isSecure();
        }
        
        // An omitted value is stored as an empty string, so a body of {"name":"x"} sets x to "".
        if (propValue == null) {
            propValue = "";
        }
        
        // set the value on the prop
        propValueObject = propSheet.setPropValue(propName, propValue);
        // An explicit flag wins; otherwise the previous state is kept. For example, a secure
        // property updated without "isSecure" stays secure, the same update with "isSecure": false
        // turns it non-secure, and a new property defaults to non-secure.
        propValueObject.setSecure(isSecure != null ? isSecure : wasSecure);
        
        // The updated property is returned in BASIC form.
        return PropValueResource.getInstance().toJSON(propValueObject, JSONOutputType.BASIC);        
    }
    
    @GET @Path("/getProperty") @Produces("application/json")
    @Summary("Get the value of a system property")
    public String getSystemProperty(
            @QueryParam("name") @Required @Description("Name of the property") String propName)
            throws Exception {
        // Reading needs only the "Settings Tab" action, not "Manage System Properties" as writing
        // does.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        
        PropSheet sysPropSheet = getSystemPropertyFactory().getSystemPropSheet();
        PropValue propValue = sysPropSheet.getPropValueObject(propName);
        
        if (propValue == null) {
            // An unknown name becomes a 404 whose body names the property.
            throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).
                    entity("Property, '" + propName + "', not found").build());
        }

        // Returns getSafeValue() rather than the raw value, as a bare string.
        return propValue.getSafeValue();
        
    }
    
    @GET @Path("/getProperties") @Produces("application/json") 
    @Summary("List system properties")
    @Description("This command returns a JSONArray representation of the system properties, " 
        + "which behave like global variables for the server.")
    public JSONArray getSystemProperties() 
            throws Exception {
        
        // Listing uses the same "Settings Tab" action as reading a single property.
        SecuritySchemaHelper.getInstance().assertAction("Settings Tab");
        
        PropSheet sysPropSheet = getSystemPropertyFactory().getSystemPropSheet();
        // Every property on the system sheet is converted in one call.
        List<PropValue> propValues = sysPropSheet.getPropValueList();
        return PropValueResource.getInstance().toJSON(propValues);        
    }
    
    @PUT @Template("SYSTEM_CONFIGURATION_TEMPLATE") 
    @Summary("Update the system configuration")
    @Description("Use this command to set any of the properties on the System Settings page of the "
        + "server. The JSON template for this command lists all of the properties that you can "
        + "change, but you can omit properties that you are not changing.")
    public void  setSystemConfiguration(String input) 
            throws Exception {
        // Editing requires "Edit Basic System Settings", while reading requires "View Basic System
        // Settings".
        SecuritySchemaHelper.getInstance().assertAction("Edit Basic System Settings");
        // The raw body is passed unparsed; parsing and applying the keys happen inside
        // saveSystemConfiguration.
        SystemConfigurationResource.getInstance().saveSystemConfiguration(input);    
    }
    
    @GET @Summary("List system configuration properties")
    @Description("These properties are available on the System Settings page of the server.")
    @Produces("application/json")
    public JSONObject getSystemConfiguration() 
            throws Exception {
        
        // Returns the JSON produced by SystemConfigurationResource as it is.
        SecuritySchemaHelper.getInstance().assertAction("View Basic System Settings");
        return SystemConfigurationResource.getInstance().getSystemConfiguration();    
    }

    /**
     * Looked up through FactoryLookup on each call rather than cached.
     */
    private SystemPropertyFactory getSystemPropertyFactory() {
        return FactoryLookup.getSystemPropertyFactory();
    }
}
