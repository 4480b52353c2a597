package com.torrotix.ds.subsys.deploy.workflow.precondition;

import java.util.Map;

/**
 * This interface is for anything that can implement a precondition script that can 
 * execute at runtime against current execution properties.  
 */
public interface WithPrecondition {
    /**
     * Name used for the precondition script value. Implementations return the script from
     * getPreconditionScript and decide in isNeeded.
     */
    public static final String PRECONDITION_SCRIPT = "preconditionScript"; 
    
    /**
     * @return the precondition script used to determine if something should/should not run.
     */
    public String getPreconditionScript();
    
    /**
     * Evaluate the implemented script that determines whether or not this item should run.
     * @param properties the map of properties to evaluate against.
     */
    public boolean isNeeded(Map<String, String> properties);
}
