/*
 * Defines the contract for sending HTTP requests through a client whose lifetime is bracketed by
 * start and stop calls. Credentials are registered per authentication scope, and requests are
 * executed between those calls.
 */
package com.torrotix.ds.repl.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Executes HTTP requests on a started client.
 */
public abstract class HttpClientWrapper {
    public abstract HttpResponse execute(HttpUriRequest req)
            throws IOException, ClientProtocolException;

    public abstract void addCredentials(AuthScope scope, Credentials credentials);
    public abstract void start();
    public abstract void stop();
}
