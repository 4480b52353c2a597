/*
 * Activity that does no work: execute returns CLOSED immediately without touching the context, so
 * the node completes as soon as it runs. It can be created by name or by id.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;

import java.util.UUID;

public class JoinActivity
extends Activity {
    private static final long serialVersionUID = 0L;
    
    public JoinActivity(String name) {
        super(name);
    }


    public JoinActivity(UUID id) {
        super(id);
    }

    public synchronized ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        return ExecutionStatus.CLOSED;
    }
}
