package com.torrotix.ds.repl.tool;

import com.torrotix.ds.repl.apply.ApplyResult;

/**
 * The result of a discrepancy search.
 */
public class DiscrepancyResult {
    
    /**
     * Whether a disrepancy was found.
     */
    private boolean found;
    
    /**
     * The number of matching records.
     */
    private int matchCount;
    
    /**
     * The result message.
     */
    private String message;
    
    /**
     * The first non-matching status from the first server.
     */
    private ApplyResult x;
    
    /**
     * The first non-matching status from the second server.
     */
    private ApplyResult y;
    
    /**
     * Constructs an instance.
     * @param matchCount The matching count.
     * @param message The message.
     */
    public DiscrepancyResult(int matchCount, String message) {
        // A count of zero is used when no comparison could be made.
        if (matchCount < 0) {
            throw new IllegalArgumentException();
        }
        // Null check: a null message fails here with NullPointerException.
        message.getClass();
        this.matchCount = matchCount;
        this.message = message;
    }
    
    /**
     * @return The message.
     */
    public String toString() {
        // The message alone is the printed form of the result.
        return message;
    }
    
    /**
     * @return Whether a discrepency was found.  If not, then
     * {@link #getMatchCount()} returns the number of matching records and
     * {@link #getMessage()} describes the nature of the comparison.
     */
    public boolean isFound() {
        return found;
    }
    
    /**
     * @return The number of matching records for which no
     * discrepancy was found.
     */
    public int getMatchCount() {
        return matchCount;
    }
    
    /**
     * @return The message.
     */
    public String getMessage() {
        return message;
    }
    
    /**
     * @return The status update that did not match from the first server.
     */
    public ApplyResult getX() {
        return x;
    }
    
    /**
     * @return The status update that did not match from the second server.
     */
    public ApplyResult getY() {
        return y;
    }
    
    /**
     * Sets the information about the result.
     * @param x The update from the first server.
     * @param y The update from the seconds server.
     */
    public void setDiscrepency(ApplyResult x, ApplyResult y) {
        // Both results must carry the same sequence number. After this call isFound is true and
        // getX and getY return these results.
        if (x.getSeq() != y.getSeq()) {
            throw new IllegalArgumentException();
        }
        found = true;
        this.x = x;
        this.y = y;
    }
}
