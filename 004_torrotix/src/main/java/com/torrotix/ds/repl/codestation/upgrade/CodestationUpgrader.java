/*
 * Moves versions from VFS storage into codestation, either as a background pass over every
 * unupgraded version or on demand for one id. A lazily created singleton owns a daemon thread that
 * runs Upgrader.upgradeAll. Each throttled step of that pass locks some upgradable version, queues
 * the lock release as finally-work of the transaction, upgrades the version, marks it and commits.
 * upgradeNow first checks whether the version still needs an upgrade, meaning a negative size on
 * disk; if another holder has the lock, it waits on the manager instead. After the background
 * pass, the VFS directories are deleted unless keepvfs is set.
 */
package com.torrotix.ds.repl.codestation.upgrade;

import com.torrotix.commons.util.IO;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.persistence.hibernate.TxManager;

import java.io.File;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.log4j.Logger;

public class CodestationUpgrader {
    
    public static final long THROTTLE_TIME;
    
    private static final boolean KEEP_VFS;
    private static Logger log = Logger.getLogger(CodestationUpgrader.class);
    private static CodestationUpgrader instance;
    
    private final Thread thread;
    private final Upgrader upgrader;
    private final DeployConfigFactory deployConfigFactory;
    
    static {
        // Milliseconds slept before every loop step, the first included; defaults to 250.
        THROTTLE_TIME = Long.getLong(
            "com.torrotix.ds.repl.codestation.codestationupgrader.throttletime", 250L);
        // True only when the property is set to "true", ignoring case.
        KEEP_VFS = Boolean.getBoolean("com.torrotix.ds.repl.codestation.codestationupgrader.keepvfs");
    }

    public static CodestationUpgrader getInstance() {
        // The first call builds the Upgrader, which already starts the manager's checker thread;
        // the upgrade thread itself starts only in start().
        if (instance == null) {
            instance = new CodestationUpgrader();
        }
        return instance;
    }
    
    private CodestationUpgrader() {
        log.debug("initializing Codestation Upgrader...");
        deployConfigFactory = FactoryLookup.getDeployConfigFactory();
        upgrader = new Upgrader();
        this.thread = new Thread(upgrader, "codestation.upgrader");
        this.thread.setDaemon(true);
    }

    public synchronized void start() {
        // The thread can be started once; after it has finished, isRunning is false, and
        // Thread.start would throw IllegalThreadStateException.
        if (isRunning()) {
            throw new IllegalStateException("Upgrader already running.");
        }
        log.debug("Starting Upgrades from VFS to Codestation...");
        this.thread.start();
    }
    
    public void upgrade(UUID versionId) throws IOException, InterruptedException, ExecutionException {
       log.info("Got request to immediately upgrade version: " + versionId);
       upgrader.upgradeNow(versionId);
    }
    
    public boolean isRunning() {
        return this.thread.isAlive();
    }
    
    private class Upgrader implements Runnable {
        
        private CodestationUpgradeManager manager = new CodestationUpgradeManager();
        
        private Upgrader() {
           manager.start();
        }
        
        void upgradeAll() throws InterruptedException {
            // now find all the versions with size < 0 and move them into codestation.
            TxManager txman = UDTxManagerLookup.get(); 
            while (true) {
                Thread.sleep(THROTTLE_TIME);
                // find work to do, upgrade it
                txman.forceBegin();
                try {
                    UpgradeRequest u = acquireUpgradableVersion();
                    // The else belongs to the inner if. When no version can be locked, the loop
                    // ends only if none are left unupgraded; otherwise it retries. Both paths
                    // still run forceEnd.
                    if (u == null)
                        if (!haveUnupgradedVersions())
                            break;
                        else
                            continue;
                    
                    // Register work to release lock
                    txman.queueFinallyWork(manager.getReleaseLockRunnable(u.getVersionId()));
                    
                    u.upgrade();
                    
                    // Mark the lock as completed.
                    markUpgraded(u.getVersionId());
                    
                    txman.commit();
                } 
                catch (IOException e) {
                    // An IOException skips the commit, and the loop moves on to the next version.
                    log.error("Error in codestation upgrader!", e);
                } 
                finally {
                    txman.forceEnd();
                }
            } 
            // Reached only by the break; an interrupt during sleep leaves upgradeAll before the
            // VFS directories are removed.
            if (!KEEP_VFS)
               cleanupVFS();
        }
        
        private boolean haveUnupgradedVersions() {
           return manager.hasUnupgradedVersions();
        }
        
        private void cleanupVFS() {
            File vfsStore = ServerConstants.VFS_REPOSITORY_FILE;
            File[] dirs = { 
                    new File(vfsStore, "files"), 
                    new File(vfsStore, "references"),
                    new File(vfsStore, "repositories") };
            
            if (log.isDebugEnabled())
                log.debug("Cleaning up remaining VFS directories:");
            
            // The try wraps the whole loop, so the first failed delete leaves the remaining
            // directories in place.
            try {
                for (File dir : dirs) {
                    if (log.isDebugEnabled())
                        log.debug("Removing " + dir.getAbsolutePath());
                    
                    IO.delete(dir);
                }
            } 
            catch (IOException e) {
                log.error("Unable to remove VFS directories", e);  
            }
        }
        
        void upgradeNow(UUID id) throws IOException, InterruptedException, ExecutionException {
            TxManager txman = UDTxManagerLookup.get(); 
            txman.begin();
            try {
               Version version = deployConfigFactory.getVersionForId(id);
               // Returns at once for an unknown id, or for a version whose size is already
               // non-negative, meaning it needs no upgrade.
               if (version == null) {
                  return;
               }
               if (version.getSizeOnDisk() >= 0) {
                  return;
               }
            }
            finally {
               txman.end();
            }
            
            // The lock is taken between the two transactions; null means another holder has it.
            UpgradeRequest req = lockAndGetUpgradeRequest(id);
            boolean waitForUpgrade = false;
            
            txman.begin();
            try {
               if (req != null) {
                  try {
                     Runnable r = manager.getReleaseLockRunnable(req.getVersionId());
                     txman.queueFinallyWork(r);
                     req.upgrade();
                     markUpgraded(req.getVersionId());
                  }
                  catch (IOException e_) {
                     log.error("Failed to upgrade version with ID "+ id + ": " + e_.getMessage(), e_);
                     // Rethrown after logging, so the commit is skipped; end() still runs the
                     // queued lock release.
                     throw e_;
                  }
               }
               else {
                  // The lock was refused; if the version is still unupgraded, someone else is
                  // upgrading it, so wait, but only after this transaction has ended.
                  Version version = deployConfigFactory.getVersionForId(id);
                  if (version != null) {
                     if (version.getSizeOnDisk() < 0) {
                        waitForUpgrade = true;
                     }
                  }
               }
               
               txman.commit();
            }
            finally {
               txman.end();
            }
            if (waitForUpgrade) {
               // another upgrader holds the lock; wait for it to finish
               log.info("Waiting for other thread/process to finish upgrading version " + id + ".");
               manager.waitForVersionToUpgrade(id);
               log.info("Done waiting for other thread/process to finish upgrading version " + id + ".");
            }
        }
        
        private UpgradeRequest lockAndGetUpgradeRequest(UUID id) throws ExecutionException, InterruptedException {
           if (manager.acquireLock(id)) {
              return new UpgradeRequest(id);
           }
           return null;
        }
        
        private void markUpgraded(UUID id) {
           manager.markUpgraded(id);
        }

        private UpgradeRequest acquireUpgradableVersion() throws InterruptedException {
            UUID id = null;
            try {
                id = manager.acquireUpgradableVersion();
            }
            catch (ExecutionException e) {
                // A failed lock attempt is logged and treated like no work found, making
                // upgradeAll check whether versions remain.
                log.error("Error acquiring lock for upgrade of some version!", e);
            }
            if (id != null) {
                return new UpgradeRequest(id);
            }
            return null;
        }
        
        @Override
        public void run() {
            log.info("Upgrader Running.");
            // An interrupt, such as during the throttle sleep, ends the pass early; "Finished" is
            // logged either way.
            try {
                this.upgradeAll();
            }
            catch (InterruptedException ie_) {
               log.info("Upgrader Thread interrupted!");
            }

            log.info("Finished upgrading versions.");
        }
        
    }

    
}
