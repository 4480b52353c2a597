package com.torrotix.ds.subsys.upgrade.vc;

import java.util.List;

/*
 * DraftProcessCreationFactory.
 *      Used by DraftProcessCreationUpgrader to find released component processes that do not yet have a draft counterpart.
 */
public interface DraftProcessCreationFactory {
    /**
     * Returns up to batchsize process ids, as strings, that still lack a draft.
     */
    public List<String> getBatchOfRecordsForUpgrade(int batchsize);

    public Integer getCountOfRecordsLeftToUpgrade();

    /**
     * Counts all processes, with or without a draft.
     */
    public Integer getCountOfAllRecords();
}
