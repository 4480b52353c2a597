/*
 * Tracks the eventual outcome of one request by its id. The result field holds either a
 * ReplResponse or a Throwable, and it can be set only once.
 */
package com.torrotix.ds.repl;

import java.util.UUID;

class ReplResult {
    private final UUID id;
    private Object result;
    
    ReplResult(ReplRequest request) {
        this.id = request.getId();
    }

    UUID getId() {
        return id;
    }

    /**
     * Compares ids only, so any request with the same id matches.
     */
    boolean isFor(ReplRequest request) {
        return id.equals(request.getId());
    }
    
    boolean isDone() {
        return result != null;
    }
    
    ReplResponse getResponse() {
        if (result == null) {
            throw new IllegalStateException("not done");
        }
        else if (!(result instanceof ReplResponse)) {
            throw new IllegalStateException("not successful");
        }
        else {
            return (ReplResponse) result;
        }
    }
    
    /**
     * Unlike getResponse, this returns null rather than throwing when the result was a success.
     */
    Throwable getError() {
        if (result == null) {
            throw new IllegalStateException("not done");
        }
        else if (result instanceof ReplResponse) {
            return null;
        }
        else {
            return (Throwable) result;
        }
    }
    
    /**
     * Exactly one argument must be non-null and no result may already be set. The argument checks
     * run before the already-set check.
     */
    void setResult(ReplResponse response, Throwable error) {
        if ((response != null) && (error != null)) {
            throw new IllegalArgumentException("can't set both response and error");
        }
        else if ((response == null) && (error == null)) {
            throw new IllegalArgumentException("require response or error");
        }
        else if (result != null) {
            throw new IllegalStateException("result set");
        }
        else if (response != null) {
            result = response;
        }
        else {
            result = error;
        }
    }
}
