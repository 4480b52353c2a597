package com.torrotix.ds.subsys.synchronization;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import org.apache.log4j.Logger;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;

/**
 * Database-backed named locks and values, shared through ds_sync rows. Each method runs in its own
 * transaction and reports failure by its return value instead of throwing, except acquireRowLock.
 */
public class ProcessSyncFactory {
    private static ProcessSyncFactory instance = new ProcessSyncFactory();
    
    private static final Logger log = Logger.getLogger(ProcessSyncFactory.class);
    
    public static ProcessSyncFactory getInstance() {
        return instance;
    }
    
    private ProcessSyncFactory() {
        // nothing to do
    }
    
    public Session getSession() {
        return UDTxManagerLookup.get().getSession();
    }
    
    /**
     * @param name The name of the ProcessSync record to create
     * @param value The optional value to associate with this ProcessSync record
     * @return The new ProcessSync record, also when saving it failed
     */
    public ProcessSync createSynchronize(String name, String value) {
        ProcessSync result = null;
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            result = new ProcessSync(name, false, value);
            // A duplicate name violates the primary key. When another caller created the row first
            // this is an expected outcome, so it is only logged at debug.
            getSession().save(result);

            txman.commit();
        }
        catch (ConstraintViolationException e) {
            log.debug("createSynchronized resulted in the following exception: ", e);
        }
        catch (Exception e) {
            log.error("createSynchronized resulted in the following exception: ", e);
        }
        finally {
            txman.end();
        }
        
        return result;
    }

       
    /**
     * @param name The name of the ProcessSync record to acquire the lock from and hold until released
     * @return True if the lock is successfully acquired, false otherwise
     */
    public boolean acquireLock(String name) {

        log.debug("acquireLock: " + name);
        boolean result = false;
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // UPGRADE takes a database row lock (SELECT ... FOR UPDATE) held until commit, so
            // concurrent callers for the same name check and set the flag one at a time.
            ProcessSync sync = (ProcessSync) getSession().get(ProcessSync.class, name, 
                    LockOptions.UPGRADE);
            
            if (sync == null) {
                // create if didn't exist, lookup again, since it is already
                // in the session and will be locked
                createSynchronize(name, null);
                sync = (ProcessSync) getSession().get(ProcessSync.class, name, 
                        LockOptions.UPGRADE);
            }
    
            // Lock the row for update and only update it if it is not locked
            if (sync.getLocked() == false) {
                // The flag is what outlives this transaction; the row lock alone ends at commit.
                sync.setLocked(true);
                getSession().update(sync);
                
                result = true;
            }
            else {
                result = false;
            }
            txman.commit();
        }
        catch (Exception e) {
            log.debug("acquireLock resulted in the following exception: ", e);

            // Any failure counts as not acquired.
            result = false;
        }
        finally {
            txman.end();
        }
        
        log.debug("acquireLock: " + result);
        return result;
    }
    
    /**
     * @param name The name of the ProcessSync record to release the lock of
     * @return True if the lock is successfully released, false otherwise
     */
    public boolean releaseLock(String name) {
        log.debug("releaseLock: " + name);
        boolean result = false;
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            ProcessSync sync = (ProcessSync) getSession().get(ProcessSync.class, name);
            
            // With no row, sync is null, and the catch returns false.
            if (sync.getLocked()) {
                sync.setLocked(false);
                getSession().update(sync);

                result = true;
            }
            else {
                result = false;
            }
            txman.commit();
        }
        catch (Exception e) {
            log.debug("releaseLock resulted in the following exception: ", e);
            result = false;
        }
        finally {
            txman.end();
        }
        
        log.debug("releaseLock: " + result);
        return result;
    }
    
    /**
     * @param name The name of the ProcessSync record to delete
     * @return True if the transaction completed, false otherwise
     */
    public boolean deleteSynchronize(String name) {
        log.debug("deleteSynchronize: " + name);
        boolean result = false;
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            ProcessSync sync = (ProcessSync) getSession().get(ProcessSync.class, name);
            
            if (sync != null) {
                getSession().delete(sync);
            }
            else {
                log.debug("deleteSynchronize: " + name + " does not exist");
            }
            
            txman.commit();
            // True even when the row did not exist; only a failed transaction yields false.
            result = true;
        }
        catch (Exception e) {
            log.debug("deleteSynchronize resulted in the following exception: ", e);
            result = false;
        }
        finally {
            txman.end();
        }
        
        log.debug("deleteSynchronize: " + result);
        return result;
    }
    
    /**
     * @param name The name of the ProcessSync to acquire value 
     * @return The ProcessSync value
     */
    public String getLockValue(String name) {
        String result = null;
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            ProcessSync sync = (ProcessSync) getSession().get(ProcessSync.class, name);
            
            // No row for the name ends in the catch, so null is returned.
            result = sync.getValue();
            txman.commit();
        }
        catch (Exception e) {
            log.debug("getLockValue resulted in the following exception: ", e);
        }
        finally {
            txman.end();
        }
        
        log.debug("getLockValue: " + result);
        return result;
    }
    
    /**
     * @param name The name of the ProcessSync to acquire value 
     * @param value The String value to place in the ProcessSync value
     * @return True if successfully set the value, False otherwise
     */
    public boolean setLockValue(String name, String value) {
        boolean result = true;
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            ProcessSync sync = (ProcessSync) getSession().get(ProcessSync.class, name);
            // No explicit update is needed: the entity is managed by the session, so the change is
            // flushed on commit.
            sync.setValue(value);
            txman.commit();
        }
        catch (Exception e) {
            log.debug("getLockValue resulted in the following exception: ", e);
            // A missing row also ends here with false.
            result = false;
        }
        finally {
            txman.end();
        }
        
        log.debug("setLockValue: " + result);
        return result;
    }
    
    /**
     * @param lockName The name of the ProcessSync record to lock until the transaction is committed
     */
    public void acquireRowLock(String lockName) {
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // Waits until any other transaction holding this row lock finishes, then releases it
            // at once on commit. A missing row locks nothing. Exceptions propagate to the caller.
            getSession().get(ProcessSync.class, lockName, 
                    LockOptions.UPGRADE);
            
            txman.commit();
        }
        finally {
            txman.end();
        }
    }   
}
