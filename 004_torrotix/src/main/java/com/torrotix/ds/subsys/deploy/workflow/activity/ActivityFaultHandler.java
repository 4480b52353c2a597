/*
 * Writes an activity fault onto the execution context's runtime properties and closes the
 * activity. One variant takes an exception and records its class name, message and full stack
 * trace. The other records only a message.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;

import org.apache.log4j.Logger;

public class ActivityFaultHandler implements Serializable {
    private static final Logger log = Logger.getLogger(ActivityFaultHandler.class);

    private static final long serialVersionUID = -3309732566108567981L;

    public ActivityFaultHandler(Logger log) {
    }

    /**
     * The stack trace is captured as text through a StringWriter so it can be stored as a string
     * runtime property.
     */
    public ExecutionStatus handleFault(ExecutionContext executionContext, Exception fault) {
        log.debug("Faulting activity '" + this + "' due to '" + fault.getMessage() + "'.", fault);
        executionContext.setRuntimeProperty("activity.fault.type", fault.getClass().getName());
        executionContext.setRuntimeProperty("activity.fault.message", fault.getMessage());
        StringWriter writer = new StringWriter();
        fault.printStackTrace(new PrintWriter(writer));
        executionContext.setRuntimeProperty("activity.fault.trace", writer.toString());
        return ExecutionStatus.CLOSED;
    }

    /**
     * Only the message property is set here, so any fault type or trace set earlier on the context
     * is left as it was.
     */
    public ExecutionStatus handleFault(ExecutionContext executionContext, String message) {
        log.debug("Faulting activity '" + this + "' due to '" + message + "'.");
        executionContext.setRuntimeProperty("activity.fault.message", message);
        return ExecutionStatus.CLOSED;
    }
    
}
