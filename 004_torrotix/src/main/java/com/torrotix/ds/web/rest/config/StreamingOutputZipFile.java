package com.torrotix.ds.web.rest.config;

import com.ibm.uclab.csrepl.codestation.CodestationService;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;
import java.util.zip.Deflater;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.log4j.Logger;

/**
 * An output stream writer for zip files
 *
 * This class is used to send zip output through javax.ws
 * {@link javax.ws.rs.core.StreamingOutput}
 */
class StreamingOutputZipFile implements StreamingOutput {
    private static final Logger log = Logger.getLogger(StreamingOutputZipFile.class);

    private final CodestationService cs;
    private final UUID versionId;
    private final String encoding;

    StreamingOutputZipFile(CodestationService cs, UUID versionId) {
        this.cs = cs;
        this.versionId = versionId;
        this.encoding = null;
    }

    StreamingOutputZipFile(CodestationService cs, UUID versionId, String encoding) {
        this.cs = cs;
        this.versionId = versionId;
        this.encoding = encoding;
    }

    /**
     * Streams the stored content of versionId as one maximum-compression deflated zip. If the
     * content is missing, it still sends a valid empty archive rather than failing the response.
     */
    public void write(OutputStream out) throws IOException, WebApplicationException {
        BufferedOutputStream bout = new BufferedOutputStream(out, 65536);
        ZipArchiveOutputStream zos = new ZipArchiveOutputStream(bout);
        zos.setMethod(ZipArchiveOutputStream.DEFLATED);
        zos.setLevel(Deflater.BEST_COMPRESSION);
        zos.setEncoding(encoding);

        try {
            cs.addToZip(versionId, zos, null);
        }
        catch (FileNotFoundException e) {
            // Only the not-found case is downgraded to a warning. Any other IOException from
            // addToZip propagates to the caller.
            log.warn("No content found for version "+versionId+
                "; sending empty zip. "+
                "Enable debug logging to see more detail.");

            if (log.isDebugEnabled()) {
                log.debug(e.getMessage(), e);
            }
        }
        // Closing writes the zip central directory and flushes the 64 KB buffer into out. Without
        // it the client receives a truncated, unreadable archive.
        zos.close();
    }
}
