/*
 * Write-once holder for the outcome of applying a request locally. Exactly one of a response or an
 * error is set, and callers then ask whether a retry is needed and, if so, log why. Both setters
 * and all readers enforce that single assignment with IllegalStateException.
 */
package com.torrotix.ds.repl;

import org.apache.log4j.Logger;

class ApplyRequestLocallyResult {
    
    private ReplResponse response;
    private Throwable error;
    
    void setResponse(ReplResponse response) {
        if (response == null) {
            throw new NullPointerException();
        }
        if (isSet()) {
            throw new IllegalStateException();
        }
        this.response = response;
    }
    
    void setError(Throwable error) {
        if (error == null) {
            throw new NullPointerException();
        }
        if (isSet()) {
            throw new IllegalStateException();
        }
        this.error = error;
    }
    
    ReplResponse getResponse() {
        if (!isSet()) {
            throw new IllegalStateException();
        }
        if (response == null) {
            throw new IllegalStateException();
        }
        return response;
    }
    
    Throwable getError() {
        if (!isSet()) {
            throw new IllegalStateException();
        }
        if (error == null) {
            throw new IllegalStateException();
        }
        return error;
    }
    
    /**
     * A retry is needed on any error or on a status of 500 or above, so 503 retries and 404 does
     * not. This throws if nothing has been set yet.
     */
    boolean isRetryNeeded() {
        if (!isSet()) {
            throw new IllegalStateException();
        }
        return (error != null) || (response.getStatusCode() >= 500);
    }
    
    boolean isSet() {
        return (error != null) || (response != null);
    }
    
    /**
     * Valid only when isRetryNeeded is true; for a result that needs no retry, such as status 200,
     * it throws IllegalStateException.
     */
    void logRetryReason(Logger log) {
        if (!isSet()) {
            throw new IllegalStateException();
        }
        if (error != null) {
            log.error("Local failure", error);
        }
        else if (response.getStatusCode() >= 500) {
            log.warn("Local error status: " + response.getStatusCode());
        }
        else {
            throw new IllegalStateException();
        }
    }
}
