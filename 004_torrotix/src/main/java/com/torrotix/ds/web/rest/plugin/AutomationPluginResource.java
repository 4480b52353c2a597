/*
 * Exposes automation plugins over REST by plugging an automation loader and factory into the
 * generic plugin resource, and adds two read endpoints: one lists a plugin's commands, the other
 * lists the processes that use the plugin. The upload endpoints inherited from the base class end
 * in loadPlugin(File), so the override here runs for every upload. That override checks the
 * permission, loads the plugin, and then imports its configuration files as the system user.
 * Process usage rows come from the process factory as one page at a time, and a separate count
 * query covers all matching rows.
 */
package com.torrotix.ds.web.rest.plugin;

import com.torrotix.commons.util.query.QueryFilter;
import com.torrotix.commons.web.util.TableFilter;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.metadata.ProcessPluginUsageMetadata;
import com.torrotix.ds.plugin.PluginFactory;
import com.torrotix.ds.plugin.PluginLoader;
import com.torrotix.ds.plugin.automation.AutomationPlugin;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.AutomationPluginLoader;
import com.torrotix.ds.plugin.automation.Command;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.web.param.plugin.AutomationPluginParam;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.security.SecurityUser;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

@Path("/plugin/automationPlugin")
public class AutomationPluginResource extends PluginResource<AutomationPlugin, AutomationPluginParam> {
    private static final Logger log = Logger.getLogger(AutomationPluginResource.class);

    /**
     * Injected by JAX-RS and read by getPluginCommands; getProcessesUsingPlugin receives its own
     * UriInfo parameter, which shadows this field.
     */
    @Context
    UriInfo uriInfo;

    /**
     * Base-class upload and load paths call this hook to obtain the loader for the staged zip.
     */
    @Override
    protected PluginLoader<AutomationPlugin> buildPluginLoader(File stagePluginFile) throws IOException {
        return new AutomationPluginLoader(stagePluginFile);
    }

    @Override
    protected PluginFactory<AutomationPlugin> getPluginFactory() {
        return getAutomationPluginFactory();
    }

    @GET
    @Path("/{pluginId}/commands")
    @Produces({"application/json"})
    public Response getPluginCommands(@PathParam("pluginId") AutomationPluginParam param, @Context HttpServletRequest request) throws Exception {
        AutomationPlugin plugin = param.getValue();
        // The table filter builds its Criteria from the request's query parameters, so paging,
        // sorting and filtering of commands follow the request.
        DeployTableFilter<Command> filter = new DeployTableFilter<Command>(uriInfo, request, Command.class);
        Criteria criteria = filter.createCriteria();
        // Limits the rows to commands that belong to this exact plugin version, not to other
        // versions that share its pluginId.
        criteria.add(Restrictions.eq("automationPlugin", plugin));
        return CommandResource.getInstance().toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
    }
    
    @GET
    @Path("/{pluginId}/processes")
    @Produces({"application/json"})
    public JSONObject getProcessesUsingPlugin(@PathParam("pluginId") AutomationPluginParam param, 
            @Context HttpServletRequest request, @Context UriInfo uriInfo) 
            throws Exception { 
        JSONObject result = new JSONObject();
        JSONArray entries = new JSONArray();

        // Checked before any query runs, so a caller without the action gets no data at all.
        SecuritySchemaHelper.getInstance().assertAction("Manage Plugins");

        TableFilter filter = new TableFilter(uriInfo, request);
        // Each filter contributes at most its first value, and is null when absent; the factory
        // receives these three nulls-or-strings as optional criteria.
        String componentName = getFilterValue(filter, "componentName");
        String processName = getFilterValue(filter, "processName");
        String commandName = getFilterValue(filter, "commandName");

        // Only the requested page is fetched here; the same filters without paging are counted
        // below so the client can size its pager.
        List<ProcessPluginUsageMetadata> metadata = getProcessFactory().getProcessPluginUsageMetadata(param.getValue(),
                filter.getPageNumber(), 
                filter.getRowsPerPage(), 
                componentName, 
                processName, 
                commandName);
        
        for(ProcessPluginUsageMetadata meta : metadata){
            JSONObject json = new JSONObject();
            json.put("commandName", meta.getCommand().getName()); 
            json.put("process", getProcessJson(meta));
            json.put("component", getComponentJson(meta));
            // Component and template JSON are built as null when the usage row has no component or
            // template name, instead of as empty objects.
            json.put("componentTemplate", getComponentTemplateJson(meta));
            entries.put(json);
        }
        
        // Counts every matching row regardless of page, so totalRecords can exceed the number of
        // entries returned.
        Long totalRecords = getProcessFactory().getProcessPluginUsageMetadataTotalRecords(param.getValue(), 
                componentName, 
                processName,
                commandName);

        result.put("records", entries);
        result.put("totalRecords", totalRecords);
        
        return result;
    }
    
    @Override
    public JSONObject loadPlugin(File pluginFile) throws Exception {
        // Unlike the base implementation, this path enforces the permission itself, so it also
        // applies to direct callers of loadPlugin(File).
        SecuritySchemaHelper.getInstance().assertAction("Manage Plugins");
        PluginLoader<AutomationPlugin> pluginLoader = buildPluginLoader(pluginFile);
        AutomationPlugin result = pluginLoader.loadPlugin();
        
        // Saves the caller so the identity can be restored after the configuration import runs as
        // the system user.
        SecurityUser user = UserLookup.getUser();
        
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            
            pluginLoader.importConfigurationFiles();
        }
        catch (IOException e) {
            // A failed import is logged only at debug level, and the plugin loaded above is still
            // returned; exceptions other than IOException propagate after the finally block runs.
            if (log.isDebugEnabled()) {
                log.debug("Failed to import configuration for " + pluginFile.getAbsolutePath(), e);
            }
        }
        finally {
            // Runs whether the import succeeds or throws, so the request thread never keeps the
            // system user.
            UserLookup.setUser(user);
        }
        
        
        return toJSON(result);
    }
    
    /**
     * Returns the first value of the named filter cast to String, or null when the filter is
     * absent or has no values; for example, two processName values yield only the first.
     */
    private String getFilterValue(TableFilter filter, String filterName) {
        String result = null;

        QueryFilter.Filter namedFilter = filter.getFilter(filterName);

        if (namedFilter != null) {
            @SuppressWarnings("unchecked")
            List<Object> filterValues = namedFilter.getValues();
    
            if (filterValues.size() > 0) {
                result = (String) filterValues.get(0);
            }
        }

        return result;
    }
    
    private JSONObject getComponentJson(ProcessPluginUsageMetadata meta) throws JSONException {

        JSONObject result  = new JSONObject();
        
        if(meta.getComponent() != null){
            result.put("id", meta.getComponent().getId());
            result.put("name", meta.getComponent().getName());
        }
        else {
            result = null;
        }
        return result;
    }
    
    private JSONObject getProcessJson(ProcessPluginUsageMetadata meta) throws JSONException {

        JSONObject result = new JSONObject();
        result.put("id", meta.getProcessId());
        result.put("name", meta.getProcessName());
        
        return result;
    }
    
    private JSONObject getComponentTemplateJson(ProcessPluginUsageMetadata meta) throws JSONException {

        JSONObject result = new JSONObject();
        if(meta.getComponentTemplateName() != null){
            result.put("name", meta.getComponentTemplateName());
        }
        else {
            result = null;
        }
        return result;
    }
    
    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }
    
    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
}
