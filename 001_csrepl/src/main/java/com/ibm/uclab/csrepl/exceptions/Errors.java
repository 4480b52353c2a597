package com.ibm.uclab.csrepl.exceptions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

/**
 * Turns unexpected HTTP responses from a peer into exceptions, logging through the caller's
 * logger.
 */
public class Errors {

    /**
     * One request and the response it got.
     */
    public static class CallResult {
        private final String method;
        private final String url;
        private final HttpUriRequest request;
        private final HttpResponse response;

        public CallResult(String method, String url, HttpUriRequest request, HttpResponse response) {
            this.method = method;
            this.url = url;
            this.request = request;
            this.response = response;
        }

        public String getMethod() {
            return method;
        }

        public String getUrl() {
            return url;
        }

        public HttpUriRequest getRequest() {
            return request;
        }

        public HttpResponse getResponse() {
            return response;
        }
    }

    private final Logger log;

    public Errors(Logger log) {
        this.log = log;
    }

    /**
     * The exception for a response that a call on an artifact set did not expect: 401 gives an
     * AuthenticationException, 404 a FileNotFoundException naming the artifact set (when one is
     * given), anything else an IOException with the status and the server's text/plain message.
     */
    public IOException defaultArtifactSetErrorSwitch(UUID artifactSetId, CallResult result) {
        StatusLine status = result.getResponse().getStatusLine();
        String message = getErrorMessage(result.getResponse());
        String detail = message == null ? "" : ": " + message.trim();

        if (log.isDebugEnabled()) {
            log.debug(String.format("Unexpected response: %s %s: %03d %s%s",
                result.getMethod(), result.getUrl(),
                status.getStatusCode(), status.getReasonPhrase(), detail));
        }

        switch (status.getStatusCode()) {
            case 401 :
                return new AuthenticationException("Cannot authenticate with server: " + result.getUrl());
            case 404 :
                if (artifactSetId != null) {
                    return new FileNotFoundException("Artifact set not found: " + artifactSetId);
                }
                return new FileNotFoundException("Not found: " + result.getUrl());
            default :
                return new IOException(String.format("Request failed: %s %s: %03d %s%s",
                    result.getMethod(), result.getUrl(),
                    status.getStatusCode(), status.getReasonPhrase(), detail));
        }
    }

    /**
     * The body of a text/plain response, or null.
     */
    private String getErrorMessage(HttpResponse res) {
        try {
            HttpEntity ent = res.getEntity();
            if (ent == null) {
                return null;
            }
            Header hd = ent.getContentType();
            if (hd == null || hd.getValue() == null) {
                return null;
            }
            ContentType ct = ContentType.parse(hd.getValue());
            if (!"text/plain".equalsIgnoreCase(ct.getMimeType())) {
                return null;
            }
            return EntityUtils.toString(ent);
        }
        catch (Exception e) {
            // only an informative message
            return null;
        }
    }
}
