package com.torrotix.ds.repl.tool;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.URLDecoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.util.EntityUtils;

/**
 * Fetches documents from the local file system or via HTTP/s.
 */
public class Fetcher implements Closeable {

    /**
     * The http client (reused).
     */
    private HttpClient client;
    
    /**
     * Credentials to use when fetching.
     */
    private String user;
    
    /**
     * Credentials to use when fetching.
     */
    private String password;
    
    /**
     * Whether SSL certificate checking is disabled.
     */
    private boolean trustCerts;
    
    /**
     * Closes and drops the cached client; a later fetch builds a new one.
     */
    public void close() throws IOException {
        if (client != null) {
            HttpClientUtils.closeQuietly(client);
            client = null;
        }
    }
    
    /**
     * Sets whether the client should not check certificates.  Has no effect
     * on requests made to file URLs.
     * @param trustCerts Whether to trust all certificates.
     */
    public void setTrustCerts(boolean trustCerts) {
        // The client takes the certificate setting when it is built, so a change discards the
        // cached client. Setting the same value keeps it.
        boolean changed = this.trustCerts != trustCerts;
        this.trustCerts = trustCerts;
        resetClient(changed);
    }
    
    /**
     * Sets the user credentials.
     * @param user The username.
     * @param password The password.
     */
    public void setCredentials(String user, String password) {
        // With a null user or password the next fetch sends no credentials.
        setUser(user);
        setPassword(password);
    }
    
    /**
     * Fetches a document from the given URL.
     * @param url The URL to fetch.
     * @return The fetched document.
     * @throws IOException If an IO error occurs.
     */
    public String fetch(String url) throws IOException {
        if (url == null) {
            throw new NullPointerException();
        }
        URL u;
        try {
            u = new URL(url);
        }
        catch (MalformedURLException e) {
            throw new IOException("Error parsing URL: " + url, e);
        }
        String proto = u.getProtocol();
        // File URLs are read from the local path, so credentials and certificate settings do not
        // apply. Every other protocol goes over HTTP.
        if ("file".equals(proto)) {
            return fetchFile(URLDecoder.decode(u.getPath().replace("+", "%2B"), "UTF-8"));
        }
        return fetchHttp(url);
    }
    
    /**
     * Fetches a file doc.
     * @return The serialized result.
     * @throws IOException If an IO error occurs.
     */
    private String fetchFile(String path) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] cb = new char[8192];
        int n;
        BufferedReader r = open(path);
        try {
            try {
                // Reads in 8192-char chunks until end of stream. The reader is closed even when a
                // read fails, and read or close errors are rewrapped with the path.
                while ((n = r.read(cb)) != -1) {
                    sb.append(cb, 0, n);
                }
            } finally {
                r.close();
            }
        } catch (IOException e) {
            throw new IOException("Error reading file: " + path, e);
        }
        return sb.toString();
    }

    /**
     * Fetches a URL doc.
     * @return The serialized result.
     * @throws IOException If an IO error occurs.
     */
    private String fetchHttp(String url) throws IOException {
        HttpResponse res = callServer(url);
        StatusLine status = res.getStatusLine();
        // Any status of 300 or above is a failure. This check runs before the 204 check, which
        // maps No Content to null, meaning no document.
        if (status.getStatusCode() >= 300) {
            EntityUtils.consumeQuietly(res.getEntity());
            throw new IOException("Fetch failed: " + status);
        }
        if (status.getStatusCode() == 204) {
            EntityUtils.consumeQuietly(res.getEntity());
            return null;
        }
        return getString(res.getEntity(), url);
    }

    /**
     * @return The HTTP client.
     */
    private HttpClient getClient() {
        // Built lazily and reused across fetches until a setting change resets it. Credentials are
        // sent preemptively only when both user and password are set.
        if (client == null) {
            HttpClientBuilder builder = new HttpClientBuilder();
            builder.setTrustAllCerts(trustCerts);
            if (user != null && password != null) {
                builder.setPreemptiveAuthentication(true);
                builder.setUsername(user);
                builder.setPassword(password);
            }
            client = builder.buildClient();
        }
        return client;
    }

    /**
     * Sets the username.  If the username has changed, then the client is
     * reset.
     * @param user The username.
     */
    private void setUser(String user) {
        // Compares with the old value, so repeating the same credentials keeps the existing
        // client.
        boolean changed = !eq(this.user, user);
        this.user = user;
        resetClient(changed);
    }

    /**
     * Sets the password.  If the password has changed, then the client is
     * reset.
     * @param password The password.
     */
    private void setPassword(String password) {
        boolean changed = !eq(this.password, password);
        this.password = password;
        resetClient(changed);
    }
    
    /**
     * Resets the client.
     */
    private void resetClient(boolean reset) {
        if (client != null && reset) {
            HttpClientUtils.closeQuietly(client);
            client = null;
        }
    }
    
    /**
     * @return Whether two nullalbe objects are equal.
     */
    private boolean eq(Object x, Object y) {
        // Null-safe equality: two nulls are equal, while null and a value are not.
        if (x == null) {
            return x == y;
        }
        return x.equals(y);
    }

    /**
     * Opens a file.
     * @param path The file path.
     * @return The buffered reader.
     * @throws IOException If an IO error occurs.
     */
    private BufferedReader open(String path) throws IOException {
        // Files are decoded as UTF-8 whatever the platform default is.
        String enc = "UTF-8";
        File f = new File(path).getAbsoluteFile();
        try {
            return new BufferedReader(new InputStreamReader(
                    new FileInputStream(f), enc));
        }
        catch (FileNotFoundException e) {
            // FileNotFoundException covers several causes, so the path is probed afterward to give
            // a specific message: directory, missing, or otherwise unreadable.
            if (f.isDirectory()) {
                throw new IOException("Path is directory: "
                        + f.getPath(), e);
            }
            if (!f.exists()) {
                throw new IOException("File not found: "
                        + f.getPath(), e);
            }
            throw new IOException("File not readable: "
                    + f.getPath(), e);
        }
        catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is treated as unrecoverable rather
            // than as an IO error.
            throw new RuntimeException("Missing standard encoding: " + enc, e);
        }
    }

    /**
     * Gets the string for an HTTP entity.
     * @param entity The entity.
     * @return The corresponding document.
     * @throws IOException If an IO error occurs.
     */
    private String getString(HttpEntity entity, String url) throws IOException {
        try {
            // Reads the whole response body into memory.
            return EntityUtils.toString(entity);
        } catch (ParseException e) {
            throw new IOException("Error parsing server response: " + url, e);
        } catch (IOException e) {
            throw new IOException("Error reading server response: " + url, e);
        }
    }

    /**
     * Calls the server.
     * @param url The path to fetch.
     * @return The response.
     * @throws IOException If an IO error occurs.
     */
    private HttpResponse callServer(String url) throws IOException {
        // Each error is wrapped with the URL. The catch order matters: ConnectException is a
        // SocketException, and both of these, like ClientProtocolException, are IOExceptions, so
        // the more specific catches must come first.
        try {
            HttpGet req = new HttpGet(url);
            return getClient().execute(req);
        }
        catch (ClientProtocolException e) {
            throw new IOException("Error parsing server response: " + url, e);
        }
        catch (ConnectException e) {
            throw new IOException("Error connecting to server: " + url, e);
        }
        catch (SocketException e) {
            throw new IOException("Network error: " + url, e);
        }
        catch (IOException e) {
            throw new IOException("Unknown IO error: " + url, e);
        }
    }
}
