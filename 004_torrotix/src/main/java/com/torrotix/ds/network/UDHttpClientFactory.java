package com.torrotix.ds.network;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;
import com.torrotix.ds.persistence.database.FactoryLookup;

import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;

/**
 * A factory for creating HttpClient objects that accept self-signed SSL certificates.
 */
public class UDHttpClientFactory {
    private static int DEFAULT_TIMEOUT = 1000*60;

    @Deprecated
    public static UDHttpClientFactory getInstance() {
        return FactoryLookup.getUDHttpClientFactory();
    }

    /**
     * Get an HttpClient that will accept self-signed (untrusted) certificates.
     *
     * @return the client.
     */
    public HttpClient getHttpClient() {
        HttpClientBuilder builder = new HttpClientBuilder();
        builder.setTimeoutMillis(DEFAULT_TIMEOUT);
        builder.setTrustAllCerts(true);

        return builder.buildClient();
    }

    public HttpClient getHttpClient(String user, String password) {
        return getHttpClient(user, password, DEFAULT_TIMEOUT);
    }

    /**
     * Get an HttpClient that will accept self-signed (untrusted) certificates.
     *
     * @param user user name.
     * @param password password.
     * @param timeoutMillis timeout in milleseconds.
     * @return the client.
     */
    public HttpClient getHttpClient(String user, String password, int timeoutMillis) {
        HttpClientBuilder builder = new HttpClientBuilder();
        builder.setTimeoutMillis(timeoutMillis);
        builder.setTrustAllCerts(true);
        builder.setUsername(user);
        builder.setPassword(password);
        builder.setPreemptiveAuthentication(true);

        return builder.buildClient();
    }

    public void closeClient(HttpClient client) {
        ClientConnectionManager connectionManager = client.getConnectionManager();
        connectionManager.closeIdleConnections(0, TimeUnit.MILLISECONDS);
        connectionManager.shutdown();
    }
}
