package com.ibm.uclab.csrepl.codestation;

/**
 * Metadata added to an assembler.
 */
public interface MetadataHandle {
}
