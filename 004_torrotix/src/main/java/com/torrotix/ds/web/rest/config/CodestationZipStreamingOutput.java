/*
 * Streams a version's stored content to the HTTP response as a zip archive. CodestationService
 * writes entries into a deflate-compressed archive stream at best compression, layered over a 64
 * KB buffered stream around the response. If the content is not found, the client still receives a
 * valid, empty archive instead of an error.
 */
package com.torrotix.ds.web.rest.config;

import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.util.file.FileFactory;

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

class CodestationZipStreamingOutput implements StreamingOutput {
    private static final Logger log = Logger.getLogger(CodestationZipStreamingOutput.class);

    private final CodestationService cs;
    private final UUID versionId;
    /**
     * Filename encoding passed to setEncoding; the two-argument constructor leaves it null.
     */
    private final String encoding;

    CodestationZipStreamingOutput(final CodestationService cs, final UUID versionId) {
        this.cs = cs;
        this.versionId = versionId;
        encoding = null;
    }

    CodestationZipStreamingOutput(final CodestationService cs, final UUID versionId, final String encoding) {
        this.cs = cs;
        this.versionId = versionId;
        this.encoding = encoding;
    }

    @Override
    public void write(final OutputStream out) throws IOException, WebApplicationException {
        final BufferedOutputStream bout = getFileFactory().createBufferedOutputStream(out, 64 * 1024);
        final ZipArchiveOutputStream zos = getFileFactory().createZipArchiveOutputStream(bout);
        zos.setMethod(ZipArchiveOutputStream.DEFLATED);
        zos.setLevel(Deflater.BEST_COMPRESSION);
        zos.setEncoding(encoding);
        try {
            cs.addToZip(versionId, zos, null);
        }
        catch (final FileNotFoundException e) {
            log.warn("No content found for version " + versionId + "; sending empty zip. " + "Enable debug logging to see more detail.");
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage(), e);
            }
        }
        finally {
            zos.close();
        }
    }

    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }
}
