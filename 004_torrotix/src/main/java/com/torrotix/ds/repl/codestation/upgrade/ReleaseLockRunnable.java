/*
 * Wraps releaseLock for one version id as a Runnable, so the release can be handed to a thread or
 * executor.
 */
package com.torrotix.ds.repl.codestation.upgrade;

import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

class ReleaseLockRunnable implements Runnable {

    private static final Logger log = Logger.getLogger(
            ReleaseLockRunnable.class);
    
    private final CodestationUpgraderLockAcquisitionRunnable runner;
    private final UUID id;


    ReleaseLockRunnable(CodestationUpgraderLockAcquisitionRunnable runner,
            UUID id) {
        this.runner = runner;
        this.id = id;
    }

    @Override
    public void run() {
        if (log.isDebugEnabled()) {
            log.debug("Running Releasing Lock Runnable for ID " + this.id);
        }
        try {
            // releaseLock keeps waiting through interrupts, so this may block until the release
            // transaction finishes; an ExecutionException is logged and swallowed.
            this.runner.releaseLock(this.id);
        }
        catch (ExecutionException e) {
            log.error("Error Releasing Lock", e);
        }
    }
}
