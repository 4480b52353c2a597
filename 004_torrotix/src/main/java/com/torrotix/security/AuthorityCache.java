package com.torrotix.security;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Acts as a cache that stores previously checked resources
 * in the database a user may have permission to perform. 
 * This allows the system to check if resource permissions 
 * are cached or must be retrieved from the database.
 *
 */
public class AuthorityCache {
    private static final Logger log = Logger.getLogger(AuthorityCache.class);
    
    private final HashMap<String, ActionCache> persistentPermissionCache 
                = new HashMap<String, ActionCache>();
    private final ActionCache functionalActionCache 
                = new ActionCache();

    protected synchronized void emptyCache() {
        persistentPermissionCache.clear();
        functionalActionCache.clear();
    }
    
    protected ActionCache getCachedPersistentActionMap(String resourceId) {
        return persistentPermissionCache.get(resourceId);
    }
    
    protected void cacheSecurityCheck(ActionCache actionCache, String resourceId, Action action, Boolean hasAction) {
        if (actionCache == null) {
            actionCache = new ActionCache();
            setCachedPersistentActionMap(resourceId, actionCache);
        }
        
        if (log.isDebugEnabled()) {
            log.debug("Caching action of '" 
                    + action.getName() 
                    + "' to '"
                    + resourceId
                    + "' of "
                    + hasAction);
        }
        
        actionCache.put(action, hasAction);
    }
    
    protected void setCachedPersistentActionMap(String resourceId, ActionCache actionMap) {
        persistentPermissionCache.put(resourceId, actionMap);
    }
    
    protected ActionCache getFunctionalActionCache() {
        return functionalActionCache;
    }
}
