package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.ds.subsys.process.PersistentProcess;

/**
 * ActivityGraph that keeps a reference to its parent persistent process.
 */
public class VersionedActivityGraph 
    extends ActivityGraph {
    private static final long serialVersionUID = 234083248L;
    
    /**
     * Parent persistent
     */
    private PersistentProcess process;

    /**
     * Constructor.
     * @param process the parent process.
     * @param activity the root activity.
     */
    public VersionedActivityGraph(PersistentProcess process, Activity activity) {
        super(activity);
        // A graph built with this constructor already has its process, so a later setProcess call
        // throws.
        this.process = process;
    }
    
    /**
     * @param activity The new root activity.
     */
    public VersionedActivityGraph(Activity activity) {
        // The process stays null here and must be set with setProcess before persistActivityGraph
        // can build a handle.
        super(activity);
    }
    
    /**
     * @param activity The new root activity.
     */
    @Override
    public void setRootActivity(Activity activity) {
        super.setRootActivity(activity);
    }
    
    
    
    /**
     * @return the parent process
     */
    public PersistentProcess getProcess() {
        return process;
    }
    
    /**
     * Set the parent process; it can only be set once.
     * @param process the parent process
     */
    public void setProcess(PersistentProcess process) {
        // The process can be set only once; a second call throws, even when it passes the same
        // process.
        if (this.process != null) {
            throw new RuntimeException(
                    "Cannot set a parent persistent "
                    + "when one is already set.");
        }
        this.process = process;
    }
}
