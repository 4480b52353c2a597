package com.torrotix.ds.subsys.process.activity;

import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;

import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Factory for getting and persisting copied activities.
 */
public class CopiedActivityFactory
        extends DatabaseFactory {
    private static final Logger log =
            Logger.getLogger(CopiedActivityFactory.class);

    /**
     * Get an instance of the factory.
     * 
     * @return An instance of the CopiedActivityFactory.
     * 
     * @deprecated Use FactoryLookup.getCopiedActivityFactory() instead.
     */
    @Deprecated
    public static CopiedActivityFactory getInstance() {
        return FactoryLookup.getCopiedActivityFactory();
    }

    /**
     * Create a new copied activity.
     * 
     * @param activity The activity to be copied.
     * @param label The label to identify the copied activity.
     * @return The copied activity.
     */
    public CopiedActivity createCopiedActivity(Activity activity, String label) {
        log.debug("Copying activity...");
        CopiedActivity result = new CopiedActivity(activity, label);
        // The constructor has already serialized the activity and recorded the current user as
        // owner.
        this.getSession().save(result);

        return result;
    }

    /**
     * Delete a copied activity.
     * 
     * @param copiedActivity The copied activity to delete.
     */
    public void deleteCopiedActivity(CopiedActivity copiedActivity) {
        // Only the owning user may delete; anyone else gets a SecurityException and nothing is
        // removed.
        if(UserLookup.getUser().getId().equals(copiedActivity.getUserId())) {
            this.getSession().delete(copiedActivity);
        }
        else {
            throw new SecurityException("Current user is attempting to remove "
                    + "a copied process step that user does not own.");
        }
    }

    /**
     * Get a copied activity by ID.
     * 
     * @param id The ID of the copied activity to get.
     * @return The copied activity.
     */
    public CopiedActivity getCopiedActivityForId(UUID id) {
        CopiedActivity result =
                (CopiedActivity) this.getEntityForId(CopiedActivity.class, id, "copiedActivity");

        // An unknown ID returns null without an ownership check. A row owned by someone else
        // raises SecurityException rather than being returned.
        if (result != null
                && !UserLookup.getUser().getId().equals(result.getUserId())) {
            throw new SecurityException("Current user is attempting to obtain "
                    + "a copied process step that user does not own.");
        }

        return result;
    }

    /**
     * Get all copied activities for the current user.
     * 
     * @return A list of copied activities.
     */
    public List<CopiedActivity> getAllCopiedActivitiesForCurrentUser() {
        // The list holds only the current user's copies, ordered by label, and is empty when the
        // user has none.
        Criteria criteria =
                this.getSession().createCriteria(CopiedActivity.class);
        criteria.add(Restrictions.eq("userId",
                UserLookup.getUser().getId()));
        criteria.addOrder(Order.asc("label"));
        return criteria.list();
    }
}
