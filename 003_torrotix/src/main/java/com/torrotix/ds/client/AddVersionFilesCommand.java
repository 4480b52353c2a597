/*
 * Uploads the files under a base directory to a server as one version of a component, using a
 * three-step HTTP transaction. execute lists the files with SHA-256 digests and posts their JSON
 * descriptions to begin a transaction, which returns a UUID. It then uploads each regular file
 * against that UUID and finally commits. All requests share one HttpClient set up in the
 * constructor, and any non-2xx response throws, which stops the remaining steps.
 */
package com.torrotix.ds.client;

import com.torrotix.commons.fileutils.filelister.FileListerBuilder;
import com.torrotix.commons.util.IO;
import com.torrotix.vfs.common.ClientPathEntry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.UUID;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.codehaus.jettison.json.JSONArray;

/* package */ class AddVersionFilesCommand {
    private String baseUrl;
    private String authToken;
    private String component;
    private String version;
    private File base;
    private String[] includes;
    private String[] excludes;
    private boolean saveExecuteBits;
    private boolean verbose;

    private HttpClient client;

    public AddVersionFilesCommand(String baseUrl, String user, String password, String authToken,
            String component, String version, File base,
            String[] includes, String[] excludes, boolean saveExecuteBits, boolean verbose) {
        this.baseUrl = baseUrl.replaceAll("/+$", "");
        this.component = component;
        this.version = version;
        this.base = base;
        this.includes = includes;
        this.excludes = excludes;
        this.saveExecuteBits = saveExecuteBits;
        this.verbose = verbose;

        // setup client
        client = new HttpClient();
        // Username and password win when both are present: authToken is then left null, so
        // addAuthToken adds no header. Preemptive mode sends the credentials on the first request
        // instead of waiting for a challenge.
        if (user != null && password != null) {
            client.getParams().setAuthenticationPreemptive(true);
            UsernamePasswordCredentials clientCredentials =
                        new UsernamePasswordCredentials(user, password);
            client.getState().setCredentials(AuthScope.ANY, clientCredentials);
        }
        else if (authToken != null) {
            this.authToken = authToken;
        }
    }

    /**
     * The order is required because staging and committing both need the txId from
     * beginTransaction. A failure at any step throws before the commit, so nothing is committed.
     */
    public void execute() throws Exception {
        // get files
        ClientPathEntry[] pathEntries = getEntries();

        // begin tx
        UUID txId = beginTransaction(pathEntries);

        // upload files as necessary
        stageFiles(txId, pathEntries);

        // finish tx by committing files
        commitTransaction(txId);
    }

    /**
     * Execute bits are recorded only when saveExecuteBits is set. Directories are listed and
     * symlinks are left out, and "SHA-256" names the digest algorithm for each entry.
     */
    private ClientPathEntry[] getEntries() throws Exception {
        FileListerBuilder.Permissions permissions = FileListerBuilder.Permissions.NONE;
        if (saveExecuteBits) {
            permissions = FileListerBuilder.Permissions.FILE_EXECUTE_ONLY;
        }

        return ClientPathEntry.createPathEntriesFromFileSystem(base, includes, excludes,
                    FileListerBuilder.Directories.INCLUDE_ALL, permissions, FileListerBuilder.Symlinks.EXCLUDE,
                    "SHA-256");
    }

    private UUID beginTransaction(ClientPathEntry[] pathEntries) throws Exception {
        // create method
        String url = getUrl("/addVersionFiles", "component", component, "version", version);
        PostMethod method = new PostMethod(url);

        // set security token
        addAuthToken(method);

        // construct json request
        JSONArray data = new JSONArray();
        // Every listed entry, directories included, is described in the request, although only
        // regular files are uploaded later.
        for (ClientPathEntry pathEntry : pathEntries) {
            data.put(pathEntry.toJSON());
        }
        // The response body must be a UUID string; any other text makes UUID.fromString throw, and
        // the transaction is never staged.
        method.setRequestEntity(new StringRequestEntity(data.toString(), "application/json",
                    "UTF-8"));

        // get response
        return UUID.fromString(execute(method));
    }

    private void stageFiles(UUID txId, ClientPathEntry[] pathEntries) throws Exception {
        for (ClientPathEntry pathEntry : pathEntries) {
            String path = pathEntry.getPath();
            // Leading slashes and backslashes are removed so the path resolves under base rather
            // than as an absolute path; for example "/lib/a.jar" becomes base/lib/a.jar.
            File file = new File(base, path.replaceAll("^[\\\\/]+", ""));
            
            // Directories, and entries that are no longer regular files on disk, are skipped here.
            if (file.isFile()) {
                stageFile(txId, path, file);
            }
        }
    }

    private void stageFile(UUID txId, String path, File file) throws Exception {
        // create method
        String url = getUrl("/stageVersionFile", "txId", txId);
        PostMethod method = new PostMethod(url);

        // set security token
        addAuthToken(method);

        // construct request
        if (verbose) {
            System.out.println("Uploading file "+ file.getPath());
        }
        // The entity is given the entry's original path, not the stripped one used to open the
        // file.
        FileEntity entity = new FileEntity(path, file);
        method.setRequestEntity(entity);

        // get confirmation of success
        execute(method);
    }

    private void commitTransaction(UUID txId) throws Exception {
        // create method
        String url = getUrl("/commitAddVersionFiles", "txId", txId);
        PostMethod method = new PostMethod(url);

        // set security token
        addAuthToken(method);

        // get response
        execute(method);
    }

    private String getUrl(String path, Object... urlQueryPairs) throws Exception {
        baseUrl = baseUrl.replaceAll("/+$", "");
        
        // create base url
        StringBuilder sb = new StringBuilder();
        sb.append(baseUrl);
        sb.append("/cli-internal/version");
        sb.append(path);

        // Arguments alternate key, value and must come in an even count. For example,
        // ("/stageVersionFile", "txId", id) yields baseUrl +
        // "/cli-internal/version/stageVersionFile?txId=" + id, with each key and value URL-encoded
        // after toString.
        if (urlQueryPairs != null && urlQueryPairs.length > 0) {
            sb.append('?');
            sb.append(URLEncoder.encode(urlQueryPairs[0].toString(), "UTF-8"));
            sb.append('=');
            sb.append(URLEncoder.encode(urlQueryPairs[1].toString(), "UTF-8"));
            for (int i = 2; i < urlQueryPairs.length; i += 2) {
                sb.append('&');
                sb.append(URLEncoder.encode(urlQueryPairs[i].toString(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(urlQueryPairs[i + 1].toString(), "UTF-8"));
            }
        }

        return sb.toString();
    }

    private void addAuthToken(HttpMethodBase method) throws Exception {
        if (authToken != null) {
            method.setRequestHeader("Authorization-Token", authToken);
        }
    }

    /**
     * The connection is released in the finally block on both success and error. An error message
     * carries both the status code and the response body.
     */
    private String execute(HttpMethodBase method) throws Exception {
        int responseCode = client.executeMethod(method);
        try {
            if (responseCode < 200 || responseCode >= 300) {
                String responseString = readResponse(method);
                throw new Exception("Request error: "+ responseCode +": "+ responseString);
            }
            return readResponse(method);
        }
        finally {
            method.releaseConnection();
        }
    }

    /**
     * Returns null when the response has no body stream; otherwise it reads the whole body as
     * UTF-8 and closes the stream.
     */
    private String readResponse(HttpMethodBase method) throws IOException {
        String result = null;
        InputStream in = method.getResponseBodyAsStream();
        if (in != null) {
            try {
                result = IO.readText(in, IO.utf8());
            }
            finally {
                in.close();
            }
        }
        return result;
    }
}
