package com.torrotix.ds.subsys.deploy.config.application_template;

import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.web.rest.tag.TagResource;

import org.codehaus.jettison.json.JSONObject;

/**
 * The {@link TagRequirement} object is used to inspect some application owned 
 * list of components.
 * A {@link TagRequirement} for one {@link Tag} is used to qualify one type of 
 * {@link Component} selection. The permitted quantities are discretely defined by the
 * {@link TagRequirementType} of the {@link TagRequirement}.
 */
public class TagRequirement {
    //----------------------------------------------------------------------------------------------
    // Statics
    //----------------------------------------------------------------------------------------------
    public enum TagRequirementType {
        /**
         * Each type is a strict comparison against the required number. See isValidAmount.
         */
        EQUALS, GREATER_THAN, LESS_THAN;
    }
    
    //----------------------------------------------------------------------------------------------
    // Instance
    //----------------------------------------------------------------------------------------------
    /** The number of components required */
    private int number;
    
    /** The {@link Tag} for which to compare against */
    private Tag tag;
    
    /** The type for determining scope for number attribute and resulting amount accepted */
    private TagRequirementType type;
    
    /**
     * Constructor
     * 
     * @param tag the {@link Tag} in question
     * @param number the number to use for the {@link TagRequirementType} comparison
     * @param type the {@link TagRequirementType} around the number
     */
    public TagRequirement(Tag tag, int number, TagRequirementType type) {
        // The constructor validates nothing. Negative numbers and non-component tags are only
        // rejected by the setters.
        this.number = number;
        this.tag = tag;
        this.type = type;
    }
    
    /**
     * @return the number of {@link Component}s to compare as part of this requirement
     */
    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        // Zero is allowed. Only negative values are rejected.
        if (number < 0) {
            throw new IllegalArgumentException("Cannot require negative amount of components");
        }
        
        this.number = number;
    }

    /**
     * @return the {@link Tag} from the {@link Component}s to compare as part of this requirement
     */
    public Tag getTag() {
        return tag;
    }

    public void setTag(Tag tag) {
        // A null tag throws NullPointerException here rather than IllegalArgumentException.
        if (!tag.getObjectTypeName().equals(Component.class.getSimpleName())) {
            throw new IllegalArgumentException("Only component tags can be used as"
                    + " requirements in application templates.");
        }
        
        this.tag = tag;
    }

    /**
     * @return the {@link TagRequirementType} for the number comparator
     */
    public TagRequirementType getType() {
        return type;
    }

    public void setType(TagRequirementType type) {
        this.type = type;
    }
    
    /**
     * Used to determine if the specified number works with the number and 
     * {@link TagRequirementType} specified in this requirement object.
     * 
     * @param quantity the quantity of tagged {@link Component}s being validated
     * 
     * @return true if the quantity specified adheres to the specified number and type
     */
    public boolean isValidAmount(int quantity) {
        // The comparisons are strict. For example, with number 2, GREATER_THAN accepts 3 but not
        // 2, and LESS_THAN accepts 0 and 1. A null type yields false.
        boolean result = false;
        
        if (TagRequirementType.EQUALS.equals(getType())) {
            result = quantity == getNumber();
        }
        else if (TagRequirementType.GREATER_THAN.equals(getType())) {
            result = quantity > getNumber();
        }
        else if (TagRequirementType.LESS_THAN.equals(getType())) {
            result = quantity < getNumber();
        }
        
        return result;
    }
    
    @Override
    public boolean equals(Object obj) {
        // All three fields must match. A null tag or type on this object throws
        // NullPointerException.
        boolean result = true;
        
        if (obj instanceof TagRequirement) {
            TagRequirement requirement = (TagRequirement) obj;
            
            if (!getTag().equals(requirement.getTag())) {
                result = false;
            }
            if (!getType().equals(requirement.getType())) {
                result = false;
            }
            if (!(getNumber() == requirement.getNumber())) {
                result = false;
            }
        }
        else {
            result = false;
        }
        
        return result;
    }
    
    @Override
    public int hashCode() {
        int hashcode = 13;
        
        hashcode = 23 * hashcode + getTag().hashCode();
        // Hashes the type's name rather than the enum constant, because an enum's own hashCode is
        // identity-based and changes between runs.
        hashcode = 23 * hashcode + getType().toString().hashCode();
        hashcode = 23 * hashcode + getNumber();
        
        return hashcode;
    }
    
    public JSONObject toJSON() throws Exception {
        JSONObject requirementJSON = new JSONObject();
        
        requirementJSON.put("type", getType());
        requirementJSON.put("number", getNumber());
        
        JSONObject tagObject = 
            getTagResource().toJSON(getTag(), JSONOutputType.EXPORT);
        requirementJSON.put("tag", tagObject);
        
        return requirementJSON;
    }
    
    private TagResource getTagResource() {
        return new TagResource();
    }
}
