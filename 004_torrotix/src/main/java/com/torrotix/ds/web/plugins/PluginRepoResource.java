package com.torrotix.ds.web.plugins;

import com.torrotix.ds.plugin.Plugin;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.ObjectUtils;

/**
 * This resource provides a way to download plugin files from the plugin directory.
 *
 */
@Path("/")
public class PluginRepoResource {
    @GET
    @Path("{pluginFilename}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response getPluginFile(@PathParam("pluginFilename") String pluginFilename) throws IOException {

        File pluginDir = Plugin.getPluginDir();
        // Requiring the parent to equal the plugin directory turns away names that reach into
        // subdirectories, such as "sub/x.zip".
        File pluginFile =  new File(pluginDir, pluginFilename);
        Response.ResponseBuilder builder;

        // only serve files located directly in the plugin directory
        if (pluginFile.exists() && ObjectUtils.equals(pluginFile.getParentFile(), pluginDir)) {
            // The name goes out URL-encoded in both the plain filename and the UTF-8 filename*
            // form, with spaces sent as "%20" rather than the "+" that URLEncoder produces.
            builder = Response
                    .ok(pluginFile, MediaType.APPLICATION_OCTET_STREAM_TYPE)
                    .header("Pragma", "public")
                    .header("Cache-Control", "max-age=0")
                    .header("Content-disposition", "attachment; filename=\"" + URLEncoder.encode(pluginFilename, "UTF-8").replace("+", "%20") + "\"; " + "filename*=UTF-8''" + URLEncoder.encode(pluginFilename, "UTF-8").replace("+", "%20"));
        }
        else {
            builder = Response.status(Response.Status.NOT_FOUND);
        }

        // This header is set on the file response and on the 404.
        builder = builder.header("X-UCD-Server-Contacted", "true");
        return builder.build();
    }
}
