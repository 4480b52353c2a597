package com.torrotix.commons.webext.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * An error whose message is meant for the user of the web UI: the request is answered with
 * 400 Bad Request and the message as a plain-text body.
 */
public class UIException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    private final String message;

    public UIException(String message) {
        this(message, null);
    }

    public UIException(String message, Throwable cause) {
        super(cause, Response.status(Response.Status.BAD_REQUEST)
                .entity(message)
                .type(MediaType.TEXT_PLAIN)
                .build());
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
