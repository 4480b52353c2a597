/*
 * Marks every prop sheet in a group that is not already a locked version by re-applying its
 * definition with the flag set to true, all in one transaction run as the system user. run retries
 * this work up to MAX_PS_LOCK_ATTEMPTS times, and only a ConcurrentModificationException triggers
 * a retry. If every attempt fails, run logs an error and rethrows the last such exception. Any
 * other exception leaves run at once.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.SecurityUser;

import java.util.ConcurrentModificationException;
import java.util.Set;

import org.apache.log4j.Logger;

class VersionPropSheetLockRunnable implements Runnable {
    private final static Logger log = Logger
            .getLogger(Version.class);
    
    /**
     * Upper bound on attempts in run; with 5, a group gets at most 5 tries.
     */
    private static int MAX_PS_LOCK_ATTEMPTS = 5;
    
    PropSheetGroup group;
    
    VersionPropSheetLockRunnable(PropSheetGroup group) {
        this.group = group;
    }

    public void run() {
        boolean isLocked = false;
        int numAttempts = 0;
        ConcurrentModificationException lastConcurrentModificationException = null;
        // The loop stops after the first attempt that returns true, or after the fifth failure.
        while (!isLocked && numAttempts < MAX_PS_LOCK_ATTEMPTS) {
            numAttempts++;
            try {
                isLocked = attemptVersionPropSheetLock();
            }
            catch (ConcurrentModificationException e) {
                lastConcurrentModificationException = e;
                if (log.isDebugEnabled()) {
                    log.debug(
                        "Failed to lock propsheets attempt " + numAttempts 
                        + " out of " + MAX_PS_LOCK_ATTEMPTS);
                }
            }
        }
        // An attempt either returns true or throws, so reaching here means every attempt threw and
        // a saved exception is always present to rethrow.
        if (!isLocked) {
            log.error(
                "Unable to lock propsheets after " + MAX_PS_LOCK_ATTEMPTS 
                + " attempts");
            if (lastConcurrentModificationException != null) {
                throw lastConcurrentModificationException;
            }
        }
    }

    protected boolean attemptVersionPropSheetLock() 
            throws ConcurrentModificationException {
        boolean isLocked = false;
        TxManager txman = UDTxManagerLookup.get();
        // The caller's user is captured before switching to the system user so it can be restored
        // afterwards.
        SecurityUser user = UserLookup.getUser();
        // forceEnd in the outer finally closes this transaction whether or not commit was reached.
        txman.forceBegin();
        try {
            UserLookup.setUser(
                    UserLookup.getSystemUser());
            try {
                Set<PropSheet> psSet = group.getPropSheetSet();
                for (PropSheet verPS : psSet) {
                    // Sheets that are already locked versions are skipped untouched.
                    if (verPS.isLockedVersion()) {
                        // nothing to do here.
                        continue;
                    }
                    PropSheetDef verPSD = verPS.getPropSheetDef();
                    // Sheets with no definition are left unchanged.
                    if (verPSD != null) {
                        verPS.setPropSheetDef(verPSD, true);
                    }
                }
            }
            finally {
                // The caller's user is restored even if the loop throws, and before commit runs.
                UserLookup.setUser(user);
            }
            txman.commit();
            // This is reached only after commit returns, so the method never returns false;
            // failures surface as exceptions.
            isLocked = true;
        }
        finally {
            txman.forceEnd();
        }
        return isLocked;
    }
}
