/*
 * Decides whether a precondition passes by running a JavaScript script in a sandboxed runtime,
 * with the property map exposed to the script as "properties". It returns true only when the
 * script yields Boolean true. A null script or null map counts as passing, while script errors and
 * non-boolean results count as failing.
 */
package com.torrotix.ds.subsys.deploy.workflow.precondition;

import com.torrotix.commons.sandboxedjsruntime.SandboxedJSRuntime;

import java.util.Map;

import org.apache.log4j.Logger;
import org.mozilla.javascript.EvaluatorException;

public class PreconditionRuntime {
    private static final Logger log = Logger.getLogger(PreconditionRuntime.class);

    private String script;
    private Map<String, String> properties;

    public PreconditionRuntime(String scriptIn, Map<String, String> propertiesIn) {
        script = scriptIn;
        properties = propertiesIn;
    }
    
    public boolean evaluate() {
        boolean result = false;
        
        if (script == null || properties == null) {
            // If nothing to execute, it should, and will, run.
            result = true;
        }
        else {
            SandboxedJSRuntime rt = new SandboxedJSRuntime();
            
            try {
                
                rt.addContextObject("properties", properties);
                Object rawResult = rt.evaluateString(script, "precondition");
                // The cast throws ClassCastException for a non-Boolean result such as the string
                // "true", while a null result casts without error and compares false.
                result = Boolean.TRUE.equals((Boolean) rawResult);
            }
            catch (ClassCastException e) {
                log.error("Precondition script didn't return a boolean: " + script);
            }
            catch (EvaluatorException e) {
                log.error("Precondition script failed", e);
            }
            finally {
                // Because exit is in finally, it is called on every path, including after a caught
                // or uncaught exception from the script.
                if (rt != null) {
                    rt.exit();
                }
            }
        }
        
        return result;
    }
}
