/*
 * Contract for producing pattern-backed application processes from a blueprint location, with or
 * without an owning application, and for appending an application's blueprints to a given list of
 * processes.
 */
package com.torrotix.ds.pattern.config;

import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;

import java.util.List;

public interface PatternApplicationProcessFactory {

    PatternApplicationProcess getPatternApplicationProcess(Application app, String location) throws Exception;
    
    void addUcdpBlueprintsAsApplicationProcesses(Application application, List<ApplicationProcess> processes);

    @Deprecated
    PatternApplicationProcess getPatternApplicationProcess(String location) throws Exception;

}
