/*
 * Wraps an HTTP client for one cloud REST endpoint. The constructor normalizes the base URL,
 * builds a client with the credentials and timeout, and then at once calls GET /resources/version
 * to learn which product is running. That product decides the API version header on every later
 * request. get, post, put and delete take a path suffix, which invokeMethod appends to the base
 * URL's path before sending the request to the base URL's host. Any failure is rethrown as a
 * RuntimeException; getBody reads a response as UTF-8 text, and isOk classifies its status code.
 */
package com.torrotix.ds.web.rest.integration.vsys;

import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.JSONUtilities;
import com.torrotix.ds.network.UDHttpClientFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.resource.domain.CloudConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class VsysHelper {

    private static final Logger log = Logger.getLogger(VsysHelper.class);

    /**
     * Name of the system property read when an instance is built; its value is in seconds.
     */
    public static final String VSYS_TIMEOUT = "com.torrotix.ds.web.rest.integration.vsys.VsysHelper.timeout";

    private URI baseUrl;
    private HttpClient client;

    public enum CloudProduct {
        IPAS, IWD, SCO, ICO
    }

    private CloudProduct product;

    /**
     * The property value is in seconds and is turned into milliseconds: the default of 120 gives
     * 120000. Field initializers run before the constructor body, so createClient already sees
     * this value.
     */
    private int timeout = 1000 * Integer.getInteger(VSYS_TIMEOUT, 120);

    public VsysHelper(String url, String username, String password) {
        // baseUrl must be set before findProduct runs, because invokeMethod takes the target host
        // and the path prefix from it.
        baseUrl = createURI(url);
        createClient(username, password);
        // product is still null during this call, so the version request goes out with the
        // fallback header. A connection failure or bad JSON here is thrown out of the constructor.
        product = findProduct();
    }

    public VsysHelper(CloudConnection connection) throws GeneralSecurityException {
        // The stored password is decrypted before use; a GeneralSecurityException from decryption
        // stops construction.
        this(connection.getUrl(), connection.getUsername(), 
                CryptStringUtil.decrypt(connection.getPassword()));
    }

    private void createClient(String username, String password) {
        this.client = getUDHttpClientFactory().getHttpClient(username, password, timeout);
    }

    private UDHttpClientFactory getUDHttpClientFactory() {
        return FactoryLookup.getUDHttpClientFactory();
    }

    public HttpClient getClient() {
        return client;
    }

    public HttpResponse get(String urlSuffix) {
        // The suffix also goes through createURI, which adds a scheme if it has none; invokeMethod
        // later replaces its path with the joined one.
        return invokeMethod(new HttpGet(createURI(urlSuffix)));
    }

    public HttpResponse post(String urlSuffix, String body) {
        HttpPost method = new HttpPost(createURI(urlSuffix));
        if (log.isDebugEnabled()) {
            log.debug("BODY: " + body);
        }
        try {
            method.setEntity(new StringEntity(body));
        }
        catch (UnsupportedEncodingException e) {
            // The checked encoding exception is rethrown unchecked so that callers need no throws
            // clause.
            throw new RuntimeException(e);
        }
        return invokeMethod(method);
    }

    public HttpResponse put(String urlSuffix, String body) {
        HttpPut method = new HttpPut(createURI(urlSuffix));
        if (log.isDebugEnabled()) {
            log.debug("BODY: " + body);
        }
        try {
            method.setEntity(new StringEntity(body));
        }
        catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return invokeMethod(method);
    }

    public HttpResponse delete(String urlSuffix) {
        return invokeMethod(new HttpDelete(createURI(urlSuffix)));
    }

    /**
     * Sends the request to the cloud host, adding the API version header for the detected product.
     * 
     * @param method
     *            - The HTTP request to send.
     * @return The response.
     */
    private HttpResponse invokeMethod(HttpRequestBase method) {

        try {
            // The request is always sent to the base URL's host, port and scheme, because
            // client.execute takes this target.
            HttpHost target = new HttpHost(baseUrl.getHost(), baseUrl.getPort(), baseUrl
                    .getScheme());
            // Joins the two paths with exactly one slash between them: a base path "/api" and a
            // suffix "/resources/version" give "/api/resources/version", and so does a base path
            // of "/api/".
            String fullPath = baseUrl.getPath();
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
            // Only the path is replaced; the query and fragment of the request URI are kept.
            method.setURI(new URI(requestUri.getScheme(), requestUri.getUserInfo(), requestUri
                    .getHost(), requestUri.getPort(), fullPath, requestUri.getQuery(),
                    requestUri.getFragment()));
            if (log.isDebugEnabled()) {
                log.debug("Sending URI: " + method.getURI());
            }

            // product is null only while the constructor's own version request is running, so only
            // that request uses the fallback header.
            if (product != null) {
                switch (product) {
                    // IWD, SCO and ICO share one header name and version; IPAS uses a different
                    // header name with version "2.0".
                    case IWD:
                        method.setHeader(
                                "X-IBM-Workload-Deployer-API-Version", "3.0");
                        break;
                    case SCO:
                        method.setHeader(
                                "X-IBM-Workload-Deployer-API-Version", "3.0");
                        break;
                    case ICO:
                        method.setHeader(
                                "X-IBM-Workload-Deployer-API-Version", "3.0");
                        break;
                    case IPAS:
                        method.setHeader(
                                "X-IBM-PureSystem-API-Version", "2.0");
                }
            }
            else {
                // Product not known yet, fall back to the base API version
                method.setHeader("X-IBM-Workload-Deployer-API-Version", "1.0");
            }
            // Every request asks for JSON, which findProduct depends on when it parses the version
            // response.
            method.setHeader("Accept", "application/json");
            return client.execute(target, method);
        }
        // Let the caller of this method determine what to do about this exception.
        catch (ConnectException e) {
            throw new RuntimeException("Failed connecting to " + method.getURI() 
                    + ": " + e.getMessage(), e);
        }
        catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        catch (URISyntaxException e) {
            throw new RuntimeException("Invalid URI", e);
        }
    }

    public String getBody(HttpResponse response) {
        StringBuilder builder = new StringBuilder();
        try {
            // The whole body is read as UTF-8 and the reader is closed in finally; with no content
            // the result is an empty string.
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
        }
        catch (IOException e) {
            throw new RuntimeException("An error occurred reading the response body.", e);
        }
        return builder.toString();
    }

    public CloudProduct getProduct() {
        // Lazy fallback; normally the constructor has already filled product.
        if (product == null) {
            product = findProduct();
        }
        return product;
    }

    private CloudProduct findProduct() {
        // Goes through get, so it uses the same path joining and the same timeout as every other
        // call.
        String response = getBody(get("/resources/version"));
        JSONObject responseJSON;
        try {
            responseJSON = new JSONObject(response);
        }
        catch (JSONException e) {
            throw new RuntimeException("Unable to parse product JSON.", e);
        }
        log.debug("VERSION RESPONSE: " + responseJSON.toString());
        // A "product" value that doesn't exactly match one of the four constant names makes
        // valueOf throw IllegalArgumentException.
        return CloudProduct.valueOf(JSONUtilities
                .getStringFromJsonObject(responseJSON, "product"));
    }

    public boolean isOk(int httpStatusCode) {
        // Accepts 200 to 204 inclusive: 204 counts as OK, while 206 and any 3xx code do not.
        return httpStatusCode >= 200 && httpStatusCode <= 204;
    }

    public boolean isOk(HttpResponse response) {
        return this.isOk(response.getStatusLine().getStatusCode());
    }

    private URI createURI(String uri) {
        try {
            if (!uri.startsWith("https://") && !uri.startsWith("http://"))
                uri = "https://" + uri;

            return new URI(uri);
        }
        catch (URISyntaxException e) {
            throw new RuntimeException("The URI contained invalid syntax: " 
                    + uri, e);
        }
    }

}
