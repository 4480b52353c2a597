package com.torrotix.ds.subsys.deploy.tag;

import com.torrotix.commons.util.ObjectUtil;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "deployServerCache")
@Entity
@Table(name = "ds_tag", uniqueConstraints = @UniqueConstraint(columnNames = {"name", "object_type"}))
/**
 * Tags have a name, an optional color and an optional description.
 * Members must have unique names within a class but may have duplicate names across class.
 */
public class Tag 
    extends AbstractEntity<UUID>  {
    
    /** Default serialization version ID */
    private static final long serialVersionUID = 1L;
    
    //**********************************************************************************************
    // INSTANCE
    //**********************************************************************************************

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id = IDGenerator.createID();

    @NotNull
    @Column(name="name")
    @org.hibernate.validator.constraints.Length(min=1, max=255)
    private String name;

    @Column(name="description")
    @org.hibernate.validator.constraints.Length(max=255)
    private String description;

    @Column(name="color")
    @org.hibernate.validator.constraints.Length(max=10)
    private String color;

    @NotNull
    @Column(name="object_type")
    @org.hibernate.validator.constraints.Length(min=1, max=64)
    private String objectType;
    
    //**********************************************************************************************
    // METHODS
    //**********************************************************************************************
    
    protected Tag() {
        // needed for Hibernate
    }

    /**
     * Create a tag in a class. A tag object type will be deduced from the class.
     * 
     * @param objectType the class of object in which this tag is used
     * @param name the name of the tag
     */
    public Tag(Class<?> objectType, String name) {
        // Only the simple class name is kept, so same-named classes in different packages share
        // tags. Unlike TagFactory, "ComponentTemplate" is not mapped to "Component" here.
        this.objectType = objectType.getSimpleName();
        setName(name);
    }
    
    /**
     * Create a tag in a class.
     * 
     * @param objectType the class as string of object in which this tag is used
     * @param name the name of the tag
     */
    public Tag(String objectType, String name) {
        this.objectType = objectType;
        setName(name);
    }
    
    @Override
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Set the name of this tag.
     * 
     * @param name the name of this tag
     */
    public void setName(String name) {
        // Validation runs only when the name actually changes. Setting the current name again
        // skips it.
        if (!ObjectUtil.isEqual(this.name, name)) {
            Validate.validateSafePathName(name);
            this.name = name;
        }
    }

    public String getDescription() {
        return description;
    }

    /**
     * Set the description of this tag.
     * 
     * @param description the description of this tag
     */
    public void setDescription(String description) {
        this.description = description;
    }
    
    public String getColor() {
        String result = color;
        // The literal text "null" is treated the same as an unset color.
        if (result == null || result.equals("null")) {
            result = "#ffffff";
        }

        return result;
    }

    public void setColor(String color) {
        this.color = color;
    }

    /**
     * Get the object type (class) name as a string for this tag.
     * 
     * @return the object type (class) name as a string for this tag
     */
    public String getObjectTypeName() {
        return this.objectType;
    }

    // Equality and hashCode depend only on the id, which is assigned at construction. Two new tags
    // with the same name and type are therefore unequal.
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof Tag) {
            Tag other = (Tag) obj;
            result = other.getId().equals(getId());
        }

        return result;
    }
    
	@Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + Tag.class.hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        String sb = this.getClass().getSimpleName();
        sb += "#" + getId();
        sb += " (" + getName() + ")";
        return sb;
    }
}
