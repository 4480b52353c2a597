/*
 * Groups version-upgrade coordination for the codestation upgrader. Locking a version, marking it
 * upgraded and releasing it all go through one shared CodestationUpgraderLockAcquisitionRunnable.
 * A daemon thread named CodestationUpgradeChecker runs an UpgradeCheckRunnable, which hands out
 * the latches callers wait on while another holder upgrades a version; start() must be called to
 * launch that thread.
 */
package com.torrotix.ds.repl.codestation.upgrade;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.DeployConfigFactory;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

class CodestationUpgradeManager {
   private final Thread upgradeCheckerThread;
   private final CodestationUpgraderLockAcquisitionRunnable lockRunner;
   private final UpgradeCheckRunnable upgradeCheckRunnable;
   private final DeployConfigFactory deployConfigFactory = FactoryLookup.getDeployConfigFactory();
   
   CodestationUpgradeManager() {
      lockRunner = new CodestationUpgraderLockAcquisitionRunnable();
      upgradeCheckRunnable = new UpgradeCheckRunnable();
      upgradeCheckerThread = new Thread(upgradeCheckRunnable);
      upgradeCheckerThread.setDaemon(true);
      upgradeCheckerThread.setName("CodestationUpgradeChecker");
   }
   
   void start() {
      upgradeCheckerThread.start();
   }
   
   Runnable getReleaseLockRunnable(UUID id) {
      // The returned task releases the version's lock when run; the upgrader queues it as
      // transaction finally-work.
      return new ReleaseLockRunnable(lockRunner, id);
   }
   
   boolean hasUnupgradedVersions() {
      long size = deployConfigFactory.getNumberOfUnupgradedVersions();
      boolean result = size > 0;
      if (!result) {
         // Once the count reaches zero, the checker thread is interrupted, because no version
         // remains to wait for.
         upgradeCheckerThread.interrupt();
      }
      return size > 0; 
   }
   
   boolean acquireLock(UUID id) throws ExecutionException, InterruptedException {
      return lockRunner.acquireLock(id);
   }
   
   void markUpgraded(UUID id) {
      lockRunner.markUpgraded(id);
   }
   
   UUID acquireUpgradableVersion() throws ExecutionException, InterruptedException {
      return lockRunner.acquireUpgradableVersion();
   }
   
   void waitForVersionToUpgrade(UUID id) throws InterruptedException {
      // Blocks until the checker's latch for this id is counted down; the caller holds no
      // transaction while it waits.
      CountDownLatch latch = upgradeCheckRunnable.getWaitForUpgradeCountDownLatch(id);
      latch.await();
   }
}
