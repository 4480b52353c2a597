/*
 * Holds a per-thread flag marking the current thread's database changes for rollback. One shared
 * instance enables, reads and clears it, and the flag reads false until enabled.
 */
package com.torrotix.ds.web.util;

public class ErrorResponseHelper {
    
    private static ThreadLocal<Boolean> rollbackDB = new ThreadLocal<Boolean>();
    
    private static ErrorResponseHelper instance = new ErrorResponseHelper();
    
    public static ErrorResponseHelper getInstance() {
        return instance;
    }
    
    private ErrorResponseHelper() {
        
    }
    
    public boolean isRollbackDB() {
        return Boolean.TRUE.equals(rollbackDB.get());
    }
    
    public void resetRollbackDB() {
        rollbackDB.remove();
    }
    
    public void enableRollbackDB() {
        rollbackDB.set(true);
    }
}
