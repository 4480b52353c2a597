/*
 * Plugs a wrapping method invoker into Jersey so that each resource method dispatched through it
 * can be followed by a transaction commit. create hands the injected dispatch factory one static
 * invoker. That invoker delegates the real call to the default Java invoker and logs before and
 * after at debug level. Only when the call returns normally and the manager from UDTxManagerLookup
 * is active does it call commitAndBegin, and a commit failure is rethrown as an
 * InvocationTargetException so it reaches the caller like an exception from the resource method
 * itself.
 */
package com.torrotix.ds.web.rest;

import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.spi.container.JavaMethodInvoker;
import com.sun.jersey.spi.container.JavaMethodInvokerFactory;
import com.sun.jersey.spi.container.ResourceMethodCustomInvokerDispatchFactory;
import com.sun.jersey.spi.container.ResourceMethodDispatchProvider;
import com.sun.jersey.spi.dispatch.RequestDispatcher;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Formatter;

import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

import org.apache.log4j.Logger;

@Provider
public class TxResourceMethodDispatchProvider implements ResourceMethodDispatchProvider {
    
    private static final Logger log = Logger.getLogger(TxResourceMethodDispatchProvider.class);
    /**
     * One shared instance serves every dispatcher created here, so it keeps no per-request state;
     * the default factory invoker performs the actual reflective call.
     */
    private static final JavaMethodInvoker invoker = new TxJavaMethodInvoker(JavaMethodInvokerFactory.getDefault());
    
    /**
     * Injected by Jersey; create relies on it being set before any dispatcher is requested.
     */
    @Context ResourceMethodCustomInvokerDispatchFactory factory;
    
    static class TxJavaMethodInvoker implements JavaMethodInvoker  {
        
        private final JavaMethodInvoker delegate;
        
        TxJavaMethodInvoker(JavaMethodInvoker delegate) {
            this.delegate = delegate;
        }
        
        @Override public Object invoke(Method method, Object resource, Object... params) throws InvocationTargetException, IllegalAccessException {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Before %s", getDescription(method, resource, params)));
            }
            
            Object result;
            
            // If the resource method throws, the exception is rethrown after logging and the
            // commit step below is skipped; the finally block still logs the After line.
            try {
                result = delegate.invoke(method, resource, params);
            } catch (InvocationTargetException e) {
                if (log.isDebugEnabled()) {
                    Throwable cause = e.getCause();
                    log.debug("Exception in resource method: " + cause.getMessage(), cause);
                }
                throw e;
            } finally {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("After %s", getDescription(method, resource, params)));
                }
            }
            
            // A null or inactive manager means there is no transaction to finish, so the result is
            // returned without committing.
            TxManager txman = UDTxManagerLookup.get();
            if (txman != null && txman.isActive()) {
                if (log.isDebugEnabled()) {
                    log.debug("Executing commit and begin");
                }
                
                try {
                    txman.commitAndBegin();
                } catch (Throwable t) {
                    if (log.isDebugEnabled()) {
                        log.debug("Exception in commitAndBegin(): " + t.getMessage(), t);
                    }
                    // Wrapping any Throwable, errors included, sends a commit failure down the
                    // same path as a resource method exception.
                    throw new InvocationTargetException(t);
                }
            }
            
            return result;
        }
        
        /**
         * Builds text such as pkg.Res.get(java.lang.String=java.lang.String): the resource class
         * name, the method name, then for each argument its declared type and the runtime class of
         * the value; a null params array prints <null> inside the parentheses and an empty one
         * prints ().
         */
        String getDescription(Method method, Object resource, Object... params) {
            String resourceName = "<null>";
            if (resource != null) {
                resourceName = resource.getClass().getName();
            }
            
            String methodName = "<null>";
            if (method != null) {
                methodName = method.getName();
            }
            
            Formatter fmt = new Formatter();
            fmt.format("%s.%s(", resourceName, methodName);
            
            if (params == null) {
                fmt.format("<null>");
            } else {
                Class<?>[] types = null;
                if (method != null) {
                    types = method.getParameterTypes();
                }
                
                for (int i = 0; i < params.length; ++i) {
                    formatParam(fmt, types, params, i);
                }
            }
            
            fmt.format(")");
            
            return fmt.toString();
        }
        
        /**
         * The declared type falls back to <unknown> when the method is missing or has fewer
         * parameter types than arguments, and only the first argument omits the leading comma.
         */
        void formatParam(Formatter fmt, Class<?>[] types, Object[] params, int i) {
            String argumentClassName = "<null>";
            if (params != null && params[i] != null) {
                argumentClassName = params[i].getClass().getName();
            }
            
            String paramType = "<unknown>";
            if (types != null && i < types.length && types[i] != null) {
                paramType = types[i].getName();
            }
            
            String pattern = ", %s=%s";
            if (i == 0) {
                pattern = "%s=%s";
            }
            
            fmt.format(pattern, paramType, argumentClassName);
        }
    }
    
    @Override public RequestDispatcher create(AbstractResourceMethod m) {
        return factory.getDispatcher(m, invoker);
    }
}
