/*
 * Each batch asks DraftProcessCreationFactory for a list of process ids, loads each released
 * process, and has ComponentProcessFactory create its draft. All of this runs as the system user
 * inside one forced transaction. The done flag is raised on the first empty batch.
 * getRecordsLeftToUpgrade reports progress through its own short transaction.
 */
package com.torrotix.ds.subsys.upgrade.vc;

import com.torrotix.air.upgrade.AbstractOnlineUpgrader;
import com.torrotix.air.upgrade.UpgraderLockingSupport;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.PromotedComponentProcess;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.UUID;

/*
 * DraftProcessCreationUpgrader.
 *      Creates a draft component process for each released component process that does not have one yet.
 */
public class DraftProcessCreationUpgrader extends AbstractOnlineUpgrader {

    public DraftProcessCreationUpgrader(final UpgraderLockingSupport locker, final String threadName) {
        super(locker, threadName, false);
    }

    @Override
    public long getRecordsLeftToUpgrade() {
        long result = 0;
        TxManager txman = UDTxManagerLookup.get();
        txman.begin();
        try {
            // Counted inside its own begin/commit/end transaction, unlike upgradeRecords, which
            // uses forceBegin/forceEnd.
            result = getDraftProcessCreationFactory().getCountOfRecordsLeftToUpgrade();
            txman.commit();
        } finally {
            txman.end();
        }
        return result;
    }

    @Override
    public void upgradeRecords(final int batchsize) {
        TxManager txman = UDTxManagerLookup.get();
        txman.forceBegin();
        try {
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                List<String> processIds = getDraftProcessCreationFactory().getBatchOfRecordsForUpgrade(batchsize);
                // An empty batch sets done, and the loop and commit below then run with nothing to
                // do.
                if (processIds.isEmpty()) {
                    done.set(true);
                }
                for (String idString : processIds) {
                    UUID id = UUID.fromString(idString);
                    ComponentProcess process = getComponentProcessFactory().getComponentProcessForId(id);
                    // Each id must resolve to a PromotedComponentProcess; any other kind makes the
                    // cast throw, and the commit below is skipped.
                    getComponentProcessFactory().createDraftComponentProcess((PromotedComponentProcess)process);
                }
                txman.commit();
            } finally {
                // Leaves the thread as the nobody user, not null, whether the batch succeeds or
                // fails.
                UserLookup.setUser(UserLookup.getNobodyUser());
            }
        } finally {
            txman.forceEnd();
        }

    }

    @Override
    protected Integer getBatchSize() {
        return 50; 
    }
    
    private DraftProcessCreationFactory getDraftProcessCreationFactory() {
        return FactoryLookup.getDraftProcessCreationFactory();
    }

    private ComponentProcessFactory getComponentProcessFactory() {
        return FactoryLookup.getComponentProcessFactory();
    }
}
