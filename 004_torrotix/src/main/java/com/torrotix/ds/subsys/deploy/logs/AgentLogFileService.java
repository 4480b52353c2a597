package com.torrotix.ds.subsys.deploy.logs;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Service to collect a agent side stored log.
 */
public interface AgentLogFileService {

    /**
     * Retrieves the specified log from the server.
     *
     * @param  referenceId
     *             The source log reference ID.
     * @param  path
     *             The file path of the log to retrieve.
     * @return the source file
     * @throws IOException
     *             If a communications error occurs
     */
    File getLogFile(String referenceId, String path)
    throws IOException;

    /**
     * Retrieves the specified log from the server.
     *
     * @param  referenceId
     *             The source log reference ID.
     * @return an array of source log files
     * @throws IOException
     *             If a communications error occurs
     */
    File[] getLogFiles(String referenceId)
    throws IOException;

    /**
     * Uploads the specified log to the server.
     *
     * @param  referenceId
     *             The source log reference ID.
     * @param  file
     *             The source file
     * @param  path
     *             The file path of the log to retrieve.
     *
     * @throws IOException
     *             If a communications error occurs
     */
    void uploadLogFile(String referenceId, File file, String path)
    throws IOException;

    /**
     * Returns an output stream that can be used to extend
     * the specified log.
     *
     * @param referenceId
     *              The reference ID for the recorded
     *              log.
     * @param path
     *              The path within the reference ID.
     *
     * @param offset
     *              The offset to start at.
     *
     * @return
     *              The output stream.
     *
     * @throws  IOException
     *              If any kind of I/O error occurs.
     */
    OutputStream extendLogFile(String referenceId, String path, long offset)
    throws IOException;

    /**
     * Cleans up recorded logs.
     *
     * @param referenceId
     *              The reference ID of the logs to delete.
     * @throws IOException
     *              If any kind of I/O error occurs.
     */
    void deleteLogFiles(String referenceId)
    throws IOException;

    /**
     * Creates and returns a new temporary log file.
     *
     * @return A file handle to the new temporary log.
     * @throws IOException
     *              If any kind of I/O error occurs.
     */
    File createTempLogFile()
    throws IOException;
}
