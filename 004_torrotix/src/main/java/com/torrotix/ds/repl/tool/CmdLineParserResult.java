package com.torrotix.ds.repl.tool;

/**
 * The result from a command line argument parse.
 */
public class CmdLineParserResult {
    
    /**
     * The error.
     */
    private Throwable error;
    
    /**
     * Constructs a successful instance.
     */
    public CmdLineParserResult() {
    }
    
    /**
     * Constructs a result with an error.
     * @param error The error.
     */
    public CmdLineParserResult(Throwable error) {
        this.error = error;
    }
    
    /**
     * @return Whether no errors occurred.
     */
    public boolean isOk() {
        // Success means only that there is no error, so constructing with a null error also counts
        // as ok.
        return error == null;
    }
    
    /**
     * @return The error.
     */
    public Throwable getError() {
        // The error accessors are valid only on a failed result; on a successful one they throw
        // IllegalStateException.
        if (isOk()) {
            throw new IllegalStateException();
        }
        return error;
    }
    
    /**
     * @return The error message.
     */
    public String getErrorMessage() {
        if (isOk()) {
            throw new IllegalStateException();
        }
        return error.getMessage();
    }
}
