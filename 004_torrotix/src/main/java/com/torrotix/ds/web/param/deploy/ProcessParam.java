/*
 * Resolves a request parameter to a SecuredPersistentProcess, by id when the text converts to a
 * UUID and by name otherwise. It uses a ProcessFactory fetched from FactoryLookup on each use, and
 * a null result goes to throwNotFoundException.
 */
package com.torrotix.ds.web.param.deploy;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;

import java.util.UUID;

import javax.ws.rs.WebApplicationException;

public class ProcessParam extends AbstractParam<SecuredPersistentProcess> {
     
    public ProcessParam(SecuredPersistentProcess value) {
        super(value);
    }
    
    
    public ProcessParam(String param) throws WebApplicationException {
        super(param);
    }
    
    public ProcessParam(UUID uuid) throws WebApplicationException {
        this(uuid.toString());
    }


    @Override
    protected SecuredPersistentProcess parse(String param) throws Throwable {
        SecuredPersistentProcess result;
        
        // A null id means non-UUID text, which goes to the name lookup.
        UUID id = attemptUUIDConversion(param);
        if (id != null) {
            result = getProcessFactory().getProcess(id);
        }
        else {
            // The name lookup uses getProcessByNameWithMetadata, whereas the id lookup uses
            // getProcess.
            result = getProcessFactory().getProcessByNameWithMetadata(param);
        }
        
        if (result == null) {
            throwNotFoundException("No process for " + param);
        }
        return result;
    }
    
    
    /**
     * The factory is fetched anew on each call; none is held in a field.
     */
    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }
}
