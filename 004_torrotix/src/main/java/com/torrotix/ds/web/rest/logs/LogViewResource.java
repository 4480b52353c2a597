/*
 * Serves log content over REST: the merged server output log, activity logs tied to workflow
 * traces, source-config and resource-discovery execution logs, and a JSON diff between an activity
 * log and its ".compare" copy. Each endpoint first resolves the owning record and, where shown,
 * checks permissions, then asks the agent log file service for a File and hands it to one of two
 * stream builders. getServerLogFileResponse joins the rotated output files into one stream.
 * getLogFileResponse streams a single file from a byte offset. For records still executing, a live
 * log upload is requested first, and any failure there is only logged.
 */
package com.torrotix.ds.web.rest.logs;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.trace.ActivityTrace;
import com.torrotix.air.workflow.trace.WorkflowTrace;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.UnsafePathException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.plugin.automation.AutomationPluginExecutionService;
import com.torrotix.ds.plugin.automation.AutomationPluginFactory;
import com.torrotix.ds.plugin.automation.PluginTaskRequest;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecord;
import com.torrotix.ds.plugin.source.SourceConfigExecutionRecordFactory;
import com.torrotix.ds.plugin.source.SourceConfigExecutionService;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecord;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionRecordFactory;
import com.torrotix.ds.subsys.deploy.agent.discovery.DiscoveryExecutionService;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.logs.CompositeDiffGenerator;
import com.torrotix.ds.subsys.deploy.logs.DiffGenerator;
import com.torrotix.ds.subsys.deploy.logs.OrderedLineDiffGenerator;
import com.torrotix.ds.subsys.deploy.logs.ResourceTreeDiffGenerator;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.workflow.WorkflowFactory;
import com.torrotix.ds.subsys.process.request.ProcessRequest;
import com.torrotix.ds.subsys.process.request.ProcessRequestFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.util.file.FileFactory;
import com.torrotix.ds.web.param.resource.ResourceParam;
import com.torrotix.security.SecurityAuditHelper;
import com.torrotix.security.SecurityUser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.nio.channels.Channels;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BoundedInputStream;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONObject;

@Path("logView")
public class LogViewResource {
    
    private static final Logger log = Logger.getLogger(LogViewResource.class);

    /**
     * Suffix that marks the second file of a compare pair; compareActivityLog adds it to the
     * requested path or removes it from the path.
     */
    private static final String COMPARE_FILE_END = ".compare";

    /**
     * Name of a JVM system property read with Long.getLong; the default of -1 (or any value at or
     * below 0) means activity log downloads are not capped.
     */
    static final String LIMIT_KEY = "com.torrotix.ds.web.rest.logs.LogViewResource.logSizeLimit";
    static final long LIMIT_DEFAULT = -1;

    @Context
    UriInfo uriInfo;

    /**
     * These three fields are set only in the constructor; LOG_FILE_PATH is relative, so it
     * resolves against the process working directory.
     */
    protected String LOG_FILE_PATH;
    protected String DOWNLOAD_FILE_NAME;
    protected String SERVER_OUTPUT_FILE_PREFIX;

    private AgentLogFileService agentLogFileService;

    /**
     * A null service means the AgentLogFileService is looked up from the ServiceRegistry, which is
     * what the no-argument constructor relies on.
     */
    public LogViewResource(AgentLogFileService logFileService) {
        this.agentLogFileService = logFileService;
        if (logFileService == null) {
            this.agentLogFileService = ServiceRegistry.getInstance().getInstance(AgentLogFileService.class);
        }
        LOG_FILE_PATH = "../var/log";
        DOWNLOAD_FILE_NAME = "serverOut.log";
        SERVER_OUTPUT_FILE_PREFIX = "deployserver.out";
    }

    public LogViewResource() {
        this(null);
    }
    
    /**
     * Downloads the server output log file.
     * @param startByte The first byte to print in the download file.
     * @param numBytes The maximum number of bytes to return.
     * @param fileDownload Whether to show the file contents in the browser or download as a file.
     * @return Response The http response the client is looking for.
     * @throws IOException
     */
    @GET
    @Path("serverOut")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadServerLogFile(@QueryParam("startByte") @DefaultValue("0") Long startByte,
    		                              @QueryParam("numBytes") Long numBytes,
    		                              @QueryParam("fileDownload") @DefaultValue("false") Boolean fileDownload) 
    		                              		throws IOException {
        Response response = null;
        
        try {
            // assertAction signals a denied permission by throwing TranslatableException, which is
            // turned into an audited failure below.
            SecuritySchemaHelper.getInstance().assertAction("View Output Log");
        } catch (TranslatableException e) {
            // The failure is audited before the SecurityException is thrown, so a denied attempt
            // is recorded even though no response is built.
            SecurityAuditHelper.saveViewOutputLogAuditEntry("Failure", SecurityUser.class);
            throw new SecurityException("User does not have access to view the output log");
        }
        
        // DOWNLOAD_FILE_NAME is used only as the attachment name; the files actually read are
        // found by prefix inside LOG_FILE_PATH.
        response = getServerLogFileResponse(DOWNLOAD_FILE_NAME, startByte, numBytes, fileDownload, new File(LOG_FILE_PATH));
        
        // Success is audited once the response is built, which is before the body is streamed to
        // the client.
        SecurityAuditHelper.saveViewOutputLogAuditEntry("Success", SecurityUser.class);
        
        return response;
    }
    
    /**
     * The file argument only gates the existence check; the files streamed are always listed from
     * LOG_FILE_PATH with SERVER_OUTPUT_FILE_PREFIX. A missing directory gives 204 No Content.
     */
    Response getServerLogFileResponse(String path, Long startByte, Long numOfBytes, Boolean fileDownload, File file) 
            throws FileNotFoundException, IOException {
        Response response;
        if (file != null && file.exists()) {
            log.trace("passed test: file != null && file.exists()");

            List<File> logFileList = getFileFactory().listFilesWithPrefix(LOG_FILE_PATH, SERVER_OUTPUT_FILE_PREFIX);
            // Newest output last: the current file first sorts after the highest-numbered rotated file
            Collections.sort(logFileList, new Comparator<File>() {
                // Paths are expected in the form "../var/log/deployserver.out.N". The part after
                // this prefix is parsed as the rotation number, e.g.
                // "../var/log/deployserver.out.3" gives 3. A suffix that is not an integer makes
                // parseInt throw NumberFormatException.
                final String prefix = LOG_FILE_PATH + '/' + SERVER_OUTPUT_FILE_PREFIX + '.';
                final int prefixLength = prefix.length();

                public int compare(File file1, File file2) {
                    Integer val1 = 0;
                    Integer val2 = 0;
                    // The unrotated file, whose path ends with the bare prefix, keeps the value 0.
                    if (!file1.getPath().endsWith(SERVER_OUTPUT_FILE_PREFIX))
                        val1 = Integer.parseInt(file1.getPath().substring(prefixLength));
                    if (!file2.getPath().endsWith(SERVER_OUTPUT_FILE_PREFIX))
                        val2 = Integer.parseInt(file2.getPath().substring(prefixLength));
                    // Comparing val2 to val1 sorts descending. The list becomes out.3, out.2,
                    // out.1, then the unrotated file, so the concatenated stream reads oldest to
                    // newest.
                    return val2.compareTo(val1);
                }
            });
            // A Vector is used because its elements() supplies the Enumeration that
            // SequenceInputStream takes.
            Vector<InputStream> inputStreams = new Vector<InputStream>();

            for (File logFile : logFileList) {
                InputStream inputStream = getFileFactory().createFileInputStream(logFile);
                inputStreams.add(inputStream);
            }

            SequenceInputStream sequenceInputStream = getFileFactory().createSequenceInputStream(inputStreams.elements());
            // The skip runs over the concatenated stream, so startByte counts from the start of
            // the oldest rotated file, not from the current file.
            if (startByte != null && startByte > 0) {
                IOUtils.skip(sequenceInputStream, startByte);
            }
            
            InputStream finalStream;
            
            // No Content-Length header is set for this stream. When numBytes is given,
            // BoundedInputStream stops the response after that many bytes.
            if (numOfBytes != null) {
                finalStream = new BoundedInputStream(sequenceInputStream, numOfBytes);
            } else {
                finalStream = sequenceInputStream;
            }
            
            ResponseBuilder responseBuilder = Response.ok(finalStream)
                    .header("Pragma", "public")
                    .header("Cache-Control", "max-age=0");
            
            if (fileDownload == true) {
                makeDownload(responseBuilder, path);
            }
            
            response = responseBuilder.build();
        } else {
            log.trace("failed test: file != null && file.exists()");

            response = Response.noContent().build();
        }
        return response;
    }

    private void makeDownload(ResponseBuilder builder, String fileName) {
        // Double quotes in the name are escaped with a backslash so the quoted filename parameter
        // stays intact. For example, a"b becomes filename="a\"b".
        String header = "attachment; filename=\"" + fileName.replaceAll("\"", "\\\\\"") + "\"";
        builder.header("Content-disposition", header);
    }
    
    /**
     * Downloads the activity log for the given workflow trace id and activity
     * trace id.
     * 
     * @param workflowTraceId the workflow trace id
     * 
     * @param activityTraceId the activity trace id
     *
     * @param path the relative path of the log.
     * 
     * @param startByte The first byte to print in the download file.
     * @param numOfBytes The maximum number of bytes to return.
     * @param fileDownload Whether to show the file contents in the browser or download as a file.
     * 
     * @return the log file
     */
    @GET
    @Path("trace/{workflowTraceId}/{activityTraceId}/{path:.+}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadActivityLogFile(
            @PathParam("workflowTraceId") UUID workflowTraceId,
            @PathParam("activityTraceId") UUID activityTraceId, 
            @PathParam("path") String path,
            @QueryParam("startByte") @DefaultValue("0") Long startByte,
            @QueryParam("numBytes") Long numOfBytes,
            @QueryParam("fileDownload") @DefaultValue("false") Boolean fileDownload) throws Exception {

        // The trace must exist and pass assertRead before any activity or file lookup happens.
        WorkflowTrace workflowTrace = getWorkflowFactory().getWorkflowTraceById(workflowTraceId);
        assertRead(workflowTrace);
        ActivityTrace activityTrace = workflowTrace.getActivityTraceById(activityTraceId);
        
        // Only a still-executing activity triggers a live upload request. Any Throwable from that
        // request is logged at debug, and the download continues with whatever is already on the
        // server.
        if (ExecutionStatus.EXECUTING.equals(activityTrace.getStatus())) {
            // If possible, request a live log upload
            try {
                PluginTaskRequest record = getAutomationPluginFactory().getRequestForTraceId(activityTraceId);
                AutomationPluginExecutionService.getInstance().requestLogUpload(record);
            }
            catch (Throwable e) {
                log.debug("Failed to request live log upload", e);
            }
        }
        
        // The file lookup runs as the system user. The caller is restored in the finally block,
        // even when getLogFile throws.
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        File file;
        try {
            // The activity's "activity.log.id" property is the reference the log file service uses
            // to locate this activity's files.
            String logReferenceId = activityTrace.getPropertyValue("activity.log.id");
            file = this.agentLogFileService.getLogFile(logReferenceId, path);
        }
        catch (UnsafePathException e) {
            // A path rejected by the log file service as unsafe becomes a 400 Bad Request instead
            // of a server error.
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        
        // check the server property for a limit on download size, only use the limit if numOfBytes
        // wasn't specified
        long logSizeLimit = Long.getLong(LIMIT_KEY, LIMIT_DEFAULT);
        // The server limit fills in only when the client gave no positive numBytes. With the
        // property set to 1048576 and no numBytes, at most 1048576 bytes are returned. An explicit
        // numBytes=5000 is kept even if the limit is smaller.
        if ((numOfBytes == null || numOfBytes <= 0) && logSizeLimit > 0) {
            numOfBytes = logSizeLimit;
        }
        
        return getLogFileResponse(path, startByte, numOfBytes, fileDownload, file);
    }

    /**
     * Streams one file from startByte, optionally capped at numOfBytes, and sends a matching
     * Content-Length. A null or missing file gives 204 No Content.
     */
    private Response getLogFileResponse(String path, Long startByte, Long numOfBytes, Boolean fileDownload, File file)
            throws FileNotFoundException, IOException {
        Response response;
        if (file != null && file.exists()) {
            log.trace("passed test: file != null && file.exists()");

            // The RandomAccessFile is closed here only if seek or length fails. Otherwise it stays
            // open, because the response body reads from its channel.
            RandomAccessFile rndFile = new RandomAccessFile(file, "r");

            long fileLength;
            try {
                rndFile.seek(startByte);
                fileLength = rndFile.length();
            }
            catch (IOException e) {
                rndFile.close();
                throw e;
            }
            // The stream is created after the seek, so reading starts at startByte.
            InputStream in = Channels.newInputStream(rndFile.getChannel());
            
            InputStream finalStream;
            
            if (numOfBytes != null) {
                finalStream = new BoundedInputStream(in, numOfBytes);
            } else {
                finalStream = in;
            }
            
            // Content-Length is the bytes left after startByte, clamped at 0 and capped by
            // numOfBytes. For a 1000-byte file, startByte 200 and numBytes 500 give min(500, 800)
            // = 500. startByte 1200 gives 0.
            long contentLength = 0;
            if (numOfBytes != null) {
                contentLength = Math.min(numOfBytes, Math.max(0, fileLength - startByte));
            } else {
                contentLength = Math.max(0, fileLength - startByte);
            }

            ResponseBuilder responseBuilder = Response.ok(finalStream)
                    .header(HttpHeaders.CONTENT_LENGTH, contentLength)
                    .header("Pragma", "public")
                    .header("Cache-Control", "max-age=0");
            
            if (fileDownload == true) {
                makeDownload(responseBuilder, path);
            }
            
            response = responseBuilder.build();
        }
        else {
            log.trace("failed test: file != null && file.exists()");

            response = Response.noContent().build();
        }
        return response;
    }
    
    /**
     * Compares the activity log for the given workflow trace id and activity
     * trace id with another file.
     * 
     * @param workflowTraceId the workflow trace id
     * 
     * @param activityTraceId the activity trace id
     *
     * @param path the relative path of the log.
     * 
     * @return the diffs
     */
    @GET
    @Path("trace/compare/{workflowTraceId}/{activityTraceId}/{path:.+}")
    @Produces(MediaType.APPLICATION_JSON)
    public JSONObject compareActivityLog( 
            @PathParam("workflowTraceId") UUID workflowTraceId, 
            @PathParam("activityTraceId") UUID activityTraceId, 
            @PathParam("path") String path) throws Exception {
        
        WorkflowTrace workflowTrace = getWorkflowFactory().getWorkflowTraceById(workflowTraceId);
        assertRead(workflowTrace);
        ActivityTrace activityTrace = workflowTrace.getActivityTraceById(activityTraceId);
        
        // Lookups run as the system user, and the caller is restored in the finally block, as in
        // downloadActivityLogFile.
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());
        File file1;
        File file2;
        try {
            String logReferenceId = activityTrace.getPropertyValue("activity.log.id");
            file1 = this.agentLogFileService.getLogFile(logReferenceId, path);
            file2 = null;
            // For path "a.txt.compare", file1 is that file and file2 is "a.txt". For path "a.txt",
            // file2 is "a.txt" and file1 is "a.txt.compare".
            if (path.endsWith(COMPARE_FILE_END)) {
                file2 = this.agentLogFileService.getLogFile(
                        logReferenceId, path.substring(0, path.length() - COMPARE_FILE_END.length()));
            }
            else {
                file2 = file1;
                file1 = this.agentLogFileService.getLogFile(logReferenceId, path + COMPARE_FILE_END);
            }
        }
        catch (UnsafePathException e) {
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
        }
        finally {
            UserLookup.setUser(currentUser);
        }
        
        // Only null is checked here, not existence. A File that does not exist on disk fails
        // later, when getFileContents opens it.
        if (file1 != null && file2 != null) {
            // Each side is read into memory up to the compare size limit before diffing.
            byte[] bytes1 = getFileContents(file1);
            byte[] bytes2 = getFileContents(file2);
            
            DiffGenerator resGen = new ResourceTreeDiffGenerator(bytes1, bytes2);
            DiffGenerator lineGen = new OrderedLineDiffGenerator(bytes1, bytes2);
            // The resource-tree and ordered-line generators are combined by the composite, in that
            // order, over the same two byte arrays.
            DiffGenerator compGen = new CompositeDiffGenerator(resGen, lineGen);
            return compGen.generateDiff();
        }
        
        // Reached when either lookup returned null. The failing path is put into the message.
        throw new TranslatableException("Could not find the files to be compared: '%s'.", path);
    }
    
    /**
     * Authorizes a read through the root activity's request ids. A component process request and a
     * generic process request are each checked when present and found. If neither property is set,
     * or neither record is found, no check is made. A property that is not a valid UUID makes
     * UUID.fromString throw.
     */
    private void assertRead(WorkflowTrace workflowTrace) {
        ActivityTrace root = workflowTrace.getRoot(); 
        
        String componentProcessRequestId = 
                root.getPropertyValue("activity.comp.request.id");
        
        String genericProcessRequestId = 
                root.getPropertyValue("process.request.id");
        
        if (componentProcessRequestId != null) {
            ComponentProcessRequest request = getDeployRuntimeFactory()
                    .getComponentProcessRequest(UUID.fromString(componentProcessRequestId));
            
            if (request != null) {
                request.assertRead();
            }
        }
        
        if (genericProcessRequestId != null) {
            ProcessRequest request = getProcessRequestFactory()
                    .getProcessRequest(UUID.fromString(genericProcessRequestId));
            
            if (request != null) {
                request.assertRead();
            }
        }
    }
    
    private byte[] getFileContents(File file) throws IOException {
        InputStream in = null;
        try {
            in = getFileFactory().createFileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            // The copy limit comes from the system property "server.compare.filesize.limit", with
            // a default of 2097152 bytes. A value at or below 0 returns an empty array without
            // copying, so the diff sees an empty file.
            long byteLimit = Long.getLong("server.compare.filesize.limit", 2*1024*1024); // 2MB default
            if (byteLimit > 0) {
                IO.copy(in, out, byteLimit);
                return out.toByteArray();
            }
            else {
                return new byte[0];
            }
        }
        finally {
            if (in != null) {
                // The input stream is closed in finally whether the copy succeeds or throws.
                in.close();
            }
        }
    }

    /**
     * Downloads the log for the given SourceConfigExecution record ID and path.
     * 
     * @param executionId The SourceConfigExecution record ID
     * @param path the relative path of the log.
     * @param startByte The first byte to print in the download file.
     * @param numOfBytes The maximum number of bytes to return.
     * @param fileDownload Whether to show the file contents in the browser or download as a file.
     * 
     * @return the log file
     */
    @GET
    @Path("sourceConfigExecution/{executionId}/{path:.+}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadSourceConfigLogFile(
            @PathParam("executionId") UUID executionId,
            @PathParam("path") String path,
            @QueryParam("startByte") @DefaultValue("0") Long startByte,
            @QueryParam("numBytes") Long numOfBytes,
            @QueryParam("fileDownload") @DefaultValue("false") Boolean fileDownload) throws Exception {
        
        // The trace message is built only when trace logging is on, so the string work is skipped
        // otherwise.
        if (log.isTraceEnabled()) {
            log.trace("in downloadSourceConfigLogFile(\n\t" +
                    executionId.toString() + ",\n\t" +
                    path + ",\n\t" +
                    startByte.toString() + ",\n\t" +
                    String.valueOf(numOfBytes) + ",\n\t" +
                    fileDownload.toString() + ")");
        }
        
        SourceConfigExecutionRecordFactory factory = getSourceConfigExecutionRecordFactory();
        SourceConfigExecutionRecord record = factory.getExecutionRecordForId(executionId);
        Response response;
        if (record != null) {
            
            if (log.isTraceEnabled()) {
                StringBuilder msgBdr = new StringBuilder();
                Agent agent = record.getAgent();
                msgBdr.append("Viewing log for SourceConfigExecution: [")
                        .append("record:").append(record.toString())
                        .append(",")
                        .append("agent:").append(agent.getName())
                        .append("(")
                        .append(agent.getId().toString())
                        .append(")")
                        .append("]");
                log.trace(msgBdr.toString());
            }
            
            // A live upload is requested only while the execution is running. Only
            // RuntimeException is caught, so other failures propagate.
            if (record.getStatus() == SourceConfigExecutionRecord.SourceConfigExecutionStatus.EXECUTING) {
                // If possible, request a live log upload
                try {
                    SourceConfigExecutionService.getInstance().requestLogUpload(record);
                }
                catch (RuntimeException e) {
                    log.debug("Failed to request live log upload", e);
                }
            }

            // The record's dialogue id, not a trace property, is the reference passed to the log
            // file service.
            String logReferenceId = record.getDialogueId().toString();
            if (log.isTraceEnabled()) {
                log.trace("logReferenceId: " + logReferenceId);
            }
            
            try {
                File file = this.agentLogFileService.getLogFile(logReferenceId, path);
                if (file == null) {
                    log.trace("AgentLogFileService.getLogFile() returned null");
                }
                else if (log.isTraceEnabled()) {
                    log.trace("log file exists: " + file.getPath());
                }
                response = getLogFileResponse(path, startByte, numOfBytes, fileDownload, file);
            }
            catch (UnsafePathException e) {
                throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
            }
        }
        else {
            response = Response.status(Response.Status.NOT_FOUND).build();
        }

        return response;
    }

    /**
     * Downloads the log for the given DiscoveryExecution record ID and path.
     * 
     * @param discoveryExecutionId The DiscoveryExecution record ID
     * @param path the relative path of the log.
     * @param startByte The first byte to print in the download file.
     * @param numOfBytes The maximum number of bytes to return.
     * @param fileDownload Whether to show the file contents in the browser or download as a file.
     * 
     * @return the log file
     */
    @GET
    @Path("resourceDiscovery/{discoveryExecutionId}/{path:.+}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadResourceDiscoveryLogFile(
            @PathParam("discoveryExecutionId") UUID discoveryExecutionId, 
            @PathParam("path") String path, 
            @QueryParam("startByte") @DefaultValue("0") Long startByte, 
            @QueryParam("numBytes") Long numOfBytes, 
            @QueryParam("fileDownload") @DefaultValue("false") Boolean fileDownload) throws Exception {
        
        // Resolves the record by id and leaves all file handling to
        // getResourceDiscoveryLogResponse.
        DiscoveryExecutionRecordFactory factory = getDiscoveryExecutionRecordFactory();
        DiscoveryExecutionRecord record = factory.getExecutionRecordForId(discoveryExecutionId);
        return getResourceDiscoveryLogResponse(path, startByte, numOfBytes, fileDownload, record);
    }
    
    /**
     * Downloads the log for the latest DiscoveryExecution record for the given 
     * resource and path.
     * 
     * @param resourceParam The Resource
     * @param path the relative path of the log.
     * @param startByte The first byte to print in the download file.
     * @param numOfBytes The maximum number of bytes to return.
     * @param fileDownload Whether to show the file contents in the browser or download as a file.
     * 
     * @return the log file
     */
    @GET
    @Path("latestResourceDiscovery/{resourceId}/{path:.+}")
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    public Response downloadLatestResourceDiscoveryLogFile(
            @PathParam("resourceId") ResourceParam resourceParam, 
            @PathParam("path") String path, 
            @QueryParam("startByte") @DefaultValue("0") Long startByte, 
            @QueryParam("numBytes") Long numOfBytes, 
            @QueryParam("fileDownload") @DefaultValue("false") Boolean fileDownload) throws Exception {
        
        // Uses the newest discovery record for the resource, so later discoveries change which log
        // this path returns.
        Resource resource = resourceParam.getValue();
        DiscoveryExecutionRecordFactory factory = getDiscoveryExecutionRecordFactory();
        DiscoveryExecutionRecord record = factory.getLatestRecordForResource(resource);
        return getResourceDiscoveryLogResponse(path, startByte, numOfBytes, fileDownload, record);
    }

    /**
     * Shared by both discovery endpoints. The record is dereferenced without a null check, so
     * callers must pass a non-null record. The live-upload, lookup and 400-on-unsafe-path steps
     * mirror downloadSourceConfigLogFile.
     */
    private Response getResourceDiscoveryLogResponse(String path, Long startByte, Long numOfBytes, Boolean fileDownload,
            DiscoveryExecutionRecord record)
            throws Exception, FileNotFoundException, IOException {
        Response response;
        log.trace("in getResourceDiscoveryLogResponse()");
        
        if (record.getStatus() == DiscoveryExecutionRecord.DiscoveryExecutionStatus.EXECUTING) {
            // If possible, request a live log upload
            try {
                log.trace("requesting live log upload");
                DiscoveryExecutionService.getInstance().requestLogUpload(record);
            }
            catch (RuntimeException e) {
                log.debug("Failed to request live log upload", e);
            }
        }
        
        String logReferenceId = record.getDialogueId().toString();
        try {
            File file = this.agentLogFileService.getLogFile(logReferenceId, path);
            if (file == null) {
                log.trace("AgentLogFileService.getLogFile() returned null");
            }
            else if (log.isTraceEnabled()) {
                log.trace("log file exists: " + file.getPath());
            }
            response = getLogFileResponse(path, startByte, numOfBytes, fileDownload, file);
        }
        catch (UnsafePathException e) {
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
        }
        return response;
    }
    
    /**
     * Each getter asks FactoryLookup on every call; nothing is cached in this resource.
     */
    private ProcessRequestFactory getProcessRequestFactory() {
        return FactoryLookup.getProcessRequestFactory();
    }
    
    private DeployRuntimeFactory getDeployRuntimeFactory() {
        return FactoryLookup.getDeployRuntimeFactory();
    }
    
    private DiscoveryExecutionRecordFactory getDiscoveryExecutionRecordFactory() {
        return FactoryLookup.getDiscoveryExecutionRecordFactory();
    }
    
    private WorkflowFactory getWorkflowFactory() {
        return FactoryLookup.getWorkflowFactory();
    }
    
    private SourceConfigExecutionRecordFactory getSourceConfigExecutionRecordFactory() {
        return FactoryLookup.getSourceConfigExecutionRecordFactory();
    }

    private AutomationPluginFactory getAutomationPluginFactory() {
        return FactoryLookup.getAutomationPluginFactory();
    }

    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }
}
