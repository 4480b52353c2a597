/*
 * Creates and looks up GroupMapper records by name or id through the Hibernate session from the
 * base class. createGroupMapper calls groupMapperExists before saving, so mapper names stay
 * unique. It performs no permission check and writes no audit entries.
 */
package com.torrotix.security.persistence.hibernate;

import com.torrotix.security.AirSecurityException;
import com.torrotix.security.GroupMapper;
import com.torrotix.security.persistence.GroupMapperFactory;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.CriteriaSpecification;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate-based implementation of {@link GroupMapperFactory}.
 * The {@link GroupMapper}s created by this factory are not cached.
 */
public class HibernateGroupMapperFactory extends HibernateBaseFactory implements GroupMapperFactory {

    /**
     * {@inheritDoc}
     */
    @Override
    public GroupMapper createGroupMapper(String name) throws AirSecurityException {
        if (name == null) {
            throw new NullPointerException("Name is required.");
        }
        // Uniqueness is checked on the name alone, with no realm or other scope.
        if (groupMapperExists(name)) {
            throw new AirSecurityException("Group Mapper '%s' already exists", name);
        }
        
        GroupMapper mapper = new GroupMapper(name);
        getSession().save(mapper);
        
        return mapper;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<GroupMapper> getAllGroupMappers() {
        Criteria criteria = getSession().createCriteria(GroupMapper.class);
        criteria.setResultTransformer(CriteriaSpecification.DISTINCT_ROOT_ENTITY);
        // Returned in query order; no sorting is applied.
        return criteria.list();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GroupMapper getGroupMapperById(String id) {
        if (id == null) {
            throw new NullPointerException("id");
        }
        return (GroupMapper) getSession().get(GroupMapper.class, id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GroupMapper getGroupMapperByName(String name) {
        if (name == null) {
            throw new NullPointerException("name");
        }
        Criteria criteria = getSession().createCriteria(GroupMapper.class);
        criteria.add(Restrictions.eq("name", name));
        criteria.setMaxResults(1);
        // setMaxResults(1) keeps uniqueResult from failing on duplicate names; null means no
        // match.
        return (GroupMapper) criteria.uniqueResult();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean groupMapperExists(String name) {
        // Runs its own query instead of calling getGroupMapperByName, so it skips the null-name
        // check that method performs.
        Criteria criteria = getSession().createCriteria(GroupMapper.class);
        criteria.add(Restrictions.eq("name", name));
        criteria.setMaxResults(1);
        return criteria.uniqueResult() != null;
    }

}
