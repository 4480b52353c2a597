/*
 * Prints console progress for a batch transfer: the remaining time, extrapolated from the average
 * time per finished item, and a completion message, both rendered through Duration.
 */
package com.torrotix.ds.upgrade.util;

import com.torrotix.commons.util.Duration;

public class GroovyUpgradeHelper {
    
    String formatTimeString(long timeInMs) {
        return new Duration(timeInMs).toString();
    }
    
    void printEstimatedTimeRemaining(long startTime, int finishedCount, int totalCount) {
        int remainingCount = totalCount - finishedCount;
        
        long elapsedTime = System.currentTimeMillis() - startTime;
        
        // Floating division, so finishedCount zero yields Infinity or NaN, not an exception; 10000
        // ms over 4 items gives 2500 ms each.
        double timePerOp = (double) elapsedTime / finishedCount;
        
        // 2500 ms times 6 remaining gives 15000 ms; the cast truncates fractions.
        long estimatedTimeRemaining = (long)(timePerOp * remainingCount);
        
        System.out.println(
                Integer.toString(remainingCount) 
                + " remaining - est. time left (h:mm:ss): "
                + formatTimeString(estimatedTimeRemaining));
    }
    
    void printCompleteMessage(long timeTaken) {
        String timeTakenString = formatTimeString(timeTaken);
        
        System.out.println("Transfer complete - time taken (h:mm:ss): " + timeTakenString);
    }
        
    
}
