/*
 * Keeps one lazily built HTTP client alive while at least one caller holds it. start builds the
 * client on its first call and counts callers, and stop closes the client when the count returns
 * to zero. Requests and credential changes need a started client and throw IllegalStateException
 * otherwise. Changes to the client and count happen under the instance monitor, but the request
 * itself runs outside it, so several requests can proceed at once.
 */
package com.torrotix.ds.repl.http;

import com.torrotix.commons.httpcomponentsutil.HttpClientBuilder;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Shares one reference-counted HTTP client between start and stop calls.
 */
public class HttpClientWrapperImpl extends HttpClientWrapper {
    private boolean trustCerts;
    private DefaultHttpClient client;
    /**
     * Number of start calls not yet matched by stop; the client exists exactly while this is
     * positive.
     */
    private int count;

    public HttpClientWrapperImpl(boolean trustCerts) {
        this.trustCerts = trustCerts;
    }

    /**
     * {@inheritDoc}
     */
    public HttpResponse execute(HttpUriRequest req)
            throws IOException, ClientProtocolException {
        DefaultHttpClient client = getClient();
        return client.execute(req);
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void addCredentials(AuthScope scope, Credentials credentials) {
        if (client == null) {
            throw new IllegalStateException();
        }

        client.getCredentialsProvider().setCredentials(scope, credentials);
    }

    public synchronized void start() {
        if (client == null) {
            // A fresh client is built here after a full stop, so credentials added to the previous
            // client are not carried over.
            HttpClientBuilder builder = new HttpClientBuilder();
            builder.setTrustAllCerts(trustCerts);

            client = builder.buildClient();
        }

        count++;
    }

    public synchronized void stop() {
        if (count == 0) {
            throw new IllegalStateException();
        }
        count--;

        if (count == 0) {
            // The field is cleared before closing, so a later start builds a new client rather
            // than reusing the closed one.
            DefaultHttpClient c = client;
            client = null;

            if (c != null) {
                HttpClientUtils.closeQuietly(c);
            }
        }
    }

    private synchronized DefaultHttpClient getClient() {
        if (client == null) {
            throw new IllegalStateException();
        }

        return client;
    }
}
