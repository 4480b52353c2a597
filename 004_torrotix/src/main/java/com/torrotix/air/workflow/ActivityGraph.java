package com.torrotix.air.workflow;

import java.io.Serializable;

/**
 * The activities a workflow runs: one root activity holding the others as its descendants.
 */
public class ActivityGraph implements Serializable {
    private static final long serialVersionUID = 1L;

    private Activity rootActivity;

    public ActivityGraph(Activity rootActivity) {
        this.rootActivity = rootActivity;
    }

    public Activity getRootActivity() {
        return rootActivity;
    }

    public void setRootActivity(Activity rootActivity) {
        this.rootActivity = rootActivity;
    }
}
