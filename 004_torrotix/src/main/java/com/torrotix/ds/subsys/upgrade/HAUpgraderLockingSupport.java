/*
 * Adapts the upgrader locking contract to the HA lock manager, using one lock id fixed at
 * construction. Each call fetches the manager through UDHALockManagerLookup, and tryAcquire
 * delegates to tryLockIfNotOwner.
 */
package com.torrotix.ds.subsys.upgrade;

import com.torrotix.air.upgrade.UpgraderLockingSupport;
import com.torrotix.ds.repl.halock.UDHALockManagerLookup;

import java.util.UUID;

public class HAUpgraderLockingSupport 
    implements UpgraderLockingSupport {

    private UUID UPGRADE_LOCK_ID;
    
    public HAUpgraderLockingSupport(UUID lockId) {
        UPGRADE_LOCK_ID = lockId;
    }
    
    @Override
    public boolean createLock() {
        return UDHALockManagerLookup.get().createLock(UPGRADE_LOCK_ID);
    }

    @Override
    public boolean tryAcquire() {
        return UDHALockManagerLookup.get().tryLockIfNotOwner(UPGRADE_LOCK_ID);
    }

    @Override
    public void unlock() {
        UDHALockManagerLookup.get().unlock(UPGRADE_LOCK_ID);
    }
}
