package com.torrotix.ds.repl.tool;

import com.torrotix.ds.repl.ReplicationStatus;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Gets the replication status from a server.
 *
 * Prints the replication status for a collection of results to standard
 * out.
 */
public class FetchReplicationStatusCmd extends Cmd {
    
    /**
     * The fetcher for the status.
     */
    private Fetcher fetcher;
    
    /**
     * The URL for the status.
     */
    private String url;
    
    /**
     * Sets the URL to fetch.
     * @param url The URL.
     */
    public void setUrl(String url) {
        this.url = url;
    }
    
    /**
     * Sets the status fetcher.
     * @param fetcher The fecther.
     */
    public void setFetcher(Fetcher fetcher) {
        this.fetcher = fetcher;
    }
    
    /**
     * @return The command name.
     */
    public String getName() {
        return "fetch-replication-status";
    }
    
    /**
     * @return The command description.
     */
    public String getDescription() {
        return "get the replication status and print to standard out";
    }
    
    /**
     * The "trust-certs", "user" and "password" options must be registered, because getOption
     * throws for any that is missing. The first extra word is the status URL.
     */
    public void initFromOptions() throws Exception {
        CmdLineExtras extras = getExtras();
        
        CmdLineOption trustCertsOpt = getOption("trust-certs");
        CmdLineOption userOpt = getOption("user");
        CmdLineOption passwordOpt = getOption("password");
        
        Fetcher fetcher = new Fetcher();
        String user = userOpt.getValue(0);
        String password = passwordOpt.getValue(0);
        // Credentials are applied only when both user and password are given; one alone is
        // ignored.
        if (user != null && password != null) {
            fetcher.setCredentials(user, password);
        }
        fetcher.setTrustCerts(trustCertsOpt.isPresent());
        
        String url = extras.removeFirst();
        if (url == null) {
            throw new Exception("Missing status url");
        }
        
        setFetcher(fetcher);
        setUrl(url);
    }
    
    public void run() throws Exception {
        if (url == null) {
            throw new Exception("URL not set");
        }
        String status = fetchStatusDocument(url);
        // A null document, from an HTTP 204, prints nothing.
        if (status == null) {
            return;
        }
        System.out.println(status);
    }
    
    /**
     * Fetches a replication status document.
     * @param url The URL to fetch.
     * @return The status document or null if there is none.
     * @throws IOException If an IO error occurs.
     */
    private String fetchStatusDocument(String url) throws IOException {
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        URL u;
        try {
            u = new URL(url);
        }
        catch (MalformedURLException e) {
            throw new IOException("Error parsing URL: " + url, e);
        }

        // File URLs are read as given; other URLs get the status path appended unless they already
        // end with it.
        if (!u.getProtocol().equals("file")) {
            if (!u.getPath().endsWith("/rest/repl/status")) {
                url = url + "/rest/repl/status";
            }
        }
        
        String jsonText = fetcher.fetch(url);
        if (jsonText != null) {
            try {
                // Parsing is done only to check the document. The original text is printed, and a
                // parse failure surfaces as IOException.
                JSONObject json = new JSONObject(jsonText);
                // make sure the message is actually valid
                @SuppressWarnings("unused") 
                ReplicationStatus status = ReplicationStatus.fromJson(json);
                return jsonText;
            }
            catch (JSONException e) {
                throw new IOException("Error parsing JSON message: " + url, e);
            }
        }
        
        return null;
    }
}
