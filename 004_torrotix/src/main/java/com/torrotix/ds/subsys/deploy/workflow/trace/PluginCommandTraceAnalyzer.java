/*
 * Analyzes plugin command activity traces. A trace counts as failed only when its result is
 * FAULTED and its "allowFailure" property does not read as true, and its failure message is the
 * tail of the command output log fetched through the agent log service. The log is found from the
 * trace's "activity.log.id" property and the file name "commandOutput.zip". A missing id, a
 * missing file or a read error each yield "No output available."
 */
package com.torrotix.ds.subsys.deploy.workflow.trace;

import com.torrotix.air.workflow.ExecutionResult;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.commons.logfile.ILogFile;
import com.torrotix.commons.logfile.LogFileFactory;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class PluginCommandTraceAnalyzer extends TraceAnalyzer {
    
    private static final Logger log = Logger.getLogger(PluginCommandTraceAnalyzer.class);
    
    public PluginCommandTraceAnalyzer(ActivityTrace traceIn) {
        super(traceIn);
    }
    
    @Override
    public boolean isFailed() {
        boolean result = false;
        if (ExecutionResult.FAULTED.equals(this.getTrace().getResult())) {
            String allowFailureValue = getTrace().getPropertyValue("allowFailure");
            // Boolean.valueOf gives true only for "true" in any letter case, so a null or any
            // other value gives false and the fault counts as a failure.
            Boolean failureAllowed = Boolean.valueOf(allowFailureValue);
            if (Boolean.FALSE.equals(failureAllowed)) {
                result = true;
            }
        }
        
        return result;
    }
    
    @Override
    public String getFailureMessage() {
        String result = "";
        String logReferenceId = this.getTrace().getPropertyValue("activity.log.id");

        if (!StringUtil.isEmpty(logReferenceId)) {
            AgentLogFileService logService =
                ServiceRegistry.getInstance().getInstance(
                        AgentLogFileService.class);
            
            File file = null;
            try {
                file = logService.getLogFile(logReferenceId, "commandOutput.zip");
                if (file != null && file.exists()) {
                    ILogFile logFile = LogFileFactory.getInstance(file);
                    long lineCount = logFile.getLineCount();
                    if (lineCount > 10) {
                        result += "Last 10 lines of log:" + "\n" + logFile.getLines((lineCount-10), lineCount);
                    }
                    else {
                        result += logFile.getLines(0, lineCount);
                    }
                }
                else {
                    result += "No output available.";
                }
            }
            catch (IOException e) {
                String message = "Error retrieving log from plugin activity trace";
                // The path is added to the logged message only when the lookup had already
                // returned a file before the error.
                if (file != null) {
                    message += ": " + file.getAbsolutePath();
                }
                log.error(message, e);
                result = "No output available.";
            }
        }
        else {
            result += "No output available.";
        }
        
        return result;
    }
}
