/*
 * Activity carrying free text in its text property. execute never closes it, returning EXECUTING
 * each time and doing nothing else.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;

import java.util.UUID;

public class NoteActivity
extends Activity {
    private static final long serialVersionUID = 0L;
    
    public static final String TEXT = "text";

    
    public NoteActivity(UUID id) {
        super(id);
    }
    
    
    public NoteActivity(String name, String text) {
        super(name);
        // Stored as an ordinary activity property under the key "text", which getText reads back.
        setProperty(TEXT, text);
    }

    
    public synchronized ExecutionStatus execute(ExecutionContext executionContext) throws Exception {
        return ExecutionStatus.EXECUTING;
    }

    
    public String getText() {
        return getProperty(TEXT);
    }
    
}
