package com.torrotix.ds.web.rest.mappers;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.web.util.TextareaWrappedException;
import com.torrotix.ds.web.util.UCDExceptionMapper;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Maps a TextareaWrappedException to an HTML response whose escaped message is
 * wrapped in a <textarea>, for clients that read responses out of hidden iframes.
 */
@Provider
public class TextareaWrappedExceptionMapper extends UCDExceptionMapper< TextareaWrappedException > {

    @Override
    public Response generateResponse(TextareaWrappedException exception) {
        String message = exception.getMessage();
        
        if (exception.getCause() instanceof TranslatableException) {
            TranslatableException te = (TranslatableException)exception.getCause();
            message = message.replace( 
                te.getMessage(), te.getTranslatedMessage()
            );
        }
        
        message = StringEscapeUtils.escapeXml(message);
        
        /*
         * Pad the HTML with dummy comments so IE does not replace short
         * responses with its default error page.
         */
        String DUMMY = "This is dummy text so we get past IE's default error pages for responses less than 512 bytes";
        String ML_DUMMY = StringUtils.repeat("<!-- " + DUMMY + " -->", 6);
        
        StringBuilder sb = new StringBuilder(
            "<html>" + 
            // dummy content to beat IE's default error pages
            ML_DUMMY + 
            "<body>" + 
            "<textarea>"
        ).append(message).append(
            "</textarea></body>" +
            "</html>"
        );
        
        return Response.status(Status.BAD_REQUEST).entity(sb.toString())
            .build();
    }
    
}// end class TextareaWrappedExceptionMapper
