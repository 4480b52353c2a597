/*
 * Turns any exception raised while handling a CLI command into a plain-text response whose body is
 * "Error processing command: " plus the exception message.
 */
package com.torrotix.ds.web.cli.rest;

import com.torrotix.ds.web.util.UCDExceptionMapper;

import java.util.ConcurrentModificationException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Maps exceptions to responses. 
 */
@Provider
public class CLIExceptionMapper extends UCDExceptionMapper<Exception> {

    @Override
    public Response generateResponse(Exception e) {
        // A ConcurrentModificationException maps to 409 Conflict, which separates conflicting
        // concurrent changes from bad input.
        if (e instanceof ConcurrentModificationException) {
            return Response.status(Response.Status.CONFLICT)
                    .entity("Error processing command: " + e.getMessage())
                    .type(MediaType.TEXT_PLAIN)
                    .build();
        }
        else {
            // Every other exception, of any kind, is reported as 400 Bad Request.
            return Response.status(Response.Status.BAD_REQUEST)
                    .entity("Error processing command: " + e.getMessage())
                    .type(MediaType.TEXT_PLAIN)
                    .build();
        }
    }

}
