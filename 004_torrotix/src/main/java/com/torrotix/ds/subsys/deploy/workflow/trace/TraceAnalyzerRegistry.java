/*
 * Maps activity class names to analyzer classes and builds an analyzer for an activity trace,
 * using the base TraceAnalyzer when no class is registered. One shared instance holds the map, so
 * a registration affects every later lookup. The TraceAnalyzer constructor asks this registry for
 * each child trace, so one getAnalyzer call builds analyzers for the whole trace tree, and each
 * node gets the type registered for its own activity.
 */
package com.torrotix.ds.subsys.deploy.workflow.trace;

import com.torrotix.air.workflow.trace.ActivityTrace;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class will create an analyzer for each activity trace.
 * By default it will create a base TraceAnalyzer.
 * The map can be filled with names of subclasses of Activity and corresponding
 * subclasses of TraceAnalyzer to customize trace analysis.
 */

public class TraceAnalyzerRegistry {

    private static final Logger log = Logger.getLogger(TraceAnalyzerRegistry.class);

    private static TraceAnalyzerRegistry instance = new TraceAnalyzerRegistry();
    public static TraceAnalyzerRegistry getInstance() {
        return instance;
    }

    private Map<String, Class<?>> analyzerRegistry = new HashMap<String, Class<?>>();

    private TraceAnalyzerRegistry() {
    }

    public TraceAnalyzer getAnalyzer(ActivityTrace trace) {
        TraceAnalyzer result = null;
        
        String activityClassname = trace.getActivityClassName();
        Class<?> analyzerClass = analyzerRegistry.get(activityClassname);

        log.debug("Analyzer for " + activityClassname + " is: " + analyzerClass);
        if (analyzerClass == null) {
            result = new TraceAnalyzer(trace);
        }
        else {
            try {
                // Only a public constructor with exactly one ActivityTrace parameter is found. A
                // registered class that is not a TraceAnalyzer fails the cast below, and the
                // generic catch wraps that failure in a RuntimeException.
                Constructor<?> constructor = analyzerClass.getConstructor(ActivityTrace.class);
                result = (TraceAnalyzer) constructor.newInstance(trace);
            } 
            catch (NoSuchMethodException e) {
                throw new RuntimeException("Trace analyzer class " + analyzerClass.getCanonicalName()
                        + " does not have a constructor taking an ActivityTrace as its argument.");
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    public void registerTraceAnalyzer(String activityClassName, Class<?> clazz) {
        log.debug("Registering " + activityClassName + " to " + clazz);
        // A second registration for the same activity name replaces the first.
        analyzerRegistry.put(activityClassName, clazz);
    }
        
}
