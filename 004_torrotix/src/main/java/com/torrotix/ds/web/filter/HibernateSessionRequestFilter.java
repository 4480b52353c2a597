/*
 * Wraps each request in one database transaction taken from UDTxManagerLookup. It forces a begin,
 * runs the rest of the chain, and commits only if the request carries no "errors" attribute and
 * the shared ErrorResponseHelper has no rollback flag set. The helper's flag is cleared before and
 * after the chain, so a flag from one request cannot decide another's commit. forceEnd runs
 * whether or not the commit happened.
 */
package com.torrotix.ds.web.filter;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.web.util.ErrorResponseHelper;
import com.torrotix.persistence.hibernate.TxManager;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.StaleObjectStateException;

public class HibernateSessionRequestFilter implements Filter {
    
    private static final Logger log = 
        Logger.getLogger(HibernateSessionRequestFilter.class);

    public HibernateSessionRequestFilter() {
    }
    
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, 
            FilterChain chain) throws ServletException {
        ErrorResponseHelper errorHelper = ErrorResponseHelper.getInstance();
        
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            
            errorHelper.resetRollbackDB();
            
            try {
                chain.doFilter(request, response);
                
                // Either an "errors" request attribute set downstream or a raised rollback flag
                // skips the commit, and forceEnd still closes the transaction.
                boolean safeToCommit = request.getAttribute("errors") == null
                        && !errorHelper.isRollbackDB();
                
                if (safeToCommit) {
                    txman.commit();
                }
            }
            finally {
                errorHelper.resetRollbackDB();
            }
        }
        catch (StaleObjectStateException staleEx) {
            log.error("An object has been modified by another transaction.",
                    staleEx);
        }
        catch (Throwable ex) {
            throw new ServletException(ex.getMessage(), ex);
        }
        finally {
            txman.forceEnd();
        }
    }

    @Override
    public void init(FilterConfig filterConfig) {
        log.debug("Initializing filter...");
    }

    @Override
    public void destroy() {
        log.debug("Filter destroyed");
    } 
}
