package com.torrotix.ds.repl.tool;

import com.torrotix.ds.repl.ReplicationStatus;
import com.torrotix.ds.repl.apply.ApplyResult;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Finds a descrepency between two servers replication status.
 */
public class FindDiscrepancyCmd extends Cmd {
    
    /**
     * The fetcher for the status.
     */
    private Fetcher fetcher;
    
    /**
     * The X URL for the status.
     */
    private String xUrl;
    
    /**
     * The Y URL for the status.
     */
    private String yUrl;
    
    /**
     * The X status.
     */
    private ReplicationStatus x;
    
    /**
     * The Y status.
     */
    private ReplicationStatus y;
    
    /**
     * The username for the X status.
     */
    private String xUser;
    
    /**
     * The password for the X status.
     */
    private String xPassword;
    
    /**
     * The username for the Y status.
     */
    private String yUser;
    
    /**
     * The password for the Y status.
     */
    private String yPassword;
    
    /**
     * Sets the first URL to fetch.
     * @param url The URL.
     */
    public void setXUrl(String url) {
        this.xUrl = url;
    }
    
    /**
     * Sets the second URL to fetch.
     * @param url The URL.
     */
    public void setYUrl(String url) {
        this.yUrl = url;
    }
    
    /**
     * Sets the status fetcher.
     * @param fetcher The fecther.
     */
    public void setFetcher(Fetcher fetcher) {
        this.fetcher = fetcher;
    }
    
    /**
     * Sets the credentials for the X status fetch.
     * @param user The username.
     * @param password The password.
     */
    public void setXCredentials(String user, String password) {
        this.xUser = user;
        this.xPassword = password;
    }
    
    /**
     * Sets the credentials for the Y status fetch.
     * @param user The username.
     * @param password The password.
     */
    public void setYCredentials(String user, String password) {
        this.yUser = user;
        this.yPassword = password;
    }
    
    /**
     * @return The command name.
     */
    public String getName() {
        return "find-discrepancy";
    }
    
    /**
     * @return The command description.
     */
    public String getDescription() {
        return "compare two replication status reports for discrepancies";
    }
    
    @Override
    public void initFromOptions() throws Exception {
        // All nine options must be registered, because getOption throws for any that is missing.
        // Per-server user1/password1 and user2/password2 fall back to the shared user and
        // password.
        CmdLineExtras extras = getExtras();
        
        CmdLineOption trustCertsOpt = getOption("trust-certs");
        CmdLineOption userOpt = getOption("user");
        CmdLineOption passwordOpt = getOption("password");
        CmdLineOption user1Opt = getOption("user1");
        CmdLineOption user2Opt = getOption("user2");
        CmdLineOption password1Opt = getOption("password1");
        CmdLineOption password2Opt = getOption("password2");
        CmdLineOption url1Opt = getOption("url1");
        CmdLineOption url2Opt = getOption("url2");
        
        Fetcher fetcher = new Fetcher();
        fetcher.setTrustCerts(trustCertsOpt.isPresent());
        
        String user = userOpt.getValue(0);
        String password = passwordOpt.getValue(0);
        String user1 = user1Opt.getValue(0);
        String password1 = password1Opt.getValue(0);
        String user2 = user2Opt.getValue(0);
        String password2 = password2Opt.getValue(0);
        
        if (user1 == null) {
            user1 = user;
        }
        if (password1 == null) {
            password1 = password;
        }
        if (user2 == null) {
            user2 = user;
        }
        if (password2 == null) {
            password2 = password;
        }
        
        String url1 = url1Opt.getValue(0);
        String url2 = url2Opt.getValue(0);
        // A URL not given as an option takes the next extra word, first server first. With only
        // --url2 set, the first extra word becomes the first URL.
        if (url1 == null) {
            url1 = extras.removeFirst();
        }
        if (url2 == null) {
            url2 = extras.removeFirst();
        }
        // A missing URL is only reported here; run then throws because that URL is unset.
        if (url1 == null) {
            System.err.println("Missing first status url");
        }
        if (url2 == null) {
            System.err.println("Missing second status url");
        }
       
        setFetcher(fetcher);
        setXUrl(url1);
        setYUrl(url2);
        setXCredentials(user1, password1);
        setYCredentials(user2, password2);
    }
    
    public void run() throws Exception {
        if (xUrl == null) {
            throw new Exception("First server URL not set");
        }
        if (yUrl == null) {
            throw new Exception("Second server URL not set");
        }
        // Both statuses are fetched before any comparison. A 204 from either server gives null,
        // which findDiscrepancy reports as no status.
        this.x = fetchStatus(xUrl, xUser, xPassword);
        this.y = fetchStatus(yUrl, yUser, yPassword);
        DiscrepancyResult discrepancy = findDiscrepancy();
        System.out.println(discrepancy);
    }
    
    /**
     * @param url The status URL or file to fetch.
     * @param user The username to set as the credentials.
     * @param password The password to set as the credentials.
     * @return The replication status.
     * @throws IOException If an IO error occurs.
     */
    private ReplicationStatus fetchStatus(String url, String user,
            String password) throws IOException {
        
        // Trailing slashes are stripped so the status path is appended cleanly; file URLs are used
        // as given.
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
        
        if (!u.getProtocol().equals("file")) {
            if (!u.getPath().endsWith("/rest/repl/status")) {
                url = url + "/rest/repl/status";
            }
        }
        
        // One Fetcher serves both servers. Setting credentials that differ from the current ones
        // resets its client before this fetch.
        if (user != null && password != null) {
            fetcher.setCredentials(user, password);
        }
        else {
            fetcher.setCredentials(null, null);
        }
        
        String jsonText = fetcher.fetch(url);
        if (jsonText != null) {
            try {
                JSONObject json = new JSONObject(jsonText);
                return ReplicationStatus.fromJson(json);
            }
            catch (JSONException e) {
                throw new IOException("Error parsing JSON message: " + url, e);
            }
        }
        
        return null;
    }
    
    /**
     * Finds a discrepency between the configured status's results.
     * @return The result of the comparison.
     * @throws Exception If an error occurs.
     */
    private DiscrepancyResult findDiscrepancy() throws Exception {
        // A missing status or an empty result list is reported as a zero-match result, not as an
        // error.
        if (x == null && y == null) {
            return new DiscrepancyResult(0, "No status available from servers");
        }
        if (x == null) {
            return new DiscrepancyResult(0, "No status available from first server");
        }
        if (y == null) {
            return new DiscrepancyResult(0, "No status available from second server");
        }
        Iterator<ApplyResult> xi = x.getLatestApplyResults().iterator();
        Iterator<ApplyResult> yi = y.getLatestApplyResults().iterator();
        if (!xi.hasNext()) {
            return new DiscrepancyResult(0, "First server has no replication results");
        }
        if (!yi.hasNext()) {
            return new DiscrepancyResult(0, "Second server has no replication results");
        }
        
        // The alignment below assumes both result lists are in ascending seq order.
        ApplyResult xr = xi.next();
        ApplyResult yr = yi.next();
        // Skips x forward past lower seqs, then y. With x seqs 5,6,7 and y seqs 7,8, x lands on 7
        // and y stays on 7.
        while (xr.getSeq() < yr.getSeq() && xi.hasNext()) {
            xr = xi.next();
        }
        while (xr.getSeq() > yr.getSeq() && yi.hasNext()) {
            yr = yi.next();
        }
        // Heads that still differ mean one list ended before it reached the other's seq.
        if (xr.getSeq() < yr.getSeq()) {
            return new DiscrepancyResult(0, "First server too far behind for comparison");
        }
        if (xr.getSeq() > yr.getSeq()) {
            return new DiscrepancyResult(0, "Second server too far behind for comparison");
        }
        // Pairs are compared in lockstep from the aligned heads, and checked counts the matching
        // pairs. Comparison stops at the end of the shorter list, so later results on the longer
        // one are never examined.
        int checked = 0;
        while (true) {
            // Uses ApplyResult equality. The message shows the seq, both URLs and both results,
            // and the count of earlier matches, e.g. "12 earlier results match".
            if (!xr.equals(yr)) {
                String msg = String.format("Discrepancy found at seq "
                        + "%,d:%n%n%s%n  %s%n%n%s%n  %s%n%n%,d earlier results "
                        + "match", xr.getSeq(), xUrl, xr, yUrl, yr, checked);
                DiscrepancyResult d = new DiscrepancyResult(checked, msg);
                d.setDiscrepency(xr, yr);
                return d;
            }
            checked++;
            if (!xi.hasNext() || !yi.hasNext()) {
                String msg = String.format("No discrepancies: %,d matching results",
                        checked);
                return new DiscrepancyResult(checked, msg);
            }
            xr = xi.next();
            yr = yi.next();
        }
    }
}
