package com.torrotix.ds.web.rest.packagemanager;

import com.torrotix.commons.fileutils.digest.DigestUtil;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.UDeployServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Properties;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.log4j.Logger;

/**
 * Serves type handler packages stored as files named [id]#[version].ucpk in the directory set by
 * pm.typeHandler.dir.
 */
@Path("/package")
public class TypeHandlerResource {

    private static final Logger log = Logger.getLogger(TypeHandlerResource.class);
    public static final String TYPE_HANDLER_STORAGE_DIR = "pm.typeHandler.dir";
    /**
     * This is a relative path, so java.io.File resolves it against the server process's working
     * directory.
     */
    public static final String TYPE_HANDLER_STORAGE_DIR_DEFAULT =
        "../var/package_manager/type_handlers";
    public static final String HASH_ALGORITHM = "pm.hashAlgorithm";
    public static final String HASH_ALGORITHM_DEFAULT = "SHA1";
    
    /**
     * Finds the 'latest' for a given Version Manager Type.  The name of the
     * type handler must be in the format: [id]#[version].ucpk
     * @param typeHandlerId the id of the type handler
     * @return the latest version of the handler filename 
     * @throws Exception anything goes wrong returning the appropriate exception
     */
    @GET
    @Path("/{typeHandlerId}/latest")
    @Produces({
        MediaType.TEXT_PLAIN 
    })
    public Response getLatestVersionForHandler(
            @PathParam("typeHandlerId")String typeHandlerId) throws Exception {
        Response response = null;
        
        // A null version means no file in the storage directory starts with the id followed by
        // '#'. That case is answered with 404.
        String typeHandlerVersion = this.getTypeHandlerVersion(typeHandlerId);
        if (typeHandlerVersion == null) {
            response = Response.status(Status.NOT_FOUND).build();
        }
        else {
            response = Response.ok(typeHandlerVersion).build();
        }
        
        return response;
    }

    /**
     * Produces the digest for the provided type handler plugin.
     * @param typeHandlerId the id of the handler
     * @param typeHandlerVersion the version of the handler
     * @return the digest for the provided type handler plugin
     * @throws Exception anything goes wrong returning the appropriate exception
     */
    @GET
    @Path("/{typeHandlerId}/{typeHandlerVersion}/hash")
    @Produces({
        MediaType.TEXT_PLAIN 
    })
    public Response getHash(@PathParam("typeHandlerId")String typeHandlerId,
            @PathParam("typeHandlerVersion")String typeHandlerVersion) 
                throws Exception {
        Response response = null;
        File typeHandlerFile = getTypeHandlerFile(typeHandlerId, 
                typeHandlerVersion);
        log.info(typeHandlerFile.getAbsolutePath());
        if (typeHandlerFile.exists()) {
            String hash;
            // The algorithm name goes to DigestUtil unchanged. An unknown name surfaces as
            // NoSuchAlgorithmException.
            String hashAlgorithm = getDigestAlgorithm(); 
            try {
                hash = DigestUtil.getHexDigest(typeHandlerFile, hashAlgorithm);
            }
            catch (NoSuchAlgorithmException nsae) {
                log.error("VersionManager type handler has algorithm not found: " + hashAlgorithm);
                // The error is logged and rethrown, so the caller gets the exception rather than a
                // 404 or an empty hash.
                throw nsae;
            }
            catch (IOException ioe) {
                log.error("Error computing VersionManager type handler hash of " + typeHandlerFile);
                throw ioe;
            }
            response = Response.ok(hash).build();
        }
        else {
            response = Response.status(Status.NOT_FOUND).build();
        }
        return response;
    }

    /**
     * Streams the provided file to the caller.
     * @param typeHandlerId the id of the handler to retrieve
     * @param typeHandlerVersion the version of the handler to retrieve
     * @return the requested type handler
     */
    @GET
    @Path("/{typeHandlerId}/{typeHandlerVersion}/file")
    @Produces({
        "application/x-zip-compressed"
    })
    public Response getFile(@PathParam("typeHandlerId")String typeHandlerId,
            @PathParam("typeHandlerVersion")String typeHandlerVersion) {
        Response response = null;
        File typeHandlerFile = getTypeHandlerFile(typeHandlerId, 
                typeHandlerVersion);
        if (typeHandlerFile.exists()) {
            // The JAX-RS runtime writes the File entity out as the response body.
            response = Response.ok(typeHandlerFile).build();
        }
        else {
            response = Response.status(Status.NOT_FOUND).build();
        }
        return response;
    }
    
    /**
     * Read in the digest algorithm to be used defaulting to SHA1 if it 
     * is not provided. 
     */
    private String getDigestAlgorithm() {
        Properties props = UDeployServer.getInstance().getProps();
        return props.getProperty(HASH_ALGORITHM, 
                HASH_ALGORITHM_DEFAULT);
    }
    
    /**
     * Find the desired type handler in the file directory of the system.
     */
    private File getTypeHandlerFile(String typeHandlerId, 
                                    String typeHandlerVersion) {
        Properties props = UDeployServer.getInstance().getProps();
        String dir = props.getProperty(TYPE_HANDLER_STORAGE_DIR, 
                                       TYPE_HANDLER_STORAGE_DIR_DEFAULT);
        File storageDir = new File(dir);
        String fileName = typeHandlerId + "#" + typeHandlerVersion + ".ucpk";
        File typeHandlerFile = new File(storageDir, fileName);
        // The name must stay one path segment directly under the storage directory. If the id or
        // version holds '/', '\' or the platform separator, File would point elsewhere, so the
        // request gets 404 instead.
        if (!typeHandlerFile.getName().equals(fileName)
                || fileName.indexOf('/') >= 0
                || fileName.indexOf('\\') >= 0
                || fileName.indexOf(File.separatorChar) >= 0) {
            throw new WebApplicationException(Status.NOT_FOUND);
        }
        return typeHandlerFile;
    }
    
    private String getTypeHandlerVersion(String typeHandlerId) {
        String result = null;
        
        Properties props = UDeployServer.getInstance().getProps();
        String dir = props.getProperty(TYPE_HANDLER_STORAGE_DIR, 
                                       TYPE_HANDLER_STORAGE_DIR_DEFAULT);
        File storageDir = new File(dir);
        List<File> files = IO.listFiles(storageDir);
        for (File file : files) {
            // The trailing '#' keeps id "abc" from matching files of id "abcd".
            if (file.getName().startsWith(typeHandlerId + "#")) {
                log.trace("GetTypeHanlderVersion : " + file.getName());
                // Only the text between the first and second '#' is taken as the version.
                String version = file.getName().split("#")[1];
                // This strips the 5-character ".ucpk" suffix, e.g. "3.1.ucpk" gives "3.1". Every
                // matching file is expected to carry that suffix.
                version = version.substring(0, version.length() - 5);
                log.trace("GetTypeHanlderVersion : " + version);
                // Versions are compared segment by segment, numerically where both segments are
                // digits, e.g. "10.0" beats "9.0".
                if (result == null || compareVersions(version, result) > 0) {
                    result = version;
                }
            }
        }
        return result;
    }

    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.min(pa.length, pb.length); i++) {
            int c;
            if (pa[i].matches("\\d+") && pb[i].matches("\\d+")) {
                c = new BigInteger(pa[i]).compareTo(new BigInteger(pb[i]));
            }
            else {
                c = pa[i].compareTo(pb[i]);
            }
            if (c != 0) {
                return c;
            }
        }
        return pa.length - pb.length;
    }
}
