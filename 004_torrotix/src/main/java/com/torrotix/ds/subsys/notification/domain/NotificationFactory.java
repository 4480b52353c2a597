/*
 * Hibernate-backed lookup, creation and deletion of notification schemes and their entries, using
 * the session from DatabaseFactory. Each save or delete of an entry is paired with adding it to or
 * removing it from the owning scheme's in-memory list, so NotificationScheme.sendNotifications
 * iterates the same entries the database holds.
 */
package com.torrotix.ds.subsys.notification.domain;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.security.Role;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class NotificationFactory extends DatabaseFactory {

    /**
     * Returns the instance registered in FactoryLookup.
     */
    @Deprecated
    public static NotificationFactory getInstance() {
        return FactoryLookup.getNotificationFactory();
    }

    /**
     * Sorted by name ignoring case, for example alpha, Beta, gamma, and copied from the Criteria
     * result into a new ArrayList.
     */
    public List<NotificationScheme> getAllNotificationSchemes() {
        List<NotificationScheme> result = new ArrayList<NotificationScheme>();

        Criteria criteria = getSession().createCriteria(NotificationScheme.class);
        criteria.addOrder(Order.asc("name").ignoreCase());
        result.addAll(criteria.list());

        return result;
    }

    public NotificationScheme getNotificationSchemeForName(String name) {
        return (NotificationScheme) getEntityForName(NotificationScheme.class, name);
    }

    public NotificationScheme getNotificationSchemeForId(UUID notificationSchemeId) {
        return (NotificationScheme) getEntityForId(NotificationScheme.class, notificationSchemeId,
                "NotificationScheme");
    }

    /**
     * The NotificationScheme constructor runs setName, which trims, validates and checks
     * uniqueness again before the save.
     */
    public NotificationScheme createNotificationScheme(String name) {
        if (getNotificationSchemeForName(name) != null) {
            throw new TranslatableException("A notification scheme named %s already exists.", name);
        }

        NotificationScheme result = new NotificationScheme(name);

        getSession().save(result);

        return result;
    }

    /**
     * A null scheme is ignored. A scheme still referenced by any Application is refused; otherwise
     * its entries are deleted first, so no entry row is left pointing at the removed scheme, and
     * then the scheme itself.
     */
    public void deleteNotificationScheme(NotificationScheme notificationScheme) {
        if (notificationScheme != null) {
            List<Application> applications = FactoryLookup.getApplicationFactory().
                    getApplicationsForNotificationScheme(notificationScheme);
            if (applications.size() != 0) {
                throw new TranslatableException("Cannot delete notification scheme that is in use.");
            }
            deleteNotificationEntriesForScheme(notificationScheme);
            getSession().delete(notificationScheme);
        }
    }

    public NotificationEntry getNotificationEntryForId(UUID notificationEntryId) {
        return (NotificationEntry) getEntityForId(NotificationEntry.class, notificationEntryId,
                "NotificationEntry");
    }

    /**
     * Matches on roleId across all schemes, deleting each row and dropping it from its own
     * scheme's list.
     */
    public void deleteNotificationEntriesForRole(Role role) {
        Criteria criteria = getSession().createCriteria(NotificationEntry.class);
        criteria.add(Restrictions.eq("roleId", role.getId()));
        List<NotificationEntry> entriesToDelete = (List<NotificationEntry>) criteria.list();
        for (NotificationEntry entry : entriesToDelete) {
            this.getSession().delete(entry);
            // Without this the loaded scheme would keep the deleted entry in its list and
            // sendNotifications could still fire it.
            entry.getNotificationScheme().removeNotificationEntry(entry);
        }
    }

    public NotificationEntry createNotificationEntry(NotificationScheme scheme,
            NotificationEntry.NotificationEntryType type, String resourceTypeId, String resourceRoleId, String roleId,
            String templateName) {
        NotificationEntry result = new NotificationEntry(scheme, type,
                resourceTypeId, resourceRoleId, roleId);
        result.setTemplateName(templateName);
        this.getSession().save(result);
        scheme.addNotificationEntry(result);

        return result;
    }

    /**
     * Deletes the row, then unlinks the entry from its scheme's in-memory list.
     */
    public void deleteNotificationEntry(NotificationEntry notificationEntry) {
        this.getSession().delete(notificationEntry);
        notificationEntry.getNotificationScheme().removeNotificationEntry(notificationEntry);
    }

    /**
     * Same delete-and-unlink pairing as deleteNotificationEntriesForRole, limited to one scheme;
     * called by deleteNotificationScheme before the scheme row is deleted.
     */
    private void deleteNotificationEntriesForScheme(NotificationScheme notificationScheme) {
        Criteria criteria = getSession().createCriteria(NotificationEntry.class);
        criteria.add(Restrictions.eq("notificationScheme", notificationScheme));

        List<NotificationEntry> entries = (List<NotificationEntry>) criteria.list();
        for (NotificationEntry entry : entries) {
            this.getSession().delete(entry);
            entry.getNotificationScheme().removeNotificationEntry(entry);
        }
    }
}
