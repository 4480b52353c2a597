package com.ibm.uclab.csrepl.codestation;

/**
 * Metadata for an assembler.
 */
public interface MetadataSource {

    FileMetadata getMetadata();
}
