/*
 * Caches read-only views of applications in a RuntimeCache, keyed by application id plus version
 * so that each stored version gets its own entry. The cache calls getKey to derive an
 * ApplicationKey from a view and createRT to wrap each Application in an
 * ImmutableReadableApplication.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ImmutableReadableApplication;
import com.torrotix.ds.subsys.deploy.config.ReadableApplication;

import java.util.UUID;

public class ApplicationCache extends RuntimeCache<ApplicationCache.ApplicationKey, ReadableApplication, Application>{

    /**
     * Cache key pairing an application id with its version, so two versions of one application
     * never compare equal.
     */
    public static final class ApplicationKey {
        
        private UUID id;
        private long version;
        
        public ApplicationKey(ReadableApplication app) {
            this.id = app.getId();
            // A null version is stored as 0, so an application without a version and one at
            // version 0 with the same id give equal keys.
            Long version = app.getVersion();
            if (version == null) {
                version = 0L;
            }
            this.version = version;
        }
        
        @Override
        public boolean equals(Object other) {
            if (other instanceof ApplicationKey) {
                ApplicationKey key = (ApplicationKey) other;
                // Both id and version must match; a key compared with any other type, or with
                // null, is unequal.
                return this.id.equals(key.id) && this.version == key.version;
            }
            return false;
        }
        
        @Override
        public int hashCode() {
            int result = 13;
            result = 31 * result + id.hashCode();
            result = 31 * (int) (version ^ (version >>> 32));
            return result;
        }
        
    }
    
	public ApplicationCache(int capacity) {
		super(capacity);
	}

	@Override
	protected ReadableApplication createRT(Application object) {
		return new ImmutableReadableApplication(object);
	}

	@Override
	protected ApplicationKey getKey(ReadableApplication object) {
		return new ApplicationKey(object);
	}

}
