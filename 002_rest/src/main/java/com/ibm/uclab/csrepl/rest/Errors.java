/*
 * Builds WebApplicationExceptions that carry a plain-text response with a chosen HTTP status, for
 * resource code to throw. Each public factory delegates to createException, which shapes the
 * message body, attaches the cause and logs the exception at debug level. The factories return
 * rather than throw, so callers write throw Errors.notFound(...) and the like.
 */
package com.ibm.uclab.csrepl.rest;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * Handy REST errors.
 */
final class Errors {
	
	private static final Logger log =  Logger.getLogger(Errors.class);

	
	/**
	 * 400 Bad request.
	 */
	static WebApplicationException badRequest(String message) {
		return badRequest(message, null);
	}
	
	/**
	 * 400 Bad request.
	 */
	static WebApplicationException badRequest(String message, Throwable cause) {
		return createException(Response.Status.BAD_REQUEST, message, cause);
	}
	
	/**
	 * 403 Forbidden.
	 */
	static WebApplicationException forbidden(String message) {
		return forbidden(message, null);
	}
	
	/**
	 * 404 Not found.
	 */
	static WebApplicationException notFound(String message) {
		return notFound(message, null);
	}
	
	/**
	 * 404 Not found.
	 */
	static WebApplicationException notFound(String message, Throwable cause) {
		return createException(Response.Status.NOT_FOUND, message, cause);
	}
	
	/**
	 * 403 Forbidden.
	 */
	static WebApplicationException forbidden(String message, Throwable cause) {
		return createException(Response.Status.FORBIDDEN, message, cause);
	}
	
	/**
	 * 401 Unauthorized.
	 */
	static WebApplicationException unauthorized(String message) {
		return unauthorized(message, null);
	}
	
	/**
	 * 401 Unauthorized.
	 */
	static WebApplicationException unauthorized(String message, Throwable cause) {
		return createException(Response.Status.UNAUTHORIZED, message, cause);
	}
	
	/**
	 * 503 Service unavailable.
	 */
	static WebApplicationException serviceUnavailable(String message) {
		return serviceUnavailable(message, null);
	}
	
	/**
	 * 503 Service unavailable.
	 */
	static WebApplicationException serviceUnavailable(String message, Throwable cause) {
		return createException(Response.Status.SERVICE_UNAVAILABLE, message, cause);
	}
	
	
	/**
	 * A null cause is allowed, since every single-argument factory passes one; a null message
	 * leaves the response with no entity.
	 */
	private static WebApplicationException createException(
			Response.Status status,
			String message,
			Throwable cause) {

		if (message != null) {
			// Trim whitespace and append one new line.
			message = message.trim() + "\r\n";
		}

		Response r = Response.status(status)
				.type(MediaType.TEXT_PLAIN_TYPE)
				.entity(message)
				.build();

		// The exception carries the prepared response, so the container sends this status and text
		// body rather than building its own error page.
		WebApplicationException e = new WebApplicationException(cause, r);

		// The guard skips the logging call when debug is off; the logged stack trace shows where
		// the exception was created.
		if (log.isDebugEnabled()) {
			log.debug("Created WebApplicationException", e);
		}
		return e;
	}
	
	
	/**
	 * Throwing here blocks instantiation even from inside the class, which holds only static
	 * factories.
	 */
	private Errors() {
		throw new UnsupportedOperationException();
	}
	
}
