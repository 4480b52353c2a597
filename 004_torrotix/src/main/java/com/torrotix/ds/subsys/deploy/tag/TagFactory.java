package com.torrotix.ds.subsys.deploy.tag;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.FactoryLookup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Criteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class TagFactory 
extends DatabaseFactory {
    
    /**
     * @deprecated Use {@link FactoryLookup#getTagFactory()}
     */
    @Deprecated
    public static TagFactory getInstance() {
        return FactoryLookup.getTagFactory();
    }
    
    /**
     * Component templates share the Component tag set. Every create and lookup by type name passes
     * through this mapping, which is why getAllComponentTemplateTags returns component tags.
     */
    private String resolve(String objectType) {
        String result = objectType;
        if (StringUtils.equals(objectType, "ComponentTemplate")) {
            result = "Component";
        }
        
        return result;
    }
    
    /**
     * Create a tag.
     * 
     * @param objectType the type of object that this tag will be applied to
     * @param name the name of the tag
     * @param color the color of the tag 
     * @param description the description of the tag
     */
    public Tag createTag(Class<?> objectType, String name, String color, String description) {
        return this.createTag(objectType.getSimpleName(), name, color, description);
    }

    /**
     * Create a tag.
     * 
     * @param objectType the type of object that this tag will be applied to
     * @param name the name of the tag
     * @param color the color of the tag 
     * @param description the description of the tag
     */
    public Tag createTag(String objectType, String name, String color, String description) {
        // The type is resolved before the duplicate check, so a "ComponentTemplate" tag is checked
        // against existing Component tags.
        objectType = resolve(objectType);
        
        // The check and the save are not atomic. The (name, object_type) unique constraint rejects
        // a concurrent duplicate at insert.
        if (getTagForName(objectType, name) != null) {
            throw new TranslatableException("Tag with name %s for Class %s already exists",
                    new Object[]{name, objectType});
        }

        Tag result = new Tag(objectType, name);
        result.setColor(color);
        result.setDescription(description);
        getSession().save(result);

        return result;
    }
    
    /**
     * Find tag for id.
     * @return tag for given id or null if not found
     */
    public Tag getTagForIdIfExists(UUID id) {
        Tag result = null;

        // getEntityForId signals an unknown id with IllegalArgumentException, which is turned into
        // null here.
        try {
            result = getTagForId(id);
        } catch (IllegalArgumentException e) { }

        return result;
    }
    
    /**
     * Return a list of tags with a given List of Tag IDs
     */
    public List<Tag> getTagsForIds(Collection<UUID> ids) {
        // At most 500 ids go into each IN clause; 1200 ids run as queries of 500, 500 and 200.
        // removeAll drops every copy of a sent id, so duplicates are queried once. Unknown ids are
        // simply absent from the result, and the result order is the query order, not the input
        // order.
        List<Tag> result = new ArrayList<Tag>();
        // Do this in max 500 chunk sizes
        List<UUID> idList = new ArrayList<UUID>(ids); 
        while ( idList.size() > 0 ) {
            List<UUID> idSubList = new ArrayList<UUID>(idList.subList(0, Math.min(idList.size(), 500)));
            idList.removeAll(idSubList);
            
            Criteria criteria = this.getSession().createCriteria(Tag.class, "tag");
            criteria.add(Restrictions.in("tag.id", idSubList));
            result.addAll(criteria.list());
        }
    
        return result;
    }
    
    /**
     * Find tag for id
     * @param id id of the desired tag
     * @throws IllegalArgumentException if the id does not exist
     * @return tag for given id
     * 
     */
    public Tag getTagForId(UUID id) {
        return (Tag) getEntityForId(Tag.class, id, "tag");
    }

    /**
     * Find tag for name.
     * 
     * @param objectType class of object to which this tag applies
     * @param name name of the tag
     * @return tag with given name or null if not found
     */
    public Tag getTagForName(Class<?> objectType, String name) {
        return getTagForName(objectType.getSimpleName(), name);
    }

    /**
     * Find tag for name.
     * 
     * @param objectType string class of object to which this tag applies
     * @param name name of the tag
     * @return tag with given name or null if not found
     */
    public Tag getTagForName(String objectType, String name) {
        objectType = resolve(objectType);

        // uniqueResult throws if more than one row matches. The unique constraint on name and
        // object_type keeps it to one.
        Criteria criteria = getSession().createCriteria(Tag.class);
        criteria.add(Restrictions.eq("objectType", objectType));
        criteria.add(Restrictions.eq("name", name));

        // Get unique result, Tags must be unique for a class
        return (Tag) criteria.uniqueResult();
    }

    /**
     * Get tags for a class.
     * 
     * @param objectClass the class of object to get tags for
     * @return list of tags for given a class
     */
    @SuppressWarnings("unchecked")
    public List<Tag> getTagsForType(Class<?> objectClass) {
        String objectType = objectClass.getSimpleName();
        objectType = resolve(objectType);
        
        Criteria criteria = generateCriteria(Tag.class);
        criteria.add(Restrictions.eq("objectType", objectType));
        return criteria.list();
    }

    /**
     * Returns the list of all agent-based tags
     * @return the list of all agent-based tags
     */
    @SuppressWarnings("unchecked")
    public List<Tag>getAllAgentTags() {
        // These queries match a literal simple class name and skip resolve.
        Criteria tagCriteria = getSession().createCriteria(Tag.class, "tag");
        tagCriteria.add(Restrictions.eq("objectType", "Agent"));

        return tagCriteria.list();
    }

    /**
     * Returns the list of all component-based tags
     * @return the list of all component-based tags
     */
    @SuppressWarnings("unchecked")
    public List<Tag> getAllComponentTags() {
        Criteria tagCriteria = getSession().createCriteria(Tag.class, "tag");
        tagCriteria.add(Restrictions.eq("objectType", "Component"));

        return tagCriteria.list();
    }

    /**
     * Returns the list of all application-based tags
     * @return the list of all application-based tags
     */
    @SuppressWarnings("unchecked")
    public List<Tag> getAllApplicationTags() {
        Criteria tagCriteria = getSession().createCriteria(Tag.class, "tag");
        tagCriteria.add(Restrictions.eq("objectType", "Application"));

        return tagCriteria.list();
    }

    /**
     * Gets all tags for resources
     */
    @SuppressWarnings("unchecked")
    public List<Tag> getAllResourceTags() {
        Criteria tagCriteria = getSession().createCriteria(Tag.class, "tag");
        tagCriteria.add(Restrictions.eq("objectType", "Resource"));

        return tagCriteria.list();
    }

    /**
     * returns all component template tags
     */
    public List<Tag> getAllComponentTemplateTags() {
        return getAllComponentTags();
    }

    /**
     * Get tags for a class with a name that matches the given name.
     * 
     * @param objectType class to filter by
     * @param name the name to filter by
     * @return the list of tags for the given class with a name that matches the given name
     */
    @SuppressWarnings("unchecked")
    public List<Tag> getTagsForTypeLikeName(String objectType, String name) {
        objectType = resolve(objectType);

        Criteria criteria = getSession().createCriteria(Tag.class);
        criteria.add(Restrictions.eq("objectType", objectType));
        // The name is used as a LIKE pattern exactly as given, so the caller supplies any
        // wildcards. Matching ignores case.
        criteria.add(Restrictions.like("name", name).ignoreCase());
        criteria.addOrder(Order.asc("name"));
        return criteria.list();
    }
}
