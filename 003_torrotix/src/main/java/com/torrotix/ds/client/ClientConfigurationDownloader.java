/*
 * Fetches the CLI WADL document from a server and turns it into a ClientConfiguration. The
 * download method builds the document URL from a base URL and attaches either a token header or
 * preemptive username/password credentials to a single GET made with Commons HttpClient. Non-2xx
 * responses, parse failures and I/O failures each become a distinct exception. I/O failures get a
 * message that names the exception type and may add a hint about a common cause. The connection is
 * released in every case.
 */
package com.torrotix.ds.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.xml.sax.SAXException;

/**
 * Downloads the client configuration (the CLI WADL document) from the server.
 */
class ClientConfigurationDownloader {
    
    ClientConfigurationDownloader() {
    }
    
    ClientConfiguration download(String baseURL, String authToken, String username, String password) throws SecurityException, IOException {
        // At least one credential form is required: a token, or both a username and a password.
        // With neither, no request is made.
        if (authToken == null && (username == null || password == null)) {
            throw new SecurityException("Invalid security options: Either authentication token or username and password must be defined.");
        }
        String url = baseURL + (baseURL.endsWith("/") ? "cli/application.wadl" : "/cli/application.wadl");
        
        final GetMethod getMethod = new GetMethod(url);
        // The token header is sent unless both a username and a password are set. Having both
        // turns it off.
        final boolean useAuthToken = authToken != null && (username == null || password == null);
        if (useAuthToken) {
            getMethod.setRequestHeader("Authorization-Token", authToken);
        }
        
        final HttpClient client = new HttpClient();
        if (username != null && password != null) {
            final HttpClientParams params = client.getParams();
            // Preemptive mode sends the basic credentials on the first request instead of waiting
            // for a 401 challenge, and AuthScope.ANY offers them to any host, port or realm.
            params.setAuthenticationPreemptive(true);
            final UsernamePasswordCredentials clientCredentials = new UsernamePasswordCredentials(username, password);
            client.getState().setCredentials(AuthScope.ANY, clientCredentials);
        }
        
        try {
            final int responseCode = client.executeMethod(getMethod);
        
            if (!isGoodResponseCode(responseCode)) {
                // Only 401 is treated as an authentication failure; any other non-2xx code, such
                // as 403 or 500, becomes an IOException.
                if (responseCode == 401) {
                    throw new SecurityException("Authentication failure while getting configuration from the server at " + url + ".");
                }
                else {
                    throw new IOException("Error downloading the configuration from the server at " + url + ". Response code " + responseCode);
                }
            }
            
            InputStream responseStream = getMethod.getResponseBodyAsStream();
            // The return value is computed before the finally block runs, so the
            // ClientConfiguration constructor reads the stream while the connection is still open.
            return new ClientConfiguration(responseStream);
        }
        catch (ParserConfigurationException e) {
            // ParserConfigurationException is rethrown unchecked, while XML parse errors surface
            // to callers as IOException.
            throw new RuntimeException("Could not parse the configuration downloaded from the server at " + url + ". " + e.toString(), e);
        }
        catch (SAXException e) {
            throw new IOException("Could not parse the configuration downloaded from the server at " + url + ". " + e.toString(), e);
        }
        catch (IOException e) {
            // This catch also receives the IOException thrown for a bad response code above and
            // rewraps it with the generic message, keeping the original as the cause.
            // SecurityException is not an IOException and passes through unchanged.
            throw new IOException(getMessageForIOException(e, url), e);
        }
        finally {
            getMethod.releaseConnection();
        }
    }
    
    /**
     * For an UnknownHostException the result is "Error downloading the configuration from the
     * server at <url> due to UnknownHostException. " followed by the wrong-hostname hint. Only the
     * first matching branch adds a hint, and other types get none.
     */
    private String getMessageForIOException(IOException e, String url) {
        String msg = "Error downloading the configuration from the server at %s due to %s. ";
        String result = String.format(msg, url, e.getClass().getSimpleName());
        
        if (e instanceof SSLHandshakeException) {
            result += " Commonly this is the result of using https:// against the server's http port.";
        }
        else if (e instanceof ProtocolException 
            || e instanceof org.apache.commons.httpclient.ProtocolException) {
            result += " Commonly this is the result of using http:// against the server's https port.";
        }
        else if (e instanceof NoRouteToHostException) {
            result += " Commonly this is the result of being on a different network from the server or the server is down.";
        }
        else if (e instanceof ConnectException) {
            result += " Commonly this is the result of having the wrong port in the url.";
        }
        else if (e instanceof UnknownHostException) {
            result += " Commonly this is the result of having the wrong hostname in the url.";
        }
        
        return result;
    }
    
    private boolean isGoodResponseCode(int responseCode) {
        return responseCode >= 200 && responseCode < 300;
    }
}
