/*
 * Base JAX-RS exception mapper that, for each mapped throwable, flags the thread's database work
 * for rollback and logs the error, then lets the subclass build the response through
 * generateResponse.
 */
package com.torrotix.ds.web.util;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;

import org.apache.log4j.Logger;

public abstract class UCDExceptionMapper<T extends Throwable> implements ExceptionMapper<T> {
    
    private static final Logger log = Logger.getLogger(UCDExceptionMapper.class);
    
    
    
    @Override
    public Response toResponse(T e) {
        // mark the current request's db changes for rollback
        ErrorResponseHelper.getInstance().enableRollbackDB();
        
        log.error(e.getMessage(), e);
        return generateResponse(e);
    }
    
    public abstract Response generateResponse(T e);
}
