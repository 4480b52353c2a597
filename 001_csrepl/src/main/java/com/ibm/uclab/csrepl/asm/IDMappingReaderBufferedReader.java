/*
 * Parses a text stream of artifact-set-to-blob mappings into the IDMappingReader iteration: each
 * next() call reads lines up to the next non-blank one and exposes its two UUIDs through the
 * getters until the following call.
 */
package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.ptrstore.IDMappingReader;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.UUID;

/**
 * Reads mappings written one per line as "artifactSetId blobId" (space or tab between them);
 * blank lines are skipped. A null reader has no mappings.
 */
public class IDMappingReaderBufferedReader implements IDMappingReader {

    private final BufferedReader reader;
    private UUID artifactSetId;
    private UUID blobId;

    public IDMappingReaderBufferedReader(BufferedReader reader) {
        this.reader = reader;
    }

    @Override
    public boolean next() throws IOException {
        // Cleared first, so the getters return null once next() has returned false.
        artifactSetId = null;
        blobId = null;
        if (reader == null) {
            return false;
        }
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            // After trimming, any run of whitespace separates the fields; a line with three
            // fields, such as "a b c", fails.
            String[] parts = line.split("\\s+");
            if (parts.length != 2) {
                throw new IOException("Invalid mapping: " + line);
            }
            try {
                artifactSetId = UUID.fromString(parts[0]);
                blobId = UUID.fromString(parts[1]);
            }
            catch (IllegalArgumentException e) {
                // A malformed UUID is reported as an IOException, the same way as a wrong field
                // count.
                throw new IOException("Invalid mapping: " + line, e);
            }
            return true;
        }
        return false;
    }

    @Override
    public UUID getArtifactSetId() {
        return artifactSetId;
    }

    @Override
    public UUID getBlobId() {
        return blobId;
    }

    @Override
    public void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
    }
}
