/*
 * Finds entities of one configured type that reference a template id, reading them through
 * Hibernate criteria built by the supplied database factory. Both public queries start from the
 * same base criteria, which keeps rows with a ghostedDate of 0 and the given templateId, and then
 * narrow by templateVersion. One query also reads the template's version count through a
 * TemplateRetriever, so it sees entities pinned to that version as well.
 */
package com.torrotix.ds.subsys.deploy.config.template;

import com.torrotix.air.vc.PersistenceData;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.security.SecuredAbstractPersistent;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.hibernate.Criteria;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;

public class VCTemplateEntityRetriever<T extends SecuredAbstractPersistent, E extends SecuredAbstractEntity> implements TemplateEntityRetriever<T, E> {

    private final Class<E> entityType;
    private final DatabaseFactory databaseFactory;

    public VCTemplateEntityRetriever(Class<E> entityType, DatabaseFactory dbFactory) {
        this.entityType = entityType;
        this.databaseFactory = dbFactory;
    }

    @Override
    public List<E> getEntitiesForLatestOrMostRecentTemplate(TemplateRetriever<T> templateRetriever, UUID templateId) {
        List<E> results;

        T template = templateRetriever.getTemplateById(templateId);

        // If the template id is unknown, the result is an empty list and no entity query runs.
        if (template == null) {
            results = Collections.emptyList();
        } else {
            PersistenceData persistenceData = template.getPersistenceData();
            // The version count is used as the template's most recent version number.
            int versionCount = persistenceData.getVersionCount();

            Criteria criteria = getNonGhostedTemplateIdCriteria(templateId);

            // -1 marks entities that always follow the latest template version
            SimpleExpression alwaysLatest = Restrictions.eq("templateVersion", -1);
            SimpleExpression mostRecent = Restrictions.eq("templateVersion", versionCount);

            criteria.add(Restrictions.or(alwaysLatest, mostRecent));
            results = (List<E>) criteria.list();
        }

        return results;
    }

    @Override
    public List<E> getEntitiesForLatestTemplate(UUID templateId) {
        // Unlike the method above, this does not check that the template exists, so an unknown id
        // simply yields whatever rows match.
        Criteria criteria = getNonGhostedTemplateIdCriteria(templateId);

        criteria.add(Restrictions.eq("templateVersion", -1));

        return criteria.list();
    }


    /**
     * Each call builds a new criteria object, so callers can add restrictions without affecting
     * each other.
     */
    private Criteria getNonGhostedTemplateIdCriteria(UUID templateId) {
        Criteria criteria = databaseFactory.generateCriteria(entityType);
        criteria.add(Restrictions.eq("ghostedDate", 0L));
        criteria.add(Restrictions.eq("templateId", templateId));
        return criteria;
    }
}
