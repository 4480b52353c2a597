/*
 * Generic base for plugin REST resources; each subclass supplies the plugin loader and the factory
 * for one plugin type. It lists each plugin's newest non-ghosted version, returns one plugin,
 * deletes a plugin, and accepts zip uploads. An upload is first copied to a temporary file, its
 * entry names are checked, and then it is loaded through loadPlugin(File), which subclasses can
 * override. The temporary file is deleted on success and on failure. A second upload endpoint
 * wraps the same result in a textarea for HTML form submissions.
 */
package com.torrotix.ds.web.rest.plugin;

import com.sun.jersey.core.header.FormDataContentDisposition;
import com.sun.jersey.multipart.FormDataParam;
import com.torrotix.commons.util.Paths;
import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.commons.webext.util.AbstractResource;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.Plugin;
import com.torrotix.ds.plugin.PluginFactory;
import com.torrotix.ds.plugin.PluginLoader;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.web.util.DeployTableFilter;
import com.torrotix.ds.web.util.TextareaWrappedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.Criteria;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.Subqueries;

public abstract class PluginResource<T extends Plugin, P extends AbstractParam<T>> extends AbstractResource<T> {
    private static final Logger log = Logger.getLogger(PluginResource.class);

    protected abstract PluginLoader<T> buildPluginLoader(File pluginFile) throws IOException;

    protected abstract PluginFactory<T> getPluginFactory();

    @Override
    protected JSONObject getBasicJSON(T plugin) throws Exception {
        JSONObject pluginJsonObject = new JSONObject();

        // A release version string is preferred; without one, the numeric version is shown, so a
        // null release with pluginVersion 7 gives "7". versionNumber always carries the number.
        String version = plugin.getReleaseVersion() == null ? String.valueOf(plugin.getPluginVersion()) : plugin.getReleaseVersion();

        pluginJsonObject.put("id", plugin.getId());
        pluginJsonObject.put("pluginId", plugin.getPluginId());
        pluginJsonObject.put("name", plugin.getName());
        pluginJsonObject.put("description", plugin.getDescription());
        pluginJsonObject.put("version", version);
        pluginJsonObject.put("versionNumber", plugin.getPluginVersion());
        pluginJsonObject.put("ghostedDate", plugin.getGhostedDate());

        return pluginJsonObject;
    }

    @GET
    @Produces({"application/json"})
    public Response getPlugins(@Context HttpServletRequest request, @Context UriInfo uriInfo) throws Exception {
        Class<T> pluginClass = getPluginFactory().getPluginClass();

        DeployTableFilter<T> filter = new DeployTableFilter<T>(uriInfo, request, pluginClass);
        Criteria criteria = filter.createCriteria();
        
        // For the same pluginId, this subquery keeps only the highest pluginVersion whose
        // ghostedDate is 0. It refers to the outer query through the alias parentEntity, which the
        // table filter's criteria has to provide.
        DetachedCriteria detachedCriteria = DetachedCriteria.forClass(pluginClass, "plugin");
        detachedCriteria.setProjection(Projections.max("pluginVersion"));
        detachedCriteria.add(Restrictions.eqProperty("parentEntity.pluginId", "plugin.pluginId"));
        detachedCriteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Subqueries.propertyIn("pluginVersion", detachedCriteria));
        
        return toResponse(filter.getResult(criteria), filter.getRequestedOutputTypes());
    }

    @GET
    @Path("{plugin}")
    @Produces({"application/json"})
    public JSONObject getPlugin(@PathParam("plugin") P pluginParam) throws Exception {
        // ALL output is requested, so the single-plugin view carries every representation the
        // resource defines.
        return toJSON(pluginParam.getValue(), JSONOutputType.ALL);
    }

    /**
     * Uploads plugin files
     */
    @POST
    @Consumes({"multipart/form-data"})
    @Produces({"application/json"})
    public JSONObject loadPlugin(@FormDataParam("file") InputStream uploadedInputStream, @FormDataParam("file") FormDataContentDisposition fileDetail) throws IOException, FileNotFoundException, Exception {

        SecuritySchemaHelper.getInstance().assertAction("Manage Plugins");

        // The upload is staged on disk because the zip scan and the loader both work on a File,
        // not on a stream.
        File stagePluginFile = getFileFactory().createTempFile("plugin-", ".zip");
        try {
            OutputStream out = getFileFactory().createFileOutputStream(stagePluginFile);
            try {
                int read = 0;
                byte[] bytes = new byte[1024];

                // Copies the upload in chunks of up to 1024 bytes, writing only the count each
                // read returned.
                while ((read = uploadedInputStream.read(bytes)) != -1) {
                    out.write(bytes, 0, read);
                }

                uploadedInputStream.close();
            }
            finally {
                out.close();
            }

            // Rejects the archive with 400 before the loader opens it, so the loader only runs on
            // zips whose entry names all pass the path check.
            scanPluginForUnsafePaths(stagePluginFile);

            // Dispatches to loadPlugin(File), so a subclass override, with its own checks and
            // imports, runs here.
            return loadPlugin(stagePluginFile);
        }
        finally {
            // Runs after loading completes or fails; the loaded plugin does not depend on the
            // staged file afterwards.
            stagePluginFile.delete();
        }
    }

    @POST
    @Path("/ui")
    @Consumes({"multipart/form-data"})
    @Produces({"text/html"})
    public String loadPluginUI(@FormDataParam("file") InputStream uploadedInputStream, @FormDataParam("file") FormDataContentDisposition fileDetail) throws Exception {
        // Checked here as well as in loadPlugin so that a denied request also reaches the error
        // handling below.
        SecuritySchemaHelper.getInstance().assertAction("Manage Plugins");
        JSONObject jsonResult = new JSONObject();
        try {
            loadPlugin(uploadedInputStream, fileDetail);
            jsonResult.put("status", "ok");
        }
        catch (Exception e) {
            jsonResult.put("status", "failed");

            // Some exceptions have no message, so their toString() is used instead to keep the
            // error text non-empty.
            if (e.getMessage() == null) {
                jsonResult.put("error", "An exception ( " + e.toString() + " ) occured while loading the plugin ");
            }
            else {
                jsonResult.put("error", e.getMessage());
            }

            log.error("Error loading plugin", e);
            
            // Rethrown with the JSON payload attached, so the failure carries the same
            // status/error body that a success would return inside a textarea.
            throw new TextareaWrappedException(jsonResult.toString(), e);
        }
        
        // HTML form uploads read the response from a textarea, so the JSON is returned inside one.
        return "<textarea>" + jsonResult.toString() + "</textarea>";
    }

    @DELETE
    @Path("/{plugin}")
    @Produces({"application/json"})
    public void deletePlugin(@PathParam("plugin") P param) {
        // Deletion requires the "Manage Plugins" permission.
        SecuritySchemaHelper.getInstance().assertAction("Manage Plugins");
        T plugin = param.getValue();
        getPluginFactory().deletePlugin(plugin);
    }

    /**
     * The base version only loads and renders; it neither checks permissions nor imports
     * configuration, and subclasses add those steps when they override it.
     */
    public JSONObject loadPlugin(File pluginFile) throws Exception {
        T result = buildPluginLoader(pluginFile).loadPlugin();
        return toJSON(result);
    }

    /**
     * Checks every entry name with Paths.isPathSafe and stops at the first failure with 400. An
     * unreadable archive (ZipException) also becomes 400, while other IOExceptions propagate
     * unchanged.
     */
    void scanPluginForUnsafePaths(File pluginFile) throws IOException {
        FileFactory fileFactory = getFileFactory();
        try {
            ZipFile zipFile = fileFactory.createZipFile(pluginFile);
            try {
                Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
                while (enumeration.hasMoreElements()) {
                    ZipEntry entry = enumeration.nextElement();
                    if (!Paths.isPathSafe(entry.getName())) {
                        throw new WebApplicationException(Response.Status.BAD_REQUEST);
                    }
                }
            }
            finally {
                // Closes the archive whether the scan passes or throws.
                zipFile.close();
            }
        }
        catch (ZipException e) {
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
        }
    }

    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }
}
