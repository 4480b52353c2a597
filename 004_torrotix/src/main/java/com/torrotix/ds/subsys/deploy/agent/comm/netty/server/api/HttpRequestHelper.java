/*
 * Reads the request ID and request attempt from their headers on first use and caches the parsed
 * values. Each plain getter throws a RuntimeException for a malformed header, while each safe
 * getter catches it, logs at debug level and returns a fallback. Sentinel values in the fields
 * mark headers that have not been read yet.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.server.api;

import io.netty.handler.codec.http.HttpRequest;

import java.util.UUID;

public class HttpRequestHelper {

    private static final org.apache.log4j.Logger log =
        org.apache.log4j.Logger.getLogger(HttpRequestHelper.class);

    /**
     * Compared by reference in getRequestId to mean "header not read yet"; a UUID parsed from a
     * header is a different instance, so it never matches.
     */
    private static final UUID undefined =
        UUID.fromString("04AA1BE1-3FFA-4474-B64F-EBDC5024ADE2");

    private HttpRequest request;
    private UUID requestId;
    private int requestAttempt;
    private String rawRequestId;
    private String rawRequestAttempt;

    public HttpRequestHelper(HttpRequest request) {
        this.request = request;
        this.requestId = undefined;
        // -1 means the attempt header has not been parsed; it stays -1 when the header is absent,
        // so that case rereads the header on every call.
        this.requestAttempt = -1;
    }

    public UUID safeGetRequestId() {
        try {
            return getRequestId();
        }
        catch (RuntimeException e) {
            if (log.isDebugEnabled()) {
                log.debug("Ignoring invalid request ID: id=" + rawRequestId, e);
            }

            // Null is also what getRequestId returns for an absent header, so callers of this
            // method cannot tell a bad ID from a missing one.
            return null;
        }
    }

    public int safeGetRequestAttempt() {
        try {
            return getRequestAttempt();
        }
        catch (RuntimeException e) {
            if (log.isDebugEnabled()) {
                log.debug("Ignoring invalid request attempt: n=" + rawRequestAttempt, e);
            }

            // Zero stands for an invalid attempt; an absent header still comes back as -1 from
            // getRequestAttempt.
            return 0;
        }
    }

    public UUID getRequestId() {

        // When the header is absent or empty, null is cached and returned.
        if (requestId == undefined) {
            rawRequestId = request.headers().get("X-UCD-Request-ID");
            if (rawRequestId != null && !rawRequestId.isEmpty()) {
                // Null is cached before parsing, so if the parse throws, a later call returns null
                // instead of throwing again.
                requestId = null;

                try {
                    requestId = UUID.fromString(rawRequestId);
                }
                catch (IllegalArgumentException e) {
                    throw new RuntimeException("invalid request ID: id=" + rawRequestId, e);
                }
            }
            else {
                requestId = null;
            }
        }

        return requestId;
    }

    public int getRequestAttempt() {
        if (requestAttempt == -1) {
            rawRequestAttempt =
                request.headers().get("X-UCD-Request-Attempt");

            // If the request attempt is empty, then skip all this.
            if (rawRequestAttempt != null && !rawRequestAttempt.isEmpty()) {
                // Same caching: after a throw the field holds 0 rather than -1, so a later call
                // returns 0 without rereading; "2" gives 2, while "0" or "-3" are rejected as not
                // positive.
                requestAttempt = 0;
                try {
                    // NumberFormatException is an IllegalArgumentException, so a non-numeric value
                    // such as "abc" is caught below and rewrapped; the RuntimeException for zero
                    // or less passes through uncaught.
                    requestAttempt = Integer.parseInt(rawRequestAttempt);
                    if (requestAttempt <= 0) {
                        requestAttempt = 0;
                        throw new RuntimeException(
                            "invalid request attempt: n=" + rawRequestAttempt);
                    }
                }
                catch (IllegalArgumentException e) {
                    throw new RuntimeException(
                        "invalid request attempt: n=" + rawRequestAttempt, e);
                }
            }
        }

        return requestAttempt;
    }
}
