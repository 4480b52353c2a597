/*
 * Abstract executor that turns a ReplRequest into a ReplResponse, with start and stop lifecycle
 * hooks.
 */
package com.torrotix.ds.repl;

import java.io.IOException;

public abstract class ReplRequestExecutor {
    
    public abstract ReplResponse execute(ReplRequest req)
            throws IOException;
    public abstract void start();
    public abstract void stop();
}
