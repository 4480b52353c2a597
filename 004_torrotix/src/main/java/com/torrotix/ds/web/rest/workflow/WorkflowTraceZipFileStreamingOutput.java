/*
 * Streams a workflow trace, and the traces it started, to the client as one best-compression zip.
 * The root activity trace's properties are always checked in the same order: application request
 * id, component request id, process request id, approval id. That order picks the object that
 * assertRead checks, the folder name from getTraceFileName and the resource that produces
 * trace.json in getTraceJson. write() calls addTraceToZip for the root trace with no prefix.
 * addTraceToZip and addChildActivitiesToZip then call each other, so child traces nest as
 * sub-folders and plugin command logs become folders of files. write() does not call assertRead,
 * so a caller that needs the read check must call it first.
 */
package com.torrotix.ds.web.rest.workflow;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.runtime.ApplicationProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBase;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.deploy.workflow.activity.PluginCommandActivity;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.ds.subsys.task.domain.TaskFactory;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.web.rest.ImportExportHelper;
import com.torrotix.ds.web.rest.approval.ApprovalResource;
import com.torrotix.ds.web.rest.process.ProcessRequestResource;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;
import java.util.zip.Deflater;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

public class WorkflowTraceZipFileStreamingOutput implements StreamingOutput {

    /**
     * Size of the buffer placed between the zip stream and the response stream: 64 * 1024 = 65536
     * bytes.
     */
    private final int BUFFER_SIZE = 64 * 1024;
    private static final Logger log = Logger.getLogger(WorkflowTraceZipFileStreamingOutput.class);
    /**
     * The resources are fetched once per instance and are used only to build each trace folder's
     * trace.json.
     */
    ApprovalResource approvalResource = ApprovalResource.getInstance();
    WorkflowTraceResource workflowTraceResource;
    ProcessRequestResource processRequestResource = ProcessRequestResource.getInstance();
    UUID workflowTraceId;
    
    public WorkflowTraceZipFileStreamingOutput(UUID id) throws Exception {
        workflowTraceId = id;
        workflowTraceResource = WorkflowTraceResource.getInstance();
    }
    
    /**
     * Resolves the root trace's owning request or approval and calls its assertRead; a malformed
     * id makes UUID.fromString throw IllegalArgumentException.
     */
    public void assertRead() throws Exception {
        WorkflowTrace workflowTrace = getWorkflowFactory().getWorkflowTraceById(workflowTraceId);
        ActivityTrace rootActivityTrace = workflowTrace.getRoot();

        String appRequestIdString = rootActivityTrace.getPropertyValue("activity.app.request.id");
        String compRequestIdString = rootActivityTrace.getPropertyValue("activity.comp.request.id");
        String processRequestIdString = rootActivityTrace.getPropertyValue("process.request.id");
        String approvalIdString = rootActivityTrace.getPropertyValue("approvalId");
        
        // The first non-null id wins, so a root carrying both an application and a component
        // request id is checked only as the application request.
        if (appRequestIdString != null) {
            ApplicationProcessRequest applicationProcessRequest = getDeployRuntimeFactory().getApplicationProcessRequest(UUID.fromString(appRequestIdString));
            applicationProcessRequest.assertRead();
        }
        else if (compRequestIdString != null) {
            ComponentProcessRequest componentProcessRequest = getDeployRuntimeFactory().getComponentProcessRequest(UUID.fromString(compRequestIdString));
            componentProcessRequest.assertRead();
        }
        else if (processRequestIdString != null) {
            ProcessRequest processRequest = getProcessRequestFactory().getProcessRequest(UUID.fromString(processRequestIdString));
            processRequest.assertRead();
        }
        else if (approvalIdString != null) {
            // An approval has no read check of its own here; the check is made on the process
            // request that the approval belongs to.
            Approval approval = getTaskFactory().getApprovalForId(UUID.fromString(approvalIdString));
            ProcessRequestBase processRequestBase = getDeployRuntimeFactory().getProcessRequestForApproval(approval);
            processRequestBase.assertRead();
        }
        else {
            // A root with none of the four properties can't be linked to anything to check, so the
            // download is refused outright.
            log.error("WorkflowTrace without associated request or approval has been requested.");
            throw new TranslatableException("Invalid Trace requested.");
        }
    }
    
    @Override
    public void write(OutputStream outputStream) throws IOException, WebApplicationException {
        // Buffering groups the many small writes from the deflater into larger writes on the
        // response stream.
        BufferedOutputStream bufferedOutputStream = getFileFactory().createBufferedOutputStream(outputStream, BUFFER_SIZE);
        ZipArchiveOutputStream zip = getFileFactory().createZipArchiveOutputStream(bufferedOutputStream);
        zip.setMethod(ZipArchiveEntry.DEFLATED);
        zip.setLevel(Deflater.BEST_COMPRESSION);
        try {
            // A null prefix puts the root trace's folder at the top level of the archive.
            addTraceToZip(workflowTraceId, zip, null);
        }
        catch (Exception ex) {
            log.error(ex.getMessage(), ex);
            // Any failure while building the archive is logged and rethrown as the JAX-RS
            // exception type that write() is allowed to throw.
            throw new WebApplicationException(ex);
        }
        // Closing the zip writes its central directory; without that step the streamed bytes are
        // not a readable archive.
        zip.close();
    }
    
    /**
     * Writes one trace folder and then its children. With a null prefix and an application request
     * id X, it writes the entries "appProcessRequest-X/" and "appProcessRequest-X/trace.json". A
     * child under component C and process P goes in "appProcessRequest-X/C-P/", followed by that
     * child's own trace folder.
     */
    void addTraceToZip(UUID workflowTraceId, ZipArchiveOutputStream zip, String prefix) throws Exception {
        WorkflowTrace workflowTrace = getWorkflowFactory().getWorkflowTraceById(workflowTraceId);

        String traceFilename = getTraceFileName(workflowTrace);
        if (prefix == null) {
            prefix = "";
        }
        // The trailing slash makes the entry a directory and ends the prefix used by every entry
        // below it.
        prefix = prefix + traceFilename + "/";
        zip.putArchiveEntry(new ZipArchiveEntry(prefix));
        zip.closeArchiveEntry();
        
        zip.putArchiveEntry(new ZipArchiveEntry(prefix + "trace.json"));
        JSONObject traceJson = getTraceJson(workflowTrace);
        // The JSON is encoded as UTF-8 before it is written into the open trace.json entry.
        byte[] bytes = traceJson.toString().getBytes(IO.utf8());
        zip.write(bytes, 0, bytes.length);
        zip.closeArchiveEntry();
        
        // addChildActivitiesToZip loads the trace again by id and reuses this prefix, so the
        // children land inside this trace's folder.
        addChildActivitiesToZip(workflowTraceId, zip, prefix);
    }
    
    /**
     * Builds the folder name from the first id found, in the same order as assertRead. It returns
     * "" when no id is present, and addTraceToZip then makes a folder named just "/" under the
     * current prefix.
     */
    String getTraceFileName(WorkflowTrace workflowTrace) throws Exception {
        String traceFileName = "";
        ActivityTrace rootActivityTrace = workflowTrace.getRoot();

        String appRequestIdString = rootActivityTrace.getPropertyValue("activity.app.request.id");
        String compRequestIdString = rootActivityTrace.getPropertyValue("activity.comp.request.id");
        String processRequestIdString = rootActivityTrace.getPropertyValue("process.request.id");
        String approvalIdString = rootActivityTrace.getPropertyValue("approvalId");
        
        if (appRequestIdString != null) {
            traceFileName = "appProcessRequest-" + appRequestIdString;
        }
        else if (compRequestIdString != null) {
            traceFileName = "compProcessRequest-" + compRequestIdString;
        }
        else if (processRequestIdString != null) {
            traceFileName = "processRequest-" + processRequestIdString;
        }
        else if (approvalIdString != null) {
            traceFileName = "approval-" + approvalIdString;
        }
        
        return traceFileName;
    }

    /**
     * Gets trace.json from the resource that matches the id found; when no id is present the
     * result is an empty JSON object.
     */
    JSONObject getTraceJson(WorkflowTrace workflowTrace) throws Exception {
        ActivityTrace rootActivityTrace = workflowTrace.getRoot();
        JSONObject traceJson = new JSONObject();

        String appRequestIdString = rootActivityTrace.getPropertyValue("activity.app.request.id");
        String compRequestIdString = rootActivityTrace.getPropertyValue("activity.comp.request.id");
        String processRequestIdString = rootActivityTrace.getPropertyValue("process.request.id");
        String approvalIdString = rootActivityTrace.getPropertyValue("approvalId");
        
        if (appRequestIdString != null) {
            traceJson = workflowTraceResource.getApplicationProcessExecution(UUID.fromString(appRequestIdString));
        }
        else if (compRequestIdString != null) {
            traceJson = workflowTraceResource.getComponentProcessExecution(UUID.fromString(compRequestIdString));
        }
        else if (processRequestIdString != null) {
            traceJson = processRequestResource.getProcessRequestTrace(UUID.fromString(processRequestIdString));
        }
        else if (approvalIdString != null) {
            traceJson = approvalResource.getApprovalWithTrace(UUID.fromString(approvalIdString));
        }
        
        return traceJson;
    }
    
    /**
     * Walks the descendant activities of the trace's root in three passes: component process runs,
     * then process request runs, then plugin command logs. Entries are written in that order.
     */
    void addChildActivitiesToZip(UUID workflowTraceId, ZipArchiveOutputStream zip, String prefix) throws Exception {
        if (prefix == null) {
            prefix = "";
        }
        WorkflowTrace workflowTrace = getWorkflowFactory().getWorkflowTraceById(workflowTraceId);
        ActivityTrace rootActivityTrace = workflowTrace.getRoot();

        // Add any child component process traces to the zip
        List<ActivityTrace> runComponentProcessActivities = rootActivityTrace.getDescendantsWithClass(
                new Class[] { RunComponentProcessActivity.class });
        
        String compReqId;
        for (ActivityTrace childTrace : runComponentProcessActivities) {
            compReqId = childTrace.getPropertyValue("activity.comp.request.id");
            // Activities without the component request id property are skipped, so they add no
            // folder.
            if (compReqId != null) {
                // Add the child WorkflowTrace to the zip file
                ComponentProcessRequest childRequest = getDeployRuntimeFactory().getComponentProcessRequest(
                        UUID.fromString(compReqId));

                // The folder name is made from the component name and the process name, run
                // through getValidFileName. Two runs of the same component process get the same
                // folder name and differ only in the trace folders beneath it.
                String childPrefix = prefix + ImportExportHelper
                        .getValidFileName(childRequest.getComponent().getName() + "-"
                        + childRequest.getComponentProcess().getName()) + "/";
                // Recurses with the child's own workflow trace id, so the nesting depth in the
                // archive follows the nesting depth of the requests.
                addTraceToZip(childRequest.getWorkflowMetadata().getWorkflowTraceId(), zip, childPrefix);
            }
        }

        // Add any child process request traces to the zip
        List<ActivityTrace> runProcessActivities = rootActivityTrace.getDescendantsWithClass(
                new Class[] { RunProcessActivity.class });
        
        for (ActivityTrace childTrace : runProcessActivities) {
            // Process runs record their child request under "childRequestId" rather than under the
            // keys the root is checked for.
            String requestId = childTrace.getPropertyValue("childRequestId");
            if (requestId != null) {
                // Add the child WorkflowTrace to the zip file
                ProcessRequest processRequest = FactoryLookup.getProcessRequestFactory().getProcessRequest(UUID.fromString(requestId));
                String childPrefix = prefix
                        + ImportExportHelper.getValidFileName(processRequest.getProcess().getName()) + "/";
                addTraceToZip(processRequest.getMetadata().getWorkflowTraceId(), zip, childPrefix);
            }
        }
        
        // Each plugin command activity that has a log id gets a folder, named after the activity,
        // that holds its agent log files.
        List<ActivityTrace> activities = rootActivityTrace.getDescendantsWithClass(new Class[] { PluginCommandActivity.class });
        String logReferenceId;
        for (ActivityTrace childTrace : activities) {
            logReferenceId = childTrace.getPropertyValue("activity.log.id");
            if (logReferenceId != null) {
                String logPrefix = ImportExportHelper.getValidFileName(childTrace.getName()) + "/";
                zip.putArchiveEntry(new ZipArchiveEntry(prefix + logPrefix));
                zip.closeArchiveEntry();
                
                // The log service is looked up from the registry once for each logged activity.
                AgentLogFileService agentLogFileService = getServiceRegistry().getInstance(
                        AgentLogFileService.class);
                FileInputStream logFileStream;
                File[] logFiles = agentLogFileService.getLogFiles(logReferenceId);
                // A null result aborts the whole download, while an empty array leaves an empty
                // log folder.
                if (logFiles == null) {
                    throw new TranslatableException("Unable to download log files; processes may still be running.");
                }
                for (File logFile : logFiles) {
                    zip.putArchiveEntry(new ZipArchiveEntry(prefix + logPrefix + logFile.getName()));
                    // Each log file is copied into its own entry, and the finally block closes the
                    // file even when the copy fails.
                    logFileStream = getFileFactory().createFileInputStream(logFile);
                    try {
                        getFileFactory().copy(logFileStream, zip);
                    }
                    finally {
                        logFileStream.close();
                    }
                    zip.closeArchiveEntry();
                }
            }
        }
    }
    
    /**
     * These getters look the factories up on every call instead of keeping them.
     */
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private TaskFactory getTaskFactory() {
        return FactoryLookup.getTaskFactory();
    }
    
    private ProcessRequestFactory getProcessRequestFactory() {
        return FactoryLookup.getProcessRequestFactory();
    }
    
    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }

    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }
    
    /**
     * This getter is protected, so a subclass can replace the registry that supplies the log
     * service.
     */
    protected ServiceRegistry getServiceRegistry() {
        return ServiceRegistry.getInstance();
    }
}
