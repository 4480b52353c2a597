/*
 * Answers DraftProcessCreationFactory with native SQL built from two flags. An inner query groups
 * the 'id' metadata values written by ProcessMetadataGenerator for records whose latest entry path
 * is a component process, counting records per value. The outer query returns those values or
 * their count, optionally keeping only values whose count is under 2.
 */
package com.torrotix.ds.subsys.upgrade.vc;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.versioned.metadata.ProcessMetadataGenerator;

import java.util.List;

import org.hibernate.Query;

/*
 * HibernateDraftProcessCreationFactory.
 *      Finds component processes whose 'id' metadata value occurs fewer than twice, i.e. released processes without a draft.
 */
public class HibernateDraftProcessCreationFactory extends DatabaseFactory implements DraftProcessCreationFactory {
    /**
     * The leading % allows any path prefix; each underscore matches one character, so both ids
     * must be 36-character values in 8-4-4-4-12 layout.
     */
    private static final String PROCESS_PATH_PATTERN = "%components/________-____-____-____-____________/processes/________-____-____-____-____________";

    @Override
    public List<String> getBatchOfRecordsForUpgrade(int batchsize) {
        Query query = this.getQueryForRecordsToUpgrade(false, true);
        // The query has no ORDER BY, so the database decides which ids fill a batch.
        query.setMaxResults(batchsize);
        return query.list();
    }
    
    @Override
    public Integer getCountOfRecordsLeftToUpgrade() {
        Query query = this.getQueryForRecordsToUpgrade(true, true);

        return ((Number) query.uniqueResult()).intValue();
    }

    @Override
    public Integer getCountOfAllRecords() {
        // Without the cnt filter, this counts every distinct id value, upgraded or not.
        Query query = this.getQueryForRecordsToUpgrade(true, false);

        return ((Number) query.uniqueResult()).intValue();
    }

    private Query getQueryForRecordsToUpgrade(boolean isCount, boolean getUnupgraded) {
        Query query = getSession().createSQLQuery(getQueryStringForRecordsToUpgrade(isCount, getUnupgraded));

        query.setParameter("generatorName", ProcessMetadataGenerator.class.getName());
        query.setParameter("processPath", PROCESS_PATH_PATTERN);

        return query;
    }

    private String getQueryStringForRecordsToUpgrade(boolean isCount, boolean getUnupgraded) {
        String query = " select ";
        if (isCount) {
            query += "   count(unupgraded.val)";
        }
        else {
            query += "   unupgraded.val";
        }

        query += " from   (   select     count(*) as cnt,     metadata_value as val   from     {h-schema}vc_persistent_record_metadata record     left join {h-schema}vc_latest_version_entry entry on entry.persistent_record_id = record.persistent_record_id   where     record.metadata_key = 'id'     and record.metadata_generator = :generatorName     and entry.path like :processPath   group by     metadata_value   ) unupgraded";

        if (getUnupgraded) {
            // For example, a value found in one record has cnt 1 and is returned; a value found in
            // two records has cnt 2 and is dropped.
            query += " where   unupgraded.cnt < 2";
        }

        return query;
    }
}
