package com.torrotix.ds.subsys.deploy.tag;

import java.util.Collection;
import java.util.List;

/**
 * This is implemented by entities that carry tags. addTag and removeTag accept several tags in one
 * call. setTags replaces the whole raw collection rather than merging into it.
 */
public interface Taggable {
    /**
     * Adds a tag to the list of tags for this object
     * @param tag the tag to add
     */
    public void addTag(Tag... tag);
    
    /**
     * Removes a tag from the list of tags for this object
     * @param tag the tag to remove
     */
    public void removeTag(Tag... tag);
    
    /**
     * Checks to see if the given tag is in the list of tags
     * @param tag the tag to check for
     * @return true if the tag is in the list, false otherwise
     */
    public boolean hasTag(Tag tag);

    /**
     * Gets the list of tags applied to this entity
     * 
     * @return the list of tags applied to this entity
     */
    public List<Tag> getTags();

    /**
     * Sets the raw list of tags on the entity
     * 
     * @param tags the tags to set
     */
    public void setTags(Collection<Tag> tags);
}
