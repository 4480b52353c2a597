/*
 * Shared helpers for artifact retrievers that read a listing from a remote HTTP server. Subclasses
 * get the version and a requested directory path through the constructor and implement retrieve.
 * The subclass shown calls invokeMethod, checks the status, then reads the text with getBody.
 * invokeMethod picks an authenticated or anonymous client through getClient and prefixes the
 * request path with the base URL's path. join, getDirName and encodePath are string utilities for
 * building and taking apart slash-separated artifact paths.
 */
package com.torrotix.ds.web.rest.config;

import com.torrotix.commons.util.IO;
import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Version;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public abstract class AbstractArtifactRetriever implements ArtifactRetriever {
    
    private final static Logger log = Logger.getLogger(AbstractArtifactRetriever.class);
    
    /**
     * Version whose artifacts are listed; subclasses read it when building the request.
     */
    protected Version version;
    /**
     * Directory being listed, relative and without a trailing slash; the empty string stands for
     * the top level.
     */
    protected String path;
    
    public AbstractArtifactRetriever(Version version, String path) {
        this.version = version;
        this.path = path;
    }
    
    @Override
    abstract public JSONObject retrieve() throws Exception;
    
    /**
     * Joins split[beginIndex] up to but not including split[endIndex] with delim. The delimiter is
     * left off only when i is 0, so a nonzero beginIndex still starts with one: ["a","b","c"],
     * "/", 1, 3 gives "/b/c". An empty range gives "".
     */
    protected String join(String[] split, String delim, int beginIndex, int endIndex) {
        String result = "";
        for (int i = beginIndex; i < endIndex; i++) {
            result += (i == 0 ? split[i] :  delim + split[i]);
        }
        return result;
    }
    
    /**
     * Joins every element except the last with "/", giving the parent directory:
     * ["bin","lib","a.jar"] gives "bin/lib". A one-element array gives "".
     */
    protected String getDirName(String[] splitPath) {
        String dirName = "";
        for(int i=0; i < splitPath.length - 1; i++) {
            dirName += (i == 0 ? splitPath[i] : "/" + splitPath[i]);
        }
        return dirName;
    }
    
    /**
     * delim is passed to String.split, so it is a regular expression, not a literal.
     */
    protected String getDirName(String path, String delim) {
        return getDirName(path.split(delim));
    }
    
    /**
     * A null or empty user selects the anonymous client and password is ignored. Otherwise both
     * are handed to the factory.
     */
    protected HttpClient getClient(String user, String password) {
        HttpClient httpClient;

        if (user != null && user.length() > 0) {
            if (log.isDebugEnabled()) {
                log.debug("Authenticating as " + user);
            }

            httpClient = getUDHttpClientFactory().getHttpClient(user, password);
        }
        else {
            httpClient = getUDHttpClientFactory().getHttpClient();
        }

        return httpClient;
    }

    /**
     * Get a factory for obtaining an HttpClient.
     * @return an UDHttpClientFactory.
     */
    private UDHttpClientFactory getUDHttpClientFactory() {
        return FactoryLookup.getUDHttpClientFactory();
    }
    
    protected HttpResponse invokeMethod(HttpRequestBase method, URI baseUrl, String user, String password) throws IOException {
        HttpClient httpClient = getClient(user, password);

        try {
            HttpHost target = new HttpHost(baseUrl.getHost(), 
                                           baseUrl.getPort(), 
                                           baseUrl.getScheme());
            String fullPath = baseUrl.getPath();
            // Guarantees the separator; a base URL with an empty path becomes "/".
            if (!fullPath.endsWith("/")) {
                fullPath += "/";
            }
            
            URI requestUri = method.getURI();
            if (requestUri.getPath().startsWith("/")) {
                fullPath += requestUri.getPath().substring(1);
            }
            else {
                fullPath += requestUri.getPath();
            }
            
            method.setURI(new URI(
                    requestUri.getScheme(),
                    requestUri.getUserInfo(),
                    requestUri.getHost(),
                    requestUri.getPort(),
                    fullPath,
                    requestUri.getQuery(),
                    requestUri.getFragment()));
            
            return httpClient.execute(target, method);
        }
        catch (ConnectException e) {
            // More user-friendly message.
            throw (ConnectException) new ConnectException("Failed connecting to " + baseUrl + ": " + e.getMessage()).initCause(e);
        }
        catch (URISyntaxException e) {
            // Wrapped unchecked because the method declares only IOException.
            throw new RuntimeException("Failed to recreate URI properly", e);
        }
    }
    
    /**
     * Decodes the entity as UTF-8 and closes the reader in finally even when copying fails. A null
     * content stream gives "".
     */
    protected String getBody(HttpResponse response) throws IOException {
        StringBuilder builder = new StringBuilder();
        InputStream body = response.getEntity().getContent();
        if (body != null) {
            Reader reader = IO.reader(body, IO.utf8());
            try {
                IO.copy(reader, builder);
            }
            finally {
                reader.close();
            }
        }
        
        return builder.toString();
    }

    /**
     * The four-argument URI constructor quotes characters that are illegal in a path, and
     * toASCIIString also percent-encodes non-ASCII ones, so "build 1" becomes "build%201". If
     * construction throws, the input is returned unchanged.
     */
    protected String encodePath(String path) {
        String result;
        try {
            URI uri = new URI(null, null, path, null);
            result = uri.toASCIIString();
        }
        catch (Exception e) {
            result = path;
        }
        
        return result;
    }
    
}
