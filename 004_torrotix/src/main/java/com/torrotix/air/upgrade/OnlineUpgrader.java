package com.torrotix.air.upgrade;

/**
 * Upgrades stored records in batches while the server runs.
 */
public interface OnlineUpgrader {

    /**
     * Starts upgrading on a thread of its own.
     */
    public void start();

    /**
     * Stops the thread after the batch in progress.
     */
    public void stop();

    /**
     * @return true once every record is upgraded
     */
    public boolean isDone();

    public long getRecordsLeftToUpgrade();

    /**
     * Upgrades the next batch; once no record is left, marks the upgrader done.
     */
    public void upgradeRecords(int batchsize);
}
