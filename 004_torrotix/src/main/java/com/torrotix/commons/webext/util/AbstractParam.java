package com.torrotix.commons.webext.util;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * A REST path or query parameter that names an object, usually by id or by name. Jersey builds
 * it from the request string; the object is looked up (by the subclass's parse) only when
 * getValue is first called, so a resource can look at the original string first. A parameter
 * that cannot be resolved makes getValue throw a WebApplicationException: the one that parse
 * throws (throwNotFoundException gives 404 Not Found with the message as body), or, for any other
 * failure, 404 Not Found with "Invalid parameter: " and the failure's message.
 *
 * @param <T> the type of object the parameter names
 */
public abstract class AbstractParam<T> {

    private final String originalParam;

    private T value;

    private boolean parsed;

    /**
     * A parameter for an object already at hand.
     */
    public AbstractParam(T value) {
        this.originalParam = null;
        this.value = value;
        this.parsed = true;
    }

    /**
     * A parameter for the object that the string names, looked up on the first getValue.
     */
    public AbstractParam(String param) throws WebApplicationException {
        this.originalParam = param;
        this.parsed = false;
    }

    /**
     * Looks up the object that the string names.
     *
     * @throws Throwable if there is none; see throwNotFoundException
     */
    protected abstract T parse(String param) throws Throwable;

    /**
     * The named object, looked up once.
     *
     * @throws WebApplicationException if the parameter cannot be resolved
     */
    public T getValue() throws WebApplicationException {
        if (!parsed) {
            try {
                value = parse(originalParam);
            }
            catch (WebApplicationException e) {
                throw e;
            }
            catch (Throwable e) {
                String reason = e.getMessage() != null ? e.getMessage() : originalParam;
                throw new WebApplicationException(e, Response.status(Response.Status.NOT_FOUND)
                        .entity("Invalid parameter: " + reason)
                        .type(MediaType.TEXT_PLAIN_TYPE)
                        .build());
            }
            parsed = true;
        }
        return value;
    }

    /**
     * The string the parameter was built from; null if it was built from an object.
     */
    public String getOriginalParam() {
        return originalParam;
    }

    /**
     * Ends parse with 404 Not Found, the message being the response body.
     */
    protected void throwNotFoundException(String responseText) {
        throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND)
                .entity(responseText)
                .type(MediaType.TEXT_PLAIN_TYPE)
                .build());
    }

    /**
     * The string as a UUID, or null if it is not one (then it is usually a name).
     */
    protected UUID attemptUUIDConversion(String param) {
        return JSONUtilities.attemptUUIDConversion(param);
    }

    /**
     * The original string, or for a parameter built from an object, that object's string.
     */
    @Override
    public String toString() {
        return originalParam != null ? originalParam : String.valueOf(value);
    }
}
