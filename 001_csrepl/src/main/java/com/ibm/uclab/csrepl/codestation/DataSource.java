package com.ibm.uclab.csrepl.codestation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Content for an assembler.
 */
public interface DataSource {

    InputStream openStream() throws IOException;
}
