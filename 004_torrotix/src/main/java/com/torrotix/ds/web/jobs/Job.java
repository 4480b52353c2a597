/*
 * Base for work that a subclass defines in call(), which returns a JobStatus. Each instance holds
 * a caller-given label and an id drawn from IDGenerator when it is constructed.
 */
package com.torrotix.ds.web.jobs;

import com.torrotix.persistence.IDGenerator;

import java.util.UUID;
import java.util.concurrent.Callable;

abstract public class Job implements Callable<JobStatus> {
    
    public enum Event {
        ABOUT_TO_START,
        ABORTED,
        COMPLETED,
    }

    abstract public static class Listener {
        abstract public void on(Event event);
    }
    
    
    private String label;
    private UUID id;
    
    public Job(String label) {
        this.label = label;
        this.id = IDGenerator.createID();
    }
    
    public String getLabel() {
        return label;
    }
    
    public UUID getId() {
        return id;
    }
}
