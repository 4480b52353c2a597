package com.ibm.uclab.csrepl.codestation;

import java.io.Closeable;
import java.io.IOException;

/**
 * Reads the paths of an artifact set one after the other.
 */
public interface ArtifactSetReader extends Closeable {

    /**
     * The next path with its content, or null at the end. The previous stream is closed.
     */
    CodestationInputStream next() throws IOException;
}
