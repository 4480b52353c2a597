/*
 * Turns a TranslatableException into a plain-text HTTP response whose body is the translated
 * message and whose status code comes from the exception itself.
 */
package com.torrotix.ds.web.rest.mappers;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.web.util.UCDExceptionMapper;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.Provider;

@Provider
public class TranslatableExceptionMapper extends UCDExceptionMapper< TranslatableException > {

    @Override
    public Response generateResponse(TranslatableException exception) {
        // Status.fromStatusCode yields null for codes it does not know, so getStatus() should
        // return a standard HTTP code.
        return Response.status(Status.fromStatusCode(exception.getStatus()))
            .entity(exception.getTranslatedMessage())
            .header(HttpHeaders.CONTENT_TYPE, MediaType.TEXT_PLAIN)
            .build();
    }
}
