/*
 * Bundles an HTTP client with the connection manager and credentials provider it was built with,
 * so callers can reach all three and read connection-pool statistics. Pool statistics exist only
 * when the connection manager is a pooling manager; for any other manager the stats methods return
 * null.
 */
package com.torrotix.commons.httpcomponentsutil;

import org.apache.http.client.CredentialsProvider;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.pool.PoolStats;

public class HttpClientPackage {

    private final CloseableHttpClient client;
    private final HttpClientConnectionManager connectionManager;
    private final CredentialsProvider credentialsProvider;


    protected HttpClientPackage(CloseableHttpClient client, HttpClientConnectionManager connectionManager,
            CredentialsProvider credentialsProvider) {
        this.client = client;
        // Calling getClass() on each argument throws NullPointerException when it is null, so
        // construction fails unless all three parts are given.
        client.getClass();
        this.connectionManager = connectionManager;
        connectionManager.getClass();
        this.credentialsProvider = credentialsProvider;
        credentialsProvider.getClass();
    }

    public CloseableHttpClient getClient() {
        return client;
    }

    public HttpClientConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public CredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    /**
     * Returns the leased, available and pending counts for one route, or null when the manager
     * does not pool connections.
     */
    public PoolStats getPoolStats(HttpRoute route) {
        PoolingHttpClientConnectionManager pool = getPool();
        if (pool == null) {
            return null;
        }

        return pool.getStats(route);
    }

    public PoolStats getTotalPoolStats() {
        PoolingHttpClientConnectionManager pool = getPool();
        if (pool == null) {
            return null;
        }

        return pool.getTotalStats();
    }


    /**
     * The single place that checks the manager type; both stats methods depend on its null result
     * for non-pooling managers.
     */
    protected PoolingHttpClientConnectionManager getPool() {
        HttpClientConnectionManager cm = getConnectionManager();
        if (cm instanceof PoolingHttpClientConnectionManager) {
            return (PoolingHttpClientConnectionManager) cm;
        }

        return null;
    }
}
