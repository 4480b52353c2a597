package com.torrotix.ds.cleanup.ghosted;

import java.util.Date;

/**
 * Interface for classes which will delete ghosted objects for {@link GhostedObjectCleanup}.
 *
 */
public abstract class GhostedObjectCleaner {
    
    private static final String BATCH_SIZE_PROPERTY = GhostedObjectCleanup.class.getName() + ".ghostedDeletionBatchSize";
    /**
     * Read once at class load and shared by every cleaner. Default is 50. The subclasses also use
     * it as their failure limit.
     */
    protected static final int BATCH_SIZE = Integer.getInteger(BATCH_SIZE_PROPERTY, 50);

    
    /**
     * Running total across all batches, added by the caller after each commit.
     */
    private int count = 0;
    /**
     * Never cleared once set, so a cleaner instance serves one cleanup run only.
     */
    private boolean isFinished = false;
    
    /**
     * Add the number of objects that were deleted in this batch.
     * @param numGhosted The number of objects deleted.
     */
    public void addNumberOfObjectsGhosted(int numGhosted) {
        this.count += numGhosted;
    }
    
    /**
     * Return the total number of objects that were deleted.
     * @return The number of objects deleted.
     */
    public int getNumberOfObjectsGhosted() {
        return count;
    }
    
    /**
     * Return true if there are no more objects to purge.
     * @return True if finished, and false otherwise.
     */
    public boolean isFinished() {
        return isFinished;
    }
    
    /**
     * Subclasses call this when no objects remain or too many have failed to purge.
     */
    protected void setFinished() {
        isFinished = true;
    }
    
    /**
     * Purges objects that have been marked as ghosted before the cleanupOlderThanDate, up to BATCH_SIZE.
     * 
     * This method is called repeatedly, one transaction per batch, until the cleaner is finished.
     * 
     * @param cleanupOlderThanDate The date before which objects can be cleaned up.
     * @return The number of objects deleted by this batch.
     */
    public abstract int purgeBatchOfGhostedObjects(Date cleanupOlderThanDate);
    
    /**
     * Return the object name for use in logging ghosted cleanup.
     * @return The object name, eg. environment or resource.
     */
    public abstract String getGhostedObjectName();

}
