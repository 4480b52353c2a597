/*
 * Declares the lookup and creation operations a script factory offers for one script type, and the
 * storage base path subclasses supply.
 */
package com.torrotix.ds.subsys.script;

import com.torrotix.ds.persistence.versioned.VCFactory;

import java.util.List;
import java.util.UUID;

public abstract class AbstractScriptFactory<S extends Script>
extends VCFactory {
    
    public abstract List<S> getAllScripts();
    
    public abstract S getScript(UUID id);
    
    public abstract S createScript(String name, String description, String body);
    
    protected abstract String getVCBasePath();
}
