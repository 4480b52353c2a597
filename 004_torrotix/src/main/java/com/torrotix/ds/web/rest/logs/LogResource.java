package com.torrotix.ds.web.rest.logs;

import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.UnsafePathException;
import com.torrotix.commons.util.crypto.SecureEquals;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.logs.AgentLogFileService;
import com.torrotix.ds.subsys.deploy.logs.FileSystemAgentLogFileService;
import com.torrotix.ds.subsys.deploy.logs.UploadTokenContent;
import com.torrotix.ds.subsys.deploy.logs.UploadTokenEngine;
import com.torrotix.ds.util.file.FileFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;

/**
 * JAX-RS wrapper around the AgentLogFileService, which allows components to upload logs back to the server.
 */
@Path("/logs")
public class LogResource {

    private static final Logger log = Logger.getLogger(LogResource.class);

    /** System Property key for the size limit, in bytes. */
    static final String LIMIT_KEY = "com.torrotix.ds.web.rest.logs.LogResource.logSizeLimit";

    /** Size limit default is -1, or unlimited. */
    static final long LIMIT_DEFAULT = -1;

    /** System Property key for the truncation message sent at the end of truncated logs. */
    static final String TRUNCATION_MESSAGE_KEY = "com.torrotix.ds.web.rest.logs.LogResource.logTruncationMessage";

    /** The default truncation message appended for truncated logs. */
    static final String TRUNCATION_MESSAGE_DEFAULT = "\nTHIS LOG HAS BEEN TRUNCATED";

    /**
     * Read once at class load from a system property, default 8192. Changing the property later
     * has no effect.
     */
    private static final int BUFFER_SIZE = Integer.getInteger("com.torrotix.ds.web.rest.logs.LogResource.bufferSize", 8192);

    public static LogResource getInstance() {
        // Every call returns a new instance. Nothing is shared.
        return new LogResource();
    }

    @POST
    @Path("/{referenceId}/{path:.+}")
    @Produces("text/plain")
    public Response uploadLogFile(InputStream input, @Context HttpServletRequest request,
                                  @PathParam("referenceId") String referenceId, @PathParam("path") String path)
            throws IOException {

        // Both settings are read on every upload, so property changes apply to the next request. A
        // limit of zero or below means no truncation.
        long logSizeLimit = Long.getLong(LIMIT_KEY, LIMIT_DEFAULT);
        String truncationMessage = System.getProperty(TRUNCATION_MESSAGE_KEY, TRUNCATION_MESSAGE_DEFAULT);

        AgentLogFileService agentLogFileService =
                ServiceRegistry.getInstance().getInstance(AgentLogFileService.class);
        // The temp file is deleted in the finally below, whether the upload succeeds or fails.
        File tempFile = agentLogFileService.createTempLogFile();

        try {

            // Copy upload stream to temp file
            OutputStream tempFileOutput = getFileFactory().createFileOutputStream(tempFile);
            try {

                if (logSizeLimit > 0) {
                    // if truncating, copy up to the limit;
                    // if truncated, write truncation message and discard the rest of the stream
                    boolean truncated = copyUpToUTF8EncodedBytes(input, tempFileOutput, logSizeLimit);
                    if (truncated) {
                        // The message is appended after the copied bytes, so the file can exceed
                        // the limit by the message length plus up to three continuation bytes.
                        tempFileOutput.write(truncationMessage.getBytes("UTF-8"));
                        // The rest of the request body is read and dropped, not left unread.
                        IO.discard(input);
                    }
                }
                else {
                    getFileFactory().copy(input, tempFileOutput);
                }
            }
            finally {
                // The file is closed before the token check and the upload, so the service
                // receives the complete contents.
                tempFileOutput.close();
            }

            // Upload temp file to the service
            referenceId = validateUploadTokenAndExtractReferenceId(request, referenceId);
            agentLogFileService.uploadLogFile(referenceId, tempFile, path);
        }
        catch (UnsafePathException e) {
            // An UnsafePathException from the upload becomes a 400 response.
            throw new WebApplicationException(e, Response.Status.BAD_REQUEST);
        }
        finally {
            if (tempFile.exists()) {
                tempFile.delete();
            }
        }

        return Response.ok().build();
    }

    /**
     * Copy UTF-8 encoded bytes from the given InputStream to the given OutputStream
     * until the inputStream has no more bytes or the count of bytes reaches zero.
     * If the limit falls inside a multibyte character, the remaining bytes of that
     * character are written as well.
     *
     * @param in The InputStream to copy from
     * @param out The OutputStream to copy to
     * @param count The maximum count of bytes to copy
     * @return true if there are more bytes to copy; else false
     * @throws IOException If an IO error occurs on reading or writing
     */
    static boolean copyUpToUTF8EncodedBytes(InputStream in, OutputStream out, long count) throws IOException {
        // A negative count is rejected. With zero, nothing is read and false is returned.
        if (count < 0) {
            throw new IndexOutOfBoundsException();
        }
        
        byte[] buffer = new byte[BUFFER_SIZE];
        int read = 0;
        // Each read asks for no more than the bytes still allowed. With a count of 10000 and an
        // 8192 buffer, the reads ask for 8192 and then 1808.
        int length = (int) Math.min(count, buffer.length);
    
        while (count > 0 && (read = in.read(buffer, 0, length)) != -1) {
          count -= read;
          out.write(buffer, 0, read);
    
          if (count == 0) {
              int currentByteIndex = read - 1;
              // The high bit is set on every byte of a multibyte UTF-8 sequence, both lead and
              // continuation bytes.
              if ((buffer[currentByteIndex] & 0x80) != 0) { // the character is encoded in multi-bytes
                  // buffer could be small, so lets make sure we have what we need to write a multibyte character
                  if (BUFFER_SIZE < 3) {
                      // Up to three more bytes are needed, the most a four-byte sequence can still
                      // lack.
                      buffer = new byte[3];
                  }
    
                  // These bytes are consumed from the input. Only the leading run of continuation
                  // bytes (10xxxxxx) is written; the rest are dropped.
                  read = in.read(buffer, 0, 3);
                  if (read == -1) {
                      break;
                  }
    
                  // write the remaining continuation bytes of the character
                  for (currentByteIndex = 0; currentByteIndex < read && (buffer[currentByteIndex] & 0xC0) == 0x80; currentByteIndex++) {
                      out.write(buffer, currentByteIndex, 1);
                  }
                  if (currentByteIndex < read) {
                      return true;
                  }
                  break;
              }
          }
          length = (int) Math.min(count, buffer.length);
        }
    
        // True only if some bytes were read and at least one more byte remains. A final read of -1
        // leaves read at -1, so the result is false.
        if (read > 0 && in.read() != -1) {
            return true;
        }
    
        return false;
    }

    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }

    /**
     * Tokens are checked only when the service is file-system based and has a token engine.
     * Otherwise the path's reference id is returned unchanged.
     */
    public String validateUploadTokenAndExtractReferenceId(HttpServletRequest request, String referenceId) {

        AgentLogFileService agentLogFileService =
                ServiceRegistry.getInstance().getInstance(AgentLogFileService.class);
        if (!(agentLogFileService instanceof FileSystemAgentLogFileService)) {
            return referenceId;
        }

        FileSystemAgentLogFileService fsLogService = (FileSystemAgentLogFileService) agentLogFileService;
        UploadTokenEngine engine = fsLogService.getUploadTokenEngine();
        if (engine == null) {
            // no engine, so token validation is not in use
            return referenceId;
        }

        try {

            // Decode the token.
            // Compare the credentials embedded into the token and the credentials
            //  this request is using (from the session).
            // If the token carries no credentials hash, the comparison is skipped.
            UploadTokenContent content = engine.decodeToken(referenceId);
            byte[] tokenCredentialsHash = content.getCredentialsHash();
            if (tokenCredentialsHash != null) {
                HttpSession session = request.getSession();
                // The hash is read from the session attribute "UCD_CREDENTIALS_HASH". A missing
                // hash is refused whenever the token carries one.
                byte[] sessionCredentialsHash = (byte[])session.getAttribute("UCD_CREDENTIALS_HASH");
                if (sessionCredentialsHash == null) {
                    throw badRequest(new Exception("no auth token associated with session"));
                }
                if (!SecureEquals.secureEquals(sessionCredentialsHash, tokenCredentialsHash)) {
                    throw badRequest(new Exception("session auth token and upload auth token mismatch"));
                }
            }

            return content.getReferenceId();
        }
        catch (GeneralSecurityException e) {
            // A token that fails to decode gives a 400.
            throw badRequest(e);
        }
    }

    private javax.ws.rs.WebApplicationException badRequest(Throwable cause) {
        // Only the message is logged at error level; the stack trace is logged only at debug. The
        // exception is returned, not thrown, so callers write "throw badRequest(...)".
        log.error(cause.getMessage());
        if (log.isDebugEnabled()) {
            log.debug("STACK TRACE", cause);
        }
        return new WebApplicationException(cause, Response.Status.BAD_REQUEST);
    }
}
