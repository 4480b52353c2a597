/*
 * Marks an end point of a graph workflow: running it does no work and reports the activity closed
 * at once, and the enclosing graph treats a finish child whose context succeeded as a normal end
 * rather than a fault.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;

import java.util.UUID;

import org.apache.log4j.Logger;

public class FinishActivity
    extends Activity
{
    private static final long serialVersionUID = 0L;
    private static final Logger log = Logger.getLogger(FinishActivity.class);
    
    public FinishActivity(UUID uuid) {
        super(uuid);
    }
    
    public FinishActivity(String name) {
        super(name);
    }
    

    @Override
    public synchronized ExecutionStatus execute(ExecutionContext executionContext)
                                                                                   throws Exception {
        
        // The guard skips building the trace message when tracing is off.
        if (log.isTraceEnabled()) {
            log.trace("Executing finish activity " + this.toString());
        }
        
        return ExecutionStatus.CLOSED;
    }
    
}
