package com.ibm.uclab.csrepl.codestation;

/**
 * Content added to an assembler, to be associated with metadata.
 */
public interface DataHandle {
}
