package com.torrotix.commons.httpcomponentsutil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Builds HTTP clients for server-to-server calls: optionally trusting any certificate, with
 * timeouts and with credentials that are sent on every request instead of after a challenge.
 * The clients pool their connections, so one client may run requests from several threads.
 */
@SuppressWarnings("deprecation")
public class HttpClientBuilder {

    private static final int MAX_CONNECTIONS_PER_ROUTE = 20;
    private static final int MAX_CONNECTIONS_TOTAL = 100;

    private boolean trustAllCerts = false;
    private int timeoutMillis = 0;
    private String username;
    private String password;
    private boolean preemptiveAuthentication = false;

    public HttpClientBuilder() {
    }

    /**
     * When true, HTTPS connections accept any server certificate and host name, as needed for
     * servers with self-signed certificates. Off by default.
     */
    public void setTrustAllCerts(boolean trustAllCerts) {
        this.trustAllCerts = trustAllCerts;
    }

    /**
     * Both the connect timeout and the socket read timeout; 0, the default, waits without limit.
     */
    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    /**
     * With a password, the credentials are offered to any host the client talks to.
     */
    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * When true, requests carry HTTP Basic credentials from the start instead of waiting for a
     * 401 challenge. Needs a user name and password.
     */
    public void setPreemptiveAuthentication(boolean preemptiveAuthentication) {
        this.preemptiveAuthentication = preemptiveAuthentication;
    }

    /**
     * Builds a new client from the current settings; later changes to the builder do not affect
     * it. The caller closes the client, e.g. with HttpClientUtils.closeQuietly.
     */
    public DefaultHttpClient buildClient() {
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
        schemes.register(new Scheme("https", 443, createSslSocketFactory()));

        PoolingClientConnectionManager connectionManager = new PoolingClientConnectionManager(schemes);
        connectionManager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);
        connectionManager.setMaxTotal(MAX_CONNECTIONS_TOTAL);

        DefaultHttpClient result = new DefaultHttpClient(connectionManager);
        HttpParams params = result.getParams();
        HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
        HttpConnectionParams.setSoTimeout(params, timeoutMillis);

        if (username != null && password != null) {
            result.getCredentialsProvider().setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(username, password));
            if (preemptiveAuthentication) {
                result.addRequestInterceptor(new PreemptiveAuthInterceptor(), 0);
            }
        }
        return result;
    }

    private SSLSocketFactory createSslSocketFactory() {
        if (!trustAllCerts) {
            return SSLSocketFactory.getSocketFactory();
        }
        try {
            TrustStrategy trustAll = new TrustStrategy() {
                @Override
                public boolean isTrusted(X509Certificate[] chain, String authType) {
                    return true;
                }
            };
            return new SSLSocketFactory(trustAll, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        }
        catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot set up TLS", e);
        }
    }

    /**
     * Puts Basic credentials for the target host on each request that has no authentication yet.
     */
    private static class PreemptiveAuthInterceptor implements HttpRequestInterceptor {
        @Override
        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
            AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
            if (authState == null || authState.getAuthScheme() != null) {
                return;
            }
            CredentialsProvider credentialsProvider =
                    (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
            HttpHost target = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
            if (credentialsProvider == null || target == null) {
                return;
            }
            Credentials credentials = credentialsProvider.getCredentials(
                    new AuthScope(target.getHostName(), target.getPort()));
            if (credentials != null) {
                authState.update(new BasicScheme(), credentials);
            }
        }
    }
}
