/*
 * Waits for the outcome of a log upload by polling the dialogue that requestLogUpload obtained. It
 * reads the LOGS_RECEIVED and LOGS_FAILED attributes from the dialogue store. waitForLogUpload
 * must run before wasSuccessful means anything, because it sets the two flags that wasSuccessful
 * combines.
 */
package com.torrotix.ds.plugin;

import com.torrotix.air.devilfish.common.SaDialogue;
import com.torrotix.air.devilfish.common.SaDialogueStore;
import com.torrotix.commons.service.ServiceRegistry;

import java.io.Serializable;
import java.util.UUID;

import org.apache.log4j.Logger;

public class PluginLogUploadListener {
    
    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(PluginLogUploadListener.class);
    
    private UUID dialogueId;
    private boolean complete;
    private boolean failed;
    
    
    public PluginLogUploadListener(UUID dialogueId) {
        this.dialogueId = dialogueId;
    }
    
    /**
     * Polls the dialogue every 300 ms for about timeoutMillis in total. It stops early once
     * the logs are reported either received or failed.
     */
    public void waitForLogUpload(long timeoutMillis) throws Exception {
        
        SaDialogueStore store = ServiceRegistry.getInstance().getInstance(
                SaDialogueStore.class);
        try {
            // The loop sleeps before each check, so the number of polls is the timeout rounded up
            // to 300 ms steps. A timeout of 3000 gives ten polls, 100 gives one, and 0 gives none
            // and then throws.
            for(int i = 0; i * 300L < timeoutMillis; i++) {
                Thread.sleep(300);
                
                SaDialogue dialogue = store.getDialogue(dialogueId);

                Serializable logsReceived = dialogue.getAttribute("LOGS_RECEIVED");
                if (logsReceived != null) {
                    // A flag changes only when its attribute is present, so a poll that finds the
                    // attribute absent keeps the value from the previous poll.
                    complete = Boolean.TRUE.equals(logsReceived);
                }
                Serializable logsFailed = dialogue.getAttribute("LOGS_FAILED");
                if (logsFailed != null) {
                    failed = Boolean.TRUE.equals(logsFailed);
                }
                
                if (log.isTraceEnabled()) {
                    log.trace("Checking log upload state for dialogue " + dialogueId + ": "
                            + "logsReceived=" + logsReceived + ", logsFailed="
                            + logsFailed);
                }
                
                // Loop until the logs files are uploaded.
                if (!complete && !failed) {
                    continue;
                }
                else {
                    if (log.isTraceEnabled()) {
                        log.trace("Logs were received or upload failed.");
                    }
                    
                    break;
                }
            }
        }
        finally  {
            if (log.isTraceEnabled()) {
                log.trace("Deleting log dialogue " + dialogueId);
            }
            
            // Removal sits in finally, so the dialogue is dropped from the store even when the
            // sleep is interrupted or a lookup throws.
            store.removeDialogue(dialogueId);
        }
        
        // Completion is checked first, so a failure reported with no receipt throws the "not in
        // time" message.
        if (!complete) {
            throw new Exception("Logs were not uploaded in time.");
        }
        
        if (failed) {
            throw new Exception("Logs failed to upload.");
        }
    }
    
    /**
     * This returns true only when receipt was reported and failure was not.
     */
    public boolean wasSuccessful() {
        return complete && !failed;
    }
}
