/*
 * Runs an endless loop on its own thread: it sleeps interval milliseconds, then calls
 * synchronizeWithRemote on the manager. So the first sync comes only after one full interval. The
 * loop ends only on an interrupt or a LifecycleStoppedException. A refused connection is logged as
 * a warning and any other Throwable as an error, and both just skip that cycle.
 */
package com.ibm.uclab.csrepl.asm;

import com.ibm.uclab.csrepl.lifecycle.LifecycleStoppedException;

import org.apache.http.conn.HttpHostConnectException;
import org.apache.log4j.Logger;

class BackgroundSynchronizer implements Runnable {
    private static final Logger log = Logger.getLogger(BackgroundSynchronizer.class);
    
    
    private final ArtifactSetManagerImpl asm;
    private final long interval;

    
    BackgroundSynchronizer(ArtifactSetManagerImpl asm, long interval) {
        this.asm = asm;
        this.interval = interval;
    }


    @Override
    public void run() {
        Thread t = Thread.currentThread();
        // Appends a suffix to the existing thread name, so log lines from this loop can be told
        // apart.
        t.setName(t.getName()+": synchronizer");

        while (true) {
            try {
                //
                // Sleep before synchronizing.
                //
                Thread.sleep(interval);

                //
                // Try to synchronize.
                //
                asm.synchronizeWithRemote();
            }
            catch (InterruptedException e) {
                //
                // Interrupted: quit.
                //
                if (log.isDebugEnabled()) {
                    // Breaking out returns from run, which ends the thread.
                    log.debug("Terminated by interrupt", e);
                }
                break;
            }
            catch (HttpHostConnectException e) {
                //
                // Connection refused: warn and skip this cycle.
                //
                log.warn("Remote ASM server refused connection; skipping synchronization cycle.");
                if (log.isDebugEnabled()) {
                    log.debug("STACKTRACE", e);
                }
            }
            catch (LifecycleStoppedException e) {
                //
                // Stopped: quit.
                //
                if (log.isDebugEnabled()) {
                    // Thrown once the manager's lifecycle has stopped, so no further cycles are
                    // tried.
                    log.debug("Stopped", e);
                }
                break;
            }
            catch (Throwable e) {
                //
                // Any other error while synchronizing: log and move on.
                //
                log.error("Error while synchronizing. Ensure the auth token for the server has not expired and is valid.", e);
            }
        }
    }
}
