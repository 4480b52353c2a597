package com.torrotix.ds.client;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.InputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;

/**
 * Downloads the artifacts of a component version, or the one file at singleFilePath, through the
 * command's /cli URL and writes the response body, byte for byte, into the file at location.
 */
/* package */ class DownloadVersionFilesCommand {

    private final ClientCommand cmd;
    private final ParsedCommandLine parsedCommandLine;
    private final File location;

    public DownloadVersionFilesCommand(ClientCommand cmd, ParsedCommandLine parsedCommandLine,
            File location) {
        this.cmd = cmd;
        this.parsedCommandLine = parsedCommandLine;
        this.location = location;
    }

    /**
     * Any status outside 2xx throws with the body text, and the file is then not written.
     */
    public void execute() throws Exception {
        GetMethod method = new GetMethod(cmd.getCliURL(parsedCommandLine));
        try {
            HttpClient client = new HttpClient();
            cmd.setRequestHeaders(parsedCommandLine, client, method);
            int responseCode = client.executeMethod(method);
            if (responseCode < 200 || responseCode >= 300) {
                throw new Exception("Request error: " + responseCode + ": "
                        + method.getResponseBodyAsString());
            }
            InputStream in = method.getResponseBodyAsStream();
            try {
                IO.copy(in, location);
            }
            finally {
                in.close();
            }
        }
        finally {
            method.releaseConnection();
        }
    }
}
