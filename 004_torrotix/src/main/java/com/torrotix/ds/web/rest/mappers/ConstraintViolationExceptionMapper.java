package com.torrotix.ds.web.rest.mappers;

import com.torrotix.ds.web.util.UCDExceptionMapper;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.Provider;

/**
 * An object that fails its entity's constraints when it is written (an empty name, say) is a
 * mistake of the request: 400, with each failed constraint as "member message".
 */
@Provider
public class ConstraintViolationExceptionMapper extends UCDExceptionMapper<ConstraintViolationException> {

    @Override
    public Response generateResponse(ConstraintViolationException exception) {
        StringBuilder message = new StringBuilder();
        for (ConstraintViolation<?> violation : exception.getConstraintViolations()) {
            message.append(message.length() == 0 ? "" : "\n")
                .append(violation.getPropertyPath()).append(' ').append(violation.getMessage());
        }
        return Response.status(Status.BAD_REQUEST)
            .entity(message.toString())
            .header(HttpHeaders.CONTENT_TYPE, MediaType.TEXT_PLAIN)
            .build();
    }
}
