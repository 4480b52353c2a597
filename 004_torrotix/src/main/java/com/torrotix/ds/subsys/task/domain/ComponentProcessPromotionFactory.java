/*
 * Stores and queries process promotion requests through the session inherited from
 * DatabaseFactory. A draft is submitted only when no other user holds its lock and no open
 * promotion exists for its process id. On submission the new promotion is saved and the draft's
 * process lock is then deleted. Open promotions, meaning those with no end date, can be listed or
 * looked up per process, and one promotion can be loaded with a lock for update.
 */
package com.torrotix.ds.subsys.task.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.component_process.DraftComponentProcess;
import com.torrotix.ds.subsys.deploy.config.process.ProcessLockFactory;

import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;

public class ComponentProcessPromotionFactory
                    extends DatabaseFactory {

    public ComponentProcessPromotion getProcessPromotionForIdForUpdate(UUID promotionId) {
        return (ComponentProcessPromotion)getEntityForIdWithLock(
                ComponentProcessPromotion.class, promotionId,
                "ComponentProcessPromotion");
    }

    public void submitDraftForPromotion(DraftComponentProcess draft) {
        // The lock check comes first, so a draft locked by another user fails with this message
        // even when a promotion is also pending.
        if (draft.isLockedBySomeoneElse()) {
            throw new TranslatableException("Cannot promote a process while "
                    + "another user is holding a lock on it");
        }
        // cannot submit two promotions for the same process at the same time
        if (isPromotionPending(draft) == false) {
            // The promotion's constructor records the draft's id, its relative version and the
            // current user as requester.
            getSession().save(new ComponentProcessPromotion(draft));
            getProcessLockFactory().deleteProcessLock(draft);
        }
        else {
            throw new TranslatableException(
                    "Can't promote new draft while promotion is pending");
        }
    }

    public List<ComponentProcessPromotion> getRequestedProcessPromotions() {
        Criteria criteria = getSession().createCriteria(
                ComponentProcessPromotion.class);
        // A promotion stays open while dateEnded is null; closing it sets an end time.
        criteria.add(Restrictions.isNull("dateEnded"));
        return criteria.list();
    }

    public boolean isPromotionPending(DraftComponentProcess draft) {
        return getActivePromotionForProcess(draft) != null;
    }

    public ComponentProcessPromotion getActivePromotionForProcess(
            DraftComponentProcess draft) {
        Criteria criteria = getSession().createCriteria(
                ComponentProcessPromotion.class);
        criteria.add(Restrictions.eq("processId", draft.getId()));
        criteria.add(Restrictions.isNull("dateEnded"));
        // Limiting to one row keeps uniqueResult from throwing when several open rows exist for
        // the process; whichever row comes back is returned.
        criteria.setMaxResults(1);
        return (ComponentProcessPromotion)criteria.uniqueResult();
    }

    public ProcessLockFactory getProcessLockFactory() {
        return FactoryLookup.getProcessLockFactory();
    }
}
