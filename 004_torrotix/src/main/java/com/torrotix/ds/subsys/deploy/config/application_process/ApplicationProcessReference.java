/*
 * Value object pairing an application process id with a version number. Equality and hashing use
 * the runtime class and both fields, so instances can serve as map or set keys. Neither field is
 * null-checked, and hashCode and equals dereference both.
 */
package com.torrotix.ds.subsys.deploy.config.application_process;

import java.util.UUID;

public class ApplicationProcessReference {

    private final UUID applicationProcessId;
    private final Integer version;

    public ApplicationProcessReference(UUID applicationProcessId, Integer version) {
        this.applicationProcessId = applicationProcessId;
        this.version = version;
    }

    public UUID getApplicationProcessId() {
        return applicationProcessId;
    }

    public Integer getVersion() {
        return version;
    }
    
    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + this.getClass().hashCode();
        hash = hash * 31 + this.applicationProcessId.hashCode();
        hash = hash * 31 + this.version.hashCode();
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The exact class comparison keeps equals symmetric with hashCode, which also mixes in the
        // class.
        if (obj == null || obj.getClass() != this.getClass()) {
            return false;
        }
        ApplicationProcessReference other = (ApplicationProcessReference) obj;
        return this.applicationProcessId.equals(other.applicationProcessId)
                && this.version.equals(other.version);
    }
}
