package com.ibm.uclab.csrepl.asm.security;

/**
 * Who may list the mappings of the artifact set manager.
 */
public interface AsmSecurity {

    boolean canGetMappings();

    void assertCanGetMappings();

    void start();

    void stop();
}
