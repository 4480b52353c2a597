package com.torrotix.security;

import java.util.HashMap;

/**
 * Cached actions for a single resource type 
 * (already restricted to a specific resource id).
 * 
 */
class ActionCache extends HashMap<Action, Boolean> {

    /**
     * Required because HashMap is Serializable; keep it unchanged unless the serialized form
     * changes.
     */
    private static final long serialVersionUID = 1L;
}
