package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.Session;

/**
 * Provides access to common functions necessary in dealing with the VC data.
 */
public class VCUtil {
    
    /* replaceable through setInstance */
    private volatile static VCUtil instance;
    
    private Repository repository;
    
    static {
        // The static initializer installs a default instance, so getInstance returns non-null
        // unless setInstance is later passed null.
        setInstance(new VCUtil());
    }

    public static VCUtil getInstance() {
        return instance;
    }

    /**
     * Writes are synchronized, but getInstance reads the volatile field without a lock, so a
     * replacement becomes visible to readers at once.
     */
    public static synchronized void setInstance(VCUtil instance) {
        VCUtil.instance = instance;
    }

    private VCUtil() {
    }


    public void setRepository(Repository repository) {
        this.repository = repository;
    }

    /**
     * Gets the repository's current session, creating one if none exists.
     * @return the session.
     */
    public Session getSession() {
        // setRepository must have been called first; with no repository set, every method here
        // throws NullPointerException.
        Session result = repository.getSession();
        if (result == null) {
            result = repository.createSession();
        }
        
        return result;
    }
    
    /**
     * see {@link Repository#getSession()}
     */
    public Session getExistingSession() {
        return repository.getSession();
    }

    /**
     * Gets the current commit number.
     * @return the current commit number.
     */
    public long getCurrentCommit() {
        return repository.getCurrentCommit();
    }
    
    /**
     * Get the VC repository instance. 
     * 
     * @return An instance of VC Repository
     */
    public Repository getRepository() {
        return repository;
    }
}
