/*
 * Flags as deleted every persistent object stored beneath an environment's path. It is written as
 * a Runnable, so it can be handed to whatever runs it. It opens its own transaction and runs the
 * query and flagging as the system user, then restores the previous user. The transaction is
 * committed only if that work finishes without an exception, and the transaction manager's end
 * call always runs.
 */
package com.torrotix.ds.subsys.deploy.config.environment;

import com.torrotix.air.vc.Persistent;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.List;

import org.apache.log4j.Logger;

public class EnvironmentObjectDeleter implements Runnable {
    
    private static final Logger log = Logger.getLogger(EnvironmentObjectDeleter.class);
    
    /**
     * Computed once at construction, so later changes to the environment's path are not seen by
     * run.
     */
    final String path;
    
    public EnvironmentObjectDeleter(Environment environment) {
        // The trailing "%" is a wildcard for the like-path query, so it selects objects under
        // "<environment path>/" rather than the environment's own path.
        this.path = environment.getPath() + "/%";
    }
    
    @Override
    public void run() {
        TxManager txman = UDTxManagerLookup.get();
        
        txman.begin();
        
        try {
            SecurityUser existingUser = UserLookup.getUser();
            try {
                // The system user is set so that loading and flagging objects runs under that
                // identity instead of the calling user.
                UserLookup.setUser(UserLookup.getSystemUser());
                long start = System.currentTimeMillis();
                
                if (log.isDebugEnabled()) {
                    log.debug("Deleting objects with path like: " + path);
                }
                
                List<Persistent> persistents = VCUtil.getInstance().getSession().restoreAllLikePath(Persistent.class, path, false);
                
                for (Persistent persistent : persistents) {
                    // Objects are only flagged here; the changes are committed with the
                    // transaction below.
                    persistent.getPersistenceData().setDeleted(true);
                }
                
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Deleting %d persistent(s) took %d milliseconds", persistents.size(), System.currentTimeMillis() - start));
                }
            }
            finally {
                // Runs even if the query or flagging throws, so the caller's user is always put
                // back.
                UserLookup.setUser(existingUser);
            }
            
            // Reached only when no exception occurred, so a failure skips the commit but still
            // reaches end.
            txman.commit();
        }
        finally {
            txman.end();
        }
    }
    
}
