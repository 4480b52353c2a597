/*
 * Sends GET, PUT and DELETE requests to a Landscaper server. Each call appends a suffix to a base
 * URL that always ends in a slash. Every public call funnels into doOnUrl. That method adds JSON
 * and XMLHttpRequest headers, obtains a client for the stored credentials from the
 * UDHttpClientFactory, executes the request and turns error statuses into exceptions. It releases
 * the response body and closes the client in a finally block. The response body is returned as a
 * string.
 */
package com.torrotix.ds.domain.integration.pattern.model;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Performs authenticated REST calls against a Landscaper server.
 */
public class Rester {
    private static final Logger log = Logger.getLogger(Rester.class);

    private String username;
    private String password;
    private String baseUrl;
    /**
     * 3 * 60 * 1000 = 180000 milliseconds, passed to the client factory for every request.
     */
    private static int DEFAULT_TIMEOUT = 3 * 60 * 1000; // 3 minutes

    
    public Rester(String baseUrl, String username, String password) {
        super();
        this.baseUrl = baseUrl;
        if (!this.baseUrl.endsWith("/")) {
            this.baseUrl += "/";
        }
        this.username = username;
        this.password = password;
    }

    /**
     * Returns pattern REST url.
     */
    public String getLandscaperRestUrl() {
        return baseUrl;
    }
    
    public String getOnUrl(String suffix, Map<String, String> headers) throws IOException {
        String url = getLandscaperRestUrl() + suffix;
        HttpGet request = new HttpGet(url);
        this.addHeaders(request, headers);
        log.debug("GET on url " + url);
        return doOnUrl(request);
    }

    public String getOnUrl(String suffix) throws IOException {
        return getOnUrl(suffix, null);
    }
    
    public String putOnUrl(String suffix, String toPut, Map<String, String> headers) throws IOException {
        String url = getLandscaperRestUrl() + suffix;
        HttpPut request = new HttpPut(url);
        this.addHeaders(request, headers);
        log.debug("PUT on url " + url);
        // With a null body the PUT is sent without an entity.
        if (toPut != null) {
            log.debug("... with body \n" + toPut);
            HttpEntity requestEntity = new StringEntity(toPut, ContentType.create("text/plain", "UTF-8"));
            request.setEntity(requestEntity);
        }
        return doOnUrl(request);
    }

    /**
     * addHeader appends, so caller headers sit beside any same-named header; a caller Content-Type
     * is later replaced by setHeaders in doOnUrl.
     */
    private void addHeaders(HttpRequestBase method, Map<String, String> headers) {
        if (headers != null) {
            Set<String> keys = headers.keySet();
            if (!keys.isEmpty()) {
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    method.addHeader(key, headers.get(key));
                }
            }
        }
    }

    public String putOnUrl(String suffix, String toPut) throws IOException {
        return putOnUrl(suffix, toPut, null);
    }

    private void setHeaders(HttpRequestBase method) {
        method.setHeader("Content-Type", "application/json");
        method.setHeader("X-Requested-With","XMLHttpRequest");
    }
    
    /**
     * The response body is read by doOnUrl but discarded here; errors still surface as exceptions.
     */
    public void deleteOnUrl(String suffix)
            throws IllegalStateException, IOException {

        String url = getLandscaperRestUrl() + suffix;
        HttpDelete request = new HttpDelete(url);
        log.debug("DELETE on url " + url);
        doOnUrl(request);
    }
    
    /**
     * Synchronized, so one Rester instance runs one request at a time; each call gets its own
     * client and closes it in the finally block.
     */
    private synchronized String doOnUrl(HttpRequestBase request)
            throws IOException, IllegalStateException {

        String result = "";
        String url = request.getURI().getPath();
        HttpEntity entity = null;

        // Runs after the caller's headers were added, so the setHeader calls replace any
        // Content-Type or X-Requested-With the caller supplied.
        setHeaders(request);

        HttpClient httpClient = getUDHttpClientFactory().getHttpClient(username, password, Rester.DEFAULT_TIMEOUT );

        try {
            HttpResponse response = httpClient.execute(request);
            StatusLine status = response.getStatusLine();
            entity = response.getEntity();

            // Status is examined only when the response has an entity; a response without a body
            // returns "" whatever its code.
            if (entity != null) {
                result = EntityUtils.toString(entity);
                String message = "Received reponse "
                        + status.getStatusCode() + ":"
                        + status.getReasonPhrase() + " from "
                        + request.getMethod() + " @ " + url;

                log.debug(message);
                log.debug(result);
                // 401 and 404 get dedicated translatable messages; any other code outside 200–299
                // raises a RuntimeException. For example, a 500 with an empty body gives "Error:
                // Received reponse 500:..." built from the status line.
                if (status.getStatusCode() == 401) {
                   throw new TranslatableException("Error: Invalid username or password");
                }
                if (status.getStatusCode() == 404) {
                    throw new TranslatableException("Error: Landscaper url '%s' is invalid", baseUrl);
                }
                // Any 2xx response is treated as success.
                if (status.getStatusCode() < 200 || status.getStatusCode() >= 300) {
                    String errorMessage = StringUtils.isEmpty(result) ? "Error: " + message : result;
                    throw new RuntimeException(errorMessage);
                }
            }
        } catch (IllegalStateException e) {
            throw new TranslatableException("IllegalStateException while trying to %s on url: %s", e, request.getMethod(), url);
        } catch (IOException e) {
            throw new TranslatableException("IOException while trying to %s on url: %s", e, request.getMethod(), url);
        } catch(TranslatableException e) {
            throw e;
        } catch(RuntimeException e) {
            throw e;
        } catch(Exception e) {
            throw new TranslatableException("Error making HTTP request: %s", e, e.getMessage());
        } finally {
            // Consuming the entity releases its stream before the client is closed, on success and
            // on every error path.
            if (entity != null) {
                EntityUtils.consume(entity);
            }
            getUDHttpClientFactory().closeClient(httpClient);
        }

        return result;
    }
    
    private UDHttpClientFactory getUDHttpClientFactory() {
        return FactoryLookup.getUDHttpClientFactory();
    }
}
