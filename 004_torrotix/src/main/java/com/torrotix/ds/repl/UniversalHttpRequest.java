package com.torrotix.ds.repl;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/** A hacked HttpRequest class that can be any common HTTP method.
 */
class UniversalHttpRequest extends HttpEntityEnclosingRequestBase {

    private final String method;

    /**
     * The method string is returned unchanged by getMethod, so any verb can be sent with an entity
     * body. URI.create throws IllegalArgumentException for a malformed uri.
     */
    public UniversalHttpRequest(String method, String uri) {
        this.method = method;
        setURI(URI.create(uri));
    }

    @Override
    public String getMethod() {
        return method;
    }
}
